/*
 * Drives BrowserActivity, the reader, with simulated touches under Robolectric's native graphics,
 * opening it from book detail through a kept ActivityController. The controller lets pause, resume
 * and configuration changes be replayed. Pages are recognised by the colour at one pixel and by
 * their 120 px width against the 64 x 64 placeholder. Position is read from the book tag and the
 * gallery's selection. Time moves only through play, which steps the clock 5 ms at a time and runs
 * main-looper tasks, so every tap, drag and panel click is followed by play. Holding the server's
 * monitor delays its answers, which lets tests inspect the reader before pages arrive.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.BrowserActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.MyDialog;
import com.talrivan.manku.activity.PurchaseActicity;
import com.talrivan.manku.activity.ShareImgActivity;
import com.talrivan.manku.adapter.ImageViewAdapter;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.view.BrowserListView;
import com.talrivan.manku.view.CaptureView;
import com.talrivan.manku.view.PicGallery;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The reader, from book detail through BrowserActivity, and the rules it rests on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends AppTest {
	// the fill colours the server gives b1's chapter 1 pages 1 to 3 (120 x 160 each)
	private static final int[] PAGE = { 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D };
	/**
	 * tap multiplies these by width / 6, so on a 600 px wide root LEFT, MIDDLE and RIGHT land at x
	 * = 100, 300 and 500, one in each third.
	 */
	private static final int LEFT = 1, MIDDLE = 3, RIGHT = 5;	// sixths across the screen

	/**
	 * Set by startReading or directly by a test; read() clicks this page's start button.
	 */
	private BookDetailedActivity detail;
	/**
	 * The controller behind the current reader, needed by rotate and by pause and resume. It is
	 * replaced on every read().
	 */
	private ActivityController<BrowserActivity> reading;

	@Test
	public void readsAFreeChapterPageByPage() {
		BrowserActivity reader = startReading("b1");
		// The test waits for a real page on screen and all three pages on disk, so later taps
		// never meet the placeholder.
		waitUntil(() -> pageShown(reader) && downloaded("b1/1", 3));
		assertPage(reader, "第1章 第01页", PAGE[0]);
		tap(reader, RIGHT);
		assertPage(reader, "第1章 第02页", PAGE[1]);
		tap(reader, LEFT);
		assertPage(reader, "第1章 第01页", PAGE[0]);
		// the progress bar released at its end shows the last page
		tap(reader, MIDDLE);
		assertTrue(shown(reader, R.id.panel));
		SeekBar bar = (SeekBar) reader.findViewById(R.id.show_progress_seekbar);
		// x = width - 1 keeps the touch inside the bar at its last pixel.
		touch(bar, bar.getWidth() - 1, bar.getHeight() / 2);
		assertPage(reader, "第1章 第03页", PAGE[2]);
		assertEquals(100, bar.getProgress());
	}

	@Test
	public void guestTurnsPastChapterEndsUpToThePaidChapter() {
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader));
		// Tapping left on chapter 1's first page has no earlier chapter to go to, so it only shows
		// a toast.
		tap(reader, LEFT);
		assertEquals("已经是第一页", toast());
		// Pages 2 and 3, then past the end into chapter 2's first page.
		turn(reader, RIGHT, 3);
		waitUntil(() -> pageShown(reader));
		// The expected colour equals PAGE[2]; chapter 2's first page is filled like chapter 1's
		// third.
		assertPage(reader, "第2章 第01页", 0xFFFFB74D);
		// back past the first page: the previous chapter opens at its last page
		tap(reader, LEFT);
		assertPage(reader, "第1章 第03页", PAGE[2]);
		// From chapter 1's last page, three right taps reach chapter 2's page 3. No activity is
		// started, because chapter 2 opens without a purchase.
		turn(reader, RIGHT, 3);
		assertPage(reader, "第2章 第03页", null);
		assertEquals(null, shadowOf(reader).getNextStartedActivity());
		// chapter 3 is paid: a guest is asked to sign in and stays where he is
		tap(reader, RIGHT);
		assertEquals(MyDialog.creatIntent().getAction(), shadowOf(reader).getNextStartedActivity().getAction());
		assertPage(reader, "第2章 第03页", null);
	}

	@Test
	public void signedInReaderIsSentToBuyAndTheLastChapterSaysSo() throws Exception {
		// Chapter 4 is booked for the user on the server before the app signs in, so chapter 3 is
		// the only unpaid one ahead.
		buyOnServer("sinaWeibo", "local_sinaweibo", "b1", "4");
		signIn();
		BrowserActivity reader = startReading("b1");
		chapter(reader, 1);
		// Pages 2 and 3 of chapter 2, then past its end, which starts the purchase for chapter 3.
		turn(reader, RIGHT, 3);
		Intent buy = shadowOf(reader).getNextStartedActivity();
		assertEquals(PurchaseActicity.createIntent().getAction(), buy.getAction());
		assertEquals("3", buy.getStringExtra("cid"));
		assertEquals("read", buy.getStringExtra("from"));
		assertPage(reader, "第2章 第03页", null);
		// the bought last chapter opens from the list; past its last page the book says so
		chapter(reader, 3);
		waitUntil(() -> pageShown(reader));
		assertPage(reader, "第4章 第01页", null);
		turn(reader, RIGHT, 3);
		assertEquals("已经是最后一页", toast());
		assertPage(reader, "第4章 第03页", null);
	}

	@Test
	public void aChapterBoughtFromTheListOpensThatChapter() {
		signIn();
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader));
		// Row 2 is chapter 3, which is unpaid, so choosing it opens an order.
		chapter(reader, 2);
		PurchaseActicity buy = order(reader);
		buy.findViewById(R.id.money_type).performClick();	// beans: a new user has no coins
		buy.findViewById(R.id.purchase_buy_ok).performClick();
		waitUntil(() -> shown(buy, R.id.purchase_ok_layout));
		buy.findViewById(R.id.purchase_start).performClick();
		back(buy, reader);
		// The reader switches to chapter 3 once the purchase result is back, and 50 ms of play
		// lets that happen.
		play(50);
		assertPage(reader, "第3章 第01页", null);
	}

	@Test
	public void backSavesThePositionForContinueReading() {
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader));
		tap(reader, RIGHT);
		// The back key finishes the reader. The position it saves drives the detail button and the
		// bag entry checked below.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		back(reader, detail);
		assertEquals("继续阅读", text(detail, R.id.detailed_start_read));
		BrowserActivity again = read();
		waitUntil(() -> pageShown(again));
		assertPage(again, "第1章 第02页", PAGE[1]);
		// My bag's continue-reading tab lists the book where it was left
		HomeActivity home = startHome();
		// Menu 2 is my bag.
		menu(home, 2);
		home.findViewById(R.id.mybag_myread_btn).performClick();
		GridView grid = (GridView) home.findViewById(R.id.mybag_data_gridview);
		// settle polls until the grid has laid out its single book.
		settle(() -> grid.getChildCount() == 1);
		assertEquals("海岛少年", ((TextView) grid.getChildAt(0).findViewById(R.id.mybag_book_item_title)).getText().toString());
		// Chapter 1, section 2: the page the back key saved.
		assertEquals("第1章2节", ((TextView) grid.getChildAt(0).findViewById(R.id.mybag_book_item_content)).getText().toString());
	}

	@Test
	public void aSwipeNamesAndSavesThePageItShows() {
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader) && downloaded("b1/1", 3));
		// Three steps of -40 px make a 120 px fling to the left, which turns to the next page.
		swipe(reader, -40);
		assertPage(reader, "第1章 第02页", PAGE[1]);
		swipe(reader, -40);
		// One swipe forward and one back end on page 2 again, so the tag follows swipes in both
		// directions.
		swipe(reader, 40);
		assertPage(reader, "第1章 第02页", PAGE[1]);
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The record saved on back holds page 2, the page the last swipe left on screen.
		assertEquals("2", ManKuDatabase.getInstance(app).queryRead("b1", "0").pid);
	}

	@Test
	public void panelOffersChaptersBrightnessMusicAndCollect() {
		ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The reader's raw track gets a 500 ms media info so that ShadowMediaPlayer can prepare
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.qianqian),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// Every player created is recorded, so the test can see whether toggling music makes a new
		// one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		BrowserActivity reader = startReading("b1");
		// the chapter list: four chapters; a row opens that chapter and the list closes
		chapter(reader, 1);
		ListView chapters = (ListView) reader.findViewById(R.id.browser_chapterlist);
		assertEquals(4, chapters.getAdapter().getCount());
		assertFalse(chapters.isShown());
		assertPage(reader, "第2章 第01页", null);
		// brightness follows the bar, but not below a fifth
		reader.findViewById(R.id.show_change_light).performClick();
		assertTrue(shown(reader, R.id.change_light_ll));
		SeekBar light = (SeekBar) reader.findViewById(R.id.change_light_seekbar);
		light.setProgress(60);
		// screenBrightness is progress / 100 with a floor of 0.2: a progress of 60 gives 0.6, and
		// 5 gives 0.2.
		assertEquals(0.6f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		light.setProgress(5);
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		// music on, off and on again, one player
		View music = (View) reader.findViewById(R.id.show_music).getParent();
		music.performClick();
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.browser_panel_music_off, icon(reader, R.id.show_music));
		music.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.browser_panel_music_on, icon(reader, R.id.show_music));
		music.performClick();
		assertTrue(player.isPlaying());
		assertEquals(player, players.get(players.size() - 1));
		// paused with the reader, and on again after it (a stopped player would not start, as on a device)
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		reading.pause().resume();
		assertFalse(player.isPlaying());
		music.performClick();
		assertTrue(player.isPlaying());
		// collect, once
		reader.findViewById(R.id.show_collect).performClick();
		assertEquals("收藏成功", toast());
		reader.findViewById(R.id.show_collect).performClick();
		assertEquals("已收藏过", toast());
		// The collected bid is kept in MySharedPreference.
		assertEquals("b1", new MySharedPreference(app).getMyCollectBid());
	}

	@Test
	public void landscapeListKeepsThePageAndPullsBackToThePreviousChaptersLastPage() {
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader) && downloaded("b1/1", 3));
		tap(reader, RIGHT);
		tap(reader, MIDDLE);
		// Page 2 is showing and the panel is open when the screen turns.
		rotate(reader);
		// The reader asks for landscape, and rotate has already applied the matching qualifier.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		ListView list = (ListView) reader.findViewById(R.id.listview);
		assertTrue(list.isShown());
		assertFalse(gallery(reader).isShown());
		// Landscape shows a ListView with a header around the page adapter, in place of the
		// gallery.
		assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof ImageViewAdapter);
		// pages are rows as wide as the screen, the page read at the top
		assertEquals(PAGE[1], pageAt(list, 0));
		// Rows keep the 120 x 160 page ratio at screen width; for example a screenWidth of 480
		// gives 480 * 160 / 120 = 640.
		assertEquals(BrowserActivity.screenWidth * 160 / 120, list.getChildAt(0).getHeight());
		SeekBar bar = (SeekBar) reader.findViewById(R.id.show_progress_seekbar);
		// The progress bar also works in landscape, bringing page 3 to the top.
		touch(bar, bar.getWidth() - 1, bar.getHeight() / 2);
		assertEquals(PAGE[2], pageAt(list, 0));
		// chapter 2, then a pull down at its top: chapter 1 from its last page
		chapter(reader, 1);
		waitUntil(() -> downloaded("b1/2", 3));
		// A 250 px pull down in ten steps from y = 20, at the list's top, loads the previous
		// chapter.
		drag(list, 100, 20, 0, 25, 10);
		play(600);
		assertEquals("海岛少年 第1章 第03页", text(reader, R.id.browser_booktag));
		assertEquals(PAGE[2], pageAt(list, 0));
		// and back to the gallery at that page
		rotate(reader);
		assertTrue(gallery(reader).isShown());
		assertPage(reader, "第1章 第03页", PAGE[2]);
	}

	@Test
	public void landscapeRowsAreAsWideAsTheTurnedScreen() {
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader) && downloaded("b1/1", 3));
		// turned at the chapter's last page, which stays across the middle of the list
		turn(reader, RIGHT, 2);
		tap(reader, MIDDLE);
		rotate(reader);
		ListView list = (ListView) reader.findViewById(R.id.listview);
		// After the turn, the row width equals the decor view's width.
		assertEquals(reader.getWindow().getDecorView().getWidth(), list.getChildAt(0).getWidth());
		// Half the list's height finds the row that crosses the middle.
		assertEquals(PAGE[2], pageAt(list, list.getHeight() / 2));
		assertEquals("海岛少年 第1章 第03页", text(reader, R.id.browser_booktag));
		// back in portrait, the right third of the screen turns the page
		rotate(reader);
		tap(reader, RIGHT);
		// Past chapter 1's end: chapter 2's first page.
		assertPage(reader, "第2章 第01页", null);
	}

	@Test
	public void aDragUpOnAListThatFitsTheScreenAsksForTheNextChapter() {
		// A bare activity hosts the list alone, so nothing else handles the touch.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		BrowserListView list = new BrowserListView(screen);
		// A single row, shorter than the screen, so the list has nothing to scroll.
		list.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, new String[] { "第01页" }));
		// An array, so the lambda can set its element.
		boolean[] next = { false };
		list.setNextChapterListener(() -> next[0] = true);
		screen.setContentView(list);
		// Lets the list lay out before the drag.
		play(50);
		// A 250 px drag up in ten steps from y = 100, with nothing to scroll, fires the listener.
		drag(list, 100, 100, 0, -25, 10);
		assertTrue(next[0]);
	}

	@Test
	public void cropsAPageAndSharesItForBeansOncePerDay() {
		signIn();
		BrowserActivity reader = startReading("b1");
		waitUntil(() -> pageShown(reader));
		tap(reader, MIDDLE);
		// The crop button hides the panel once 50 ms have passed.
		reader.findViewById(R.id.show_cut_pic).performClick();
		play(50);
		assertFalse(shown(reader, R.id.panel));
		// the frame dragged 30 px to the left
		CaptureView capture = (CaptureView) reader.findViewById(R.id.capture);
		Rect frame = capture.getCaptureRect();
		// One step of -30 px from the frame's centre moves the whole frame.
		drag(capture, frame.centerX(), frame.centerY(), -30, 0, 1);
		Rect moved = capture.getCaptureRect();
		assertEquals(frame.left - 30, moved.left);
		assertEquals(frame.width(), moved.width());
		reader.findViewById(R.id.btn_crop).performClick();
		// Crop starts the share screen for a result, with the cropped file's path in imgUrl.
		Intent share = shadowOf(reader).getNextStartedActivityForResult().intent;
		Bitmap cropped = BitmapFactory.decodeFile(share.getStringExtra("imgUrl"));
		assertEquals(moved.width(), cropped.getWidth());
		assertEquals(moved.height(), cropped.getHeight());
		// y = 4 lies near the crop's top edge, still inside page 1.
		assertEquals(PAGE[0], cropped.getPixel(cropped.getWidth() / 2, 4));
		ShareImgActivity sharing = next(reader);
		// find looks up the view that carries that text inside the decor view.
		find(sharing.getWindow().getDecorView(), "分享").performClick();
		assertEquals("您还为选择平台！！！", toast());
		assertFalse(sharing.isFinishing());
		sharing.findViewById(R.id.share_plat_sina_img).performClick();
		find(sharing.getWindow().getDecorView(), "分享").performClick();
		waitUntil(() -> sharing.isFinishing());
		// A completed share returns 2, which the reader turns into the bean reward.
		assertEquals(2, shadowOf(sharing).getResultCode());
		back(sharing, reader);
		waitUntil(() -> "恭喜您，获得了55漫豆！".equals(toast()));
		// The 55 beans are credited to u1001 in the local database.
		assertEquals(55, ManKuDatabase.getInstance(app).queryUserByUserID("u1001").points);
		// the same book again the same day: no beans
		tap(reader, MIDDLE);
		reader.findViewById(R.id.show_cut_pic).performClick();
		play(50);
		reader.findViewById(R.id.btn_crop).performClick();
		// The second share's result is handed straight back with code 2, without the share screen
		// running.
		shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, 2, new Intent());
		waitUntil(() -> "分享奖励已经领取过了".equals(toast()));
		// The balance stays at 55; the reward is refused for the same book on the same day.
		assertEquals(55, ManKuDatabase.getInstance(app).queryUserByUserID("u1001").points);
	}

	@Test
	public void aPageNotYetDownloadedShowsThePlaceholderInBothModesUntilItArrives() {
		// Detail is set up here and not through startReading, so that read() runs inside the lock.
		detail = fromHome("b1");
		BrowserActivity reader;
		ListView list;
		// the server answers nothing while the test holds it
		synchronized (server) {
			reader = read();
			// Width 64 is the placeholder's, because no page has arrived yet.
			assertEquals(64, shownBitmap(reader).getWidth());
			tap(reader, MIDDLE);
			rotate(reader);
			list = (ListView) reader.findViewById(R.id.listview);
			// A placeholder row is screenWidth high, before a page sets the height.
			assertEquals(BrowserActivity.screenWidth, list.getChildAt(0).getHeight());
		}
		waitUntil(() -> downloaded("b1/1", 3));
		// Once pages arrive, the row grows to the page ratio: screenWidth * 160 / 120.
		settle(() -> list.getChildAt(0).getHeight() == BrowserActivity.screenWidth * 160 / 120);
		rotate(reader);
		assertPage(reader, "第1章 第01页", PAGE[0]);
	}

	@Test
	public void pausedWhileAPageIsOnTheWayTheReaderKeepsNoPartialPageAndAsksAgainOnResume() {
		detail = fromHome("b1");
		File chapter = new File(LocalSetting.downloadDir + "/b1/1");
		synchronized (server) {	// the server answers nothing while the test holds it
			read();
			// Page 1's file is already there while the server still has not answered.
			waitUntil(() -> new File(chapter, "1").exists());
			reading.pause();
		}
		// After the pause the chapter directory becomes empty, so the unfinished page has been
		// removed.
		waitUntil(() -> chapter.list().length == 0);
		reading.resume();
		// Resume asks for all three pages again.
		waitUntil(() -> downloaded("b1/1", 3));
	}

	private BrowserActivity startReading(String bid) {
		detail = fromHome(bid);
		return read();
	}

	/** Book detail's start button and the reader it asks for (a controller kept for turning the screen). */
	private BrowserActivity read() {
		detail.findViewById(R.id.detailed_start_read).performClick();
		// The started intent is copied into a controller built here, so the test owns its
		// lifecycle; setup runs it through create, start and resume.
		reading = Robolectric.buildActivity(BrowserActivity.class, new Intent(shadowOf(detail).getNextStartedActivity())).setup();
		return reading.get();
	}

	/** The panel's landscape/portrait button; the system then turns the screen as the reader asked. */
	private void rotate(BrowserActivity reader) {
		((View) reader.findViewById(R.id.change_screen_orientation).getParent()).performClick();
		play(20);	// a frame at the old size comes before the screen turns
		boolean land = reader.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// The qualifier follows what the reader asked for, and configurationChange then applies it
		// to the running activity.
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		reading.configurationChange();
		play(100);
	}

	private static PicGallery gallery(Activity reader) {
		return (PicGallery) reader.findViewById(R.id.pic_gallery);
	}

	private static Bitmap shownBitmap(Activity reader) {
		ImageView page = (ImageView) gallery(reader).getSelectedView();
		// null while the gallery has no selected view.
		return page == null ? null : ((BitmapDrawable) page.getDrawable()).getBitmap();
	}

	/** The gallery shows a downloaded page, not the 64 x 64 placeholder. */
	private static boolean pageShown(Activity reader) {
		Bitmap b = shownBitmap(reader);
		// A width of 120 tells a real page from the 64 px placeholder.
		return b != null && b.getWidth() == 120;
	}

	/** The colour of the first page row that reaches below y of the list (0: the top one). */
	private static int pageAt(ListView list, int y) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows that are not ImageViews are skipped, and the pixel at (10, 10) gives the page
			// colour.
			if (row instanceof ImageView && row.getBottom() > y) {
				return ((BitmapDrawable) ((ImageView) row).getDrawable()).getBitmap().getPixel(10, 10);
			}
		}
		throw new AssertionError("no page row");
	}

	private static boolean downloaded(String chapter, int pages) {
		for (int pid = 1; pid <= pages; pid++) {
			// decodeFile gives null for a missing or partly written file, so this is true only
			// when every page is complete.
			if (BitmapFactory.decodeFile(LocalSetting.downloadDir + "/" + chapter + "/" + pid) == null) {
				return false;
			}
		}
		return true;
	}

	/** The book tag, the gallery's position and (unless null) the colour of the page shown. */
	private static void assertPage(Activity reader, String where, Integer colour) {
		assertEquals("海岛少年 " + where, text(reader, R.id.browser_booktag));
		// where looks like 第1章 第02页, and characters 5 and 6 hold the two-digit page. The gallery
		// counts from 0, so 02 gives position 1. This only works for one-digit chapter numbers.
		assertEquals(Integer.parseInt(where.substring(5, 7)) - 1, gallery(reader).getSelectedItemPosition());
		if (colour != null) {
			assertEquals((int) colour, shownBitmap(reader).getPixel(10, 10));
		}
	}

	/** A tap on the screen at that sixth across, halfway down. */
	private static void tap(Activity reader, int sixth) {
		View root = reader.getWindow().getDecorView();
		// x = width * sixth / 6; on a 600 px wide root RIGHT lands at 500.
		touch(root, root.getWidth() * sixth / 6, root.getHeight() / 2);
		// the gesture detector confirms a single tap once the double-tap time has passed
		play(600);
	}

	private static void turn(Activity reader, int sixth, int times) {
		for (int i = 0; i < times; i++) {
			tap(reader, sixth);
		}
	}

	/** A fling across the middle of the screen, dx px a step (less than zero: to the next page). */
	private static void swipe(Activity reader, int dx) {
		View root = reader.getWindow().getDecorView();
		drag(root, root.getWidth() / 2, root.getHeight() / 2, dx, 0, 3);
		// Waits out the fling.
		play(600);
	}

	private static void touch(View view, int x, int y) {
		// No moves: down and up at one point.
		drag(view, x, y, 0, 0, 0);
	}

	/** Down at (x, y), steps moves of (dx, dy), up where it got to. */
	private static void drag(View view, int x, int y, int dx, int dy, int steps) {
		// Event times start at the current uptime and rise 20 ms a step, matching the play(20)
		// between moves.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
			play(20);
		}
		// The up event comes 20 ms after the last move, at the final position.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 20 + 20, MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy, 0));
		play(50);
	}

	/** The panel's chapter list (目录), then the chapter at that row. */
	private static void chapter(Activity reader, int row) {
		if (!shown(reader, R.id.panel)) {
			// The 目录 button is on the panel, so the panel is opened first when it is hidden.
			tap(reader, MIDDLE);
		}
		find(reader.getWindow().getDecorView(), "目录").performClick();
		play(50);
		ListView chapters = (ListView) reader.findViewById(R.id.browser_chapterlist);
		assertTrue(chapters.isShown());
		// The row's child view is passed so that the list's listener receives it along with
		// position and id.
		chapters.performItemClick(chapters.getChildAt(row), row, row);
		play(50);
	}

	/** Lets ms of the clock pass on the main looper a few ms at a time, so animations that repost themselves end. */
	private static void play(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 5) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			// At most 20 tasks run per slice, so a task that keeps reposting itself without delay
			// cannot hold the loop.
			for (int i = 0; i < 20 && !main.isIdle(); i++) {
				main.runOneTask();
			}
		}
	}

	private static int icon(Activity a, int id) {
		// The resource id that the icon's drawable was loaded from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
