/*
 * Drives SignInActivity and LoginActivity through their views: fields are filled with type,
 * buttons are clicked, and toasts or server rows are checked, with await used wherever a network
 * reply is involved. Sign-up with an all-digit account is stored with an @phone.com email, and a
 * second sign-up with the same nickname fails. Login rejects a missing or wrong password, then the
 * profile screen shows the user, and logout ends the session.
 */
package com.velbevan.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.bmob.v3.BmobUser;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	/**
	 * The cast fails if the id does not belong to an EditText.
	 */
	private static void type(android.app.Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	@Test
	public void signUpWithDigitsAsAPhoneAccount() {
		SignInActivity page = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(page, R.id.nick_name, "小明");
		type(page, R.id.password, "pw");
		page.findViewById(R.id.sign_in_button).performClick();
		// With the email still empty the input-error toast appears, and no request is made.
		assertEquals("输入有误哦～", ShadowToast.getTextOfLatestToast());

		type(page, R.id.email, "13800000000");
		// An eleven-digit age is still rejected with the same toast.
		type(page, R.id.age, "99999999999");
		// The toast text does not change, so the reset proves a new toast was shown.
		ShadowToast.reset();
		page.findViewById(R.id.sign_in_button).performClick();
		assertEquals("输入有误哦～", ShadowToast.getTextOfLatestToast());
		type(page, R.id.age, "18");
		page.findViewById(R.id.sign_in_button).performClick();
		await(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("13800000000@phone.com", server.rows("_User").get(0).get("email"));

		type(page, R.id.email, "other@example.com");
		page.findViewById(R.id.sign_in_button).performClick();
		// The same nickname with another email fails, and the server still holds one row.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注册失败:"));
		assertEquals(1, server.rows("_User").size());
	}

	@Test
	public void logInByPhoneSeeTheProfileAndLogOut() {
		// The helper stores age 18, which the profile later shows.
		signUp("小明", "13800000000@phone.com", "pw");
		BmobUser.logOut(app);
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Digits alone log in against the @phone.com account made by signUp.
		type(page, R.id.email, "13800000000");
		page.findViewById(R.id.login_button).performClick();
		// The password is still empty, so the input-error toast appears.
		assertEquals("输入有误哦～", ShadowToast.getTextOfLatestToast());
		type(page, R.id.password, "wrong");
		page.findViewById(R.id.login_button).performClick();
		await(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		type(page, R.id.password, "pw");
		page.findViewById(R.id.login_button).performClick();
		await(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));

		// A second LoginActivity, opened while logged in, shows the profile instead.
		LoginActivity profile = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("昵称：小明", ((TextView) profile.findViewById(R.id.nick_name)).getText().toString());
		assertEquals("邮箱：13800000000@phone.com", ((TextView) profile.findViewById(R.id.email)).getText().toString());
		assertEquals("年龄：18", ((TextView) profile.findViewById(R.id.age)).getText().toString());
		profile.findViewById(R.id.logout_button).performClick();
		assertEquals("已退出～", ShadowToast.getTextOfLatestToast());
		// Logout finishes the screen and clears the current user.
		assertTrue(profile.isFinishing());
		assertNull(BmobUser.getCurrentUser(app, MyUser.class));
	}
}
