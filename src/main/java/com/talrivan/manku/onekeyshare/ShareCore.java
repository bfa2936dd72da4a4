/*
 * Copies text and imagePath into fresh ShareParams and starts the platform's share.
 */
package com.talrivan.manku.onekeyshare;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/** Shares the map's "text" and "imagePath" to a platform; the result reaches the platform's listener. */
public class ShareCore {

	public boolean share(Platform plat, HashMap<String, Object> data) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.text = (String) data.get("text");
		sp.imagePath = (String) data.get("imagePath");
		plat.share(sp);
		// Returning true only means the share was started.
		return true;
	}
}
