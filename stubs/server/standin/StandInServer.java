/*
 * Stand-in for the servers the app talks to and that can't be had here, at the addresses
 * strings.xml names: on 127.0.0.1:8090 over HTTP the app's own backend (every
 * R.string.interface_* path, OwnBackend), the Dianping and AiBang shop-search APIs (ShopApis),
 * the image store, the agreement and rating pages and the update package (Pages); on
 * 127.0.0.1:8088 the chat server (ChatServer). What the app sends is kept in memory (Store).
 * Test-scope code: the tests and the start class run it in-process through start();
 * main runs it alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final int HTTP_PORT = 8090;
	public static final int CHAT_PORT = 8088;

	private static StandInServer running;

	/** One own-server endpoint: request parameters in, JSON object or array out. */
	interface Endpoint {
		Object answer(Map<String, String> p) throws Exception;
	}

	/** An HTTP answer. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(Object json) {
			return new Reply(200, "application/json; charset=UTF-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>"
					+ title + "</h3>" + body + "</body></html>";
			return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private Store store;
	private ShopApis shopApis;
	private Pages pages;

	/**
	 * Starts the servers once per JVM. Each Robolectric sandbox loads this class anew, so a
	 * sandbox's copy starts the one in the system class loader and hands back a handle of its own.
	 */
	public static synchronized StandInServer start() throws Exception {
		if (running == null) {
			Class<?> shared = null;
			try {
				shared = ClassLoader.getSystemClassLoader().loadClass(StandInServer.class.getName());
			} catch (ClassNotFoundException e) {
				// not on the class path of the system class loader: run here
			}
			StandInServer handle = new StandInServer();
			if (shared != null && shared != StandInServer.class) {
				shared.getMethod("start").invoke(null);
			} else {
				handle.run();
			}
			running = handle;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers: HTTP on 127.0.0.1:" + HTTP_PORT + ", chat on 127.0.0.1:" + CHAT_PORT);
	}

	private void run() throws Exception {
		store = new Store();
		store.seed();
		ChatServer chat = new ChatServer(CHAT_PORT);
		new OwnBackend(store, chat).register(endpoints);
		shopApis = new ShopApis(store);
		pages = new Pages(store);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-http");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			Endpoint e = endpoints.get(path.substring(1));
			synchronized (store) {
				if (e != null) {
					reply = Reply.json(e.answer(p));
				} else if (path.startsWith("/dianping/") || path.startsWith("/aibang/")) {
					reply = shopApis.answer(path, p);
				} else {
					reply = pages.answer(path, p);
				}
			}
			if (reply == null) {
				reply = new Reply(404, "text/plain; charset=UTF-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	/** Parameters from the query string and from a form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8), p);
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
