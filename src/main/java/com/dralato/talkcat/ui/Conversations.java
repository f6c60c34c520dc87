/*
 * Builds the conversation list from the local message store each time the screen resumes.
 * loadConversations turns the logged-in user into the store's key and runs one query. That query
 * gives the newest row for each friend, with a count of that friend's voice messages not yet
 * played. Each row becomes a four-field map, and the maps are bound to the list with
 * SimpleAdapter. The click listener reads the same rows list, so a position points at the row
 * drawn there.
 */
package com.dralato.talkcat.ui;

import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dralato.talkcat.R;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话列表：每个有消息记录的好友一行，显示最后一条消息的时间和未听的语音数，点击进入聊天
 */
public class Conversations extends TalkcatActivity {
	/**
	 * FROM and TO pair up by index: friend fills the user name view, time the time view, last the
	 * message view and unread the count view.
	 */
	private static final String[] FROM = { "friend", "time", "last", "unread" };
	private static final int[] TO = { R.id.dralato_conversations_adapter_user_name,
			R.id.dralato_conversations_adapter_last_time, R.id.dralato_conversations_adapter_last_message,
			R.id.dralato_conversations_adapter_notread_message };

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private ListView list;
	private DralaToDatabaseHelp database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dralato_conversations);
		database = new DralaToDatabaseHelp(this);
		list = (ListView) findViewById(R.id.dralato_conversations_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(PhoneVoiceActivity.chatIntent(Conversations.this, rows.get(position).get("friend")));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mReceiver comes from TalkcatActivity; it is registered here and unregistered in onPause,
		// so each resume and pause stay paired.
		registerReceiver(mReceiver, new IntentFilter("BeemConnectionClosed"));
		// Reloading on every resume brings the list up to date after returning from a chat.
		loadConversations();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	/** The store keys users and friends by the part of the JID before the @. */
	private void loadConversations() {
		String user = PreferenceManager.getDefaultSharedPreferences(this).getString("account_username", "");
		// For example, user@host becomes user; a name without an @ is used as it is.
		if (user.contains("@")) {
			user = user.substring(0, user.indexOf("@"));
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		rows.clear();
		SQLiteDatabase db = database.getReadableDatabase();
		// The subquery picks each friend's highest _id, which is the newest message, and the count
		// column counts that friend's rows with message_type 4. Rows come with the newest
		// conversation first.
		Cursor cur = db.rawQuery("select friend_id, message_body, message_time, message_type,"
				+ " (select count(*) from message u where u.user_id=m.user_id and u.friend_id=m.friend_id and u.message_type=4)"
				+ " from message m where user_id=? and _id=(select max(_id) from message l"
				+ " where l.user_id=m.user_id and l.friend_id=m.friend_id) order by _id desc", new String[] { user });
		try {
			while (cur.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("friend", cur.getString(0));
				// Only type 1 is text; any other type shows the voice label. For example, a friend
				// with rows _id 3 (text), 7 (type 4) and 9 (type 4) shows row 9 as the voice
				// label, with unread 2.
				row.put("last", cur.getInt(3) == 1 ? cur.getString(1) : "[语音]");
				// message_time is read as milliseconds since 1970.
				row.put("time", formatter.format(new Date(cur.getLong(2))));
				// Zero unplayed voice messages shows as an empty field rather than 0.
				row.put("unread", cur.getInt(4) > 0 ? String.valueOf(cur.getInt(4)) : "");
				rows.add(row);
			}
		} finally {
			cur.close();
			db.close();
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.dralato_conversations_adapter, FROM, TO));
	}
}
