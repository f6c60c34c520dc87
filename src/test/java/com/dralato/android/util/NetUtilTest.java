/*
 * Calls NetUtil.testNetworkState against local servers that stay silent, refuse the connection,
 * answer without the time, or close with no reply, and calls isNetworkOK with and without an
 * active network. L is set up before each test.
 */
package com.dralato.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dralato.android.log.L;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NetUtil's codes (the echo delay: DralatoAndroidUtilActivityTest): a silent server, a refused port, a wrong or no reply. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
	@Before
	public void logInited() {
		L.init("oid", "127.0.0.1", 12581, false); // L.d before any init throws
	}

	@Test
	public void aServerThatNeverAnswersTimesOut() throws Exception {
		// The server never calls accept, but the connect still completes through the backlog, so
		// the wait for a reply runs into the timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			assertEquals(NetUtil.NET_TIMEOUT, NetUtil.testNetworkState("127.0.0.1", silent.getLocalPort(), 2, 1));
		}
	}

	@Test
	public void aRefusedPortIsAnUnknownError() throws Exception {
		int closed;
		// The port comes from a server that is already closed, so the connect is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(NetUtil.NET_UNKNOWN_ERROR, NetUtil.testNetworkState("127.0.0.1", closed, 2, 1));
	}

	@Test
	public void aReplyWithoutTheTimeIsOkAndNoReplyAnError() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// The thread answers the first connection with a line that holds no time, reads until
			// the client closes, then accepts a second connection and closes it without replying.
			Thread t = new Thread(() -> {
				try (Socket a = server.accept()) {
					a.getOutputStream().write("pong\n".getBytes());
					a.getInputStream().readAllBytes();
					server.accept().close();
				} catch (Exception e) {
				}
			});
			t.start();
			// A reply that lacks the time still counts as NET_OK.
			assertEquals(NetUtil.NET_OK, NetUtil.testNetworkState("127.0.0.1", server.getLocalPort(), 2, 2));
			t.join(5000);
			// The second connection is closed without any reply, which gives NET_UNKNOWN_ERROR.
			assertEquals(NetUtil.NET_UNKNOWN_ERROR, NetUtil.testNetworkState("127.0.0.1", server.getLocalPort(), 2, 2));
		}
	}

	@Test
	public void noActiveNetworkIsNotOk() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Robolectric's application reports an active network at first; setting it to null makes
		// isNetworkOK return false.
		assertTrue(NetUtil.isNetworkOK(ctx));
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetUtil.isNetworkOK(ctx));
	}
}
