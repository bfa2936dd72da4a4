/*
 * Decodes reader page files into Bitmaps sized for the screen and keeps up to five of them in an
 * LruCache keyed by file path. getBitmap checks the cache, then isComplete, then reads the page's
 * bounds to choose an inSampleSize, and finally decodes and caches. Any step that fails returns
 * the shared placeholder from getLoadingBitmap. The placeholder is never cached, so a later call
 * tries the file again.
 */
package com.talrivan.manku.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.talrivan.manku.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Decoded reader pages, down-sampled to the screen and kept by path. A page that is not
 * downloaded yet answers the page_loading placeholder and is not cached, so the refresh after
 * the download broadcast decodes it.
 */
public class ImageCache {

	private static ImageCache instance;

	private Context mContext;
	// a few screen-sized pages: the one shown and its neighbours
	private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(5);
	private Bitmap loadingBitmap;

	private ImageCache(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		return instance;
	}

	/**
	 * @param inGallery true: fit the whole page in the screen; false: the screen width (list)
	 * @throws IOException when the page file cannot be read
	 */
	public Bitmap getBitmap(String filePath, boolean inGallery) throws IOException {
		Bitmap bitmap = mCache.get(filePath);
		if (bitmap != null) {
			return bitmap;
		}
		if (!isComplete(new File(filePath))) {
			return getLoadingBitmap();
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);
		// Zero or negative bounds mean the header could not be decoded; the placeholder is
		// returned and nothing is cached.
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return getLoadingBitmap();
		}
		// the largest power of 2 that keeps the page at least as big as it is shown
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		float fit = dm.widthPixels / (float) o.outWidth;
		if (inGallery) {
			// In the gallery the tighter of the width fit and the height fit decides, so a tall
			// page is sampled by its height.
			fit = Math.min(fit, dm.heightPixels / (float) o.outHeight);
		}
		int sample = 1;
		// Example: a 2000 px wide page on a 720 px screen gives fit 0.36. With sample 1 the test 2
		// × 0.36 = 0.72 ≤ 1 doubles sample to 2. With sample 2 the test gives 1.44 and fails, so
		// the page decodes 1000 px wide, still at least 720.
		while (sample * 2 * fit <= 1) {
			sample *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		bitmap = BitmapFactory.decodeFile(filePath, o);
		if (bitmap == null) {
			return getLoadingBitmap();
		}
		mCache.put(filePath, bitmap);
		return bitmap;
	}

	public void clearCache() {
		mCache.evictAll();
	}

	/**
	 * A page is written in place while it downloads: an empty file, or a JPEG/PNG without its end
	 * marker, is not ready yet.
	 */
	private boolean isComplete(File f) throws IOException {
		long len = f.length();
		// A file under 12 bytes counts as still downloading; longer files have room for the 2-byte
		// head and the 8-byte tail read below.
		if (len < 12) {
			return false;
		}
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			byte[] head = new byte[2];
			byte[] tail = new byte[8];
			raf.readFully(head);
			raf.seek(len - 8);
			raf.readFully(tail);
			if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
				// JPEG ends with EOI, FF D9
				return (tail[6] & 0xFF) == 0xFF && (tail[7] & 0xFF) == 0xD9;
			}
			if ((head[0] & 0xFF) == 0x89 && head[1] == 'P') {
				// PNG ends with the IEND chunk and its CRC
				return new String(tail, 0, 4, "US-ASCII").equals("IEND");
			}
			// Any other format is taken as complete once it reaches 12 bytes.
			return true;
		} finally {
			raf.close();
		}
	}

	private Bitmap getLoadingBitmap() {
		if (loadingBitmap == null) {
			Drawable d = mContext.getResources().getDrawable(R.drawable.page_loading);
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			// A drawable without an intrinsic size gets a square bitmap as wide as the screen.
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : dm.widthPixels;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : dm.widthPixels;
			loadingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(loadingBitmap));
		}
		return loadingBitmap;
	}
}
