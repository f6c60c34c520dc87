package com.dralato.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part: on a device SystemClock.sleep blocks the calling thread for that long; Robolectric's
 * clock would only jump ahead, which turns the splash screen's animation thread into a busy loop.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		long end = System.currentTimeMillis() + ms;
		boolean interrupted = false;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
