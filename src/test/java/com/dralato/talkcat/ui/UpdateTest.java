/*
 * Checks the update offer at launch. A config whose android.version is newer than the installed
 * version makes the app ask to update. Yes downloads the package with a progress dialog and hands
 * it to the system installer through a VIEW intent; no goes on to login. Each launch writes an
 * override config with the chosen version, and forgetConfig deletes it and resets AppConfig so
 * every test loads the config anew.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.dralato.android.util.AppConfig;
import com.dralato.talkcat.TalkCatHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** A newer android.version in the config offers the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final TalkCatHost host = new TalkCatHost();

	/**
	 * Deleted before and after every test, so one test's version never reaches the next.
	 */
	private static final File OVERRIDE = new File("stubs/data/config/25112.properties");

	@Before
	@After
	public void forgetConfig() {
		ReflectionHelpers.setStaticField(AppConfig.class, "inited", false);
		OVERRIDE.delete();
	}

	private void launchWithNewerVersion() throws Exception {
		launchWithVersion("1.0.1");
	}

	/** The config stand-in serves a file in stubs/data/config in place of its own: here one with this version. */
	private void launchWithVersion(String version) throws Exception {
		// Read and written as ISO-8859-1, the encoding of properties files, so every byte survives
		// unchanged.
		String cfg = new String(Files.readAllBytes(Paths.get("stubs/config/25112.properties")), "ISO-8859-1");
		OVERRIDE.getParentFile().mkdirs();
		// The replacement only takes effect if the stock file contains android.version=1.0.0
		// exactly.
		Files.write(OVERRIDE.toPath(), cfg.replace("android.version=1.0.0", "android.version=" + version).getBytes("ISO-8859-1"));
		host.launch();
		assertTrue(host.until(10000, () -> host.screen().contains("发现新版本，是否更新?")));
	}

	@Test
	public void yesDownloadsTheUpdateWithProgressAndAsksAndroidToInstallIt() throws Exception {
		launchWithNewerVersion();
		host.click("是");
		// outside collects intents sent beyond the app; it stops being empty once the install
		// intent goes out.
		assertTrue(host.until(10000, () -> !host.outside.isEmpty()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog reaches 100 when the download is complete, and then closes.
		assertEquals(100, progress.getProgress());
		assertTrue(host.until(2000, () -> !progress.isShowing()));
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file named in the intent must be byte for byte the served package.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/talkcat-1.0.1.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** Installed 1.0.9, server 1.0.10: the update is offered. */
	@Test
	public void versionsCompareByNumber() throws Exception {
		// As text, "1.0.10" sorts before "1.0.9" because '1' < '9'; the offer appears only if the
		// parts compare as numbers, 10 > 9.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = "1.0.9";
		launchWithVersion("1.0.10");
	}

	@Test
	public void noGoesOnToLogin() throws Exception {
		launchWithNewerVersion();
		host.click("否");
		assertTrue(host.until(10000, () -> host.top() instanceof LoginActivity));
		// No means no install intent is ever sent.
		assertTrue(host.outside.isEmpty());
	}
}
