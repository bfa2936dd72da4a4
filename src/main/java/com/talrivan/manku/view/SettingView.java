/*
 * A settings screen that inflates its layout into itself and wires each row to a click handler:
 * switches for auto update, auto buy and Wi-Fi, a cache size row, a login and logout area, and
 * links to other activities. Switch states live in MySharedPreference, and each handler reads the
 * stored value, flips it and redraws the button. Login state is a UID in LocalSetting, where "0"
 * means logged out; updateData reads it to show either the login row or the user's profile loaded
 * from ManKuDatabase. The cache row sums and deletes the files in three LocalSetting directories.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.waps.AppConnect;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.AboutActivity;
import com.talrivan.manku.activity.FeedBackActivity;
import com.talrivan.manku.activity.LoginActivity;
import com.talrivan.manku.activity.ManDouActivity;
import com.talrivan.manku.activity.RechargeActivity;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;
import com.tencent.tauth.Tencent;

import java.io.File;

/**
 * The owner is expected to call updateData before the profile is drawn, because it supplies the
 * image loader and fills in the user fields.
 */
public class SettingView extends LinearLayout {
	
	private Context mContext = null;
	private String TAG = "SettingView";
	private Button recharge = null;
	private LinearLayout recharge_ll = null;
	private TextView userMoney = null;
	private TextView user_ints = null;
	private ImageView user_img = null;
	private TextView userName = null;
	private Button updateBtn = null;
	private Button autoBuyBtn = null;
	private Button wifiBtn = null;
	private RelativeLayout recommendApp = null;
	private AsyncImageLoader asyncImageLoader;
	private RelativeLayout cacheLL = null;
	private TextView cacheContent = null;
	private RelativeLayout feedback_rl = null;
	private RelativeLayout mandou_rl = null;
	private RelativeLayout about_rl = null;
	private LinearLayout exitBtn_ll = null;
	/**
	 * Static, so it is shared by all SettingView instances; it is created again on every logout
	 * click.
	 */
	public static Tencent mTencent;
	private Platform plat;
	private LinearLayout login_ll;
	
	
	/**
	 * The order matters. The layout must be inflated before initUi's findViewById calls. The
	 * preferences must exist before initUi reads the switch states. initListener must run before
	 * initUi, or initUi would attach listeners that are still null. The listener fields declared
	 * below are initialised before this body runs, so their "= null" does not wipe them.
	 */
	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_setting, this, true);	
		mySharedPreference = new MySharedPreference(mContext);
		db= new ManKuDatabase(mContext);
		initListener();
		initUi();
	}
	
	private View.OnClickListener onSwitchUpdateListener = null;
	private View.OnClickListener onSwitchAutoBuyListener = null;
	private View.OnClickListener onSwitchWifiListener = null;
	private View.OnClickListener onCacheClickListener = null;
	private View.OnClickListener onMandouClickListener = null;
	private View.OnClickListener loginClickListener = null;
	private View.OnClickListener rechargeClickListener = null;
	private View.OnClickListener feedbackClickListener = null;
	private View.OnClickListener aboutClickListener = null;
	private View.OnClickListener exitClickListener = null;
	private View.OnClickListener recommendAppListener = null;
	private UserData user = new UserData();
	private MySharedPreference mySharedPreference;
	private ManKuDatabase db = null;
	
	/**
	 * Builds every click handler as a field; none of them is attached here, initUi does that.
	 */
	private void initListener(){
		loginClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = LoginActivity.createIntent();
				mContext.startActivity(intent);
			}
		};
		
		rechargeClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = RechargeActivity.createIntent();
				mContext.startActivity(intent);
			}
		};
		
		// Every switch handler follows one pattern: read the stored flag, then write its opposite
		// and show the matching drawable and text. For example, with getAutoUpdate() true, a click
		// shows switch_off and setting_close and saves false, so the next click turns it back on.
		onSwitchUpdateListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    				
				if(mySharedPreference.getAutoUpdate()){    // 已经是自动更新，则设为手动更新
					updateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
					updateBtn.setText(R.string.setting_close);
					mySharedPreference.saveAutoUpdate(false);
				}else{  // 已经是手动更新，则设为自动更新
					updateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
					updateBtn.setText(R.string.setting_open);
					mySharedPreference.saveAutoUpdate(true);
				}
			}
		};
		
		onSwitchAutoBuyListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mySharedPreference.getAutoBuyState()){    
					
					autoBuyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
					autoBuyBtn.setText(R.string.setting_close);
					mySharedPreference.saveAutoBuyState(false);
				}else{  
					autoBuyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
					autoBuyBtn.setText(R.string.setting_open);
					mySharedPreference.saveAutoBuyState(true);
				}
			}
		};
		
		onSwitchWifiListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mySharedPreference.getWifiState()){    
					
					wifiBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
					wifiBtn.setText(R.string.setting_close);
					mySharedPreference.saveWifiState(false);
				}else{  
					wifiBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
					wifiBtn.setText(R.string.setting_open);
					mySharedPreference.saveWifiState(true);
				}
			}
		};
		
		// The size is read again after deleting, so the label shows whatever is left rather than a
		// fixed zero.
		onCacheClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(calCacheSize() == 0l){
					LXToast.makeText(mContext, "缓存非常干净，稍后再试！～，", Toast.LENGTH_SHORT).show();
				}else{
					delCache();				
					cacheContent.setText("缓存("+Utils.convertSizeFormat((int)calCacheSize())+"MB)");
				}
			}
		};
		
		onMandouClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = ManDouActivity.createIntent();
				mContext.startActivity(intent);
			}
		};
		
		feedbackClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = FeedBackActivity.createIntent();
				mContext.startActivity(intent);
			}
		};
		
		aboutClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = AboutActivity.createIntent();
				mContext.startActivity(intent);
			}
		};
		
		// Writes "0" as the UID, the same value updateData treats as logged out, then hides the
		// logged-in rows at once instead of waiting for updateData. It also drops any valid Sina
		// Weibo or Tencent Weibo account held by ShareSDK and ends a valid QQ session.
		exitClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LocalSetting.getInstance(mContext).saveCurrentUserInfo("0", "0");
				user_img.setBackgroundResource(R.drawable.setting_person_bg);
				login_ll.setVisibility(View.VISIBLE);
				recharge_ll.setVisibility(View.GONE);
				exitBtn_ll.setVisibility(GONE);
				userName.setVisibility(View.GONE);	
				plat = ShareSDK.getPlatform(mContext, "SinaWeibo");
				Log.e(TAG, plat.isValid()+"");
				if (plat.isValid()){
					plat.removeAccount();
				}	
				plat = ShareSDK.getPlatform(mContext, "TencentWeibo");
				Log.e(TAG, plat.isValid()+"");
				if (plat.isValid()){
					plat.removeAccount();
				}	
				
				mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", mContext);
				if (mTencent.isSessionValid()){
					mTencent.logout(mContext);
					Log.e(TAG, "exit qq");
				}
			}
		};
		
		// A logged-in user's UID is passed to the offer wall. With UID "0" the wall still opens,
		// without an id, and a toast tells the user to log in first.
		recommendAppListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String uid = LocalSetting.getInstance(mContext).UID;
				if(!uid.equals("0")){
					AppConnect.getInstance(mContext).showOffers(mContext,uid);   
				}else{
					AppConnect.getInstance(mContext).showOffers(mContext);
					LXToast.makeText(mContext, "登录后下载推荐应用可以获得漫豆", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
	}
	
	/**
	 * Looks up every child view and attaches the listeners built in initListener. The auto update
	 * and auto buy buttons take their look from the stored flags here. The Wi-Fi button is only
	 * set in updateData, so until then it shows the layout's default.
	 */
	private void initUi(){
		login_ll = (LinearLayout) findViewById(R.id.setting_login_ll);
		login_ll.setOnClickListener(loginClickListener);
		updateBtn = (Button) findViewById(R.id.setting_switch_update);
		if(mySharedPreference.getAutoUpdate()){
			updateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
			updateBtn.setText(R.string.setting_open);
		}else{
			updateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
			updateBtn.setText(R.string.setting_close);
		}
		updateBtn.setOnClickListener(onSwitchUpdateListener);		
		recommendApp = (RelativeLayout) findViewById(R.id.setting_recommend_app_layout);
		recommendApp.setOnClickListener(recommendAppListener);
		cacheLL = (RelativeLayout) findViewById(R.id.setting_cache_LL);
		cacheLL.setOnClickListener(onCacheClickListener);
		cacheContent = (TextView) findViewById(R.id.setting_cache_content);
		// The zero case shows a fixed "0.00MB" label rather than going through
		// Utils.convertSizeFormat.
		if(calCacheSize() == 0l){
			cacheContent.setText("缓存(0.00MB)");
		}else{
			cacheContent.setText("缓存("+Utils.convertSizeFormat((int)calCacheSize())+"MB)");
		}
		wifiBtn = (Button) findViewById(R.id.setting_switch_wifi);
		wifiBtn.setOnClickListener(onSwitchWifiListener);
		mandou_rl = (RelativeLayout) findViewById(R.id.setting_mandou_LL);
		mandou_rl.setOnClickListener(onMandouClickListener);
		recharge = (Button) findViewById(R.id.setting_recharge_btn);
		recharge.setOnClickListener(rechargeClickListener);
		recharge_ll = (LinearLayout) findViewById(R.id.setting_recharge_ll);
		feedback_rl = (RelativeLayout) findViewById(R.id.setting_userfeedback_ll);
		feedback_rl.setOnClickListener(feedbackClickListener);
		about_rl = (RelativeLayout) findViewById(R.id.setting_about_ll);
		about_rl.setOnClickListener(aboutClickListener);
		exitBtn_ll = (LinearLayout) findViewById(R.id.setting_exit_ll);
		exitBtn_ll.setOnClickListener(exitClickListener);
		userMoney = (TextView) findViewById(R.id.setting_user_money);
		userName = (TextView) findViewById(R.id.setting_user_name);
		autoBuyBtn = (Button) findViewById(R.id.setting_switch_autobuy);
		autoBuyBtn.setOnClickListener(onSwitchAutoBuyListener);
		if(mySharedPreference.getAutoBuyState()){
			autoBuyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
			autoBuyBtn.setText(R.string.setting_open);
		}else{
			autoBuyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
			autoBuyBtn.setText(R.string.setting_close);
		}
		user_img = (ImageView) findViewById(R.id.setting_user_img);
		user_ints = (TextView) findViewById(R.id.setting_user_ints);
	}
	
	/**
	 * Adds up calCacheListFileSize for the thumbnail, share and version directories, in bytes. For
	 * example, 600, 0 and 1024 bytes give 1624.
	 */
	public long calCacheSize(){
		
		long cacheSize = 0;
		String fileCacheFolder = LocalSetting.thumbnailDir;
		cacheSize += calCacheListFileSize(fileCacheFolder);
		fileCacheFolder = LocalSetting.shareDir;
		cacheSize += calCacheListFileSize(fileCacheFolder);
		fileCacheFolder = LocalSetting.versionDir;
		cacheSize += calCacheListFileSize(fileCacheFolder);
		return cacheSize;
	}
	
	/**
	 * Counts only the direct children of the folder, adding File.length() for each entry. A folder
	 * that does not exist counts as 0.
	 */
	public long calCacheListFileSize(String fileCacheFolder){
		long fileLength = 0;
		File file = new File(fileCacheFolder);
		if(file.exists()){
            File [] fs = file.listFiles();
            for(File tempFile :fs){
            	fileLength += tempFile.length();
            }
		}else{
			return 0;
		}
		return fileLength;
	}
	
	/**
	 * Covers the same three directories that calCacheSize measures, so after it runs the size only
	 * counts what could not be removed.
	 */
	public void delCache(){
		String fileCacheFolder = LocalSetting.thumbnailDir;
		delCacheListFile(fileCacheFolder);
		fileCacheFolder = LocalSetting.shareDir;
		delCacheListFile(fileCacheFolder);
		fileCacheFolder = LocalSetting.versionDir;
		delCacheListFile(fileCacheFolder);
	}
	
	/**
	 * Deletes only direct children; File.delete() leaves a non-empty subdirectory in place and
	 * reports failure with false, which is ignored here.
	 */
	public void delCacheListFile(String fileCacheFolder){
		File file = new File(fileCacheFolder);
		
		if(file.exists()){
			File [] fs = file.listFiles();
			for(File tempFile :fs){
				tempFile.delete();
			}
		}		
	}
	
	/**
	 * Refreshes everything that can change while the view is hidden: the cache label, the login or
	 * profile rows, and the Wi-Fi switch. asyncImageLoader is stored before loadThumbnail runs,
	 * since loadThumbnail depends on it.
	 */
	public void updateData(AsyncImageLoader asyncImageLoader){
		AppConnect.getInstance(mContext).initAdInfo();
		this.asyncImageLoader = asyncImageLoader;
		cacheContent.setText("缓存("+Utils.convertSizeFormat((int)calCacheSize())+"MB)");
		// UID "0" is the logged-out marker, set by exitClickListener.
		if(LocalSetting.getInstance(mContext).UID.equals("0")){
			login_ll.setVisibility(View.VISIBLE);
			recharge_ll.setVisibility(View.GONE);
			exitBtn_ll.setVisibility(GONE);
			userName.setVisibility(View.GONE);
		}else{			
			login_ll.setVisibility(View.GONE);
			recharge_ll.setVisibility(View.VISIBLE);
			// The profile comes from the local database by UID; score, nickname, points and avatar
			// are all drawn from that one record.
			user = db.queryUserByUserID(LocalSetting.getInstance(mContext).UID);
			userMoney.setText("余额："+user.score+"金币");
			userName.setText(user.nickname);
			user_ints.setText("漫豆："+user.points);
			loadThumbnail(user.avatar, user_img);
			exitBtn_ll.setVisibility(VISIBLE);
			userName.setVisibility(View.VISIBLE);
		}
		if(mySharedPreference.getWifiState()){
				wifiBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
				wifiBtn.setText(R.string.setting_open);
		}else{
				wifiBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
				wifiBtn.setText(R.string.setting_close);
		}
	}
	
	/**
	 * The view is tagged with the URL before loading starts, so the callback can find it again by
	 * tag. If the tag has since changed to another URL, findViewWithTag returns null and the late
	 * image is dropped.
	 */
	private void loadThumbnail(String imageUrl,ImageView thumbnailImageView){
		thumbnailImageView.setTag(imageUrl);
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,  
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrlWithPos) {
						ImageView imageViewByTag = (ImageView) findViewWithTag(imageUrlWithPos);
						if (imageViewByTag != null) {
							imageViewByTag.setBackgroundDrawable(imageDrawable);
						}
					}

				});
		// A cached drawable is shown right away. Otherwise the default picture stays until the
		// callback delivers the loaded image.
		if (cacheImage == null) {    //本地是否存在
			thumbnailImageView.setBackgroundResource(R.drawable.pic_default);
		} else {
			thumbnailImageView.setBackgroundDrawable(cacheImage);
		}
	}

}
