/*
 * Logs the service in, starts MainActivity and checks which tab is current and which icon each of
 * the four radio buttons shows. These change through clicks, the receiverdata broadcast and the
 * rid and showContact extras. The second test checks the header: first the bare JID and the
 * default avatar, then a nickname from the UserVCardInfo preferences and an avatar file under
 * files/avatars.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen LoginActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final TalkCatHost host = new TalkCatHost();

	private MainActivity open(Intent intent) throws Exception {
		MainActivity main = (MainActivity) host.start(intent);
		// Lets the host run 200 ms after the start before the tabs or header are read.
		host.run(200);
		return main;
	}

	/** The current tab's tag and the radio buttons' icons. */
	private String tabs(MainActivity main) {
		// Builds the current tab tag followed by the name of each button's top compound drawable.
		StringBuilder sb = new StringBuilder(main.getTabHost().getCurrentTabTag());
		for (int id : new int[] { R.id.dralato_tab_sessions, R.id.dralato_tab_buddies, R.id.dralato_tab_cycles, R.id.dralato_tab_settings }) {
			Drawable icon = ((RadioButton) main.findViewById(id)).getCompoundDrawables()[1];
			// Drops the first 8 characters of the resource entry name, leaving the suffix, such as
			// duihua02, that the expected strings compare.
			sb.append(' ').append(main.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()).substring(8));
		}
		return sb.toString();
	}

	@Test
	public void radiosRidShowContactAndTheBroadcastSwitchTabsAndIcons() throws Exception {
		Xmpp.login(host, Xmpp.account());
		Intent intent = new Intent(host.app, MainActivity.class);
		MainActivity main = open(intent);
		// In every expected string, only the current tab's button ends in 02, and the others end
		// in 01.
		assertEquals("tab_session duihua02 haoyou01 quanzi01 shezi01", tabs(main));
		host.click("好友");
		assertEquals("tab_buddy duihua01 haoyou02 quanzi01 shezi01", tabs(main));
		host.click("名片");
		assertEquals("tab_setting duihua01 haoyou01 quanzi01 shezi02", tabs(main));
		host.click("对话");
		assertEquals("tab_session duihua02 haoyou01 quanzi01 shezi01", tabs(main));
		// The broadcast's activity_id names the radio button whose tab gets selected.
		host.app.sendBroadcast(new Intent("receiverdata").putExtra("activity_id", R.id.dralato_tab_cycles));
		host.run(200);
		assertEquals("tab_cycle duihua01 haoyou01 quanzi02 shezi01", tabs(main));
		// Fresh starts with the rid or showContact extra open on the settings or buddy tab.
		assertEquals("tab_setting duihua01 haoyou01 quanzi01 shezi02", tabs(open(new Intent(intent).putExtra("rid", R.id.dralato_tab_settings))));
		assertEquals("tab_buddy duihua01 haoyou02 quanzi01 shezi01", tabs(open(new Intent(intent).putExtra("showContact", "showContact"))));
	}

	@Test
	public void headerShowsTheNicknameElseTheBareJidAndTheAvatarElseTheDefault() throws Exception {
		String me = Xmpp.account();
		Xmpp.login(host, me);
		MainActivity main = open(new Intent(host.app, MainActivity.class));
		assertTrue(host.screen().startsWith(me + "@localhost\n[对话]"));
		Drawable avatar = ((ImageView) main.findViewById(R.id.dralato_my_avatar)).getDrawable();
		assertEquals(R.drawable.dralato_default_avatar, shadowOf(avatar).getCreatedFromResId());
		// Writing a nickname and the avatar file, then reopening, must change both parts of the
		// header.
		host.app.getSharedPreferences("UserVCardInfo", 0).edit().putString("nickname", "小猫").commit();
		File avatars = new File(host.app.getFilesDir(), "avatars");
		avatars.mkdirs();
		Files.copy(Paths.get("src/main/talkcat/res/drawable/icon.png"), new File(avatars, "my_avatar").toPath());
		main = open(new Intent(host.app, MainActivity.class));
		assertTrue(host.screen().startsWith("小猫\n[对话]"));
		avatar = ((ImageView) main.findViewById(R.id.dralato_my_avatar)).getDrawable();
		assertEquals(-1, shadowOf(avatar).getCreatedFromResId()); // decoded from the provider's file, not a resource
		// The test expects icon.png to decode to a header bitmap 48 pixels wide.
		assertEquals(48, ((BitmapDrawable) avatar).getBitmap().getWidth());
	}
}
