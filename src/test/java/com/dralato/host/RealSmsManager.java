package com.dralato.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Host part: a phone splits a long SMS into parts (divideMessage); Robolectric has no SMS service
 * for that and throws "Sms is not supported". Robolectric keeps only the last text sent; this keeps all.
 */
@Implements(SmsManager.class)
public class RealSmsManager extends ShadowSmsManager {
	/** Every text sent, as "number: text", in the order sent. */
	public final List<String> sent = new CopyOnWriteArrayList<String>();

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		return SmsMessage.fragmentText(text);
	}

	@Implementation
	@Override
	protected void sendTextMessage(String to, String center, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		super.sendTextMessage(to, center, text, sentIntent, deliveryIntent);
		sent.add(to + ": " + text);
	}
}
