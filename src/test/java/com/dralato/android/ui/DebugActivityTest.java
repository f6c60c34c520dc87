/*
 * Opens the debug screen through the launcher screen's options menu and drives its UDP logging
 * toggle through the port field, with log datagrams going to a local socket. The received helper,
 * which LogTest also uses, reads datagrams until one holds a marker or the socket times out.
 */
package com.dralato.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dralato.android.R;
import com.dralato.android.log.L;
import com.dralato.host.Host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug screen, reached through the test screen's menu, switching UDP logging. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
	@Test
	public void showsDeviceInfoAndSwitchesUdpLoggingToTheGivenPort() throws Exception {
		Host host = new Host();
		host.launch();
		host.menu("调试设置");
		assertEquals(DebugActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("IMEI="));
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(1500);
			((EditText) host.top().findViewById(R.id.udpLogServerPort)).setText("" + udp.getLocalPort());
			// The button shows the current state, so clicking "OFF" turns UDP logging on and
			// clicking "ON" later turns it off again.
			host.click("OFF");
			L.d("switched on");
			assertTrue(received(udp, "switched on"));
			host.click("ON");
			L.d("switched off");
			// No datagram carrying the marker arrived within 1.5 s, so logging is off.
			assertTrue(!received(udp, "switched off"));
		}
	}

	@Test
	public void aPortThatIsNoNumberOrOutOfRangeLeavesLoggingWorking() throws Exception {
		Host host = new Host();
		host.launch();
		host.menu("调试设置");
		EditText port = (EditText) host.top().findViewById(R.id.udpLogServerPort);
		// A port that is not a number leaves logging off: the button still reads "[OFF]".
		port.setText("12x");
		host.click("OFF");
		assertTrue(host.screen(), host.screen().contains("[OFF]"));
		// 70000 is above the highest port, 65535, yet the click turns logging on; the message
		// logged next must not stop logging from working afterwards.
		port.setText("70000");
		host.click("OFF");
		L.d("to no port");
		Thread.sleep(500); // the sender takes it with port 70000
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(1500);
			port.setText("" + udp.getLocalPort());
			// Switching off and on again makes the screen take the valid port.
			host.click("ON");
			host.click("OFF");
			L.d("to the right port");
			assertTrue(received(udp, "to the right port"));
		}
	}

	/** Whether a datagram whose text holds marker arrives before the socket's timeout. */
	public static boolean received(DatagramSocket udp, String marker) throws Exception {
		// 8192 bytes hold a full 8180-byte chunk plus its 12-byte header.
		byte[] buf = new byte[8192];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				// The text starts after the 12-byte header; datagrams without the marker are
				// passed over, and reading goes on until the timeout.
				if (new String(buf, 12, p.getLength() - 12, "UTF-8").contains(marker)) {
					return true;
				}
			}
		} catch (SocketTimeoutException e) {
			return false;
		}
	}
}
