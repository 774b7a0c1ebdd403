/*
 * Stand-in for the app's own backend: every path under interface_url (R.string.interface_*),
 * the live callers' and the dead callers' alike. Each answer is a JSON object or array of the
 * shape its caller reads (shared/notes/server-api.md), computed from the request and the Store.
 * Failure answers are {"flag":false}: no "id", "true", "content" or other text the callers look
 * for in the raw body.
 */
package standin;

import static standin.Store.obj;
import static standin.Store.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class OwnBackend {
	/** The app's default centre, used when a search names no point. */
	static final double CENTRE_LAT = 23.120049, CENTRE_LNG = 113.30765;

	private final Store db;
	private final ChatServer chat;

	OwnBackend(Store db, ChatServer chat) {
		this.db = db;
		this.chat = chat;
	}

	static JSONObject flag(boolean b) {
		return obj("flag", b);
	}

	static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	static int toInt(String s, int otherwise) {
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	static double toDouble(String s, double otherwise) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	void register(Map<String, StandInServer.Endpoint> e) {
		// ------------------------------------------------------------ account
		e.put("login", p -> {
			JSONObject u = db.users.get(get(p, "username"));
			if (u == null || !u.optString("userPwd").equals(get(p, "userPwd"))) {
				return flag(false);
			}
			return obj("id", u.opt("id"), "userName", u.optString("userName"), "userImg", u.optString("userImg"),
					"userAddress", u.optString("userAddress"), "userLevelScore", String.valueOf(db.levelScore(u.optString("userName"))),
					"otherName", u.optString("otherName"));
		});
		e.put("query_user_is_exists", p -> flag(db.users.containsKey(get(p, "username"))));
		e.put("register", p -> {
			String name = get(p, "username");
			if (name.isEmpty() || get(p, "userPwd").isEmpty() || db.users.containsKey(name)) {
				return flag(false);
			}
			db.addUser(name, get(p, "userPwd"), get(p, "otherName"), "");
			return flag(true);
		});
		e.put("reset_pwd", p -> {
			String mobile = get(p, "mobileTelephone");
			JSONObject u = mobile.isEmpty() ? null : Store.find(new ArrayList<JSONObject>(db.users.values()), "mobileTelephone", mobile);
			if (u == null || get(p, "userPwd").isEmpty()) {
				return flag(false);
			}
			put(u, "userPwd", get(p, "userPwd"));
			return flag(true);
		});
		e.put("alter_pwd", p -> {
			JSONObject u = db.users.get(get(p, "username"));
			if (u == null || get(p, "userPwd").isEmpty() || !u.optString("userPwd").equals(get(p, "originalPwd"))) {
				return flag(false);
			}
			put(u, "userPwd", get(p, "userPwd"));
			return flag(true);
		});
		e.put("modifyOtherName", p -> {
			JSONObject u = db.userById(get(p, "userId"));
			if (u == null || get(p, "otherName").isEmpty()) {
				return flag(false);
			}
			put(u, "otherName", get(p, "otherName"));
			return flag(true);
		});
		e.put("check_is_online", p -> flag(chat.isOnline(get(p, "username"))));

		// ------------------------------------------------------------ shop search
		e.put("query_shop_by_keywords", p -> obj("searchShopInfos", search(p, get(p, "keywords"))));
		e.put("query_shop_by_condition_param", p -> search(p, ""));
		e.put("query_shop_by_shop_type_id", p -> {
			p.put("searchConditionParam.typeId", get(p, "typeId"));
			return obj("searchShopInfos", search(p, ""));
		});

		// ------------------------------------------------------------ shop, products, photos
		e.put("query_shop_msg", p -> {
			JSONObject s = db.shop(get(p, "shopId"));
			return s == null ? flag(false) : db.shopView(s);
		});
		e.put("query_more_shop_msg", p -> {
			JSONObject s = db.shop(get(p, "id"));
			return s == null ? flag(false) : obj("shop", db.shopView(s));
		});
		e.put("query_inside_images", p -> {
			JSONArray list = new JSONArray();
			for (JSONObject i : db.insideImages) {
				if (i.optString("shopId").equals(get(p, "shopId"))) {
					list.put(i);
				}
			}
			return obj("insideImages", list);
		});
		e.put("query_shop_product_msg", p -> {
			JSONArray list = new JSONArray();
			for (JSONObject pr : db.products) {
				if (pr.optString("shopId").equals(get(p, "shopId"))) {
					list.put(db.productView(pr));
				}
			}
			return obj("products", list);
		});
		e.put("query_shop_All_product_images", p -> {
			JSONObject pr = db.product(get(p, "productId"));
			if (pr == null) {
				return flag(false);
			}
			JSONArray list = new JSONArray();
			for (JSONObject i : db.productImages) {
				if (i.optString("productId").equals(pr.optString("id"))) {
					list.put(i);
				}
			}
			return obj("id", pr.optString("id"), "imgName", pr.optString("imgName"), "productImages", list);
		});

		// ------------------------------------------------------------ own shops: grades and reviews
		e.put("query_user_is_comment", p -> flag(Store.find(commentsBy(db.shopComments, "shopId", get(p, "shopId")),
				"reportUser", get(p, "username")) != null));
		e.put("grade", p -> grade("shop", db.shop(get(p, "shopId")) != null, get(p, "shopId"), p, "shopScore"));
		e.put("review_shop", p -> {
			String shopId = get(p, "shopComment.shopId");
			if (db.shop(shopId) == null || get(p, "shopComment.content").isEmpty()) {
				return flag(false);
			}
			db.reviewShop(shopId, get(p, "shopComment.content"), get(p, "shopComment.reportUser"),
					get(p, "shopComment.userType"), Store.now());
			return flag(true);
		});
		e.put("query_shop_review_by_shopid_for_page", p -> obj("shopComments",
				views(Store.page(commentsBy(db.shopComments, "shopId", get(p, "shopId")),
						toInt(get(p, "page"), 1), toInt(get(p, "pageSize"), 3)), "shop")));
		e.put("query_shop_review_by_shopid", p -> {
			String shopId = get(p, "shopId");
			if (shopId.startsWith("aibang_")) {
				JSONArray list = new JSONArray();
				for (JSONObject c : Store.page(commentsBy(db.loveHelpComments, "loveHelpId", shopId.substring(7)), 1, Integer.MAX_VALUE)) {
					JSONObject v = db.businessCommentView(c);
					put(v, "shopScore", c.optInt("loveHelpScore"));
					list.put(v);
				}
				return obj("shopComments", list);
			}
			return obj("shopComments", views(Store.page(commentsBy(db.shopComments, "shopId", shopId), 1, Integer.MAX_VALUE), "shop"));
		});
		e.put("query_all_review", p -> obj("shopComments",
				views(Store.page(commentsBy(db.shopComments, "reportUser", get(p, "reportUser")), 1, Integer.MAX_VALUE), "shop")));
		e.put("query_review_replay_by_id", p -> obj("shopReplys", new JSONArray(db.repliesOf("shop", get(p, "commentId")))));
		e.put("shop_replay_review", p -> reply("shop", db.shopComments, p, "shopReply."));

		// ------------------------------------------------------------ products: grades and reviews
		e.put("grade_product", p -> grade("product", db.product(get(p, "productId")) != null, get(p, "productId"), p, "productScore"));
		e.put("review_shop_product", p -> {
			String productId = get(p, "productComment.productId");
			if (db.product(productId) == null || get(p, "productComment.content").isEmpty()) {
				return flag(false);
			}
			db.reviewProduct(productId, get(p, "productComment.content"), get(p, "productComment.reportUser"),
					get(p, "productComment.userType"), Store.now());
			return flag(true);
		});
		e.put("query_product_review", p -> obj("productComments",
				views(Store.page(commentsBy(db.productComments, "productId", get(p, "productId")), 1, Integer.MAX_VALUE), "product")));
		e.put("query_all_product_replay_review", p -> obj("productComments",
				views(Store.page(commentsBy(db.productComments, "reportUser", get(p, "reportUser")), 1, Integer.MAX_VALUE), "product")));
		e.put("query_shop_product_review", p -> obj("productReplys", new JSONArray(db.repliesOf("product", get(p, "commentId")))));
		e.put("replay_shop_product_review", p -> reply("product", db.productComments, p, "productReply."));

		// ------------------------------------------------------------ Dianping and AiBang businesses: reviews kept here
		e.put("check_user_is_comment_dazhong_shop", p -> flag(Store.find(commentsBy(db.businessComments, "businessId",
				get(p, "businessId")), "reportUser", get(p, "username")) != null));
		e.put("add_business_comment", p -> businessComment(db.businessComments, p, "hankowthamesComment.", "businessId",
				"businessScore", Store.find(db.dianping, "business_id", get(p, "hankowthamesComment.businessId")) != null));
		e.put("find_business_comment_by_business_id", p -> obj("hankowthamesComments", businessViews(
				commentsBy(db.businessComments, "businessId", get(p, "businessId")), p)));
		e.put("check_user_is_comment_aibang", p -> flag(Store.find(commentsBy(db.loveHelpComments, "loveHelpId",
				get(p, "loveHelpId")), "reportUser", get(p, "username")) != null));
		e.put("add_shop_comment_aibang", p -> businessComment(db.loveHelpComments, p, "loveHelpComment.", "loveHelpId",
				"loveHelpScore", Store.find(db.aibang, "id", get(p, "loveHelpComment.loveHelpId")) != null));
		e.put("find_aibang_comment_by_aibang_id", p -> obj("loveHelpComments", businessViews(
				commentsBy(db.loveHelpComments, "loveHelpId", get(p, "loveHelpId")), p)));

		// ------------------------------------------------------------ favourites
		e.put("check_user_is_collect", p -> flag(collect(get(p, "userId"), get(p, "fromBusiness"), get(p, "shopId")) != null));
		e.put("add_user_collection", p -> addCollect(get(p, "userCollect.userId"), get(p, "userCollect.fromBusiness"),
				get(p, "userCollect.shopId"), get(p, "userCollect.shopName"), get(p, "userCollect.shopIton"),
				get(p, "userCollect.shopTel"), get(p, "userCollect.shopLat"), get(p, "userCollect.shopLng"),
				get(p, "userCollect.shopScore")));
		e.put("del_user_is_collect", p -> delCollect(get(p, "userId"), get(p, "fromBusiness"), get(p, "shopId")));
		e.put("find_user_collect_by_user_id", p -> {
			JSONArray list = new JSONArray();
			for (JSONObject c : db.collects) {
				if (c.optString("userId").equals(get(p, "userId"))) {
					list.put(c);
				}
			}
			return obj("userCollects", list);
		});
		// the older per-source favourite paths keep to the same list
		e.put("query_is_exist_collect_shop", p -> flag(collect(get(p, "userId"), "HC", get(p, "shopId")) != null));
		e.put("add_collect_shop", p -> {
			JSONObject s = db.shop(get(p, "shopId"));
			if (s == null) {
				return flag(false);
			}
			JSONObject v = db.shopView(s);
			return addCollect(get(p, "userId"), "HC", s.optString("id"), s.optString("shopName"), s.optString("shopImg"),
					s.optString("telephone"), s.optString("shopLatitude"), s.optString("shopLongitude"), v.optString("shopScore"));
		});
		e.put("del_mycollect", p -> delCollect(get(p, "userId"), "HC", get(p, "shopId")));
		e.put("query_mycollect", p -> {
			JSONArray list = new JSONArray();
			for (JSONObject c : db.collects) {
				JSONObject s = db.shop(c.optString("shopId"));
				if (c.optString("userId").equals(get(p, "userId")) && c.optString("fromBusiness").equals("HC") && s != null) {
					list.put(db.shopView(s));
				}
			}
			return obj("myCollects", list);
		});
		e.put("query_is_exist_collect_shop_dazhong", p -> flag(collect(get(p, "userId"), "DP", get(p, "hankowThamesId")) != null));
		e.put("add_collect_shop_dazhong", p -> addCollect(get(p, "hankowThames.userId"), "DP", get(p, "hankowThames.hankowThamesId"),
				get(p, "hankowThames.htShopName"), get(p, "hankowThames.htShopIton"), "", get(p, "hankowThames.htLatitude"),
				get(p, "hankowThames.htLongitude"), get(p, "hankowThames.htShopScore")));
		e.put("del_collect_shop_dazhong", p -> delCollect(get(p, "userId"), "DP", get(p, "hankowThamesId")));
		e.put("query_collect_shop_dazhong", p -> {
			JSONArray list = new JSONArray();
			for (JSONObject c : db.collects) {
				if (c.optString("userId").equals(get(p, "userId")) && c.optString("fromBusiness").equals("DP")) {
					list.put(obj("hankowThamesId", toInt(c.optString("shopId"), 0), "htShopName", c.optString("shopName"),
							"htShopIton", c.optString("shopIton"), "htLatitude", c.optDouble("shopLat"),
							"htLongitude", c.optDouble("shopLng"), "htShopScore", c.optDouble("shopScore")));
				}
			}
			return obj("hankowThamess", list);
		});
		e.put("query_is_exist_collect_shop_aibang", p -> flag(collect(get(p, "userId"), "AB", get(p, "loveHelpId")) != null));
		e.put("add_collect_shop_aibang", p -> addCollect(get(p, "loveHelp.userId"), "AB", get(p, "loveHelp.loveHelpId"),
				get(p, "loveHelp.lhShopName"), get(p, "loveHelp.lhShopIton"), "", get(p, "loveHelp.lhLatitude"),
				get(p, "loveHelp.lhLongitude"), get(p, "loveHelp.lhShopScore")));
		e.put("del_collect_shop_aibang", p -> delCollect(get(p, "userId"), "AB", get(p, "loveHelpId")));

		// ------------------------------------------------------------ orders, advice, company
		e.put("add_placing_order", p -> {
			String shopId = get(p, "productOrder.shopId");
			boolean known = db.shop(shopId) != null
					|| shopId.startsWith("dazhong_") && Store.find(db.dianping, "business_id", shopId.substring(8)) != null
					|| shopId.startsWith("aibang_") && Store.find(db.aibang, "id", shopId.substring(7)) != null;
			if (!known || get(p, "productOrder.productName").isEmpty() || get(p, "productOrder.username").isEmpty()) {
				return flag(false);
			}
			JSONObject order = obj("id", db.newId(), "createDate", Store.now());
			for (Map.Entry<String, String> kv : p.entrySet()) {
				if (kv.getKey().startsWith("productOrder.")) {
					put(order, kv.getKey().substring(13), kv.getValue());
				}
			}
			db.orders.add(order);
			return flag(true);
		});
		e.put("send_advice", p -> {
			if (get(p, "content").isEmpty()) {
				return flag(false);
			}
			db.advice.add(obj("fromWho", get(p, "fromWho"), "content", get(p, "content"), "createDate", Store.now()));
			return flag(true);
		});
		e.put("find_all_company_desy", p -> obj("hcMgr", db.company));
		e.put("find_all_appurl", p -> obj("urls", db.appUrls));
	}

	// ---------------------------------------------------------------- search

	/**
	 * Own shops matching every condition given: keyword, type id, radius around the given point,
	 * online (the shop's user is on the chat server), home delivery, open now (busyStatus, by the
	 * shop's hours in GMT+8), business area. Nearest first. Every own shop is a registered one, so
	 * registerStatus leaves all of them.
	 */
	private JSONArray search(Map<String, String> p, String keyword) {
		String typeId = get(p, "searchConditionParam.typeId");
		int radius = toInt(get(p, "searchConditionParam.distance"), 0);
		String online = get(p, "searchConditionParam.onlineStatus");
		String delivery = get(p, "searchConditionParam.delivery");
		String busy = get(p, "searchConditionParam.busyStatus");
		String area = areaKey(get(p, "searchConditionParam.shopAddress"));
		double lat = toDouble(get(p, "searchConditionParam.shopLatitude"), CENTRE_LAT);
		double lng = toDouble(get(p, "searchConditionParam.shopLongitude"), CENTRE_LNG);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject s : db.shops) {
			int d = Store.distance(lat, lng, s.optDouble("shopLatitude"), s.optDouble("shopLongitude"));
			String text = s.optString("shopName") + s.optString("shopTypes") + s.optString("shopDesc") + s.optString("shopAddress");
			if (!keyword.isEmpty() && !text.contains(keyword)
					|| !typeId.isEmpty() && !typeId.equals(s.optString("typeId"))
					|| radius > 0 && d > radius
					|| online.equals("1") && !chat.isOnline(s.optString("shopUser"))
					|| delivery.equals("y") && !delivery.equals(s.optString("delivery"))
					|| busy.equals("1") && !openNow(s.optString("shopOpenTime"))
					|| !area.isEmpty() && !areaKey(s.optString("shopAddress")).contains(area)) {
				continue;
			}
			JSONObject v = db.shopView(s);
			found.add(obj("id", s.optString("id"), "shopName", s.optString("shopName"), "telephone", s.optString("telephone"),
					"shopAddress", s.optString("shopAddress"), "shopImg", s.optString("shopImg"),
					"shopScore", v.optString("shopScore"), "shopLatitude", s.optString("shopLatitude"),
					"shopLongitude", s.optString("shopLongitude"), "distance", d));
		}
		found.sort(Comparator.comparingInt(o -> o.optInt("distance")));
		return new JSONArray(found);
	}

	/** Whether hours such as "8:00-22:00" or "11:00-02:00" (past midnight) hold the time now. */
	static boolean openNow(String hours) {
		String[] t = Store.now().substring(11, 16).split(":");
		int now = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
		String[] span = hours.split("-");
		int from = minutes(span[0]), to = minutes(span[1]);
		return from <= to ? from <= now && now < to : from <= now || now < to;
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	/** An area name without 省/市 and without the whole-area entry, e.g. "广东省广州市" -> "广东广州". */
	static String areaKey(String s) {
		s = s.replace("省", "").replace("市", "");
		return s.endsWith("全部") ? s.substring(0, s.length() - 2) : s;
	}

	// ---------------------------------------------------------------- helpers

	private static List<JSONObject> commentsBy(List<JSONObject> list, String key, String value) {
		List<JSONObject> back = new ArrayList<JSONObject>();
		for (JSONObject c : list) {
			if (c.optString(key).equals(value)) {
				back.add(c);
			}
		}
		return back;
	}

	private JSONArray views(List<JSONObject> comments, String kind) {
		JSONArray list = new JSONArray();
		for (JSONObject c : comments) {
			list.put(kind.equals("shop") ? db.shopCommentView(c) : db.productCommentView(c));
		}
		return list;
	}

	private JSONArray businessViews(List<JSONObject> comments, Map<String, String> p) {
		JSONArray list = new JSONArray();
		for (JSONObject c : Store.page(comments, toInt(get(p, "page"), 1), toInt(get(p, "pageSize"), 10))) {
			list.put(db.businessCommentView(c));
		}
		return list;
	}

	private JSONObject grade(String kind, boolean known, String target, Map<String, String> p, String scoreKey) {
		int score = toInt(get(p, scoreKey), 0);
		if (!known || score < 1 || score > 5 || get(p, "username").isEmpty()) {
			return flag(false);
		}
		db.grade(kind, target, get(p, "username"), score);
		return flag(true);
	}

	private JSONObject reply(String kind, List<JSONObject> comments, Map<String, String> p, String prefix) {
		String commentId = get(p, prefix + "commentId");
		if (Store.find(comments, "id", commentId) == null || get(p, prefix + "content").isEmpty()) {
			return flag(false);
		}
		db.reply(kind, commentId, get(p, prefix + "content"), get(p, prefix + "reportUser"), get(p, prefix + "userType"),
				get(p, prefix + "replyUser"), Store.now());
		return flag(true);
	}

	private JSONObject businessComment(List<JSONObject> list, Map<String, String> p, String prefix, String idKey,
			String scoreKey, boolean known) {
		int score = toInt(get(p, prefix + scoreKey), 0);
		if (!known || get(p, prefix + "content").isEmpty() || score < 1 || score > 5) {
			return flag(false);
		}
		list.add(obj("id", db.newId(), idKey, get(p, prefix + idKey), "content", get(p, prefix + "content"),
				"reportUser", get(p, prefix + "reportUser"), "userType", get(p, prefix + "userType"),
				"createDate", Store.now(), scoreKey, score));
		return flag(true);
	}

	private JSONObject collect(String userId, String from, String shopId) {
		for (JSONObject c : db.collects) {
			if (c.optString("userId").equals(userId) && c.optString("fromBusiness").equals(from)
					&& c.optString("shopId").equals(shopId)) {
				return c;
			}
		}
		return null;
	}

	private JSONObject addCollect(String userId, String from, String shopId, String name, String icon, String tel,
			String lat, String lng, String score) {
		if (db.userById(userId) == null || shopId.isEmpty() || collect(userId, from, shopId) != null) {
			return flag(false);
		}
		db.collects.add(obj("userId", userId, "fromBusiness", from.isEmpty() ? "HC" : from, "shopId", shopId,
				"shopName", name, "shopIton", icon, "shopTel", tel, "shopLat", toDouble(lat, 0),
				"shopLng", toDouble(lng, 0), "shopScore", toDouble(score, 0)));
		return flag(true);
	}

	private JSONObject delCollect(String userId, String from, String shopId) {
		return flag(db.collects.remove(collect(userId, from, shopId)));
	}
}
