/*
 * Covers registration by phone number. A number already taken is refused before any SMS is sent. A
 * new number gets a verification SMS, whose text is fed back as an incoming SMS broadcast; the
 * account is then created and the app logs in. Further tests check that a malformed number is
 * refused and that the agreement, number and registration screens lead one to the next. toRegister
 * clears the shadow's SMS record and walks to the registration form, and deliverPdu builds the
 * incoming message.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.aidl.IXmppFacade;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private final TalkCatHost host = new TalkCatHost();
	/**
	 * Shadow of the default SmsManager; it keeps only the last sent text, so each test clears it
	 * first.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	@Test
	public void knownNumberIsRefusedThenNewNumberRegistersBySmsCodeThenLogsIn() throws Exception {
		// This number is expected to exist on the server, so registration must stop at the
		// taken-name prompt with no SMS.
		toRegister("13900000000");
		assertTrue(host.until(10000, () -> host.screen().contains("用户名已存在")));
		assertNull(sms.getLastSentTextMessageParams());
		host.click("OK");
		// "1" plus up to 10 digits of the clock gives a number not registered before.
		String mobile = "1" + System.currentTimeMillis() % 10000000000L;
		((EditText) host.top().findViewById(R.id.dralato__registr_account_number)).setText(mobile);
		host.click("注册");
		assertTrue(host.until(10000, () -> sms.getLastSentTextMessageParams() != null));
		assertEquals(mobile, sms.getLastSentTextMessageParams().getDestinationAddress());
		// The app's own SMS text is delivered back as a raw PDU in an ordered SMS_RECEIVED
		// broadcast, so its receiver reads the code it sent; format 3gpp selects GSM parsing.
		host.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { deliverPdu(mobile, sms.getLastSentTextMessageParams().getText()) })
				.putExtra("format", "3gpp"), null);
		assertTrue(host.until(15000, () -> host.screen().contains("话猫号:" + mobile)));
		host.click("OK");
		assertTrue(host.until(15000, () -> host.top() instanceof MainActivity));
		// The service's JID must carry the new number, the local domain and a resource after the
		// slash.
		String jid = IXmppFacade.Stub.asInterface(host.service.onBind(null)).getUserInfo().getJid();
		assertTrue(jid, jid.startsWith(mobile + "@localhost/"));
	}

	@Test
	public void malformedNumberIsRefused() throws Exception {
		// A 7-digit number is refused with a toast before any SMS is sent.
		toRegister("1234567");
		assertEquals("手机号码格式不对", ShadowToast.getTextOfLatestToast());
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void agreementLeadsToNumberScreenThenRegistration() {
		Activity a = Robolectric.buildActivity(RegisterTreatyActivity.class).setup().get();
		a.findViewById(R.id.agrss_bnt).performClick();
		// getNextStartedActivity returns the intent without launching it; the next screen is then
		// built from that intent.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisteNumActivity.class.getName(), next.getComponent().getClassName());
		a = Robolectric.buildActivity(RegisteNumActivity.class, next).setup().get();
		a.findViewById(R.id.registe_num_bnt).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private void toRegister(String mobile) throws Exception {
		sms.clearLastSentTextMessageParams(); // SmsManager's shadow keeps the last test's message
		Xmpp.start(host);
		host.click("注册新帐号");
		((EditText) host.top().findViewById(R.id.dralato__registr_account_number)).setText(mobile);
		host.click("注册");
	}

	/** A GSM SMS-DELIVER PDU from this number carrying this text (UCS-2). */
	private static byte[] deliverPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The sender length counts digits, not bytes, so any padding F is not counted.
		pdu.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 }); // no SMSC, SMS-DELIVER, sender's length and type
		// Digits are packed two per byte, so an odd count gets an F filler; an 11-digit mobile
		// becomes 12 nibbles.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is stored swapped: "13" becomes 0x31, and a final "8F" pair becomes 0xF8.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// UCS-2 is written as UTF-16BE, two bytes per character, and the length byte that follows
		// counts these bytes; write keeps only the low 8 bits, so the text must stay under 256
		// bytes.
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(new byte[] { 0, 8, 0x42, 0x10, 0x61, 0x21, 0x43, 0x65, 0 }); // protocol, UCS-2, time stamp
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}
}
