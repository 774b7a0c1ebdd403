/*
 * Stand-in for the two third-party shop-search APIs the app calls, Dianping (大众点评, under
 * /dianping/) and AiBang (爱帮, under /aibang/): the fields the app reads, answered from the seed
 * businesses in the Store, filtered for real by city, keyword, category, region and the radius
 * around the given point. The app key and signature are not checked.
 */
package standin;

import static standin.OwnBackend.get;
import static standin.OwnBackend.toDouble;
import static standin.OwnBackend.toInt;
import static standin.Store.obj;
import static standin.Store.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class ShopApis {
	private final Store db;

	ShopApis(Store db) {
		this.db = db;
	}

	/** Answers a path under /dianping/ or /aibang/; null for an unknown path. */
	StandInServer.Reply answer(String path, Map<String, String> p) {
		switch (path) {
		case "/dianping/v1/business/find_businesses":
			return StandInServer.Reply.json(findDianping(p));
		case "/dianping/v1/business/get_single_business": {
			JSONObject b = Store.find(db.dianping, "business_id", get(p, "business_id"));
			if (b == null) {
				return StandInServer.Reply.json(obj("status", "ERROR", "error", obj("errorCode", 10007, "errorMessage", "business not found")));
			}
			return StandInServer.Reply.json(obj("status", "OK", "count", 1, "businesses", new JSONArray(List.of(b))));
		}
		case "/dianping/v1/review/get_recent_reviews": {
			List<JSONObject> reviews = new ArrayList<JSONObject>();
			for (JSONObject r : db.dianpingReviews) {
				if (r.optString("business_id").equals(get(p, "business_id"))) {
					reviews.add(r);
				}
			}
			reviews = Store.page(reviews, 1, toInt(get(p, "limit"), Integer.MAX_VALUE));
			return StandInServer.Reply.json(obj("status", "OK", "count", reviews.size(), "reviews", new JSONArray(reviews)));
		}
		case "/aibang/search":
			return StandInServer.Reply.json(searchAiBang(p));
		}
		if (path.startsWith("/dianping/deal/")) {
			for (JSONObject b : db.dianping) {
				JSONArray deals = b.optJSONArray("deals");
				for (int i = 0; i < deals.length(); i++) {
					if (path.endsWith("/" + deals.optJSONObject(i).optString("deal_id"))) {
						return StandInServer.Reply.html(b.optString("name") + " 团购",
								"<p>" + deals.optJSONObject(i).optString("description") + "</p><p>" + b.optString("address") + "</p>");
					}
				}
			}
			return null;
		}
		if (path.startsWith("/aibang/wap/")) {
			JSONObject b = Store.find(db.aibang, "id", path.substring("/aibang/wap/".length()));
			return b == null ? null : StandInServer.Reply.html(b.optString("name"),
					"<p>" + b.optString("desc") + "</p><p>" + b.optString("addr") + " " + b.optString("tel") + "</p>");
		}
		if (path.startsWith("/aibang/biz/")) {
			String rest = path.substring("/aibang/biz/".length());
			if (rest.endsWith("/comments/") || rest.endsWith("/comments")) {
				String id = rest.substring(0, rest.indexOf('/'));
				List<JSONObject> comments = new ArrayList<JSONObject>();
				for (JSONObject c : db.aibangComments) {
					if (c.optString("bizId").equals(id)) {
						JSONObject v = Store.copy(c);
						v.remove("bizId");
						comments.add(v);
					}
				}
				List<JSONObject> part = slice(comments, p);
				return StandInServer.Reply.json(obj("total", comments.size(), "comments", obj("comment", new JSONArray(part))));
			}
			JSONObject b = Store.find(db.aibang, "id", rest);
			return StandInServer.Reply.json(b == null ? obj("result_num", 0) : obj("biz", b));
		}
		return null;
	}

	private JSONObject findDianping(Map<String, String> p) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject b : db.dianping) {
			String categories = b.optJSONArray("categories").toString();
			String text = b.optString("name") + categories + b.optString("address");
			if (!get(p, "city").isEmpty() && !sameCity(get(p, "city"), b.optString("city"))
					|| !get(p, "category").isEmpty() && !categories.contains(get(p, "category"))
					|| !get(p, "keyword").isEmpty() && !text.contains(get(p, "keyword"))
					|| !get(p, "region").isEmpty() && !b.optJSONArray("regions").toString().contains(get(p, "region"))) {
				continue;
			}
			JSONObject v = Store.copy(b);
			int d = distance(p, "latitude", "longitude", b.optDouble("latitude"), b.optDouble("longitude"));
			int radius = toInt(get(p, "radius"), 0);
			if (d >= 0 && radius > 0 && d > radius) {
				continue;
			}
			put(v, "distance", d);
			found.add(v);
		}
		if (get(p, "sort").equals("7")) {
			found.sort(Comparator.comparingInt(o -> o.optInt("distance")));
		}
		int total = found.size();
		found = found.subList(0, Math.min(total, toInt(get(p, "limit"), 20)));
		return obj("status", "OK", "total_count", total, "count", found.size(), "businesses", new JSONArray(found));
	}

	private JSONObject searchAiBang(Map<String, String> p) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject b : db.aibang) {
			String text = b.optString("name") + b.optString("cate") + b.optString("addr");
			if (!get(p, "city").isEmpty() && !sameCity(get(p, "city"), b.optString("city"))
					|| !get(p, "q").isEmpty() && !text.contains(get(p, "q"))) {
				continue;
			}
			int d = distance(p, "lat", "lng", b.optDouble("lat"), b.optDouble("lng"));
			int radius = toInt(get(p, "as"), 0);
			if (d >= 0 && radius > 0 && d > radius) {
				continue;
			}
			JSONObject v = Store.copy(b);
			v.remove("city");
			put(v, "dist", d);
			found.add(v);
		}
		found.sort(Comparator.comparingInt(o -> o.optInt("dist")));
		List<JSONObject> part = slice(found, p);
		return obj("total", found.size(), "result_num", part.size(), "bizs", obj("biz", new JSONArray(part)));
	}

	/** Items from..to (1-based, inclusive) as AiBang pages them. */
	private static List<JSONObject> slice(List<JSONObject> list, Map<String, String> p) {
		int from = Math.max(1, toInt(get(p, "from"), 1)), to = Math.min(list.size(), toInt(get(p, "to"), 10));
		return from > to ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list.subList(from - 1, to));
	}

	private static boolean sameCity(String a, String b) {
		return strip(a).equals(strip(b));
	}

	private static String strip(String city) {
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** Metres from the request's point, -1 when the request names none. */
	private static int distance(Map<String, String> p, String latKey, String lngKey, double lat, double lng) {
		double from = toDouble(get(p, latKey), Double.NaN), to = toDouble(get(p, lngKey), Double.NaN);
		return Double.isNaN(from) || Double.isNaN(to) ? -1 : Store.distance(from, to, lat, lng);
	}
}
