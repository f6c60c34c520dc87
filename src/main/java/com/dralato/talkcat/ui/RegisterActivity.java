/*
 * Registers a new account by phone-number verification. A button press with the agreement box
 * checked and an 8 to 15 character number opens a progress dialog, registers an SMS listener and
 * starts a background thread, which asks a web service over HTTP POST whether the number already
 * has an account. If it does not, the thread texts a random code to that number and waits 30
 * seconds. An incoming SMS from that number that contains the code creates an XMPP account with a
 * random password. Each outcome is posted to the Handler as a result code, and the Handler shows a
 * dialog, stops the thread and closes the progress dialog.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dralato.talkcat.IConfig;
import com.dralato.talkcat.ISmsListener;
import com.dralato.talkcat.R;
import com.dralato.talkcat.SmsReceiver;
import com.dralato.talkcat.utils.dralato.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener, TextWatcher {

    private static final boolean DEFAULT_BOOLEAN_VALUE = false;
    private static final String DEFAULT_STRING_VALUE = "";
    /**
     * These codes travel as Message.what to the handler; createAccount can also return a raw XMPP
     * error code, which falls into the handler's default branch unless it equals one of these
     * values.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_REGISTER_FAILED = -1;
    private static final int RESULT_MOBILE_EXIST = 1;
    private  static final int RESULT_SERVER_ERROR   = 2 ;
    private EditText accountEditText;
    private Button registerButton;
    private CheckBox chkAgreement;
    /**
     * Generated only after a matching verification SMS arrives; the success dialog and
     * sendUserAndPassword read it afterwards.
     */
    private String password = null;
    private SharedPreferences mSettings;
    private String mobile = null;
    /**
     * Set by RegisterThread just before the code SMS is sent; verifyCode looks for this exact
     * string in incoming messages.
     */
    private String verificationCode = null;
    private boolean smsReceiverRegistered = false;
    private SmsReceiver smsReceiver = new SmsReceiver();
    private ProgressDialog registerDlg;
    private Thread registerThread;
    private String verificationSmsContent = "欢迎注册话猫,注册验证码为:";
    /**
     * Filled by existMobile; realUsername is set only when the service reports the number as
     * existing, which is why createAccount repeats the lookup after creating the account.
     */
    private boolean isExist;
    private String realUsername = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.dralato_registe_verification);
	// 初始化组件
	initWidget();
    }

    // 初始化组件
    private void initWidget() {
	accountEditText = (EditText) findViewById(R.id.dralato__registr_account_number);
	registerButton = (Button) findViewById(R.id.verification_code);
	chkAgreement = (CheckBox) findViewById(R.id.dralato_read_agreement);

	registerButton.setOnClickListener(this);
	accountEditText.addTextChangedListener(this);
	chkAgreement.setChecked(true);
	mSettings = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
	// The regex also matches an empty string, so clearing the field raises no toast; typing "12a3"
	// fails the match, shows the toast and rewrites the field as "123", which fires this callback
	// again and then passes.
	if (accountEditText.hasFocus()) {
	    accountEditText.setFocusable(true);
	    String regEx = "^[0-9]*$";// 判断是否是数字的正则表达式
	    Pattern pat = Pattern.compile(regEx);
	    Matcher matcher = pat.matcher(s);
	    if (!matcher.find()) {
		Toast.makeText(RegisterActivity.this, "帐号只能输入数字!", Toast.LENGTH_SHORT).show();
		String str = s.toString().replaceAll("[^0-9]", "");// 去除非数字的字符
		accountEditText.setText(str);
	    }
	}
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.verification_code:
	    // Captured at click time and reused as the SMS sender filter, the code recipient and the
	    // XMPP username.
	    mobile = accountEditText.getText().toString();
	    if (!chkAgreement.isChecked()) {
		new AlertDialog.Builder(RegisterActivity.this).setTitle(getString(R.string.tips)).setMessage("请确认您已看过并同意《话猫服务使用协议》").setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
	    } else {
		if (!isValidMobile(mobile)) {
		    Toast.makeText(RegisterActivity.this, "手机号码格式不对", Toast.LENGTH_LONG).show();
		} else {
		    // Indeterminate and not cancelable, so it stays up until the handler dismisses it.
		    registerDlg = ProgressDialog.show(this, getString(R.string.tips), "正在注册...", true, false);
		    // Registered before the thread starts so the listener is already in place when the
		    // code SMS is sent.
		    registerSmsReceiver();
		    registerThread = new RegisterThread();
		    registerThread.start();
		}
	    }
	    break;
	}
    }

    private boolean verifyFrom(String from) {
	// Substring test, so a sender with a country prefix still passes: "+8612345678" contains
	// "12345678".
	return from.indexOf(mobile) > -1;
    }

    private boolean verifyCode(String code) {
	// The code may appear anywhere in the body, so the full welcome text followed by the code
	// matches.
	return code.indexOf(verificationCode) > -1;
    }

    /**
     * Returns true only when the SMS is consumed; account creation runs inside this call, and its
     * result code is then posted to the handler.
     */
    ISmsListener listener = new ISmsListener() {
	public boolean handleSms(String from, String smsContent) {
	    boolean res = false;
	    if (verifyFrom(from) && verifyCode(smsContent)) {
		password = Util.genRandomCode();
		handler.sendEmptyMessage(createAccount(mobile, password));
		res = true;
	    }
	    return res;
	}
    };

    private Handler handler = new Handler() {
	@Override
	public void handleMessage(android.os.Message msg) {
	    // Every branch shows a dialog and then falls through to the thread interrupt and dialog
	    // dismissal below.
	    switch (msg.what) {
	    case RESULT_OK:
		final String message = "注册话猫成功,以下是您的注册信息:\r\n话猫号:" + realUsername + "\r\n手机号:" + mobile + "\r\n密码:" + password;
		new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			sendSms(mobile, message);
			sendUserAndPassword();
		    }
		}).show();
		break;
	    case RESULT_REGISTER_FAILED:
		new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("注册失败,请检查手机号码是否正确,或者手机是否可以正常接收短信").setPositiveButton(
			"OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
		break;
	    case RESULT_MOBILE_EXIST:
		new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("用户名已存在").setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		}).show();
		break;
	    default:
		new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage("注册失败").setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		}).show();
		break;
	    }
	    // Wakes RegisterThread from its 30 second wait so it skips the timeout message and
	    // unregisters the receiver; if the thread has already ended, this has no effect.
	    registerThread.interrupt();
	    registerDlg.dismiss();
	};
    };

    private void sendSms(String to, String content) {
	SmsManager smsManager = SmsManager.getDefault();
	// No sent or delivery intents are passed, so this method gets no report of whether the SMS
	// went out.
	smsManager.sendTextMessage(to, null, content, null, null);
    }

    private void sendUserAndPassword() {
	Intent intentUserAndPassword = new Intent(RegisterActivity.this, LoginActivity.class);
	intentUserAndPassword.putExtra("Register_Urse_name", mobile);
	intentUserAndPassword.putExtra("Register_Urse_password", password);
	// Returns the phone number as the username together with the generated password under result
	// code 234, then closes this screen.
	setResult(234, intentUserAndPassword);
	finish();
    }

    private boolean existMobile(String mobile) {
	try {
	    HttpClient client = new DefaultHttpClient();
	    // The number is appended to the URL path as is.
	    HttpPost request = new HttpPost("http://" + IConfig.WS_SERVER + "/AccountManagementPlatform/services/accounts/getAccountViaMobile/" + mobile);
	    HttpResponse response;
	    response = client.execute(request);
	    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    StringBuffer sb = new StringBuffer("");
	    String temp = "";
	    while ((temp = in.readLine()) != null) {
		sb.append(temp);
	    }
	    in.close();
	    String page = sb.toString();
	    JSONObject jsonObject = new JSONObject(page);
	    // A missing ISEXIST key throws JSONException, which is caught below and reported as false.
	    isExist = jsonObject.getBoolean("ISEXIST");
	    if(isExist){
		realUsername = jsonObject.getString("USERNAME");
	    }
	    return isExist;
	} catch (ClientProtocolException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	// Any network or parsing failure is reported as "not existing", so registration carries on.
	return false;
    }

    /**
     * Returns RESULT_OK, the XMPP error code, or RESULT_SERVER_ERROR when the exception carries no
     * XMPP error.
     */
    private int createAccount(String username, String password) {
	ProxyInfo pi = getRegisteredProxy();
	XMPPConnection xmppConnection;
	SharedPreferences mSettings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
	ConnectionConfiguration connectionConfiguration = null;
	if (pi != null) {
	    // Port is fixed at 5222; the host comes from preferences and defaults to an empty string.
	    connectionConfiguration = new ConnectionConfiguration(mSettings.getString(IConfig.KEY_XMPP_SERVER, ""), 5222, pi);
	} else {
	    connectionConfiguration = new ConnectionConfiguration(mSettings.getString(IConfig.KEY_XMPP_SERVER, ""), 5222);
	}
	// TLS is required only when the preference is set; otherwise the library's default security
	// mode applies.
	if (getRegisteredXMPPTLSUse()) {
	    connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
	}
	xmppConnection = new XMPPConnection(connectionConfiguration);
	try {
	    xmppConnection.connect();
	    AccountManager accountManager = new AccountManager(xmppConnection);
	    accountManager.createAccount(username, password);
	    // Run after creation so realUsername is filled for the success dialog; its return value is
	    // ignored.
	    existMobile(username);
	} catch (XMPPException e) {
	    xmppConnection.disconnect();
	    // connection failures carry no XMPP error
	    return e.getXMPPError() != null ? e.getXMPPError().getCode() : RESULT_SERVER_ERROR;
	}
	xmppConnection.disconnect();
	return RESULT_OK;
    }

    private ProxyInfo getRegisteredProxy() {
	// A proxy is built only when proxy_use is set; otherwise null selects a direct connection.
	return getRegisteredProxyUse() ? new ProxyInfo(getRegisteredProxyType(), getRegisteredProxyServer(), getRegisteredProxyPort(), getRegisteredProxyUsername(),
		getRegisteredProxyPassword()) : null;
    }

    private String getRegisteredProxyPassword() {
	return mSettings.getString("proxy_password", DEFAULT_STRING_VALUE);
    }

    private int getRegisteredProxyPort() {
	// The port is stored as text: a missing entry gives 0, and non-numeric text throws
	// NumberFormatException.
	return Integer.parseInt(mSettings.getString("proxy_port", "0"));
    }

    private String getRegisteredProxyServer() {
	return mSettings.getString("proxy_server", DEFAULT_STRING_VALUE);
    }

    private ProxyInfo.ProxyType getRegisteredProxyType() {
	// Unrecognised type strings and a disabled proxy both give NONE.
	ProxyInfo.ProxyType result = ProxyInfo.ProxyType.NONE;
	if (getRegisteredProxyUse()) {
	    String type = mSettings.getString("proxy_type", "none");
	    if ("HTTP".equals(type)) {
		result = ProxyInfo.ProxyType.HTTP;
	    } else if ("SOCKS4".equals(type)) {
		result = ProxyInfo.ProxyType.SOCKS4;
	    } else if ("SOCKS5".equals(type)) {
		result = ProxyInfo.ProxyType.SOCKS5;
	    } else {
		result = ProxyInfo.ProxyType.NONE;
	    }
	}
	return result;
    }

    private boolean getRegisteredProxyUse() {
	return mSettings.getBoolean("proxy_use", DEFAULT_BOOLEAN_VALUE);
    }

    private String getRegisteredProxyUsername() {
	return mSettings.getString("proxy_username", DEFAULT_STRING_VALUE);
    }

    private boolean getRegisteredXMPPTLSUse() {
	return mSettings.getBoolean("settings_key_xmpp_tls_use", DEFAULT_BOOLEAN_VALUE);
    }

    private boolean isValidMobile(String mobile) {
	// Checks length only; the text watcher is what limits the field to digits.
	return mobile.length() >= 8 && mobile.length() <= 15;
    }

    private void registerSmsReceiver() {
	IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	// The high priority places this receiver early among receivers of the ordered SMS broadcast.
	filter.setPriority(1000);
	smsReceiver.registerListener(listener);
	registerReceiver(smsReceiver, filter);
	smsReceiverRegistered = true;
    }

    private void unregisterSmsReceiver() {
	// The flag prevents a second unregisterReceiver call, which would throw
	// IllegalArgumentException for a receiver that is no longer registered.
	if (smsReceiver != null && smsReceiverRegistered) {
	    unregisterReceiver(smsReceiver);
	    smsReceiverRegistered = false;
	}
    }

    private class RegisterThread extends Thread {
	@Override
	public void run() {
	    try {
		if (existMobile(mobile)) {
		    handler.sendEmptyMessage(RESULT_MOBILE_EXIST);
		} else {
		    // Short pause before the code is generated and sent.
		    sleep(500);
		    verificationCode = Util.genRandomCode();
		    sendSms(mobile, verificationSmsContent + verificationCode);
		    // wait for the verification SMS; a successful match interrupts this thread
		    sleep(30000);
		    // Reached only if the full 30 seconds pass without the handler interrupting the
		    // thread.
		    handler.sendEmptyMessage(RESULT_REGISTER_FAILED);
		}
	    } catch (InterruptedException ie) {
	    } finally {
		// Runs on every exit path: existing number, timeout or interrupt.
		unregisterSmsReceiver();
	    }
	}
    }
}
