package com.dralato.talkcat.service.aidl;

import com.dralato.talkcat.service.aidl.IChatManager;
import com.dralato.talkcat.service.aidl.IRoster;
import com.dralato.talkcat.service.dralato.IFileTransfer;
import com.dralato.talkcat.service.dralato.IVCard;
import com.dralato.talkcat.service.PresenceAdapter;
import com.dralato.talkcat.service.UserInfo;

/**
 * What the screens ask of BeemService. The roster, vCard and file transfer exist once logged in.
 */
interface IXmppFacade {
	/** Connects to the XMPP server named in the preferences; false with getErrorMessage() on failure. */
	boolean connect();

	/** Logs in with the saved account; false with getErrorMessage() on failure. */
	boolean login();

	String getErrorMessage();

	void disconnect();

	PresenceAdapter getMyPresence();

	UserInfo getUserInfo();

	IRoster getRoster();

	IChatManager getChatManager();

	IFileTransfer getIFileTransfer();

	IVCard getIVCard();

	/** Names of the user's privacy lists on the server. */
	List<String> getPrivacyLists();

	boolean createPrivacyList(String name);

	boolean removePrivacyList(String name);
}
