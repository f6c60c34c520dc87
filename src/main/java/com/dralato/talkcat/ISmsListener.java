package com.dralato.talkcat;

/**
 * Callback that receives an SMS's sender and its body.
 */
public interface ISmsListener {
	public boolean handleSms(String from, String sms);
}
