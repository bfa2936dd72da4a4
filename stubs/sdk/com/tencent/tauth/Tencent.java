// Stand-in for the Tencent Open SDK (QQ sign-in). It holds only the members the app calls, so
// that the app's own code can run without the real service. Signing in gives a local QQ
// account; nothing leaves the device.
package com.tencent.tauth;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

	private static final String LOCAL_OPENID = "local_qq_openid";

	private static final HashMap<String, Tencent> instances = new HashMap<String, Tencent>();

	// The signed-in QQ account is one per device, shared by every instance, so that signing out
	// through any instance ends it.
	private static String openId;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Tencent() {
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = instances.get(appId);
		if (tencent == null) {
			tencent = new Tencent();
			instances.put(appId, tencent);
		}
		return tencent;
	}

	public boolean isSessionValid() {
		return openId != null;
	}

	public String getOpenId() {
		return openId;
	}

	/**
	 * Signs in the local QQ account and reports its openid on the main thread.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		// No login screen is shown and the scope is ignored, unlike the Tencent SDK, which has the
		// user authorize in QQ or a web page.
		openId = LOCAL_OPENID;
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", openId);
		} catch (JSONException e) {
			// not reached: the keys and values are plain
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	public void logout(Context context) {
		openId = null;
	}

	/**
	 * Answers a graph request on the main thread: the user's profile for
	 * "user/get_simple_userinfo", a plain success for any other path.
	 */
	public void requestAsync(String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			if ("user/get_simple_userinfo".equals(graphPath)) {
				response.put("nickname", "QQ user");
				response.put("figureurl", "");
			}
		} catch (JSONException e) {
			// not reached: the keys and values are plain
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response, state);
			}
		});
	}

	/**
	 * The params and animations are ignored and success is always posted, unlike the Tencent SDK,
	 * which opens a screen to choose and upload an avatar.
	 */
	public void setAvatar(Activity activity, Bundle params, final IUiListener listener,
			int enterAnim, int exitAnim) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException e) {
			// not reached: the keys and values are plain
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	// No activity of this stand-in returns a result.
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
