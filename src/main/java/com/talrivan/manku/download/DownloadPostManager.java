/*
 * Downloads a file over HTTP into external storage on a three-thread pool, resuming from a saved
 * byte offset and broadcasting "setProgressBar" intents as it goes. addTask records the URL,
 * starts a pool if none is running, and submits a DownloadThread that copies that URL and pool
 * when it is built. Each task first asks the server for the content length, then requests only the
 * remaining byte range and appends it to the file. stop() shuts the pool down, and running tasks
 * notice this between reads and return without a completion broadcast.
 */
package com.talrivan.manku.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadPostManager {

	/**
	 * Null until start or addTask runs; stop and isStop dereference it, so one of those must come
	 * first.
	 */
	private ExecutorService executorService;
	private String url;
	private Context context;

	public DownloadPostManager(Context context) {
		this.context = context;
	}

	/**
	 * 增加下载任务
	 */
	public void addTask(String url, DownloadPostItem item) {
		// Must be set before the DownloadThread below is built, because the task copies this field
		// in its field initializer.
		this.url = url;
		if (item == null) {
			Log.e("", "DownloadItem");
		}

		if (new DownloadThread(item) == null) {
			Log.e("", "DownloadThread");
		}

		// A shut-down pool cannot accept tasks, so a fresh one replaces it; tasks already running
		// keep checking the old pool they captured.
		if (executorService == null || executorService.isShutdown()) {
			this.start();
		}
		executorService.submit(new DownloadThread(item));
	}

	/**
	 * 停止所有的下载线程
	 */
	public void stop() {
		executorService.shutdown();
	}

	/**
	 * 开始下载
	 */
	public void start() {
		// At most three downloads run at once; later submissions wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(3);// 创建一个定长线程池
	}

	/**
	 * 判断线程池中所有的下载任务是否停止
	 */
	public boolean isStop() {
		return executorService.isShutdown();
	}

	/**
	 * 下载线程
	 */
	class DownloadThread implements Runnable {
		private String url = DownloadPostManager.this.url;// 添加任务时的地址，之后的addTask不会改变它
		private ExecutorService executorService = DownloadPostManager.this.executorService;// 提交时的线程池
		private File downloadFile;
		private String fileId;
		/**
		 * Byte offset to resume from; it is also the running total compared against fileLength to
		 * end the read loop.
		 */
		private long finished;
		private long fileLength;
		private String type;

		/**
		 * 构造方法
		 */
		public DownloadThread(DownloadPostItem item) {
			fileId = item.getFileId();
			finished = item.getFinished();
			type = item.getType();
			File sdFile = Environment.getExternalStorageDirectory();
			// For fileId "42" this names "image42.jpg" in the external storage root; the file is
			// created empty here so the later append stream has a target.
			downloadFile = new File(sdFile + File.separator + "image" + fileId
					+ ".jpg");

			if (!downloadFile.exists()) {
				try {
					downloadFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 获得总大小
		 */
		public void run() {
			Log.v("tag", "fileId=" + fileId + ",fileLength=" + fileLength);
			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				// This first request is used only for its Content-Length; the body is never read
				// before the connection manager is shut down.
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				fileLength = entity.getContentLength();
				Log.v("tag", "查询得到文件大小为： " + fileLength);

				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
				return;// 得不到文件大小就无法下载，不能报告完成
			}

			/**
			 * 获得下载的内容
			 */
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				// Asks only for the missing bytes, e.g. finished 3000 of fileLength 10000 gives
				// "bytes=3000-9999".
				httpGet.addHeader("Range", "bytes=" + finished + "-"
						+ (fileLength - 1));
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// Append mode keeps the bytes saved by an earlier attempt, matching a range that
				// starts at finished.
				FileOutputStream fos = new FileOutputStream(downloadFile, true);
				byte[] buf = new byte[8192];
				InputStream is = entity.getContent();
				int sum = 0;
				int ch = 0;
				while (finished < fileLength) {

					// Checked before every read, so after stop() at most one more 8192-byte chunk
					// is written.
					if (executorService.isShutdown()) {
						fos.close();
						httpClient.getConnectionManager().shutdown();
						return;
					}
					ch = is.read(buf);
					finished += ch;
					sum += ch;
					fos.write(buf, 0, ch);
					// sum counts bytes since the last broadcast; with fileLength 1,000,000 a
					// broadcast goes out once more than 50,000 new bytes arrive, and finished
					// 400,000 reports 40.
					if ((float) sum / fileLength > 0.05) {
						sum = 0;
						Intent intent = new Intent("setProgressBar");
						intent.putExtra("fileId", fileId);
						int progressBarState = (int) ((float) finished / fileLength * 100);
						intent.putExtra("progressBarState", progressBarState);

						context.sendBroadcast(intent);
					}
				}
				fos.close();
				httpClient.getConnectionManager().shutdown();

				// Sent only after the full length was written, and it is the only broadcast that
				// carries type.
				Intent intent = new Intent("setProgressBar");
				intent.putExtra("fileId", fileId);
				intent.putExtra("progressBarState", 100);
				intent.putExtra("type", type);
				context.sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
