package com.dralato.talkcat.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * Status codes for presences, as the chat screen keys its icons: 100 offline, 300 away, 400 busy,
 * 500 available, 600 free for chat.
 */
public class Status {
	public static final int CONTACT_STATUS_DISCONNECT = 100;
	public static final int CONTACT_STATUS_AWAY = 300;
	public static final int CONTACT_STATUS_BUSY = 400;
	public static final int CONTACT_STATUS_AVAILABLE = 500;
	public static final int CONTACT_STATUS_AVAILABLE_FOR_CHAT = 600;

	private Status() {
	}

	/**
	 * An unavailable presence is offline; an available one without a mode is available; xa counts
	 * as away.
	 */
	public static int getStatusFromPresence(Presence presence) {
		if (presence.getType() != Presence.Type.available) {
			return CONTACT_STATUS_DISCONNECT;
		}
		Presence.Mode mode = presence.getMode();
		if (mode == null) {
			return CONTACT_STATUS_AVAILABLE;
		}
		switch (mode) {
		case chat:
			return CONTACT_STATUS_AVAILABLE_FOR_CHAT;
		case away:
		case xa:
			return CONTACT_STATUS_AWAY;
		case dnd:
			return CONTACT_STATUS_BUSY;
		default:
			return CONTACT_STATUS_AVAILABLE;
		}
	}

	/** The mode of a status code; null for offline and unknown codes. */
	public static Presence.Mode getPresenceModeFromStatus(int status) {
		switch (status) {
		case CONTACT_STATUS_AVAILABLE_FOR_CHAT:
			return Presence.Mode.chat;
		case CONTACT_STATUS_AVAILABLE:
			return Presence.Mode.available;
		case CONTACT_STATUS_AWAY:
			return Presence.Mode.away;
		case CONTACT_STATUS_BUSY:
			return Presence.Mode.dnd;
		default:
			return null;
		}
	}
}
