/*
 * A login-prompt dialog that returns result 1 to its caller once a UID other than "0" is present,
 * or result 0 when cancelled. onCreate fixes the orientation from the "orientation" extra. Each
 * onResume re-checks login, so returning from the login screen it launches can close the dialog.
 */
package com.talrivan.manku.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrivan.manku.R;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;

public class MyDialog extends Activity {
    private TextView info;
    private MySharedPreference mySharedPreference;
    private static final String LAUCH="com.talrivan.manku.MyDialog";
    /**
     * Builds an implicit intent for the LAUCH action; callers may add a boolean "orientation"
     * extra.
     */
    public static  Intent creatIntent(){
    	Intent intent=new Intent(LAUCH);
		return intent;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiyt_mydialog);
		info=(TextView)findViewById(R.id.mydialog_text);
		mySharedPreference=new MySharedPreference(this);
		
		//竖屏（横屏）
		Intent intent=getIntent();
		// A missing extra defaults to true, so the dialog is portrait unless the caller explicitly
		// passes false.
		boolean isPortrait=intent.getBooleanExtra("orientation", true);
		if (isPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		//如果是已经登陆状态，就让父窗口跳转
		if(!LocalSetting.getInstance(this).UID.equals("0")){
			Intent intent=new Intent();
			setResult(1, intent);
			finish();	
		}
		//判断是否第一次登陆
		if(mySharedPreference.getFirstLoginState()){
			info.setText("亲，第一次登录就送漫豆，让你一次看个爽～～奴家待你如初恋～～");
		}
		else {
			info.setText("啊哦，本章节需要登录后才能看哦～～");
		}
	}
	
	public void deal_dialog_ok(View view){
		// The dialog stays open underneath, so onResume decides after login whether to close it.
		Intent intent=LoginActivity.createIntent();
		startActivity(intent);
	}
	
	public void deal_dialog_cancel(View view){
		Intent intent=new Intent();
		// Result 0 lets the caller tell a cancel apart from the logged-in result 1.
		setResult(0, intent);
		finish();
	}
}
