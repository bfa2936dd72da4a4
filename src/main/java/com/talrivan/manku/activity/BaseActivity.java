/*
 * Gives subclasses a window with no title bar and the progress feature, and lets them register a
 * Context in the shared LocalSetting.mContextMap under a tag of their choosing.
 */
package com.talrivan.manku.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.talrivan.manku.settings.LocalSetting;

public class BaseActivity extends Activity{
	protected String TAG="BaseActivity";
	protected void onStart(){
		super.onStart();
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before any content view is set, so subclasses call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
	}
	public void initActivityTAG(String tag,Context mContext){
		// 记录该tag对应的Context
      TAG  = tag;
      // A later call with the same tag replaces the entry; onDestroy removes it.
    	  LocalSetting.mContextMap.put(TAG,mContext);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes one entry whose value is this activity; an entry registered with a different
		// Context stays in the map.
		LocalSetting.mContextMap.values().remove(this);
	}
	  public void finishActivity(){
		 finish();
	  }
}
