package com.dralato.talkcat.service;

import java.util.Date;

/**
 * A chat message: sender JID, type (200 a chat message, 400 an error, 500 an info line), body
 * and time.
 */
public class Message {
	private final String mFrom;
	private final int mType;
	private final String mBody;
	private final Date mTimestamp;

	public Message(String from, int type, String body, Date timestamp) {
		mFrom = from;
		mType = type;
		mBody = body;
		mTimestamp = timestamp;
	}

	public String getFrom() {
		return mFrom;
	}

	public int getType() {
		return mType;
	}

	public String getBody() {
		return mBody;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}
}
