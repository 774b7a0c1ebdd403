/*
 * Part of the stand-in for the Baidu map and location SDK, not an SDK class: the small place table
 * that the stand-in's geocoding, reverse geocoding and location fixes answer from, and the plain
 * geometry of its straight-line routes. Coordinates are degrees x 1E6, latitude first, as GeoPoint
 * holds them; the stand-in keeps one datum and converts none.
 */
package com.baidu.standin;

import java.util.Locale;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public final class Places {

	/** 一个地点：省、市、区与其坐标。 */
	public static final class Place {
		public final String province;
		public final String city;
		/** "" for a place that stands for a whole city */
		public final String district;
		public final int latE6;
		public final int lngE6;

		Place(String province, String city, String district, int latE6, int lngE6) {
			this.province = province;
			this.city = city;
			this.district = district;
			this.latE6 = latE6;
			this.lngE6 = lngE6;
		}

		public GeoPoint point() {
			return new GeoPoint(latE6, lngE6);
		}

		/** "广东省广州市天河区"; a municipality is named once: "北京市朝阳区". */
		public String address() {
			return (province.equals(city) ? "" : province) + city + district;
		}

		/** The district, or the city for a place that stands for a whole city. */
		public String name() {
			return district.equals("") ? city : district;
		}
	}

	/** The first district listed for a city is the seat of its government and stands for the city. */
	private static final Place[] TABLE = {
		new Place("广东省", "广州市", "越秀区", 23129000, 113266800),
		new Place("广东省", "广州市", "天河区", 23124700, 113361200),
		new Place("广东省", "广州市", "海珠区", 23083800, 113317200),
		new Place("广东省", "广州市", "白云区", 23157500, 113273200),
		new Place("广东省", "广州市", "番禺区", 22937700, 113384100),
		new Place("广东省", "深圳市", "福田区", 22541000, 114055000),
		new Place("广东省", "深圳市", "南山区", 22533300, 113930500),
		new Place("北京市", "北京市", "东城区", 39928800, 116416300),
		new Place("北京市", "北京市", "朝阳区", 39921500, 116443100),
		new Place("北京市", "北京市", "海淀区", 39959900, 116298100),
		new Place("上海市", "上海市", "黄浦区", 31231700, 121484600),
		new Place("上海市", "上海市", "浦东新区", 31221500, 121544700),
		new Place("浙江省", "杭州市", "上城区", 30242500, 120169100),
		new Place("浙江省", "杭州市", "西湖区", 30259500, 120130200),
	};

	private static final double EARTH_RADIUS = 6371000; // 米

	private Places() {
	}

	/**
	 * Finds the place a typed address names, within the area a city argument names ("广州",
	 * "广州市", "广东省", "" or null). A district named in the address gives that district; else a
	 * city or province named in the address, or with no address the area itself, gives that city
	 * as a whole (its seat's point). An address that names no place in the table finds nothing.
	 *
	 * @return the place, or null when nothing is found
	 */
	public static Place geocode(String address, String area) {
		address = address == null ? "" : address.trim();
		area = area == null ? "" : area.trim();
		Place best = null;
		int bestScore = 0;
		boolean bestDistrict = false;
		for (Place p : TABLE) {
			boolean district = address.contains(key(p.district));
			int inAddress = (district ? 4 : 0) + (address.contains(key(p.city)) ? 2 : 0)
					+ (address.contains(key(p.province)) ? 1 : 0);
			int inArea = (area.contains(key(p.city)) ? 2 : 0) + (area.contains(key(p.province)) ? 1 : 0);
			if (address.length() > 0 ? inAddress == 0 : inArea == 0) {
				continue;
			}
			int score = inAddress * 4 + inArea;
			if (score > bestScore) { // 同分取表中靠前的（市政府所在区）
				best = p;
				bestScore = score;
				bestDistrict = district;
			}
		}
		if (best == null || bestDistrict) {
			return best;
		}
		return new Place(best.province, best.city, "", best.latE6, best.lngE6);
	}

	/** A name without its suffix, as people type it: "广州市" -> "广州", "浦东新区" -> "浦东". */
	private static String key(String name) {
		if (name.endsWith("新区")) {
			return name.substring(0, name.length() - 2);
		}
		return name.length() > 2 ? name.substring(0, name.length() - 1) : name;
	}

	/** The place nearest to a point, or null for a point off the map (or none). */
	public static Place nearest(GeoPoint point) {
		if (!onMap(point)) {
			return null;
		}
		Place best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (Place p : TABLE) {
			int d = distance(point, p.point());
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** Whether a point lies in the area the map covers (China); (0, 0), an unset point, does not. */
	public static boolean onMap(GeoPoint point) {
		return point != null && point.getLatitudeE6() >= 3000000 && point.getLatitudeE6() <= 54000000
				&& point.getLongitudeE6() >= 73000000 && point.getLongitudeE6() <= 136000000;
	}

	/** Great-circle distance in whole metres. */
	public static int distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	/** The compass direction (one of eight) from one point towards another, e.g. "东北". */
	public static String direction(GeoPoint from, GeoPoint to) {
		double dLat = (to.getLatitudeE6() - from.getLatitudeE6()) / 1e6;
		double dLng = (to.getLongitudeE6() - from.getLongitudeE6()) / 1e6
				* Math.cos(Math.toRadians(from.getLatitudeE6() / 1e6));
		double bearing = Math.toDegrees(Math.atan2(dLng, dLat)); // 0 = 北, 90 = 东
		String[] names = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
		return names[(int) Math.round((bearing + 360) / 45) % 8];
	}

	/** A length for reading: "850米", "12.3公里". */
	public static String length(int metres) {
		if (metres < 1000) {
			return metres + "米";
		}
		return String.format(Locale.ROOT, "%.1f公里", metres / 1000.0);
	}

	/** A duration for reading, in whole minutes (at least 1): "15分钟". */
	public static String duration(int seconds) {
		return Math.max(1, Math.round(seconds / 60f)) + "分钟";
	}
}
