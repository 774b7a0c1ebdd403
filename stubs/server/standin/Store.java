/*
 * Stand-in for the databases behind the app's servers: what the app sends (users, grades,
 * reviews, replies, favourites, orders, advice, app ratings) kept in memory, beside the seed
 * data (own shops with products and photos, Dianping and AiBang businesses, company info).
 * Every reply of the stand-in servers is computed from here and from the request.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class Store {
	static final String BASE = "http://127.0.0.1:" + StandInServer.HTTP_PORT + "/";
	static final String IMAGE_BASE = BASE;
	static final String APK_URL = BASE + "download/MapShopUser.apk";

	/** Users by login name (the name typed at login is the server's user name too). */
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> shops = new ArrayList<JSONObject>();
	final List<JSONObject> products = new ArrayList<JSONObject>();
	final List<JSONObject> productImages = new ArrayList<JSONObject>();
	final List<JSONObject> insideImages = new ArrayList<JSONObject>();
	/** Grades: {kind:"shop"|"product", target, username, score}. */
	final List<JSONObject> grades = new ArrayList<JSONObject>();
	final List<JSONObject> shopComments = new ArrayList<JSONObject>();
	final List<JSONObject> productComments = new ArrayList<JSONObject>();
	/** Comments on Dianping (hankowthames) and AiBang (loveHelp) businesses kept here. */
	final List<JSONObject> businessComments = new ArrayList<JSONObject>();
	final List<JSONObject> loveHelpComments = new ArrayList<JSONObject>();
	/** Replies: {kind:"shop"|"product", commentId, content, reportUser, userType, replyUser, createDate}. */
	final List<JSONObject> replies = new ArrayList<JSONObject>();
	/** Favourites: {userId, fromBusiness (HC, DP, AB), shopId, shopName, shopIton, shopTel, shopLat, shopLng, shopScore}. */
	final List<JSONObject> collects = new ArrayList<JSONObject>();
	final List<JSONObject> orders = new ArrayList<JSONObject>();
	final List<JSONObject> advice = new ArrayList<JSONObject>();
	final List<Integer> appGrades = new ArrayList<Integer>();
	final List<JSONObject> dianping = new ArrayList<JSONObject>();
	final List<JSONObject> dianpingReviews = new ArrayList<JSONObject>();
	final List<JSONObject> aibang = new ArrayList<JSONObject>();
	final List<JSONObject> aibangComments = new ArrayList<JSONObject>();
	JSONObject company;
	JSONArray appUrls;
	/** Image names handed out, with the colour and shape of their placeholder. */
	final Map<String, String[]> images = new LinkedHashMap<String, String[]>();

	private int nextId = 1;

	int newId() {
		return nextId++;
	}

	static JSONObject obj(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				o.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f.format(new Date());
	}

	/** Distance in metres between two points (degrees). */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	// ---------------------------------------------------------------- users

	JSONObject addUser(String name, String pwd, String nick, String mobile) {
		JSONObject u = obj("id", newId(), "userName", name, "userPwd", pwd, "otherName", nick,
				"mobileTelephone", mobile, "userImg", image("upload/user.png", "#1E88E5", "circle"), "userAddress", "");
		users.put(name, u);
		return u;
	}

	JSONObject userById(String id) {
		for (JSONObject u : users.values()) {
			if (u.optString("id").equals(id)) {
				return u;
			}
		}
		return null;
	}

	/** Ten points for every review and reply a user has written. */
	int levelScore(String name) {
		int n = 0;
		for (List<JSONObject> list : List.of(shopComments, productComments, businessComments, loveHelpComments, replies)) {
			for (JSONObject c : list) {
				if (c.optString("reportUser").equals(name) && !"shop".equals(c.optString("userType"))) {
					n++;
				}
			}
		}
		return n * 10;
	}

	/** The name shown for a writer: a user's nickname, a shop's name, or the name itself. */
	String nickName(String name) {
		JSONObject u = users.get(name);
		if (u != null) {
			return u.optString("otherName");
		}
		for (JSONObject s : shops) {
			if (s.optString("shopUser").equals(name)) {
				return s.optString("shopName");
			}
		}
		return name;
	}

	// ---------------------------------------------------------------- shops, products

	JSONObject shop(String id) {
		return find(shops, "id", id);
	}

	JSONObject product(String id) {
		return find(products, "id", id);
	}

	static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** Mean of the grades given to a shop or product, 0 when there is none. */
	double score(String kind, String target) {
		int sum = 0, n = 0;
		for (JSONObject g : grades) {
			if (g.optString("kind").equals(kind) && g.optString("target").equals(target)) {
				sum += g.optInt("score");
				n++;
			}
		}
		return n == 0 ? 0 : Math.round(sum * 10.0 / n) / 10.0;
	}

	/** The latest grade a user gave, 0 when none. */
	int lastGrade(String kind, String target, String user) {
		int score = 0;
		for (JSONObject g : grades) {
			if (g.optString("kind").equals(kind) && g.optString("target").equals(target)
					&& g.optString("username").equals(user)) {
				score = g.optInt("score");
			}
		}
		return score;
	}

	/** A shop as the app reads it, with its score from the grades kept. */
	JSONObject shopView(JSONObject s) {
		JSONObject v = copy(s);
		put(v, "shopScore", String.valueOf(score("shop", s.optString("id"))));
		return v;
	}

	JSONObject productView(JSONObject p) {
		JSONObject v = copy(p);
		int good = (int) (score("product", p.optString("id")) * 20);
		put(v, "productGood", (good <= 0 ? 100 : good) + "%");
		return v;
	}

	// ---------------------------------------------------------------- reviews

	List<JSONObject> repliesOf(String kind, String commentId) {
		List<JSONObject> back = new ArrayList<JSONObject>();
		for (JSONObject r : replies) {
			if (r.optString("kind").equals(kind) && r.optString("commentId").equals(commentId)) {
				JSONObject v = copy(r);
				v.remove("kind");
				put(v, "nickName", nickName(r.optString("reportUser")));
				back.add(v);
			}
		}
		return back;
	}

	JSONObject shopCommentView(JSONObject c) {
		JSONObject v = copy(c);
		JSONObject s = shop(c.optString("shopId"));
		put(v, "nickName", nickName(c.optString("reportUser")));
		put(v, "userLevelScore", levelScore(c.optString("reportUser")));
		put(v, "shopName", s == null ? "" : s.optString("shopName"));
		put(v, "shopUser", s == null ? "" : s.optString("shopUser"));
		put(v, "shopReplys", new JSONArray(repliesOf("shop", c.optString("id"))));
		return v;
	}

	JSONObject productCommentView(JSONObject c) {
		JSONObject v = copy(c);
		JSONObject p = product(c.optString("productId"));
		JSONObject s = p == null ? null : shop(p.optString("shopId"));
		put(v, "productName", p == null ? "" : p.optString("productName"));
		put(v, "shopId", p == null ? "" : p.optString("shopId"));
		put(v, "shopName", s == null ? "" : s.optString("shopName"));
		put(v, "shopUser", s == null ? "" : s.optString("shopUser"));
		put(v, "nickName", nickName(c.optString("reportUser")));
		put(v, "userLevelScore", levelScore(c.optString("reportUser")));
		put(v, "productReplys", new JSONArray(repliesOf("product", c.optString("id"))));
		return v;
	}

	/** Comments on a Dianping or AiBang business; they have no replies. */
	JSONObject businessCommentView(JSONObject c) {
		JSONObject v = copy(c);
		put(v, "nickName", nickName(c.optString("reportUser")));
		put(v, "userLevelScore", levelScore(c.optString("reportUser")));
		put(v, "shopReplys", new JSONArray());
		return v;
	}

	/** Items start..end (1-based, inclusive) of a list, newest first. */
	static List<JSONObject> page(List<JSONObject> list, int start, int end) {
		List<JSONObject> newest = new ArrayList<JSONObject>(list);
		java.util.Collections.reverse(newest);
		List<JSONObject> back = new ArrayList<JSONObject>();
		for (int i = Math.max(1, start); i <= Math.min(end, newest.size()); i++) {
			back.add(newest.get(i - 1));
		}
		return back;
	}

	JSONObject grade(String kind, String target, String user, int score) {
		JSONObject g = obj("kind", kind, "target", target, "username", user, "score", score, "createDate", now());
		grades.add(g);
		return g;
	}

	JSONObject reviewShop(String shopId, String content, String user, String userType, String date) {
		JSONObject c = obj("id", newId(), "shopId", shopId, "content", content, "reportUser", user,
				"userType", userType, "createDate", date, "shopScore", lastGrade("shop", shopId, user));
		shopComments.add(c);
		return c;
	}

	JSONObject reviewProduct(String productId, String content, String user, String userType, String date) {
		JSONObject c = obj("id", newId(), "productId", productId, "content", content, "reportUser", user,
				"userType", userType, "createDate", date, "productScore", lastGrade("product", productId, user));
		productComments.add(c);
		return c;
	}

	JSONObject reply(String kind, String commentId, String content, String user, String userType, String replyUser, String date) {
		JSONObject r = obj("id", newId(), "kind", kind, "commentId", commentId, "content", content,
				"reportUser", user, "userType", userType, "replyUser", replyUser, "createDate", date);
		replies.add(r);
		return r;
	}

	// ---------------------------------------------------------------- images

	/** Registers an image name handed out (path under the image root) and returns its file name. */
	String image(String path, String colour, String shape) {
		images.put(path, new String[] { colour, shape });
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// ---------------------------------------------------------------- seed data

	void seed() {
		image("product/-1.jpg", "#9E9E9E", "rect");
		image("upload/userlike.png", "#FB8C00", "round");
		image("product/cut/-1.jpg", "#9E9E9E", "rect");
		addUser("user@example.com", "123456", "小明", "13800138000");
		addUser("guest@example.com", "654321", "小红", "13900139000");
		addUser("fan@example.com", "111111", "阿强", "13700137000");
		addUser("lee@example.com", "222222", "李先生", "13600136000");
		addUser("wang@example.com", "333333", "王小姐", "13500135000");

		// Own shops near the app's default centre (23.120049, 113.30765), type ids from shopType.txt
		addShop("岭南茶餐厅", "202", "020-38880001", "广东省广州市天河区体育西路101号", "体育中心西门", "8:00-22:00",
				"0123456", "y", "粤菜、早茶、烧腊", "招牌虾饺、叉烧包，午市套餐八折", 23.1215, 113.3090);
		addShop("川渝火锅城", "201", "020-38880002", "广东省广州市天河区天河北路233号", "中信广场对面", "11:00-02:00",
				"0123456", "n", "火锅、川菜", "牛油锅底现炒，每晚九点后饮品半价", 23.1290, 113.3215);
		addShop("天河便民超市", "209", "020-38880003 020-38880013", "广东省广州市天河区天河路208号", "天河城东侧", "7:00-23:00",
				"0123456", "y", "日用百货、生鲜、饮料", "满50元免费送货上门", 23.1170, 113.3050);
		addShop("越秀洁净洗衣", "229", "020-83330004", "广东省广州市越秀区中山五路68号", "公园前地铁站", "9:00-19:00",
				"01234", "y", "干洗、水洗、皮具护理", "衣物上门收送，三件起八五折", 23.1290, 113.2680);
		addShop("海珠欢唱KTV", "204", "", "广东省广州市海珠区新港东路88号", "琶洲会展中心", "14:00-02:00",
				"0123456", "n", "KTV、酒水", "下午场欢唱三小时", 23.0985, 113.3175);

		addProduct("1", "虾饺皇", "28", "鲜虾现包，皮薄馅靓", 2);
		addProduct("1", "蜜汁叉烧包", "18", "每日现蒸，甜而不腻", 1);
		addProduct("2", "麻辣牛油锅底", "58", "重庆老师傅炒制", 2);
		addProduct("2", "鲜切毛肚", "38", "当日现切", 0);
		addProduct("3", "进口全脂牛奶", "12", "一升装", 1);
		addProduct("4", "西装干洗", "35", "含熨烫，两天取件", 1);
		int[] inside = { 2, 2, 1, 0, 1 };
		for (int s = 0; s < inside.length; s++) {
			for (int k = 1; k <= inside[s]; k++) {
				String name = image("upload/inside_" + (s + 1) + "_" + k + ".png", "#43A047", "rect");
				insideImages.add(obj("id", newId(), "shopId", String.valueOf(s + 1), "environmentImg", name));
			}
		}

		seedReview("1", "fan@example.com", 5, "虾饺很鲜，服务也热情，下次还来。", "2024-03-02 12:30:00", "谢谢支持，欢迎再来！");
		seedReview("1", "guest@example.com", 4, "环境不错，就是周末人多要排队。", "2024-03-09 19:05:00", null);
		seedReview("1", "lee@example.com", 3, "叉烧包偏甜，虾饺值得一试。", "2024-04-01 08:40:00", "收到，我们会调整甜度。");
		seedReview("1", "wang@example.com", 5, "早茶性价比很高，点心出品稳定。", "2024-04-20 09:15:00", null);
		seedReview("2", "fan@example.com", 4, "锅底够辣，毛肚新鲜。", "2024-05-11 21:10:00", "欢迎下次再来挑战特辣！");
		seedProductReview("1", "fan@example.com", 5, "虾饺一口一个，太好吃了！", "2024-03-02 12:35:00", "感谢好评！");
		seedProductReview("1", "guest@example.com", 4, "味道正宗，分量可以再多点。", "2024-03-09 19:10:00", null);
		seedProductReview("3", "lee@example.com", 3, "对我来说有点太辣了。", "2024-05-02 20:00:00", null);

		seedDianping();
		seedAiBang();

		company = obj("aboutUs", "附近找店帮你发现身边的好店：美食、购物、生活服务一搜就有，"
				+ "还能查看评价、收藏店铺、规划路线、和商家在线交流。", "android", APK_URL, "tel", "4008001234",
				"telFriendContent", "我在用附近找店，身边的美食和好店一搜就有，推荐给你：" + APK_URL);
		appUrls = new JSONArray();
		appUrls.put(obj("id", 1, "appName", "附近找店", "appUrl", APK_URL, "appImg",
				IMAGE_BASE + "upload/" + image("upload/app_1.png", "#FB8C00", "round")));
	}

	private void addShop(String name, String typeId, String tel, String address, String nearBy, String openTime,
			String openDate, String delivery, String types, String desc, double lat, double lng) {
		int id = shops.size() + 1;
		shops.add(obj("id", String.valueOf(id), "shopName", name, "typeId", typeId, "telephone", tel,
				"shopAddress", address, "shopNearBy", nearBy, "shopOpenTime", openTime, "shopOpenDate", openDate,
				"delivery", delivery, "shopTypes", types, "shopDesc", desc, "shopLatitude", lat, "shopLongitude", lng,
				"shopUser", "shop" + id, "shopImg", image("upload/shop_" + id + ".png", "#FB8C00", "circle")));
	}

	private void addProduct(String shopId, String name, String price, String desc, int photos) {
		String id = String.valueOf(products.size() + 1);
		String cover = "cover_" + id + ".png";
		image("product/" + cover, "#00897B", "round");
		image("product/cut/" + cover, "#00897B", "round");
		products.add(obj("id", id, "shopId", shopId, "productName", name, "productPrice", price,
				"productDesc", desc, "imgName", cover));
		for (int k = 1; k <= photos; k++) {
			String file = "prod_" + id + "_" + k + ".png";
			image("product/" + file, "#E53935", "round");
			image("product/cut/" + file, "#E53935", "round");
			productImages.add(obj("id", newId(), "productId", id, "imgName", file, "imgWidth", "480", "imgHeight", "360"));
		}
	}

	private void seedReview(String shopId, String user, int score, String text, String date, String shopReply) {
		grade("shop", shopId, user, score);
		JSONObject c = reviewShop(shopId, text, user, "user", date);
		if (shopReply != null) {
			reply("shop", c.optString("id"), shopReply, "shop" + shopId, "shop", user, date);
		}
	}

	private void seedProductReview(String productId, String user, int score, String text, String date, String shopReply) {
		grade("product", productId, user, score);
		JSONObject c = reviewProduct(productId, text, user, "user", date);
		if (shopReply != null) {
			reply("product", c.optString("id"), shopReply, "shop" + product(productId).optString("shopId"), "shop", user, date);
		}
	}

	private void seedDianping() {
		addDianping(2951611, "珠江早茶楼", "广州", "天河区", "粤菜,早茶", "天河区体育东路118号", "020-38001234",
				23.1238, 113.3118, 4.5, "双人早茶套餐，仅售68元");
		addDianping(3001001, "渝香火锅", "广州", "天河区", "火锅,川菜", "天河区天河北路300号", "020-38001235",
				23.1301, 113.3230, 4.0, null);
		addDianping(3001002, "天河影城", "广州", "天河区", "电影院", "天河区天河路383号", "020-38001236",
				23.1330, 113.3260, 3.5, "2D电影票特惠35元");
		addDianping(3001003, "江南快捷酒店", "广州", "越秀区", "快捷酒店,酒店", "越秀区北京路50号", "020-83001237",
				23.1300, 113.2700, 3.5, null);
		addDianping(3001005, "北京路小吃店", "广州", "越秀区", "小吃,快餐", "越秀区北京路120号", "020-83001238",
				23.1250, 113.2690, 4.0, null);
		addDianping(4001001, "胡同小吃", "北京", "东城区", "小吃,快餐", "东城区王府井大街10号", "010-65001239",
				39.9150, 116.4040, 4.0, "招牌炸酱面套餐25元");
		String[][] reviews = { { "食客小王", "出品稳定，环境干净。" }, { "美食家Leo", "服务不错，上菜很快。" },
				{ "路过的猫", "价格实惠，会再来。" }, { "阿May", "周末人多，建议提前订位。" } };
		int rid = 70000001;
		for (JSONObject b : dianping) {
			for (int i = 0; i < 4; i++) {
				dianpingReviews.add(obj("business_id", b.optInt("business_id"), "review_id", rid++,
						"user_nickname", reviews[i][0], "text_excerpt", reviews[i][1], "review_rating", 5 - i % 3,
						"created_time", "2024-0" + (i + 1) + "-1" + i + " 1" + i + ":00"));
			}
		}
		JSONObject c = obj("id", newId(), "businessId", "2951611", "content", "早茶点心种类多，虾饺推荐。",
				"reportUser", "wang@example.com", "userType", "user", "createDate", "2024-04-21 10:00:00", "businessScore", 4);
		businessComments.add(c);
	}

	private void addDianping(int id, String name, String city, String region, String categories, String address,
			String tel, double lat, double lng, double rating, String deal) {
		JSONArray deals = new JSONArray();
		if (deal != null) {
			deals.put(obj("deal_id", "1-" + id, "description", deal, "url", BASE + "dianping/deal/1-" + id));
		}
		String photo = IMAGE_BASE + "upload/" + image("upload/dp_" + id + ".png", "#E53935", "rect");
		dianping.add(obj("business_id", id, "name", name, "city", city, "regions", new JSONArray(List.of(region)),
				"categories", new JSONArray(List.of(categories.split(","))), "address", address, "telephone", tel,
				"latitude", lat, "longitude", lng, "avg_rating", rating, "s_photo_url", photo, "photo_url", photo,
				"deals", deals));
	}

	private void seedAiBang() {
		addAiBang("880001", "天河干洗店", "广州", "洗衣", "广州市天河区龙口西路12号", "020-87650001", 23.1350, 113.3300,
				4.0, "衬衫干洗10元一件", "8:30-21:00");
		addAiBang("880002", "体育西快餐", "广州", "快餐", "广州市天河区体育西路55号", "020-87650002", 23.1220, 113.3120,
				3.5, "两荤一素15元", "");
		addAiBang("880003", "石牌桥超市", "广州", "超市", "广州市天河区石牌桥1号", "020-87650003", 23.1310, 113.3330,
				3.0, "每周三会员日九折", "7:00-23:30");
		addAiBang("880004", "王府井洗衣", "北京", "洗衣", "北京市东城区王府井大街88号", "010-65650004", 39.9140, 116.4100,
				4.5, "羽绒服清洗", "9:00-20:00");
		String[][] comments = { { "小陈", "老板很热情。" }, { "Sunny", "地方好找，价格公道。" }, { "大刘", "还不错，下次再来。" } };
		int uid = 5001;
		long time = 1709251200L; // 2024-03-01 08:00:00 GMT+8
		for (JSONObject b : aibang) {
			for (int i = 0; i < comments.length; i++) {
				aibangComments.add(obj("bizId", b.optString("id"), "uid", uid++, "uname", comments[i][0],
						"content", comments[i][1], "score", 5 - i, "pubtime", String.valueOf(time + i * 86400L)));
			}
		}
		loveHelpComments.add(obj("id", newId(), "loveHelpId", "880001", "content", "洗得很干净，取件准时。",
				"reportUser", "lee@example.com", "userType", "user", "createDate", "2024-05-20 18:00:00", "loveHelpScore", 5));
	}

	private void addAiBang(String id, String name, String city, String cate, String addr, String tel, double lat,
			double lng, double rate, String desc, String workTime) {
		aibang.add(obj("id", id, "name", name, "city", city, "cate", cate, "addr", addr, "tel", tel,
				"lat", String.valueOf(lat), "lng", String.valueOf(lng), "rate", rate, "desc", desc,
				"wap_url", BASE + "aibang/wap/" + id, "work_time", workTime,
				"img_url", IMAGE_BASE + "upload/" + image("upload/ab_" + id + ".png", "#8E24AA", "rect")));
	}
}
