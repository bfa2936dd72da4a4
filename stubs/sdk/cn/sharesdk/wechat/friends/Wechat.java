// Stand-in for ShareSDK's WeChat platform. It holds only the members the app calls, so that the
// app's own code can run without the real service.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {

	public static class ShareParams extends Platform.ShareParams {
	}
}
