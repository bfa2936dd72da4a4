/*
 * Downloads whole chapters page by page on a five-thread pool, with one DownloadThread per
 * chapter, and tracks chapters in downloadThreads by cid. Each thread walks pageDataList and skips
 * pages whose file already reaches the expected size. For every other page it posts a request and
 * streams the body to downloadDir/bid/cid/pid, broadcasting after each page and once more when the
 * chapter ends or fails. A chapter stops when shutdownThread sets its state to CLOSE or when stop
 * shuts down the pool it was submitted to. Both are checked before each page and before each read.
 */
package com.talrivan.manku.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talrivan.manku.data.PageData;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;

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
 * 按章节下载页面的下载管理器
 *
 */
public class DownloadManager {
	private Context context = null;
	private ExecutorService pool = null;// 对ExecutorService接口的使用。用于线程池
	/**
	 * run() never removes its own entry, so a finished chapter stays listed until shutdownThread
	 * or stop drops it. Until then, addTask for that cid only resets its state and does not
	 * download again.
	 */
	private ArrayList <DownloadThread> downloadThreads = new ArrayList <DownloadManager.DownloadThread>();

	/**
	 * State values: WAIT when a thread is built, START once run() begins, CLOSE once it is
	 * stopped.
	 */
	private final int START = 1;
	private final int WAIT = 2;
	private final int CLOSE = 3;

	public DownloadManager(Context context) {
		this.context = context;
	}

	/**
	 * The pool is created lazily with five threads, one chapter per thread, and again after stop().
	 * A cid already in the list is only marked START and is not submitted again.
	 */
	public void addTask(DownloadItem item) {
		if (pool == null || pool.isShutdown()) {
			pool = Executors.newFixedThreadPool(5);
		}

		boolean exists = false;

		// 检查是否已经存在
		for (DownloadThread dThread : downloadThreads) {
			if (dThread.getCid().equals(item.getCid())) {
				exists = true;
				// 更新状态为开始状态
				dThread.setThreadState(START);
			}
		}

		if (!exists) {
			// 新建一个线程进行下载
			DownloadThread downloadThread = new DownloadThread(item);
			downloadThreads.add(downloadThread);
			pool.submit(downloadThread);// 此方法添加线程到线程池中，然后直接返回
		}
	}

	public void stop() {
		if (pool != null) {// 从未添加过任务时没有线程池
			pool.shutdown();
		}
		downloadThreads.clear();// 已停止的线程不再挡住之后同一章节的addTask
	}

	public boolean isStop() {
		return pool.isShutdown();
	}

	/**
	 * Marks the chapter CLOSE, which its thread notices at its next check. Removing it from the
	 * list lets a later addTask for the same cid start a fresh thread.
	 */
	public void shutdownThread(String cid) {
		DownloadThread dTreadSelected = null;
		for (DownloadThread dThread : downloadThreads) {
			if (dThread.getCid().equals(cid)) {
				dTreadSelected = dThread;
			}
		}
		// 更新线程状态
		if (dTreadSelected != null) {
			dTreadSelected.setThreadState(CLOSE);
			downloadThreads.remove(dTreadSelected);
		}
	}

