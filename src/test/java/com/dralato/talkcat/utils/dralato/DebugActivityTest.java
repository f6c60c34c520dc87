/*
 * Opens the debug screen from the login menu and checks that it shows device info and config
 * values. It then drives the UDP log switch against a local socket: on sends log lines to the
 * given port, off stops them, and each change is kept in AppConfig.cfg. forgetConfig resets
 * AppConfig's static inited flag around the test so the config is loaded again.
 */
package com.dralato.talkcat.utils.dralato;

import static com.dralato.android.ui.DebugActivityTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ToggleButton;

import com.dralato.android.log.L;
import com.dralato.android.util.AppConfig;
import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** TalkCat's debug screen, from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
	@Before
	@After
	public void forgetConfig() {
		ReflectionHelpers.setStaticField(AppConfig.class, "inited", false);
	}

	@Test
	public void showsDeviceInfoAndConfigAndSwitchesUdpLoggingKeepingAddressAndPortInTheConfig() throws Exception {
		TalkCatHost host = new TalkCatHost();
		Xmpp.start(host);
		host.menu("调试设置");
		String screen = host.screen();
		assertTrue(screen, host.top() instanceof DebugActivity && screen.contains("IMEI=") && screen.contains("xmpp_server=localhost"));
		assertEquals("127.0.0.1", ((EditText) host.top().findViewById(R.id.udpLogServerIp)).getText().toString());
		EditText port = (EditText) host.top().findViewById(R.id.udpLogServerPort);
		assertEquals("12581", port.getText().toString());
		try (DatagramSocket udp = new DatagramSocket()) {
			// The timeout bounds each receive, so waiting for a line that never comes ends after
			// 1500 ms.
			udp.setSoTimeout(1500);
			port.setText("" + udp.getLocalPort());
			// The button shows the current state, so clicking ON turns logging off.
			host.click("ON");
			L.d("logging off");
			assertFalse(received(udp, "logging off"));
			assertEquals("false", AppConfig.cfg.get("log_server_enable"));
			// The new port is saved even while logging is off.
			assertEquals("" + udp.getLocalPort(), AppConfig.cfg.get("log_server_port"));
			host.click("OFF");
			L.d("logging on");
			// Clicking OFF turns logging on, and an L.d line now reaches the socket.
			assertTrue(received(udp, "logging on"));
			assertEquals("true", AppConfig.cfg.get("log_server_enable"));
			assertEquals("127.0.0.1", AppConfig.cfg.get("log_server_ip"));
			port.setText("12x");
			host.click("ON"); // a port that is no number: nothing changes, the switch stays on
			assertTrue(((ToggleButton) host.top().findViewById(R.id.udpLogSwitchBtn)).isChecked());
			assertEquals("true", AppConfig.cfg.get("log_server_enable"));
			assertEquals("" + udp.getLocalPort(), AppConfig.cfg.get("log_server_port"));
		}
	}
}
