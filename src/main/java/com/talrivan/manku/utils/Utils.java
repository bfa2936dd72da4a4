/*
 * Static helpers that the rest of the app calls without shared state, except the LocalSetting
 * singleton that some of them read or clear. The file helpers create the app's directories on
 * external storage, check partly written files and copy streams. The JSON helpers flatten a
 * category array and check a response's "code" field, showing a toast when it does not match. The
 * remaining helpers download post avatars to disk, convert bitmaps and sizes, hash strings and
 * check Wi-Fi.
 */
package com.talrivan.manku.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.talrivan.manku.data.Post;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.view.LXToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static boolean isExist(String filePath, int size) {
		File f = new File(filePath);

		// a file smaller than the expected size is incomplete
		if (f.length() < size) {
			f.delete();
			return false;
		}

		return f.exists();
	}

	public static void checkRootDirOnSdcard() {
		File rootDir = new File(LocalSetting.rootDir);
		if (!rootDir.exists()) {
			rootDir.mkdir();
		}

		File thumbnailDir = new File(LocalSetting.thumbnailDir);
		if (!thumbnailDir.exists()) {
			thumbnailDir.mkdir();
		}

		File downloadDir = new File(LocalSetting.downloadDir);
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}
	}

	/**
	 * Neither stream is closed here, so the caller must close both; a read or write error is
	 * printed and the copy stops part way.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// 获得分类
	public static String parseCategory(String strArry) {
		String categoryStr = "";
		try {
			JSONArray array = new JSONArray(strArry);

			for (int i = 0; i < array.length(); i++) {
				categoryStr += "/" + array.getString(i);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// For ["a","b"] the loop builds "/a/b" and this strips the leading slash to give "a/b"; an
		// empty array gives "". After a parse error, the categories read so far are kept.
		return categoryStr.replaceFirst("/", "");
	}

	public static boolean judgeCodeValid(String jsonStr, String rightCode,
			Context context) {
		String code = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (!jsonObject.isNull("code"))
				code = jsonObject.getString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A code that is absent, JSON null or unreadable stays null and gets the generic retry
		// toast.
		if (code == null || !code.equals(rightCode)) {
			if ("1002".equals(code)) {
				// skey失效
				// 清空 uid 和 skey
				LocalSetting.getInstance(context).UID = "0";
				// The UID and skey are cleared on the shared LocalSetting instance, so every later
				// reader sees the logged-out values.
				LocalSetting.getInstance(context).skey = "";
				LXToast.makeText(context, "skey失效，请重新登录", Toast.LENGTH_SHORT)
						.show();
			} else if ("1001".equals(code)) {
				// 数据请求失败
				LXToast.makeText(context, "数据请求失败", Toast.LENGTH_SHORT).show();
			} else if ("1003".equals(code)) {
				// 金币不够
				LXToast.makeText(context, "您的金币不够，请充值", Toast.LENGTH_SHORT)
						.show();
			} else if ("1004".equals(code)) {
				// 此书您已经购买
				LXToast.makeText(context, "此书您已经购买", Toast.LENGTH_SHORT)
						.show();
			} else if ("1005".equals(code)) {
				// 不支持全本购买
				LXToast.makeText(context, "不支持全本购买", Toast.LENGTH_SHORT)
						.show();
			} else {
				LXToast.makeText(context, "网络不稳定，请重试", Toast.LENGTH_SHORT)
						.show();
			}

			return false;
		} else {
			return true;
		}
	}

	// convert from bitmap to byte array
	public static byte[] bitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	// convert from byte array to bitmap
	public static Bitmap bytesToBitmap(byte[] b) {
		if (b != null)
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		else
			return null;
	}

	public static void loadPostPicture(ArrayList<Post> postList) {
		for (Post post : postList) {
			URLConnection conn;
			try {
				conn = new URL(post.avatar).openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				// The input stream is opened before the path check, which is why a skipped post
				// closes it first.
				File mankuFile = new File(
						Environment.getExternalStorageDirectory() + "/manku");
				File file = new File(
						Environment.getExternalStorageDirectory()
								+ "/manku/manku" + post.title
								+ ".jpg");
				// Skips any post whose title makes the resolved file land outside the manku
				// directory, for example a title containing "../".
				if (!isInsideDir(mankuFile, file)) {
					is.close();
					continue;
				}
				if (!mankuFile.exists()) {
					mankuFile.mkdir();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fosImg = new FileOutputStream(file);
				try {
					byte[] buf = new byte[1024];
					int ch = -1;
					while ((ch = is.read(buf)) != -1) {
						fosImg.write(buf, 0, ch);
					}
				} finally {
					is.close();
					fosImg.close();
				}
			} catch (Exception e) {

			}
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as ".../manku2" from matching the prefix
		// ".../manku".
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	// size in bytes to megabytes with two decimals
	public static String convertSizeFormat(int fileSize) {
		// 1048576 is 1024 × 1024, so 1572864 bytes gives 1.5 and prints as "1.50"; the decimal
		// mark follows the default locale.
		double newSize = fileSize * 1.0 / 1048576;
		return String.format("%.2f", newSize);
	}

	public static int dip2px(int dip, Context context) {
		// Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3 dip at
		// scale 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dip * LocalSetting.getInstance(context).scale + 0.5);
	}

	public static String MD5(String info) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		char[] uCh = info.toCharArray();
		byte[] bChar = new byte[uCh.length];
		for (int i = 0; i < uCh.length; i++) {
			// Each char keeps only its low 8 bits, so characters above 255 hash as a different
			// byte.
			bChar[i] = (byte) uCh[i];
		}

		byte[] bRet = md.digest(bChar);

		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < bRet.length; i++) {
			int v = bRet[i] & 0xFF;
			// Pads bytes below 16 so that each byte gives two hex digits and the result is always
			// 32 characters.
			if (v < 16)
				ret.append("0");
			ret.append(Integer.toHexString(v));
		}

		return ret.toString();
	}

	public static String dataToString(String data) {
		String[] arr = data.split("-");
		String strTotal = "";
		for (int i = 0; i < arr.length; i++) {
			String strTemp;
			// For "ab-cd-efgh" the parts rebuild as "ab-" + "cd-" + "ef" = "ab-cd-ef". A third
			// part shorter than two characters throws, and input with fewer than three parts ends
			// with a trailing dash.
			if (i == 2) {
				strTemp = arr[i].substring(0, 2);
			} else {
				strTemp = arr[i] + "-";
			}

			strTotal += strTemp;
		}
		return strTotal;
	}

	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				// This reports whether Wi-Fi is available, which can be true while no connection
				// is active.
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

}
