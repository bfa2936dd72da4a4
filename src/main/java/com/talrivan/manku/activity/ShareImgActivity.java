/*
 * Lets the user write text for an image passed as the "imgUrl" extra, pick a platform button and
 * share both through ShareSDK. Each button listener stores its choice in type and swaps the three
 * button images so only the chosen one looks selected. onClicSharekBtn reads type to build the
 * platform and its share data, with this activity registered as the PlatformActionListener. The
 * onCancel, onComplete and onError callbacks close the progress dialog and finish with result
 * codes 1, 2 and 3, and the return button also finishes with code 1.
 */
package com.talrivan.manku.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.talrivan.manku.R;
import com.talrivan.manku.onekeyshare.ShareCore;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

import java.util.HashMap;

public class ShareImgActivity extends BaseActivity implements PlatformActionListener{
	private static final String LAUCH = "com.talrivan.manku.ShareImgActivity";

	private String TAG = "ShareImgActivity";

	private ImageView sinaBtn = null;
	private ImageView tencentBtn = null;
	private ImageView wechatMomentsBtn = null;
	private MyProgressDialog progressDialog;
	private View.OnClickListener sinaClickListener = null;
	private View.OnClickListener tencentClickListener = null;
	private View.OnClickListener wechatMomentsClickListener = null;
	
	private ImageView image = null;
	private EditText inputText = null;
	private TextView textNum = null;
	/**
	 * Empty until a platform button is clicked; the listeners set it to "sina", "tencent" or
	 * "wechatMoments", and onClicSharekBtn compares against these exact strings.
	 */
	private String type = "";
	/**
	 * Holds the platform last used for sharing, whose action listener is this activity.
	 */
	private Platform plat = null;
	public static Intent createIntent() {
		return new Intent(LAUCH);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_share_plat);
		progressDialog = new MyProgressDialog(this);
		// initListener runs first so the listener fields are already set when initUI attaches them
		// to the buttons.
		initListener();
		initUI();
	}
	
	private void initUI() {
		sinaBtn = (ImageView) findViewById(R.id.share_plat_sina_img);
		sinaBtn.setOnClickListener(sinaClickListener);
		tencentBtn = (ImageView) findViewById(R.id.share_plat_tencent_img);
		tencentBtn.setOnClickListener(tencentClickListener);
		wechatMomentsBtn = (ImageView) findViewById(R.id.share_plat_wechatmoments_img);
		wechatMomentsBtn.setOnClickListener(wechatMomentsClickListener);
		textNum = (TextView) findViewById(R.id.share_plat_input_num);
		inputText = (EditText) findViewById(R.id.share_plat_input_content);
		inputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length over 500; for example, twelve characters show "12/500".
				textNum.setText(inputText.getText().toString().length()+"/500");
			}
		});
		image = (ImageView) findViewById(R.id.share_plat_img);
		String imgUrl = this.getIntent().getExtras().getString("imgUrl");
		// imgUrl is used as a local file path; BitmapFactory.decodeFile returns null for a file it
		// cannot decode, which leaves the view empty.
		image.setImageBitmap(BitmapFactory.decodeFile(imgUrl));
		
	}
	private void initListener() {
		sinaClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				type = "sina";
				sinaBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_sina_selected));
				tencentBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_tencent_unselected));
				wechatMomentsBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_wechatmoments_unselected));
			}
		};
		tencentClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				type = "tencent";
				sinaBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_sina_unselected));
				tencentBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_tencent_selected));
				wechatMomentsBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_wechatmoments_unselected));
			}
		};
		wechatMomentsClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				type = "wechatMoments";
				sinaBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_sina_unselected));
				tencentBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_tencent_unselected));
				wechatMomentsBtn.setImageDrawable(getResources().getDrawable(R.drawable.weibo_wechatmoments_selected));
			}
		};
	}

	public void onClickReturnBtn(View view){
		Log.e("tag", "click return");
		Intent intent = new Intent();
		// Uses result code 1, the same code onCancel returns, so a caller reading only the code
		// sees a back press and a cancelled share alike.
		setResult(1, intent);
		finish();
	}
	/**
	 * 分享文字和图片到所选平台
	 */
	public void onClicSharekBtn(View view){
		Log.e("tag", "click share");
		// With no platform chosen, only a toast is shown; no share starts and no dialog appears.
		if(type.equals("")){
			LXToast.makeText(this, "您还为选择平台！！！", Toast.LENGTH_SHORT).show();
		}
		else{
			// The text is trimmed, and the image path is re-read from the same "imgUrl" extra used
			// for the preview.
			String text = inputText.getText().toString().trim();
			String imagePath = this.getIntent().getExtras().getString("imgUrl");
			if(type.equals("sina")){
				// Sina and Tencent go through ShareCore with a map holding "text" and "imagePath";
				// the WeChat branches fill the SDK's ShareParams directly instead.
				plat = ShareSDK.getPlatform(this,"SinaWeibo");
				plat.setPlatformActionListener(this);
				HashMap<String, Object> data = new HashMap<String, Object>(); 
				data.put("text", text);data.put("imagePath", imagePath); 
				new ShareCore().share(plat, data); 
			}
			else if(type.equals("tencent")){
				plat = ShareSDK.getPlatform(this,"TencentWeibo");
				plat.setPlatformActionListener(this);
				HashMap<String, Object> data = new HashMap<String, Object>(); 
				data.put("text", text);data.put("imagePath", imagePath); 
				new ShareCore().share(plat, data); 
			}
			else if(type.equals("wechat")){
				plat = ShareSDK.getPlatform(this,"Wechat");
				plat.setPlatformActionListener(this);
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.shareType = 3;
				sp.title = "title";
				sp.text = text;
				sp.imagePath = imagePath;
				plat.share(sp);
			}
			else if(type.equals("wechatMoments")){
				plat = ShareSDK.getPlatform(this,"WechatMoments");
				plat.setPlatformActionListener(this);
				WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
				sp.shareType = 3;
				sp.title = "title";
				sp.text = text;
				sp.imagePath = imagePath;
				plat.share(sp);
			}
			// Shown once the share call returns; one of the three callbacks below dismisses it and
			// finishes the activity.
			progressDialog.showWithMessage("正在分享，请稍候！～");
		}
	}
	
	
	@Override
	public void onCancel(Platform arg0, int arg1) {
		// The isShowing check skips dismiss when the dialog is not on screen.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Log.e(TAG, "share-onCancel");
		Intent intent = new Intent();
		setResult(1, intent);
		finish();
	}
	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Log.e(TAG, "share-onComplete");
		Intent intent = new Intent();
		// Code 2 marks a completed share, while 3 marks an error and 1 a cancel or return, for
		// whichever caller reads the result.
		setResult(2, intent);
		finish();
	}
	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Log.e(TAG, "share-onError");
		Intent intent = new Intent();
		setResult(3, intent);
		finish();
	}
	/*byte[]转换成Bitmap*/
	public Bitmap Bytes2Bimap(byte[] b){
		// An empty array yields null, and a null array throws NullPointerException. A non-empty
		// array goes to decodeByteArray, which itself returns null when the bytes are not a
		// decodable image.
		if(b.length!=0){
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		else
		{
			return null;
		}
	}


	
}
