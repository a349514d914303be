/*
 * Gives the activity tests their shared setup. startServer and stopServer give each test its own
 * CloudServer, with its URL stored under "api" before any activity is built. signUp creates a
 * logged-in user and returns only after the server has answered. await pumps the main looper while
 * polling a condition.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import app.device.PrefStore;
import cn.bmob.v3.listener.SaveListener;
import cloud.CloudServer;

/** Starts the cloud stand-in for each test and points the SDK at it through the "api" setting. */
public abstract class AppTestSupport {
	protected CloudServer server;
	protected Application app;

	@Before
	public void startServer() {
		server = CloudServer.start(0);
		app = RuntimeEnvironment.getApplication();
		new PrefStore(app).setValue("api", "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs a user up through the app's own user class, which makes it the current user. */
	protected MyUser signUp(String name, String email, String password) {
		MyUser user = new MyUser();
		user.setUsername(name);
		user.setEmail(email);
		user.setPassword(password);
		user.setAge(18);
		// A one-element array lets the anonymous listener record completion.
		final boolean[] done = new boolean[1];
		user.signUp(app, new SaveListener() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}

			@Override
			public void onFailure(int code, String msg) {
				// Throwing inside the callback, which runs while await idles the looper, makes a
				// failed sign-up fail the test.
				throw new AssertionError(msg);
			}
		});
		await(() -> done[0]);
		return user;
	}

	/** Runs the main looper until the condition holds (replies arrive from a background thread). */
	public static void await(BooleanSupplier condition) {
		// Waits at most 5 seconds, checking the condition before each idle and sleeping 5 ms
		// between rounds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle after the condition holds runs work posted with the result, such as toasts
		// or list updates, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
