/*
 * Checks ColdActivity's day-by-day list of Cold rows. The first load shows the newest day and a
 * count toast, and each next click appends the previous day. Clicking a row opens ContentActivity
 * with the fixed title 冷笑话 and the row's description. Loading stops at the earliest date,
 * 2015-07-19, with a final toast. If the first load fails, next does not move nextDay.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class ColdTest extends AppTestSupport {

	@Test
	public void jokesByDayWithMoreAndOpeningOne() {
		server.insert("Cold", MainListTest.post("冷一", MainListTest.day(0)));
		// The day(0) row appears on the first load; the day(1) row appears only after next.
		server.insert("Cold", MainListTest.post("冷二", MainListTest.day(1)));
		ColdActivity cold = Robolectric.buildActivity(ColdActivity.class).setup().get();
		ListView list = (ListView) cold.findViewById(R.id.main_listView);
		await(() -> MainListTest.rows(list) == 1);
		assertEquals("今天共更新了1条", ShadowToast.getTextOfLatestToast());
		cold.next.performClick();
		await(() -> MainListTest.rows(list) == 2);

		// Position 1 is the 冷二 row, added by the next click.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = shadowOf(cold).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("冷笑话", open.getStringExtra("title"));
		assertEquals("冷二的内容", open.getStringExtra("descript"));
	}

	@Test
	public void moreStopsAtTheEarliestDate() {
		server.insert("Cold", MainListTest.post("最早", "2015-07-19"));
		ColdActivity cold = Robolectric.buildActivity(ColdActivity.class).setup().get();
		ListView list = (ListView) cold.findViewById(R.id.main_listView);
		await(() -> MainListTest.rows(list) == 0);
		// With N days between 2015-07-19 and today, nextDay becomes N - 1, so the next click loads
		// the 2015-07-19 row.
		cold.nextDay = (int) ChronoUnit.DAYS.between(LocalDate.of(2015, 7, 19), LocalDate.now()) - 1;
		cold.next.performClick();
		await(() -> MainListTest.rows(list) == 1);
		cold.next.performClick();
		// A click past the earliest date shows the all-loaded toast instead of loading more.
		await(() -> "服务器的内容都被加载完啦～～～～".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void moreBeforeTheFirstDayLoaded() {
		server.insert("Cold", MainListTest.post("冷二", MainListTest.day(1)));
		// Port 1 has no server, so the first load fails with the error toast.
		new PrefStore(app).setValue("api", "http://127.0.0.1:1");
		ColdActivity cold = Robolectric.buildActivity(ColdActivity.class).setup().get();
		await(() -> "发生了什么错误(●—●)".equals(ShadowToast.getTextOfLatestToast()));
		new PrefStore(app).setValue("api", "http://127.0.0.1:" + server.getPort());
		cold.next.performClick();
		// After the failed first load, next leaves nextDay at 0.
		assertEquals(0, cold.nextDay);
	}
}
