/*
 * Turns each incoming SMS broadcast into calls on the listeners held by this receiver instance.
 * onReceive returns at once when the intent has no extras or no pdus array. Otherwise it decodes
 * each PDU with the format extra and passes the sender and body to every listener in registration
 * order.
 */
package com.dralato.talkcat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives SMS_RECEIVED and hands each message's sender and body to the registered listeners.
 */
public class SmsReceiver extends BroadcastReceiver {
	private final List<ISmsListener> listeners = new ArrayList<ISmsListener>();

	public void registerListener(ISmsListener listener) {
		// A listener registered twice is still called only once per message.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || extras.get("pdus") == null) {
			return;
		}
		for (Object pdu : (Object[]) extras.get("pdus")) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"));
			for (ISmsListener listener : listeners) {
				listener.handleSms(sms.getOriginatingAddress(), sms.getMessageBody());
			}
		}
	}
}
