/*
 * Tests the personal card screen. It fills from the UserVCardInfo preferences, checks phone and
 * email formats before saving, and writes the card both to the server as a vCard and back to the
 * preferences. A second client on the same account loads the saved vCard to prove it reached the
 * server. The second test covers the two failure reports: a save before the screen's service
 * connection arrives, and a save the server refuses.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My card, the main screen's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	private final TalkCatHost host = new TalkCatHost();
	/**
	 * Set by each test before field is used.
	 */
	private Activity card;

	private EditText field(int id) {
		return (EditText) card.findViewById(id);
	}

	@Test
	public void showsTheSavedCardChecksPhoneAndEmailAndSavesToTheServer() throws Exception {
		String me = Xmpp.account();
		// A separate connection, opened before login, loads the vCard independently of the app.
		XMPPConnection otherDevice = Xmpp.client(me);
		// Values are seeded into preferences before the screen starts, so any text shown must come
		// from there.
		host.app.getSharedPreferences("UserVCardInfo", 0).edit().putString("name", "王小明").putString("city", "北京").commit();
		Xmpp.login(host, me);
		card = host.start(new Intent(host.app, UserInfoActivity.class));
		assertTrue(host.until(5000, () -> "王小明".equals(field(R.id.dralato_userinfo_name).getText().toString())));
		assertEquals("北京", field(R.id.dralato_userinfo_city).getText().toString());

		// Ten digits are refused; eleven digits with dashes pass, and "wang@" fails the email
		// check.
		field(R.id.dralato_userinfo_phoneNumber).setText("1381234567");
		host.click("保存");
		assertEquals("你输入的手机号码格式不对，请确认", ShadowToast.getTextOfLatestToast());
		field(R.id.dralato_userinfo_phoneNumber).setText("138-1234-5678");
		field(R.id.dralato_userinfo_email).setText("wang@");
		host.click("保存");
		assertEquals("你输入的邮箱格式错误，请确认", ShadowToast.getTextOfLatestToast());
		field(R.id.dralato_userinfo_email).setText("wang@example.com");
		field(R.id.dralato_userinfo_nickname).setText("小明");
		host.click("保存");
		assertTrue(host.until(5000, () -> "用户信息更新成功".equals(ShadowToast.getTextOfLatestToast())));

		VCard saved = new VCard();
		saved.load(otherDevice);
		assertEquals("王小明", saved.getFirstName());
		assertEquals("小明", saved.getNickName());
		// The phone is stored as typed, dashes included, as the work voice number.
		assertEquals("138-1234-5678", saved.getPhoneWork("VOICE"));
		assertEquals("wang@example.com", saved.getEmailHome());
		assertEquals("北京", saved.getAddressFieldHome("LOCALITY"));
		// The nickname is also written back to the local preferences.
		assertEquals("小明", host.app.getSharedPreferences("UserVCardInfo", 0).getString("nickname", null));
	}

	@Test
	public void aSaveBeforeTheServiceConnectedAndARefusedSaveAreReportedAsFailed() throws Exception {
		String me = Xmpp.account();
		Xmpp.login(host, me);
		// A bare Robolectric activity, unlike host.start, lets the click run before the service
		// connection arrives.
		card = Robolectric.buildActivity(UserInfoActivity.class).create().start().resume().get(); // its connection not yet delivered
		field(R.id.dralato_userinfo_phoneNumber).setText("13812345678");
		card.findViewById(R.id.dralato_userinfo_save).performClick();
		host.run(200);
		assertEquals("用户信息更新失败", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		host.run(1000); // the connection is delivered and the card loaded
		// The text is set again because loading the card may have replaced the field.
		field(R.id.dralato_userinfo_phoneNumber).setText("13812345678");
		File store = new File("stubs/data/prosody/localhost/vcard/" + me + ".dat");
		store.mkdirs(); // Prosody cannot store the card there and refuses the save
		try {
			card.findViewById(R.id.dralato_userinfo_save).performClick();
			assertTrue(host.until(5000, () -> "用户信息更新失败".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			store.delete();
		}
	}
}
