package com.dralato.talkcat;

/**
 * Callback that receives an SMS body and its sender.
 */
public interface ISmsListener {
	public boolean handleSms(String sms, String from);
}
