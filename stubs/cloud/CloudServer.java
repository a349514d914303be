package cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the cloud backend that the SDK's cloud half (core.ApiRequest via cn.bmob.v3.requestmanager.RequestCommand)
 * talks to; the real service can't be had. A small HTTP server on 127.0.0.1 that keeps tables, users,
 * sessions, SMS codes, pushes and uploaded files in memory and computes every answer from them.
 *
 * Request: POST /8/PATH, body = the params JSON (c = table, data, objectId, sessionToken, ...);
 * for /8/mkfile and /8/bput the body is "JSON&&BASE64CHUNK".
 * Reply: 200 with the result JSON, or 400 (404 for an unknown path) with {"code":N,"error":"msg"}.
 * Codes: 101 not found / wrong login, 202 username taken, 203 e-mail taken, 205 no such user,
 * 207 wrong SMS code, 9015 chunk refused (see failNextBput), 400 bad request.
 * Sent SMS and mail texts go to System.out and to sent(); login by SMS code is POST /8/login_by_sms.
 */
public class CloudServer implements HttpHandler {

	private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private final HttpServer http;
	private final Map<String, List<JsonObject>> tables = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>(); // sessionToken -> user objectId
	private final List<JsonObject> sms = new ArrayList<>(); // smsId = index + 1
	private final List<String> sent = new ArrayList<>();
	private final List<JsonObject> pushes = new ArrayList<>();
	private final Map<String, Upload> uploads = new HashMap<>(); // ctx -> upload in progress
	private final Map<String, byte[]> files = new HashMap<>();
	private final Random random = new Random();
	private int failBput;

