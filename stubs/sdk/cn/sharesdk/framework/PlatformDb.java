// Stand-in for the ShareSDK social sign-in and sharing SDK. It holds only the members the app
// calls, so that the app's own code can run without the real service.
package cn.sharesdk.framework;

import java.util.HashMap;

// The signed-in account's data of one platform.
public class PlatformDb {

	private final HashMap<String, String> values = new HashMap<String, String>();

	public String getUserId() {
		return values.get("userId");
	}

	public String get(String key) {
		return values.get(key);
	}

	void put(String key, String value) {
		values.put(key, value);
	}

	void clear() {
		values.clear();
	}
}
