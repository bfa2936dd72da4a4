// Stand-in for the ShareSDK social sign-in and sharing SDK. It holds only the members the app
// calls, so that the app's own code can run without the real service.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;

public class ShareSDK {

	// One Platform object per name, kept for the whole process.
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	/**
	 * An empty body, whereas ShareSDK's initSDK sets the SDK up.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		Platform plat = platforms.get(name);
		if (plat == null) {
			plat = new Platform(name);
			platforms.put(name, plat);
		}
		return plat;
	}
}
