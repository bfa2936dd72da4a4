/*
 * Reads the new version's code, download address and change log from the intent and lists the log
 * lines. On OK, a worker thread downloads the package with downLoadAPkFile into
 * LocalSetting.versionDir. isSignedLikeThisApp then compares the package's name and signatures
 * with the installed app. Only a matching file is handed to the installer, and any other is
 * deleted.
 */
package com.talrivan.manku.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.adapter.VersionUpdateLogsAdapter;
import com.talrivan.manku.data.VersionData;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.view.LXToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the change log and, on OK, downloads the APK from the "url" extra and offers it for
 * install. The intent extras must carry "versioncode", "url" and "logs".
 */
public class VersionUpdateActivity extends Activity {
	private static final String LAUCH = "com.talrivan.manku.VersionUpdateActivity";
	
	private ListView listView = null;
	private VersionUpdateLogsAdapter adapter = null;
	private ArrayList<String> logs = new ArrayList<String>();
	private VersionData versionData = new VersionData();
	
	public static Intent createIntent() {
		return new Intent(LAUCH);
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_versionupdate);
		initData();
		initUI();
	}
	private void initUI(){
		listView = (ListView) findViewById(R.id.versionupdate_listview);
		adapter = new VersionUpdateLogsAdapter(this);
		adapter.setData(logs);
		listView.setAdapter(adapter);
	}
	/**
	 * Runs before initUI so logs is already filled when it is handed to the adapter; a missing
	 * "logs" extra makes split throw.
	 */
	private void initData(){
		versionData.versionCode = this.getIntent().getExtras().getInt("versioncode");
		versionData.url = this.getIntent().getExtras().getString("url");
		// 更新日志，每行一条
		logs.addAll(Arrays.asList(this.getIntent().getExtras().getString("logs").split("\n")));
	}
	/*
	 * 更新
	 */
	public void onClickOK(View view){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Prepares a Looper on the worker thread because downLoadAPkFile may create a
				// toast there.
				Looper.prepare();
				File file = downLoadAPkFile();
				// A file that failed to download, cannot be read as a package or is signed
				// differently is deleted, and nothing is installed; delete on a file that was
				// never created does nothing.
				if (!isSignedLikeThisApp(file)) {
					file.delete();
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				startActivity(install);
			}
		}).start();
	}
	/*
	 * 取消
	 */
	public void onClickCancel(View view){
		VersionUpdateActivity.this.finish();
	}
	/*
	 * 校验APK包名与签名是否与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		if (apk == null || !apk.exists()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		// Returns null for a file that is not a readable package, such as an empty or partial
		// download.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Both the package name and the full signature arrays must match; Arrays.equals
			// compares the signatures element by element, in order.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/*
	 * 下载APK文件
	 */
	private File downLoadAPkFile(){
		// Example: versionCode 12 gives manku_12.apk inside versionDir; any earlier file with that
		// name is deleted first.
		String fileName = "manku_" + versionData.versionCode + ".apk"; 
		File tmpFile = new File(LocalSetting.versionDir);
		if (!tmpFile.exists()) {
			tmpFile.mkdirs();
		}
		File file = new File(LocalSetting.versionDir + File.separator
				+ fileName);
		// 如果文件已经存在，则删除文件
		if (file.exists()) {
			file.delete();
		}
		try {
			URL url = new URL(versionData.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[256];
			conn.connect();
			double count = 0;
			if (conn.getResponseCode() >= 400) {
				LXToast.makeText(VersionUpdateActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
			} else {
				// count never changes, so the loop ends only when read returns 0 or less at the
				// end of the stream, or when the stream is null.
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
