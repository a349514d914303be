/*
 * Serves loopback clients through one daemon thread that accepts sockets and starts a daemon
 * thread per connection. Each connection reads packets whose length counts the id and type bytes,
 * hence the len - 3 payload, and stops once handle returns false. Stored files, their types,
 * partial uploads and slices live in concurrent maps shared by every connection, so an upload
 * broken off on one connection resumes on the next from its first missing chunk. Per-connection
 * maps only bind packet ids to uploads and downloads. The first handshake must come before the
 * second, whose token check needs it, and any other packet before a passed login closes the
 * connection.
 */
package fileserver;

import app.packet.BinaryPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import crypto.CipherUtil;
import protocol.RequestType;
import protocol.CipherSpec;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the file server that the SDK's file-service half (socket.SocketManager, request.*, handler.*, transfer.*)
 * talks to over TCP; the real one can't be had. A small server on 127.0.0.1 speaking the same packets
 * (app.packet.BinaryPacket: length, id, type, payload; replies carry the request's id and type and start with
 * a 2-byte status, the client adding 30000). It keeps files in memory and computes every reply from them:
 * HANDSHAKE decrypts the device's JSON and issues a token (as message.LoginResponse reads it); LOGIN passes when the
 * token matches and the app key was added (addApp), else status 101 and the connection is closed;
 * COMMAND jobs 0 config, 1 thumbnail of a stored image at a scale model's size, 2 ping report, 3 the client's
 * address and the server time, 4 video slice task (a plain stand-in: running, then done with the playlist
 * name; nothing is transcoded), 5 play URL, 6 play stats; UPLOAD stores chunk by chunk (resumes a partial file,
 * gunzips when it asked for compression, asks to resend a chunk of the wrong length); DOWNLOAD sends every
 * chunk. Heartbeats are counted, never answered. Own status codes: 101 refused, 102 bad packet, 104 no such
 * file, 105 over the size limit, 106 unknown job.
 */
public final class FileServer {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	static final int REFUSED = 101, BAD_PACKET = 102, NO_FILE = 104, TOO_BIG = 105, UNKNOWN_JOB = 106;
	static final byte START = 1, CONTINUE = 2, RESEND = 3, COMPLETE = 4;
	/** Chunk size of new uploads and of downloads that name none. */
	public static final int CHUNK = 1024;

	private final ServerSocket server;
	private final long startTime = System.currentTimeMillis() / 1000;
	private final Set<String> apps = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, Integer> types = new ConcurrentHashMap<>();
	private final Map<String, Upload> partial = new ConcurrentHashMap<>();
	private final Map<String, String> slices = new ConcurrentHashMap<>(); // source -> playlist
	private final List<JsonObject> reports = new CopyOnWriteArrayList<>();
	private final List<JsonObject> playStats = new CopyOnWriteArrayList<>();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final JsonArray models = JsonParser.parseString(
			"[{\"sid\":1,\"w\":100,\"h\":100},{\"sid\":2,\"w\":320,\"h\":240}]").getAsJsonArray();
	private volatile int heartbeats, dropAfter;
	/** Upload limit sent in the config (fzl). */
	public volatile long sizeLimit = 16L << 20;

	private static final class Upload {
		final String name;
		final long size;
		final int type, bz;
		final boolean zip;
		final Map<Integer, byte[]> chunks = new ConcurrentHashMap<>();

		Upload(String name, long size, int type) {
			this.name = name;
			this.size = size;
			this.type = type;
			this.bz = CHUNK;
			// text and documents travel gzipped; images, audio, video and archives are compressed already
			this.zip = (type >= 20 && type < 30) || type >= 60;
		}

		int count() {
			return (int) Math.max(1, (size + bz - 1) / bz);
		}

		int done() {
			int i = 0;
			while (chunks.containsKey(i))
				i++;
			return i;
		}
	}

