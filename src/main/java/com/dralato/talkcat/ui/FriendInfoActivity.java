/*
 * Shows a friend's profile read-only: the layout's save button and photo-change icon are hidden.
 * On each resume it shows a progress dialog and binds to the XMPP service. Once connected, it
 * registers a listener on the vCard interface and requests the card for the user and friend JIDs.
 * The listener's callback stores the card and posts two messages to the handler, which fills the
 * fields and then dismisses the dialog. onPause removes the listener, unbinds and dismisses the
 * dialog, so each resume starts a fresh request.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dralato.talkcat.R;
import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.service.dralato.IVCard;
import com.dralato.talkcat.service.dralato.IVCardListener;
import com.dralato.talkcat.service.dralato.DralaToVCard;
import com.dralato.talkcat.utils.dralato.PictureZoom;

public class FriendInfoActivity extends Activity {
	
	/**
	 * The explicit component name makes binding target exactly one service class, with no intent
	 * resolution.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat",
				"com.dralato.talkcat.BeemService"));
	}
	
	/** Binding to the remote XMPP service. */
	private IXmppFacade mXmppFacade;
	/** is service binded. */
	private boolean mBinded;
	
	/**
	 * Read from the launching intent's "friendJid" extra in onResume, before binding, so
	 * onServiceConnected can use it.
	 */
	private String friendJid;
	/**
	 * Read from the "account_username" preference, defaulting to an empty string when it is unset.
	 */
	private String userJid;
	/**
	 * 显示等待用户资料加载条
	 */
	private ProgressDialog waitBar;
	private EditText name, nickName, email, phoneNumber, orgion, city;
	private ImageView photoPic;
	private Button back, save;
	/**
	 * Written by the listener on a binder thread and read by the handler on the main thread.
	 */
	private DralaToVCard lpVCard;
	private IVCard iVCard;
	
	//TODO 还差更换用户头像的功能
	private ImageView changePic;
	
	private VCardInfoListener listener = new VCardInfoListener();
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. What 1 fills the fields; what 0 dismisses the dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The dialog may already be gone if onPause ran first.
				if (waitBar.isShowing()){
					waitBar.dismiss();
				}
				break;
			case 1:	
				name.setText(lpVCard.getName());
				nickName.setText(lpVCard.getNickName());
				email.setText(lpVCard.getEmail());
				phoneNumber.setText(lpVCard.getPhoneNumber());
				orgion.setText(lpVCard.getOrgion());
				city.setText(lpVCard.getCity());
				// Without an avatar, the photo view keeps whatever image it already had.
				if (lpVCard.getAvatar() != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(lpVCard.getAvatar(), 0, lpVCard.getAvatar().length, null);
				photoPic.setImageBitmap(PictureZoom.zoomBitmap(bitmap));
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dralato_userinfo);
		initWidget();
	}
	
	/**
	 * Hiding the save button and change icon makes the screen display-only.
	 */
	protected void initWidget() {
		try {
			
			save = (Button)findViewById(R.id.dralato_userinfo_save);
			name = (EditText)findViewById(R.id.dralato_userinfo_name);
			nickName = (EditText)findViewById(R.id.dralato_userinfo_nickname);
			email = (EditText)findViewById(R.id.dralato_userinfo_email);
			phoneNumber = (EditText)findViewById(R.id.dralato_userinfo_phoneNumber);
			orgion = (EditText)findViewById(R.id.dralato_userinfo_orgion);
			city = (EditText)findViewById(R.id.dralato_userinfo_city);
			photoPic = (ImageView)findViewById(R.id.dralato_userinfo_photo);
			changePic = (ImageView) findViewById(R.id.dralato_userinfo_photo_change);
			
			photoPic.setVisibility(View.VISIBLE);
			
			View photoReview = findViewById(R.id.user_photo_row);

			View photoChangeIcon = findViewById(R.id.dralato_userinfo_photo_change);
				
			
			photoChangeIcon.setVisibility(View.GONE);
			photoReview.setVisibility(View.VISIBLE);
				
			save.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.i("初始化控件出现错误", e.toString());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog is built on every resume because onPause dismisses the previous one.
		waitBar = new ProgressDialog(this);
		waitBar.setMessage("正在加载用户信息,请稍等……");
		waitBar.show();
		
		Intent data = getIntent();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		//得到用户和Friend的jid
		friendJid = data.getStringExtra("friendJid");
		userJid = settings.getString("account_username", "");
		// The flag is set straight after bindService so that onPause always unbinds once.
		if (!mBinded) {
			bindService(SERVICE_INTENT, mConnection, Context.BIND_AUTO_CREATE);
			mBinded = true;
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The listener is removed before unbinding so the service stops calling back into a paused
		// activity. iVCard stays null if the service never connected.
		if (iVCard != null) {
			try {
				iVCard.removeVCardListener(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mBinded) {
			unbindService(mConnection);
			mBinded = false;
		}
		// waitBar is always created in onResume, which runs before every onPause, so it is not
		// null here.
		if (waitBar.isShowing()) {
			waitBar.dismiss();
		}
	}
	
	class VCardInfoListener extends IVCardListener.Stub {

		/**
		 * Called on a binder thread. Message 1 is queued before 0, so the handler fills the fields
		 * before it dismisses the dialog.
		 */
		public void getVCard(DralaToVCard vcard) throws RemoteException {
			lpVCard = vcard;
			mHandler.sendEmptyMessage(1);
			mHandler.sendEmptyMessage(0);
		}


		/**
		 * Left empty because this screen has no save action.
		 */
		public void saveSuccess(boolean isSuccess) throws RemoteException {
			
		}

		
		
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			

        }
		// The listener is registered before getVCard, so a reply that arrives quickly is not lost.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
		
			try {
				iVCard = mXmppFacade.getIVCard();
				iVCard.addVCardListener(listener);
				iVCard.getVCard(userJid, friendJid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		
	};
}
