/*
 * Shows the About screen: onCreate inflates view_about, makes the return button finish the
 * activity, and fills the about_content TextView with one newline-joined block of string
 * resources. The version line is built from the installed package's versionName. createIntent
 * gives the implicit Intent, carrying only the LAUCH action, that other screens use to open it.
 */
package com.talrivan.manku.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrivan.manku.R;

/**
 * About screen: the app text, its version and the contact lines.
 */
public class AboutActivity extends BaseActivity {

	private static final String LAUCH = "com.talrivan.manku.AboutActivity";

	public static Intent createIntent() {
		Intent intent = new Intent(LAUCH);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_about);

		findViewById(R.id.about_return_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});

		// Stays empty when the package lookup fails, so the version line is still shown, just with
		// no version in it.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// about_version takes the versionName as its one %s.
		String content = getString(R.string.about_content) + "\n"
				+ getString(R.string.about_version, versionName) + "\n"
				+ getString(R.string.about_email) + "\n"
				+ getString(R.string.about_qq) + "\n"
				+ getString(R.string.about_sina) + "\n"
				+ getString(R.string.about_wechat) + "\n"
				+ getString(R.string.about_net) + "\n"
				+ getString(R.string.about_tel);
		((TextView) findViewById(R.id.about_content)).setText(content);
	}
}
