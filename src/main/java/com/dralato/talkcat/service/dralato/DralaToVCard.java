/*
 * Moves a vCard's fields between the service and the screens as a Parcelable. writeToParcel and
 * CREATOR handle the nine fields in one fixed order: name, nickName, phoneNumber, orgion, city,
 * email, avatar, from, to. The two must stay in step, since each read takes the next value in the
 * parcel. from and to have setters only, yet they still travel with the rest.
 */
package com.dralato.talkcat.service.dralato;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The vCard fields the app shows and saves, carried over the binder.
 */
public class DralaToVCard implements Parcelable {
	private String name;
	private String nickName;
	private String phoneNumber;
	private String orgion;
	private String city;
	private String email;
	/**
	 * Raw image bytes; may be null.
	 */
	private byte[] avatar;
	private String from;
	private String to;

	public static final Parcelable.Creator<DralaToVCard> CREATOR = new Parcelable.Creator<DralaToVCard>() {
		public DralaToVCard createFromParcel(Parcel in) {
			// No constructor is declared, so the default one leaves every field null until it is
			// set.
			DralaToVCard v = new DralaToVCard();
			v.name = in.readString();
			v.nickName = in.readString();
			v.phoneNumber = in.readString();
			v.orgion = in.readString();
			v.city = in.readString();
			v.email = in.readString();
			// createByteArray pairs with writeByteArray below; a null avatar is written as length
			// -1 and read back as null.
			v.avatar = in.createByteArray();
			v.from = in.readString();
			v.to = in.readString();
			return v;
		}

		public DralaToVCard[] newArray(int size) {
			return new DralaToVCard[size];
		}
	};

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(nickName);
		dest.writeString(phoneNumber);
		dest.writeString(orgion);
		dest.writeString(city);
		dest.writeString(email);
		dest.writeByteArray(avatar);
		dest.writeString(from);
		dest.writeString(to);
	}

	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getOrgion() {
		return orgion;
	}

	public void setOrgion(String orgion) {
		this.orgion = orgion;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
