package com.dralato.talkcat;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dralato.talkcat.service.aidl.IXmppFacade;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/** Accounts on Prosody for the tests: another Smack 3.2.1 client, and the app's service logged in. */
public class Xmpp {
	/** Registers the account and returns a client logged in with it (a friend, or the user's other device). */
	public static XMPPConnection client(String name) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.getAccountManager().createAccount(name, "pw");
		c.login(name, "pw", "test");
		return c;
	}

	/** Logs the service in with the preferences the splash and the login screen leave. */
	public static IXmppFacade login(TalkCatHost host, String name) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("settings_key_xmpp_server", "localhost")
				.putString("xmpp_domain", "localhost").putString("account_username", name + "@localhost")
				.putString("account_password", "pw").commit();
		IXmppFacade facade = IXmppFacade.Stub.asInterface(host.service.onBind(null));
		assertTrue(facade.connect() && facade.login());
		return facade;
	}
}
