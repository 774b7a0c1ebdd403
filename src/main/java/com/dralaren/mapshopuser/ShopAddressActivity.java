/*
 * Reads assets/address.txt as UTF-8 and parses it into a left-hand list. A chosen province's
 * cities go into a right-hand list. Entries before the 全国省份 heading are picked directly as cities;
 * entries after it load their sublist on the right. Choosing any city saves it through
 * SharedPreferenceUtil and closes the screen.
 */
package com.dralaren.mapshopuser;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dralaren.util.JsonParse;
import com.dralaren.util.SharedPreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择城市：先选省份再选城市（assets/address.txt），保存的城市由首页和搜索页在onStart中读取
 */
public class ShopAddressActivity extends MyActivity {
	private ArrayList<HashMap<String, Object>> alistProvince;
	/**
	 * Backing list of adapterCity. It is cleared and refilled in place so notifyDataSetChanged
	 * shows the new rows.
	 */
	private ArrayList<HashMap<String, Object>> alistCity = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapterCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_address);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_title_shop_address);
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lvProvince = (ListView) findViewById(R.id.lvProvince);
		ListView lvCity = (ListView) findViewById(R.id.lvCity);

		final JsonParse jsonParse = new JsonParse();
		alistProvince = jsonParse.parseShopAdressType(readAddress());
		lvProvince.setAdapter(new SimpleAdapter(getApplicationContext(), alistProvince,
				R.layout.listview_item_shopaddress_city, new String[] { "name" }, new int[] { R.id.tvCityName }));
		adapterCity = new SimpleAdapter(getApplicationContext(), alistCity,
				R.layout.listview_item_shopaddress_city, new String[] { "name" }, new int[] { R.id.tvCityName });
		lvCity.setAdapter(adapterCity);

		// “热门城市”下是城市，“全国省份”下是省份，省份的列表是它的城市，第一项“全部”不是城市
		lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = alistProvince.get(position).get("name").toString();
				// Heading rows do nothing when tapped.
				if (name.equals("全国省份") || name.equals("热门城市")) {
					return;
				}
				// Example: with the heading at index 5, positions 1 to 4 are chosen directly as
				// cities, and later positions are provinces.
				if (position < provinceStart()) {
					chooseCity(name);
					return;
				}
				alistCity.clear();
				alistCity.addAll(jsonParse.parseShopAdressCity(alistProvince.get(position).get("sublist").toString()));
				// An empty sublist would make remove(0) throw IndexOutOfBoundsException.
				alistCity.remove(0);
				adapterCity.notifyDataSetChanged();
			}
		});

		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseCity(alistCity.get(position).get("name").toString());
			}
		});
	}

	private int provinceStart() {
		for (int i = 0; i < alistProvince.size(); i++) {
			if (alistProvince.get(i).get("name").toString().equals("全国省份")) {
				return i;
			}
		}
		// With no heading, every entry is treated as a province.
		return 0;
	}

	private void chooseCity(String city) {
		new SharedPreferenceUtil(getApplicationContext()).setCity(city);
		finish();
	}

	private String readAddress() {
		StringBuilder buffer = new StringBuilder();
		try {
			// A read failure is only printed, and whatever text was read before it, possibly none,
			// is passed to the parser.
			BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("address.txt"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// readLine strips line breaks, so they are added back to keep the text's line
				// structure.
				buffer.append(line).append('\n');
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	@Override
	public void getMessage(String serverMsg) {
	}
}
