package com.dralato.talkcat.service.dralato;

import com.dralato.talkcat.service.dralato.IFileTransferListener;

/**
 * Voice files: sent ones are stored, uploaded and announced by SMS; received ones go to the
 * listeners while their sender is open, else to a notification.
 */
interface IFileTransfer {
	void updateAudio(String audioPath, String friendName, String friendPhoneNo, String user_id);

	void open(String noServerFriendJid);

	void close(String noServerFriendJid);

	void sendAudio(String fileUrl, String fullJid);

	void addListener(IFileTransferListener listener);

	void removeListener(IFileTransferListener listener);
}
