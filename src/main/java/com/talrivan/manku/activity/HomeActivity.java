/*
 * Runs the app's main screen: a slide-out menu beside one content area that shows one of four
 * views (recommendations, bag, categories, settings), plus an optional update check at start.
 * Picking a menu item runs the menu animation, whose end callback calls displayMainView to swap
 * the visible view and stop or restart the recommendation auto-play. Menu open and close callbacks
 * show or hide the gray overlay, and onKeyDown reads that overlay to decide whether Back exits.
 * With auto-update on, onCreate sends the major version to the server; mHandler compares the reply
 * and offers a download, which a background thread saves, checks against the installed signatures
 * and hands to the installer.
 */
package com.talrivan.manku.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.waps.AppConnect;

import com.talrivan.manku.R;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.data.VersionData;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.CategoryView;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MenuScrollView;
import com.talrivan.manku.view.MenuView;
import com.talrivan.manku.view.MyBagView;
import com.talrivan.manku.view.RecommendView;
import com.talrivan.manku.view.SettingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class HomeActivity extends  BaseActivity {

	private static final String LAUCH = "com.talrivan.manku.HomeActivity";

	private RelativeLayout mainviewLayout;
	private RecommendView recommendLayout;
	private MyBagView mybagLayout;
	private CategoryView categoryLayout;
	private SettingView settingsLayout;
	private MenuScrollView menuScrollView;
	private MenuView menu;
	private View  grayLayout;
	
	private MenuScrollView.MenuStateCallback menuStateCallback;
	private MenuView.AnimaEndCallback  animaEndCallback;
	private MySharedPreference sharePreference;
	/**
	 * One image loader shared by the recommend, bag and settings views whenever they load or
	 * refresh data.
	 */
	public AsyncImageLoader asyncImageLoader;
	public static Intent createIntent(){
		Intent intent = new Intent(LAUCH);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.checkRootDirOnSdcard(); // the app's folders on external storage
		setContentView(R.layout.home);
	
		sharePreference = new MySharedPreference(this);
		asyncImageLoader = new AsyncImageLoader(this);
		
		initUI();
		
		/* check update */
		if(sharePreference.getAutoUpdate()){
			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packInfo;
				packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				String version = packInfo.versionName;
				
				// Keeps only the text before the first dot of versionName: "3.2.1" becomes "3", so
				// currentVersionCode is 3 and only a larger server versionCode counts as newer;
				// the name must start with digits followed by a dot for this to parse.
				version = version.substring(0,version.indexOf("."));
				currentVersionCode = Integer.parseInt(version);
				NetworkAgent.getInstance(HomeActivity.this).checkVersionAPI(version, mHandler);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// The start state shows the recommend view and the gray overlay with the other three views
		// hidden, and slideMenu then runs once.
		grayLayout.setVisibility(View.VISIBLE);
		recommendLayout.setVisibility(View.VISIBLE);
		mybagLayout.setVisibility(View.GONE);
		categoryLayout.setVisibility(View.GONE);
		settingsLayout.setVisibility(View.GONE);
		
		recommendLayout.initData(asyncImageLoader);
		menuScrollView.slideMenu();
	}
	
	/****** initUI ****/
	private void initUI(){
		mainviewLayout = (RelativeLayout)findViewById(R.id.mainview_layout);
		// Sizes the content area to the stored window width w_width, with the parent's full
		// height.
		int w_width = LocalSetting.getInstance(this).w_width;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w_width, LinearLayout.LayoutParams.FILL_PARENT);
		mainviewLayout.setLayoutParams(lp);
		
		grayLayout = (View)findViewById(R.id.gray_layout);
		recommendLayout = (RecommendView)findViewById(R.id.mainview_recommend);
		mybagLayout = (MyBagView)findViewById(R.id.mainview_mybag);
		categoryLayout = (CategoryView)findViewById(R.id.mainview_categroy);
		settingsLayout = (SettingView)findViewById(R.id.mainview_setting);
		menuScrollView = (MenuScrollView)findViewById(R.id.scrollView);
		menu = (MenuView)findViewById(R.id.menu);
		
		// The menu reports the chosen position only after its animation ends, so the view switch
		// happens there rather than on the click.
		animaEndCallback = new MenuView.AnimaEndCallback() {
			public void animaFinish(int pos) {
				displayMainView(pos);
			}
		};
		menu.setAnimaEndCallback(animaEndCallback);
		menuStateCallback = new MenuScrollView.MenuStateCallback() {
			public void menuOpen() {
				grayLayout.setVisibility(View.VISIBLE);
			}
			public void menuClose() {
				grayLayout.setVisibility(View.GONE);
			}
		};
		menuScrollView.initView(menu,menuStateCallback);
	}
	
	
	// ondealmenuEvent
	 public void dealMenuEvent(View view){
		 // The clicked view's tag must be a numeric string such as "2"; a missing or non-numeric
		 // tag makes parseInt throw.
		 String pos = (String)view.getTag();
		 menu.doAnimation(Integer.parseInt(pos));
	 }
	
	 public void dealMenuEventOther(View view){
		 // Acts only while menuOut is true, so a click with the menu already in does nothing.
		 if(menuScrollView.menuOut){
		  	menuScrollView.slideMenu();		  
		 }
	 }
	 
	 private void displayMainView(int pos){
		 // slideMenu runs for every position, including unknown ones that reach default and leave
		 // the visible view unchanged.
		 menuScrollView.slideMenu();	
		 switch (pos) {
		 	case 1:
		 		invisibleAllView();
				recommendLayout.setVisibility(View.VISIBLE);
				recommendLayout.startPostAutoPlay();
		 		break;
		 	case 2:
		 		invisibleAllView();
		 		mybagLayout.setVisibility(View.VISIBLE);
		        // Leaving the recommend view stops its auto-play; only case 1 starts it again.
		        recommendLayout.stopPostAutoPlay();
		        mybagLayout.updateData(asyncImageLoader);
		 		break;
		 	case 3:
		 		invisibleAllView();
		 		recommendLayout.stopPostAutoPlay();
		 		categoryLayout.setVisibility(View.VISIBLE);
		 		break;
		 	case 4:
		 		invisibleAllView();
		 		recommendLayout.stopPostAutoPlay();
		 		settingsLayout.setVisibility(View.VISIBLE);
		 		settingsLayout.updateData(asyncImageLoader);
		 		break;
		 	default:
		 		break;
		 	
		 }
	 }
	 
	 
	 public void invisibleAllView(){
		 recommendLayout.setVisibility(View.GONE);
		 mybagLayout.setVisibility(View.GONE);
		 categoryLayout.setVisibility(View.GONE);
		 settingsLayout.setVisibility(View.GONE);
	 }
	 @Override
		protected void onResume() {
			super.onResume();
			// Refreshes whichever content view is visible; the recommend view resumes auto-play
			// only after an earlier onPause set autoPostFlag, so the first onResume after onCreate
			// skips it.
			if(mybagLayout.getVisibility()==View.VISIBLE){
				mybagLayout.updateData(asyncImageLoader);
			}else if(settingsLayout.getVisibility()==View.VISIBLE){
				settingsLayout.updateData(asyncImageLoader);
			}else if((recommendLayout.getVisibility()==View.VISIBLE)&&(autoPostFlag)){
				recommendLayout.startPostAutoPlay();
			}
		}
	 // lifeCircle
	 @Override
		protected void onPause() {
			super.onPause();
			// Records that a pause happened so later onResume calls restart the recommend
			// auto-play.
			autoPostFlag = true;
			recommendLayout.stopPostAutoPlay();
		}
	 @Override 
	 	protected void onStop(){	
		 super.onStop(); 
	 }
	 
	 @Override
		protected void onDestroy() {
			super.onDestroy();
			ShareSDK.stopSDK(this);		 
		}
		
	// 处理返回键
	  public boolean onKeyDown(int keyCode,KeyEvent event){
		  if(keyCode==KeyEvent.KEYCODE_BACK){
			  // The gray overlay is visible while the menu is open, so Back then closes the
			  // AppConnect instance and falls through to the default handling; otherwise slideMenu
			  // runs and the key is consumed.
			  if(grayLayout.getVisibility()==View.VISIBLE){
				  AppConnect.getInstance(this).close();
					  return super.onKeyDown(keyCode, event);
			  }else{
				  menuScrollView.slideMenu();	
			  }
			  return true;
		  }
		return super.onKeyDown(keyCode, event);
	  }
		
	 /* check version */
	 private VersionData versionData = new VersionData();
	 private int currentVersionCode;
	 /**
	  * False until the first onPause; see onResume.
	  */
	 private boolean autoPostFlag=false;
	 private final Handler mHandler=new Handler(){
		 public void handleMessage(Message msg){
			 super.handleMessage(msg);
			 String response = msg.getData().getString("response");
				if(msg.what == MessageData.GET_VERSION_DATA_SUCCESS){
					if(Utils.judgeCodeValid(response, "1000", HomeActivity.this)){
						versionData = VersionData.parseVersionFromJSON(response);
						// Example: server versionCode 4 against current major 3 shows the confirm
						// dialog and also starts VersionUpdateActivity with the code, URL and log
						// as extras; an equal or lower code, or a reply failing the code check,
						// does nothing.
						if(versionData.versionCode > currentVersionCode){
							/* new version showup! need to update */
							showUpdataDialog();
							Intent intent = VersionUpdateActivity.createIntent();
							intent.putExtra("versioncode", versionData.versionCode);
							intent.putExtra("url", versionData.url);
							intent.putExtra("logs", versionData.log);
							startActivity(intent);
						}
					}
				}
			 
		 }
	 };
	 
	private void showUpdataDialog(){ 
		 AlertDialog.Builder builder=new AlertDialog.Builder(this);/* 构造对话框对象 */ 
			builder.setTitle("版本更新提示"); 
			builder.setMessage("有最新版本，确定更新吗？\n"+versionData.log); 
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { // 在新线程中下载apk
					new Thread(new Runnable(){ 
						public void run() { 
							// downLoadAPkFile may create a toast on this thread, and a toast needs
							// a Looper on the thread that makes it.
							Looper.prepare(); 
							File apkFile = downLoadAPkFile();
							// Only an archive of this package signed with the same certificates as
							// the installed app reaches the installer; any other file is deleted.
							if(!hasSameSignature(apkFile)){
								apkFile.delete();
								return;
							}
							Intent intent=new Intent(Intent.ACTION_VIEW); // 启动安装apk文件 
							intent.setDataAndType( Uri.fromFile(apkFile), 
									"application/vnd.android.package-archive");
							startActivity(intent);	
						} 
					}).start(); 
					dialog.dismiss(); 
				} 
			}); builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { // 取消显示对话框 
					dialog.dismiss();
				}
			}); 
				Dialog mDialog=builder.create(); 
				mDialog.show(); 
				}
	
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			// getPackageArchiveInfo returns null for a file it cannot parse, such as an empty or
			// partial download, which leads to false.
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Arrays.equals compares the signature arrays element by element in order, so an
			// extra, missing or reordered signature gives false.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private File downLoadAPkFile() { 
		HttpURLConnection conn; 
		InputStream is; 
		// Example: versionCode 5 saves to manku_5.apk inside LocalSetting.versionDir; an older
		// file of that name is deleted first.
		String fileName = "manku_"+versionData.versionCode+".apk";
		File tmpFile = new File(LocalSetting.versionDir);
		if(!tmpFile.exists()){
			tmpFile.mkdirs();
		}
		File file = new File(LocalSetting.versionDir + File.separator + fileName); 
		if (file.exists()) { 
			file.delete(); 
		} 
		try { 
			URL url = new URL(versionData.url);
			conn = (HttpURLConnection) url.openConnection(); 
			is = conn.getInputStream(); 

			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[256]; 
			// getInputStream above already opened the connection, so this connect() adds nothing.
			conn.connect(); 
			double count = 0;
			// On an error status a toast is shown and the file stays empty, yet it is still
			// returned.
			if (conn.getResponseCode() >= 400) { 
				LXToast.makeText(HomeActivity.this, "连接超时", Toast.LENGTH_SHORT).show(); 
			} else { 
				// count never changes, so the loop ends only when read returns 0 or -1 or the
				// stream is null.
				while (count <= 100) { 
					if (is != null) { 
						int numRead = is.read(buf); 
						if (numRead <= 0) { 
							break; 
						} else { 
							fos.write(buf, 0, numRead); 
						} 
					} else { 
						break; 
					} 
				} 
			}
			conn.disconnect(); 
			fos.close(); 
			is.close(); 
		} catch (MalformedURLException e) { 
			e.printStackTrace(); 
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return file;
	} 
}
