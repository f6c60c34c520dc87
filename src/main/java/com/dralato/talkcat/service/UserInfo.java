/*
 * Holds one string, the JID, and carries it across the binder; CREATOR rebuilds it with the same
 * constructor the service uses.
 */
package com.dralato.talkcat.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user as IXmppFacade.getUserInfo() gives it: the connection's full JID,
 * user@domain/resource.
 */
public class UserInfo implements Parcelable {
	private final String mJid;

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in.readString());
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public UserInfo(String jid) {
		mJid = jid;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJid);
	}

	public int describeContents() {
		return 0;
	}

	public String getJid() {
		return mJid;
	}
}
