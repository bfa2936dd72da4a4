/*
 * Keeps process-wide settings: static folder paths on external storage, a cover ratio and a
 * tag-to-Context map. It also keeps one lazily made instance that holds the signed-in uid and skey
 * read from SharedPreferences, plus the screen width and density. saveCurrentUserInfo updates the
 * instance and the stored pair together.
 */
package com.talrivan.manku.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's folders, the screen size and the signed-in user. UID "0" means signed out.
 */
public class LocalSetting {

	private static final String PREFS = "manku_user";
	private static final String KEY_UID = "uid";
	private static final String KEY_SKEY = "skey";

	// folders on external storage; Utils.checkRootDirOnSdcard creates root, thumbnail and download
	public static String rootDir = Environment.getExternalStorageDirectory() + "/manku";
	public static String thumbnailDir = rootDir + "/thumbnail";
	public static String downloadDir = rootDir + "/download";
	public static String shareDir = rootDir + "/share";
	public static String versionDir = rootDir + "/version";

	// height / width of a book cover cell
	public static float rate = 1.33f;

	// tag -> Context, see BaseActivity.initActivityTAG
	public static Map<String, Context> mContextMap = new HashMap<String, Context>();

	private static LocalSetting instance;

	private Context mContext;

	public String UID;
	public String skey;
	public int w_width;
	public float scale;

	private LocalSetting(Context context) {
		mContext = context.getApplicationContext();
		SharedPreferences sp = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A fresh install has no stored uid, so the app starts signed out as "0".
		UID = sp.getString(KEY_UID, "0");
		skey = sp.getString(KEY_SKEY, "");
		// Width and density are read once, when the instance is made, and are not refreshed
		// afterwards, for example on rotation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		w_width = dm.widthPixels;
		scale = dm.density;
	}

	// also called from the download threads
	public static synchronized LocalSetting getInstance(Context context) {
		if (instance == null) {
			instance = new LocalSetting(context);
		}
		return instance;
	}

	/**
	 * Keeps the user across restarts; ("0", ...) signs out.
	 */
	public void saveCurrentUserInfo(String uid, String skey) {
		// Assigning UID or skey directly changes only memory; this method also writes them with
		// commit, so the next start reads them back.
		this.UID = uid;
		this.skey = skey;
		mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_UID, uid).putString(KEY_SKEY, skey).commit();
	}
}
