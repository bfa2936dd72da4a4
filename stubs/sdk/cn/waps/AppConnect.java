// Stand-in for the waps offer-wall (AppConnect) SDK. It holds only the members the app calls, so
// that the app's own code can run without the real ad service.
package cn.waps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AppConnect {

	private static AppConnect instance;

	private AppConnect() {
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect();
		return instance;
	}

	public void initAdInfo() {
	}

	public void close() {
	}

	public void showOffers(Context context) {
		showOffers(context, null);
	}

	/**
	 * Opens the offers screen: the app's own activity declared for the action
	 * "cn.waps.OffersWebView".
	 */
	public void showOffers(Context context, String userId) {
		Intent intent = new Intent("cn.waps.OffersWebView");
		intent.setPackage(context.getPackageName());
		if (userId != null)
			intent.putExtra("userId", userId);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
