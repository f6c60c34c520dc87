/*
 * Uploads a file through FileUpload to the configured upload service and to a local HttpServer,
 * and checks the map built from the answer's key=value lines. A port where nothing listens makes
 * upload return null instead of a map.
 */
package com.dralato.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileUpload posts a file and fields; the answer's key=value lines come back as a map. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
	/**
	 * The jid field is sent with every upload; the service's SMS text is expected to contain its
	 * number part.
	 */
	private final Map<String, String> jid = Collections.singletonMap("jid", "13800000000@localhost");

	@Test
	public void theStandInStoresTheFileAndAnswersItsUrl() throws Exception {
		File voice = File.createTempFile("voice", ".amr");
		byte[] data = new byte[3000];
		// The bytes count up from 0 and wrap every 256, so a truncated or reordered download fails
		// the byte comparison.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Files.write(voice.toPath(), data);
		Map<String, String> answer = new FileUpload("http://service.example/FileUpload").upload(voice, jid);
		assertEquals("3000", answer.get("size"));
		// The SMS text must contain the jid's number and end with the URL of the stored file.
		assertTrue(answer.get("sms_content"), answer.get("sms_content").contains("13800000000") && answer.get("sms_content").endsWith(answer.get("url")));
		// Downloading the returned URL must give back exactly the bytes that were uploaded.
		try (InputStream in = new URL(answer.get("url")).openStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void linesWithoutKeyAreSkippedAndValuesKeepLaterEqualSigns() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The whole request body is read before answering, so the client can finish writing
			// its post.
			ex.getRequestBody().readAllBytes();
			// Four lines: one without "=", one with an empty key, and two for k. The expected map
			// {k=a=b} shows that the first two are dropped, the later k replaces the earlier one,
			// and the value is split only at the first "=".
			byte[] body = "no pair\r\n=x\r\nk=1\r\nk=a=b\r\n".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
			// An empty temp file is enough here, since only the parsing of the answer is tested.
			assertEquals(Collections.singletonMap("k", "a=b"), new FileUpload(url).upload(File.createTempFile("voice", ".amr"), jid));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnreachableServerGivesNull() throws Exception {
		// The port comes from a server that is already closed, so the connection is refused.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertNull(new FileUpload("http://127.0.0.1:" + closed + "/up").upload(File.createTempFile("voice", ".amr"), jid));
	}
}
