package com.dralato.android;

import com.dralato.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the utility library's test app as Android would (see README) and prints its screen; not a
 * test (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartUtilApp {
	@Test
	public void start() throws InterruptedException {
		Host host = new Host();
		host.launch();
		host.run(500);
		System.out.println("== " + host.top().getClass().getName() + "\n" + host.screen());
	}
}
