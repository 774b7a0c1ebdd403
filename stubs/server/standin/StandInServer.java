/*
 * Stand-in for the servers the app talks to and that can't be had here: the app's own backend
 * (HTTP, every R.string.interface_* path under interface_url). It keeps what the app writes
 * (users, ...) in memory and answers from that and from its seed data. Test-scope code: the
 * tests and the start class run it in-process on 127.0.0.1, at the addresses strings.xml names.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final int HTTP_PORT = 8090;

	private static StandInServer running;

	/** One own-server endpoint: request parameters in, response body out. */
	interface Endpoint {
		Object answer(Map<String, String> p) throws Exception;
	}

	final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	/** Users by login name. */
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private HttpServer http;
	private int nextId = 1;

	/** Starts the servers once per JVM and returns them. */
	public static synchronized StandInServer start() throws Exception {
		if (running == null) {
			StandInServer s = new StandInServer();
			s.seed();
			s.routes();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
			s.http.setExecutor(Executors.newCachedThreadPool());
			s.http.createContext("/", s::handle);
			s.http.start();
			running = s;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers on 127.0.0.1:" + HTTP_PORT);
	}

	synchronized int newId() {
		return nextId++;
	}

	private void seed() throws Exception {
		addUser("user@example.com", "123456", "小明", "13800138000");
	}

	synchronized JSONObject addUser(String name, String pwd, String nick, String mobile) throws Exception {
		JSONObject u = new JSONObject();
		u.put("id", newId());
		u.put("userName", name);
		u.put("userPwd", pwd);
		u.put("otherName", nick);
		u.put("mobileTelephone", mobile);
		u.put("userImg", "user.png");
		u.put("userAddress", "");
		u.put("userLevelScore", "0");
		users.put(name, u);
		return u;
	}

	private static JSONObject flag(boolean b) throws Exception {
		return new JSONObject().put("flag", b);
	}

	private void routes() {
		endpoints.put("login", p -> {
			JSONObject u = users.get(p.get("username"));
			if (u == null || !u.getString("userPwd").equals(p.get("userPwd"))) {
				return flag(false);
			}
			JSONObject back = new JSONObject(u.toString());
			back.remove("userPwd");
			return back;
		});
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath().substring(1);
			Endpoint e = endpoints.get(path);
			if (e == null) {
				status = 404;
				body = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=UTF-8";
			} else {
				Object back;
				synchronized (this) {
					back = e.answer(p);
				}
				body = String.valueOf(back).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Parameters from the query string and from a form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(buf.toByteArray(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}
}
