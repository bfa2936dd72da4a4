/*
 * Implements the customising callback with an empty onShare, so the params reach the platform
 * unchanged.
 */
package com.talrivan.manku.onekeyshare;

import cn.sharesdk.framework.Platform;

/** The customising callback the share panel is given; it shares the content as it is. */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}
}
