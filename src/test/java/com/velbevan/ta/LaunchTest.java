/*
 * Checks SplashActivity from the manifest's launch intent. After the fade-in the first-run notice
 * appears. Accepting it finishes the splash and starts MainActivity, which then shows today's
 * count toast. Declining finishes the splash and starts nothing.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	/** Starts the manifest's launcher and lets the fade-in end, which shows the first-run notice. */
	static SplashActivity launch(android.content.Context app) {
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
		// idleFor advances the main looper clock by twice ANIMATION_TIME, running everything
		// scheduled in that span, including the end of the fade-in that shows the notice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.ANIMATION_TIME * 2));
		return splash;
	}

	@Test
	public void acceptOpensTheMainList() {
		server.insert("MyBase", MainListTest.post("今天的故事", MainListTest.day(0)));
		SplashActivity splash = launch(app);
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work queued by the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// MainActivity is built from the splash's intent, and its load of the single MyBase row
		// gives the count toast.
		Robolectric.buildActivity(MainActivity.class, next).setup();
		await(() -> "今天共更新了1条".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void declineClosesTheSplash() {
		SplashActivity splash = launch(app);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// Null means the decline started no activity.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
