/*
 * Sends a 20006-character message through L and DralatoLogger and reads it back from a local UDP
 * socket and a local TCP server, checking the 12-byte datagram header, the 8180-byte chunks and
 * the TCP copy. Other tests point TCP at a server whose connection queue is full, or at a port
 * where nothing listens, and check that UDP logging still gets through and that L connects again
 * later. The loggers' settings are static and outlive a test, so each test that turns TCP on turns
 * it off again in finally.
 */
package com.dralato.android.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralato.android.ui.DebugActivityTest;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L and DralatoLogger send a long message in 8180-byte datagrams, and a TCP copy. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
	/**
	 * 6 + 20000 = 20006 characters need three datagrams of at most 8180 payload bytes (8180, 8180,
	 * then the rest), which is what chunks checks with its length > 2 * 8180.
	 */
	private static final String MSG = "start " + "x".repeat(20000);

	@Test
	public void lSplitsALongMessageAndCopiesItByTcp() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(); ServerSocket tcp = new ServerSocket(0)) {
			L.init("oid", "127.0.0.1", udp.getLocalPort());
			L.set("127.0.0.1", udp.getLocalPort());
			L.setTcp("127.0.0.1", tcp.getLocalPort());
			L.enable(true);
			L.tcpEnable(true);
			L.d(MSG);
			// L puts the caller's class and method on a line before the message; whatever comes
			// before that line is not checked, so only this tail is compared.
			String tail = "\n" + getClass().getName() + ".lSplitsALongMessageAndCopiesItByTcp\n" + MSG + "\n";
			assertTrue(chunks(udp).endsWith(tail));
			assertTrue(copy(tcp, tail).endsWith(tail));
		} finally {
			L.tcpEnable(false);
		}
	}

	@Test
	public void dralatoLoggerSplitsALongMessageAndCopiesItByTcp() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(); ServerSocket tcp = new ServerSocket(0)) {
			DralatoLogger.init("127.0.0.1", udp.getLocalPort());
			DralatoLogger.set("127.0.0.1", udp.getLocalPort());
			DralatoLogger.setTcp("127.0.0.1", tcp.getLocalPort());
			DralatoLogger.enable(true);
			DralatoLogger.tcpEnable(true);
			DralatoLogger.getLogger("oid", LogTest.class).debug(MSG);
			// DralatoLogger's output here is exactly the oid, the class name and the message, each
			// on its own line, so both the UDP text and the TCP text are compared in full.
			String all = "oid\n" + LogTest.class.getName() + "\n" + MSG + "\n";
			assertEquals(all, chunks(udp));
			assertEquals(all, copy(tcp, all));
		} finally {
			DralatoLogger.tcpEnable(false);
		}
	}

	/** Finds 1, 12: while the sender waits to connect to a log server that accepts no more, logging goes on. */
	@Test
	public void loggingGoesOnWhileTheSenderWaitsToConnect() throws Exception {
		// These sockets keep the server's queue of connections full; they stay open until finally
		// closes them.
		List<Socket> waiting = new ArrayList<Socket>();
		DralatoLogger logger = DralatoLogger.getLogger("oid", LogTest.class);
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(1500);
			// With a backlog of 1, only a few connects are queued. The loop stops at the first
			// connect that times out after 300 ms, and from then on a logger's TCP connect to this
			// port also has to wait.
			try (ServerSocket busy = new ServerSocket(0, 1)) {
				try {
					while (true) { // until the server's queue of connections is full and a connect waits
						waiting.add(new Socket());
						waiting.get(waiting.size() - 1).connect(new InetSocketAddress("127.0.0.1", busy.getLocalPort()), 300);
					}
				} catch (SocketTimeoutException full) {
				}
				L.init("oid", "127.0.0.1", udp.getLocalPort());
				L.set("127.0.0.1", udp.getLocalPort());
				L.setTcp("127.0.0.1", busy.getLocalPort());
				DralatoLogger.init("127.0.0.1", udp.getLocalPort());
				DralatoLogger.set("127.0.0.1", udp.getLocalPort());
				DralatoLogger.setTcp("127.0.0.1", busy.getLocalPort());
				L.enable(true);
				L.tcpEnable(true);
				DralatoLogger.enable(true);
				DralatoLogger.tcpEnable(true);
				// Reaching the end of this loop is the check: each of the 140 calls returns while
				// the TCP connect is still waiting.
				for (int i = 0; i < 70; i++) {
					L.d("while waiting " + i);
					logger.debug("while waiting " + i);
				}
			} finally {
				L.tcpEnable(false);
				DralatoLogger.tcpEnable(false);
				for (Socket s : waiting) {
					s.close();
				}
			}
			// the closed server refuses the waiting connects; the senders then go on with UDP alone
			for (int i = 0; i < 10 && !DebugActivityTest.received(udp, "L drained"); i++) {
				L.d("L drained");
			}
			for (int i = 0; i < 10 && !DebugActivityTest.received(udp, "logger drained"); i++) {
				logger.debug("logger drained");
			}
		}
	}

	/** Find 2: after a failed TCP send, the next message connects again. */
	@Test
	public void lConnectsAgainAfterAFailedTcpSend() throws Exception {
		// The port is taken from a server that is closed at once, so at first nothing listens on
		// it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(5000);
			L.init("oid", "127.0.0.1", udp.getLocalPort());
			L.set("127.0.0.1", udp.getLocalPort());
			L.setTcp("127.0.0.1", port);
			L.enable(true);
			L.tcpEnable(true);
			// While the port is closed, three messages must still reach the UDP socket.
			down(udp);
			try (ServerSocket tcp = new ServerSocket()) {
				// SO_REUSEADDR is set before bind so that the port freed just before can be bound
				// again.
				tcp.setReuseAddress(true);
				tcp.bind(new InetSocketAddress("127.0.0.1", port));
				L.d("up again");
				// The message logged after the failed sends must arrive over a new connection that
				// this server accepts.
				assertTrue(copy(tcp, "up again\n").endsWith("up again\n"));
			}
			down(udp); // leaves no connection to the closed server for a later test
		} finally {
			L.tcpEnable(false);
		}
	}

	/** Logs while nothing listens at the TCP address (a refused connect or a write to a closed connection). */
	private static void down(DatagramSocket udp) throws Exception {
		// Each message must arrive by UDP within the caller's socket timeout, whatever happens to
		// the TCP copy.
		for (int i = 0; i < 3; i++) {
			L.d("down " + i);
			assertTrue(DebugActivityTest.received(udp, "down " + i));
		}
	}

	/** The payloads of the datagrams from the one holding "start " to the one ending the message. */
	private static String chunks(DatagramSocket udp) throws Exception {
		udp.setSoTimeout(5000);
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[9000];
		int before = -1;
		do {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			// Every datagram starts with the same eight bytes, followed by a big-endian int equal
			// to the payload length, so the payload begins at offset 12.
			assertArrayEquals(new byte[] {0, 1, 0, 9, 5, 1, 1, 2}, java.util.Arrays.copyOf(buf, 8));
			assertEquals(p.getLength() - 12, ByteBuffer.wrap(buf, 8, 4).getInt());
			String payload = new String(buf, 12, p.getLength() - 12, "UTF-8");
			// Datagrams left over from earlier logging are skipped until the one that holds "start
			// ".
			if (sb.length() == 0 && !payload.contains("start ")) {
				continue;
			}
			// Every chunk after the first must follow a full 8180-byte one, so only the last chunk
			// may be shorter.
			assertTrue("a chunk of 8180 came before", before == -1 || before == 8180);
			before = p.getLength() - 12;
			sb.append(payload);
		} while (sb.length() == 0 || !sb.toString().endsWith(MSG + "\n"));
		assertTrue(before <= 8180 && sb.length() > 2 * 8180);
		return sb.toString();
	}

	/**
	 * Accepts one connection and reads until the text ends with end or the stream ends; the accept
	 * and each read give up after 5 s.
	 */
	private static String copy(ServerSocket tcp, String end) throws Exception {
		tcp.setSoTimeout(5000);
		try (Socket s = tcp.accept()) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			byte[] buf = new byte[8192];
			for (int n; !sb.toString().endsWith(end) && (n = in.read(buf)) > 0; ) {
				sb.append(new String(buf, 0, n, "UTF-8"));
			}
			return sb.toString();
		}
	}
}