	private static class Upload {
		String name;
		byte[] bytes;
		int count;
	}

	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private CloudServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static CloudServer start(int port) {
		try {
			return new CloudServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Stores a row as /8/create does (with objectId, createdAt, updatedAt) and returns its objectId. */
	public synchronized String insert(String table, Map<String, Object> row) {
		return store(table, gson.toJsonTree(row).getAsJsonObject()).get("objectId").getAsString();
	}

	public synchronized List<Map<String, Object>> rows(String table) {
		return toMaps(table(table));
	}

	/** The SMS and mail texts "sent" so far, oldest first; an SMS text ends with its code. */
	public synchronized List<String> sent() {
		return new ArrayList<>(sent);
	}

	/** The pushes sent so far: each {"data":..., "where":...} as the caller sent it. */
	public synchronized List<Map<String, Object>> pushes() {
		return toMaps(pushes);
	}

	/** A file stored by the chunked upload, by the name its last reply gave. */
	public synchronized byte[] file(String name) {
		return files.get(name);
	}

	/** The next n /8/bput calls are refused (code 9015) without storing their chunk. */
	public synchronized void failNextBput(int n) {
		failBput = n;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] out;
		try {
			if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				out = files.get(path.substring(7));
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] chunk = null;
				if (path.equals("/8/mkfile") || path.equals("/8/bput")) {
					int cut = body.lastIndexOf("&&");
					chunk = Base64.getDecoder().decode(body.substring(cut + 2));
					body = body.substring(0, cut);
				}
				JsonObject params = JsonParser.parseString(body).getAsJsonObject();
				out = answer(path, params, chunk).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			status = f.code == 404 ? 404 : 400;
			out = error(f.code, f.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			out = error(400, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonObject answer(String path, JsonObject params, byte[] chunk) {
		JsonObject data = params.has("data") ? params.getAsJsonObject("data") : new JsonObject();
		String c = params.has("c") ? params.get("c").getAsString() : "";
		JsonObject ok = new JsonObject();
		ok.addProperty("msg", "ok");
		switch (path) {
		case "/8/create":
			if (c.equals("_User")) {
				if (userBy("username", data.get("username")) != null) throw new Fail(202, "username already taken");
				if (userBy("email", data.get("email")) != null) throw new Fail(203, "email already taken");
				return session(store(c, data));
			}
			JsonObject row = store(c, data);
			JsonObject created = new JsonObject();
			created.add("objectId", row.get("objectId"));
			created.add("createdAt", row.get("createdAt"));
			return created;
		case "/8/update":
			row = byId(c, params.get("objectId"));
			for (String k : data.keySet()) {
				if (!k.equals("objectId") && !k.equals("createdAt")) row.add(k, data.get(k));
			}
			row.addProperty("updatedAt", now());
			JsonObject updated = new JsonObject();
			updated.add("updatedAt", row.get("updatedAt"));
			return updated;
		case "/8/delete":
			table(c).remove(byId(c, params.get("objectId")));
			return ok;
		case "/8/find":
			if (params.has("objectId")) return open(byId(c, params.get("objectId")));
			JsonObject where = data.has("where") ? data.getAsJsonObject("where") : new JsonObject();
			int limit = data.has("limit") ? data.get("limit").getAsInt() : 100;
			JsonArray results = new JsonArray();
			for (JsonObject r : table(c)) {
				boolean match = results.size() < limit;
				for (String k : where.keySet()) match &= where.get(k).equals(r.get(k));
				if (match) results.add(open(r));
			}
			JsonObject found = new JsonObject();
			found.add("results", results);
			return found;
		case "/8/login":
			JsonElement account = data.get("username");
			JsonObject user = userBy("username", account);
			if (user == null) user = userBy("email", account);
			if (user == null) user = userBy("mobilePhoneNumber", account);
			if (user == null || !data.get("password").equals(user.get("password"))) {
				throw new Fail(101, "username or password incorrect");
			}
			return session(user);
		case "/8/login_or_signup":
			return session(authUser(data.getAsJsonObject("authData")));
		case "/8/email_verify":
		case "/8/reset":
			JsonElement email = data.get("email");
			if (userBy("email", email) == null) throw new Fail(205, "no user found with email " + email);
			send("mail to " + email.getAsString() + ": "
					+ (path.equals("/8/reset") ? "password reset requested" : "please verify your e-mail"));
			return ok;
		case "/8/timestamp":
			JsonObject time = new JsonObject();
			time.addProperty("S", System.currentTimeMillis() / 1000);
			return time;
		case "/8/push":
			pushes.add(data);
			return ok;
		case "/8/request_sms_code":
			JsonObject record = new JsonObject();
			record.addProperty("smsId", sms.size() + 1);
			record.add("mobilePhoneNumber", data.get("mobilePhoneNumber"));
			record.addProperty("code", String.format("%06d", random.nextInt(1000000)));
			record.addProperty("sms_state", "SUCCESS");
			record.addProperty("verify_state", "false");
			sms.add(record);
			send("sms to " + data.get("mobilePhoneNumber").getAsString() + " [" + data.get("template").getAsString()
					+ "] 验证码：" + record.get("code").getAsString());
			JsonObject smsId = new JsonObject();
			smsId.add("smsId", record.get("smsId"));
			return smsId;
		case "/8/verify_sms_code":
			checkCode(data.get("mobilePhoneNumber"), data.get("smsCode"));
			return ok;
		case "/8/query_sms":
			int id = data.get("smsId").getAsInt();
			if (id < 1 || id > sms.size()) throw new Fail(101, "sms not found");
			JsonObject state = new JsonObject();
			state.add("sms_state", sms.get(id - 1).get("sms_state"));
			state.add("verify_state", sms.get(id - 1).get("verify_state"));
			return state;
		case "/8/phone_reset":
			JsonElement phone = null;
			for (JsonObject r : sms) {
				if (r.get("code").equals(data.get("smsCode"))) phone = r.get("mobilePhoneNumber");
			}
			checkCode(phone, data.get("smsCode"));
			user = userBy("mobilePhoneNumber", phone);
			if (user == null) throw new Fail(205, "no user found with phone " + phone);
			user.add("password", data.get("password"));
			return ok;
		case "/8/login_by_sms":
			checkCode(data.get("mobilePhoneNumber"), data.get("smsCode"));
			user = userBy("mobilePhoneNumber", data.get("mobilePhoneNumber"));
			if (user == null) {
				JsonObject fresh = new JsonObject();
				fresh.add("username", data.get("mobilePhoneNumber"));
				fresh.add("mobilePhoneNumber", data.get("mobilePhoneNumber"));
				user = store("_User", fresh);
			}
			return session(user);
		case "/8/mkfile":
			Upload u = new Upload();
			u.name = data.get("filename").getAsString();
			u.bytes = new byte[data.get("filesize").getAsInt()];
			return chunk(newId(), u, 0, chunk);
		case "/8/bput":
			if (failBput > 0) {
				failBput--;
				throw new Fail(9015, "chunk refused");
			}
			u = uploads.get(data.get("ctx").getAsString());
			if (u == null) throw new Fail(101, "upload not found");
			return chunk(data.get("ctx").getAsString(), u, data.get("offset").getAsInt(), chunk);
		default:
			throw new Fail(404, "unknown path " + path);
		}
	}

	/** Writes a chunk at its offset; answers the next offset and ctx until the last byte is in. */
	private JsonObject chunk(String ctx, Upload u, int offset, byte[] chunk) {
		System.arraycopy(chunk, 0, u.bytes, offset, chunk.length);
		u.count = Math.max(u.count, offset + chunk.length);
		JsonObject reply = new JsonObject();
		if (u.count < u.bytes.length) {
			uploads.put(ctx, u);
			reply.addProperty("file", false);
			reply.addProperty("ctx", ctx);
			reply.addProperty("offset", u.count);
			return reply;
		}
		uploads.remove(ctx);
		int dot = u.name.lastIndexOf('.');
		String stored = newId() + (dot < 0 ? "" : u.name.substring(dot));
		files.put(stored, u.bytes);
		reply.addProperty("file", stored);
		reply.addProperty("filename", u.name);
		reply.addProperty("url", "http://127.0.0.1:" + getPort() + "/files/" + stored);
		return reply;
	}

	/** The third-party user whose stored authData has the same platform id, else a new one. */
	private JsonObject authUser(JsonObject authData) {
		for (String platform : authData.keySet()) {
			JsonElement pid = idOf(authData.getAsJsonObject(platform));
			for (JsonObject u : table("_User")) {
				if (u.has("authData") && u.getAsJsonObject("authData").has(platform)
						&& pid.equals(idOf(u.getAsJsonObject("authData").getAsJsonObject(platform)))) {
					u.getAsJsonObject("authData").add(platform, authData.get(platform));
					return u;
				}
			}
		}
		JsonObject fresh = new JsonObject();
		fresh.addProperty("username", newId());
		fresh.add("authData", authData);
		return store("_User", fresh);
	}

	private static JsonElement idOf(JsonObject platformData) {
		return platformData.has("openid") ? platformData.get("openid") : platformData.get("uid");
	}

	/** The code must be the last one sent to that number; marks it verified. */
	private void checkCode(JsonElement phone, JsonElement code) {
		JsonObject last = null;
		for (JsonObject r : sms) {
			if (r.get("mobilePhoneNumber").equals(phone)) last = r;
		}
		if (last == null || !last.get("code").equals(code)) throw new Fail(207, "sms code error");
		last.addProperty("verify_state", "true");
	}

	private void send(String text) {
		sent.add(text);
		System.out.println(text);
	}

	private JsonObject session(JsonObject user) {
		String token = newId() + newId();
		sessions.put(token, user.get("objectId").getAsString());
		JsonObject reply = open(user);
		reply.addProperty("sessionToken", token);
		return reply;
	}

	/** A row as replies show it: users without their password. */
	private static JsonObject open(JsonObject row) {
		JsonObject copy = row.deepCopy();
		copy.remove("password");
		return copy;
	}

	private JsonObject userBy(String key, JsonElement value) {
		for (JsonObject u : table("_User")) {
			if (value != null && value.equals(u.get(key))) return u;
		}
		return null;
	}

	private JsonObject byId(String c, JsonElement objectId) {
		for (JsonObject r : table(c)) {
			if (r.get("objectId").equals(objectId)) return r;
		}
		throw new Fail(101, "object not found");
	}

	private JsonObject store(String c, JsonObject data) {
		JsonObject row = data.deepCopy();
		row.addProperty("objectId", newId());
		row.addProperty("createdAt", now());
		row.addProperty("updatedAt", row.get("createdAt").getAsString());
		table(c).add(row);
		return row;
	}

	private List<JsonObject> table(String c) {
		return tables.computeIfAbsent(c, k -> new ArrayList<>());
	}

	private static List<Map<String, Object>> toMaps(List<JsonObject> rows) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (JsonObject r : rows) {
			list.add(gson.fromJson(r, new TypeToken<LinkedHashMap<String, Object>>() {}.getType()));
		}
		return list;
	}

	private String newId() {
		return String.format("%010x", random.nextLong() & 0xffffffffffL);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static byte[] error(int code, String msg) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("error", msg);
		return e.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Stores a few posts and cold jokes dated today and earlier days, each with its Review, and a user demo/demo123. */
	public void seedDemo() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		int[][] days = {{0, 1, 3}, {0, 2}}; // MyBase, Cold: days back from today
		for (int t = 0; t < 2; t++) {
			for (int d : days[t]) {
				String date = day.format(new Date(System.currentTimeMillis() - d * 24L * 60 * 60 * 1000));
				Map<String, Object> review = new HashMap<>();
				review.put("review", "demo 说:\"第" + d + "天的评论\"");
				Map<String, Object> row = new HashMap<>();
				row.put("title", t == 0 ? "第" + d + "天的故事" : "冷笑话");
				row.put("descript", (t == 0 ? "一个小故事，" : "一个冷笑话，") + date);
				row.put("date", date);
				row.put("userName", "demo");
				row.put("reviewId", insert("Review", review));
				insert(t == 0 ? "MyBase" : "Cold", row);
			}
		}
		Map<String, Object> user = new HashMap<>();
		user.put("username", "demo");
		user.put("password", "demo123");
		user.put("email", "demo@example.com");
		user.put("age", 20);
		insert("_User", user);
	}

	/** args[0] = port; with --demo it first stores the rows of seedDemo. */
	public static void main(String[] args) {
		CloudServer server = start(Integer.parseInt(args[0]));
		if (args.length > 1 && args[1].equals("--demo")) {
			server.seedDemo();
		}
		System.out.println("cloud stand-in at http://127.0.0.1:" + server.getPort());
	}
}
