package com.talrivan.manku;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.database.ManKuDatabase;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: HomeActivity against the replacement server; prints the books and draws the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void homeScreenShowsTheRecommendedBooks() throws Exception {
		HomeActivity home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.recommend_gridview);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		ArrayList<BookData> books = ManKuDatabase.getInstance(home).queryAllBooks();
		for (BookData book : books) {
			System.out.println("recommended: " + book.name + " / " + book.author);
		}
		assertTrue(books.size() == grid.getAdapter().getCount());
		View root = home.getWindow().getDecorView();
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
