/*
 * Drives ApiClient calls against the CloudServer that CloudCase starts, checking each reply
 * through listeners that hand it to put and are read back with next. It covers login and the email
 * flows, the SMS code request, verify, state, password reset and login, push payloads, server
 * time, and a third-party login that reuses one user row. The server's sent() log of outgoing
 * messages lets the tests read the mail text and the SMS code.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.PrefStore;
import cn.bmob.v3.datatype.BmobSmsState;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.*;
import com.google.gson.JsonElement;
import com.velbevan.ta.MyUser;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest extends CloudCase {
	ApiClient api = new ApiClient();

	LogInListener<MyUser> login = new LogInListener<MyUser>() {
		// Either the user or the exception is put, so next() returns one or the other.
		public void done(MyUser u, BmobException e) { put(u != null ? u : e); }
	};
	VerifySMSCodeListener verify = new VerifySMSCodeListener() {
		public void done(BmobException e) { put(e); }
	};
	ResetPasswordByEmailListener reset = new ResetPasswordByEmailListener() {
		// Success gives "ok", because put turns null into "ok"; failure gives the code as an
		// Integer.
		public void onSuccess() { put(null); }
		public void onFailure(int code, String msg) { put(code); }
	};

	@Test
	public void account() throws Exception {
		server.insert("_User", Map.of("username", "ann", "password", "pw", "email", "ann@x.com"));
		api.login(ctx, "ann@x.com", "pw", MyUser.class, login);
		assertEquals("ann", ((MyUser) next()).getUsername());
		// After login the current user's JSON is kept in PrefStore under "user" and includes the
		// email.
		assertTrue(new PrefStore(ctx).getValue("user", "").contains("ann@x.com"));
		// A wrong password fails with 101.
		api.login(ctx, "ann", "bad", MyUser.class, login);
		assertEquals(101, ((BmobException) next()).getErrorCode());
		api.requestEmailVerify(ctx, "ann@x.com", new EmailVerifyListener() {
			public void onSuccess() { put(null); }
			public void onFailure(int code, String msg) { put(code); }
		});
		assertEquals("ok", next());
		api.resetPasswordByEmail(ctx, "ann@x.com", reset);
		assertEquals("ok", next());
		// Index 1, because the verification mail requested above was sent first, at index 0.
		assertEquals("mail to ann@x.com: password reset requested", server.sent().get(1));
		api.resetPasswordByEmail(ctx, "nobody@x.com", reset);
		// An email with no user row fails with 205.
		assertEquals(205, next());
	}

	@Test
	public void sms() throws Exception {
		String phone = "13800000001";
		server.insert("_User", Map.of("username", "bob", "password", "old", "mobilePhoneNumber", phone));
		api.requestSMSCode(ctx, phone, "reset", new RequestSMSCodeListener() {
			public void done(Integer smsId, BmobException e) { put(smsId); }
		});
		int smsId = (Integer) next();
		String text = server.sent().get(0);
		// The code is the last six characters of the sent text; appending "9" makes a
		// seven-character code that fails with 207.
		String code = text.substring(text.length() - 6);
		api.verifySMSCode(ctx, phone, code + "9", verify);
		assertEquals(207, ((BmobException) next()).getErrorCode());
		api.verifySMSCode(ctx, phone, code, verify);
		assertEquals("ok", next());
		api.querySMSState(ctx, smsId, new QuerySMSStateListener() {
			public void done(BmobSmsState s, BmobException e) { put(s); }
		});
		BmobSmsState state = (BmobSmsState) next();
		assertEquals("SUCCESS/true", state.getSmsState() + "/" + state.getVerifyState());
		// The reset takes only the code and the new password; the later login with "new" shows it
		// reached bob's row.
		api.resetPasswordBySMSCode(ctx, code, "new", new ResetPasswordByCodeListener() {
			public void done(BmobException e) { put(e); }
		});
		assertEquals("ok", next());
		api.login(ctx, phone, "new", MyUser.class, login);
		assertEquals("bob", ((MyUser) next()).getUsername());
		// The same code is accepted again here, after it was already used for the reset.
		api.loginBySmsCode(ctx, "/8/login_by_sms", phone, code, MyUser.class, login);
		assertEquals("bob", ((MyUser) next()).getUsername());
	}

	@Test
	public void push() throws Exception {
		PushListener pushed = new PushListener() {
			public void onSuccess() { put(null); }
			public void onFailure(int code, String msg) { put(code); }
		};
		api.pushAlert(ctx, "hi", new JSONObject("{\"deviceType\":\"android\"}"), pushed);
		next();
		api.pushData(ctx, new JSONObject("{\"n\":1}"), null, pushed);
		next();
		List<Map<String, Object>> out = server.pushes();
		// The alert is wrapped in data and the JSON query becomes where; pushData with a null
		// query sends no where key.
		assertEquals("{data={alert=hi}, where={deviceType=android}}", out.get(0).toString());
		assertEquals("{data={n=1}}", out.get(1).toString());
	}

	@Test
	public void timestamp() {
		api.getTimestamp(ctx, new XListener() {
			public void onSuccess(JsonElement s) { put(s); }
			public void onFailure(int code, String msg) { put(code); }
		});
		long s = ((JsonElement) next()).getAsLong();
		// The timestamp is in seconds and must be within 5 of the local clock.
		assertTrue(Math.abs(s - System.currentTimeMillis() / 1000) < 5);
	}

	@Test
	public void thirdPartyLogin() throws Exception {
		OtherLoginListener auth = new OtherLoginListener() {
			public void onSuccess(JSONObject authData) { put(new PrefStore(ctx).getValue("user", "")); }
			public void onFailure(int code, String msg) { put(code); }
		};
		api.loginAuth(ctx, new JSONObject("{\"qq\":{\"openid\":\"o1\",\"access_token\":\"t1\"}}"), auth);
		String first = new JSONObject((String) next()).getString("objectId");
		// The same openid with a new token returns the same objectId and adds no second _User row.
		api.loginAuth(ctx, new JSONObject("{\"qq\":{\"openid\":\"o1\",\"access_token\":\"t2\"}}"), auth);
		assertEquals(first, new JSONObject((String) next()).getString("objectId"));
		assertEquals(1, server.rows("_User").size());
	}
}
