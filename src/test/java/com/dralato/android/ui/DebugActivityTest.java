package com.dralato.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

/** U2: the debug screen, reached through the test screen's menu, switching UDP logging. */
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
			host.click("OFF");
			L.d("switched on");
			assertTrue(received(udp, "switched on"));
			host.click("ON");
			L.d("switched off");
			assertTrue(!received(udp, "switched off"));
		}
	}

	@Test
	public void aPortThatIsNoNumberThrows() {
		Host host = new Host();
		host.launch();
		host.menu("调试设置");
		((EditText) host.top().findViewById(R.id.udpLogServerPort)).setText("12x");
		try {
			host.click("OFF");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	/** Whether a datagram whose text holds marker arrives before the socket's timeout. */
	public static boolean received(DatagramSocket udp, String marker) throws Exception {
		byte[] buf = new byte[8192];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (new String(buf, 12, p.getLength() - 12, "UTF-8").contains(marker)) {
					return true;
				}
			}
		} catch (SocketTimeoutException e) {
			return false;
		}
	}
}