	private FileServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "FileServer");
		t.setDaemon(true);
		t.start();
	}

	public static FileServer start(int port) {
		try {
			return new FileServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arguments: port (default 20007), then the app keys to accept. Runs until killed. */
	public static void main(String[] args) throws InterruptedException {
		FileServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 20007);
		for (int i = 1; i < args.length; i++)
			s.addApp(args[i]);
		System.out.println("file server on 127.0.0.1:" + s.getPort() + ", apps " + s.apps);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket c : clients)
			closeQuietly(c);
	}

	/** An app key whose second handshake passes. */
	public void addApp(String appKey) {
		apps.add(appKey);
	}

	/** Drops the connection once the next upload has stored this many chunks (a line lost mid-upload). */
	public void dropAfterChunks(int chunks) {
		dropAfter = chunks;
	}

	/** Stores a file as a finished upload would (type 0). */
	public void put(String name, byte[] data) {
		files.put(name, data);
	}

	public byte[] file(String name) {
		return files.get(name);
	}

	/** Chunks held of an unfinished upload, or -1. */
	public int partialChunks(String name) {
		Upload u = partial.get(name);
		return u == null ? -1 : u.chunks.size();
	}

	public List<JsonObject> reports() {
		return reports;
	}

	public List<JsonObject> playStats() {
		return playStats;
	}

	public int heartbeats() {
		return heartbeats;
	}

	private String url() {
		return "http://" + server.getInetAddress().getHostAddress() + ":" + getPort() + "/";
	}

	private void accept() {
		try {
			while (true) {
				Socket c = server.accept();
				clients.add(c);
				Thread t = new Thread(new Conn(c), "FileServer-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private static void closeQuietly(Socket c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	static byte[] vector(int id, int type) {
		return new byte[] { (byte) (id >> 8), (byte) id, (byte) type, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3 };
	}

	static String seal(String text, int id, int type) {
		return Base64.getEncoder().encodeToString(
				CipherUtil.encrypt(text.getBytes(StandardCharsets.UTF_8), vector(id, type), CipherSpec.AES));
	}

	static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static byte[] pos(int i, int mode) {
		return mode == 0 ? u16(i) : new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	static String base(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	static String ext(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private final class Conn implements Runnable {
		final Socket socket;
		DataOutputStream out;
		String token;
		boolean authed;
		final Map<Short, Upload> uploads = new HashMap<>();
		final Set<Short> downloads = new HashSet<>();

		Conn(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				boolean open = true;
				while (open) {
					int len = in.readUnsignedShort();
					short id = in.readShort();
					int type = in.readByte();
					byte[] p = new byte[len - 3];
					in.readFully(p);
					open = handle(id, type, p);
					out.flush();
				}
			} catch (IOException e) {
				// closed by the client or by stop()
			}
			closeQuietly(socket);
			clients.remove(socket);
		}

		void send(short id, int type, Object... parts) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (Object o : parts)
				b.write(o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8));
			out.write(new BinaryPacket(id, RequestType.fromByte((byte) type), b.toByteArray()).toByteBuffer().array());
		}

		/**
		 * [flag][session id 16][AES(session id, DES(key, JSON))]; the DES key is id, type, 1, then 1 1 1 1 (first
		 * handshake) or the session id's first 4 bytes (second).
		 */
		JsonObject open(byte[] p, short id, int type) {
			try {
				byte[] sid = Arrays.copyOfRange(p, 1, 17);
				byte[] body = CipherUtil.decrypt(Arrays.copyOfRange(p, 17, p.length), sid, CipherSpec.AES);
				byte[] key = { (byte) (id >> 8), (byte) id, (byte) type, 1, 1, 1, 1, 1 };
				if (type == 2)
					System.arraycopy(sid, 0, key, 4, 4);
				byte[] json = CipherUtil.decrypt(body, key, CipherSpec.DES);
				return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				return null;
			}
		}

		boolean handle(short id, int type, byte[] p) throws IOException {
			if (type == 1) { // first handshake
				JsonObject hello = open(p, id, 1);
				if (hello == null) {
					send(id, 1, u16(BAD_PACKET));
					return false;
				}
				token = UUID.randomUUID().toString();
				JsonObject r = new JsonObject();
				r.addProperty("rc", 0);
				r.addProperty("ru", seal(token, id, 1));
				r.addProperty("au", hello.has("key") ? hello.get("key").getAsString() : "");
				r.addProperty("aut", System.currentTimeMillis() / 1000);
				send(id, 1, u16(0), r);
				return true;
			}
			if (type == 2) { // second handshake
				JsonObject login = open(p, id, 2);
				authed = login != null && token != null && token.equals(str(login, "tk"))
						&& apps.contains(str(login, "ver"));
				send(id, 2, u16(authed ? 0 : REFUSED));
				return authed;
			}
			if (!authed)
				return false;
			if (type == 3)
				command(id, (p[0] & 0xff) << 8 | (p[1] & 0xff),
						JsonParser.parseString(p.length > 2 ? new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : "{}").getAsJsonObject());
			else if (type == 4)
				return uploads.containsKey(id) ? chunk(id, p) : uploadStart(id, json(p));
			else if (type == 5 && !downloads.contains(id)) // later packets on that id are the client's acks
				download(id, json(p));
			else if (type == 6)
				heartbeats++;
			return true;
		}

		JsonObject json(byte[] p) {
			return JsonParser.parseString(new String(p, 1, p.length - 1, StandardCharsets.UTF_8)).getAsJsonObject();
		}

		String str(JsonObject o, String k) {
			return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
		}

		boolean uploadStart(short id, JsonObject j) throws IOException {
			String fn = str(j, "fn");
			long fz = j.get("fz").getAsLong();
			byte[] have = files.get(fn);
			JsonObject r = new JsonObject();
			if (have != null && have.length == fz) { // stored already: the client reports the URL
				r.addProperty("sg", COMPLETE);
				r.addProperty("md", 0);
				r.addProperty("bz", CHUNK);
				r.addProperty("un", fn);
			} else if (fz > sizeLimit) {
				send(id, 4, u16(TOO_BIG), new byte[] { 0 }); // upload replies always carry the flag byte
				return true;
			} else {
				Upload u = partial.get(fn);
				if (u == null || u.size != fz) {
					u = new Upload(fn, fz, j.has("ft") ? j.get("ft").getAsInt() : 0);
					partial.put(fn, u);
				}
				int done = u.done();
				r.addProperty("sg", done == 0 ? START : CONTINUE);
				r.addProperty("md", u.count() > 65535 ? 1 : 0);
				r.addProperty("bz", u.bz);
				r.addProperty("uc", done);
				r.addProperty("cp", u.zip ? 1 : 0);
				uploads.put(id, u);
			}
			send(id, 4, u16(0), new byte[] { 0 }, r);
			return true;
		}

		/** [sign][position: 2 bytes big-endian, or 4 bytes little-endian in mode 1][content] */
		boolean chunk(short id, byte[] p) throws IOException {
			Upload u = uploads.get(id);
			int mode = u.count() > 65535 ? 1 : 0;
			int at = mode == 0 ? (p[1] & 0xff) << 8 | (p[2] & 0xff)
					: (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
			byte[] data = Arrays.copyOfRange(p, mode == 0 ? 3 : 5, p.length);
			if (u.zip) {
				try (InputStream z = new GZIPInputStream(new ByteArrayInputStream(data))) {
					data = z.readAllBytes();
				} catch (IOException e) {
					data = null;
				}
			}
			if (data == null || data.length != (int) Math.min(u.bz, u.size - (long) at * u.bz)) {
				send(id, 4, u16(0), new byte[] { 1, RESEND }, pos(at, mode));
				return true;
			}
			u.chunks.put(at, data);
			if (dropAfter > 0 && u.chunks.size() >= dropAfter) {
				dropAfter = 0;
				return false;
			}
			if (u.chunks.size() == u.count()) {
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (int i = 0; i < u.count(); i++)
					all.write(u.chunks.get(i));
				files.put(u.name, all.toByteArray());
				types.put(u.name, u.type);
				partial.remove(u.name);
				uploads.remove(id);
				JsonObject r = new JsonObject();
				r.addProperty("un", u.name);
				send(id, 4, u16(0), new byte[] { 1, COMPLETE }, pos(at, mode), r);
			}
			return true;
		}

		void download(short id, JsonObject j) throws IOException {
			String fn = str(j, "fn");
			byte[] data = files.get(fn);
			if (data == null) {
				send(id, 5, u16(NO_FILE));
				return;
			}
			int bz = j.has("bz") && j.get("bz").getAsInt() > 0 ? j.get("bz").getAsInt() : CHUNK;
			int n = Math.max(1, (data.length + bz - 1) / bz), mode = n > 65535 ? 1 : 0;
			JsonObject r = new JsonObject();
			r.addProperty("fz", data.length);
			r.addProperty("ft", types.getOrDefault(fn, 0));
			r.addProperty("md", mode);
			r.addProperty("bz", bz);
			send(id, 5, u16(0), new byte[] { 0 }, r);
			downloads.add(id);
			for (int i = 0; i < n; i++)
				send(id, 5, u16(0), new byte[] { 1, i == n - 1 ? COMPLETE : START }, pos(i, mode),
						Arrays.copyOfRange(data, i * bz, Math.min(data.length, (i + 1) * bz)));
		}

		void command(short id, int job, JsonObject j) throws IOException {
			JsonObject r = new JsonObject();
			if (job == 0) {
				r.addProperty("fzl", sizeLimit);
				r.addProperty("ud", url());
				r.addProperty("st", startTime);
				r.add("sma", models);
			} else if (job == 1) {
				r = thumbnail(str(j, "fn"), j.get("sid").getAsInt());
			} else if (job == 2) { // ping report: "dr" is the array as text, lt its length
				JsonArray dr = JsonParser.parseString(str(j, "dr")).getAsJsonArray();
				boolean ok = dr.size() == j.get("lt").getAsInt();
				if (ok) {
					j.add("dr", dr);
					reports.add(j);
				}
				r.addProperty("r", ok ? 1 : 0);
			} else if (job == 3) {
				r.addProperty("ip", socket.getInetAddress().getHostAddress());
				r.addProperty("ts", System.currentTimeMillis() / 1000);
			} else if (job == 4) {
				slice(id, str(j, "sfn"), str(j, "vs"));
				return;
			} else if (job == 5) {
				String fn = str(j, "fn"), playlist = slices.get(fn);
				int s = playlist != null ? 1 : files.containsKey(fn) ? 0 : 2;
				r.addProperty("s", s);
				r.addProperty("u", s == 2 ? "" : seal(url() + (s == 1 ? playlist : fn), id, 3));
			} else if (job == 6) {
				boolean ok = files.containsKey(str(j, "fn"));
				if (ok)
					playStats.add(j);
				r.addProperty("r", ok ? 1 : 0);
			} else {
				send(id, 3, u16(UNKNOWN_JOB));
				return;
			}
			send(id, 3, u16(0), u16(job), r);
		}

		JsonObject thumbnail(String fn, int sid) {
			JsonObject r = new JsonObject();
			r.addProperty("s", 0);
			byte[] data = files.get(fn);
			JsonObject model = null;
			for (int i = 0; i < models.size(); i++)
				if (models.get(i).getAsJsonObject().get("sid").getAsInt() == sid)
					model = models.get(i).getAsJsonObject();
			try {
				BufferedImage img = data == null || model == null ? null : ImageIO.read(new ByteArrayInputStream(data));
				if (img == null)
					return r;
				double f = Math.min(model.get("w").getAsDouble() / img.getWidth(), model.get("h").getAsDouble() / img.getHeight());
				int w = Math.max(1, (int) Math.round(img.getWidth() * f)), h = Math.max(1, (int) Math.round(img.getHeight() * f));
				BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = small.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(img, 0, 0, w, h, null);
				g.dispose();
				String format = ext(fn).startsWith("jp") ? "jpg" : "png";
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(small, format, b);
				String tn = base(fn) + "_" + w + "x" + h + "." + format;
				files.put(tn, b.toByteArray());
				r.addProperty("s", 1);
				r.addProperty("tn", tn);
				r.addProperty("ou", url() + fn);
			} catch (IOException e) {
				// not an image
			}
			return r;
		}

		/** Stand-in slicing: answers running, then done with the playlist it would write (one 64 KB segment each). */
		void slice(short id, String sfn, String vs) throws IOException {
			byte[] src = files.get(sfn);
			JsonObject r = new JsonObject();
			if (src == null || !vs.matches("\\d+x\\d+")) {
				r.addProperty("s", 9);
				r.addProperty("dc", src == null ? 1 : 2);
				send(id, 3, u16(0), u16(4), r);
				return;
			}
			r.addProperty("s", 1);
			r.addProperty("dc", 0);
			send(id, 3, u16(0), u16(4), r);
			String name = base(sfn) + "_" + vs;
			StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
			for (int i = 0; i < Math.max(1, (src.length + 65535) / 65536); i++)
				m3u8.append("#EXTINF:10,\n").append(name).append('_').append(i).append(".ts\n");
			files.put(name + ".m3u8", m3u8.toString().getBytes(StandardCharsets.UTF_8));
			slices.put(sfn, name + ".m3u8");
			r = new JsonObject();
			r.addProperty("s", 4);
			r.addProperty("dc", 100);
			r.addProperty("rs", name + ".m3u8");
			send(id, 3, u16(0), u16(4), r);
		}
	}
}
