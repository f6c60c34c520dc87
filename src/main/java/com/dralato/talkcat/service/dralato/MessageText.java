package com.dralato.talkcat.service.dralato;

import java.util.Date;

/**
 * One row of a conversation. from is 1 for a message the user sent and 2 for one received;
 * messageType is 1 for text, 2 for a played voice message and 4 for one not played yet, whose
 * message is the path of the voice file.
 */
public class MessageText {
	private long mId;
	private String bareJid;
	private String name;
	private String message;
	private boolean isError;
	private Date timestamp;
	private int from;
	private int messageType;

	public MessageText() {
	}

	public MessageText(String bareJid, String name, String message, boolean isError) {
		this.bareJid = bareJid;
		this.name = name;
		this.message = message;
		this.isError = isError;
	}

	public MessageText(String bareJid, String name, String message, boolean isError, Date timestamp) {
		this(bareJid, name, message, isError);
		this.timestamp = timestamp;
	}

	public MessageText(String bareJid, String name, String message, boolean isError, Date timestamp,
			int from, int messageType) {
		this(bareJid, name, message, isError, timestamp);
		this.from = from;
		this.messageType = messageType;
	}

	public long getmId() {
		return mId;
	}

	public void setmId(long mId) {
		this.mId = mId;
	}

	public String getBareJid() {
		return bareJid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
