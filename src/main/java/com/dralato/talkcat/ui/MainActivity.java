/*
 * Hosts four tabs (sessions, buddies, cycles, settings) and selects among them with radio buttons,
 * using the four tag constants shared by setupIntent and every tab switch. A tab can be chosen
 * three ways: the "rid" extra read once in onCreate, a broadcast whose id is relayed through
 * lHandler, or the user checking a radio button. onResume registers the receiver, binds the XMPP
 * service and loads the own avatar, and onPause undoes the registration and the binding, so the
 * two methods must stay paired. After binding, BeemServiceConnection fills in the header's status
 * text and display name.
 */
package com.dralato.talkcat.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.dralato.talkcat.R;
import com.dralato.talkcat.providers.AvatarProvider;
import com.dralato.talkcat.service.PresenceAdapter;
import com.dralato.talkcat.service.aidl.IXmppFacade;

import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 主界面，包含会话、好友、圈子、设置四个选项卡
 * 
 */
public class MainActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * These tags are the only link between the tabs added in setupIntent and the
	 * setCurrentTabByTag calls, so each must stay identical in both places.
	 */
	private static final String TAB_SESSION = "tab_session";
	private static final String TAB_BUDDY = "tab_buddy";
	private static final String TAB_CYCLE = "tab_cycle";
	private static final String TAB_SETTING = "tab_setting";

	/**
	 * Explicit component intent for binding the XMPP service; it is built once in the static block
	 * because it never changes.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat",
				"com.dralato.talkcat.BeemService"));
	}
	private RadioButton session, friends, setting, cycle;
	private TextView myDisplayName;
	private TextView myStatus;
	private ImageView myAvatar;
	/**
	 * Tab content intents; onCreate fills them before setupIntent passes them to buildTabSpec.
	 */
	private Intent sessionIntent;
	private Intent cycleIntent;
	private Intent friendsIntent;
	private Intent settingIntent;
	private TabHost mHost;
	private IXmppFacade mXmppFacade;
	/**
	 * True only between a successful bindService and the matching unbindService; it stops onResume
	 * from binding twice and onPause from unbinding when nothing is bound.
	 */
	private boolean mBinded = false;
	/**
	 * The same connection object must be passed to bindService and unbindService, which is why it
	 * is created once as a final field.
	 */
	private final ServiceConnection mServConn = new BeemServiceConnection();
	/**
	 * Created once and reused: registered in every onResume and unregistered in every onPause.
	 */
	private ReceiverData receiverdata = new ReceiverData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dralato_message);
		sessionIntent = new Intent(this, Conversations.class);
		friendsIntent = new Intent(this, FriendListActivity.class);
		settingIntent = new Intent(this, UserInfoActivity.class);
		// Views are looked up and tabs added before the switch below, because setChecked fires
		// onCheckedChanged, which uses mHost.
		initRadios();
		setupIntent();

		Intent intent = getIntent();
		if (intent != null) {
			// The extra holds a radio button id; for example, R.id.dralato_tab_buddies shows the
			// buddy tab and checks friends, while an id matching no case leaves the tab unchanged.
			int currentRId = intent.getIntExtra("rid", R.id.session);
			switch (currentRId) {
			case R.id.dralato_tab_sessions:
				mHost.setCurrentTabByTag(TAB_SESSION);
				session.setChecked(true);
				break;

			case R.id.dralato_tab_buddies:
				mHost.setCurrentTabByTag(TAB_BUDDY);
				friends.setChecked(true);
				break;
			case R.id.dralato_tab_cycles:
				mHost.setCurrentTabByTag(TAB_CYCLE);
				cycle.setChecked(true);
				break;
			case R.id.dralato_tab_settings:
				mHost.setCurrentTabByTag(TAB_SETTING);
				setting.setChecked(true);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getIntent keeps returning the launching intent, so a "showContact" flag in it switches
		// to the buddy tab again on every resume.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String flag = extras.getString("showContact");
			// The flag's value must equal the string "showContact"; a missing or different value
			// leaves the current tab alone.
			if (flag != null && flag.equals("showContact")) {
				mHost.setCurrentTabByTag(TAB_BUDDY);
				friends.setChecked(true);
			}
		}

		// Only broadcasts with the action "receiverdata" reach ReceiverData.
		IntentFilter filter = new IntentFilter(ReceiverData.RECEIVEDATA);
		registerReceiver(receiverdata, filter);

		// bindService reports whether the binding was made, and that result becomes mBinded. The
		// application context is used here and again in onPause, because an unbind must go through
		// the same context that bound.
		if (!mBinded) {
			mBinded = getApplicationContext().bindService(SERVICE_INTENT,
					mServConn, BIND_AUTO_CREATE);
		}

		// The own avatar is read from AvatarProvider under the fixed path "my_avatar".
		String avatarId = "my_avatar";
		Drawable avatar = null;
		Uri uri = AvatarProvider.CONTENT_URI.buildUpon()
				.appendPath(avatarId).build();
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// Drawable.createFromStream returns null when the data cannot be decoded, which leaves
			// avatar null.
			avatar = Drawable.createFromStream(in, avatarId);
		} catch (IOException e) {
			Log.w("Error while getting my avatar", e);
		} finally {
			// The stream is closed in finally, so it is released even if opening or decoding
			// threw.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.w("Error while getting my avatar", e);
			}
		}
		// The default image is set first and replaced only when decoding succeeded, so a missing
		// or unreadable avatar shows the default.
		myAvatar.setImageDrawable(getResources().getDrawable(
				R.drawable.dralato_default_avatar));
		if (avatar != null) {
			myAvatar.setImageDrawable(avatar);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This call balances the registerReceiver in onResume; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(receiverdata);
		if (mBinded) {
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}
	}

	/**
	 * Looks up the four radio buttons and the header views, and makes this activity the
	 * checked-change listener of each radio.
	 */
	private void initRadios() {
		session = (RadioButton) findViewById(R.id.dralato_tab_sessions);
		session.setOnCheckedChangeListener(this);
		friends = (RadioButton) findViewById(R.id.dralato_tab_buddies);
		friends.setOnCheckedChangeListener(this);
		cycle = (RadioButton) findViewById(R.id.dralato_tab_cycles);
		cycle.setOnCheckedChangeListener(this);
		setting = (RadioButton) findViewById(R.id.dralato_tab_settings);
		setting.setOnCheckedChangeListener(this);
		myAvatar = (ImageView) findViewById(R.id.dralato_my_avatar);
		myDisplayName = (TextView) findViewById(R.id.dralato_my_display_name);
		myStatus = (TextView) findViewById(R.id.dralato_my_status);
	}

	/**
	 * Only the call for a button becoming checked is acted on; unchecking calls are ignored. The
	 * image update below runs for any checked button, whether or not the switch matched it.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.dralato_tab_sessions:
				mHost.setCurrentTabByTag(TAB_SESSION);
				break;
			case R.id.dralato_tab_buddies:
				mHost.setCurrentTabByTag(TAB_BUDDY);
				break;

			case R.id.dralato_tab_settings:
				mHost.setCurrentTabByTag(TAB_SETTING);
				break;
			}// 选项卡选中图片状态切换
			setRadioButtonImg(buttonView.getId());
		}
	}

	/**
	 * For the given radio id, sets the top drawable of all four buttons: the "02" image on the
	 * matching button and the "01" image on the other three. For example, dralato_tab_cycles gives
	 * quanzi02 on cycle and duihua01, haoyou01 and shezi01 on the rest. An id matching no branch
	 * changes nothing.
	 */
	public void setRadioButtonImg(int id) {
		if (id == R.id.dralato_tab_sessions) {
			session.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_duihua02),
					null, null);// 使用代码设置图片大小
			friends.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_haoyou01),
					null, null);
			cycle.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_quanzi01),
					null, null);
			setting.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_shezi01),
					null, null);
		}
		if (id == R.id.dralato_tab_buddies) {
			session.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_duihua01),
					null, null);// 使用代码设置图片大小
			friends.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_haoyou02),
					null, null);
			cycle.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_quanzi01),
					null, null);
			setting.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_shezi01),
					null, null);
		}
		if (id == R.id.dralato_tab_cycles) {
			session.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_duihua01),
					null, null);// 使用代码设置图片大小
			friends.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_haoyou01),
					null, null);
			cycle.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_quanzi02),
					null, null);
			setting.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_shezi01),
					null, null);
		}
		if (id == R.id.dralato_tab_settings) {
			session.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_duihua01),
					null, null);// 使用代码设置图片大小
			friends.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_haoyou01),
					null, null);
			cycle.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_quanzi01),
					null, null);
			setting.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.dralato_shezi02),
					null, null);
		}
	}

	/**
	 * 建立每个选项卡的内容
	 */
	private void setupIntent() {
		// mHost comes from TabActivity, and the tabs are added in the order session, buddy, cycle,
		// setting. The first tab added is shown until a switch happens.
		mHost = this.getTabHost();

		mHost.addTab(buildTabSpec(TAB_SESSION, R.string.talk,
				R.drawable.to_bg, sessionIntent));
		mHost.addTab(buildTabSpec(TAB_BUDDY, R.string.mingpian,
				R.drawable.to_bg_focused, friendsIntent));
		mHost.addTab(buildTabSpec(TAB_CYCLE, R.string.friends,
				R.drawable.to_bg, cycleIntent));
		mHost.addTab(buildTabSpec(TAB_SETTING, R.string.friends,
				R.drawable.to_bg, settingIntent));
	}

	/**
	 * 组织一个选项卡
	 * 
	 * @param tag
	 *            选项卡的 Tag
	 * @param resLabel
	 *            选项卡上的文字
	 * @param resIcon
	 *            选项卡上的图标
	 * @param content
	 *            选项卡的内容
	 * @return 选项卡
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		// The indicator combines the label string and the icon drawable, and setContent makes the
		// tab launch the given intent as its activity.
		return this.mHost
				.newTabSpec(tag)
				.setIndicator(this.getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	/**
	 * This Handler is created with the activity on the UI thread, so its messages are handled
	 * there. msg.what carries a radio id, and setChecked also fires onCheckedChanged, which sets
	 * the same tab again and updates the images.
	 */
	private Handler lHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.dralato_tab_sessions:
				mHost.setCurrentTabByTag(TAB_SESSION);
				session.setChecked(true);
				Log.i("变换选项卡", "*************************************");
				break;
			case R.id.dralato_tab_buddies:
				mHost.setCurrentTabByTag(TAB_BUDDY);
				friends.setChecked(true);
				Log.i("变换选项卡", "*************************************");
				break;
			case R.id.dralato_tab_cycles:
				mHost.setCurrentTabByTag(TAB_CYCLE);
				cycle.setChecked(true);
				Log.i("变换选项卡", "*************************************");
				break;
			case R.id.dralato_tab_settings:
				mHost.setCurrentTabByTag(TAB_SETTING);
				setting.setChecked(true);
				Log.i("变换选项卡", "*************************************");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 接收广播，根据传来的 activity_id 切换选项卡
	 * 
	 */
	class ReceiverData extends BroadcastReceiver {
		/**
		 * Broadcasts must use this action string to be picked up by the filter built in onResume.
		 */
		static final String RECEIVEDATA = "receiverdata";

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the "activity_id" extra is missing, the default 0 matches no case in lHandler, so
			// nothing switches.
			int rid = intent.getIntExtra("activity_id", 0);
			Log.i("接收广播", "*********************************");
			Log.i("传来的数据RID的值是：", "" + rid);
			lHandler.sendEmptyMessage(rid);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private class BeemServiceConnection implements ServiceConnection {

		public BeemServiceConnection() {
		}

		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// asInterface wraps the binder in the IXmppFacade proxy that the runnable below calls.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			// The header widgets may only be touched on the UI thread, so the remote calls and the
			// setText calls run there.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						PresenceAdapter myPresence = mXmppFacade
								.getMyPresence();
						myStatus.setText(myPresence.getStatusText());

						String jid = StringUtils.parseBareAddress(mXmppFacade
								.getUserInfo().getJid());
						SharedPreferences userInfoPreference = getSharedPreferences(
								"UserVCardInfo", Context.MODE_PRIVATE);
						// The nickname stored in the private "UserVCardInfo" preferences is shown,
						// and the bare JID is used when no nickname is stored.
						String userName = userInfoPreference.getString(
								"nickname", jid);
						myDisplayName.setText(userName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * The binding stays registered when the service dies (it connects again when the service
		 * restarts), so mBinded stays set and onPause still unbinds.
		 */
		public void onServiceDisconnected(final ComponentName name) {
			mXmppFacade = null;
		}

	}
}
