/*
 * Runs objects and users through the SDK against CloudServer. A Review is saved, and a MyBase post
 * is linked to it by id and found with a date query. The Review is then updated, read back,
 * deleted, and read again. A user is signed up, signed up a second time, logged out and logged
 * back in, and the current user is checked after each step.
 */
package cn.bmob.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.*;
import client.CloudCase;
import com.velbevan.ta.MyBase;
import com.velbevan.ta.MyUser;
import com.velbevan.ta.Review;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class BmobObjectTest extends CloudCase {
	/**
	 * After a save it reports the objectId, or "no id" if none was set, so next() shows whether
	 * the save filled in the id.
	 */
	class Saved extends SaveListener {
		BmobObject o;
		Saved(BmobObject o) { this.o = o; }
		public void onSuccess() { put(o.getObjectId() == null ? "no id" : o.getObjectId()); }
		public void onFailure(int code, String msg) { put(code); }
	}
	GetListener<Review> get = new GetListener<Review>() {
		public void onSuccess(Review r) { put(r); }
		public void onFailure(int code, String msg) { put(code); }
	};

	@Test
	public void objectsAndUsers() {
		Review r = new Review();
		r.setReview("a");
		r.save(ctx, new Saved(r));
		String id = (String) next();
		MyBase post = new MyBase();
		post.setTitle("t");
		post.setDate("2015-08-01");
		post.setReviewId(id);
		post.save(ctx, new Saved(post));
		next();
		// A row with another date is inserted directly so the query must exclude it and return
		// exactly one row.
		server.insert("MyBase", Map.of("title", "other", "date", "2015-08-02"));
		BmobQuery<MyBase> q = new BmobQuery<MyBase>();
		q.addWhereEqualTo("date", "2015-08-01");
		q.setLimit(10);
		q.findObjects(ctx, new FindListener<MyBase>() {
			public void onSuccess(List<MyBase> list) { put(list); }
			public void onError(int code, String msg) { put(code); }
		});
		List<?> found = (List<?>) next();
		assertEquals(1, found.size());
		assertEquals(id, ((MyBase) found.get(0)).getReviewId());

		r.setReview("b");
		r.update(ctx, new UpdateListener() {
			public void onSuccess() { put(null); }
			public void onFailure(int code, String msg) { put(code); }
		});
		next();
		new BmobQuery<Review>().getObject(ctx, id, get);
		// The update is seen on a fresh getObject by id, not only on the local object.
		assertEquals("b", ((Review) next()).getReview());
		r.delete(ctx, new DeleteListener() {
			public void onSuccess() { put(null); }
			public void onFailure(int code, String msg) { put(code); }
		});
		next();
		new BmobQuery<Review>().getObject(ctx, id, get);
		// After the delete, getObject for the same id fails with 101.
		assertEquals(101, next());

		MyUser u = new MyUser();
		u.setUsername("ann");
		u.setPassword("pw");
		u.setEmail("ann@x.com");
		u.setAge(30);
		u.signUp(ctx, new Saved(u));
		next();
		// signUp makes the new user the current user, and its custom age field survives.
		assertEquals(Integer.valueOf(30), BmobUser.getCurrentUser(ctx, MyUser.class).getAge());
		u.signUp(ctx, new Saved(u));
		// Signing up the same user again fails with 202.
		assertEquals(202, next());
		BmobUser.logOut(ctx);
		assertNull(BmobUser.getCurrentUser(ctx, MyUser.class));
		// Login uses the email as the account; the current user is set again afterwards.
		BmobUser.loginByAccount(ctx, "ann@x.com", "pw", new LogInListener<MyUser>() {
			public void done(MyUser user, BmobException e) { put(user); }
		});
		next();
		assertEquals("ann", BmobUser.getCurrentUser(ctx, MyUser.class).getUsername());
	}
}
