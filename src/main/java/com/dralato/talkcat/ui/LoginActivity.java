/*
 * Runs the login screen. On creation it fills the account and password fields from the default
 * shared preferences. On login it saves the typed credentials and resolves the typed account to a
 * server username over HTTP, then binds to the background service. When the binding is delivered,
 * it runs LoginTask with the service facade. Success starts the service and the main screen;
 * failure clears the stored credentials. The fields mTask, mBinded and mXmppFacade are shared by
 * the lifecycle methods, the task callbacks and the service connection, and a task only runs after
 * bindService delivers onServiceConnected.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralato.android.log.L;
import com.dralato.talkcat.IConfig;
import com.dralato.talkcat.R;
import com.dralato.talkcat.service.LoginAsyncTask;
import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.utils.dralato.DebugActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends Activity implements View.OnClickListener{
	private final static String TAG = "LoginActivity";
	/**
	 * Priority of the receiver for the intercept broadcast, so it can abort the broadcast before
	 * receivers with lower priority see it.
	 */
	private static final int RECEIVER_PRIORITY = 50;
	/**登录进度条*/
	private ProgressDialog loginMessage;
	/**用户名输入框*/
	private EditText loginAccount;
	/**密码输入框*/
	private EditText loginPassword;
	/**登录按钮**/
	private Button login;
	/**忘记密码**/
	private TextView loginForgetPassword;
	/**注册**/
	private TextView loginRegist;
	/**自动登录**/
	private CheckBox chkAutoLogin;
	/**记住密码**/
	private CheckBox chkRememberPassword;
	
	/**
	 * Set in onServiceConnected and cleared on service disconnect, task cancel or onStop.
	 */
	private IXmppFacade mXmppFacade;
	
	private BroadcastReceiver mSslReceiver;
	
	/**
	 * Used to bind, start and stop the same service; its component is set once in the static block
	 * below.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	
	/**
	 * Replaced with a new LoginTask on every login attempt, because an AsyncTask can execute only
	 * once.
	 */
	private AsyncTask<IXmppFacade, Integer, Boolean> mTask;
	
	/**
	 * Holds the return value of bindService and is reset whenever the activity unbinds.
	 */
	private boolean mBinded;

	/**
	 * These three fields are written by searchUserName on each lookup.
	 */
	private boolean isexist;
	
	private String username;
	private String account;
	private String code;
	
	/**找回密码对话框的ID**/
	private static final int SHOW_PASSWORD = 8;
	
	static {
		// Targets the service by package and class name, so no intent filter is needed to reach
		// it.
		SERVICE_INTENT.setComponent(new ComponentName(
				"com.dralato.talkcat",
				"com.dralato.talkcat.BeemService"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		Intent i = getIntent();
		// Stops the service before the screen is built; later bindService with BIND_AUTO_CREATE
		// creates it again.
		stopService(SERVICE_INTENT);
		if(i!=null){
			String wherefrom=i.getStringExtra(IConfig.ACTIVITY_FROM);
			if(wherefrom!=null){
				if(wherefrom.equals(IConfig.ACTIVITY_FROM_TALK)){
				}
			}
		}
		// Sends the PendingIntent carried in the broadcast extra, then aborts the broadcast; a
		// canceled PendingIntent is ignored. It is registered in onStart and unregistered in
		// onStop.
		mSslReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent i) {
				try {
					PendingIntent pi = (PendingIntent) i
							.getParcelableExtra("de.duenndns.ssl.INTERCEPT_DECISION.launch_intent");
					pi.send();
					abortBroadcast();
				} catch (PendingIntent.CanceledException e) {
				}
			}
		};
		// Must come before initWidget, whose findViewById calls need this layout.
		setContentView(R.layout.dralato_login);
		//初始化控件
		initWidget();
		//设置警听事件
		setWidgetAction();
	}
	
	/*
	 * 初始化控件函数
	 */
	protected void initWidget() {
		try{
    		//登录按钮
			login = (Button) this.findViewById(R.id.dralato_login_login_button);
			//用户名输入框
			loginAccount = (EditText) this.findViewById(R.id.dralato_login_account_edittext);
			//密码输入框
			loginPassword = (EditText) this.findViewById(R.id.dralato_login_password_edittext);
			//忘记密码
			loginForgetPassword = (TextView) findViewById(R.id.dralato_login_fogot_password_text);
			//注册
			loginRegist = (TextView) findViewById(R.id.dralato_login_register_text);
			//记住密码复选框
			chkRememberPassword=(CheckBox)findViewById(R.id.dralato_login_remember_checkbox);
			//自动登录复选框
			chkAutoLogin=(CheckBox)findViewById(R.id.dralato_auto_login_checkbox);
			SharedPreferences mSettings =PreferenceManager.getDefaultSharedPreferences(this);
			String account=mSettings.getString("account_input", "");
			// The stored value has the form "input@domain", so "abc@host" gives index 3 and
			// restores "abc". An empty or missing value gives -1, which leaves the fields blank
			// and autoLogin false.
			int index=account.indexOf("@");
			boolean tempChecked = mSettings.getBoolean(IConfig.KEY_REMEMBER_PASSWORD, false);
			if(index>0){
				loginAccount.setText(account.substring(0, index));
				// The saved password is restored only when the remember flag was stored as true.
				if(tempChecked==true){
					loginPassword.setText(mSettings.getString("account_password", ""));	
				}
				// onStart runs after onCreate, so a true value here starts a login on the first
				// start.
				autoLogin=mSettings.getBoolean(IConfig.KEY_AUTO_LOGIN, false);
				chkAutoLogin.setChecked(autoLogin);
				chkRememberPassword.setChecked(mSettings.getBoolean(IConfig.KEY_REMEMBER_PASSWORD, false));
			}
 			loginMessage= new ProgressDialog(this);
			loginMessage.setTitle(getString(R.string.dralato_login_waiting));
			// The back key cancels the running task and hides the dialog only if the cancel
			// succeeds. The listener returns true for every key, so the dialog consumes them all.
			loginMessage.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK)
					if (mTask != null) {
						if (mTask.cancel(true)) {
							hidePros.sendEmptyMessage(0);
						}
					}
					return true;
				}
			});
		}catch (Exception e) {} 
	}
	
	/*
	 * 各种控件的监听事件
	 */
	protected void setWidgetAction() {
		//登录按钮的监听
		login.setOnClickListener(this);
		//帐号输入框禁止输入中文
		loginAccount.addTextChangedListener(new TextWatch());
		// The same watcher class is used here, but it only acts while the account field has focus.
		loginPassword.addTextChangedListener(new TextWatch());
		loginForgetPassword.setOnClickListener(textEvent);
		loginRegist.setOnClickListener(textEvent);	
		//自动登录
		chkAutoLogin.setOnCheckedChangeListener(checkBoxListener);
		chkRememberPassword.setOnCheckedChangeListener(checkBoxListener);
	}
	
	/**开始登录*/
	private void startLogin(){		
		account = loginAccount.getText().toString().trim();
		String password = loginPassword.getText().toString().trim();

		// 获取默认的sharedPreference属性
		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// 为属性赋值，给LoginTask类使用
		SharedPreferences.Editor editor = mSettings.edit();
		// [用户名]@[登录符]
		editor.putString("account_input", account + "@"
				+ mSettings.getString(IConfig.KEY_DOMAIN, ""));
		// Makes a blocking HTTP lookup. If the server answers ISEXIST true with USERNAME "cat01",
		// account_username becomes "cat01@" plus the stored domain; otherwise the typed input is
		// used.
		String real_username = searchUserName(account);
			// [用户名]@[登录符]
			editor.putString("account_username", real_username + "@"
					+ mSettings.getString(IConfig.KEY_DOMAIN, ""));
		// The password is always stored, but initWidget reads it back only when the remember flag
		// is set.
		editor.putString("account_password", password);

		editor.putBoolean(IConfig.KEY_AUTO_LOGIN, chkAutoLogin.isChecked());

		editor.putBoolean(IConfig.KEY_REMEMBER_PASSWORD, chkRememberPassword.isChecked());
		
		// Commits before the empty check, so even blank input overwrites the saved values.
		editor.commit();//必须提交呀
		
		if (account.equals("") || password.equals("")) {//提示输入的不能为空
			Toast.makeText(this,getString(R.string.dralato_empty_username_password), Toast.LENGTH_SHORT).show();
			return;
		}
		// On the first attempt there is no earlier binding to undo.
		if (mTask == null) {
			mTask = new LoginTask();
			mBinded = false;
		} 
		else {
			// Cancels the old task and creates a fresh one. If still bound, it disconnects and
			// unbinds so that the bind below delivers a new onServiceConnected, which runs the new
			// task.
			mTask.cancel(true);
			mTask = new LoginTask();
			if (mBinded) {
				try {
					if (mXmppFacade != null) {
						mXmppFacade.disconnect();
					}
					mBinded = false;
					unbindService(mServConn);
				} catch (RemoteException e) {}
			}
		}
		if (!mBinded) {	
			loginMessage.show();
			// The task starts only from onServiceConnected, so nothing runs if the bind fails.
			mBinded = bindService(SERVICE_INTENT, mServConn, Context.BIND_AUTO_CREATE);
		}
		
	}
	
	
	/**
	 * 进行登录的线程
	 */
	private class LoginTask extends LoginAsyncTask {

		/**
		 * The connection work lives in LoginAsyncTask; this subclass only reacts on the UI thread.
		 */
		LoginTask() {}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				// Starting the service keeps it alive after this activity unbinds and finishes.
				startService(SERVICE_INTENT);
				startActivity(new Intent(LoginActivity.this,MainActivity.class));
				loginMessage.dismiss();
				finish();
			} else if (!result) {// 如果连接失败
				Intent i = new Intent();
				i.putExtra("message",
						getErrorMessage());// 获取错误信息
				try {
					mXmppFacade.disconnect();// 断开连接
				} catch (RemoteException e) {
					e.printStackTrace();
					L.e("", e);

				}
				SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.remove("account_username");
				editor.remove("account_input");
				editor.remove("account_password");
				editor.remove(IConfig.KEY_AUTO_LOGIN);
				editor.remove(IConfig.KEY_REMEMBER_PASSWORD);
				editor.commit();//必须提交呀
				autoLogin = false;
				loginMessage.hide();
				Toast.makeText(LoginActivity.this,getString(R.string.dralato_login_failed), Toast.LENGTH_SHORT).show();
			}
		};

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The progress value indexes the loganim_state string array; on the failure state the
			// dialog is hidden after 300 ms through hidePros.
			loginMessage.setMessage(getResources().getStringArray(R.array.loganim_state)[values[0]]);
			if(values[0]==LoginAsyncTask.STATE_LOGIN_FAILED){
				hidePros.sendEmptyMessageDelayed(0, 300);
			}
		}

		@Override
		protected void onCancelled() {
			// Undoes the binding made by startLogin and stops the service, leaving no facade
			// behind.
			super.onCancelled();
			if (mBinded) {
				if (mXmppFacade != null) {
					try {
						mXmppFacade.disconnect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				unbindService(mServConn);
				mBinded = false;
			}
			mXmppFacade = null;
			stopService(SERVICE_INTENT);
		}
	}

	
	/**
	 * A single instance is needed because unbindService must get the same object that was passed
	 * to bindService.
	 */
	private final ServiceConnection mServConn = new LoginServiceConnection();

	private class LoginServiceConnection implements ServiceConnection {

		public LoginServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			// Runs the task only if it has not started; execute returns the same task, so mTask
			// keeps pointing at it.
			if (mTask.getStatus() == AsyncTask.Status.PENDING) {
				mTask = mTask.execute(mXmppFacade);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}
    
 
  
     /**
      * Hides rather than dismisses, so the same dialog can be shown again on the next attempt.
      */
     private Handler hidePros=new Handler(){
    	 @Override
    	 public void handleMessage(Message msg) {
    		 loginMessage.hide();
    		 super.handleMessage(msg);
    	 };
     };
    /*收到ＣＯＤＥ为８的消息时弹出找回密码对话框*/
	private Handler showDialogHandler =new Handler(){
		 @Override
		 public void handleMessage(Message msg){
			 // showDialog builds the list dialog through onCreateDialog the first time it is asked
			 // for.
			 switch(msg.what){
			    case SHOW_PASSWORD:
				   showDialog(SHOW_PASSWORD);
				   break;
			 }
			 super.handleMessage(msg);
		 };
	};
	
	/**判断警听事件*/
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 用户登录
		case R.id.dralato_login_login_button:
			startLogin();
			break;
		}
	}
   
    @Override
    protected void onResume() {
		super.onResume();
    }
    
    @Override
	protected void onStart(){
		super.onStart();
		// The action is a fixed prefix followed by this app's package name.
		IntentFilter filter = new IntentFilter(
				"de.duenndns.ssl.INTERCEPT_DECISION/" + getPackageName());
		filter.setPriority(RECEIVER_PRIORITY);
		registerReceiver(mSslReceiver, filter);
		// The flag comes from preferences in initWidget and is cleared only when a login fails.
		if(autoLogin){
			startLogin();
		}
	};
    
    @Override
	protected void onPause() {
		super.onPause();
	    // Dismissing the dialog here leaves no progress dialog shown once the activity is no
	    // longer in the foreground.
	    loginMessage.dismiss();

	}
    
    @Override
	protected void onStop() {
		super.onStop();
		// A running task keeps the binding it uses. Because of short-circuit evaluation, mTask is
		// read only when mBinded is true, which startLogin sets only after creating a task.
		if ((mBinded) && mTask.getStatus() != AsyncTask.Status.RUNNING) {// 登录任务未在运行时解除绑定
			mBinded = false;
			unbindService(mServConn);
			mXmppFacade = null;
		}
		// Pairs with the registerReceiver call in onStart.
		unregisterReceiver(mSslReceiver);
	}
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 234 is the code used when the registration screen is started, and its result carries the
    	// new name and password.
    	if(resultCode==234){
    		String user_name=data.getStringExtra("Register_Urse_name");
    		String user_password=data.getStringExtra("Register_Urse_password");
    		//调用了登录方法
    		loginAccount.setText(user_name);
    		loginPassword.setText(user_password);
    		startLogin();
    	}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		switch (id) {
		// 弹出找回密码列表框
		case SHOW_PASSWORD:
			builder = new AlertDialog.Builder(this);
			// 设置列表项
			builder.setItems(mItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			break;

		}
		return builder.create();
	}
	
	// 找回密码的列表框内容
	final String[] mItems = { "通过手机找回密码",
					          "通过话猫号找回密码"
						};
	/** 自动登录 */
	private boolean autoLogin=false;
	/**自动登录与记住密码的监听*/
	private final CompoundButton.OnCheckedChangeListener checkBoxListener=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Whichever box changes, a checked auto-login forces remember on. Unchecking remember
			// while auto-login is checked sets it back to true, because auto-login needs the saved
			// password restored.
			if(chkAutoLogin.isChecked()){
				chkRememberPassword.setChecked(true);
			}
		}
	};
	/**忘记密码与注册的监听*/
	private final View.OnClickListener textEvent=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			//找回密码按钮
			case R.id.dralato_login_fogot_password_text:
				// Goes through the handler, which calls showDialog with the same id.
				showDialogHandler.sendEmptyMessage(SHOW_PASSWORD);
				break;
			//注册按钮
			case R.id.dralato_login_register_text:
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// Request code 234 is answered in onActivityResult.
				LoginActivity.this.startActivityForResult(intent,234);
				break;
					
			}
		}
	};
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}

	/** 选择的MENU的item */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for unknown items so the platform can handle them.
		switch (item.getItemId()) {
		case R.id.menu_disconnect:
			/**提示是否推出*/
			AlertDialog quit = new AlertDialog.Builder(this).create();
			quit.setMessage(getString(R.string.dralato_confirm_exit));
			quit.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.dralato_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stops the background service before closing the screen.
							stopService(SERVICE_INTENT);
							finish();
						}
					});
			// The negative button only closes the dialog.
			quit.setButton2(getString(R.string.dralato_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			quit.show();
			break;
			/**设置*/
		case R.id.login_menu_settings:
			startActivity(new Intent(LoginActivity.this, Settings.class));
			break;
			/**修改配置*/
		case R.id.login_menu_debug_settings:
			Intent intent = new Intent(LoginActivity.this, DebugActivity.class);
			startActivity(intent);
			break;
		default:
			return false;

		}
		return true;
	}
	
	 class TextWatch implements TextWatcher{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Acts only while the account field has focus, so typing in the password field
				// changes nothing.
				if(loginAccount.hasFocus()){
					loginAccount.setFocusable(true);
					// The class covers the CJK unified ideograph range. Matches are removed and
					// the text is reset: "ab猫1" becomes "ab1". The setText call fires this method
					// again, but the second pass finds no match, so it stops.
					String regEx = "[\u4e00-\u9fa5]";  
				    Pattern pat = Pattern.compile(regEx);  
				    Matcher matcher = pat.matcher(s);  
					if (matcher.find()) {
						Toast.makeText(LoginActivity.this, "帐号只能由数字和字母组合!!", Toast.LENGTH_SHORT).show();
						String str=matcher.replaceAll("");
						loginAccount.setText(str);
					}	
				}
		}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
	 }
	 
	 //根据输入的手机号查找userName
		@SuppressWarnings("null")
		private String searchUserName(String input) {
			// Reset before each call so values from an earlier lookup are not reused.
			isexist = false;
			username = null;
			try {
				HttpClient client = new DefaultHttpClient();
	    		// The URL-encoded input is the last path segment of a POST with no body.
	    		HttpPost request = new HttpPost(
			    	"http://"+ IConfig.WS_SERVER +"/AccountManagementPlatform/services/accounts/getAccountViaMobile/"+URLEncoder.encode(input, "UTF-8"));		    		
				HttpResponse response = client.execute(request);
				BufferedReader in = new BufferedReader( 
						new InputStreamReader(response.getEntity().getContent()));
				StringBuffer  sb=  new StringBuffer("");   
				// Lines are joined without separators before JSON parsing.
				for(String line = in.readLine();line != null;line = in.readLine())  
				{ 
					sb.append(line);
				} 
				in.close();
				String page= sb.toString();
				Log.i("WS Response", page);
				// Expects CODE, ISEXIST and USERNAME; a missing key throws JSONException, which is
				// caught and leaves the later fields at their reset values.
				JSONObject jsonObject = new JSONObject(page);
				code = jsonObject.getString("CODE");
				Log.e(TAG, code);
				isexist = jsonObject.getBoolean("ISEXIST");
				username = jsonObject.getString("USERNAME");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any failed request, bad JSON or ISEXIST false falls back to returning the input
			// unchanged.
			if (isexist == true && username != null) {
				return username;
			} else {
				return input;
			}
		}
}
