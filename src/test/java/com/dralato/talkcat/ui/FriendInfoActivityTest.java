/*
 * Saves a full vCard for one account through a second client, logs the app in as another account
 * and opens FriendInfoActivity with the friend's full JID in friendJid. It checks the fields, the
 * avatar row and that the loading dialog closes. It then repeats this for an account that has no
 * card, whose name field stays empty.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A friend's card, as the friend list opens it, and the empty card of a friend who never saved one. */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoActivityTest {
	@Test
	public void showsTheFriendsCardFromTheServer() throws Exception {
		TalkCatHost host = new TalkCatHost();
		String friend = Xmpp.account(), me = Xmpp.account();
		VCard card = new VCard();
		card.setFirstName("李雷");
		card.setNickName("雷雷");
		card.setPhoneWork("VOICE", "13912345678");
		card.setEmailHome("lilei@example.com");
		card.setAddressFieldHome("LOCALITY", "上海");
		card.setAvatar(Files.readAllBytes(Paths.get("src/main/talkcat/res/drawable/icon.png")));
		card.save(Xmpp.client(friend));
		Xmpp.client(me).disconnect();
		Xmpp.login(host, me);

		Activity a = host.start(new Intent(host.app, FriendInfoActivity.class).putExtra("friendJid", friend + "@localhost"));
		// The name field filling in marks the card as loaded, and only then are the other fields
		// read from the screen text.
		assertTrue(host.until(5000, () -> "李雷".equals(((EditText) a.findViewById(R.id.dralato_userinfo_name)).getText().toString())));
		String screen = host.screen();
		for (String s : new String[] { "雷雷", "13912345678", "lilei@example.com", "上海" }) {
			assertTrue(screen, screen.contains(s));
		}
		// The bracketed save button must not appear on a friend's card.
		assertFalse(screen.contains("[保存]"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.user_photo_row).getVisibility());
		ImageView avatar = (ImageView) a.findViewById(R.id.dralato_userinfo_photo);
		// The icon is expected to decode to a bitmap 96 pixels wide.
		assertEquals(96, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		String noCard = Xmpp.account(); // a friend who never saved a card
		Activity b = host.start(new Intent(host.app, FriendInfoActivity.class).putExtra("friendJid", noCard + "@localhost"));
		// With no card to show, the only sign that loading finished is the dialog closing.
		assertTrue(host.until(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("", ((EditText) b.findViewById(R.id.dralato_userinfo_name)).getText().toString());
	}
}
