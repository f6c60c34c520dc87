/*
 * Copies the three values it needs out of a Smack Presence so they can travel through a Parcel.
 * The constructor reads them from the presence, writeToParcel writes them, and CREATOR reads them
 * back in the same order.
 */
package com.dralato.talkcat.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralato.talkcat.utils.Status;

import org.jivesoftware.smack.packet.Presence;

/**
 * A Smack presence carried over the binder: who sent it, its status code and its status text.
 */
public class PresenceAdapter implements Parcelable {
	private String mFrom;
	private int mStatus;
	private String mStatusText;

	public static final Parcelable.Creator<PresenceAdapter> CREATOR = new Parcelable.Creator<PresenceAdapter>() {
		public PresenceAdapter createFromParcel(Parcel in) {
			PresenceAdapter p = new PresenceAdapter();
			p.mFrom = in.readString();
			p.mStatus = in.readInt();
			p.mStatusText = in.readString();
			return p;
		}

		public PresenceAdapter[] newArray(int size) {
			return new PresenceAdapter[size];
		}
	};

	/**
	 * Used only by CREATOR, which fills the fields from the parcel.
	 */
	private PresenceAdapter() {
	}

	public PresenceAdapter(Presence presence) {
		mFrom = presence.getFrom();
		// The status code is derived by Status.getStatusFromPresence, not copied from the packet.
		mStatus = Status.getStatusFromPresence(presence);
		mStatusText = presence.getStatus();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFrom);
		dest.writeInt(mStatus);
		dest.writeString(mStatusText);
	}

	public int describeContents() {
		return 0;
	}

	public String getFrom() {
		return mFrom;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getStatusText() {
		return mStatusText;
	}
}
