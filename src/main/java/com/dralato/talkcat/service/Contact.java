/*
 * Carries a contact across the binder as a Parcelable. writeToParcel writes five fields and
 * CREATOR reads them back in the same order: JID, name, status, status text, selected resource. A
 * field added to one side must be added to the other at the same place.
 */
package com.dralato.talkcat.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A roster entry as the screens see it: bare JID, display name, status code (see utils.Status),
 * status text and the resource chosen for it.
 */
public class Contact implements Parcelable {
	private String mJID;
	private String mName;
	private int mStatus;
	private String mMsgState;
	/**
	 * Starts empty rather than null for a contact built here; after parceling it holds whatever
	 * was written.
	 */
	private String mSelectedRes = "";

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			// The JID constructor also sets the name, which the next read then overwrites.
			Contact c = new Contact(in.readString());
			c.mName = in.readString();
			c.mStatus = in.readInt();
			c.mMsgState = in.readString();
			c.mSelectedRes = in.readString();
			return c;
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	/**
	 * The name starts as the JID, so a contact whose roster entry has no name shows its JID.
	 */
	public Contact(String jid) {
		mJID = jid;
		mName = jid;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJID);
		dest.writeString(mName);
		dest.writeInt(mStatus);
		dest.writeString(mMsgState);
		dest.writeString(mSelectedRes);
	}

	public int describeContents() {
		return 0;
	}

	public String getJID() {
		return mJID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getMsgState() {
		return mMsgState;
	}

	public void setMsgState(String msgState) {
		mMsgState = msgState;
	}

	public String getSelectedRes() {
		return mSelectedRes;
	}

	public void setSelectedRes(String res) {
		mSelectedRes = res;
	}
}
