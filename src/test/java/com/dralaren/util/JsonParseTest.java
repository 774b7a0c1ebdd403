/*
 * Feeds hand-written server replies and the shipped assets to JsonParse, and checks the map keys
 * and string values each parser produces. Some parsers run on a plain JsonParse, others on one
 * built with the application context. Expected image URLs are formed from the interface_url_image
 * resource read from the same context, so they follow whatever that resource holds.
 */
package com.dralaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralaren.mapshopuser.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules of the parsers, one group per reply shape the app reads. */
@RunWith(RobolectricTestRunner.class)
public class JsonParseTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final JsonParse parse = new JsonParse(context);
	/**
	 * Prefix of every expected image URL; the parsers add a folder such as upload/ or product/cut/
	 * before the file name.
	 */
	private final String images = context.getString(R.string.interface_url_image);

	@Test
	public void userAndFlagReplies() throws Exception {
		HashMap<String, Object> user = new JsonParse().parseQueryUserMsg("{\"id\":7,\"userName\":\"a@b.com\",\"userImg\":\"user.png\","
				+ "\"userAddress\":\"\",\"userLevelScore\":\"20\",\"otherName\":\"阿强\"}");
		// The numeric id 7 comes back as the string "7", stored under userId.
		assertEquals("7", user.get("userId"));
		assertEquals("a@b.com", user.get("userName"));
		assertEquals("20", user.get("userLevelScore"));
		assertEquals("阿强", user.get("otherName"));
		assertTrue(JsonParse.parseTrueOrFalse("{\"flag\":true}"));
		assertFalse(JsonParse.parseTrueOrFalse("{\"flag\":false}"));
	}

	@Test
	public void shopReplies() throws Exception {
		String shop = "{\"id\":\"1\",\"shopName\":\"岭南茶餐厅\",\"telephone\":\"020-1\",\"shopAddress\":\"广州\",\"shopOpenDate\":\"01234\","
				+ "\"delivery\":\"y\",\"shopTypes\":\"粤菜\",\"shopDesc\":\"八折\",\"shopUser\":\"shop1\",\"shopImg\":\"shop_1.png\",\"shopScore\":\"4.3\"}";
		HashMap<String, Object> index = new JsonParse().parseQueryShopMsg(shop);
		// ShopIndexActivity reads the score with Integer.parseInt and the phone as shopTel
		assertEquals("4", index.get("shopScore"));
		assertEquals("020-1", index.get("shopTel"));
		assertEquals("shop1", index.get("shopUser"));
		// This parser expects the shop nested under a shop key; a field the reply lacks, such as
		// shopNearBy, becomes an empty string.
		HashMap<String, Object> more = parse.parseQueryMoreShopMsg("{\"shop\":" + shop + "}");
		assertEquals("01234", more.get("shopOpenDate"));
		assertEquals("y", more.get("delivery"));
		assertEquals("", more.get("shopNearBy"));
	}

	@Test
	public void shopLists() throws Exception {
		ArrayList<HashMap<String, Object>> own = new JsonParse().parseQueryShopByCondition(new JSONArray("[{\"id\":\"3\","
				+ "\"shopName\":\"超市\",\"telephone\":\"020\",\"shopAddress\":\"天河路\",\"shopImg\":\"shop_3.png\",\"shopScore\":\"0.0\","
				+ "\"shopLatitude\":\"23.117\",\"shopLongitude\":\"113.305\",\"distance\":434}]"));
		// For the own server, id becomes shopId, shopAddress becomes address, and the distance 434
		// is kept as is.
		assertEquals("3", own.get(0).get("shopId"));
		assertEquals("天河路", own.get(0).get("address"));
		assertEquals(434.0, Double.parseDouble(own.get(0).get("distance").toString()), 0);
		// AiBang rows: prefixed ids, distances in kilometres
		ArrayList<HashMap<String, Object>> aibang = new JsonParse().parseQueryShopAiBang("{\"result_num\":1,\"bizs\":{\"biz\":"
				+ "[{\"id\":\"880002\",\"name\":\"快餐\",\"tel\":\"020\",\"addr\":\"体育西路\",\"lat\":\"23.122\",\"lng\":\"113.312\","
				+ "\"rate\":3.5,\"img_url\":\"http://x/ab.png\",\"dist\":495}]}}");
		assertEquals("aibang_880002", aibang.get(0).get("shopId"));
		// AiBang's dist 495 becomes 0.495, ids get the aibang_ prefix, and the numeric rate 3.5
		// becomes the string "3.5".
		assertEquals(0.495, Double.parseDouble(aibang.get(0).get("distance").toString()), 1e-9);
		assertEquals("3.5", aibang.get(0).get("shopScore"));
		// the old type search marks "nothing found" with shopId -1
		ArrayList<HashMap<String, Object>> none = new JsonParse().parseQueryShopByShopTypeId("{\"searchShopInfos\":[]}");
		// An empty result still gives one row, so callers test for shopId -1 rather than for an
		// empty list.
		assertEquals(1, none.size());
		assertEquals("-1", none.get(0).get("shopId"));
	}

	@Test
	public void productsAndPhotos() throws Exception {
		ArrayList<HashMap<String, Object>> products = parse.parseShopProductMsg("{\"products\":[{\"id\":\"1\",\"productName\":\"虾饺皇\","
				+ "\"productPrice\":\"28\",\"productDesc\":\"鲜\",\"productGood\":\"90%\",\"imgName\":\"cover_1.png\"},"
				+ "{\"id\":\"4\",\"productName\":\"毛肚\",\"productPrice\":\"38\",\"productDesc\":\"\",\"productGood\":\"100%\",\"imgName\":\"\"}]}");
		assertEquals("1", products.get(0).get("productId"));
		// The list shows the cut-down cover under product/cut/. An empty imgName gives the
		// four-letter text null, not a URL.
		assertEquals(images + "product/cut/cover_1.png", products.get(0).get("imageName"));
		assertEquals("null", products.get(1).get("imageName"));
		List<HashMap<String, Object>> inside = parse.parseShopInsideImage("{\"insideImages\":[{\"id\":5,\"environmentImg\":\"inside_1_1.png\"}]}");
		assertEquals(images + "upload/inside_1_1.png", inside.get(0).get("ImageURL"));
		// Inside photos use the same upload/ URL for both the full and the small image.
		assertEquals(images + "upload/inside_1_1.png", inside.get(0).get("SmallImageURL"));
		// the product's cover comes last; ProductDetailActivity drops it and shows the photos
		List<HashMap<String, Object>> all = parse.parseQueryShopAllProductImages("{\"id\":\"1\",\"imgName\":\"cover_1.png\",\"productImages\":"
				+ "[{\"id\":6,\"productId\":\"1\",\"imgName\":\"prod_1_1.png\",\"imgWidth\":\"480\",\"imgHeight\":\"360\"}]}");
		// One product photo plus the cover makes two entries; with no photos, only the cover
		// remains, as the last assertion shows.
		assertEquals(2, all.size());
		assertEquals(images + "product/prod_1_1.png", all.get(0).get("productImageName"));
		assertEquals(images + "product/cut/prod_1_1.png", all.get(0).get("productImageNameSmall"));
		assertEquals("cover_1.png", all.get(1).get("imageName"));
		assertEquals(1, parse.parseQueryShopAllProductImages("{\"id\":\"4\",\"imgName\":\"cover_4.png\",\"productImages\":[]}").size());
	}

	@Test
	public void reviewsWithReplies() throws Exception {
		String replied = "{\"id\":22,\"shopId\":\"1\",\"content\":\"偏甜\",\"reportUser\":\"lee@example.com\",\"userType\":\"user\","
				+ "\"createDate\":\"2024-04-01 08:40:00\",\"shopScore\":3,\"nickName\":\"李先生\",\"userLevelScore\":30,\"shopName\":\"岭南\","
				+ "\"shopUser\":\"shop1\",\"shopReplys\":[{\"id\":23,\"commentId\":\"22\",\"content\":\"会调整\",\"reportUser\":\"shop1\","
				+ "\"userType\":\"shop\",\"createDate\":\"2024-04-02 09:00:00\",\"nickName\":\"岭南\"}]}";
		String plain = "{\"id\":21,\"shopId\":\"1\",\"content\":\"排队\",\"reportUser\":\"guest@example.com\",\"createDate\":\"2024\","
				+ "\"shopScore\":4,\"userLevelScore\":0,\"shopName\":\"岭南\",\"shopReplys\":[]}";
		String body = "{\"shopComments\":[" + replied + "," + plain + "]}";
		ArrayList<HashMap<String, Object>> page = parse.parseQueryReviewShopDetailAll(body);
		// Numeric ids and scores come back as strings. shopReplys is kept as JSON text, which the
		// replies parser below takes as its input.
		assertEquals("22", page.get(0).get("id"));
		assertEquals("3", page.get(0).get("shopScore"));
		ArrayList<HashMap<String, Object>> replys = new JsonParse().parseQueryReviewShopDetailOfShopReplysAll(page.get(0).get("shopReplys").toString());
		assertEquals("会调整", replys.get(0).get("shopContent"));
		assertEquals("shop", replys.get(0).get("userType"));
		// review lists: the shop's reply in commentId/shopContent, "" when there is none; scores under both keys
		ArrayList<HashMap<String, Object>> list = parse.parseQueryReviewShop(body);
		// commentId holds the reply's own id, 23, not the comment id 22 that the reply points to.
		assertEquals("23", list.get(0).get("commentId"));
		assertEquals("会调整", list.get(0).get("shopContent"));
		assertEquals("", list.get(1).get("commentId"));
		assertEquals("4", list.get(1).get("productScore"));
		// A review without nickName falls back to its reportUser, and the score also appears under
		// productScore.
		assertEquals("guest@example.com", list.get(1).get("nickName"));
		ArrayList<HashMap<String, Object>> mine = parse.parseQueryAllReview(body);
		assertEquals("岭南", mine.get(0).get("shopNameTitle"));
		// For shop reviews productName is empty, shopNameTitle comes from shopName, and replyUser
		// comes from shopUser.
		assertEquals("", mine.get(0).get("productName"));
		assertEquals("shop1", mine.get(0).get("replyUser"));
		// reply rows carry both nickName and reportUser
		ArrayList<HashMap<String, Object>> answers = parse.parseQueryProductReviewAndReplay("{\"productReplys\":[{\"id\":9,\"commentId\":\"8\","
				+ "\"content\":\"谢谢\",\"reportUser\":\"shop1\",\"userType\":\"shop\",\"createDate\":\"2024\",\"nickName\":\"岭南\"}]}");
		assertEquals("岭南", answers.get(0).get("nickName"));
		assertEquals("shop1", answers.get(0).get("reportUser"));
		// Dianping comments kept on the own server: businessScore is the score, ids get their prefix
		ArrayList<HashMap<String, Object>> dp = parse.parseQueryReviewShopDetailAllDaZhong("{\"hankowthamesComments\":[{\"id\":30,"
				+ "\"businessId\":\"2951611\",\"content\":\"好\",\"reportUser\":\"w\",\"createDate\":\"2024\",\"businessScore\":4,\"shopReplys\":[]}]}");
		assertEquals("4", dp.get(0).get("shopScore"));
		assertEquals("dazhong_2951611", dp.get(0).get("shopId"));
		// An empty reply array is kept as the text "[]", which the replies parser turns into an
		// empty list.
		assertEquals("[]", dp.get(0).get("shopReplys"));
	}

	@Test
	public void chatLineDefaults() {
		// the review notice has no sendDateStr or otherName, and toUser is dropped when null
		HashMap<String, Object> comment = new JsonParse().parseChatBackMsg("{\"fromUser\":\"a@b.com\",\"content\":\"3\",\"image\":\"\","
				+ "\"level\":\"comment\"}");
		assertEquals("comment", comment.get("level"));
		// Keys missing from the reply, and a null toUser, come back as empty strings.
		assertEquals("", comment.get("sendDateStr"));
		assertEquals("", comment.get("otherName"));
		assertEquals("", comment.get("toUser"));
		assertEquals("", comment.get("recordStr"));
		// Text that is not JSON gives a map of empty strings instead of an exception.
		HashMap<String, Object> broken = parse.parseChatBackMsg("not json");
		assertEquals("", broken.get("level"));
		assertEquals("", broken.get("fromUser"));
	}

	@Test
	public void assetsAsShipped() throws Exception {
		JsonParse plain = new JsonParse();
		String types = asset("shopType.txt");
		// the home page's sixteen category buttons and the search page's sixteen icons index this list
		ArrayList<HashMap<String, Object>> home = plain.parseShopType(types);
		// Both parsers read the same file; the loop below checks that their names line up index by
		// index.
		ArrayList<HashMap<String, Object>> search = plain.parseProductType(types);
		assertEquals(16, home.size());
		assertEquals(16, search.size());
		assertEquals("美食", home.get(0).get("textItem"));
		boolean customRoute = false;
		for (int i = 0; i < search.size(); i++) {
			assertEquals(search.get(i).get("name"), home.get(i).get("textItem"));
			ArrayList<HashMap<String, Object>> detail = plain.parseShopTypeDetail(home.get(i).get("shopTypes").toString());
			assertFalse(detail.isEmpty());
			for (HashMap<String, Object> d : detail) {
				// Records whether any kind in any category has id 232; at least one must.
				customRoute |= d.get("id").equals("232");
			}
		}
		assertTrue(customRoute);
		// SearchActivity: row 0 and row 17 are the headers, rows below 17 are cities with their
		// areas, entry 0 of every list is stood in for by entry 1
		ArrayList<HashMap<String, Object>> rows = plain.parseShopAdressType(asset("address.txt"));
		assertEquals("热门城市", rows.get(0).get("name"));
		assertEquals("北京", rows.get(1).get("name"));
		assertEquals("全国省份", rows.get(17).get("name"));
		assertEquals("广东省", rows.get(18).get("name"));
		// Row 17, the second header, has no sublist to check. Every other row must have at least
		// two entries, since entry 0 stands for entry 1.
		for (int i = 1; i < rows.size(); i++) {
			if (i != 17) {
				assertTrue(plain.parseShopAdressCity(rows.get(i).get("sublist").toString()).size() >= 2);
			}
		}
		assertEquals("天河区", plain.parseShopAdressCity(rows.get(3).get("sublist").toString()).get(1).get("name"));
	}

	@Test
	public void detailTypeItemFromHashMapText() {
		// what IndexActivity hands over: a clicked page item's toString with "/" made "-"
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("detailItem", "快餐/小吃");
		item.put("detailItemId", "203");
		// HashMap.toString gives {key=value, ...}; the slash is replaced first, as IndexActivity
		// does, and the parser must read the pair back in either entry order.
		HashMap<String, Object> back = new JsonParse().parseDetailTypeItem(item.toString().replaceAll("/", "-"));
		assertEquals("203", back.get("detailItemId").toString());
		assertEquals("快餐-小吃", back.get("detailItem").toString());
		item.put("detailItem", "自定义路线");
		item.put("detailItemId", "232");
		// Without a slash in the text, the map string is passed unchanged.
		assertEquals("232", new JsonParse().parseDetailTypeItem(item.toString()).get("detailItemId").toString());
	}

	@Test
	public void emptyInputs() {
		JsonParse plain = new JsonParse();
		assertTrue(plain.parseShopTypeDetail("[]").isEmpty());
		// Both an empty string and an empty array give an empty reply list.
		assertTrue(plain.parseQueryReviewShopDetailOfShopReplysAll("").isEmpty());
		assertTrue(plain.parseQueryReviewShopDetailOfShopReplysAll("[]").isEmpty());
		assertTrue(plain.parseShopAdressCity("[]").isEmpty());
		assertTrue(parse.parseShopProductMsg("{\"products\":[]}").isEmpty());
		assertTrue(parse.parseQueryProductReviewAndReplayList("{\"productComments\":[]}").isEmpty());
		assertTrue(parse.parseQueryShopReviewAndReplay("{\"shopReplys\":[]}").isEmpty());
	}

	private String asset(String name) throws Exception {
		try (InputStream in = context.getAssets().open(name)) {
			// Reads the whole asset as UTF-8; try-with-resources closes the stream even when
			// reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
