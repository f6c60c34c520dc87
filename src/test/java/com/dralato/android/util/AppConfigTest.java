/*
 * Runs AppConfig's socket and URL inits against the config service and checks three things: once
 * an init has succeeded, later inits keep cfg unchanged; a failed init leaves AppConfig open to
 * another try; and cfg's getters trim, parse and fall back as expected.
 */
package com.dralato.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The three inits against the config and HTTP stand-ins, the one-shot rule and the getters. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
	@Before
	public void notInited() {
		// inited is static, so each test resets it through reflection to start uninitialised.
		ReflectionHelpers.setStaticField(AppConfig.class, "inited", false);
	}

	@Test
	public void socketInitReadsTheServedFileAndLaterInitsKeepIt() {
		assertTrue(AppConfig.init("service.example", 25112, 3, 4));
		assertEquals("localhost", AppConfig.cfg.get("xmpp_server"));
		// Both later inits return true, yet cfg still lacks the tester key that their file would
		// bring, so the first file's values stay.
		assertTrue(AppConfig.init("service.example", 25113, "_tester", 3, 4));
		assertTrue(AppConfig.init("http://service.example/config/25113_tester.properties"));
		assertFalse(AppConfig.cfg.contain("tester"));
	}

	@Test
	public void urlInitReadsTheFileOverHttp() {
		assertTrue(AppConfig.init("http://service.example/config/25112.properties"));
		assertEquals(12581, AppConfig.cfg.getInt("log_server_port"));
	}

	@Test
	public void aFailedInitReturnsFalseAndTheNextOneTriesAgain() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// Nothing listens on this port, so both inits return false, and the socket init after them
		// still loads its file.
		assertFalse(AppConfig.init("127.0.0.1", closed, 1, 1));
		assertFalse(AppConfig.init("http://127.0.0.1:" + closed + "/x.properties"));
		assertTrue(AppConfig.init("service.example", 25112, 3, 4));
		assertEquals("localhost", AppConfig.cfg.get("domain"));
	}

	@Test
	public void gettersTrimAndFallBackOnlyWhenTheKeyIsMissing() {
		assertTrue(AppConfig.init("service.example", 25113, "_tester", 3, 4));
		// The tester file replaces the whole config: it has tester but lacks xmpp_server.
		assertTrue(AppConfig.cfg.is("tester"));
		assertFalse(AppConfig.cfg.contain("xmpp_server"));
		AppConfig.cfg.set("n", " 42 ");
		AppConfig.cfg.set("bad", "4x");
		AppConfig.cfg.set("yes", "yes");
		AppConfig.cfg.set("t", " TRUE ");
		// " 42 " is trimmed and parsed as 42. "4x" gives Integer.MIN_VALUE rather than the
		// default, because the default 7 is used only when the key is missing.
		assertEquals(42, AppConfig.cfg.getInt("n", 7));
		assertEquals(Integer.MIN_VALUE, AppConfig.cfg.getInt("bad", 7));
		assertEquals(7, AppConfig.cfg.getInt("missing", 7));
		assertEquals("42", AppConfig.cfg.get("n"));
		// get without a default returns "" for a missing key; with a default it returns that
		// default, here null.
		assertEquals("", AppConfig.cfg.get("missing"));
		assertNull(AppConfig.cfg.get("missing", null));
		// " TRUE " counts as true after trimming. "yes" is false even with the default true, since
		// the default applies only to a missing key.
		assertTrue(AppConfig.cfg.is("t"));
		assertFalse(AppConfig.cfg.is("yes", true));
		assertTrue(AppConfig.cfg.is("missing", true));
		assertFalse(AppConfig.cfg.contain(""));
	}
}
