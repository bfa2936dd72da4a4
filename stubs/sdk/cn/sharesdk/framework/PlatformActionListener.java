// Stand-in for the ShareSDK social sign-in and sharing SDK. It holds only the members the app
// calls, so that the app's own code can run without the real service.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
