/*
 * Launches the test screen through Host, clicks its config and network delay buttons, and runs the
 * main looper in real time until their output shows. The second test stops the echo server with
 * the stubs scripts, and its finally runs the start script again.
 */
package com.dralato.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralato.host.Host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The test screen as the launcher starts it, against the config and echo stand-ins (its menu: DebugActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class DralatoAndroidUtilActivityTest {
	private final Host host = new Host();

	@Test
	public void testConfigShowsTheTesterFileAndNetDelayTheEchoDelay() throws Exception {
		// Clearing the static flag makes the click load the config again, which brings the tester
		// file.
		ReflectionHelpers.setStaticField(AppConfig.class, "inited", false);
		host.launch();
		host.click("test config");
		// The click must return before the config arrives, so right after it the text is not there
		// yet.
		assertFalse("the click waited for the config server", host.screen().contains("tester=true\n"));
		// until runs the main looper for up to 5 s, so a result posted back to the screen gets
		// shown.
		host.until(5000, () -> host.screen().contains("tester=true\n"));
		assertTrue(host.screen(), host.screen().contains("tester=true\n"));
		assertTrue(host.screen().contains("echo_port=25114\n"));
		host.click("net delay");
		host.until(5000, () -> host.screen().contains("Net status = "));
		// The number after "Net status = " has to be at least 0; the error codes are negative.
		Matcher m = Pattern.compile("Net status = (-?\\d+)\n").matcher(host.screen());
		assertTrue(host.screen(), m.find());
		assertTrue(host.screen(), Integer.parseInt(m.group(1)) >= 0);
	}

	@Test
	public void netDelayWithNothingListeningShowsANegativeCode() throws Exception {
		host.launch();
		// waitFor makes sure the echo server is stopped before the click.
		new ProcessBuilder("stubs/stop", "echo").inheritIO().start().waitFor();
		try {
			host.click("net delay");
			host.until(5000, () -> host.screen().contains("Net status = "));
		} finally {
			// The servers are started again in finally, even if the wait throws, so later tests
			// find them running.
			new ProcessBuilder("stubs/start").inheritIO().start().waitFor();
		}
		assertTrue(host.screen(), host.screen().contains("Net status = " + NetUtil.NET_UNKNOWN_ERROR + "\n"));
	}
}