	public boolean existThread(String cid) {
		for (DownloadThread dThread : downloadThreads) {
			if (dThread.getCid().equals(cid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 对下载线程的构造
	 *
	 */
	class DownloadThread implements Runnable {
		private File downloadFile;
		private String bid;
		private String cid;
		private int pageNum;
		private ArrayList <PageData> pageDataList;
		private volatile int state;// 由调用者线程经shutdownThread改写
		private ExecutorService pool = DownloadManager.this.pool;// 提交时的线程池，stop()之后新建的线程池不影响它

		public DownloadThread(DownloadItem item) {
			this.bid = item.getBid();
			this.cid = item.getCid();
			this.pageNum = item.getPageNum();
			this.pageDataList = item.getPageDataList();
			state = WAIT;
		}

		public void setThreadState(int sta) {
			state = sta;
		}

		public int getThreadState() {
			return state;
		}

		public void shutdownThread() {
			state = CLOSE;
			Thread.currentThread().interrupt();
		}

		public String getCid() {
			return cid;
		}

		@Override
		public void run() {

			// 标记此线程是否开始下载
			state = START;

			try {
				// 在下载整个章节过程中

				for (int i = 0; i < pageNum; i++) {

					// Checked before each page, so a close or pool shutdown takes effect between
					// pages as well as inside one. A stopped chapter sends no finished broadcast.
					if (state == CLOSE || pool.isShutdown()) {
						// 下载还未完成，但被用户要求停止下载，或是线程池已经关闭
						state = CLOSE;
						return;
					}
					
					File downloadDir = new File(LocalSetting.downloadDir + File.separator + bid + File.separator + cid);
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
					}

					// The page file is named by its pid inside the chapter directory, which is
					// created just above if absent.
					downloadFile = new File(LocalSetting.downloadDir + File.separator + bid + File.separator + cid + File.separator + String.valueOf(pageDataList.get(i).pid));

					if (!downloadFile.exists()) {
						try {
							downloadFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {

						long len = downloadFile.length();
						// Example: with a page size of 20000, a 12000-byte file is restarted,
						// while a file of 20000 bytes or more moves on to the next page with no
						// per-page broadcast.
						if (len < pageDataList.get(i).size) {
							downloadFile.delete();
							try {
								downloadFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							continue;
						}
					}

					// 给服务器端发送一个请求
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(NetworkAgent.getInstance(context).downloadURL);
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					// Credentials are added only when a UID is set and is not empty.
					if (LocalSetting.getInstance(context).UID != null && !LocalSetting.getInstance(context).UID.equals("")) {
						nvps.add(new BasicNameValuePair("userId", LocalSetting.getInstance(context).UID));
						nvps.add(new BasicNameValuePair("skey", LocalSetting.getInstance(context).skey));
					}
					nvps.add(new BasicNameValuePair("bookId", bid));
					nvps.add(new BasicNameValuePair("chapter", cid));
					nvps.add(new BasicNameValuePair("page", String.valueOf(pageDataList.get(i).pid)));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps));// 设置HttpPost请求参数
					HttpResponse httpResponse = httpClient.execute(httpPost);

					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						FileOutputStream fos = new FileOutputStream(downloadFile, true);// 放到文件对象末尾
						InputStream is = entity.getContent();
						int n = -1;
						byte[] buf = new byte[8 * 1024];
						while (true) {
							// Checked before each read so a close takes effect mid-page. The
							// partial page file is deleted and the loop exits with the state
							// CLOSE.
							if (state == CLOSE || pool.isShutdown()) {
								// 下载还未完成，但被用户要求停止下载，或是线程池已经关闭
								downloadFile.delete();
								state = CLOSE;
								break;
							}
							if ((n = is.read(buf)) < 0) {
								// 下载完成
								break;
							}
							fos.write(buf, 0, n);
						}
						fos.close();

						// 下载完成
						httpClient.getConnectionManager().shutdown();
						if (state == CLOSE) {// 被停止：此页已删除，不发送完成广播
							return;
						}
						Intent intent = new Intent("manku_download_ok");
						intent.putExtra("fileId", String.valueOf(pageDataList.get(i).pid));
						context.sendBroadcast(intent);
						Log.e("DownloadManager", cid + ":" + String.valueOf(pageDataList.get(i).pid) + " has finished to download");
					}
				}

				// 全部下载完成
				Intent intent = new Intent("manku_download_ok_cid");
				intent.putExtra("cid", cid);
				context.sendBroadcast(intent);
			} catch (Exception e) {
				// Any exception ends the whole chapter, not just the current page. Pages already
				// written stay on disk and are skipped on a later run if they reached full size.
				e.printStackTrace();
				// 下载出错时同样通知界面：移除此任务并重新检查章节状态，之后可以再次下载
				if (state != CLOSE) {
					Intent intent = new Intent("manku_download_ok_cid");
					intent.putExtra("cid", cid);
					context.sendBroadcast(intent);
				}
			}

		}
	}
}
