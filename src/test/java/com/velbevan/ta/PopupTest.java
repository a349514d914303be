/*
 * Drives the popup menu MainActivity opens from its action bar. The feedback button opens a dialog
 * whose text is refused when empty and otherwise stored in FeedBack under the signed-in name or a
 * guest name. The share button either starts a specific installed package directly or falls back
 * to a system chooser. One lazily created activity serves every popup call in a test.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends AppTestSupport {

	/**
	 * Built on the first popup call and reused, so later calls click the same activity's menu.
	 */
	private MainActivity main;

	/** Opens the popup menu from the action bar and clicks one of its buttons. */
	private void popup(int button) {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Waits for the toast from the activity's initial load so it cannot later be mistaken
			// for one from a popup action.
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		shadowOf(main).clickMenuItem(R.id.action_menu);
		PopupWindow window = shadowOf(app).getLatestPopupWindow();
		// The popup's buttons live outside the activity's views, so they are found through the
		// latest popup window the application shadow recorded.
		window.getContentView().findViewById(button).performClick();
	}

	private void feedback(String text) {
		popup(R.id.feedBack);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so toasts posted by the positive button show before the caller
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedbackAsGuestThenAsTheUser() {
		// The refused empty text adds no row, since row 0 below is the next, accepted feedback.
		feedback("");
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		feedback("界面好看");
		await(() -> "反馈成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("游客", server.rows("FeedBack").get(0).get("username"));
		assertEquals("界面好看", server.rows("FeedBack").get(0).get("fb"));

		// After sign-up, the same activity's feedback is stored under u1 as the second row.
		signUp("u1", "u1@example.com", "pw");
		feedback("还行");
		await(() -> server.rows("FeedBack").size() == 2);
		assertEquals("u1", server.rows("FeedBack").get(1).get("username"));
	}

	@Test
	public void shareGoesToQqWhenInstalledElseAChooser() {
		popup(R.id.share);
		assertEquals("没有扣扣在运行～", ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());

		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// Registering this package switches share from the chooser to a direct start of that
		// package's JumpActivity.
		shadowOf(app.getPackageManager()).installPackage(qq);
		popup(R.id.share);
		Intent direct = shadowOf(main).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq.activity.JumpActivity", direct.getComponent().getClassName());

		ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
				new Intent().putExtra("descript", "一个故事").putExtra("title", "标题")).setup().get();
		// The post screen's own share item builds the same direct intent, with the description at
		// the start of the text followed by a space and a line break.
		shadowOf(content).clickMenuItem(R.id.action_share);
		Intent fromPost = shadowOf(content).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq.activity.JumpActivity", fromPost.getComponent().getClassName());
		assertEquals(true, fromPost.getStringExtra(Intent.EXTRA_TEXT).startsWith("一个故事 \n"));
	}
}
