/*
 * Turns JSON from the app server, bundled asset files and the chat server into HashMap rows under
 * fixed key names for list adapters. Shared helpers handle missing data: array(String) treats null
 * or blank text as an empty array, and array(JSONObject, key) returns an empty array for a missing
 * key. The review helpers build one row layout that all comment screens use. Methods that build
 * image URLs need the Context constructor, since imageUrl reads a string resource. Some parsers
 * throw on bad JSON, while others log and return an empty or default result.
 */
package com.dralaren.util;

import android.content.Context;

import com.dralaren.mapshopuser.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 解析服务器、资源文件及聊天服务器返回的JSON
 */
public class JsonParse {
	/**
	 * Set only by JsonParse(Context); read only by imageUrl to get the image server address
	 * resource.
	 */
	private Context context;

	/** 聊天信息的全部字段，没有的字段取"" */
	private static final String[] CHAT_KEYS = { "fromUser", "toUser", "content", "image", "imgName", "imgWidth",
			"imgHeight", "recordStr", "userIton", "shopIton", "expression", "level", "sendDateStr", "otherName" };

	public JsonParse() {
	}

	public JsonParse(Context c) {
		this.context = c;
	}

	/** 图片服务器地址（需用带Context的构造方法） */
	private String imageUrl(String path) {
		// Plain concatenation: the relative paths used here, such as upload/a.jpg, start without a
		// slash, so any separator must come from the resource value.
		return context.getString(R.string.interface_url_image) + path;
	}

	/** 对象或数组文本；空文本按空数组处理 */
	private static JSONArray array(String json) throws JSONException {
		// Blank text such as spaces gives an empty array instead of a JSONException; any other
		// text must be a valid JSON array.
		return json == null || json.trim().equals("") ? new JSONArray() : new JSONArray(json);
	}

	/** 对象中的数组，没有时为空数组 */
	private static JSONArray array(JSONObject obj, String key) {
		// optJSONArray returns null both for a missing key and for a value that is not an array,
		// and both become an empty array.
		JSONArray a = obj.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	/*************************************** 聊天 ***************************************/

	/**
	 * 聊天服务器的一行信息
	 */
	public HashMap<String, Object> parseChatBackMsg(String json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject msg;
		// Text that fails to parse falls back to an empty object, so the map still holds every
		// CHAT_KEYS entry, each as a string.
		try {
			msg = new JSONObject(json);
		} catch (Exception e) {
			msg = new JSONObject();
		}
		for (String key : CHAT_KEYS) {
			map.put(key, msg.optString(key, ""));
		}
		return map;
	}

	/*************************************** 用户、商店 ***************************************/

	/**
	 * 登录返回的用户资料
	 */
	public HashMap<String, Object> parseQueryUserMsg(String json) throws Exception {
		// id and userName are required: getString throws JSONException to the caller if either is
		// missing. The other fields default to empty text, except userLevelScore, which defaults
		// to "0".
		JSONObject user = new JSONObject(json);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.getString("id"));
		map.put("userName", user.getString("userName"));
		map.put("userImg", user.optString("userImg"));
		map.put("userAddress", user.optString("userAddress"));
		map.put("userLevelScore", user.optString("userLevelScore", "0"));
		map.put("otherName", user.optString("otherName"));
		return map;
	}

	/**
	 * 商店基本信息，评分取整数
	 */
	public HashMap<String, Object> parseQueryShopMsg(String json) throws Exception {
		JSONObject shop = new JSONObject(json);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("shopId", shop.getString("id"));
		map.put("shopName", shop.optString("shopName"));
		map.put("shopImg", shop.optString("shopImg"));
		map.put("shopDesc", shop.optString("shopDesc"));
		// Math.round gives a whole number, so 4.5 becomes "5" and 3.49 becomes "3"; a missing or
		// non-numeric score gives "0".
		map.put("shopScore", String.valueOf(Math.round(shop.optDouble("shopScore", 0))));
		map.put("shopTel", shop.optString("telephone"));
		map.put("shopUser", shop.optString("shopUser"));
		map.put("shopAddress", shop.optString("shopAddress"));
		return map;
	}

	/**
	 * 商店详细信息：{"shop":{...}}
	 */
	public HashMap<String, Object> parseQueryMoreShopMsg(String json) throws Exception {
		// Throws if the shop object is missing. Inside it every field is optional, so absent
		// fields become empty text, and the server's id is stored as shopId.
		JSONObject shop = new JSONObject(json).getJSONObject("shop");
		HashMap<String, Object> map = new HashMap<String, Object>();
		String[] keys = { "shopName", "telephone", "shopAddress", "shopNearBy", "shopOpenTime", "shopOpenDate",
				"delivery", "shopTypes", "shopDesc", "shopLatitude", "shopLongitude", "shopUser", "shopScore", "shopImg" };
		for (String key : keys) {
			map.put(key, shop.optString(key));
		}
		map.put("shopId", shop.optString("id"));
		return map;
	}

