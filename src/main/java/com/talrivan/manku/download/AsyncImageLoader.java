/*
 * Loads remote images as Drawables off the calling thread and caches them at two levels. In memory
 * they are held as soft references keyed by URL; on disk they are files named by the URL's hash
 * code. loadDrawable either returns a cached Drawable at once or starts a thread that calls
 * loadImageFromUrl and posts the result to a Handler, which invokes the ImageCallback.
 * loadImageFromUrl reads the disk file when it exists. Otherwise it fetches the URL directly and
 * also queues it through addDownLoadTask, whose single background DownloadThread pops URLs from a
 * shared stack, writes them to disk and waits on the stack while it is empty.
 */
package com.talrivan.manku.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 用于异步下载图片、任务管理器、图片下载、图片缓存方法
 *
 */
public class AsyncImageLoader {

	private final String TAG = "manku-AsyncImageLoader";
	
	/**
	 * Soft references let the system reclaim images under memory pressure. A cleared entry stays
	 * in the map and is simply reloaded on the next request.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());// 使用此类来图片加入缓存中
	private DownloadTaskManager downloadTaskManager=new DownloadTaskManager();// 任务管理器
	private File cacheDir; // 缓存路径
	
	public AsyncImageLoader(Context context) {

		// 有sd卡则放在sd卡中，没有则放手机
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(LocalSetting.thumbnailDir);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		// A live cache hit returns at once. A miss, or a reference already reclaimed, falls
		// through to an asynchronous load and the method returns null, so callers must rely on
		// imageCallback for the image.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);// 用对象获取对象的方法获取其中的图片
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The Handler binds to the calling thread's Looper, so the callback runs on that thread
		// and this method must be called from a thread that has one.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}
	
	// 参数pos用于指定组件下标，回调时以imageUrl加pos作为标识
	public Drawable loadDrawable(final String imageUrl, final int pos, final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);// 用对象获取对象的方法获取其中的图片
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				// The callback tag is the URL with pos appended, e.g. URL u and pos 3 give u
				// followed by "3", so a list can match the image to the row that asked for it.
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl + pos);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}
	
	// 根据url加载图片，本地没有时从网上读取并加入下载任务存本地
	public Drawable loadImageFromUrl(String url) {
		
		Drawable d = null;
		try {
			// The local copy is named url.hashCode() inside thumbnailDir, the same name
			// DownloadThread writes, so a finished background download is found here on later
			// calls.
			File downloadFile = new File(LocalSetting.thumbnailDir + File.separator + url.hashCode());
			URL mURL = null;
			// With no local copy this call still reads the image straight from the network, and
			// the URL is also queued so a disk copy exists for later loads.
			if (!downloadFile.exists()) {
				mURL = new URL(url);
				this.addDownLoadTask(url);
			} else {
				mURL = new URL("file:///" + LocalSetting.thumbnailDir + File.separator + url.hashCode());
			}

			InputStream is = (InputStream) mURL.getContent();
			d = Drawable.createFromStream(is, "src");
			is.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			d = null;
		} catch (IOException e) {
			e.printStackTrace();
			d = null;
		}
		return d;
	}
	
	//此方法用来加入任务，也就是url进任务集
	public synchronized void addDownLoadTask(String url) {

		// A URL already waiting in the stack is not pushed again. Pushing under the stack's lock
		// and then calling notifyAll wakes the download thread if it is waiting.
		if (!downloadTaskManager.isExist(url)) {
			synchronized (downloadTaskManager.taskQueue) {
				downloadTaskManager.taskQueue.push(url);
				downloadTaskManager.taskQueue.notifyAll();// 唤醒等待任务的下载线程
			}
		}
		// The download thread starts lazily with the first task. The NEW-state check keeps start()
		// from being called twice, which would throw IllegalThreadStateException.
		if (downloadTaskManager.downloadThread.getState() == Thread.State.NEW && !downloadTaskManager.downloadThread.isAlive()) {
			downloadTaskManager.downloadThread.start();
		}
	}
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrlTag);
	}
	
	/*
	 * Manager for download task,add/delete tasks into task queue and supply the task can
	 * download task queue
	 */
	class DownloadTaskManager {

		/**
		 * Used as a stack, so the most recently requested URL is downloaded first.
		 */
		private Stack<String> taskQueue = null;// 利用pop,push方法
		public DownloadThread downloadThread = null;

		public DownloadTaskManager() {
			downloadThread = new DownloadThread();
			taskQueue = new Stack<String>();
		}

		public void Clean(String taskUrl) {
			for (int j = 0; j < taskQueue.size(); j++) {

				String url = taskQueue.get(j);
				if (url.equals(taskUrl)) {
					taskQueue.remove(j);
				}
			}
		}

		public boolean isExist(String url) {
			for (int j = 0; j < taskQueue.size(); j++) {
				if (taskQueue.get(j).equals(url)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 下载线程
	 *
	 */
	class DownloadThread extends Thread {

		private File downloadFile = null;
		private URL mURL = null;
		private String url;
		private InputStream inputStream = null;
		private OutputStream outputStream = null;

		public DownloadThread() {}

		public void run() {
			// A failed image is dropped and the outer loop takes the next one, so one IO error does
			// not end the thread.
			while (true) try {
				while (true) {
					// Waits while the stack is empty. The size is checked again under the lock
					// before wait(), so a push landing between the outer check and the lock does
					// not leave the thread asleep.
					while (AsyncImageLoader.this.downloadTaskManager.taskQueue.size() == 0) {
						synchronized (AsyncImageLoader.this.downloadTaskManager.taskQueue) {
							if (AsyncImageLoader.this.downloadTaskManager.taskQueue.size() == 0) {// 加锁后再查一次，免得错过唤醒
								AsyncImageLoader.this.downloadTaskManager.taskQueue.wait();
							}
						}

					}
					//对队列做段处理
					synchronized (AsyncImageLoader.this.downloadTaskManager.taskQueue) {
						url = AsyncImageLoader.this.downloadTaskManager.taskQueue.pop();
					}
					
					downloadFile = new File(LocalSetting.thumbnailDir + File.separator + url.hashCode());
					if (downloadFile.exists()) {
						Log.e(TAG, "DownloadThread:there exist" + url.hashCode() + "file");
						continue;
					}
					mURL = new URL(url);
					inputStream = (InputStream) mURL.getContent();
					outputStream = new FileOutputStream(downloadFile);
					Utils.CopyStream(inputStream, outputStream);
					outputStream.close();
					inputStream.close();
				}
				
			}catch (InterruptedException e) {
				e.printStackTrace();
				if (downloadFile != null && downloadFile.exists()) {
					downloadFile.delete();
				}
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (downloadFile != null && downloadFile.exists()) {
					downloadFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (downloadFile != null && downloadFile.exists()) {
					downloadFile.delete();
				}
			}
		}
	}
}
