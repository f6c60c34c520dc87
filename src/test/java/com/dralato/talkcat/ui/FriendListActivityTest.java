/*
 * Adds a roster entry for a friend through a second client, logs the app in and starts the friends
 * tab directly. Clicking the contact must open the chat with the friend's bare account name. After
 * going back, the first context menu item must open the friend's card with the full JID.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The friends tab, as its tab starts it. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {
	private final TalkCatHost host = new TalkCatHost();

	@Test
	public void rosterContactOpensTheChatAndItsCard() throws Exception {
		String me = Xmpp.account(), friend = Xmpp.account();
		XMPPConnection mine = Xmpp.client(me);
		mine.getRoster().createEntry(friend + "@localhost", "老王", null);
		// The entry is made before login so that the app finds it in its roster.
		mine.disconnect();
		Xmpp.login(host, me);
		FriendListActivity tab = (FriendListActivity) host.start(new Intent(host.app, FriendListActivity.class));
		assertTrue(host.until(3000, () -> host.screen().contains("老王")));
		ListView list = (ListView) tab.findViewById(R.id.contactlist);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(host.until(3000, () -> host.top() instanceof PhoneVoiceActivity));
		assertEquals(friend, host.top().getIntent().getStringExtra("userName"));
		assertEquals(friend, host.top().getIntent().getStringExtra("userPhone"));
		host.click("返回");
		assertTrue(host.until(3000, () -> host.top() == tab));
		list.showContextMenuForChild(list.getChildAt(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertTrue(host.until(3000, () -> host.top() instanceof FriendInfoActivity));
		assertEquals(friend + "@localhost", host.top().getIntent().getStringExtra("friendJid"));
	}
}
