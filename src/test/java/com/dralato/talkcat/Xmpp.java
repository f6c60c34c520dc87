package com.dralato.talkcat;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.ui.LoginActivity;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/** Fresh accounts on Prosody, a second Smack client, and the service logged in as LoginActivity leaves it. */
public final class Xmpp {
	private static int n;

	/** A new account named like a mobile number, password "pw". */
	public static String account() throws Exception {
		String name = String.valueOf(13000000000L + (System.currentTimeMillis() * 10 + n++) % 1000000000L);
		XMPPConnection c = client(null);
		new AccountManager(c).createAccount(name, "pw");
		c.disconnect();
		return name;
	}

	/** A Smack client (a friend, or the user's other device), logged in as name with the resource "test" unless name is null. */
	public static XMPPConnection client(String name) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		if (name != null) {
			c.login(name, "pw", "test");
		}
		return c;
	}

	/** Starts the app as Android does, up to the login screen (config, log and server settings loaded). */
	public static void start(TalkCatHost host) throws Exception {
		host.launch();
		assertTrue(host.until(20000, () -> host.top() instanceof LoginActivity));
	}

	/** Starts the app, saves the account as LoginActivity does and logs the service in. */
	public static IXmppFacade login(TalkCatHost host, String name) throws Exception {
		start(host);
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("account_username", name + "@localhost")
				.putString("account_password", "pw").commit();
		IXmppFacade facade = IXmppFacade.Stub.asInterface(host.service.onBind(null));
		assertTrue(facade.connect() && facade.login());
		return facade;
	}
}
