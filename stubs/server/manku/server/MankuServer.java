// Stand-in for the app's own HTTP back end (HOST + "api/...", page downloads, cover/banner/avatar images), which cannot be had.
// Listens on 127.0.0.1; state lives in memory, seeded from catalogue.json; images are small PNGs made at start.
package manku.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs an in-memory HTTP back end on 127.0.0.1. The constructor reads catalogue.json into books,
 * chapters, posts and comments, draws PNG covers, pages and avatars, and then starts a four-thread
 * server that sends every request to serve. serve merges the query and body fields and routes by
 * path: api/download goes to download (page bytes, or 403 when the chapter is neither free nor
 * owned), other api/ names go to api, and other paths go to the generated files, each under the
 * object's lock. api replies with a code: 1000 on success, 1002 when userId and skey don't match.
 * Buying chapters takes an order call, then a purchase call by the same user.
 */
public class MankuServer {

	public static final String CATALOGUE = "stubs/server/catalogue.json";
	private static final String[] SUMMARY = { "_id", "name", "author", "avatar", "hot", "price", "exclusive", "state", "updateTime" };
	private static final int[] PALETTE = { 0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0xA1887F, 0x90A4AE, 0xDCE775 };

	private static class Chapter {
		int no, price;
		String name;
		boolean free;
		List<byte[]> pages = new ArrayList<byte[]>();
		List<String> md5s = new ArrayList<String>();
	}

	private static class Book {
		String id;
		int state, price;
		JSONObject data;
		List<Chapter> chapters = new ArrayList<Chapter>();
	}

	private static class User {
		String id, nickname, avatar, skey;
		int score, points;
		Set<String> owned = new HashSet<String>();	// "bookId/chapter"

		boolean owns(Book b, Chapter c) {
			return owned.contains(b.id + "/" + c.no);
		}
	}

	private static class Order {
		String id, userId;
		Book book;
		int type, cost;
		List<Chapter> chapters;
		boolean paid;
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final JSONObject app;
	private final int firstLoginPoints, sharePoints, adPoints;
	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	private final JSONArray posts;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();	// "static/..." -> bytes
	private final List<JSONObject> comments = new ArrayList<JSONObject>();	// oldest first
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();	// oldest first
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> accounts = new HashMap<String, User>();	// type + "\n" + account
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private final Set<String> trades = new HashSet<String>();
	private final Set<String> rewards = new HashSet<String>();	// share and ad rewards already given
	private int nextUser = 1001, nextOrder = 1;

	public static MankuServer start(int port) throws IOException {
		return new MankuServer(port, CATALOGUE);
	}