	/**
	 * 我收藏的商店（旧接口）
	 */
	public ArrayList<HashMap<String, Object>> parseQueryMyCollect(String json) throws Exception {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A missing myCollects array gives an empty list, but an entry that is not an object
		// throws from getJSONObject.
		JSONArray shops = array(new JSONObject(json), "myCollects");
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.getJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("shopId", shop.optString("id"));
			map.put("shopName", shop.optString("shopName"));
			map.put("telephone", shop.optString("telephone"));
			map.put("shopImage", shop.optString("shopImg"));
			map.put("shopAddress", shop.optString("shopAddress"));
			map.put("shopScore", shop.optString("shopScore", "0"));
			map.put("shopLatitude", shop.optString("shopLatitude", "0"));
			map.put("shopLongitude", shop.optString("shopLongitude", "0"));
			map.put("shopType", shop.optString("shopTypes"));
			map.put("isHideDel", "-1");
			list.add(map);
		}
		return list;
	}

	/*************************************** 分类、地址（assets） ***************************************/

	/**
	 * 首页一级分类：textItem为名称，shopTypes为二级分类数组
	 */
	public ArrayList<HashMap<String, Object>> parseShopType(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Reuses parseProductType and renames name to textItem, so both screens read the same
		// data; shopTypes stays as JSON array text.
		for (HashMap<String, Object> type : parseProductType(json)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("textItem", type.get("name"));
			map.put("shopTypes", type.get("shopTypes"));
			list.add(map);
		}
		return list;
	}

	/**
	 * 搜索页一级分类：name为名称，shopTypes为二级分类数组
	 */
	public ArrayList<HashMap<String, Object>> parseProductType(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray types = array(json);
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", type.optString("name"));
				// The sub-array is kept as JSON text, an empty one as "[]", which is the form
				// parseShopTypeDetail accepts.
				map.put("shopTypes", array(type, "shopTypes").toString());
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 二级分类：id和name
	 */
	public ArrayList<HashMap<String, Object>> parseShopTypeDetail(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray types = array(json);
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", type.optString("id"));
				map.put("name", type.optString("name"));
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 点击的二级分类：输入为HashMap.toString()的文本，如{detailItem=火锅, detailItemId=201}
	 */
	public HashMap<String, Object> parseDetailTypeItem(String s) {
		// Both keys are preset to empty text so they are present even when parsing fails.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("detailItemId", "");
		map.put("detailItem", "");
		try {
			// JSONObject也接受"="分隔和不加引号的值
			JSONObject item = new JSONObject(s);
			map.put("detailItemId", item.optString("detailItemId"));
			map.put("detailItem", item.optString("detailItem"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 省份（及"热门城市"、"全国省份"标题行）：name和sublist
	 */
	public ArrayList<HashMap<String, Object>> parseShopAdressType(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray rows = array(json);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", row.optString("name"));
				// sublist is kept as JSON array text, the form parseShopAdressCity accepts.
				map.put("sublist", array(row, "sublist").toString());
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 城市或区域：name
	 */
	public ArrayList<HashMap<String, Object>> parseShopAdressCity(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray names = array(json);
			for (int i = 0; i < names.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Each element becomes a row with only a name key; on failure, the rows read so
				// far are returned.
				map.put("name", names.getString(i));
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/*************************************** 商店图片、商品 ***************************************/

	/**
	 * 商店环境图片：SmallImageURL和ImageURL为完整地址
	 */
	public ArrayList<HashMap<String, Object>> parseShopInsideImage(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray images = array(new JSONObject(json), "insideImages");
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.getJSONObject(i);
				// The same full URL fills both SmallImageURL and ImageURL. For environmentImg
				// a.jpg it is the image server address followed by upload/a.jpg.
				String url = imageUrl("upload/" + image.optString("environmentImg"));
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", image.optString("id"));
				map.put("SmallImageURL", url);
				map.put("ImageURL", url);
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 商店的商品：imageName为缩略图完整地址，没有图片时为"null"
	 */
	public ArrayList<HashMap<String, Object>> parseShopProductMsg(String json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray products = array(new JSONObject(json), "products");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				String img = product.optString("imgName");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("productId", product.optString("id"));
				map.put("shopId", product.optString("shopId"));
				map.put("productName", product.optString("productName"));
				map.put("productPrice", product.optString("productPrice"));
				map.put("productDesc", product.optString("productDesc"));
				map.put("productGood", product.optString("productGood"));
				// An empty or literal "null" name is stored as the text "null" instead of a URL,
				// so callers test for that text; otherwise the product/cut/ URL is used.
				map.put("imageName", img.equals("") || img.equals("null") ? "null" : imageUrl("product/cut/" + img));
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 商品的全部图片，最后一项为商品封面（imgName）；商品详情页去掉最后一项，画廊只显示其余图片
	 */
	public ArrayList<HashMap<String, Object>> parseQueryShopAllProductImages(String json) throws Exception {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		JSONObject product = new JSONObject(json);
		JSONArray images = array(product, "productImages");
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.getJSONObject(i);
			// Gallery rows fall back to "-1" for an unknown width or height.
			list.add(productImage(image.optString("id"), image.optString("imgName"), image.optString("imgWidth", "-1"),
					image.optString("imgHeight", "-1"), product.optString("id")));
		}
		// The cover is appended last with id "0" and size "-1", so two gallery images give three
		// rows with the cover at index 2. imgName is required here, and its absence throws after
		// the gallery rows are built.
		list.add(productImage("0", product.getString("imgName"), "-1", "-1", product.optString("id")));
		return list;
	}

	/**
	 * Each row carries the bare name plus both the product/ URL and the product/cut/ URL of that
	 * same name.
	 */
	private HashMap<String, Object> productImage(String id, String name, String width, String height, String productId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("productImageId", id);
		map.put("imageName", name);
		map.put("productImageName", imageUrl("product/" + name));
		map.put("productImageNameSmall", imageUrl("product/cut/" + name));
		map.put("productImageWidth", width);
		map.put("productImageHeight", height);
		map.put("productId", productId);
		return map;
	}

	/*************************************** 搜索商店 ***************************************/

	/**
	 * 本平台商店搜索结果，距离单位为米
	 */
	public ArrayList<HashMap<String, Object>> parseQueryShopByCondition(JSONArray array) {
		// Entries that are not objects are skipped instead of failing. distance stays a Double in
		// metres, 0.0 when missing, and the other fields are strings.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject shop = array.optJSONObject(i);
			if (shop == null) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("shopId", shop.optString("id"));
			map.put("shopName", shop.optString("shopName"));
			map.put("telephone", shop.optString("telephone"));
			map.put("distance", shop.optDouble("distance", 0));
			map.put("shopScore", shop.optString("shopScore", "0"));
			map.put("shopImg", shop.optString("shopImg"));
			map.put("address", shop.optString("shopAddress"));
			map.put("shopLatitude", shop.optString("shopLatitude"));
			map.put("shopLongitude", shop.optString("shopLongitude"));
			list.add(map);
		}
		return list;
	}

	/**
	 * 按类型搜索（旧接口）：没有结果时返回shopId为"-1"的一项
	 */
	public ArrayList<HashMap<String, Object>> parseQueryShopByShopTypeId(String json) throws Exception {
		// Rows come from parseQueryShopByCondition. When none come back, a placeholder with shopId
		// "-1", empty fields, distance 0 and score "0" is added, so the list is never empty.
		ArrayList<HashMap<String, Object>> list = parseQueryShopByCondition(array(new JSONObject(json), "searchShopInfos"));
		if (list.isEmpty()) {
			HashMap<String, Object> none = new HashMap<String, Object>();
			String[] keys = { "shopName", "telephone", "shopImg", "address", "shopLatitude", "shopLongitude" };
			for (String key : keys) {
				none.put(key, "");
			}
			none.put("shopId", "-1");
			none.put("distance", 0);
			none.put("shopScore", "0");
			list.add(none);
		}
		return list;
	}

	/**
	 * 爱帮搜索结果：shopId加"aibang_"，距离换算为千米
	 */
	public ArrayList<HashMap<String, Object>> parseQueryShopAiBang(String json) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A missing bizs object or biz array gives an empty list, but each biz needs an id,
		// because getString throws JSONException otherwise.
		JSONObject bizs = new JSONObject(json).optJSONObject("bizs");
		JSONArray bizList = bizs == null ? new JSONArray() : array(bizs, "biz");
		for (int i = 0; i < bizList.length(); i++) {
			JSONObject biz = bizList.getJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("shopId", "aibang_" + biz.getString("id"));
			map.put("shopName", biz.optString("name"));
			map.put("telephone", biz.optString("tel"));
			// dist is clamped at 0 and divided by 1000.0, so 1530 becomes 1.53 and a missing or
			// negative value 0.0. This is kilometres, while parseQueryShopByCondition keeps
			// metres.
			map.put("distance", Math.max(0, biz.optInt("dist")) / 1000.0);
			map.put("shopScore", biz.optString("rate", "0"));
			map.put("shopImg", biz.optString("img_url"));
			map.put("address", biz.optString("addr"));
			map.put("shopLatitude", biz.optString("lat"));
			map.put("shopLongitude", biz.optString("lng"));
			list.add(map);
		}
		return list;
	}

	/*************************************** 评论与回复 ***************************************/

	/**
	 * 一条评论：评分同时放在shopScore和productScore；商家的第一条回复放在commentId、shopContent、shopCreateDate
	 */
	private static HashMap<String, Object> review(JSONObject c, String scoreKey, String replysKey) {
		// scoreKey picks the score field, read as an int, so 4.6 becomes 4 and a missing score 0.
		// The same text goes to both shopScore and productScore, so shop and product comments
		// share one layout.
		HashMap<String, Object> map = new HashMap<String, Object>();
		String score = String.valueOf(c.optInt(scoreKey));
		map.put("id", c.optString("id"));
		map.put("replyCommentId", c.optString("id"));
		map.put("createDate", c.optString("createDate"));
		map.put("reportUser", c.optString("reportUser"));
		map.put("nickName", c.optString("nickName", c.optString("reportUser")));
		map.put("content", c.optString("content"));
		map.put("userType", c.optString("userType", "user"));
		map.put("replyUser", c.optString("shopUser"));
		map.put("shopScore", score);
		map.put("productScore", score);
		map.put("userLevelScore", String.valueOf(c.optInt("userLevelScore")));
		map.put("showDel", "-1");
		map.put("shopId", c.optString("shopId"));
		map.put("shopName", c.optString("shopName"));
		map.put("shopNameTitle", c.optString("shopName"));
		map.put("productId", c.optString("productId"));
		map.put("productName", c.optString("productName"));
		JSONArray replys = array(c, replysKey);
		// The whole reply array is kept as JSON text, the form
		// parseQueryReviewShopDetailOfShopReplysAll reads back.
		map.put("shopReplys", replys.toString());
		map.put("commentId", "");
		map.put("shopContent", "");
		map.put("shopCreateDate", "");
		// Only the first reply whose userType is shop is copied, and the loop stops there. Without
		// one, commentId, shopContent and shopCreateDate stay empty.
		for (int i = 0; i < replys.length(); i++) {
			JSONObject reply = replys.optJSONObject(i);
			if (reply != null && reply.optString("userType").equals("shop")) {
				map.put("commentId", reply.optString("id"));
				map.put("shopContent", reply.optString("content"));
				map.put("shopCreateDate", reply.optString("createDate"));
				break;
			}
		}
		return map;
	}

	/** 对象中某个数组的全部评论 */
	private static ArrayList<HashMap<String, Object>> reviews(String json, String arrayKey, String scoreKey,
			String replysKey) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A missing array gives an empty list, but bad outer JSON or an element that is not an
		// object throws to the caller.
		JSONArray comments = array(new JSONObject(json), arrayKey);
		for (int i = 0; i < comments.length(); i++) {
			list.add(review(comments.getJSONObject(i), scoreKey, replysKey));
		}
		return list;
	}

	/** 出错时返回空列表的reviews */
	private static ArrayList<HashMap<String, Object>> reviewsOrNone(String json, String arrayKey, String scoreKey,
			String replysKey) {
		// Any JSONException discards rows already read and returns an empty list, unlike the
		// partial lists of the category parsers.
		try {
			return reviews(json, arrayKey, scoreKey, replysKey);
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<HashMap<String, Object>>();
		}
	}

	/** 回复列表：nickName、reportUser、content、createDate等 */
	private static ArrayList<HashMap<String, Object>> replys(JSONArray replys) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Entries that are not objects are skipped. content is copied into shopContent so reply
		// rows and review rows share that key.
		for (int i = 0; i < replys.length(); i++) {
			JSONObject reply = replys.optJSONObject(i);
			if (reply == null) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", reply.optString("id"));
			map.put("commentId", reply.optString("commentId"));
			map.put("content", reply.optString("content"));
			map.put("shopContent", reply.optString("content"));
			map.put("createDate", reply.optString("createDate"));
			map.put("reportUser", reply.optString("reportUser"));
			map.put("nickName", reply.optString("nickName", reply.optString("reportUser")));
			map.put("userType", reply.optString("userType"));
			map.put("replyUser", reply.optString("replyUser"));
			list.add(map);
		}
		return list;
	}

	/**
	 * Reads the reply array stored under arrayKey in an object; bad JSON gives an empty list.
	 */
	private static ArrayList<HashMap<String, Object>> replys(String json, String arrayKey) {
		try {
			return replys(array(new JSONObject(json), arrayKey));
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<HashMap<String, Object>>();
		}
	}

	/**
	 * 商品的评论（商品详情、评论列表）
	 */
	public ArrayList<HashMap<String, Object>> parseQueryProductReviewAndReplayList(String json) {
		return reviewsOrNone(json, "productComments", "productScore", "productReplys");
	}

	/**
	 * 一条商品评论的回复
	 */
	public ArrayList<HashMap<String, Object>> parseQueryProductReviewAndReplay(String json) {
		return replys(json, "productReplys");
	}

	/**
	 * 一条商店评论的回复
	 */
	public ArrayList<HashMap<String, Object>> parseQueryShopReviewAndReplay(String json) {
		return replys(json, "shopReplys");
	}

	/**
	 * 商店的全部评论
	 */
	public ArrayList<HashMap<String, Object>> parseQueryReviewShop(String json) {
		return reviewsOrNone(json, "shopComments", "shopScore", "shopReplys");
	}

	/**
	 * 我的商店评论
	 */
	public ArrayList<HashMap<String, Object>> parseQueryAllReview(String json) {
		// Same keys and result as parseQueryReviewShop; the two differ only in the response the
		// caller passes in.
		return reviewsOrNone(json, "shopComments", "shopScore", "shopReplys");
	}

	/**
	 * 我的商品评论
	 */
	public ArrayList<HashMap<String, Object>> parseQueryAllProductReview(String json) {
		return reviewsOrNone(json, "productComments", "productScore", "productReplys");
	}

	/**
	 * 商店详情页分页的评论：shopReplys为回复数组的文本
	 */
	public ArrayList<HashMap<String, Object>> parseQueryReviewShopDetailAll(String json) throws JSONException {
		// Unlike parseQueryReviewShop, a JSON error is thrown to the caller instead of giving an
		// empty list.
		return reviews(json, "shopComments", "shopScore", "shopReplys");
	}

	/**
	 * 大众点评商店在本平台的评论
	 */
	public ArrayList<HashMap<String, Object>> parseQueryReviewShopDetailAllDaZhong(String json) throws JSONException {
		// reviews adds exactly one row per array element, in order, so index i matches the
		// reparsed array below. businessId 123 gives shopId dazhong_123, replacing the shopId set
		// in review.
		ArrayList<HashMap<String, Object>> list = reviews(json, "hankowthamesComments", "businessScore", "shopReplys");
		JSONArray comments = array(new JSONObject(json), "hankowthamesComments");
		for (int i = 0; i < list.size(); i++) {
			list.get(i).put("shopId", "dazhong_" + comments.getJSONObject(i).optString("businessId"));
		}
		return list;
	}

	/**
	 * 爱帮商店在本平台的评论
	 */
	public ArrayList<HashMap<String, Object>> parseQueryReviewShopDetailAllAiBang(String json) throws JSONException {
		ArrayList<HashMap<String, Object>> list = reviews(json, "loveHelpComments", "loveHelpScore", "shopReplys");
		JSONArray comments = array(new JSONObject(json), "loveHelpComments");
		for (int i = 0; i < list.size(); i++) {
			// Same index pairing as the DaZhong version, but with loveHelpId and the aibang_
			// prefix that DelFlag.delAiBangFlag strips.
			list.get(i).put("shopId", "aibang_" + comments.getJSONObject(i).optString("loveHelpId"));
		}
		return list;
	}

	/**
	 * 评论下的回复（shopReplys的文本，""或"[]"为没有回复）：shopContent和userType
	 */
	public ArrayList<HashMap<String, Object>> parseQueryReviewShopDetailOfShopReplysAll(String json) {
		try {
			// Null or blank text gives an empty list through array(String), so empty text and "[]"
			// behave alike.
			return replys(array(json));
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<HashMap<String, Object>>();
		}
	}

	/**
	 * 服务器返回的{"flag":true|false}
	 */
	public static boolean parseTrueOrFalse(String json) throws Exception {
		// Throws if flag is missing or not boolean; getBoolean also accepts the strings "true" and
		// "false".
		return new JSONObject(json).getBoolean("flag");
	}
}
