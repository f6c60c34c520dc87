/*
 * Shows the roster held by the bound service and keeps it current. onResume binds the service;
 * once connected, RosterConnection fetches the roster, registers RosterListener and draws the
 * list. Every roster or presence event then redraws the whole list from getContactList. onPause
 * undoes both steps in reverse, removing the listener before unbinding. contacts is refilled on
 * each redraw, so its positions match the rows used by the click and context menu handlers.
 */
package com.dralato.talkcat.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dralato.talkcat.R;
import com.dralato.talkcat.service.Contact;
import com.dralato.talkcat.service.PresenceAdapter;
import com.dralato.talkcat.service.aidl.IBeemRosterListener;
import com.dralato.talkcat.service.aidl.IRoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友列表：服务中的花名册，点击进入聊天，长按可看好友名片
 */
public class FriendListActivity extends TalkcatActivity {
	private static final String TAG = "FriendListActivity";
	private static final String[] FROM = { "name", "status" };
	private static final int[] TO = { R.id.contactlistpseudo, R.id.contactlistmsgperso };

	/**
	 * Kept in the same order as the list rows; clicks and the context menu index it by position.
	 */
	private final List<Contact> contacts = new ArrayList<Contact>();
	private final RosterConnection connection = new RosterConnection();
	private final RosterListener rosterListener = new RosterListener();
	private ListView list;
	private IRoster roster;
	/**
	 * True only between a successful bindService and the matching unbind, so onPause never unbinds
	 * twice.
	 */
	private boolean mBinded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dralato_contactlist);
		list = (ListView) findViewById(R.id.contactlist);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String jid = contacts.get(position).getJID();
				// The chat screen gets the part of the JID before the @, the same friend key that
				// the conversation list passes.
				startActivity(PhoneVoiceActivity.chatIntent(FriendListActivity.this, jid.substring(0, jid.indexOf("@"))));
			}
		});
		registerForContextMenu(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mReceiver from TalkcatActivity hears the service's closed-connection broadcast while the
		// screen is shown.
		registerReceiver(mReceiver, new IntentFilter("BeemConnectionClosed"));
		mBinded = bindService(SERVICE_INTENT, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		try {
			// Removing the listener before unbinding stops the service from calling into a paused
			// screen.
			if (roster != null) {
				roster.removeRosterListener(rosterListener);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		if (mBinded) {
			unbindService(connection);
			mBinded = false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.dralato_contactlist_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.contact_list_context_menu_user_info) {
			return super.onContextItemSelected(item);
		}
		// The long-pressed position indexes contacts, which matches the rows drawn last.
		Contact contact = contacts.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		Intent intent = new Intent(this, FriendInfoActivity.class);
		// The full bare JID is passed here, unlike the click handler, which passes the part before
		// the @.
		intent.putExtra("friendJid", contact.getJID());
		startActivity(intent);
		return true;
	}

	private void showContacts() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Cleared first, so a failed fetch leaves an empty list rather than stale contacts.
		contacts.clear();
		try {
			contacts.addAll(roster.getContactList());
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		for (Contact contact : contacts) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", contact.getName());
			// The status text may be null, which SimpleAdapter shows as an empty field.
			row.put("status", contact.getMsgState());
			rows.add(row);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.dralato_contactlistcontact, FROM, TO));
	}

	private class RosterConnection extends BeemServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The parent handler runs first; mXmppFacade is read after it.
			super.onServiceConnected(name, service);
			try {
				roster = mXmppFacade.getRoster();
				roster.addRosterListener(rosterListener);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
			// Drawn once here; later redraws come from RosterListener.
			showContacts();
		}
	}

	/** Roster changes arrive on the connection's thread; the list is redrawn on the UI thread. */
	private class RosterListener extends IBeemRosterListener.Stub {
		/**
		 * One Runnable is shared by all four callbacks, since each event leads to the same full
		 * reload; the addresses and presence passed in are not read.
		 */
		private final Runnable refresh = new Runnable() {
			public void run() {
				showContacts();
			}
		};

		public void onEntriesAdded(List<String> addresses) {
			runOnUiThread(refresh);
		}

		public void onEntriesUpdated(List<String> addresses) {
			runOnUiThread(refresh);
		}

		public void onEntriesDeleted(List<String> addresses) {
			runOnUiThread(refresh);
		}

		public void onPresenceChanged(PresenceAdapter presence) {
			runOnUiThread(refresh);
		}
	}
}
