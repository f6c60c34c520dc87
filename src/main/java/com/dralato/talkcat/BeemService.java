/*
 * Runs the XMPP connection behind a bound service and hands its binder, XmppFacade, to the
 * screens. A client calls connect and then login. connect builds a fresh connection from the
 * preferences and stores it in mConnection. login authenticates on it, announces the user as
 * available and creates the roster, vCard and file transfer adapters that the facade's getters
 * return. An XMPPException in connect, login or a privacy list call stores its text in
 * mErrorMessage, which getErrorMessage reads back. A closed connection is announced with the
 * BeemConnectionClosed broadcast.
 */
package com.dralato.talkcat;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dralato.talkcat.service.PresenceAdapter;
import com.dralato.talkcat.service.RosterAdapter;
import com.dralato.talkcat.service.UserInfo;
import com.dralato.talkcat.service.aidl.IChatManager;
import com.dralato.talkcat.service.aidl.IRoster;
import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.service.dralato.DralaToFileTransfer;
import com.dralato.talkcat.service.dralato.DralaToVCardAdapter;
import com.dralato.talkcat.service.dralato.IFileTransfer;
import com.dralato.talkcat.service.dralato.IVCard;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The XMPP service the screens bind to. It connects with the server and account saved in the
 * preferences, and once logged in holds the roster, vCard and file transfer adapters.
 */
