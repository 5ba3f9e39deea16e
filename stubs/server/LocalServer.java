// Stand-in for the app's HTTP servers, all on 127.0.0.1 (JDK HttpServer/HttpsServer, no dependencies):
// sign-in, token, buddy match, country, media upload/download, push id, Connect REST, updater, crash
// reports and static map images. Plain stand-ins: accounts come from accounts.txt, no SMS is sent (codes go
// to <state>/sms.txt), billing only knows codes marked paid by POST /test/paid, maps are one-colour PNGs.
// Run: java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED LocalServer.java [dataDir [stateDir]]
// (the add-opens lets the Connect login send its header as "Set-Cookie", which the client matches exactly).
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class LocalServer {
	static final int[] HTTP_PORTS = { 80, 3000, 5224, 5225, 5226, 7070, 8080 };
	static final int[] HTTPS_PORTS = { 443 };
	static final String PASS = "changeit";
	static Path data, state;

	static class Account {
		String number, password, callExpiry = "", textExpiry = "";
		int call, text;
		Account(String n, String p) { number = n; password = p; }
	}

	static final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by digits
	static final Map<String, String> xmppPasswords = new ConcurrentHashMap<>(); // username -> h_password
	static final Map<String, Account> sessions = new ConcurrentHashMap<>();
	static final Map<String, String> vcodes = new ConcurrentHashMap<>();
	static final Map<String, int[]> paid = new ConcurrentHashMap<>(); // code -> call, text, days
	static final Map<String, String> pushIds = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		data = Paths.get(args.length > 0 ? args[0] : "stubs/server").toAbsolutePath();
		state = args.length > 1 ? Paths.get(args[1]).toAbsolutePath() : data.resolve("run");
		Files.createDirectories(state.resolve("media"));
		for (Path f : new Path[] { data.resolve("accounts.txt"), state.resolve("accounts.txt") })
			for (String[] l : lines(f)) accounts.put(digits(l[0]), new Account(l[0], l[1]));
		for (String[] l : lines(state.resolve("xmpp.txt"))) xmppPasswords.put(l[0], l[1]);
		ExecutorService pool = Executors.newCachedThreadPool();
		for (int port : HTTP_PORTS) bind(HttpServer.create(), port, pool);
		SSLContext ssl = sslContext();
		for (int port : HTTPS_PORTS) {
			HttpsServer s = HttpsServer.create();
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			bind(s, port, pool);
		}
		log("trust store: " + state.resolve("truststore.p12") + " (needs no password)");
		log("ready");
	}

	static void bind(HttpServer s, int port, ExecutorService pool) {
		try {
			s.bind(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/", LocalServer::handle);
			s.setExecutor(pool);
			s.start();
			log("listening on 127.0.0.1:" + port + (s instanceof HttpsServer ? " (https)" : ""));
		} catch (IOException e) {
			log("port " + port + ": " + e);
		}
	}

	static SSLContext sslContext() throws Exception {
		Path ks = state.resolve("server.p12"), crt = state.resolve("server.crt"), ts = state.resolve("truststore.p12");
		Path key = state.resolve("server.key");
		// a state without server.key is older than the XMPP stand-in's TLS: its certificate names neither service
		if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(key)) {
			Files.deleteIfExists(ks);
			Files.deleteIfExists(ts);
			keytool("-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=im-service.example", "-ext",
					"SAN=dns:www.telco.example,dns:api.service.example,dns:register.api.im-service.example,"
							+ "dns:buddy.api.im-service.example,dns:media.api.im-service.example,dns:localhost,ip:127.0.0.1",
					"-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
			keytool("-exportcert", "-rfc", "-alias", "local", "-keystore", ks.toString(), "-storepass", PASS, "-file", crt.toString());
			keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE", "-importcert", "-noprompt", "-alias", "local", "-file", crt.toString(), "-keystore", ts.toString(),
					"-storetype", "PKCS12", "-storepass", PASS);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) { store.load(in, PASS.toCharArray()); }
		// the same key and certificate (server.crt) for the XMPP stand-in's TLS, which Smack checks by the CN
		Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' })
				.encodeToString(store.getKey("local", PASS.toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	// ---- dispatch

	static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			byte[] body = x.getRequestBody().readAllBytes();
			log(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI());
			if (path.equals("/api/v1/register") || path.equals("/v1/user/") || path.equals("/v1/register")) signIn(x, obj(body));
			else if (path.equals("/v1/user/token")) token(x, obj(body));
			else if (path.equals("/v1/buddy/match")) buddyMatch(x, obj(body));
			else if (path.equals("/v1/country")) country(x);
			else if (path.equals("/v1/media/upload")) upload(x, body);
			else if (path.startsWith("/v1/media/")) media(x, path.substring(10));
			else if (path.equals("/v1/gcm/register")) pushId(x, obj(body));
			else if (path.startsWith("/api/v2/users/")) connect(x, path.substring(13), body.length > 0 ? obj(body) : Map.of());
			else if (path.equals("/OTT-Crash/GetCrash")) crash(x, body);
			else if (path.equals("/maps/api/staticmap")) staticMap(x);
			else if (path.equals("/test/paid")) markPaid(x);
			else updater(x, path);
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes());
		}
		x.close();
	}

	// ---- IM sign-in, token, buddy match, country, push id

	static void signIn(HttpExchange x, Map<String, Object> b) throws Exception {
		String user = str(b, "username"), pw = str(b, "password"), hp = str(b, "h_password");
		List<Object> missing = new ArrayList<>();
		for (String k : new String[] { "username", "password", "h_password" })
			if (str(b, k).isEmpty()) missing.add(Map.of("param", k, "msg", k + " is required"));
		if (!missing.isEmpty()) {
			json(x, 400, Map.of("error", Map.of("code", "-1", "msg", "Invalid parameters", "param", missing)));
			return;
		}
		Account a = accounts.get(digits(user));
		if (a == null || !a.password.equals(pw)) {
			json(x, 401, error("-2", "Invalid mobile number or password"));
			return;
		}
		boolean existed = xmppPasswords.containsKey(user);
		if (!prosodyRegister(user, hp)) {
			json(x, 500, error("-3", "Unable to create the chat account"));
			return;
		}
		if (!hp.equals(xmppPasswords.put(user, hp))) append(state.resolve("xmpp.txt"), user + " " + hp);
		json(x, 200, existed ? Map.of("exists", true) : Map.of("success", "ok"));
	}

	static boolean prosodyRegister(String user, String password) throws Exception {
		String cmd = System.getenv("PROSODYCTL");
		String host = Objects.requireNonNullElse(System.getenv("XMPP_DOMAIN"), "im-service.example");
		if (cmd == null || cmd.isBlank()) {
			log("PROSODYCTL unset: XMPP account " + user + "@" + host + " not registered");
			return true;
		}
		List<String> c = new ArrayList<>(List.of(cmd.trim().split("\\s+")));
		c.addAll(List.of("register", user, host, password));
		Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		int rc = p.waitFor();
		log("prosodyctl register " + user + ": exit " + rc + " " + out.trim());
		return rc == 0;
	}

	static void token(HttpExchange x, Map<String, Object> b) throws Exception {
		String user = str(b, "username").replaceAll("@.*", ""), pw = str(b, "password");
		if (pw.isEmpty() || !pw.equals(xmppPasswords.get(user))) {
			json(x, 401, error(-1, "Invalid username or password"));
			return;
		}
		String t = newId();
		append(tokensFile(), t + " " + user);
		json(x, 200, Map.of("token", t));
	}

	static Path tokensFile() {
		String f = System.getenv("HEYU_TOKENS");
		return f != null ? Paths.get(f) : state.resolve("tokens.txt");
	}

	/** The user a token was issued to (by this server or anything else writing the tokens file), or null. */
	static String tokenUser(String t) throws IOException {
		if (t != null && !t.isEmpty())
			for (String[] l : lines(tokensFile())) if (l[0].equals(t)) return l[1];
		return null;
	}

	static void buddyMatch(HttpExchange x, Map<String, Object> b) throws Exception {
		String t = x.getRequestHeaders().getFirst("X-YAP-TOKEN");
		String user = tokenUser(t);
		if (user == null) {
			json(x, 200, error(t == null || t.isEmpty() ? -4 : -3, t == null || t.isEmpty() ? "Token is missing" : "Token is invalid"));
			return;
		}
		Map<String, Object> matches = new LinkedHashMap<>();
		for (Object o : (List<?>) b.getOrDefault("address_book", List.of())) {
			Map<?, ?> c = (Map<?, ?>) o;
			Account a = accounts.get(digits(String.valueOf(c.get("msisdn"))));
			if (a != null && !a.number.equals(user)
					&& matches.putIfAbsent(a.number, Map.of("username", a.number, "display_name", String.valueOf(c.get("name")))) == null)
				append(state.resolve("buddies.txt"), user + " " + a.number); // both-way roster items on the XMPP server
		}
		json(x, 200, Map.of("success", "ok", "total_matches", matches.size(), "matches", new ArrayList<>(matches.values())));
	}

	static void country(HttpExchange x) throws IOException {
		String addr = x.getRemoteAddress().getAddress().getHostAddress(), cc = "";
		for (String[] l : lines(data.resolve("geo.txt")))
			if (addr.startsWith(l[0])) { cc = l[1]; break; }
		send(x, 200, "text/plain", cc.getBytes());
	}

	static void pushId(HttpExchange x, Map<String, Object> b) throws Exception {
		if (tokenUser(x.getRequestHeaders().getFirst("X-YAP-TOKEN")) == null) {
			json(x, 200, Map.of("status", 401, "msg", "Token is invalid"));
			return;
		}
		String id = str(b, "identity") + " " + str(b, "appname");
		if (!Boolean.FALSE.equals(b.get("replace")) || !pushIds.containsKey(id))
			pushIds.put(id, str(b, "device_id") + " " + str(b, "reg_id"));
		List<String> out = new ArrayList<>();
		pushIds.forEach((k, v) -> out.add(k + " " + v));
		Files.write(state.resolve("push.txt"), out);
		json(x, 200, Map.of("status", 200));
	}

	// ---- media

	static void upload(HttpExchange x, byte[] body) throws Exception {
		String auth = x.getRequestHeaders().getFirst("Authorization"), user = "", pw = "";
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			user = up[0].replaceAll("@.*", "");
			pw = up.length > 1 ? up[1] : "";
		}
		if (pw.isEmpty() || !pw.equals(xmppPasswords.get(user))) {
			json(x, 401, error(-1, "Invalid username or password"));
			return;
		}
		String id = newId(), type = x.getRequestHeaders().getFirst("Content-Type");
		Files.write(state.resolve("media").resolve(id), body);
		Files.writeString(state.resolve("media").resolve(id + ".type"), type == null ? "application/octet-stream" : type);
		send(x, 200, "text/plain", ("http://" + x.getRequestHeaders().getFirst("Host") + "/v1/media/" + id).getBytes(StandardCharsets.UTF_8));
	}

	static void media(HttpExchange x, String id) throws IOException {
		Path f = state.resolve("media").resolve(id);
		if (!id.matches("[0-9a-f]+") || !Files.exists(f)) send(x, 404, "text/plain", "not found".getBytes());
		else send(x, 200, Files.readString(state.resolve("media").resolve(id + ".type")), Files.readAllBytes(f));
	}

	// ---- Connect REST

	static void connect(HttpExchange x, String op, Map<String, Object> b) throws Exception {
		Account a = accounts.get(digits(str(b, "fet_no")));
		switch (op) {
		case "/login":
			// one account: the Connect login takes the chat login's credential as well as the account password
			if (a == null || !a.password.equals(str(b, "password")) && !str(b, "password").equals(xmppPasswords.get(a.number))) {
				json(x, 200, Map.of("code", "-log01", "msg", "Invalid mobile number or password"));
				return;
			}
			String sid = newId();
			sessions.put(sid, a);
			setCookie(x, "connect_sid=" + sid);
			json(x, 200, profile(a, "log01", "Login successful"));
			return;
		case "/verify/min": {
			String n = str(b, "fet_no");
			if (!n.matches("\\+?\\d{10,15}")) {
				json(x, 200, Map.of("code", "-ver01", "msg", "Invalid mobile number"));
				return;
			}
			String code = String.format("%06d", random.nextInt(1000000));
			vcodes.put(digits(n), code);
			append(state.resolve("sms.txt"), n + " " + code);
			log("verification code for " + n + ": " + code);
			json(x, 200, Map.of("code", "ver01", "msg", "Verification code sent", "exist", a != null));
			return;
		}
		case "/register":
		case "/reset/password": {
			boolean reg = op.equals("/register");
			String p = reg ? "-reg0" : "-res0", n = str(b, "fet_no"), pw = str(b, "password"), vc = str(b, "vcode");
			String[] fail = !n.matches("\\+?\\d{10,15}") ? new String[] { "1", "Invalid mobile number" }
					: vc.isEmpty() ? new String[] { "2", "Invalid verification code" }
					: pw.isEmpty() ? new String[] { "3", "Invalid password" }
					: !vc.equals(vcodes.get(digits(n))) ? new String[] { "4", "Verification code mismatch" }
					: reg && a != null ? new String[] { "5", "Mobile number already registered" }
					: !reg && a == null ? new String[] { "5", "Mobile number not registered" } : null;
			if (fail != null) {
				json(x, 200, Map.of("code", p + fail[0], "msg", fail[1]));
				return;
			}
			vcodes.remove(digits(n));
			if (reg) accounts.put(digits(n), a = new Account("+" + digits(n), pw));
			else a.password = pw;
			append(state.resolve("accounts.txt"), a.number + " " + pw);
			json(x, 200, profile(a, reg ? "reg01" : "res01", reg ? "Registration successful" : "Password changed"));
			return;
		}
		case "/topup":
		case "/bucket": {
			boolean top = op.equals("/topup");
			Account s = session(x);
			if (s == null) {
				json(x, 200, Map.of("code", top ? "-top01" : "-bucs01", "msg", "Session expired"));
				return;
			}
			if (!top) {
				json(x, 200, Map.of("code", "bucs01", "msg", "OK", "balance", balance(s)));
				return;
			}
			int[] v = paid.remove(str(b, "pin"));
			if (v == null) {
				json(x, 200, Map.of("code", "-top02", "msg", "Invalid PIN"));
				return;
			}
			String exp = LocalDate.now().plusDays(v[2]).toString();
			synchronized (s) {
				s.call += v[0];
				s.text += v[1];
				s.callExpiry = s.textExpiry = exp;
			}
			json(x, 200, Map.of("code", "top01", "msg", "Top-up successful", "balance", balance(s),
					"delta", Map.of("call_alloc", "" + v[0], "text_alloc", "" + v[1])));
			return;
		}
		default:
			send(x, 404, "text/plain", "not found".getBytes());
		}
	}

	static Account session(HttpExchange x) {
		String c = x.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("connect_sid=([^;\\s]+)").matcher(c == null ? "" : c);
		return m.find() ? sessions.get(m.group(1)) : null;
	}

	/** Sends the header with the exact name "Set-Cookie"; HttpServer would otherwise write "Set-cookie". */
	@SuppressWarnings("unchecked")
	static void setCookie(HttpExchange x, String v) {
		try {
			java.lang.reflect.Field f = Headers.class.getDeclaredField("map");
			f.setAccessible(true);
			((Map<String, List<String>>) f.get(x.getResponseHeaders())).put("Set-Cookie", List.of(v));
		} catch (Exception e) {
			log("Set-Cookie sent as Set-cookie (run with --add-opens): " + e);
			x.getResponseHeaders().add("Set-Cookie", v);
		}
	}

	static Map<String, Object> balance(Account a) {
		synchronized (a) {
			return Map.of("fet_no", a.number, "connect_min", a.number, "nvs_credential", xmppPasswords.getOrDefault(a.number, a.password),
					"call_alloc", "" + a.call, "call_expiry", a.callExpiry, "text_alloc", "" + a.text, "text_expiry", a.textExpiry);
		}
	}

	static Map<String, Object> profile(Account a, String code, String msg) {
		Map<String, Object> m = new LinkedHashMap<>(balance(a));
		m.put("code", code);
		m.put("msg", msg);
		return m;
	}

	static void markPaid(HttpExchange x) throws IOException {
		Map<String, String> q = query(x);
		String code = q.getOrDefault("code", "");
		if (code.isEmpty()) {
			json(x, 400, error(-1, "code is required"));
			return;
		}
		paid.put(code, new int[] { Integer.parseInt(q.getOrDefault("call", "0")), Integer.parseInt(q.getOrDefault("text", "0")),
				Integer.parseInt(q.getOrDefault("days", "30")) });
		json(x, 200, Map.of("code", code, "paid", true));
	}

	// ---- crash reports, maps, updater

	static void crash(HttpExchange x, byte[] body) throws IOException {
		append(state.resolve("crashes.txt"), "----- " + new Date() + " " + x.getRequestHeaders().getFirst("Content-Type")
				+ "\n" + new String(body, StandardCharsets.UTF_8));
		send(x, 200, "text/plain", new byte[0]);
	}

	static void staticMap(HttpExchange x) throws IOException {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(query(x).getOrDefault("size", ""));
		if (!m.matches()) {
			send(x, 400, "text/plain", "size=WxH is required".getBytes());
			return;
		}
		int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE5E3DF));
		g.fillRect(0, 0, w, h);
		if (query(x).containsKey("markers")) {
			g.setColor(Color.RED);
			g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(x, 200, "image/png", out.toByteArray());
	}

	/** /<package>/<sdk>/updates.xml is updates/<package>/updates.xml, with each served file's size and MD5 added; other paths are files under updates/. */
	static void updater(HttpExchange x, String path) throws Exception {
		Path root = data.resolve("updates");
		Matcher list = Pattern.compile("/([^/]+)/[^/]+/updates.xml").matcher(path);
		Path f = (list.matches() ? root.resolve(list.group(1)).resolve("updates.xml") : root.resolve(path.substring(1))).normalize();
		if (!f.startsWith(root) || !Files.isRegularFile(f)) {
			send(x, 404, "text/plain", "not found".getBytes());
			return;
		}
		if (!list.matches()) {
			send(x, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
			return;
		}
		Matcher u = Pattern.compile("<url>\\s*https?://[^/<]+/([^<]*?)\\s*</url>").matcher(Files.readString(f));
		StringBuilder sb = new StringBuilder();
		while (u.find()) {
			Path file = root.resolve(u.group(1)).normalize();
			String add = "";
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] bytes = Files.readAllBytes(file);
				add = "<filesize>" + bytes.length + "</filesize><checksum>"
						+ String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "</checksum>";
			}
			u.appendReplacement(sb, Matcher.quoteReplacement(u.group() + add));
		}
		u.appendTail(sb);
		send(x, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers

	static void log(String s) {
		System.out.println("[LocalServer] " + s);
	}

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The digits of a mobile number, with a national leading 0 read as the Philippines' 63. */
	static String digits(String n) {
		String d = n.replaceAll("\\D", "");
		return d.startsWith("0") ? "63" + d.substring(1) : d;
	}

	/** Non-blank, non-comment lines of a data file, split on whitespace (missing file: none). */
	static List<String[]> lines(Path f) throws IOException {
		List<String[]> out = new ArrayList<>();
		if (Files.exists(f))
			for (String l : Files.readAllLines(f))
				if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim().split("\\s+", 2));
		return out;
	}

	static synchronized void append(Path f, String line) throws IOException {
		Files.writeString(f, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	static Map<String, Object> error(Object code, String msg) {
		return Map.of("error", Map.of("code", code, "msg", msg));
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) x.getResponseBody().write(body);
	}

	static void json(HttpExchange x, int status, Object o) throws IOException {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		send(x, status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void write(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object e : (List<?>) o) {
				sb.append(sep);
				write(sb, e);
				sep = ",";
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray())
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			sb.append('"');
		} else sb.append(o);
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(byte[] body) {
		Object o = new Json(new String(body, StandardCharsets.UTF_8)).value();
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
	}

	/** A small JSON reader: objects, arrays, strings, numbers, true/false/null. */
	static class Json {
		final String s;
		int i;
		Json(String s) { this.s = s; }

		Object value() {
			skip();
			if (i >= s.length()) return null;
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String k = (String) value();
					skip();
					i++; // ':'
					m.put(k, value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					l.add(value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
						else d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
					}
					sb.append(d);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(start, i);
			return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null
					: w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
