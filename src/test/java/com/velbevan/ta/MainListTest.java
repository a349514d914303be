/*
 * Drives MainActivity against the test server's MyBase table to check the day-by-day list. The
 * first load shows only today's posts. Each click on the more button walks back to the next day
 * that has posts and appends them, while a failed query leaves the day counter in place. List
 * descriptions are shortened before display. The tests poll with await until background loads
 * settle.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class MainListTest extends AppTestSupport {

	/** The yyyy-MM-dd text of the day that many days back, as the screens compute it. */
	static String day(int back) {
		// The offset is multiplied in long arithmetic (24L) so large counts don't overflow int;
		// for back = 2 it subtracts 172,800,000 ms from now, then formats in the default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 24L * 60 * 60 * 1000));
	}

	/**
	 * One MyBase row with the fields the list reads; the description is the title plus a fixed
	 * suffix, and every row belongs to u1.
	 */
	static Map<String, Object> post(String title, String date) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("title", title);
		row.put("descript", title + "的内容");
		row.put("date", date);
		row.put("userName", "u1");
		return row;
	}

	static int rows(ListView list) {
		// Returns -1 while no adapter is set, so an await for 0 rows passes only once a load has
		// actually filled the list with nothing.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void todayThenMoreSkipsAnEmptyDay() {
		// There are posts for today and two days back but none for yesterday, so a single more
		// click must pass over the empty day.
		server.insert("MyBase", post("今天", day(0)));
		server.insert("MyBase", post("前天一", day(2)));
		server.insert("MyBase", post("前天二", day(2)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		await(() -> rows(list) == 1);
		assertEquals("今天共更新了1条", ShadowToast.getTextOfLatestToast());

		// The click appends rather than replaces: the list grows from 1 to 3 rows, today's post
		// stays first, and nextDay ends at 2, the offset of the day just loaded.
		main.moreButton.performClick();
		await(() -> rows(list) == 3);
		assertEquals("本次加载了2条,还可以加载哦～", ShadowToast.getTextOfLatestToast());
		assertEquals(2, main.nextDay);
		assertEquals("今天", main.items.get(0).getTitle());
	}

	@Test
	public void moreStopsAtTheCutoff() {
		server.insert("MyBase", post("最早", "2015-07-04"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		await(() -> rows(list) == 0);
		// Puts the counter one day short of the only post's date; if that date lies 3000 days
		// back, nextDay becomes 2999 and the next click loads day 3000.
		main.nextDay = (int) ChronoUnit.DAYS.between(LocalDate.of(2015, 7, 4), LocalDate.now()) - 1;
		main.moreButton.performClick();
		await(() -> rows(list) == 1);
		// With the post's day already loaded, the following click ends in the all-loaded toast
		// instead of adding rows.
		main.moreButton.performClick();
		await(() -> "服务器的内容都被加载完啦～～～～".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void moreAfterAFailedQuery() {
		server.insert("MyBase", post("昨天", day(1)));
		String api = "http://127.0.0.1:" + server.getPort();
		// Nothing listens on port 1, so this activity's initial load fails with the error toast.
		new PrefStore(app).setValue("api", "http://127.0.0.1:1");
		MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> "发生了什么错误(●—●)".equals(ShadowToast.getTextOfLatestToast()));
		new PrefStore(app).setValue("api", api);
		failed.moreButton.performClick();
		// Checked right after the click, the counter is still 0, so the failed first load consumed
		// no day.
		assertEquals(0, failed.nextDay);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		await(() -> rows(list) == 0);
		new PrefStore(app).setValue("api", "http://127.0.0.1:1");
		// Clears the error toast left by the first activity; without it the await below would
		// match the old text before the new click fails.
		ShadowToast.reset();
		main.moreButton.performClick();
		await(() -> "发生了什么错误(●—●)".equals(ShadowToast.getTextOfLatestToast()));
		new PrefStore(app).setValue("api", api);
		main.moreButton.performClick();
		// The retry after a failed more still reaches yesterday's post, so the failed click did
		// not advance the day.
		await(() -> rows(list) == 1);
		assertEquals("昨天", main.items.get(0).getTitle());
	}

	@Test
	public void descriptionsAreCutAtFiftyCharacters() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyBase longOne = new MyBase();
		longOne.setDescript("一二三四五六七八九十".repeat(6));
		MyBase shortOne = new MyBase();
		shortOne.setDescript("短");
		// Setting items directly lets getData run without the server: 60 characters come back as
		// the first 50 plus "...", and even a one-character description gets "..." appended.
		main.items = java.util.Arrays.asList(longOne, shortOne);
		assertEquals("一二三四五六七八九十".repeat(5) + "...", main.getData().get(0).get("descript"));
		assertEquals("短...", main.getData().get(1).get("descript"));
	}
}