	private MankuServer(int port, String catalogue) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(catalogue).toPath()), StandardCharsets.UTF_8));
			app = data.getJSONObject("app");
			JSONObject r = data.getJSONObject("rewards");
			firstLoginPoints = r.getInt("firstLogin");
			sharePoints = r.getInt("share");
			adPoints = r.getInt("ad");
			JSONArray list = data.getJSONArray("books");
			for (int i = 0; i < list.length(); i++) {
				Book b = new Book();
				b.data = list.getJSONObject(i);
				b.id = b.data.getString("_id");
				b.state = b.data.getInt("state");
				b.price = b.data.getInt("price");
				int colour = PALETTE[i % PALETTE.length];
				files.put("static/cover/" + b.id + ".png", png(90, 120, colour, colour, String.valueOf(i + 1)));
				JSONArray chapters = b.data.getJSONArray("chapters");
				for (int j = 0; j < chapters.length(); j++) {
					JSONObject o = chapters.getJSONObject(j);
					Chapter c = new Chapter();
					c.no = j + 1;
					c.name = o.getString("name");
					c.price = o.getInt("price");
					c.free = o.getBoolean("free");
					for (int k = 1; k <= o.getInt("pages"); k++) {
						byte[] page = png(120, 160, PALETTE[(i * 3 + j * 2 + k) % PALETTE.length], colour, c.no + "-" + k);
						c.pages.add(page);
						c.md5s.add(md5(page));
					}
					b.chapters.add(c);
				}
				books.put(b.id, b);
			}
			posts = data.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				int colour = PALETTE[(i + 5) % PALETTE.length];
				files.put("static/post/" + (i + 1) + ".png", png(96, 50, colour, colour, String.valueOf(i + 1)));
			}
			files.put("static/avatar/default.png", png(48, 48, 0xB0BEC5, 0xB0BEC5, ""));
			JSONArray seeded = data.getJSONArray("comments");
			for (int i = 0; i < seeded.length(); i++) {
				JSONObject o = seeded.getJSONObject(i);
				comments.add(o);
				int colour = PALETTE[(i + 2) % PALETTE.length];
				String avatar = "static/avatar/" + o.getString("avatar") + ".png";
				if (!files.containsKey(avatar)) {
					files.put(avatar, png(48, 48, colour, colour, ""));
				}
			}
			String url = app.optString("url");
			if (url.length() > 0 && !url.startsWith("http")) {
				// not a real signed package: the app discards it after download
				files.put(url, "Manku stand-in update package\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException("bad catalogue " + catalogue, e);
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "manku-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(executor);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String host() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Changes the version that checkVersion announces (the app's own major version is 1). */
	public synchronized void setApp(int versionCode, String log) {
		try {
			app.put("versionCode", versionCode);
			app.put("version", versionCode + ".0");
			app.put("log", log);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			// the raw request target: URI.getRawPath() would read "//api/..." as an authority
			String target = ex.getRequestURI().toString();
			int q = target.indexOf('?');
			String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").substring(1);
			Map<String, String> p = new HashMap<String, String>();
			parse(q < 0 ? null : target.substring(q + 1), p);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
			if (path.equals("api/download")) {
				byte[] page;
				synchronized (this) {
					page = download(p);
				}
				if (page == null) {
					ex.sendResponseHeaders(404, -1);
				} else if (page.length == 0) {
					ex.sendResponseHeaders(403, -1);
				} else {
					send(ex, "application/octet-stream", page);
				}
			} else if (path.startsWith("api/")) {
				JSONObject reply;
				synchronized (this) {
					try {
						reply = api(path.substring(4), p);
					} catch (JSONException | RuntimeException e) {
						e.printStackTrace();
						reply = code("1001");
					}
				}
				if (reply == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				byte[] file;
				synchronized (this) {
					file = files.get(path);
				}
				if (file == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					// not image/*: on the JVM URL.getContent() would turn that into an ImageProducer
					send(ex, "application/octet-stream", file);
				}
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** A page's bytes, an empty array when refused (403), null when unknown (404). */
	private byte[] download(Map<String, String> p) {
		Book b = books.get(p.get("bookId"));
		Chapter c = b == null ? null : chapter(b, p.get("chapter"));
		int page = number(p.get("page"));
		if (c == null || page < 1 || page > c.pages.size()) {
			return null;
		}
		User u = users.get(p.get("userId"));
		if (c.free || (u != null && u.skey.equals(p.get("skey")) && u.owns(b, c))) {
			return c.pages.get(page - 1);
		}
		return new byte[0];
	}

	private JSONObject api(String name, Map<String, String> p) throws JSONException {
		User u = users.get(p.get("userId"));
		boolean signed = u != null && u.skey.equals(p.get("skey"));
		Book b = books.get(p.get("bookId"));
		JSONObject reply = code("1000");
		JSONArray list = new JSONArray();
		switch (name) {
		case "login":
			return login(p);
		case "user":
			return signed ? userReply(u) : code("1002");
		case "recommend":
			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = posts.getJSONObject(i);
				list.put(new JSONObject().put("avatar", host() + "static/post/" + (i + 1) + ".png")
						.put("title", post.getString("title")).put("book", post.getString("book")));
			}
			reply.put("posts", list);
			list = new JSONArray();
			for (Book each : books.values()) {
				list.put(summary(each));
			}
			return reply.put("books", list);
		case "purchased":
			if (!signed) {
				return code("1002");
			}
			for (Book each : books.values()) {
				for (Chapter c : each.chapters) {
					if (u.owns(each, c)) {
						list.put(summary(each));
						break;
					}
				}
			}
			return reply.put("books", list);
		case "bookDetail": {
			if (b == null) {
				return code("1001");
			}
			JSONObject book = summary(b);
			for (String key : new String[] { "description", "category", "download" }) {
				book.put(key, b.data.get(key));
			}
			return reply.put("book", book.put("chapters", chapters(b, u)));
		}
		case "commentList": {
			if (b == null) {
				return code("1001");
			}
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (int i = comments.size() - 1; i >= 0; i--) {
				if (comments.get(i).getString("book").equals(b.id)) {
					all.add(comments.get(i));
				}
			}
			all.sort((x, y) -> y.optString("createTime").compareTo(x.optString("createTime")));
			int rows = Math.max(1, number(p.getOrDefault("rows", "20")));
			int from = (Math.max(1, number(p.getOrDefault("page", "1"))) - 1) * rows;
			for (int i = from; i < all.size() && i < from + rows; i++) {
				JSONObject o = all.get(i);
				String avatar = o.getString("avatar");
				list.put(new JSONObject().put("author", o.getString("author"))
						.put("avatar", avatar.startsWith("http") ? avatar : host() + "static/avatar/" + avatar + ".png")
						.put("content", o.getString("content")).put("createTime", o.getString("createTime")));
			}
			return reply.put("total", all.size()).put("comments", list);
		}
		case "comment":
			if (!signed) {
				return code("1002");
			}
			if (b == null || p.get("comment") == null) {
				return code("1001");
			}
			comments.add(new JSONObject().put("book", b.id).put("author", u.nickname).put("avatar", u.avatar)
					.put("content", p.get("comment")).put("createTime", now()));
			return reply;
		case "search": {
			String keyword = strings(p.get("keywords")).isEmpty() ? "" : strings(p.get("keywords")).get(0).toLowerCase(Locale.ROOT);
			List<String> wanted = strings(p.get("category"));
			List<Book> found = new ArrayList<Book>();
			for (Book each : books.values()) {
				List<String> labels = strings(each.data.getJSONArray("category").toString());
				if ((each.data.getString("name").toLowerCase(Locale.ROOT).contains(keyword)
						|| each.data.getString("author").toLowerCase(Locale.ROOT).contains(keyword)) && labels.containsAll(wanted)) {
					found.add(each);
				}
			}
			found.sort((x, y) -> y.data.optString("updateTime").compareTo(x.data.optString("updateTime")));
			for (Book each : found) {
				list.put(summary(each));
			}
			return reply.put("books", list);
		}
		case "order":
			return order(p, signed ? u : null, b);
		case "purchase": {
			if (!signed) {
				return code("1002");
			}
			Order o = orders.get(p.get("orderId"));
			if (o == null || !o.userId.equals(u.id)) {
				return code("1001");
			}
			boolean missing = false;
			for (Chapter c : o.chapters) {
				missing |= !c.free && !u.owns(o.book, c);
			}
			if (o.paid || !missing) {
				return code("1004");
			}
			String currency = p.get("currency");
			if (!"score".equals(currency) && !"points".equals(currency)) {
				return code("1001");
			}
			if (("score".equals(currency) ? u.score : u.points) < o.cost) {
				return code("1003");
			}
			if ("score".equals(currency)) {
				u.score -= o.cost;
			} else {
				u.points -= o.cost;
			}
			for (Chapter c : o.chapters) {
				u.owned.add(o.book.id + "/" + c.no);
			}
			o.paid = true;
			return reply.put("score", u.score).put("points", u.points).put("chapters", chapters(o.book, u));
		}
		case "recharge": {
			if (!signed) {
				return code("1002");
			}
			String trade = p.get("tradeData");
			int score = number(p.get("score"));
			if (trade == null || trade.isEmpty() || score <= 0) {
				return code("1001");
			}
			if (trades.add(trade)) {
				u.score += score;
			}
			return userReply(u).put("score", u.score).put("points", u.points);
		}
		case "feedbackList": {
			String uid = p.get("userId");
			for (int i = feedback.size() - 1; i >= 0; i--) {
				if (feedback.get(i).getString("userId").equals(uid)) {
					list.put(feedback.get(i));
				}
			}
			return reply.put("feedback", list);
		}
		case "feedback":
			if (p.get("userId") == null || p.get("userId").isEmpty() || p.get("content") == null) {
				return code("1001");
			}
			feedback.add(new JSONObject().put("userId", p.get("userId")).put("createTime", now()).put("source", true)
					.put("content", p.get("content")));
			return reply;
		case "checkVersion": {
			String url = app.optString("url");
			return reply.put("app", new JSONObject().put("versionCode", app.getInt("versionCode"))
					.put("url", url.isEmpty() || url.startsWith("http") ? url : host() + url).put("log", app.optString("log"))
					.put("version", app.optString("version")).put("system", app.optString("system", "android")));
		}
		case "adPoints":
			if (!signed) {
				return code("1002");
			}
			if (p.get("adId") == null || p.get("adId").isEmpty()) {
				return code("1001");
			}
			if (rewards.add("ad\n" + u.id + "\n" + p.get("adId"))) {
				u.points += adPoints;
			}
			return reply.put("points", u.points);
		case "shareReward":
			if (!signed) {
				return code("1002");
			}
			if (b == null) {
				return code("1001");
			}
			if (!rewards.add("share\n" + u.id + "\n" + b.id + "\n" + now().substring(0, 10))) {
				return code("1003");
			}
			u.points += sharePoints;
			return reply.put("points", u.points);
		default:
			return null;
		}
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		String type = p.get("type"), account = p.get("account");
		if (type == null || type.isEmpty() || account == null || account.isEmpty()) {
			return code("1001");
		}
		User u = accounts.get(type + "\n" + account);
		if (u == null) {
			u = new User();
			u.id = "u" + nextUser++;
			u.points = firstLoginPoints;
			accounts.put(type + "\n" + account, u);
			users.put(u.id, u);
		}
		String nickname = p.get("nickname"), avatar = p.get("avatar");
		u.nickname = nickname == null || nickname.isEmpty() ? u.id : nickname;
		u.avatar = avatar != null && avatar.startsWith("http") ? avatar : "default";
		u.skey = UUID.randomUUID().toString().replace("-", "");
		return userReply(u);
	}

	private JSONObject order(Map<String, String> p, User u, Book b) throws JSONException {
		if (u == null) {
			return code("1002");
		}
		if (b == null) {
			return code("1001");
		}
		List<Chapter> wanted = new ArrayList<Chapter>();
		int cost = 0;
		String type = p.get("type");
		if ("0".equals(type)) {
			if (b.state != 1) {
				return code("1005");
			}
			for (Chapter c : b.chapters) {
				if (!c.free && !u.owns(b, c)) {
					wanted.add(c);
				}
			}
			if (wanted.isEmpty()) {
				return code("1004");
			}
			wanted = b.chapters;
			cost = b.price;
		} else if ("1".equals(type)) {
			// a single id "3" or a list's text "[3, 5, 7]"
			for (String id : p.getOrDefault("chapters", "").replace("[", "").replace("]", "").split(",")) {
				if (id.trim().isEmpty()) {
					continue;
				}
				Chapter c = chapter(b, id.trim());
				if (c == null) {
					return code("1001");
				}
				if (!c.free && !u.owns(b, c) && !wanted.contains(c)) {
					wanted.add(c);
					cost += c.price;
				}
			}
			if (wanted.isEmpty()) {
				return code("1004");
			}
		} else {
			return code("1001");
		}
		Order o = new Order();
		o.id = "o" + nextOrder++;
		o.userId = u.id;
		o.book = b;
		o.type = "0".equals(type) ? 0 : 1;
		o.chapters = wanted;
		o.cost = cost;
		orders.put(o.id, o);
		return code("1000").put("order", new JSONObject().put("orderId", o.id).put("bookId", b.id)
				.put("bookName", b.data.getString("name")).put("type", o.type).put("cost", cost))
				.put("score", u.score).put("points", u.points).put("price", cost);
	}

	private JSONObject summary(Book b) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : SUMMARY) {
			o.put(key, key.equals("avatar") ? host() + "static/cover/" + b.id + ".png" : b.data.get(key));
		}
		return o;
	}

	private JSONArray chapters(Book b, User u) throws JSONException {
		JSONArray list = new JSONArray();
		for (Chapter c : b.chapters) {
			JSONArray files = new JSONArray();
			for (int i = 0; i < c.pages.size(); i++) {
				files.put(new JSONObject().put("page", i + 1).put("size", c.pages.get(i).length).put("md5", c.md5s.get(i)).put("key", ""));
			}
			list.put(new JSONObject().put("name", c.name).put("price", c.price).put("chapter", c.no).put("free", c.free)
					.put("purchased", u != null && u.owns(b, c)).put("files", files));
		}
		return list;
	}

	private JSONObject userReply(User u) throws JSONException {
		return code("1000").put("user", new JSONObject().put("_id", u.id).put("nickname", u.nickname).put("score", u.score)
				.put("points", u.points)).put("skey", u.skey);
	}

	private static Chapter chapter(Book b, String id) {
		int no = number(id);
		return no >= 1 && no <= b.chapters.size() ? b.chapters.get(no - 1) : null;
	}

	private static JSONObject code(String code) {
		try {
			return new JSONObject().put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The strings of a JSON array text; a plain text counts as one string. */
	private static List<String> strings(String s) {
		List<String> list = new ArrayList<String>();
		if (s == null || s.trim().isEmpty()) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(s);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			list.add(s);
		}
		return list;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", x & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// 3x5 pixel digits and '-', row by row
	private static final String[] GLYPHS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };

	/** A w x h RGB PNG filled with colour, a 4 px frame in frame colour and the text (digits and '-') drawn large in the middle. */
	private static byte[] png(int w, int h, int colour, int frame, String text) {
		int stride = w * 3 + 1;
		byte[] raw = new byte[h * stride];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixel(raw, stride, x, y, x < 4 || y < 4 || x >= w - 4 || y >= h - 4 ? frame ^ 0x202020 : colour);
			}
		}
		int n = text.length();
		if (n > 0) {
			int s = Math.max(1, Math.min((w - 12) / (4 * n), (h - 12) / 6));
			int x0 = (w - (4 * n - 1) * s) / 2, y0 = (h - 5 * s) / 2;
			for (int i = 0; i < n; i++) {
				char ch = text.charAt(i);
				String glyph = ch == '-' ? "000000111000000" : GLYPHS[ch - '0'];
				for (int k = 0; k < 15; k++) {
					if (glyph.charAt(k) == '1') {
						for (int dy = 0; dy < s; dy++) {
							for (int dx = 0; dx < s; dx++) {
								pixel(raw, stride, x0 + (i * 4 + k % 3) * s + dx, y0 + k / 3 * s + dy, 0xFFFFFF);
							}
						}
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void pixel(byte[] raw, int stride, int x, int y, int rgb) {
		int i = y * stride + 1 + x * 3;
		raw[i] = (byte) (rgb >> 16);
		raw[i + 1] = (byte) (rgb >> 8);
		raw[i + 2] = (byte) rgb;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(t);
		out.writeBytes(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
