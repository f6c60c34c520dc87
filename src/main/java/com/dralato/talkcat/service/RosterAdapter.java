/*
 * Wraps a Smack Roster for binder clients. It reads entries and presences from the roster on
 * demand and forwards the roster's change events to remote listeners. The constructor registers
 * one Smack listener whose four callbacks all go through tell with an event code, so every
 * broadcast is done in one place. Contacts are rebuilt on every call from the roster entry and its
 * current presence.
 */
package com.dralato.talkcat.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.dralato.talkcat.service.aidl.IBeemRosterListener;
import com.dralato.talkcat.service.aidl.IRoster;
import com.dralato.talkcat.utils.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The logged-in user's roster for the screens; its listeners hear of roster and presence changes.
 */
public class RosterAdapter extends IRoster.Stub {
	private final Roster mAdaptee;
	/**
	 * RemoteCallbackList drops listeners whose process has died and lets tell walk a snapshot of
	 * those registered.
	 */
	private final RemoteCallbackList<IBeemRosterListener> mListeners = new RemoteCallbackList<IBeemRosterListener>();

	public RosterAdapter(Roster roster) {
		mAdaptee = roster;
		roster.addRosterListener(new RosterListener() {
			public void entriesAdded(Collection<String> addresses) {
				// Copied into an ArrayList because the binder interface takes a List.
				tell(0, new ArrayList<String>(addresses), null);
			}

			public void entriesUpdated(Collection<String> addresses) {
				tell(1, new ArrayList<String>(addresses), null);
			}

			public void entriesDeleted(Collection<String> addresses) {
				tell(2, new ArrayList<String>(addresses), null);
			}

			public void presenceChanged(Presence presence) {
				tell(3, null, new PresenceAdapter(presence));
			}
		});
	}

	/** Calls the listeners one broadcast at a time (0 added, 1 updated, 2 deleted, 3 presence). */
	private synchronized void tell(int what, List<String> addresses, PresenceAdapter presence) {
		int n = mListeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			IBeemRosterListener listener = mListeners.getBroadcastItem(i);
			try {
				switch (what) {
				case 0:
					listener.onEntriesAdded(addresses);
					break;
				case 1:
					listener.onEntriesUpdated(addresses);
					break;
				case 2:
					listener.onEntriesDeleted(addresses);
					break;
				// Event code 3 lands here.
				default:
					listener.onPresenceChanged(presence);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Must follow every beginBroadcast, or the next one fails.
		mListeners.finishBroadcast();
	}

	public Contact getContact(String jid) {
		RosterEntry entry = mAdaptee.getEntry(jid);
		// Null for a JID that is not in the roster.
		return entry == null ? null : toContact(entry);
	}

	public List<Contact> getContactList() throws RemoteException {
		List<Contact> contacts = new ArrayList<Contact>();
		for (RosterEntry entry : mAdaptee.getEntries()) {
			contacts.add(toContact(entry));
		}
		return contacts;
	}

	public void addRosterListener(IBeemRosterListener listen) {
		mListeners.register(listen);
	}

	public void removeRosterListener(IBeemRosterListener listen) {
		mListeners.unregister(listen);
	}

	private Contact toContact(RosterEntry entry) {
		// The resource is stripped, so a roster user with a /resource suffix still yields the bare
		// JID.
		Contact contact = new Contact(StringUtils.parseBareAddress(entry.getUser()));
		if (entry.getName() != null) {
			contact.setName(entry.getName());
		}
		// Presence is looked up by the entry's user, so the status shows the roster's view at the
		// moment the contact is built.
		Presence presence = mAdaptee.getPresence(entry.getUser());
		contact.setStatus(Status.getStatusFromPresence(presence));
		contact.setMsgState(presence.getStatus());
		return contact;
	}
}
