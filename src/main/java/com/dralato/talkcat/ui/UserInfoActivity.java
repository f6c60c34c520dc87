/*
 * Shows and edits the signed-in user's profile: name, nickname, email, phone, province and city.
 * On each resume it shows a progress box, looks the user up in the local user_info table and binds
 * to the XMPP service. Once connected, it registers a listener on the service's IVCard and fills
 * the fields from the UserVCardInfo preferences. The save button checks the phone and email,
 * copies the fields into lpVCard and sends the card to the server through IVCard. Server callbacks
 * become numbered messages for updateMessage, which fills the fields, shows the toasts and hides
 * or reshows the progress box; onPause unregisters, unbinds and resets this state.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dralato.talkcat.R;
import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.service.dralato.IVCard;
import com.dralato.talkcat.service.dralato.IVCardListener;
import com.dralato.talkcat.service.dralato.DralaToVCard;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class UserInfoActivity extends Activity {
	private Button save, back;
	private EditText name, nickName, email, phoneNumber, orgion, city;
	private ImageView photoPic, changePic;
	private static final String TAG = "DralaToUserInfo";
	private DralaToDatabaseHelp db;
	/**
	 * Filled by readUserDate when exactly one matching row is found; kept apart from lpVCard,
	 * which holds the card received from the server.
	 */
	private DralaToVCard readLpVCard;
	/**
	 * When true, readUserDate looks up the row for VCardTo instead of the signed-in account
	 * itself.
	 */
	private boolean flag = false;
	/**
	 * Account whose card this screen handles; cleared in onPause and set in onServiceConnected to
	 * the JID without its resource, so "user@host/phone" becomes "user@host".
	 */
	private String VCardTo;
	/**
	 * Together with _id, set by readUserDate when a row is found; writeUserdate then updates that
	 * row by _id instead of inserting a new one.
	 */
	private boolean exists = false;
	private int _id;
	private ProgressDialog waitBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dralato_userinfo);
		db = new DralaToDatabaseHelp(this);

		initWidget();
		setWidgetAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog on each resume, since onPause dismisses the old one; it stays up until
		// message 2 arrives.
		waitBar = new ProgressDialog(this);
		waitBar.setMessage("正在加载用户信息,请稍等……");
		waitBar.show();
		readUserDate();// 查询用户数据库中的资料
		// mBinded stops a second resume from binding again; onPause unbinds and clears it.
		if (!mBinded)
			mBinded = getApplicationContext().bindService(SERVICE_INTENT,
					sConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With the facade cleared, a save after pause reports failure (message 7) until the
		// service connects again.
		mXmppFacade = null;
		try {
			// 服务可能尚未连接，此时还没有 IVCard
			if (iVCard != null) {
				iVCard.removeVCardListener(listener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			iVCard = null;
		}
		if (mBinded) {
			getApplicationContext().unbindService(sConn);
			mBinded = false;
		}
		db.close();
		// Dismissed even when message 2 only hid it, so its window goes with it.
		if (waitBar != null) {
			waitBar.dismiss();
		}
		// Reset so the next connection takes the preference branch again and re-derives VCardTo
		// from the JID.
		VCardTo = null;
	}

	protected void initWidget() {
		try {
			save = (Button) this.findViewById(R.id.dralato_userinfo_save);
			name = (EditText) this.findViewById(R.id.dralato_userinfo_name);
			nickName = (EditText) this
					.findViewById(R.id.dralato_userinfo_nickname);
			email = (EditText) this.findViewById(R.id.dralato_userinfo_email);
			phoneNumber = (EditText) this
					.findViewById(R.id.dralato_userinfo_phoneNumber);
			orgion = (EditText) this.findViewById(R.id.dralato_userinfo_orgion);
			city = (EditText) this.findViewById(R.id.dralato_userinfo_city);
			photoPic = (ImageView) this.findViewById(R.id.dralato_userinfo_photo);
			changePic = (ImageView) this
					.findViewById(R.id.dralato_userinfo_photo_change);
		} catch (Exception e) {
			Log.i("初始化控件出现错误", e.toString());
		}
	}

	protected void setWidgetAction() {
		save.setOnClickListener(click);
	}

	/**
	 * 根据消息类型更新界面：展示vcard数据、提示信息及进度框
	 */
	private Handler updateMessage = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 0 fills fields from lpVCard, 1 reports a successful save, 2 hides progress, 3 fills
			// from preferences, 4 shows progress, 5 and 6 report invalid phone or email, 7 reports
			// a failed save.
			switch (msg.what) {

			case 0:
				name.setText(lpVCard.getName());
				nickName.setText(lpVCard.getNickName());
				email.setText(lpVCard.getEmail());
				phoneNumber.setText(lpVCard.getPhoneNumber());
				orgion.setText(lpVCard.getOrgion());
				city.setText(lpVCard.getCity());
				break;
			case 1:
				Toast.makeText(getBaseContext(), "用户信息更新成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// hide keeps the dialog, so message 4 can show the same box again for the next
				// save.
				if (waitBar.isShowing()) {
					waitBar.hide();
				}
				break;
			case 3:
				// Read fresh for each message; a missing key gives an empty field.
				SharedPreferences sharePref = getSharedPreferences(
						"UserVCardInfo", Context.MODE_PRIVATE);
				String stringName = sharePref.getString("name", "");
				String stringNickname = sharePref.getString("nickname", "");
				String stringEmail = sharePref.getString("email", "");
				String stringPhonenumber = sharePref.getString("phonenumber",
						"");
				String stringOrgion = sharePref.getString("orgion", "");
				String stringCity = sharePref.getString("city", "");
				name.setText(stringName);
				nickName.setText(stringNickname);
				email.setText(stringEmail);
				phoneNumber.setText(stringPhonenumber);
				orgion.setText(stringOrgion);
				city.setText(stringCity);
				break;
			case 4:
				waitBar.show();
				break;
			case 5:
				Toast.makeText(getBaseContext(), "你输入的手机号码格式不对，请确认",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(getBaseContext(), "你输入的邮箱格式错误，请确认",
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(getBaseContext(), "用户信息更新失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

	};

	private VCardListener listener = new VCardListener();

	/** 当IVCard中的方法在服务器上执行完后，结果会返回到这个对象中 */
	private class VCardListener extends IVCardListener.Stub {

		@Override
		public void getVCard(DralaToVCard vcard) throws RemoteException {
			lpVCard = vcard;
			updateMessage.sendEmptyMessage(2);
			updateMessage.sendEmptyMessage(0);
		}

		@Override
		public void saveSuccess(boolean isSuccess) throws RemoteException {
			updateMessage.sendEmptyMessage(2);
			updateMessage.sendEmptyMessage(isSuccess ? 1 : 7);
		}
	}

	/**
	 * 监听按钮事件，可根据按钮的id来判断是哪个按钮被点击
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dralato_userinfo_save:
				// 在点击保存按钮后将用户填写的信息保存到联系人信息类中
				if (isPhoneNumberValid(phoneNumber.getText().toString())) {

					// An empty email passes; a non-empty one needs an '@' that is not its last
					// character, so "a@" gives indexOf 1 == length-1 and is rejected with message
					// 6, while "a@b" passes.
					if (!email.getText().toString().equals("")
							&& (!email.getText().toString().contains(
									"@")
									|| email.getText()
											.toString()
											.indexOf("@") == email.getText().toString()
											.length()-1)) {
						updateMessage.sendEmptyMessage(6);
					}else{
						
					
					saveUserInfo();
					}
				} else {
					updateMessage.sendEmptyMessage(5);
				}

				break;

			default:
				break;
			}
		}
	};

	private void saveUserInfo() {
		// Shows the progress box; it is closed by message 2 when the listener reports the save
		// result, or when the save cannot be sent.
		updateMessage.sendEmptyMessage(4);
		// Reusing the card last received from the server means fields not on this form, such as
		// the avatar, go back unchanged; a fresh card is used if none arrived.
		if (lpVCard == null) {
			lpVCard = new DralaToVCard();
		}
		// The raw text is stored, so the phone number goes out with any spaces or dashes that
		// StringFilter removed only for the check.
		lpVCard.setCity(city.getText().toString());
		lpVCard.setEmail(email.getText().toString());
		lpVCard.setName(name.getText().toString());
		lpVCard.setNickName(nickName.getText().toString());
		lpVCard.setOrgion(orgion.getText().toString());
		lpVCard.setPhoneNumber(phoneNumber.getText().toString());

		try {
			// 服务尚未连接，或暂停后已清空 mXmppFacade
			if (mXmppFacade == null || iVCard == null) {
				updateMessage.sendEmptyMessage(2);
				updateMessage.sendEmptyMessage(7);
				return;
			}
			mXmppFacade.getUserInfo().getJid()
					.substring(
							0,
							mXmppFacade.getUserInfo().getJid()
									.indexOf("/"));
			// Sends with the full JID, resource included; the reply comes back through
			// listener.saveSuccess, which closes the progress box.
			iVCard.saveVCard(mXmppFacade.getUserInfo().getJid(), lpVCard);// 同步到服务器
		} catch (RemoteException e) {
			e.printStackTrace();
			updateMessage.sendEmptyMessage(2);
			updateMessage.sendEmptyMessage(7);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes lpVCard into user_info with VCardTo as both user_id and friend_id; it updates the row
	 * found by readUserDate when exists is set, and otherwise inserts a new one.
	 */
	private void writeUserdate() {
		Log.i(TAG + ">>>writeUserdate  start", "***********************");
		SQLiteDatabase DralatoDB = db.getWritableDatabase();

		ContentValues cv = new ContentValues();
		try {
			// Any exception while reading lpVCard, for example when it is null, is logged and ends
			// the method before the transaction starts.
			cv.put("user_id", VCardTo);
			// readUserDate looks the row up by friend_id too.
			cv.put("friend_id", VCardTo);
			cv.put("user_info_head", lpVCard.getAvatar());
			cv.put("user_info_nickname", lpVCard.getNickName());
			cv.put("user_info_name", lpVCard.getName());
			cv.put("user_info_phone_no", lpVCard.getPhoneNumber());
			cv.put("user_info_mail", lpVCard.getEmail());
			cv.put("user_info_province", lpVCard.getOrgion());
			cv.put("user_info_city", lpVCard.getCity());
		} catch (Exception e) {

			Log.e(TAG + ">>>writeUserdate  "+"出现了错误", (e.toString()) + "");
			return;
		}
		// The write commits only if setTransactionSuccessful is reached; if update or insert
		// throws, the exception is logged and endTransaction rolls the write back.
		DralatoDB.beginTransaction();
		try {
			if (exists) {
				
					DralatoDB.update("user_info", cv,
							"_id=" + _id, null);
					Log.i("更新了数据", "**************************");
			} else {

					DralatoDB.insert("user_info", null, cv);
					Log.i("添加了数据", "**************************");
				
			}
			DralatoDB.setTransactionSuccessful();
		} catch (Exception e) {

			Log.e(TAG + ">>>writeUserdate>>>errer    ", e.toString() + "");
		} finally {
			DralatoDB.endTransaction();
			DralatoDB.close();
			Log.i("数据库关闭了", "**************************");
		}
		Log.i(TAG + ">>>>writeUserdate    VCardTo:", VCardTo + "*******");
		
		Log.i(TAG + ">>>writeUserdate  end", "***********************");
	}

	/**
	 * Looks up the row whose user_id is the loginAccount and loginService preferences joined with
	 * nothing between them, and whose friend_id is that same key, or VCardTo when flag is set.
	 */
	private void readUserDate() {
		// 获得当前账号并查询数据库中是否存在有这个用户的信息

		// 获取到登陆用户账号
		SharedPreferences loginFromPreference = getSharedPreferences(
				"DralaToLogin_fromLogin", Context.MODE_PRIVATE);
		String loginAccountAndService = loginFromPreference.getString(
				"loginAccount", "");
		loginAccountAndService += loginFromPreference.getString("loginService",
				"");

		// 拿到用户想要保存信息的对象
		String friend = loginAccountAndService;
		if (flag) {
			friend = VCardTo;
		}

		// 读取数据库中的相关信息进行判断
		Log.i(TAG + ">>>readUserDate   start", "****************");
		
		SQLiteDatabase DralaToDB = db.getReadableDatabase();
		Log.i("VCardTo:", VCardTo + "");
		Cursor cursor = null;
		try {
			cursor = DralaToDB.query("user_info", null, "user_id=? and friend_id=?",
					new String[] { loginAccountAndService, friend }, null,
					null, null);
			Log.i("数据读出完毕", "************************");
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
			}

			// Exactly one row loads readLpVCard and records _id; zero rows leave exists and _id as
			// they were, and more than one row is only logged.
			if (count == 1) {// 从数据库读取用户信息
				Log.i("读出一条数据", "************************");
				readLpVCard = new DralaToVCard();
				exists = true;
				cursor.moveToFirst();
				_id = cursor.getInt(cursor.getColumnIndex("_id"));
				readLpVCard.setName(cursor.getString(cursor
						.getColumnIndex("user_info_name")));
				readLpVCard.setNickName(cursor.getString(cursor
						.getColumnIndex("user_info_nickname")));
				readLpVCard.setEmail(cursor.getString(cursor
						.getColumnIndex("user_info_mail")));
				readLpVCard.setPhoneNumber(cursor.getString(cursor
						.getColumnIndex("user_info_phone_no")));
				readLpVCard.setOrgion(cursor.getString(cursor
						.getColumnIndex("user_info_province")));
				readLpVCard.setCity(cursor.getString(cursor
						.getColumnIndex("user_info_city")));
				readLpVCard.setAvatar(cursor.getBlob(cursor.getColumnIndex("user_info_head")));

				Log.i(TAG + ">>>readUserDate  数据读取成功", "*********");
			} else if (count > 0) {
				Log
						.i(
								TAG
										+ ">>>readUserDate    else if(count>0)  ",
										"输出此行表示，数据库中存在了id相同的两个用户。某些地方可能出现了逻辑错误导致同ID用户被插入数据库");
			}

			cursor.close();
		} catch (Exception e) {
			Log.e(TAG + ">>>readUserDate>>>errer    ", e.toString() + "");
		} finally {
			DralaToDB.close();
		}

		Log.i(TAG + ">>>readUserDate   end", "****************");
	}

	/**
	 * 与服务连接后获取IVCard并注册监听；未指定对象时显示本用户保存的信息
	 */
	private ServiceConnection sConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Called on the main thread once bindService succeeds; the facade and IVCard stay in
			// use until onPause.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			try {
				iVCard = mXmppFacade.getIVCard();

				iVCard.setFrom(mXmppFacade.getUserInfo().getJid());
				// The listener must be registered for IVCard results to reach this activity;
				// onPause removes it again.
				iVCard.addVCardListener(listener);
				String username = mXmppFacade.getUserInfo().getJid().substring(
						0,
						mXmppFacade.getUserInfo().getJid().indexOf("/"));

				// With a target already set, nothing is posted and the box stays up until the
				// listener's getVCard; otherwise the box is hidden and the fields come from the
				// UserVCardInfo preferences.
				if (VCardTo != null && !VCardTo.equals("")) {
				} else {
					updateMessage.sendEmptyMessage(2);
					updateMessage.sendEmptyMessage(3);
					VCardTo = username;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	private boolean mBinded;// 标记该类与Service是不是已经绑定
	/**
	 * Explicit component, so the bind goes to that one service class.
	 */
	private static final Intent SERVICE_INTENT = new Intent();// 服务
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat",
				"com.dralato.talkcat.BeemService"));
	}

	/** XMPP外观类 */
	private IXmppFacade mXmppFacade;

	private IVCard iVCard;
	private DralaToVCard lpVCard;

	/**
	 * Requires 11 digits after filtering: a 1, then 30-39, 50-53, 55-59, 80, 82 or 85-89, then
	 * eight digits; for example "13812345678" is 1, 38, then 12345678 and matches.
	 */
	public boolean isPhoneNumberValid(String phoneNumber) {
		String phone_str = StringFilter(phoneNumber);
		String MOBILE = "^1(3[0-9]|5[0-35-9]|8[025-9])\\d{8}$";
		Pattern p = Pattern.compile(MOBILE);
		Matcher m = p.matcher(phone_str);
		if (m.matches())

			return true;
		else
			return false;

	}

	/**
	 * 删除指定的特殊字符
	 * 
	 * @throws PatternSyntaxException
	 */

	public static String StringFilter(String str) throws PatternSyntaxException {
		// 清除掉所有特殊字符
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）—— +|{}【】‘；：”“’。，、？|^-]";
		// 这里的"regEx"为正则表达式，用以去除异常字符。
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		// replaceAll drops every character in the class, including space, '^', '-' and full-width
		// punctuation, so "138-1234 5678" becomes "13812345678"; trim then removes other leading
		// or trailing whitespace.
		return m.replaceAll("").trim();
	}

}
