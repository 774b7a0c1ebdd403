/*
 * Stand-in for the shop side of the chat (the shop owner's client): a plain socket client of
 * the chat server for tests. It logs in with a shop's user name, sends chat messages and notices
 * to a user in the line format the app sends and reads, and reads what users send to the shop.
 */
package standin;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ChatClient implements Closeable {
	private final Socket socket;
	private final BufferedReader in;
	private final String user;

	private ChatClient(String user) throws IOException {
		this.user = user;
		socket = new Socket("127.0.0.1", StandInServer.CHAT_PORT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		line(user);
	}

	/** Connects and logs in as the given user; returns once the server counts the user online. */
	public static ChatClient login(String user) throws Exception {
		ChatClient c = new ChatClient(user);
		long end = System.currentTimeMillis() + 5000;
		while (!online(user)) {
			if (System.currentTimeMillis() > end) {
				c.close();
				throw new IOException(user + " did not come online");
			}
			Thread.sleep(20);
		}
		return c;
	}

	/** A chat message from this shop to a user: {@code otherName} and {@code shopIton} name the shop. */
	public void message(String toUser, String content, String otherName, String shopIton) throws IOException {
		send(toUser, content, "message", otherName, shopIton);
	}

	/** A notice ("level":"notify") from this shop to a user. */
	public void notice(String toUser, String content) throws IOException {
		send(toUser, content, "notify", "", "");
	}

	/** The next line sent to this client, or null when none comes within the time. */
	public JSONObject receive(long timeoutMillis) throws Exception {
		socket.setSoTimeout((int) timeoutMillis);
		try {
			String line = in.readLine();
			return line == null ? null : new JSONObject(line);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private void send(String toUser, String content, String level, String otherName, String shopIton) throws IOException {
		line(Store.obj("fromUser", user, "toUser", toUser, "content", content, "image", "", "imgName", "",
				"imgWidth", "", "imgHeight", "", "recordStr", "", "userIton", "", "shopIton", shopIton,
				"expression", "", "level", level, "sendDateStr", Store.now(), "otherName", otherName).toString());
	}

	private void line(String text) throws IOException {
		OutputStream o = socket.getOutputStream();
		o.write((text + "\n").getBytes(StandardCharsets.UTF_8));
		o.flush();
	}

	private static boolean online(String user) throws IOException {
		URL url = new URL(Store.BASE + "check_is_online?userType=shop&username=" + URLEncoder.encode(user, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try (InputStream body = conn.getInputStream()) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("true");
		} finally {
			conn.disconnect();
		}
	}
}