public class BeemService extends Service {
	/**
	 * Read on each connect, login and getProxy call, so changed settings take effect on the next
	 * connect.
	 */
	private SharedPreferences mSettings;
	private DralaToDatabaseHelp mDatabase;
	/**
	 * Created once in onCreate and returned by every onBind, so all clients share one facade and
	 * one connection.
	 */
	private XmppFacade mBind;
	private XMPPConnection mConnection;
	/**
	 * mPresence, mRoster, mVCard and mFileTransfer are set only by login, so they stay null until
	 * the first successful login.
	 */
	private Presence mPresence;
	private RosterAdapter mRoster;
	private DralaToVCardAdapter mVCard;
	private DralaToFileTransfer mFileTransfer;
	/**
	 * Holds the text of the last failure; a later successful call does not clear it.
	 */
	private String mErrorMessage;

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mDatabase = new DralaToDatabaseHelp(this);
		mBind = new XmppFacade();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBind;
	}

	@Override
	public void onDestroy() {
		// Closes the connection before the database that the adapters were given.
		disconnect();
		mDatabase.close();
		super.onDestroy();
	}

	/**
	 * Drops any earlier connection and connects anew to the server in the preferences.
	 */
	private boolean connect() {
		// Calling connect twice closes the first connection before opening the second.
		disconnect();
		String server = mSettings.getString(IConfig.KEY_XMPP_SERVER, "");
		// The port setting is stored as a string; it must parse as a decimal number, and it
		// defaults to 5222.
		int port = Integer.parseInt(mSettings.getString("settings_key_xmpp_port", "5222"));
		// The service name defaults to the server host when no domain is saved.
		ConnectionConfiguration config = new ConnectionConfiguration(server, port,
				mSettings.getString(IConfig.KEY_DOMAIN, server), getProxy());
		// TLS is required when the setting is on and turned off entirely otherwise; there is no
		// optional mode.
		config.setSecurityMode(mSettings.getBoolean("settings_key_xmpp_tls_use", false)
				? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.disabled);
		// With automatic reconnection off, the reconnect callbacks below are left empty, and a
		// lost connection stays closed until a client calls connect again.
		config.setReconnectionAllowed(false);
		// Login sends no presence on its own; login() sends the available presence itself once
		// authenticated.
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
		} catch (XMPPException e) {
			mErrorMessage = e.getMessage();
			return false;
		}
		// The listener is added only after a successful connect, so a failed attempt broadcasts
		// nothing; both close paths send the action that the screens listen for.
		connection.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
				sendBroadcast(new Intent("BeemConnectionClosed"));
			}

			public void connectionClosedOnError(Exception e) {
				sendBroadcast(new Intent("BeemConnectionClosed"));
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});
		// mConnection is replaced only on success.
		mConnection = connection;
		return true;
	}

	/**
	 * Logs in with the saved account (user@domain; the part before the @ is the login name),
	 * goes online and sets up the adapters.
	 */
	private boolean login() {
		String account = mSettings.getString("account_username", "");
		// parseName gives the part before the @. For example, user@host gives user, while a bare
		// user gives an empty string, so the whole account is then used as the login name.
		String name = StringUtils.parseName(account);
		try {
			mConnection.login("".equals(name) ? account : name, mSettings.getString("account_password", ""));
		} catch (XMPPException e) {
			mErrorMessage = e.getMessage();
			return false;
		}
		// Sent here because setSendPresence(false) kept the connection from announcing the user at
		// login.
		mPresence = new Presence(Presence.Type.available);
		mConnection.sendPacket(mPresence);
		// The adapter registers its roster listener when it is created; each login creates a new
		// adapter for the new connection's roster.
		mRoster = new RosterAdapter(mConnection.getRoster());
		// The vCard adapter shares the service's database helper and the roster adapter built just
		// above.
		mVCard = new DralaToVCardAdapter(mConnection);
		mVCard.setmService(this);
		mVCard.setDatabase(mDatabase);
		mVCard.setRosterAdapter(mRoster);
		mFileTransfer = new DralaToFileTransfer(mConnection, this, mDatabase);
		return true;
	}

	/**
	 * Leaves mConnection in place; with no connection, or one already closed, it does nothing.
	 */
	private void disconnect() {
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.disconnect();
		}
	}

	/**
	 * Builds the proxy for connect: none when proxy_use is off; otherwise HTTP, SOCKS4 or SOCKS5
	 * by name, and any other type string becomes ProxyType.NONE. Host, port (default 0), user and
	 * password come from the proxy settings.
	 */
	private ProxyInfo getProxy() {
		if (!mSettings.getBoolean("proxy_use", false)) {
			return ProxyInfo.forNoProxy();
		}
		String type = mSettings.getString("proxy_type", "NONE");
		ProxyInfo.ProxyType proxyType = ProxyInfo.ProxyType.NONE;
		if ("HTTP".equals(type) || "SOCKS4".equals(type) || "SOCKS5".equals(type)) {
			proxyType = ProxyInfo.ProxyType.valueOf(type);
		}
		return new ProxyInfo(proxyType, mSettings.getString("proxy_server", ""),
				Integer.parseInt(mSettings.getString("proxy_port", "0")),
				mSettings.getString("proxy_username", ""), mSettings.getString("proxy_password", ""));
	}

	/**
	 * What bindService hands the screens.
	 */
	private class XmppFacade extends IXmppFacade.Stub {
		public boolean connect() {
			return BeemService.this.connect();
		}

		public boolean login() {
			return BeemService.this.login();
		}

		/**
		 * Returns the most recent failure from any facade call, which may come from an earlier
		 * call than the last one.
		 */
		public String getErrorMessage() {
			return mErrorMessage;
		}

		public void disconnect() {
			BeemService.this.disconnect();
		}

		public PresenceAdapter getMyPresence() {
			return new PresenceAdapter(mPresence);
		}

		public UserInfo getUserInfo() {
			// Reads mConnection directly, so it needs a connection to exist.
			return new UserInfo(mConnection.getUser());
		}

		public IRoster getRoster() {
			return mRoster;
		}

		/** Nothing reaches a chat manager: the voice chat screen never changes chats. */
		public IChatManager getChatManager() {
			return null;
		}

		public IFileTransfer getIFileTransfer() {
			return mFileTransfer;
		}

		public IVCard getIVCard() {
			return mVCard;
		}

		/** Settings opens the privacy lists from the login screen too: before login there are none to read. */
		private PrivacyListManager privacy() throws XMPPException {
			// Fails the same way with no connection at all and with one not yet authenticated, so
			// callers see one error message.
			if (mConnection == null || !mConnection.isAuthenticated()) {
				throw new XMPPException("not logged in");
			}
			return PrivacyListManager.getInstanceFor(mConnection);
		}

		public List<String> getPrivacyLists() {
			List<String> names = new ArrayList<String>();
			try {
				// On failure the empty list is returned, and the caller learns of the failure only
				// through getErrorMessage.
				for (PrivacyList list : privacy().getPrivacyLists()) {
					names.add(list.toString());
				}
			} catch (XMPPException e) {
				mErrorMessage = e.getMessage();
			}
			return names;
		}

		/** An empty list means its removal in the protocol, so a new list holds one item that allows all. */
		public boolean createPrivacyList(String name) {
			List<PrivacyItem> items = new ArrayList<PrivacyItem>();
			items.add(new PrivacyItem(null, true, 1));
			try {
				privacy().createPrivacyList(name, items);
				return true;
			} catch (XMPPException e) {
				// Returns false and leaves the reason for getErrorMessage.
				mErrorMessage = e.getMessage();
				return false;
			}
		}

		public boolean removePrivacyList(String name) {
			try {
				privacy().deletePrivacyList(name);
				return true;
			} catch (XMPPException e) {
				mErrorMessage = e.getMessage();
				return false;
			}
		}
	}
}
