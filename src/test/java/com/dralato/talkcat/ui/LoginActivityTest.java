/*
 * Drives LoginActivity after the app's own start path reaches it, filling the account and password
 * fields and pressing buttons by their labels. The tests cover a failed login that clears the
 * saved account keys, and an empty password that stops before the service is bound. They also
 * cover input filtering, the forgot-password and exit dialogs, and auto login on the next start.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private final TalkCatHost host = new TalkCatHost();
	/**
	 * These are the preferences whose account keys the tests inspect.
	 */
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(host.app);

	@Test
	public void wrongPasswordToastsAndForgetsTheSavedAccount() throws Exception {
		toLogin(Xmpp.account(), "wrong");
		host.click("登录");
		assertTrue(host.until(15000, () -> "登录失败,请检查帐号和密码".equals(ShadowToast.getTextOfLatestToast())));
		// After the toast, the progress dialog's message is left at its failure text.
		assertEquals("登录失败", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(settings.contains("account_username") || settings.contains("account_input") || settings.contains("account_password"));
		assertTrue(host.top() instanceof LoginActivity);
	}

	@Test
	public void emptyPasswordToastsWithoutBinding() throws Exception {
		toLogin("13900000000", "");
		host.click("登录");
		assertEquals("帐号和密码不能为空", ShadowToast.getTextOfLatestToast());
		// The number is resolved and saved as a full JID even though this login is refused.
		assertEquals("tester@localhost", settings.getString("account_username", null)); // the platform's account for the number
		// No bound connection shows that the refusal came before bindService.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void accountRefusesChineseForgotShowsListExitAsksFirst() throws Exception {
		toLogin("", "");
		EditText account = field(R.id.dralato_login_account_edittext);
		account.requestFocus();
		account.setText("abc话");
		// The non-alphanumeric character is dropped as it is typed, and a toast explains why.
		assertEquals("abc", account.getText().toString());
		assertEquals("帐号只能由数字和字母组合!!", ShadowToast.getTextOfLatestToast());
		host.click("忘记密码?");
		assertTrue(host.screen().contains("通过手机找回密码"));
		ShadowDialog.getLatestDialog().dismiss();
		host.menu("退出");
		assertTrue(host.screen().contains("确定要退出话猫吗?"));
		host.click("确定");
		// Confirming the exit leaves no activity on top.
		assertNull(host.top());
	}

	@Test
	public void rememberedAccountLogsInByItselfOnTheNextStart() throws Exception {
		String name = Xmpp.account();
		toLogin(name, "pw");
		host.click("自动登录");
		host.click("登录");
		assertTrue(host.until(15000, () -> host.top() instanceof MainActivity));
		assertEquals("登录成功", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		Activity first = host.top();
		// A second start must refill both fields and log in without a click, landing on a new
		// MainActivity instance.
		Xmpp.start(host);
		assertEquals(name, field(R.id.dralato_login_account_edittext).getText().toString());
		assertEquals("pw", field(R.id.dralato_login_password_edittext).getText().toString());
		assertTrue(host.until(15000, () -> host.top() instanceof MainActivity && host.top() != first));
	}

	/**
	 * Runs the real start path to the login screen first, because field reads from whichever
	 * activity is on top.
	 */
	private void toLogin(String account, String password) throws Exception {
		Xmpp.start(host);
		field(R.id.dralato_login_account_edittext).setText(account);
		field(R.id.dralato_login_password_edittext).setText(password);
	}

	private EditText field(int id) {
		return (EditText) host.top().findViewById(id);
	}
}
