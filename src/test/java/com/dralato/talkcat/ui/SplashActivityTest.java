/*
 * Exercises the splash screen's startup. When the config server cannot be reached or the app's
 * storage folder cannot be made, it asks whether to retry. Yes retries and reaches login with the
 * XMPP settings taken from the config; no closes the app. forgetConfig resets AppConfig's inited
 * flag and CONFIG_SERVER before and after each test, because both are static and would otherwise
 * carry over between tests.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dralato.android.util.AppConfig;
import com.dralato.talkcat.IConfig;
import com.dralato.talkcat.TalkCatHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final TalkCatHost host = new TalkCatHost();

	@Before
	@After
	public void forgetConfig() throws Exception {
		// inited is private, so reflection clears it; the next launch then loads the config again.
		Field inited = AppConfig.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.set(null, false);
		IConfig.CONFIG_SERVER = "v.chatservice.example";
	}

	@Test
	public void serverDownAsksToRetryAndYesLoadsConfigThenLogin() throws Exception {
		// Animation threads that exist before launch are remembered so the end check only flags
		// threads this splash started.
		Set<Thread> animations = animations();
		// The .invalid top-level domain never resolves, so the config load fails.
		IConfig.CONFIG_SERVER = "config.invalid";
		host.launch();
		assertTrue(host.until(10000, () -> host.screen().contains("网络连接不正常，是否重试?")));
		// The real server is restored before yes, so the retry succeeds.
		IConfig.CONFIG_SERVER = "v.chatservice.example";
		host.click("是");
		assertTrue(host.until(20000, () -> host.top() instanceof LoginActivity));
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(host.app);
		// The retried load writes the server and domain from the config into the default
		// preferences.
		assertEquals("localhost", settings.getString("settings_key_xmpp_server", null));
		assertEquals("localhost", settings.getString("xmpp_domain", null));
		// Every animation thread alive at the end must have been alive before launch, so the
		// splash's own thread has ended.
		assertTrue("the finished splash's animation stops", host.until(5000, () -> animations.containsAll(animations())));
	}

	@Test
	public void storageErrorAsksToRetryAndYesGoesOn() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Dralato");
		// With this file in the way the folder cannot be created, and the app shows the same retry
		// prompt as for a network error.
		folder.createNewFile(); // a file where the app's folder belongs
		host.launch();
		assertTrue(host.until(10000, () -> host.screen().contains("网络连接不正常，是否重试?")));
		folder.delete();
		host.click("是");
		assertTrue(host.until(20000, () -> host.top() instanceof LoginActivity));
	}

	private static Set<Thread> animations() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SplashActivity.IndexThread).collect(Collectors.toSet());
	}

	@Test
	public void serverDownAndNoClosesTheApp() throws Exception {
		IConfig.CONFIG_SERVER = "config.invalid";
		host.launch();
		assertTrue(host.until(10000, () -> host.screen().contains("网络连接不正常，是否重试?")));
		host.click("否");
		// No top activity is left once no is chosen.
		assertTrue(host.until(3000, () -> host.top() == null));
	}
}
