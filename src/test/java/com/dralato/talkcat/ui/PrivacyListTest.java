/*
 * Checks the privacy-list screen against the server's own view of the lists. A list created
 * through a second client before login must appear on the screen. A list created through the menu
 * dialog must reach the server, and deleting it through the long-press context menu must remove it
 * from both. onServer and shown read the two sides so each step can compare them.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The user's privacy lists on the server. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyListTest {
	private final TalkCatHost host = new TalkCatHost();
	/**
	 * Manager for a second connection on the same account, set by the test before onServer is
	 * called.
	 */
	private PrivacyListManager server;

	/**
	 * Collects each server list through toString, the form the assertions compare with the
	 * screen's adapter items.
	 */
	private List<String> onServer() throws Exception {
		List<String> names = new ArrayList<String>();
		for (org.jivesoftware.smack.PrivacyList l : server.getPrivacyLists()) {
			names.add(l.toString());
		}
		return names;
	}

	private static List<Object> shown(ListActivity a) {
		List<Object> names = new ArrayList<Object>();
		ListAdapter adapter = a.getListAdapter();
		// A null adapter yields an empty list, so a screen that has not loaded compares as empty
		// rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i));
		}
		return names;
	}

	@Test
	public void showsTheListsOnTheServerCreatesOneAndDeletesOne() throws Exception {
		String me = Xmpp.account();
		server = PrivacyListManager.getInstanceFor(Xmpp.client(me));
		// Created before login, so the screen can only show it by fetching it from the server on
		// start.
		server.createPrivacyList("work", Arrays.asList(new PrivacyItem(null, false, 1)));
		Xmpp.login(host, me);
		ListActivity a = (ListActivity) host.start(new Intent(host.app, PrivacyList.class));
		assertEquals(Arrays.asList("work"), shown(a));

		host.menu("新建隐私列表");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.privacy_list_create_dialog_list_name)).setText("home");
		host.click("创建");
		assertEquals(2, shown(a).size());
		assertTrue(shown(a).contains("home"));
		assertTrue(onServer().contains("home"));

		// The row is found with indexOf because the order of the two lists is not checked; both
		// rows are visible, so getChildAt reaches it.
		a.getListView().getChildAt(shown(a).indexOf("home")).performLongClick();
		host.run(100);
		// Under Robolectric the context menu shows as an AlertDialog, and its first item must be
		// the delete entry.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView(); // the context menu
		assertEquals("删除", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("work"), shown(a));
		assertEquals(Arrays.asList("work"), onServer());
	}
}
