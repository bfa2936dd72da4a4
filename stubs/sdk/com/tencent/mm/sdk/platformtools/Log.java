// Stand-in for the WeChat SDK's log helper. It holds only the member the app calls, so that the
// app's own code can run.
package com.tencent.mm.sdk.platformtools;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
