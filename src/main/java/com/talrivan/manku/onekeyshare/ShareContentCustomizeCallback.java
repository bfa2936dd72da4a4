/*
 * Defines the single hook the share flow offers: onShare receives the platform and its params to
 * edit before sharing.
 */
package com.talrivan.manku.onekeyshare;

import cn.sharesdk.framework.Platform;

/** Lets the caller change the share content for one platform just before it is shared. */
public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
