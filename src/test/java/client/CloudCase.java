/*
 * Gives client tests a per-test server and a one-slot mailbox for listener results. Each test's
 * server URL is stored under "api" before the test runs, and the server is stopped after it. put,
 * called from a listener on the main thread, fills the slot. next pumps the main looper until the
 * slot is filled, then empties it. Only one result can be pending, so a second put before next
 * replaces the first.
 */
package client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.device.PrefStore;
import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the cloud stand-in per test; the SDK finds it through the "api" setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudCase {
	protected CloudServer server;
	protected Context ctx;
	/**
	 * Null means nothing is waiting, which is why put stores a null result as "ok".
	 */
	private Object reply;

	@Before
	public void up() {
		server = CloudServer.start(0);
		ctx = RuntimeEnvironment.getApplication();
		// The URL uses getPort() rather than the argument passed to start.
		new PrefStore(ctx).setValue("api", "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void down() {
		server.stop();
	}

	/** Called by a listener: keeps what it got (checks it runs on the main thread). */
	protected void put(Object o) {
		assertTrue(Looper.myLooper() == Looper.getMainLooper());
		reply = o == null ? "ok" : o;
	}

	/** Runs the main looper until a listener has put its result, and hands it over. */
	protected Object next() {
		long end = System.currentTimeMillis() + 5000;
		while (reply == null) {
			// Fails the test once 5 seconds have passed with no result.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Yielding gives background threads a chance to post their replies.
			Thread.yield();
		}
		Object o = reply;
		reply = null;
		return o;
	}
}
