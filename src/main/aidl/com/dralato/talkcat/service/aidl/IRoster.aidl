package com.dralato.talkcat.service.aidl;

import com.dralato.talkcat.service.aidl.IBeemRosterListener;
import com.dralato.talkcat.service.Contact;

interface IRoster {
	/** The contact of that bare JID, or null when it is not in the roster. */
	Contact getContact(String jid);

	List<Contact> getContactList();

	void addRosterListener(IBeemRosterListener listen);

	void removeRosterListener(IBeemRosterListener listen);
}
