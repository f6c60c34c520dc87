/*
 * Checks that, once the launcher screen has started, an exception thrown on a new thread is
 * written to exactly one file under the external storage log folder and is then handed on to the
 * default handler that was installed before the launch.
 */
package com.dralato.android.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dralato.android.log.L;
import com.dralato.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crash on any thread, once the test screen installed the handler. */
@RunWith(RobolectricTestRunner.class)
public class DralatoUncaughtExceptionHandlerTest {
	@Test
	public void writesTheCrashFileThenPassesTheCrashOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passedOn = new Throwable[1];
		// This handler is installed before the launch, so the app's handler finds it as the
		// previous default; the test expects the crash to be passed on to it and records it in
		// passedOn.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		RuntimeException crash = new RuntimeException("boom");
		try {
			new Host().launch();
			Thread crasher = new Thread(() -> {
				throw crash;
			}, "crasher");
			crasher.start();
			crasher.join();
		} finally {
			// Restoring the earlier handler and turning TCP logging off in finally means later
			// tests in the same JVM do not inherit either, even when the launch or the join
			// throws.
			Thread.setDefaultUncaughtExceptionHandler(before);
			L.tcpEnable(false);
		}
		assertSame(crash, passedOn[0]);
		File[] logs = new File(Environment.getExternalStorageDirectory(), "dralato/log").listFiles();
		// Exactly one file means the crash was written once; the text must name the crashing
		// thread and contain the first frame of a stack trace.
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("Thread.getName()=crasher") && text.contains("java.lang.RuntimeException: boom\n\tat "));
	}
}
