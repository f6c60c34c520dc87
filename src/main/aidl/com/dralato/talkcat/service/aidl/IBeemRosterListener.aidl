package com.dralato.talkcat.service.aidl;

import com.dralato.talkcat.service.PresenceAdapter;

interface IBeemRosterListener {
	void onEntriesAdded(in List<String> addresses);

	void onEntriesUpdated(in List<String> addresses);

	void onEntriesDeleted(in List<String> addresses);

	void onPresenceChanged(in PresenceAdapter presence);
}
