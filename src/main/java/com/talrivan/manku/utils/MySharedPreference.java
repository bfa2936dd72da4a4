/*
 * Reads and writes the app's settings in the manku_settings preferences file, which is separate
 * from LocalSetting's user file. Each getter names its own default. Each save writes one key with
 * commit, so the value is on disk when the call returns.
 */
package com.talrivan.manku.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file.
 */
public class MySharedPreference {

	// the host of NetworkAgent's fixed activeURL
	private static final String DEFAULT_HOST = "http://203.0.113.10:3031/";

	private SharedPreferences sp;

	public MySharedPreference(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("manku_settings", Context.MODE_PRIVATE);
	}

	public boolean getFirstLoginState() {
		// Returns true on a fresh install and until saveFirstLoginState(false) has been called.
		return sp.getBoolean("first_login", true);
	}

	public void saveFirstLoginState(boolean first) {
		sp.edit().putBoolean("first_login", first).commit();
	}

	public boolean getAutoUpdate() {
		return sp.getBoolean("auto_update", true);
	}

	public void saveAutoUpdate(boolean auto) {
		sp.edit().putBoolean("auto_update", auto).commit();
	}

	// API base url, with a trailing "/"
	public String getHostAddr() {
		// Falls back to DEFAULT_HOST until saveHostAddr has stored another address.
		return sp.getString("host", DEFAULT_HOST);
	}

	public void saveHostAddr(String host) {
		sp.edit().putString("host", host).commit();
	}

	// collected book ids, comma separated
	public String getMyCollectBid() {
		return sp.getString("collect_bid", "");
	}

	public void saveMyCollectBid(String bid) {
		String bids = getMyCollectBid();
		// Appends without checking whether the bid is already listed; removeMyCollectBid drops
		// every copy of a bid.
		sp.edit().putString("collect_bid", bids.equals("") ? bid : bids + "," + bid).commit();
	}

	public void removeMyCollectBid(String bid) {
		StringBuilder sb = new StringBuilder();
		// Example: "3,7,9" without "7" becomes "3,9". Empty pieces, as in "" or ",,", are skipped,
		// so no stray commas are written.
		for (String b : getMyCollectBid().split(",")) {
			if (!b.equals("") && !b.equals(bid)) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(b);
			}
		}
		sp.edit().putString("collect_bid", sb.toString()).commit();
	}

	// the last recommend response
	public String getPostInfo() {
		return sp.getString("post_info", "");
	}

	public void savePostInfo(String info) {
		sp.edit().putString("post_info", info).commit();
	}

	public boolean getAutoBuyState() {
		// Auto buy stays off until it is turned on.
		return sp.getBoolean("auto_buy", false);
	}

	public void saveAutoBuyState(boolean auto) {
		sp.edit().putBoolean("auto_buy", auto).commit();
	}

	// warn when downloading without Wi-Fi
	public boolean getWifiState() {
		return sp.getBoolean("wifi_only", false);
	}

	public void saveWifiState(boolean wifi) {
		sp.edit().putBoolean("wifi_only", wifi).commit();
	}

	// true: 漫豆 (points), false: 金币 (score)
	public boolean getPurchaseType() {
		// Defaults to coins (false) until a choice is saved.
		return sp.getBoolean("purchase_type", false);
	}

	public void savePurchaseType(boolean points) {
		sp.edit().putBoolean("purchase_type", points).commit();
	}
}
