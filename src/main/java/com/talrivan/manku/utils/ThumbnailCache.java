package com.talrivan.manku.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.talrivan.manku.R;
import com.talrivan.manku.settings.LocalSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Stack;

/**
 * Memory LRU of bitmaps keyed by the decimal hashCode of the url, backed by files in cacheDir and
 * filled by one background thread. Callers get null at first and are told through their Handler
 * when a load finishes.
 */
public class ThumbnailCache {
	private static final String TAG = "manku-ThumbnailCache";

	private static ThumbnailCache thumbnailCache = null;
	private LruCache<String, Bitmap> mMemCache;
	private Context mContext;
	private PhotosQueue photosQueue = new PhotosQueue();
	private int defaultPicId = R.drawable.pic_default;
	private PhotosLoader photoLoaderThread = new PhotosLoader();
	private File cacheDir;
	/**
	 * 8 * 1024 * 1024 = 8,388,608, passed as the LruCache capacity.
	 */
	private final int hardCachedSize = 1024 * 1024 * 8;

	public ThumbnailCache(Context context) {
		mMemCache = new LruCache<String, Bitmap>(hardCachedSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				// Only logs. The removed bitmap is not recycled here.
				Log.e(TAG, "recycle:" + key);
			}
		};

		// One below normal priority, so loading competes less with the UI thread.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		mContext = context;

		// Find the dir to save cached images
		String sdState = android.os.Environment.getExternalStorageState();
		// Uses the thumbnail dir on external storage when it is mounted, otherwise the app's
		// internal cache dir.
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(LocalSetting.thumbnailDir);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * Lazily created singleton. Only the first caller's context is kept.
	 */
	public static ThumbnailCache getImageLoaderInstance(Context context) {
		if (null == thumbnailCache) {
			thumbnailCache = new ThumbnailCache(context);
		}
		return thumbnailCache;
	}

	/**
	 * Returns null when the bitmap is not yet in memory; the handler later gets a message with
	 * what == 1.
	 */
	public BitmapDrawable getDrawable(String url, Handler mHandler) {

		Log.e(TAG, "url=" + url);
		BitmapDrawable bd = null;
		if (containKey(url)) {
			bd = new BitmapDrawable(mContext.getResources(), getDataFromMem(url));
		} else {
			// image is not in memory cache, queue it and return null
			queuePhoto(url, mHandler);
		}

		return bd;
	}

	private void queuePhoto(String url, Handler mHandler) {
		// A url already waiting is not queued twice, but one that has already been popped for
		// loading can be queued again.
		if (!photosQueue.isExist(url)) {
			PhotoToLoad p = new PhotoToLoad(url, mHandler);
			// it's synchronized since the PhotosLoader thread has the same
			// object for synchronized
			synchronized (photosQueue.photosToLoad) {
				photosQueue.photosToLoad.push(p);
				// Wakes the loader blocked in wait().
				photosQueue.photosToLoad.notifyAll();
			}
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW) {
			photoLoaderThread.start();
		}
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public Handler mHandler;

		public PhotoToLoad(String u, Handler h) {
			url = u;
			mHandler = h;
		}
	}

	/**
	 * A stack, so the most recently requested url is loaded first.
	 */
	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public boolean isExist(String url) {
			synchronized (photosToLoad) {
				for (int index = 0; index < photosToLoad.size(); index++) {
					if (photosToLoad.get(index).url.equals(url)) {
						return true;
					}
				}
				return false;
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the
					// queue to be retrieved
					if (photosQueue.photosToLoad.size() == 0) {
						synchronized (photosQueue.photosToLoad) {
							if (photosQueue.photosToLoad.size() == 0)
								photosQueue.photosToLoad.wait();
						}
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							// get the task at top of the stack
							photoToLoad = photosQueue.photosToLoad.pop();
						}

						// bmp is null when the download or decode fails. putDataToMem skips null,
						// yet the handler is still notified, so the next getDrawable queues the
						// url again.
						Bitmap bmp = getBitmap(photoToLoad.url);
						putDataToMem(photoToLoad.url, bmp);

						Message msg = new Message();
						msg.what = 1;
						photoToLoad.mHandler.sendMessage(msg);
					}
					// Interrupts are seen here between tasks; an interrupt during wait() ends the
					// loop through InterruptedException.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private Bitmap getBitmap(String url) {
		// Images are identified by the hashcode of their url.
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		// Is the bitmap in our cache?
		Bitmap bitmap = decodeFile(f);

		if (bitmap == null) {
			// Nope, not in cache, download from web
			try {
				URL imageUrl = new URL(url);
				InputStream is = imageUrl.openStream();
				// The download is written to the file first, and the bitmap is then decoded from
				// that file.
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
				return decodeFile(f);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return bitmap;
	}

	// decodes the image file, returns null if the file does not exist
	private Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();

			FileInputStream is = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(is,
					null, o);
			is.close();
			return bitmap;
		} catch (IOException e) {
		}
		return null;
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(
						mContext.getResources(), bitmap);

				imageView.setBackgroundDrawable(bd);
			} else
				imageView.setBackgroundResource(defaultPicId);
		}
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	/**
	 * remove all bitmaps from the memory cache
	 */
	public void clearCache() {
		mMemCache.evictAll();
	}

	private Bitmap getDataFromMem(String key) {
		Log.e(TAG, "getDataFromMem-key:" + key);
		if (null == key) {
			return null;
		}

		// build key
		StringBuilder strKey = new StringBuilder(String.valueOf(key.toString()
				.hashCode()));
		String sKey = strKey.toString();

		// get data from memory cache
		return mMemCache.get(sKey);
	}

	private void putDataToMem(String key, Bitmap data) {
		if ((null == key) || (null == data)) {
			return;
		}

		// build key
		StringBuilder strKey = new StringBuilder(String.valueOf(key.toString()
				.hashCode()));
		String sKey = strKey.toString();

		// put data in memory cache
		synchronized (mMemCache) {
			mMemCache.put(sKey, data);
		}
	}

	private boolean containKey(String key) {
		if (null == key) {
			return false;
		}

		// build key
		StringBuilder strKey = new StringBuilder(String.valueOf(key.toString()
				.hashCode()));
		String sKey = strKey.toString();
		synchronized (mMemCache) {
			return mMemCache.containsKey(sKey);
		}
	}
}
