/*
 * Bound service that owns one DownloadManager for its lifetime and hands itself to in-process
 * clients through SimpleBinder. Clients bind with createIntent, call getService, then add, cancel
 * or query tasks by chapter id; onDestroy stops the manager.
 */
package com.talrivan.manku.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class DownloadService extends Service {

	private String TAG = "DownloadService";
	private static String LAUCN = "com.manku.DownloadService";
	/**
	 * Created in onCreate, so the task methods below must not be called before the service exists.
	 */
	private DownloadManager downloadManager;
	private SimpleBinder binder;

	public static Intent createIntent() {
		Intent i = new Intent(LAUCN);
		i.setPackage("com.talrivan.manku"); // bindService needs an explicit intent
		return i;
	}

	@Override
	public IBinder onBind(Intent arg0) {

		// Every client gets the same binder object; it is null only before onCreate.
		return binder;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "DownloadService-onCreate");
		super.onCreate();
		binder = new SimpleBinder();
		downloadManager = new DownloadManager(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(TAG, "DownloadService-onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "DownloadService-onDestroy");
		super.onDestroy();
		// Tears down the manager's downloads together with the service.
		downloadManager.stop();
	}

	public void addDownloadTask(String bid,String cid,String chapterDataString) {
		DownloadItem downloadItem = new DownloadItem(bid,cid,chapterDataString);
		downloadManager.addTask(downloadItem);
	}

	public void shutdownDownloadTask(String cid) {
		downloadManager.shutdownThread(cid);
	}

	/*
	 * 返回一个线程是否存在
	 */
	public boolean existDownloadTask(String cid) {
		return downloadManager.existThread(cid);
	}

	/**
	 * getService returns the service object itself, so this works only for clients in the same
	 * process.
	 */
	public class SimpleBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

}
