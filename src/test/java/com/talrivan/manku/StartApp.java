/*
 * Starts HomeActivity, waits for the recommendation grid to fill, and prints each book's name and
 * author. It then draws the whole window into a bitmap the size of the display and saves it as a
 * PNG.
 */
package com.talrivan.manku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.data.BookData;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: HomeActivity against the replacement server; prints the books it shows and draws the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		HomeActivity home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.recommend_gridview);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			BookData book = (BookData) grid.getAdapter().getItem(i);
			System.out.println("recommended: " + book.name + " / " + book.author);
		}
		DisplayMetrics dm = home.getResources().getDisplayMetrics();
		View root = home.getWindow().getDecorView();
		// NATIVE graphics mode is what makes draw produce real pixels. Anything of the window
		// beyond the display size is clipped.
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must exist or the
		// stream throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/home.png");
	}
}
