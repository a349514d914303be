/*
 * Launches the app as a user would and prints what appears instead of asserting it. The server is
 * seeded with demo rows, and LaunchTest.launch starts the launcher. The notice message is printed
 * and accepted. MainActivity is then built from the intent the splash started. Once the list is
 * visible the test prints the latest toast, each row's title, user name and description, and the
 * more button's label.
 */
package com.velbevan.ta;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): the cloud stand-in with its demo rows, the manifest's launcher, the first-run
 * notice accepted, and what the main list then shows printed. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTestSupport {

	@Test
	public void start() {
		server.seedDemo();
		SplashActivity splash = LaunchTest.launch(app);
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("[notice] " + ((TextView) notice.findViewById(android.R.id.message)).getText());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work queued by the accept click, which starts MainActivity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// MainActivity is built from the splash's own intent, so any extras it set are kept.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		// The list is filled from a background reply, so the test waits until it is visible and
		// has an adapter.
		await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
		System.out.println("[" + main.getClass().getSimpleName() + "] toast: " + ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, apart from the
			// rows on screen.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.user_name) + " | " + text(row, R.id.descript));
		}
		System.out.println("  [" + ((TextView) main.findViewById(R.id.more_button)).getText() + "]");
	}

	/**
	 * Fails with an exception if the row has no view with that id or it is not a TextView.
	 */
	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
