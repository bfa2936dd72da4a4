/*
 * Shows the promotion page for earning manku beans by sharing the app. It also offers a
 * three-target share panel whose buttons all hand off to ShareHelperActivity. onCreate builds the
 * coloured text and writes share_pic.jpg under LocalSetting.rootDir. Each share button later
 * passes that image path, plus shareText with the user's UID appended, to the helper.
 * onActivityResult turns the helper's result code into a toast. Sharing requires a UID other than
 * "0"; otherwise the login screen is opened instead.
 */
package com.talrivan.manku.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.onekeyshare.OnekeyShare;
import com.talrivan.manku.onekeyshare.ShareContentCustomizeDemo;
import com.talrivan.manku.onekeyshare.ShareHelperActivity;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.view.LXToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManDouActivity extends BaseActivity{

	private TextView content;
	private TextView step1;
	private TextView step2;
	private TextView step3;
	/**
	 * Action string for createIntent; the intent is implicit, so Android resolves it to whichever
	 * activity declares this action.
	 */
	private static final String LAUCH="com.talrivan.manku.ManDouActivity";
	private String shareText;
    public static Intent  createIntent(){
    	Intent intent=new Intent(LAUCH);
    	return intent;
    }
   
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // Ends in "friend=" so the current UID can be appended at share time; UID "42" yields a
        // link ending "friend=42".
        shareText="亲爱的小伙伴们，好多高品质正版精品漫画在漫库，跟我一起每天免费阅读吧～～\nhttp://www.share-site.example/share/index.php?friend=";
		setContentView(R.layout.view_mandu);
		initUI();
		// Runs on every creation, so the image path given to the share buttons normally names a
		// file that already exists when they are tapped.
		saveSharePicToSDCard();
	}
	
	private void initUI(){
		content=(TextView)findViewById(R.id.mandou_content);
		SpannableStringBuilder ssb=new SpannableStringBuilder("	看漫画，给打赏，不花钱！“分享漫库APP获取漫豆”活动开始了！从现在起，点击分享新浪微博或朋友圈，轻轻松松就可以获得免费漫豆。还在等什么～");
		// The text begins with a whitespace character at index 0, so the range 1..2 colours the
		// first visible character.
		ssb.setSpan(new ForegroundColorSpan(Color.rgb(27, 219, 149)), 1, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		content.setText(ssb);
		
		step1=(TextView)findViewById(R.id.mandou_step1);
		SpannableStringBuilder ssb1=new SpannableStringBuilder("第一步：分享地址给你的小伙伴们");
		// Range 0..1 colours only the leading character of the step label; the other two steps use
		// the same range with different colours.
		ssb1.setSpan(new ForegroundColorSpan(Color.rgb(212, 64, 40)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		step1.setText(ssb1);
		
		step2=(TextView)findViewById(R.id.mandou_step2);
		SpannableStringBuilder ssb2=new SpannableStringBuilder("第二步：小伙伴点击链接并通过第三方帐号登陆");
		ssb2.setSpan(new ForegroundColorSpan(Color.rgb(59, 196, 189)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		step2.setText(ssb2);
		
		step3=(TextView)findViewById(R.id.mandou_step3);
		SpannableStringBuilder ssb3=new SpannableStringBuilder("第三步：小伙伴用漫库app看漫画");
		ssb3.setSpan(new ForegroundColorSpan(Color.rgb(224, 186, 13)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		step3.setText(ssb3);
		
	}
	
	public void onClickReturn(View v){
		finish();
	}
	
	public void onClickReward(View v){
		
		// UID "0" is how LocalSetting marks a user who is not logged in; such users get a toast
		// and the login screen, and no share panel.
		if(LocalSetting.getInstance(this).UID.equals("0")){
			LXToast.makeText(this, "您还没有登录，请先登录！～", Toast.LENGTH_SHORT).show();
			Intent intent=LoginActivity.createIntent();
			startActivity(intent);
		}
		else{
			final OnekeyShare oks = new OnekeyShare();
			oks.setNotification(R.drawable.ic_launcher, "notification");
			oks.setAddress("12345678901");
			oks.setTitle("title");  
			oks.setTitleUrl("http://sharesdk.cn");  
			oks.setText("text");  
			oks.setImagePath("");
			oks.setImageUrl("http://img.appgo.cn/imgs/sharesdk/content/2013/07/25/1374723172663.jpg"); 
			oks.setUrl("http://www.sharesdk.cn");  
			oks.setFilePath("");  
			oks.setComment("");  
			oks.setSite("");  
			oks.setSiteUrl("http://sharesdk.cn");  
			oks.setVenueName("Southeast in China");  
			oks.setVenueDescription("This is a beautiful place!"); 
			oks.setLatitude(23.12262f);  
			oks.setLongitude(113.37234f);  
			oks.setSilent(false);
			// The values set above go to the OnekeyShare panel itself; the three custom logos
			// below do not read them and send their own intent extras.
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());	
			
			Bitmap enableLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_sinaweibo);
			String label = "新浪微博";
			// Each custom button builds the same intent and differs only in the "type" extra
			// ("sina", "tencent", "wechatmoments"). The request code is 1, so onActivityResult can
			// report the outcome, and oks.finish() closes the panel once the helper starts.
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					Intent intent=ShareHelperActivity.createIntent();
					intent.putExtra("type", "sina");
					intent.putExtra("content",shareText+LocalSetting.getInstance(ManDouActivity.this).UID);
					intent.putExtra("imgUrl", LocalSetting.rootDir+File.separator+"share_pic.jpg");
					startActivityForResult(intent, 1);
					oks.finish();
				}
				};
			oks.setCustomerLogo(enableLogo, label, listener);
		
			 // Reuses the same three locals. Each anonymous listener was already registered by the
			 // previous setCustomerLogo call, so reassigning them does not affect earlier buttons.
			 enableLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_tencentweibo);
			 label = "腾讯微博";
			 listener = new OnClickListener() {
				public void onClick(View v) {
					Intent intent=ShareHelperActivity.createIntent();
					intent.putExtra("type", "tencent");
					intent.putExtra("content",shareText+LocalSetting.getInstance(ManDouActivity.this).UID);
					intent.putExtra("imgUrl", LocalSetting.rootDir+File.separator+"share_pic.jpg");
					startActivityForResult(intent, 1);
					oks.finish();
				}
				};
			oks.setCustomerLogo(enableLogo, label, listener);	
			
			 enableLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_wechat);
			 label = "朋友圈";
			 listener = new OnClickListener() {
				public void onClick(View v) {
					Intent intent=ShareHelperActivity.createIntent();
					intent.putExtra("type", "wechatmoments");
					intent.putExtra("content",shareText+LocalSetting.getInstance(ManDouActivity.this).UID);
					intent.putExtra("imgUrl", LocalSetting.rootDir+File.separator+"share_pic.jpg");
					startActivityForResult(intent, 1);
					oks.finish();
				}
				};
			oks.setCustomerLogo(enableLogo, label, listener);	
			
			oks.show(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent backIntent)
	{
		// Only request code 1, used by all three share buttons, is handled. Result 1 means
		// cancelled, 2 means success, 3 means failure; any other code shows nothing.
		if(requestCode == 1)
		{
			switch(resultCode)
			{
			case 1:
				LXToast.makeText(ManDouActivity.this,"分享被取消...",Toast.LENGTH_SHORT).show();
				break;
			case 2:
				LXToast.makeText(ManDouActivity.this,"分享成功...",Toast.LENGTH_SHORT).show();
			    break;
			case 3:
				LXToast.makeText(ManDouActivity.this,"分享失败...",Toast.LENGTH_SHORT).show();
			    break;
			default:
				break;
			}
		}
	}
	
	private void saveSharePicToSDCard(){
		Bitmap bmp=BitmapFactory.decodeResource(getResources(),R.drawable.share_pic);
		File fileSharePic=new File(LocalSetting.rootDir+File.separator+"share_pic.jpg");
		FileOutputStream fos = null;
		// The image is written only when the file is missing, so later launches keep the first
		// copy and skip the decode-and-compress work.
		if (!fileSharePic.exists()) {
			try {
				fileSharePic.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			 
			try {
				fos = new FileOutputStream(fileSharePic);
				// JPEG at quality 100 keeps the decoded drawable as close to full quality as JPEG
				// allows; the output goes to the same path the share intents send as "imgUrl".
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// fos stays null if opening the stream failed, so flush and close run only for a
				// stream that was opened.
				if(fos != null)
					try {
						fos.flush();
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
			}
		 
		}
	}

}
