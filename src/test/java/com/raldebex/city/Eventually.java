/*
 * Polls a condition every 20 ms and fails once the timeout passes, 10 s by default. Before each
 * check it runs the main looper's queued tasks, so work that background threads post to the main
 * thread gets handled.
 */
package com.raldebex.city;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Lets the background threads and the main looper run until a condition holds.
 */
public final class Eventually {

	public static void until(BooleanSupplier condition) {
		until(condition, 10000);
	}

	public static void until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling first lets results posted to the main thread land before the condition is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not met within " + timeoutMs + " ms");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
