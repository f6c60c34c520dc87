/*
 * Writes messages straight into the app database, starts the conversations tab and checks its
 * rendered rows and an item click. It then checks the toast shown when the server ends the app's
 * session.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.dralato.MessageText;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The conversations tab (as its tab starts it), and the connection loss it tells of. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
	private final TalkCatHost host = new TalkCatHost();

	@Test
	public void oneRowPerFriendWithLastTimeAndUnplayedCountOpensTheChat() throws Exception {
		String me = Xmpp.account();
		Xmpp.login(host, me);
		DralaToDatabaseHelp store = new DralaToDatabaseHelp(host.app);
		// Starts an hour back with messages a minute apart, so every expected time is a fixed
		// offset from t.
		long t = System.currentTimeMillis() - 3600000;
		store.writeMessage(new MessageText(null, null, "/a.amr", false, new Date(t), 2, 4), me, "13911111111");
		store.writeMessage(new MessageText(null, null, "/b.amr", false, new Date(t + 60000), 2, 4), me, "13911111111");
		store.writeMessage(new MessageText(null, null, "晚安", false, new Date(t + 120000), 1, 1), me, "13922222222");
		// This row belongs to a different account, so it must not appear on the user's tab.
		store.writeMessage(new MessageText(null, null, "/c.amr", false, new Date(t), 2, 4), "13700000000", "13933333333");
		Conversations tab = (Conversations) host.start(new Intent(host.app, Conversations.class));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Rows run newest first. The text chat comes first at t plus two minutes. The voice chat
		// follows with its voice label, its later time and an unplayed count of 2 for its two
		// voice messages.
		assertEquals("13922222222\n晚安\n" + format.format(new Date(t + 120000)) + "\n13911111111\n[语音]\n"
				+ format.format(new Date(t + 60000)) + "\n2\n", host.screen());
		ListView list = (ListView) tab.findViewById(R.id.dralato_conversations_list);
		// Position 1 is the voice friend's row, and clicking it opens the chat with that number as
		// both name and phone.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(host.until(3000, () -> host.top() instanceof PhoneVoiceActivity));
		assertEquals("13911111111", host.top().getIntent().getStringExtra("userName"));
		assertEquals("13911111111", host.top().getIntent().getStringExtra("userPhone"));
	}

	@Test
	public void serverDroppingTheConnectionIsToldOnTheScreen() throws Exception {
		String me = Xmpp.account();
		Xmpp.login(host, me);
		host.start(new Intent(host.app, Conversations.class));
		Xmpp.client(null).login(me, "pw"); // the same account and resource: the server drops the app's session
		// Allows up to 10 seconds for the toast telling of the lost connection.
		assertTrue(host.until(10000, () -> "与服务器的连接已断开".equals(ShadowToast.getTextOfLatestToast())));
	}
}
