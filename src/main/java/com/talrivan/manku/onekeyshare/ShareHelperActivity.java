/*
 * Runs one share chosen by intent extras and reports the outcome through its activity result.
 * onCreate builds the platform's params and starts the share with this activity as the
 * PlatformActionListener. The outcome therefore arrives in onCancel, onComplete or onError. Each
 * of these, like Back, sets a result code and finishes, and a caller started with
 * startActivityForResult can read that code.
 */
package com.talrivan.manku.onekeyshare;

import java.util.HashMap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.BaseActivity;

/**
 * Shares the "content" text and the image at the "imgUrl" path to the platform named by the
 * "type" extra (sina, tencent or wechatmoments) without any screen of its own. It finishes with
 * result 1 on cancel, Back or an unknown type, 2 on success and 3 on error.
 */
public class ShareHelperActivity extends BaseActivity implements PlatformActionListener {
	private static final String LAUCH = "com.talrivan.manku.ShareHelperActivity";

	public static Intent createIntent() {
		return new Intent(LAUCH);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "ShareHelperActivity";
		setContentView(R.layout.activity_sharehelper);
		String type = getIntent().getStringExtra("type");
		String text = getIntent().getStringExtra("content");
		String imagePath = getIntent().getStringExtra("imgUrl");
		Platform plat;
		// Both weibo platforms take the same text and image path, so they share the ShareCore path
		// and differ only in the platform name.
		if ("sina".equals(type) || "tencent".equals(type)) {
			plat = ShareSDK.getPlatform(this, "sina".equals(type) ? "SinaWeibo" : "TencentWeibo");
			plat.setPlatformActionListener(this);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("text", text);
			data.put("imagePath", imagePath);
			new ShareCore().share(plat, data);
		} else if ("wechatmoments".equals(type)) {
			// Moments needs its own params with share type 3 (text with an image), as in ShareImgActivity.
			plat = ShareSDK.getPlatform(this, "WechatMoments");
			plat.setPlatformActionListener(this);
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.shareType = 3;
			sp.title = "title";
			sp.text = text;
			sp.imagePath = imagePath;
			plat.share(sp);
		} else {
			// Unknown platform: nothing is shared, so it counts as cancelled.
			setResult(1, new Intent());
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back before any callback arrives counts as cancelled, with the same code 1 as onCancel.
		setResult(1, new Intent());
		finish();
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Log.e(TAG, "share-onCancel");
		setResult(1, new Intent());
		finish();
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Log.e(TAG, "share-onComplete");
		// Code 2 is the only result that means the share went through.
		setResult(2, new Intent());
		finish();
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		Log.e(TAG, "share-onError");
		// Code 3 tells a failure apart from a cancel, which is code 1.
		setResult(3, new Intent());
		finish();
	}
}
