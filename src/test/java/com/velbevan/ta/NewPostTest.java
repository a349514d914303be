/*
 * Exercises NewContentActivity for a signed-in user. On opening, the page fetches a review id into
 * reId in the background, and a sent post carries that id. Sending needs a title unless the
 * cold-joke menu item is toggled on. Leaving with the back key is checked for which Review rows
 * remain. Main-looper idling lets menu and toast updates apply before each assertion.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest extends AppTestSupport {

	@Test
	public void coldJokePostAndBackDeletesThePlaceholder() {
		signUp("u1", "u1@example.com", "pw");
		NewContentActivity page = Robolectric.buildActivity(NewContentActivity.class).setup().get();
		// reId is filled asynchronously, so the test waits for a non-empty value before sending.
		await(() -> page.reId != null && !page.reId.isEmpty());
		String first = page.reId;
		page.sendnewsDesc.setText("笑话内容");
		shadowOf(page).clickMenuItem(R.id.action_send);
		assertEquals("标题不能为空哦(´-ω-`)", ShadowToast.getTextOfLatestToast());

		shadowOf(page).clickMenuItem(R.id.cold);
		assertTrue(page.coldPressed);
		// Idling the main looper applies the menu title and hint changes the toggle posted before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("冷笑话 ✓", ((TextView) page.findViewById(R.id.cold)).getText().toString());
		assertEquals("笑话不需要标题", page.sendnewsTitle.getHint().toString());
		shadowOf(page).clickMenuItem(R.id.action_send);
		await(() -> "发送成功！正在审核哦(´-ω-`)".equals(ShadowToast.getTextOfLatestToast()));
		// The cold post is stored with a fixed title, the isCold flag, the review id taken at
		// opening and today's date.
		Map<String, Object> sent = server.rows("MyNewBase").get(0);
		assertEquals("冷笑话", sent.get("title"));
		assertEquals("yes", sent.get("isCold"));
		assertEquals(first, sent.get("reviewId"));
		assertEquals(MainListTest.day(0), sent.get("date"));
		shadowOf(page).clickMenuItem(R.id.cold);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("冷笑话", ((TextView) page.findViewById(R.id.cold)).getText().toString());
		assertEquals("记得填标题", page.sendnewsTitle.getHint().toString());
		// After the send, toggling cold off is followed by a new review id; the back key then
		// leaves one Review row, the one the sent post refers to.
		await(() -> page.reId != null && !first.equals(page.reId));

		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		await(() -> server.rows("Review").size() == 1);
		assertEquals(first, server.rows("Review").get(0).get("objectId"));
	}

	@Test
	public void backRightAfterSendingKeepsThePostsReview() throws InterruptedException {
		signUp("u1", "u1@example.com", "pw");
		NewContentActivity page = Robolectric.buildActivity(NewContentActivity.class).setup().get();
		await(() -> page.reId != null && !page.reId.isEmpty());
		String first = page.reId;
		page.sendnewsTitle.setText("标题");
		page.sendnewsDesc.setText("内容");
		shadowOf(page).clickMenuItem(R.id.action_send);
		while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
		// The loop above waits until the send has queued work on the main looper. That work and
		// the back press then run while holding the server object's monitor, so code synchronizing
		// on it cannot interleave between them. Afterwards two Review rows exist, the first still
		// the sent post's.
		synchronized (server) {
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("发送成功！正在审核哦(´-ω-`)", ShadowToast.getTextOfLatestToast());
			page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		await(() -> server.rows("Review").size() == 2);
		assertEquals(first, server.rows("Review").get(0).get("objectId"));
	}
}
