// Stand-in for the taxi company's backend (its PHP endpoints under /mobil_app/ and the drivers'
// map feed), which cannot be had here: a small HTTP and HTTPS server with an in-memory store of
// users, orders, a taxi fleet and a table of addresses. Every answer is worked out from what it is
// sent and what it holds. PINs and passwords that would go out by SMS or e-mail are printed to its log,
// and so are the ratings that users send.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Backend {

	static final Charset LATIN2 = Charset.forName("ISO-8859-2");
	static final double AIRPORT_LAT = 47.4348252, AIRPORT_LNG = 19.2577919;

	static class User {
		String id, name, email, pass, phone, regDate, pin, pushId;
		boolean activated;
	}

	static class Taxi {
		final String phone, plate, type, color, driver;
		double lat, lng;
		Order order;

		Taxi(String phone, String plate, String type, String color, String driver, double lat, double lng) {
			this.phone = phone;
			this.plate = plate;
			this.type = type;
			this.color = color;
			this.driver = driver;
			this.lat = lat;
			this.lng = lng;
		}
	}

	static class Order {
		String id, userId, state = "open"; // open, taken, closed, cancelled
		Map<String, String> fields = new HashMap<String, String>();
		Taxi taxi;
		boolean deleted;
		Integer rate;
		String comment;
	}

	/** Address, latitude, longitude; the first seven are in Budapest. */
	static final Object[][] ADDRESSES = {
			{ "Andrássy út 1, Budapest", 47.4990, 19.0560 }, { "Andrássy út 60, Budapest", 47.5065, 19.0655 },
			{ "Váci utca 10, Budapest", 47.4946, 19.0525 }, { "Kossuth Lajos tér 1, Budapest", 47.5070, 19.0456 },
			{ "Deák Ferenc tér 3, Budapest", 47.4977, 19.0546 }, { "Bartók Béla út 20, Budapest", 47.4810, 19.0520 },
			{ "Üllői út 100, Budapest", 47.4780, 19.0920 }, { "Piac utca 20, Debrecen", 47.5296, 21.6253 },
			{ "Széchenyi tér 1, Szeged", 46.2546, 20.1486 } };
	static final int BUDAPEST = 7;

	/** The user manual's pages, by name. */
	static final Map<String, String> MANUAL = Map.of(
			"hu-new.html", "<html><body><h1>iTaxiku</h1><p>Használati útmutató</p></body></html>",
			"en-new.html", "<html><body><h1>iTaxiku</h1><p>User manual</p></body></html>");

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final List<Taxi> fleet = new ArrayList<Taxi>();
	final SecureRandom random = new SecureRandom();
	int nextUser = 100, nextOrder = 5000;

	Backend() {
		fleet.add(new Taxi("06301111111", "ABC-123", "Skoda Octavia", "fehér", "Kovács Péter", 47.5010, 19.0400));
		fleet.add(new Taxi("06302222222", "DEF-456", "Toyota Prius", "fekete", "Nagy Anna", 47.4900, 19.0700));
		fleet.add(new Taxi("06303333333", "GHI-789", "Ford Mondeo", "ezüst", "Szabó Gábor", 47.5150, 19.0600));
		fleet.add(new Taxi("06304444444", "JKL-012", "Opel Astra", "kék", "Tóth Eszter", 47.4700, 19.0400));
		fleet.add(new Taxi("06305555555", "MNO-345", "Kia Ceed", "piros", "Varga László", 47.5000, 19.1000));
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		start(80, 443);
		System.out.println("Backend stand-in listening");
	}

	/**
	 * Starts the server on the plain port and, with the key that javax.net.ssl.keyStore names, on
	 * the TLS port; false when a port is already taken.
	 */
	public static synchronized boolean start(int port, int tlsPort) throws IOException, GeneralSecurityException {
		HttpServer server;
		HttpsServer tls;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		} catch (java.net.BindException e) {
			return false;
		}
		tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		final Backend backend = new Backend();
		server.createContext("/", exchange -> backend.handle(exchange));
		tls.createContext("/", exchange -> backend.handle(exchange));
		server.start();
		tls.start();
		return true;
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		// URLs are encoded in UTF-8 (Uri.encode); form bodies in the charset that their Content-Type
		// names, ISO-8859-1 when it names none (UrlEncodedFormEntity's default).
		parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=([^;]+).*", "$1").trim()) : StandardCharsets.ISO_8859_1;
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, p);
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		String answer;
		synchronized (this) {
			// The API answers over TLS only; plain HTTP serves what the taxi-service host serves: the
			// manual and the drivers' map feed.
			answer = path.startsWith("/manual/") ? MANUAL.get(name)
					: exchange instanceof HttpsExchange || name.equals("gethiddendriverspositions") ? answer(name, p) : null;
		}
		// A manual page that does not exist, or the API over plain HTTP, is not found.
		int status = answer == null ? 404 : 200;
		byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/manual/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void parse(String query, Charset charset, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
	}

	String answer(String name, Map<String, String> p) {
		User user = users.get(p.getOrDefault("user_id", p.getOrDefault("id", p.get("uid"))));
		Order order = orders.get(p.get("order_id"));
		switch (name) {
		case "userreg": {
			if (blank(p.get("email")) || blank(p.get("pass")) || blank(p.get("name")))
				return "0";
			if (byEmail(p.get("email")) != null)
				return "999999999999999";
			User u = new User();
			u.id = String.valueOf(nextUser++);
			u.name = p.get("name");
			u.email = p.get("email");
			u.pass = p.get("pass");
			u.phone = p.get("phone");
			u.pushId = p.get("pushid");
			u.regDate = LocalDate.now().toString();
			users.put(u.id, u);
			System.out.println("Registered user " + u.id + " with push id " + u.pushId);
			sendPin(u);
			return u.id;
		}
		case "validation":
			if (user == null || user.pin == null || !user.pin.equals(p.get("pincode")))
				return "0";
			user.activated = true;
			return "1";
		case "getcode":
			if (user == null)
				return "0";
			sendPin(user);
			return "1";
		case "userlogin": {
			User u = byEmail(p.get("email"));
			if (u == null || !u.pass.equals(p.get("pass")))
				return "0#0";
			return u.id + "#" + (u.activated ? "1" : "0");
		}
		case "usernewpassword": {
			User u = byEmail(p.get("email"));
			if (u == null)
				return "0";
			String pass = Integer.toString(100000 + random.nextInt(900000), 36);
			u.pass = md5(pass);
			System.out.println("E-mail to " + u.email + ": new password " + pass);
			return "1";
		}
		case "getuserprofil": {
			User u = byEmail(p.get("email"));
			if (u == null || !u.pass.equals(p.get("pass")))
				return "false";
			return "{\"profil\":{\"id\":\"" + u.id + "\",\"name\":" + q(u.name) + ",\"email\":" + q(u.email) + ",\"password\":" + q(u.pass)
					+ ",\"reg_date\":\"" + u.regDate + "\",\"phone\":" + q(u.phone) + "}}";
		}
		case "saveprofile":
			if (user == null)
				return "0";
			if (p.containsKey("email") && byEmail(p.get("email")) != null && byEmail(p.get("email")) != user)
				return "0";
			if (p.containsKey("name"))
				user.name = new String(Base64.getMimeDecoder().decode(p.get("name")), LATIN2);
			if (p.containsKey("email"))
				user.email = p.get("email");
			if (p.containsKey("phone"))
				user.phone = p.get("phone");
			if (p.containsKey("pass"))
				user.pass = p.get("pass");
			return "1";
		case "order_dev": {
			if (user == null)
				return "0";
			Order o = new Order();
			o.id = String.valueOf(nextOrder++);
			o.userId = user.id;
			o.fields.putAll(p);
			for (String key : new String[] { "address", "t_address_from_airport", "t_arrival_airport", "t_departures_airport" })
				if (p.containsKey(key))
					o.fields.put(key, new String(Base64.getMimeDecoder().decode(p.get(key)), LATIN2));
			orders.put(o.id, o);
			return o.id;
		}
		case "chkorder": {
			if (order == null || order.state.equals("cancelled") || order.state.equals("closed"))
				return "{\"success\":\"0\"}";
			if (order.taxi == null) {
				for (Taxi t : fleet)
					if (t.order == null) {
						t.order = order;
						order.taxi = t;
						order.state = "taken";
						break;
					}
				if (order.taxi == null)
					return "{\"success\":\"0\"}";
			}
			Taxi t = order.taxi;
			return "{\"success\":\"1\",\"taxi\":{\"telefon\":" + q(t.phone) + ",\"rendszam\":" + q(t.plate) + ",\"auto_tipus\":" + q(t.type)
					+ "},\"orderid\":\"" + order.id + "\",\"drivername\":" + q(t.driver) + "}";
		}
		case "getdriverdistance": {
			if (order == null || order.taxi == null || !order.state.equals("taken"))
				return "0";
			// Each question finds the taxi a third of the way closer to the pick-up.
			double lat = num(order.fields.get("lat")), lng = num(order.fields.get("lng"));
			Taxi taxi = order.taxi;
			taxi.lat += (lat - taxi.lat) / 3;
			taxi.lng += (lng - taxi.lng) / 3;
			return "{\"distance\":{\"meters\":\"" + Math.round(meters(taxi.lat, taxi.lng, lat, lng)) + "\"}}";
		}
		case "ordercancelafterorder":
		case "ordercancelfromunder":
		case "closeorder":
			if (order == null || order.state.equals("cancelled") || order.state.equals("closed"))
				return "0";
			order.state = name.equals("closeorder") ? "closed" : "cancelled";
			if (order.taxi != null)
				order.taxi.order = null;
			return "1";
		case "rate":
			if (order == null || blank(p.get("rate")))
				return "0";
			order.rate = Integer.valueOf(p.get("rate").replaceAll("\\..*", ""));
			order.comment = p.get("desc");
			System.out.println("Rating of order " + order.id + ": " + order.rate + " stars, comment: " + order.comment);
			order.state = "closed";
			if (order.taxi != null)
				order.taxi.order = null;
			return "1";
		case "deleteorderitem":
			if (order == null || user == null || !order.userId.equals(user.id) || order.deleted)
				return "0";
			order.deleted = true;
			return "1";
		case "getfee": {
			Object[] a = find(p.get("address"), ADDRESSES.length);
			if (a == null)
				return "0";
			double km = meters((Double) a[1], (Double) a[2], AIRPORT_LAT, AIRPORT_LNG) / 1000;
			long huf = Math.round(1000 + 300 * km);
			return "h".equals(p.get("v")) ? String.valueOf(huf) : String.valueOf(Math.round(huf / 400.0));
		}
		case "getaddress": {
			double lat, lng;
			try {
				lat = Double.parseDouble(p.get("lat"));
				lng = Double.parseDouble(p.get("lng"));
			} catch (RuntimeException e) {
				// With no position the app sends no numbers, and there is no address.
				return "{\"address\":\"\"}";
			}
			Object[] best = ADDRESSES[0];
			for (Object[] a : ADDRESSES)
				if (meters(lat, lng, (Double) a[1], (Double) a[2]) < meters(lat, lng, (Double) best[1], (Double) best[2]))
					best = a;
			return "{\"address\":" + q((String) best[0]) + "}";
		}
		case "getaddresscordinate": {
			Object[] a = find(p.get("address"), ADDRESSES.length);
			return a == null ? "{\"cordinate\":{\"lat\":\"null\",\"lng\":\"null\"}}"
					: "{\"cordinate\":{\"lat\":\"" + a[1] + "\",\"lng\":\"" + a[2] + "\"}}";
		}
		case "addresscount":
		case "addresscount_hungary": {
			List<String> found = matches(p.get("address_temp"), name.equals("addresscount") ? BUDAPEST : ADDRESSES.length);
			// The whole country's search offers the addresses of the city asked: Budapest, or the rest ("Vidék").
			if (name.equals("addresscount_hungary"))
				found.removeIf(a -> a.endsWith(", Budapest") != "Budapest".equals(p.get("city")));
			StringBuilder list = new StringBuilder();
			for (String a : found)
				list.append(list.length() == 0 ? "" : ",").append(q(a));
			return "{\"result\":{\"count\":\"" + found.size() + "\",\"addresses\":[" + list + "]}}";
		}
		case "getpreorder":
		case "getnormalorder": {
			StringBuilder list = new StringBuilder();
			for (Order o : orders.values()) {
				boolean pre = "1".equals(o.fields.get("preorder"));
				if (user == null || !o.userId.equals(user.id) || o.deleted || (name.equals("getpreorder") && (!pre || !o.state.equals("open") && !o.state.equals("taken"))))
					continue;
				list.append(list.length() == 0 ? "" : ",").append(json(o));
			}
			return "{\"" + (name.equals("getpreorder") ? "preorders" : "orders") + "\":[" + list + "]}";
		}
		case "userposition":
			if (user == null)
				return "0";
			System.out.println("Position of user " + user.id + ": " + p.get("lat") + "," + p.get("lng"));
			return "1";
		case "gethiddendriverspositions": {
			StringBuilder list = new StringBuilder();
			for (Taxi taxi : fleet)
				list.append(list.length() == 0 ? "" : ",").append("{\"lat\":\"" + taxi.lat + "\",\"lon\":\"" + taxi.lng + "\"}");
			return "{\"taxis\":[" + list + "]}";
		}
		default:
			return "0";
		}
	}

	String json(Order o) {
		Taxi t = o.taxi;
		String[][] f = { { "id", o.id }, { "user_id", o.userId }, { "address", o.fields.get("address") }, { "lat", o.fields.get("lat") },
				{ "lng", o.fields.get("lng") }, { "odate", o.fields.get("odate") }, { "otime", o.fields.get("otime") }, { "closed", t == null ? "0" : "1" },
				{ "savedate", o.fields.get("odate") }, { "passenger", o.fields.get("passanger") }, { "aircond", o.fields.get("aircond") },
				{ "wagon", o.fields.get("wagon") }, { "ring", o.fields.get("ring") }, { "pay_mode", o.fields.get("pay_mode") },
				{ "itaxi_azonosito", t == null ? "" : String.valueOf(fleet.indexOf(t) + 1) }, { "rendszam", t == null ? "" : t.plate },
				{ "auto_tipus", t == null ? "" : t.type }, { "auto_szin", t == null ? "" : t.color }, { "nev", t == null ? "" : t.driver },
				{ "tphone", t == null ? "" : t.phone }, { "t_address_from_airport", o.fields.get("t_address_from_airport") },
				{ "t_arrival_datetime", o.fields.get("t_arrival_datetime") }, { "t_aircraft_number", o.fields.get("t_aircraft_number") },
				{ "t_arrival_airport", o.fields.get("t_arrival_airport") }, { "t_departures_airport", o.fields.get("t_departures_airport") },
				{ "t_baggage", o.fields.get("t_baggage") }, { "t_table_text", o.fields.get("t_table_text") }, { "t_type", o.fields.get("t_type") },
				{ "preorder", o.fields.getOrDefault("preorder", "0") }, { "lemondott", o.state.equals("cancelled") ? "1" : "0" } };
		StringBuilder s = new StringBuilder("{");
		for (String[] kv : f)
			s.append(q(kv[0])).append(':').append(q(kv[1] == null ? "" : kv[1])).append(',');
		return s.append("\"is_airport_order\":").append(o.fields.getOrDefault("is_airport_order", "0")).append('}').toString();
	}

	void sendPin(User u) {
		u.pin = String.valueOf(1000 + random.nextInt(9000));
		System.out.println("SMS to " + u.phone + ": activation PIN " + u.pin);
	}

	User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email == null ? "" : email))
				return u;
		return null;
	}

	/** The addresses among the first n that hold every word of the query, case ignored. */
	static List<String> matches(String query, int n) {
		List<String> found = new ArrayList<String>();
		if (blank(query))
			return found;
		String[] words = query.toLowerCase(Locale.ROOT).replace(",", " ").trim().split("\\s+");
		for (int i = 0; i < n; i++) {
			String a = ((String) ADDRESSES[i][0]).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words)
				all &= a.contains(w);
			if (all)
				found.add((String) ADDRESSES[i][0]);
		}
		return found;
	}

	static Object[] find(String query, int n) {
		List<String> found = matches(query, n);
		for (Object[] a : ADDRESSES)
			if (!found.isEmpty() && a[0].equals(found.get(0)))
				return a;
		return null;
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(h));
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String q(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
