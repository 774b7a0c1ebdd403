/*
 * Stand-in for the chat server (TCP, one JSON object per line) that the app's MyService,
 * ChatActivity and ProductDetailActivity talk to. The first line a client sends is its user
 * name; every later JSON line goes to the user named in its "toUser" (a shop side is just
 * another client logged in with the shop's user name). A line for a user who is not connected
 * is kept and handed over when that user logs in.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class ChatServer {
	/** A message split over several lines (line-broken Base64) is joined up to this size. */
	static final int MAX_MESSAGE = 16 * 1024 * 1024;

	private final ServerSocket server;
	private final Map<String, Client> online = new HashMap<String, Client>();
	private final Map<String, List<String>> offline = new HashMap<String, List<String>>();

	ChatServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					new Client(server.accept()).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "chat-accept");
		accept.setDaemon(true);
		accept.start();
	}

	synchronized boolean isOnline(String user) {
		return online.containsKey(user);
	}

	private synchronized void login(Client c) {
		// one connection per user: a new login ends the user's older connection
		Client old = online.put(c.user, c);
		if (old != null) {
			old.open = false;
			try {
				old.socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		List<String> kept = offline.remove(c.user);
		if (kept != null) {
			c.out.addAll(kept);
		}
	}

	private synchronized void logout(Client c) {
		if (online.get(c.user) == c) {
			online.remove(c.user);
		}
		List<String> unsent = new ArrayList<String>();
		c.out.drainTo(unsent);
		if (!unsent.isEmpty()) {
			offline.computeIfAbsent(c.user, k -> new ArrayList<String>()).addAll(unsent);
		}
	}

	private synchronized void route(String toUser, String line) {
		Client c = online.get(toUser);
		if (c != null) {
			c.out.add(line);
		} else {
			offline.computeIfAbsent(toUser, k -> new ArrayList<String>()).add(line);
		}
	}

	private class Client {
		final Socket socket;
		final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
		volatile boolean open = true;
		String user;

		Client(Socket socket) {
			this.socket = socket;
		}

		void start() {
			Thread reader = new Thread(this::read, "chat-read");
			reader.setDaemon(true);
			reader.start();
		}

		private void read() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String name = in.readLine();
				if (name == null || name.trim().isEmpty()) {
					return;
				}
				user = name.trim();
				Thread writer = new Thread(this::write, "chat-write-" + user);
				writer.setDaemon(true);
				writer.start();
				login(this);
				StringBuilder pending = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					pending.append(line.trim());
					if (pending.length() == 0) {
						continue;
					}
					JSONObject msg;
					try {
						msg = new JSONObject(pending.toString());
					} catch (JSONException notYet) {
						if (pending.charAt(0) != '{' || pending.length() > MAX_MESSAGE) {
							pending.setLength(0);
						}
						continue;
					}
					pending.setLength(0);
					String to = msg.optString("toUser", "");
					if (!to.isEmpty()) {
						route(to, msg.toString());
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				open = false;
				if (user != null) {
					logout(this);
				}
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		private void write() {
			try {
				OutputStream o = socket.getOutputStream();
				while (open) {
					String line = out.poll(200, TimeUnit.MILLISECONDS);
					if (line == null) {
						continue;
					}
					o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					o.flush();
				}
			} catch (IOException | InterruptedException e) {
				open = false;
			}
		}
	}
}
