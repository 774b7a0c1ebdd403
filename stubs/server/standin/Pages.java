/*
 * Stand-in for the files the servers hand out: the image store (plain placeholder PNGs, one
 * solid shape each, drawn at start-up for every image name the Store hands out: orange circles
 * are shop logos, green rectangles shop photos, teal and red rounded ones product covers and
 * photos, blue circles user avatars, red and purple rectangles Dianping and AiBang photos, grey
 * the app's own "no picture"), the user agreement and app rating pages, and the update package.
 */
package standin;

import static standin.OwnBackend.get;
import static standin.OwnBackend.toInt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Pages {
	private final Store db;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Pages(Store db) throws IOException {
		this.db = db;
		for (Map.Entry<String, String[]> image : db.images.entrySet()) {
			files.put(image.getKey(), draw(image.getKey(), image.getValue()[0], image.getValue()[1]));
		}
		files.put("download/MapShopUser.apk", apk());
	}

	/** Answers an image, page or download path; null for an unknown path. */
	StandInServer.Reply answer(String path, Map<String, String> p) {
		if (path.equals("/agreement")) {
			return StandInServer.Reply.html("用户协议", "<p>欢迎使用附近找店。注册即表示你同意以下条款：</p>"
					+ "<ol><li>请使用真实有效的邮箱注册，并妥善保管密码。</li>"
					+ "<li>发表的评价应真实客观，不得含有违法或侵权内容。</li>"
					+ "<li>商家信息由商家及合作平台提供，仅供参考。</li>"
					+ "<li>我们仅为提供服务而使用你的位置和账号信息。</li></ol>");
		}
		if (path.equals("/app_grade")) {
			int score = toInt(get(p, "score"), 0);
			String note = "";
			if (score >= 1 && score <= 5) {
				db.appGrades.add(score);
				note = "<p>谢谢你的评分！</p>";
			}
			double sum = 0;
			for (int g : db.appGrades) {
				sum += g;
			}
			String now = db.appGrades.isEmpty() ? "还没有人评分" : String.format("平均 %.1f 分（%d 人评分）", sum / db.appGrades.size(), db.appGrades.size());
			StringBuilder form = new StringBuilder("<form method=\"post\" action=\"app_grade\"><p>");
			for (int i = 1; i <= 5; i++) {
				form.append("<label><input type=\"radio\" name=\"score\" value=\"").append(i).append("\">").append(i).append("分</label> ");
			}
			form.append("</p><input type=\"submit\" value=\"提交评分\"></form>");
			return StandInServer.Reply.html("给应用评分", note + "<p>" + now + "</p>" + form);
		}
		// images under /upload/ and /product/ (interface_url_image is the server's root)
		String file = path.startsWith("/upload/") || path.startsWith("/product/") || path.startsWith("/download/")
				? path.substring(1) : "";
		byte[] body = files.get(file);
		if (body == null) {
			return null;
		}
		return new StandInServer.Reply(200, file.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", body);
	}

	private static byte[] draw(String path, String colour, String shape) throws IOException {
		int w = 120, h = 120;
		if (path.startsWith("product/cut/")) {
			w = 120;
			h = 90;
		} else if (path.startsWith("product/")) {
			w = 480;
			h = 360;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.decode(colour));
		if (shape.equals("circle")) {
			g.fillOval(0, 0, w, h);
		} else if (shape.equals("round")) {
			g.fillRoundRect(0, 0, w, h, w / 6, h / 6);
		} else {
			g.fillRect(0, 0, w, h);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A small unsigned package: it downloads, and the app's signature check turns it down. */
	private static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("assets/update.txt"));
			zip.write("MapShopUser update (stand-in package, unsigned)\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
