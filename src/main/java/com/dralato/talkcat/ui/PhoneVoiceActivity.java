/*
 * A push-to-talk chat screen with one friend. Holding the talk panel records a file with
 * MediaRecorder. Releasing the panel stops the recording, adds a voice row to the list and passes
 * the file path to the bound service's file transfer. The list is read page by page from a local
 * database using pageNo, pageSize and addMessageCount; the "more" button and sendMessage keep
 * these in step so reads do not fetch rows already shown. The service is bound in onResume and
 * unbound in onPause, and onServiceConnected fetches the roster, chat manager and file transfer
 * before loading the newest page. Voice rows play through one shared MediaPlayer, and
 * audioCheckbox records which row was tapped and whether it plays, so getView can redraw every
 * play button from that state.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dralato.talkcat.R;
import com.dralato.talkcat.providers.AvatarProvider;
import com.dralato.talkcat.service.Contact;
import com.dralato.talkcat.service.PresenceAdapter;
import com.dralato.talkcat.service.aidl.IBeemRosterListener;
import com.dralato.talkcat.service.aidl.IChat;
import com.dralato.talkcat.service.aidl.IChatManager;
import com.dralato.talkcat.service.aidl.IRoster;
import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.service.dralato.IFileTransfer;
import com.dralato.talkcat.service.dralato.MessageText;
import com.dralato.talkcat.utils.BeemBroadcastReceiver;
import com.dralato.talkcat.utils.DralaToEnvironmentShare;
import com.dralato.talkcat.utils.Status;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PhoneVoiceActivity extends Activity implements
		TextView.OnEditorActionListener {

	private static final String TAG = "PhoneVoiceActivity";

	/**
	 * Explicit component intent used by bindService in onResume.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat",
				"com.dralato.talkcat.BeemService"));
	}

	private ListView mMessagesListView;
	private EditText mInputField;
	/**
	 * Filled once by prepareIconsStatus, keyed by status code.
	 */
	private final Map<Integer, Bitmap> mStatusIconsMap = new HashMap<Integer, Bitmap>();
	private boolean mCompact;
	private Button mSendButton;
	private String mCurrentAvatarId;
	private Contact mContact;
	private IRoster mRoster;
	private IChat mChat;
	private IChatManager mChatManager;
	/**
	 * Pairs bindService with unbindService: onResume binds only when this is false, and onPause
	 * unbinds only when it is true.
	 */
	private boolean mBinded;
	private IXmppFacade mXmppFacade;
	private final ServiceConnection mConn = new BeemServiceConnection();
	private final BeemBroadcastReceiver mBroadcastReceiver = new BeemBroadcastReceiver();
	private final BeemRosterListener mBeemRosterListener = new BeemRosterListener();
	/**
	 * Backs the adapter. Older pages are inserted at index 0 and new sends are appended, so rows
	 * already shown keep their relative order.
	 */
	private List<MessageText> mListMessages = new ArrayList<MessageText>();
	private MessagesListAdapter mMessagesListAdapter = new MessagesListAdapter();
	private Button mBackButton;
	private TextView friendname;
	private String friendPhone;
	private String userJid;
	private View recording;
	private PopupWindow popupWindow;
	private MediaRecorder mediaRecorder;
	private File audioFile;
	private MediaPlayer mediaPlayer;
	private View sendBar;
	private Button back;
	private Button moreBtn;
	/**
	 * Account name cut at the first '@' in onResume; this and noServerFriendJid key every database
	 * read, count and write.
	 */
	private String noServerUserJid;
	private String noServerFriendJid;
	DralaToDatabaseHelp dralatoDatabase;
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Index 0 is the position of the last tapped voice row, and index 1 is 0 while it plays and -1
	 * otherwise. Both start at -1 in onCreate.
	 */
	private int[] audioCheckbox = new int[2];
	/**
	 * Assigned only in onServiceConnected.
	 */
	IFileTransfer audioTransfer;
	private AudioManager mgr;
	/**
	 * Created with the looper of the thread that builds the activity. Messages 1 and 111 are
	 * handled the same way: each one only redraws the list.
	 */
	private Handler playAudio = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mMessagesListAdapter.notifyDataSetChanged();
		}
	};

	private String friendJid;
	private String friendJidWithRes;
	private Handler mHandler = new Handler();
	/**
	 * Zero-based page index. The offset into stored history is pageNo * pageSize +
	 * addMessageCount.
	 */
	private int pageNo = 0;
	private int pageSize = 20;// 每页条数

	/**
	 * Total stored messages for this user and friend. It is read in onResume and raised by one for
	 * each send.
	 */
	private int messageCount = 0;
	/**
	 * Messages added in this session that do not yet fill a whole page. It stays below pageSize.
	 */
	private int addMessageCount = 0;

	/** The voice chat with a friend; accounts are named by mobile number, so the name is also the phone. */
	public static Intent chatIntent(Context context, String friend) {
		// Both extras get the same value. onResume reads userName as the friend id and userPhone
		// for the title.
		Intent intent = new Intent(context, PhoneVoiceActivity.class);
		intent.putExtra("userName", friend);
		intent.putExtra("userPhone", friend);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);

		// -1 in both slots means no row has been tapped and nothing is playing.
		audioCheckbox[0] = -1;
		audioCheckbox[1] = -1;
		this.dralatoDatabase = new DralaToDatabaseHelp(this);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		this.registerReceiver(this.mBroadcastReceiver, new IntentFilter(
				"BeemConnectionClosed"));

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		mCompact = settings.getBoolean("use_compact_chat_ui", false);

		// onResume cuts this at its first '@', so the stored name must contain one.
		userJid = settings.getString("account_username", "").trim();
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dralato_chat);
		mMessagesListView = (ListView) findViewById(R.id.dralato_chat_messagelist);
		mMessagesListView.setAdapter(mMessagesListAdapter);

		mInputField = (EditText) findViewById(R.id.dralato_chat_message_edittext);
		mInputField.setOnEditorActionListener(this);
		mInputField.requestFocus();

		mSendButton = (Button) findViewById(R.id.dralato_chat_send_btn);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 不再使用发送按钮
			}
		});
		moreBtn = (Button) findViewById(R.id.dralato_chat_more_btn);

		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhoneVoiceActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Loads another page only while at least a full page of stored rows lies
						// beyond the current offset. For example, with 45 stored rows the first
						// tap moves pageNo to 1 and reads from offset 20. The second tap moves it
						// to 2 and reads the last 5. After that 45 - 40 = 5 < 20, so further taps
						// do nothing.
						if (messageCount - (pageNo * pageSize + addMessageCount) >= pageSize) {
							// Same lock as addMessageNo and playRegisteredTranscript, which also
							// change the paging offset.
							synchronized (PhoneVoiceActivity.this) {
								pageNo++;
							}
							List<MessageText> tempList = readMessageFromDatabase();
							// The older page goes ahead of the rows already shown.
							mListMessages.addAll(0, tempList);
							mMessagesListAdapter.notifyDataSetChanged();
							updateMoreBtnHint();
						}
					}
				});
			}
		});

		this.friendname = (TextView) findViewById(R.id.dralato_chat_friendname);

		mBackButton = (Button) findViewById(R.id.dralato_chat_back);

		prepareIconsStatus();

		recording = findViewById(R.id.dralato_chat_talk_panel);
		recording.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:

					// The pressed background is shown and a 180 by 180 pixel popup is centred over
					// the top view while recording.
					v.setBackgroundResource(R.drawable.dralato_chat_press_talk_selected);
					ViewGroup root = (ViewGroup) findViewById(R.id.dralato_chat_topview);
					View view = LayoutInflater.from(PhoneVoiceActivity.this)
							.inflate(R.layout.dralato_audio_recorder_ring, null);
					popupWindow = new PopupWindow(view, 180, 180);
					view.findViewById(R.id.recorder_ring).setVisibility(
							View.VISIBLE);
					view.setBackgroundResource(R.drawable.pls_talk);
					popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
					Log.d(TAG, "---onTouchEvent action:ACTION_DOWN");
					// Without an SD card no recorder is created. ACTION_UP checks the card again,
					// so stop() is not reached for this press; nor when the recording failed to
					// start, which clears audioFile.
					if (!DralaToEnvironmentShare.haveSdCard()) {
						Toast.makeText(PhoneVoiceActivity.this, "SD不存在，不正常录音！！",
								Toast.LENGTH_LONG).show();
						break;
					} else {
						mediaRecorder = new MediaRecorder();
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置麦克风

						mediaRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						mediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

						try {
							Date date = new Date();
							// The name is the last 8 digits of the epoch milliseconds, so
							// 1234567890123 gives "67890123.amr". Names repeat every 10^8 ms,
							// about 27.8 hours, and an existing file of the same name is reused.
							String auFileName = String.valueOf(date.getTime());
							String fileNameS = auFileName.substring(auFileName
									.length() - 8);
							audioFile = new File(
									DralaToEnvironmentShare.getAudioRecordDir(),
									fileNameS + ".amr");

							if (!audioFile.exists()) {
								audioFile.createNewFile();
							}
							mediaRecorder.setOutputFile(audioFile
									.getAbsolutePath());
							// The path is kept on the view tag; ACTION_UP reads it back as the
							// body of the voice row.
							v.setTag(audioFile.getAbsolutePath());

							// MediaRecorder must be prepared before start, after its source,
							// format, encoder and output file are set.
							mediaRecorder.prepare();
							mediaRecorder.start();
						} catch (Exception e) {
							// 录音没有开始：释放录音机，ACTION_UP 不停止也不发送
							mediaRecorder.release();
							audioFile = null;
							Toast.makeText(PhoneVoiceActivity.this, "录音失败",
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// Stops and releases the recorder only when ACTION_DOWN left a file in audioFile.
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.dralato_chat_press_talk);
					if (popupWindow != null) {
						popupWindow.dismiss();
					}

					if (DralaToEnvironmentShare.haveSdCard() && audioFile != null) {
						mediaRecorder.stop();
						mediaRecorder.release();
						// audioTransfer is assigned only in onServiceConnected, so it is null
						// until the service is bound; the recording is then not sent.
						if (audioTransfer == null) {
							Toast.makeText(PhoneVoiceActivity.this, "服务尚未连接，语音未发送",
									Toast.LENGTH_SHORT).show();
							break;
						}
						String audioFileName = (String) v.getTag();
						// sendMessage reads the input field, so putting the path there and calling
						// sendMessage(2) adds a voice row whose body is the file path; sendMessage
						// then clears the field.
						mInputField.setText(audioFileName);
						sendMessage(2);
						try {
							// Hands the recorded file path, the friend id, the friend phone and
							// the own account name to the service.
							audioTransfer.updateAudio(audioFileName,
									friendJid, friendPhone, userJid);

						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				// Returning true consumes every event, so the panel also receives the matching
				// ACTION_UP of a press.
				return true;
			}
		});
		sendBar = findViewById(R.id.dralato_chat_sendBar);

		// The text send bar is hidden, leaving the talk panel as the only input.
		sendBar.setVisibility(View.GONE);

		back = (Button) findViewById(R.id.dralato_chat_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhoneVoiceActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The extras are read on every resume. With onNewIntent calling setIntent, a new friend
		// takes effect on the next resume.
		Intent contectData = this.getIntent();
		String tempFriendJid = contectData.getStringExtra("userName");
		String tempFriendPhone = contectData.getStringExtra("userPhone");

		this.friendPhone = tempFriendPhone;
		// For example, "user@host" becomes "user".
		this.noServerUserJid = this.userJid.substring(0, this.userJid.indexOf("@"));
		this.noServerFriendJid = tempFriendJid;
		this.friendJid = tempFriendJid;

		// Must follow the two assignments above, because the count query is keyed on those ids.
		this.setMessageCount();

		if (!mBinded) {
			bindService(SERVICE_INTENT, mConn, BIND_AUTO_CREATE);
			mBinded = true;
		}

		// With chatIntent both extras match, so the title reads like "name(name)".
		this.friendname.setText(tempFriendJid + "(" + this.friendPhone + ")");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}

		// Dropped with the binding. mRoster and audioTransfer keep their last values.
		mXmppFacade = null;
		mChatManager = null;
		this.dralatoDatabase.close();
		// Stops playback so no player keeps running after the screen is left.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.stop();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume runs after onNewIntent and reads getIntent(), so it sees the new extras.
		setIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu aMenu) {
		super.onCreateOptionsMenu(aMenu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem aItem) {
		// The listed items are consumed without further action; any other item returns false.
		boolean result = false;
		// Handle item selection

		switch (aItem.getItemId()) {

		case R.id.chat_menu_contacts_list:
		case R.id.chat_menu_change_chat:
		case R.id.chat_menu_close_chat:
		case R.id.chat_menu_start_otr_session:
		case R.id.chat_menu_stop_otr_session:
		case R.id.chat_menu_otr_verify_key:
			result = true;
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Prefers the roster's contact for the given JID and falls back to the given contact. A
	 * non-empty resource on the given contact overrides the selected resource. It then refreshes
	 * the title and reloads the transcript.
	 */
	private void changeCurrentChat(Contact aContact) throws RemoteException {
		if (mChat != null) {
			// Requires mChatManager whenever mChat is set.
			mChatManager.deleteChatNotification(mChat);
			updateOtrInformations(mChat.getOtrStatus());
		}
		mContact = mRoster.getContact(aContact.getJID());
		String res = aContact.getSelectedRes();
		// fall back to the given contact and give priority to its resource
		if (mContact == null) {
			mContact = aContact;
		}
		if (!"".equals(res)) {
			mContact.setSelectedRes(res);
		}
		updateContactInformations();
		updateContactStatusIcon();

		playRegisteredTranscript();
	}

	private void playRegisteredTranscript() throws RemoteException {
		// Clearing first keeps a reload from showing rows twice.
		mListMessages.clear();
		// The list is read again from the newest message, so the paging offset starts over.
		synchronized (this) {
			pageNo = 0;
			addMessageCount = 0;
		}

		List<MessageText> lastMessages = this.readMessageFromDatabase();

		mListMessages.addAll(lastMessages);

		mMessagesListAdapter.notifyDataSetChanged();
		this.updateMoreBtnHint();

	}

	/**
	 * Only types 400, 500 and 200 produce rows; any other type is dropped. Consecutive type-200
	 * bodies from the same bare address merge into one row, so "hi" then "yo" from one sender
	 * become "hi\nyo". A 400 row ends the run. A 500 row starts a new run with an empty sender.
	 */
	private List<MessageText> convertMessagesList(
			List<com.dralato.talkcat.service.Message> aListOfMessages) {
		List<MessageText> result = new ArrayList<MessageText>(
				aListOfMessages.size());
		String fromUserName = mContact.getName();
		String toUserName = getString(R.string.chat_self);
		MessageText lastMessage = null;
		for (com.dralato.talkcat.service.Message m : aListOfMessages) {
			String name = fromUserName;
			// Stripping the resource lets messages from different resources of one account merge.
			String from = StringUtils.parseBareAddress(m.getFrom());
			if (m.getType() == 400) {
				lastMessage = null;
				result.add(new MessageText(from, name, m.getBody(), true, m
						.getTimestamp()));
			} else if (m.getType() == 500) {
				lastMessage = new MessageText("", "", m.getBody(), false);
				result.add(lastMessage);
			} else if (m.getType() == 200) {
				// A null sender is shown as the own side with an empty address. It can therefore
				// merge into a preceding type-500 row, whose address is also empty.
				if (from == null) {
					from = "";
					name = toUserName;
				}
				// A null body adds nothing and leaves the current run open.
				if (m.getBody() != null) {
					if (lastMessage != null
							&& from.equals(lastMessage.getBareJid())) {
						lastMessage.setMessage(lastMessage.getMessage()
								.concat("\n" + m.getBody()));
					} else {
						lastMessage = new MessageText(from, name, m.getBody(),
								false, m.getTimestamp());
						result.add(lastMessage);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds the title as "<chat_name> <name>(<res>) (<mode>)". A contact whose status maps to no
	 * presence mode is shown with the offline label.
	 */
	private void updateContactInformations() {
		String name = mContact.getName();
		String res = mContact.getSelectedRes();
		if (!"".equals(res)) {
			name = name + "(" + res + ")";
		}
		Presence.Mode m = Status.getPresenceModeFromStatus(mContact.getStatus());

		if (m == null) {
			setTitle(new StringBuilder(getString(R.string.chat_name)).append(
					" ").append(name).append(" (")
					.append(getString(R.string.contact_status_msg_offline))
					.append(")").toString());
		} else {
			setTitle(new StringBuilder(getString(R.string.chat_name)).append(
					" ").append(name).append(" (").append(m.name()).append(")")
					.toString());
		}
	}

	/**
	 * Any state other than the three named ones, null included, maps to the plaintext label.
	 */
	private void updateOtrInformations(String anOtrState) {
		String result = "";
		if ("ENCRYPTED".equals(anOtrState)) {
			result = getString(R.string.chat_otrstate_encrypted);
		} else if ("FINISHED".equals(anOtrState)) {
			result = getString(R.string.chat_otrstate_finished);
		} else if ("AUTHENTICATED".equals(anOtrState)) {
			result = getString(R.string.chat_otrstate_authenticated);
		} else {
			result = getString(R.string.chat_otrstate_plaintext);
		}
	}

	private void updateContactStatusIcon() {
	}

	/**
	 * Reads the avatar through AvatarProvider by id. A null id, an IOException or an undecodable
	 * stream each leave the result null, and the launcher icon is returned instead. The stream is
	 * closed in finally on every path.
	 */
	private Drawable getAvatarDrawable(String defaultImageId) {
		Drawable result = null;
		InputStream stream = null;
		if (defaultImageId != null) {
			Uri avatarUri = AvatarProvider.CONTENT_URI.buildUpon()
					.appendPath(defaultImageId).build();
			try {
				stream = getContentResolver().openInputStream(avatarUri);
				result = Drawable.createFromStream(stream, defaultImageId);
			} catch (IOException e) {
				Log.w(TAG, "Error while setting the avatar", e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						Log.w(TAG, "Error while setting the avatar", e);
					}
				}
			}
		}
		if (result == null) {
			result = getResources().getDrawable(
					R.drawable.beem_launcher_icon_silver);
		}
		return result;
	}

	/**
	 * Both available states share the online icon, and code 200 maps to the requested icon.
	 */
	private void prepareIconsStatus() {
		mStatusIconsMap.put(Status.CONTACT_STATUS_AVAILABLE, BitmapFactory
				.decodeResource(getResources(),
						android.R.drawable.presence_online));
		mStatusIconsMap.put(Status.CONTACT_STATUS_AVAILABLE_FOR_CHAT, BitmapFactory
				.decodeResource(getResources(),
						android.R.drawable.presence_online));
		mStatusIconsMap.put(Status.CONTACT_STATUS_AWAY, BitmapFactory.decodeResource(
				getResources(), android.R.drawable.presence_away));
		mStatusIconsMap.put(Status.CONTACT_STATUS_BUSY, BitmapFactory.decodeResource(
				getResources(), android.R.drawable.presence_busy));
		mStatusIconsMap.put(Status.CONTACT_STATUS_DISCONNECT, BitmapFactory
				.decodeResource(getResources(),
						android.R.drawable.presence_offline));
		mStatusIconsMap.put(200, BitmapFactory
				.decodeResource(getResources(), R.drawable.status_requested));
	}

	private final class BeemServiceConnection implements ServiceConnection {

		public BeemServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			try {
				mRoster = mXmppFacade.getRoster();
				// getRoster may return null, and the presence listener is added only when it does
				// not.
				if (mRoster != null) {
					mRoster.addRosterListener(mBeemRosterListener);
				}
				mChatManager = mXmppFacade.getChatManager();
				audioTransfer = mXmppFacade.getIFileTransfer();

				// Loads the newest page once the service is up, although the load itself reads
				// only the local database.
				playRegisteredTranscript();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
			try {
				// Calling a dead binder raises a RemoteException, which is logged here.
				mRoster.removeRosterListener(mBeemRosterListener);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == mInputField) {
			// The keyboard send action is consumed without sending. Every other action returns
			// false, so the view handles it as usual.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				return true;
			}
		}
		return false;
	}

	private class MessagesListAdapter extends BaseAdapter {
		public MessagesListAdapter() {

		}

		@Override
		public int getCount() {
			return mListMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mListMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift whenever an older page is prepended.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
				// A recycled view is reused only when its holder matches both the sender side and
				// the message type. Type 4 never equals holder type 2, so type-4 rows always
				// inflate a fresh layout.
				if (viewHolder.from == mListMessages.get(position).getFrom()
						&& viewHolder.type == mListMessages.get(position)
								.getMessageType()) {
					// 复用同一来源、同一类型的布局
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = new ViewHolder();
					// 下边就是一些初始化了
					if (mListMessages.get(position).getFrom() == 1) {
						viewHolder.from = 1;
						switch (mListMessages.get(position).getMessageType()) {
						case 1:
							convertView = LayoutInflater.from(
									PhoneVoiceActivity.this).inflate(
									R.layout.dralato_chat_message_to, null);
							viewHolder.type = 1;
							break;
						}

						// Types 2 and 4 are both voice rows and override any layout chosen above.
						if (mListMessages.get(position).getMessageType() == 2
								|| mListMessages.get(position).getMessageType() == 4) {
							convertView = LayoutInflater.from(
									PhoneVoiceActivity.this).inflate(
									R.layout.dralato_chat_audio_message_to, null);

							viewHolder.voice = (ImageView) convertView
									.findViewById(R.id.playvoice);
							viewHolder.voiceReaded = (TextView) convertView
									.findViewById(R.id.voiceread);
							// On this side the read marker is always hidden.
							viewHolder.voiceReaded.setVisibility(View.GONE);
							viewHolder.type = 2;

						}

					} else {
						viewHolder.from = 2;
						switch (mListMessages.get(position).getMessageType()) {
						case 1:
							convertView = LayoutInflater.from(
									PhoneVoiceActivity.this).inflate(
									R.layout.dralato_chat_message_from, null);
							viewHolder.type = 1;
							break;
						}
						if ((mListMessages.get(position).getMessageType() == 2 || mListMessages
								.get(position).getMessageType() == 4)
								&& mListMessages.get(position).getFrom() == 2) {
							convertView = LayoutInflater.from(
									PhoneVoiceActivity.this).inflate(
									R.layout.dralato_chat_audio_message_from,
									null);

							viewHolder.voice = (ImageView) convertView
									.findViewById(R.id.playvoice);

							viewHolder.voiceReaded = (TextView) convertView
									.findViewById(R.id.voiceread);
							viewHolder.type = 2;

						}
					}
					// Both text and audio layouts must provide the messtime and mess views, since
					// they are looked up the same way for every kind.
					viewHolder.time = (TextView) convertView
							.findViewById(R.id.messtime);
					viewHolder.text = (TextView) convertView
							.findViewById(R.id.mess);
					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = new ViewHolder();
				// 下边就是一些初始化了
				if (mListMessages.get(position).getFrom() == 1) {
					viewHolder.from = 1;
					switch (mListMessages.get(position).getMessageType()) {
					case 1:
						convertView = LayoutInflater.from(
								PhoneVoiceActivity.this).inflate(
								R.layout.dralato_chat_message_to, null);
						viewHolder.type = 1;
						break;
					}

					if (mListMessages.get(position).getMessageType() == 2
							|| mListMessages.get(position).getMessageType() == 4) {
						convertView = LayoutInflater.from(
								PhoneVoiceActivity.this).inflate(
								R.layout.dralato_chat_audio_message_to, null);

						viewHolder.voice = (ImageView) convertView
								.findViewById(R.id.playvoice);
						viewHolder.voiceReaded = (TextView) convertView
								.findViewById(R.id.voiceread);
						viewHolder.voiceReaded.setVisibility(View.GONE);
						viewHolder.type = 2;

					}

				} else {
					viewHolder.from = 2;
					switch (mListMessages.get(position).getMessageType()) {
					case 1:
						convertView = LayoutInflater.from(
								PhoneVoiceActivity.this).inflate(
								R.layout.dralato_chat_message_from, null);
						viewHolder.type = 1;
						break;
					}
					if ((mListMessages.get(position).getMessageType() == 2 || mListMessages
							.get(position).getMessageType() == 4)
							&& mListMessages.get(position).getFrom() == 2) {
						convertView = LayoutInflater.from(
								PhoneVoiceActivity.this).inflate(
								R.layout.dralato_chat_audio_message_from, null);

						viewHolder.voice = (ImageView) convertView
								.findViewById(R.id.playvoice);

						viewHolder.voiceReaded = (TextView) convertView
								.findViewById(R.id.voiceread);
						viewHolder.type = 2;

					}
				}
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.messtime);
				viewHolder.text = (TextView) convertView.findViewById(R.id.mess);
				convertView.setTag(viewHolder);
			}
			// Only voice rows have voiceReaded. A type-2 row is labelled as read; on the from-1
			// side that label stays hidden.
			if (mListMessages.get(position).getMessageType() == 2) {
				viewHolder.voiceReaded.setText("已读");

			} else {
				if (mListMessages.get(position).getMessageType() == 1)
					;
			}

			viewHolder.text.setText(mListMessages.get(position).getMessage());
			switch (mListMessages.get(position).getMessageType()) {
			case 1:
				break;
			}
			if (mListMessages.get(position).getMessageType() == 2
					|| mListMessages.get(position).getMessageType() == 4) {
				final ImageView audioButton = viewHolder.voice;
				final TextView voiceText = viewHolder.text;
				final TextView readed = viewHolder.voiceReaded;
				final TextView playText = viewHolder.text;
				// A new listener is set on every bind, so it always captures the row's current
				// position.
				final int tempPosition = position;
				viewHolder.text.setText("播放");
				// The tag holds this row's playing flag. The audioCheckbox check below overwrites
				// it before the row is shown.
				audioButton.setTag(false);

				audioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first tap on a type-4 row from side 2 stores it as type 2 in the
						// database by row id and in the list, and shows the read label.
						if (mListMessages.get(tempPosition).getMessageType() != 2
								&& mListMessages.get(tempPosition).getFrom() == 2) {
							PhoneVoiceActivity.this.updateAudioFileState(mListMessages.get(tempPosition).getmId());
							mListMessages
									.get(tempPosition)
									.setMessageType(2);
							readed.setText("已读");
						}

						try {
							boolean isPlaying = (Boolean) v.getTag();
							// Records the tapped row before either branch, so the redraw below
							// knows which row owns the player.
							audioCheckbox[0] = tempPosition;
							if (isPlaying) {
								audioCheckbox[1] = -1;
								audioButton
										.setBackgroundResource(R.drawable.start_voice);
								if (mediaPlayer != null) {
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
								}
								voiceText.setText("播放");
							} else {
								// Any earlier player is stopped and released first, so only one
								// file plays at a time.
								if (mediaPlayer != null) {
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
								}
								mediaPlayer = new MediaPlayer();

								// A voice row's body is its file path.
								mediaPlayer
										.setDataSource(mListMessages.get(
												tempPosition).getMessage());
								mediaPlayer.prepare();
								mediaPlayer.start();
								// On completion the state returns to not playing, and the list is
								// redrawn so the row shows the play icon again.
								mediaPlayer
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(
													MediaPlayer mp) {
												audioCheckbox[1] = -1;
												playText.setText("播放");

												audioButton
														.setBackgroundResource(R.drawable.start_voice);
												playAudio
														.sendEmptyMessage(111);
											}
										});
								audioCheckbox[1] = 0;
								voiceText.setText("暂停");
							}
							// Redraws every row. A row that was playing before loses its pause
							// state because audioCheckbox[0] now points at the tapped row.
							playAudio.sendEmptyMessage(1);
							isPlaying = !isPlaying;
							v.setTag(isPlaying);
						} catch (Exception e) {
							Log.i("放音停止出现错误", e.toString() + "");
						}
					}
				});
				// Only the row at audioCheckbox[0] can show pause. For example, tapping row 3
				// while row 1 plays sets the state to {3, 0}, so row 1 redraws with the play icon
				// and row 3 with the stop icon.
				if (audioCheckbox[0] == position) {
					if (audioCheckbox[1] == 0) {
						audioButton.setTag(true);
						viewHolder.text.setText("暂停");
						// Each time the playing row is drawn, the music stream is set to its
						// maximum volume.
						mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						mgr.setStreamVolume(AudioManager.STREAM_MUSIC, mgr
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						audioButton.setBackgroundResource(R.drawable.stop_voice);
					} else {
						audioButton
								.setBackgroundResource(R.drawable.start_voice);
						viewHolder.text.setText("播放");
						audioButton.setTag(false);
					}
				} else {
					audioButton.setBackgroundResource(R.drawable.start_voice);
					audioButton.setTag(false);
					viewHolder.text.setText("播放");
				}
			}

			mListMessages.get(position).getTimestamp();
			// Formatted in the device's default time zone.
			viewHolder.time.setText(formatter.format(mListMessages.get(
					position).getTimestamp()));

			return convertView;
		}

		/**
		 * from is 1 or 2 as chosen in getView, and type is the layout kind used by the reuse
		 * check.
		 */
		class ViewHolder {
			TextView text;
			TextView time;
			ImageView voice;
			TextView voiceReaded;
			int from;
			int type;// 类型(1为文字，2为语音)

		}

	}

	private void addMessageToDatabase(MessageText lastMessage) {
		// Stored under the account name without its server part and the friend id, the same keys
		// the reads use.
		this.dralatoDatabase.writeMessage(lastMessage, noServerUserJid,
				noServerFriendJid);
	}

	/**
	 * The read offset counts whole pages plus messages added in this session. For example, pageNo
	 * 1 and addMessageCount 3 give offset 23 with a limit of 20.
	 */
	private List<MessageText> readMessageFromDatabase() {
		return dralatoDatabase.readHisMes(
				noServerUserJid, noServerFriendJid, pageNo * pageSize
						+ addMessageCount, pageSize);
	}

	private void updateAudioFileState(long _id) {
		// Marks one stored voice message, chosen by row id, as type 2.
		this.dralatoDatabase.updateVoiceMessageType(_id);
	}

	private void setMessageCount() {
		// Read once per resume; sendMessage keeps it current for rows added afterwards.
		this.messageCount = this.dralatoDatabase.getHisMessageCount(
				noServerUserJid, noServerFriendJid);

	}

	private void updateMoreBtnHint() {
		// Posting runs the update on the UI thread after pending list work. With 20 rows loaded
		// out of 45, the button reads "(20/45)".
		mMessagesListView.post(new Runnable() {
			@Override
			public void run() {
				moreBtn.setText("显示更早的消息(" + mListMessages.size() + "/"
						+ (messageCount) + ")");
			}
		});

	}

	/**
	 * Folds sent messages into whole pages while keeping the offset the same. For example, pageNo
	 * 0 with 19 added becomes pageNo 1 with 0 added after one more send, and the offset is 20
	 * either way.
	 */
	private void addMessageNo() {
		synchronized (this) {
			addMessageCount++;
			if (addMessageCount % pageSize == 0) {
				pageNo++;
				addMessageCount = 0;
			}
		}
	}

	private void sendMessage(int messageType) {
		String inputContent = mInputField.getText().toString();
		// Empty input adds nothing.
		if (!"".equals(inputContent)) {
			if (messageType == 2) {
				Log.i("Chat>>>sendMessage  实际上消息没有发送到服务器", "*******************");
			}

			String toUserName = getString(R.string.chat_self);
			// The row gets the current time, side value 1 and the given type (2 for voice). It is
			// added to the on-screen list and counters only; this method itself makes no service
			// or database call.
			MessageText tempMessageText = new MessageText(toUserName,
					toUserName, inputContent, false, new Date(),
					1, messageType);
			mListMessages.add(tempMessageText);
			// Runs after the adapter is notified, so the count already includes the new row.
			mMessagesListView.post(new Runnable() {
				@Override
				public void run() {
					// Select the last row so it will scroll into view...
					mMessagesListView.setSelection(mMessagesListView.getCount() - 1);
				}
			});
			mMessagesListAdapter.notifyDataSetChanged();
			mInputField.setText("");
			// Moving the offset and the total together keeps the next "more" read from returning
			// the row just added.
			this.addMessageNo();
			this.messageCount++;
			this.updateMoreBtnHint();

		}
	}

	/**
	 * Of the roster callbacks, only presence changes do anything.
	 */
	private class BeemRosterListener extends IBeemRosterListener.Stub {

		public BeemRosterListener() {
			// Do nothing
		}

		@Override
		public void onEntriesAdded(List<String> addresses)
				throws RemoteException {
			// Do nothing
		}

		@Override
		public void onEntriesDeleted(List<String> addresses)
				throws RemoteException {
			// Do nothing
		}

		@Override
		public void onEntriesUpdated(List<String> addresses)
				throws RemoteException {
			// Do nothing
		}

		@Override
		public void onPresenceChanged(final PresenceAdapter presence)
				throws RemoteException {
			// mContact is set only by changeCurrentChat. Addresses are compared without resources.
			if (mContact != null && mContact.getJID().equals(
					StringUtils.parseBareAddress(presence.getFrom()))) {
				// The callback may arrive off the UI thread, so contact and title updates are
				// posted to mHandler, which was created on the activity's thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mContact.setStatus(presence.getStatus());
						mContact.setMsgState(presence.getStatusText());
						updateContactInformations();
						updateContactStatusIcon();
					}
				});
			}
		}

	}

}
