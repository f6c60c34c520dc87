/*
 * Opens Settings from the login screen's menu and checks that its preferences exist. The port
 * edited there is the one the bound XMPP service reads when it connects: port 1 fails, 5222
 * succeeds. It then checks that the menu opens registration and the privacy-list screen.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.service.aidl.IXmppFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void editsThePreferencesTheServiceReadsAndItsMenuOpensRegistrationAndPrivacyLists() throws Exception {
		TalkCatHost host = new TalkCatHost();
		// Server, port and domain are seeded before the screen opens, so the port preference shows
		// 5222 and the service targets localhost.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("settings_key_xmpp_server", "localhost")
				.putString("settings_key_xmpp_port", "5222").putString("xmpp_domain", "localhost").commit();
		host.start(new Intent(host.app, LoginActivity.class));
		host.menu("设置");
		Settings settings = (Settings) host.top();
		for (String key : new String[] { "settings_key_xmpp_server", "settings_key_xmpp_tls_use", "proxy_use", "proxy_type",
				"proxy_server", "proxy_port", "proxy_username", "proxy_password", "use_compact_chat_ui", "smack_debug" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		EditTextPreference port = (EditTextPreference) settings.findPreference("settings_key_xmpp_port");
		assertEquals("5222", port.getText());
		IXmppFacade service = IXmppFacade.Stub.asInterface(host.service.onBind(null));
		// The same service instance fails with port 1 and then connects after the change back to
		// 5222, so it reads the preference on each connect.
		port.setText("1");
		assertFalse(service.connect());
		port.setText("5222");
		assertTrue(service.connect());
		service.disconnect();

		host.menu("注册新帐号");
		assertTrue(host.top() instanceof RegisterActivity);
		// Running after finish lets Settings become the top activity again before its menu is
		// used.
		host.top().finish();
		host.run(100);
		host.menu("隐私列表");
		assertTrue(host.top() instanceof PrivacyList);
		assertTrue(host.until(2000, () -> host.screen().contains("没有隐私列表")));
	}
}
