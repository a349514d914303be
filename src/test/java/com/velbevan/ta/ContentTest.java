/*
 * Checks ContentActivity, which shows a post and its comment thread. The thread is one text field
 * of a Review row, found by the post's reviewId. Sending needs a logged-in user and non-empty
 * text, and each comment appends a name 说:"text" line to the stored text. The second test shows
 * that a comment keeps the server's thread even when this screen failed to load it. It also shows
 * that two screens on the same review both append.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppTestSupport {

	@Test
	public void openAPostReadItsThreadAndComment() {
		// The whole thread is one string; this first line has no trailing newline.
		String reviewId = server.insert("Review", Collections.singletonMap("review", "u0 说:\"早\""));
		Map<String, Object> post = MainListTest.post("故事", MainListTest.day(0));
		post.put("reviewId", reviewId);
		server.insert("MyBase", post);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		await(() -> MainListTest.rows(list) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
		assertEquals("故事的内容", content.descript.getText().toString());
		// The displayed thread ends with a newline after the stored line.
		await(() -> "u0 说:\"早\"\n".equals(content.discuss.getText().toString()));

		content.review.setText("hi");
		content.send.performClick();
		// Without a login the send shows a toast and starts LoginActivity.
		assertEquals("您没有登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());

		signUp("u1", "u1@example.com", "pw");
		content.review.setText("");
		content.send.performClick();
		assertEquals("不能发布空评论哦～", ShadowToast.getTextOfLatestToast());
		content.review.setText("hi");
		content.send.performClick();
		await(() -> "评论成功。".equals(ShadowToast.getTextOfLatestToast()));
		// The stored line gains a newline and the new comment is appended as u1 说:"hi" plus a
		// newline, both on the server and on screen.
		assertEquals("u0 说:\"早\"\nu1 说:\"hi\"\n", server.rows("Review").get(0).get("review"));
		assertEquals("u0 说:\"早\"\nu1 说:\"hi\"\n", content.discuss.getText().toString());
	}

	@Test
	public void commentKeepsTheThreadThisScreenDidNotLoad() {
		String reviewId = server.insert("Review", Collections.singletonMap("review", "u0 说:\"早\""));
		signUp("u1", "u1@example.com", "pw");
		// Port 1 has no server, so loading the thread fails.
		new PrefStore(app).setValue("api", "http://127.0.0.1:1");
		Intent open = new Intent().putExtra("reviewId", reviewId);
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取评论失败"));
		new PrefStore(app).setValue("api", "http://127.0.0.1:" + server.getPort());
		content.review.setText("hi");
		content.send.performClick();
		await(() -> "评论成功。".equals(ShadowToast.getTextOfLatestToast()));
		// The comment was appended to the server's thread, which this screen never loaded.
		assertEquals("u0 说:\"早\"\nu1 说:\"hi\"\n", server.rows("Review").get(0).get("review"));

		ContentActivity other = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
		// Waits until the second screen has loaded the review.
		await(() -> other.viewReview != null);
		other.review.setText("嗯");
		other.send.performClick();
		await(() -> server.rows("Review").get(0).get("review").toString().contains("嗯"));
		content.review.setText("好");
		content.send.performClick();
		await(() -> server.rows("Review").get(0).get("review").toString().contains("好"));
		// Both screens append to the server's current text: other adds 嗯 after the hi line, then
		// content, whose copy predates 嗯, adds 好 without dropping it; each append after the first
		// adds an extra newline.
		assertEquals("u0 说:\"早\"\nu1 说:\"hi\"\n\nu1 说:\"嗯\"\n\nu1 说:\"好\"\n", server.rows("Review").get(0).get("review"));
	}
}
