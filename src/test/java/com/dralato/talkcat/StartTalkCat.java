package com.dralato.talkcat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts TalkCat as Android would (README: the start command) and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTalkCat {
	@Test
	public void start() throws Exception {
		TalkCatHost host = new TalkCatHost();
		Activity shown = null;
		host.launch();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && host.top() != null;) {
			if (host.top() != shown) {
				shown = host.top();
				host.run(300);
				System.out.println("== " + shown.getClass().getSimpleName() + " ==\n" + host.screen());
			}
			host.run(200);
		}
	}
}
