// Stand-in for the ShareSDK social sign-in and sharing SDK. It holds only the members the app
// calls, so that the app's own code can run without the real service. Signing in gives a local
// account for the platform; nothing leaves the device.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;

public class Platform {

	// Action codes passed through to the listener.
	private static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PlatformActionListener listener;
	private boolean signedIn;

	Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Signs in the local account of this platform and reports its user on the main thread.
	 */
	public void showUser(String account) {
		signedIn = true;
		db.put("userId", "local_" + name.toLowerCase());
		db.put("nickname", name + " user");
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("avatar_hd", "");
		report(ACTION_USER_INFOR, res);
	}

	public void share(ShareParams params) {
		// The params are ignored and every share reports success, unlike ShareSDK, where a share
		// can also end in onError or onCancel.
		report(ACTION_SHARE, new HashMap<String, Object>());
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return signedIn;
	}

	public void removeAccount() {
		signedIn = false;
		db.clear();
	}

	private void report(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = listener;
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, action, res);
			}
		});
	}

	public static class ShareParams {
		public int shareType;
		public String title;
		public String text;
		public String imagePath;
	}
}
