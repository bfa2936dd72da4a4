/*
 * Downloads single book pages through a pool with one thread, so pages run in submission order.
 * addTask still submits the task when Wi-Fi-only use is set but Wi-Fi is down, showing a toast
 * once. stop shuts the pool down, and a running DownloadThread checks the pool it was submitted to
 * between reads, so it abandons its page. Each page is saved under downloadDir/bid/cid/pid and
 * announced by a broadcast carrying its page id.
 */
package com.talrivan.manku.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 利用线程池逐页下载浏览中的页面文件
 *
 */
public class BrowserDownloadManager {
	private Context context = null;
	private ExecutorService pool = null;
	private final int MAXNUM = 1;
	private boolean isNeedShow = true;
	private MySharedPreference mySharedPreference;// 设置使用Wi-Fi流量功能

	public BrowserDownloadManager(Context context) {
		this.context = context;
		mySharedPreference = new MySharedPreference(context);// 设置使用Wi-Fi流量功能
		pool = Executors.newFixedThreadPool(MAXNUM);// 新建固定大小的线程池
	}

	public void addTask(BrowserDownloadItem item) {
		
		// stop() sets the pool to null, so the next addTask builds a fresh one.
		if (pool == null) {
			pool = Executors.newFixedThreadPool(MAXNUM);
		}
		//wifi流量控制
		if (mySharedPreference.getWifiState() && !Utils.isWifiConnected(context)) {
			// isNeedShow limits the warning to once. It is reset only after a call that finds
			// Wi-Fi connected, so the toast can appear again after the next disconnect.
			if (isNeedShow) {
				LXToast.makeText(context, "wifi没连上哦，要不要等等再看呀~", Toast.LENGTH_SHORT).show();
				isNeedShow = false;
			}
		}
		if (Utils.isWifiConnected(context)) {
			isNeedShow = true;
		}
		pool.submit(new DownloadThread(item));// 此方法添加线程到线程池中，然后直接返回
	}

	public void stop() {
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
	}

	public boolean isStop() {
		// True after stop(), which nulls the field, or if the pool has otherwise been shut down.
		return pool == null || pool.isShutdown();
	}

	/**
	 * 下载单个页面的任务
	 */
	class DownloadThread implements Runnable {
		private ExecutorService pool = BrowserDownloadManager.this.pool;// 提交时的线程池，stop()把字段置空后仍可查询
		private File downloadFile;
		private String bid;
		private String cid;
		private String pid;
		private long finished;
		private long fileLength;

		public DownloadThread(BrowserDownloadItem item) {
			this.bid = item.getBid();
			this.cid = item.getCid();
			this.pid = item.getPid();
			this.finished = 0L;
			this.fileLength = item.getFileLength();
		}

		@Override
		public void run() {
			Log.v("tag", "filename=" + pid + ",fileLength=" + fileLength);
			// 对文件进行分析
			downloadFile = new File(LocalSetting.downloadDir + File.separator + bid + File.separator + cid + File.separator + pid);
			if (!downloadFile.exists()) {
				try {
					downloadFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// An existing file shorter than the expected length is restarted empty, e.g. 3000
				// of 5000 bytes. A file of 5000 bytes or more counts as done, and no request is
				// made.
				long len = downloadFile.length();
				if (len < fileLength) {
					downloadFile.delete();
					try {
						downloadFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}

			try {
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(NetworkAgent.getInstance(context).downloadURL);
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				// Credentials are sent only when a UID is set and is not "0"; bookId, chapter and
				// page identify the page to the server.
				if (LocalSetting.getInstance(context).UID != null && !LocalSetting.getInstance(context).UID.equals("0")) {
					nvps.add(new BasicNameValuePair("userId", LocalSetting.getInstance(context).UID));
					nvps.add(new BasicNameValuePair("skey", LocalSetting.getInstance(context).skey));
				}
				nvps.add(new BasicNameValuePair("bookId", bid));
				nvps.add(new BasicNameValuePair("chapter", cid));
				nvps.add(new BasicNameValuePair("page", pid));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					// Append mode writes from the start here, because the file was just created
					// empty above.
					FileOutputStream fos = new FileOutputStream(downloadFile, true);// 放到文件对象末尾
					InputStream is = entity.getContent();
					int n = -1;
					byte[] buf = new byte[8 * 1024];
					// Reading stops as soon as the pool is shut down. The partial file is then
					// deleted and no broadcast is sent.
					while (!pool.isShutdown()) {
						if ((n = is.read(buf)) < 0) {
							// 下载完成
							fos.close();
							httpClient.getConnectionManager().shutdown();
							Intent intent = new Intent("manku_browserdownload_ok");
							intent.putExtra("fileId", pid);
							context.sendBroadcast(intent);
							return;
						}
						finished += n;
						fos.write(buf, 0, n);
					}
					// 下载还未完成，但被用户要求停止下载
					downloadFile.delete();
					fos.close();
					httpClient.getConnectionManager().shutdown();
					return;
				}

			} catch (Exception e) {
				// A non-200 status ends the task without writing or broadcasting. Exceptions are
				// only printed, so the caller is never told of a failure.
				e.printStackTrace();
			}
		}
	}
}
