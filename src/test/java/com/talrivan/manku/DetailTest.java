/*
 * Drives the book detail screen and the screens it opens through Robolectric against a local
 * server, which the download tests freeze by holding its monitor. The tests reach the detail from
 * Home's grid, a banner slide, My Bag or a direct intent. They check the detail fields, paged and
 * pull-refreshed comments, collecting, writing comments, and chapter downloads with their icons
 * and files on disk. Each test first brings data to the state it needs, then waits for the
 * asynchronous loads with waitUntil, or idles the main looper before it reads views.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.BrowserActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.ReViewActivity;
import com.talrivan.manku.data.CommentData;
import com.talrivan.manku.download.DownloadService;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.view.LXAdView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import manku.server.MankuServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Book detail: detail and comments, collect, writing a comment, chapter downloads and the home banner. */
public class DetailTest extends AppTest {
	/**
	 * A replacement server bound to the real server's port so that requests fail; only one test
	 * sets it, and it is stopped after every test.
	 */
	private HttpServer failing;

	@After
	public void stopFailing() {
		if (failing != null) {
			// A delay of 0 stops it at once, without waiting for open exchanges, so the port is
			// free for the next test.
			failing.stop(0);
		}
	}

	@Test
	public void bookFromHomeShowsItsDetailChaptersAndPagesOfComments() throws Exception {
		// A second user posts 20 comments on b1, which already holds 3 (see
		// aWrittenCommentIsSentAndThenListed), so the detail counts 3 + 20 = 23.
		String[] other = signInOnServer();
		for (int i = 1; i <= 20; i++) {
			comment(other, "评论" + i);
		}
		HomeActivity home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.recommend_gridview);
		waitUntil(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		BookDetailedActivity detail = next(home);
		// The detail fills its views from an asynchronous request, so the assertions wait until at
		// least one comment has arrived.
		waitUntil(() -> comments(detail) > 0);
		assertEquals("海岛少年", text(detail, R.id.detailed_bookname));
		assertTrue(text(detail, R.id.detailed_introduce).startsWith("少年阿岚在海岛上长大"));
		assertEquals("作者:林小舟", text(detail, R.id.detailed_introduce_author));
		assertEquals("分类：少年/冒险/完结", text(detail, R.id.detailed_introduce_category));
		assertEquals("总人气:1200", text(detail, R.id.detailed_introduce_popularity));
		assertEquals("下载次数:356", text(detail, R.id.detailed_introduce_downlaodnum));

		ListView chapters = chapters(detail);
		assertTrue(chapters.isShown());
		assertEquals(4, chapters.getAdapter().getCount());
		assertEquals("01. 第一话 风暴", ((TextView) row(chapters, 0).findViewById(R.id.detailed_item_name)).getText().toString());

		// 23 comments: a first page of 20, newest first; the footer loads the other 3 and then goes
		detail.findViewById(R.id.book_detailed_textview3).performClick();
		assertEquals("共23条评论", text(detail, R.id.detailed_comment_num));
		assertEquals(20, comments(detail));
		// The newest comment comes first, so the last one posted, number 20, is at position 0.
		assertEquals("评论20", comment(detail, 0));
		assertTrue(footerShown(detail));
		detail.findViewById(R.id.footer_content).performClick();
		waitUntil(() -> comments(detail) == 23);
		// Position 22 is the last of 23, which is the oldest of the three comments b1 started
		// with.
		assertEquals("画风很清新，期待下一话！", comment(detail, 22));
		assertFalse(footerShown(detail));

		// a pull on the list starts over from the first page, and the footer again loads the second
		comment(other, "最新的评论");
		// The pull reloads page one, so the list drops back from 23 to 20 rows, and the footer
		// must load the rest again: 24 − 20 = 4 more, with the oldest now at position 23.
		pullDown(detail);
		waitUntil(() -> text(detail, R.id.detailed_comment_num).equals("共24条评论"));
		assertEquals(20, comments(detail));
		assertEquals("最新的评论", comment(detail, 0));
		assertTrue(footerShown(detail));
		detail.findViewById(R.id.footer_content).performClick();
		waitUntil(() -> comments(detail) == 24);
		assertEquals("画风很清新，期待下一话！", comment(detail, 23));
	}

	@Test
	public void withNothingCachedAFailingServerClosesTheDetail() throws Exception {
		HomeActivity home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.recommend_gridview);
		waitUntil(() -> grid.getChildCount() > 0);
		// the server now answers every request with an error
		int port = server.port();
		// The app's requests still go to the same port, so stopping the real server and binding a
		// new one there makes every later request fail.
		server.stop();
		failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		failing.createContext("/", ex -> {
			// A length of -1 sends the 500 status with no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		// Position 1 has not been opened in this test, so no detail for it is cached that could
		// stand in for the failed request.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		BookDetailedActivity detail = next(home);
		waitUntil(() -> detail.isFinishing());
		assertEquals("请求数据失败，请重试！", toast());
	}

	@Test
	public void screensWithoutAUsableBookCloseWithAToast() {
		// started bare, without the book's extras
		ReViewActivity review = Robolectric.buildActivity(ReViewActivity.class, ReViewActivity.createIntent()).create().get();
		assertTrue(review.isFinishing());
		assertEquals("书籍ID不正确", toast());
		BrowserActivity reader = Robolectric.buildActivity(BrowserActivity.class, BrowserActivity.createIntent()).create().get();
		assertTrue(reader.isFinishing());
		assertEquals("指定书籍参数不正确", toast());
		// a book the server does not know, with nothing cached
		Intent unknown = BookDetailedActivity.createIntent().putExtra("bid", "b99");
		// setup() takes the activity through create, start and resume, so it sends its detail
		// request, which fails for the unknown bid.
		BookDetailedActivity detail = Robolectric.buildActivity(BookDetailedActivity.class, unknown).setup().get();
		waitUntil(() -> detail.isFinishing());
		assertEquals("请求数据失败，请重试！", toast());
	}

	@Test
	public void collectingABookPutsItInMyBagAndUncollectingTakesItOut() {
		// The controller stays in hand so that Home can be paused and resumed when a detail above
		// it closes.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		GridView grid = (GridView) home.findViewById(R.id.recommend_gridview);
		waitUntil(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		BookDetailedActivity detail = next(home);
		waitUntil(() -> text(detail, R.id.detailed_bookname).length() > 0);
		assertEquals("收藏", text(detail, R.id.detailed_collect));
		detail.findViewById(R.id.detailed_collect).performClick();
		assertEquals("取消收藏", text(detail, R.id.detailed_collect));
		assertEquals("收藏成功!~", toast());
		detail.findViewById(R.id.topbar_back).performClick();
		// Home's bag shows the collection only after the pause and resume that follow closing the
		// detail.
		controller.pause().resume();

		menu(home, 2);
		home.findViewById(R.id.mybag_mycollect_btn).performClick();
		GridView bag = (GridView) home.findViewById(R.id.mybag_data_gridview);
		assertTrue(bag.isShown());
		assertEquals(1, bag.getAdapter().getCount());
		// The adapter has its item before the grid has laid out a child view, so the looper runs
		// first and getChildAt(0) has a row to return.
		shadowOf(Looper.getMainLooper()).idle();
		bag.performItemClick(bag.getChildAt(0), 0, 0);
		BookDetailedActivity again = next(home);
		waitUntil(() -> text(again, R.id.detailed_bookname).length() > 0);
		assertEquals("海岛少年", text(again, R.id.detailed_bookname));
		assertEquals("取消收藏", text(again, R.id.detailed_collect));
		again.findViewById(R.id.detailed_collect).performClick();
		assertEquals("收藏", text(again, R.id.detailed_collect));
		assertEquals("已取消收藏!~", toast());
		again.findViewById(R.id.topbar_back).performClick();
		controller.pause().resume();
		home.findViewById(R.id.mybag_mycollect_btn).performClick();
		// With nothing collected, the bag grid is hidden and the empty-bag text from resources
		// shows in its place.
		assertFalse(bag.isShown());
		assertEquals(home.getString(R.string.mybag_mycollect_content), text(home, R.id.mybag_content_text));
	}

	@Test
	public void aWrittenCommentIsSentAndThenListed() {
		signIn();
		BookDetailedActivity detail = openBook("b1");
		detail.findViewById(R.id.book_detailed_textview3).performClick();
		// The comment tab must be open and the three existing comments loaded before writing, so
		// the later count of 4 counts only the new one.
		waitUntil(() -> comments(detail) == 3);
		ReViewActivity review = writeComment(detail, "第三话的迷雾画得真好");
		review.findViewById(R.id.review_ok_btn).performClick();
		waitUntil(() -> review.isFinishing());
		assertEquals("感谢您的评论~", toast());
		// A sent comment does not appear by itself; the pull-down reload fetches it as the newest,
		// at position 0.
		pullDown(detail);
		waitUntil(() -> comments(detail) == 4);
		assertEquals("第三话的迷雾画得真好", comment(detail, 0));
		assertEquals("共4条评论", text(detail, R.id.detailed_comment_num));
	}

	@Test
	public void anEmptyCommentIsRefusedAndASignedOutWriterIsSentToSignIn() throws Exception {
		// No one is signed in, so the second attempt reaches the sign-in check, not the server.
		BookDetailedActivity detail = openBook("b1");
		detail.findViewById(R.id.book_detailed_textview3).performClick();
		ReViewActivity review = writeComment(detail, "");
		review.findViewById(R.id.review_ok_btn).performClick();
		assertEquals("评论内容为空！", toast());
		assertFalse(review.isFinishing());

		((TextView) review.findViewById(R.id.review_input_content)).setText("写得不错");
		review.findViewById(R.id.review_ok_btn).performClick();
		assertEquals("com.talrivan.manku.activity.LoginActivity", started(review));
		assertFalse(review.isFinishing());
		// The server's own count for b1 is still 3, so neither attempt posted anything.
		assertEquals(3, api("commentList", "bookId", "b1", "page", "1", "rows", "20").getInt("total"));
	}

	@Test
	public void aFreeChapterDownloadsStopsAndDeletes() throws Exception {
		BookDetailedActivity detail = openBook("b1");
		ListView chapters = chapters(detail);
		// A chapter is saved as the directory downloadDir/b1/<chapter>, holding one file per page
		// named 1, 2, 3 and so on.
		File first = new File(LocalSetting.downloadDir + "/b1/1");
		assertEquals(R.drawable.detailed_item_download, icon(chapters, 0));
		synchronized (server) {
			// the server answers no request while this test holds it, so the download stays under way
			button(chapters, 0).performClick();
			// The server cannot answer while the monitor is held, so the stop icon is seen before
			// the download can finish.
			assertEquals(R.drawable.detailed_item_stop, icon(chapters, 0));
		}
		// Once the monitor is released, the three pages arrive and the row changes to the delete
		// icon.
		waitUntil(() -> icon(chapters, 0) == R.drawable.detailed_item_delete);
		for (int page = 1; page <= 3; page++) {
			// Each saved page must match, byte for byte, the bytes the server sends for the same
			// request.
			assertArrayEquals(page(1, page), Files.readAllBytes(new File(first, String.valueOf(page)).toPath()));
		}
		// On a finished chapter the same button deletes it, removing the whole chapter directory.
		button(chapters, 0).performClick();
		assertEquals(R.drawable.detailed_item_download, icon(chapters, 0));
		assertFalse(first.exists());

		// stopped while its first page is on the way: the chapter ends with nothing kept and says
		// nothing of having finished
		File second = new File(LocalSetting.downloadDir + "/b1/2");
		// A one-element array lets the anonymous receiver record the broadcast from inside its
		// callback.
		boolean[] ended = new boolean[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ended[0] = true;
			}
		}, new IntentFilter("manku_download_ok_cid"));
		synchronized (server) {
			button(chapters, 1).performClick();
			// The page file is created while its bytes are still held back by the frozen server,
			// so stopping now stops in the middle of a page.
			waitUntil(() -> new File(second, "1").exists());
			button(chapters, 1).performClick();
			assertEquals(R.drawable.detailed_item_download, icon(chapters, 1));
		}
		// After the server resumes, the stopped task removes the half-written page and leaves the
		// chapter directory empty.
		waitUntil(() -> second.list().length == 0);
		// The sleep and the idle give a late finish broadcast time to be delivered on the main
		// looper before the check that none came.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ended[0]);
		assertEquals(R.drawable.detailed_item_download, icon(chapters, 1));
	}

	@Test
	public void aChapterWhoseDownloadFailsCanBeDownloadedAgain() throws Exception {
		BookDetailedActivity detail = openBook("b1");
		ListView chapters = chapters(detail);
		int port = server.port();
		server.stop();
		// With the server stopped, the download fails and the row goes back to its download icon
		// instead of staying on stop.
		button(chapters, 0).performClick();
		waitUntil(() -> icon(chapters, 0) == R.drawable.detailed_item_download);
		// The server restarts on the same port the app already uses, so the second try succeeds.
		server = MankuServer.start(port);
		button(chapters, 0).performClick();
		waitUntil(() -> icon(chapters, 0) == R.drawable.detailed_item_delete);
	}

	@Test
	public void aChapterThatEndsWhileTheReaderCoversTheDetailIsShownDownloaded() {
		Intent intent = BookDetailedActivity.createIntent().putExtra("bid", "b1");
		ActivityController<BookDetailedActivity> covered = Robolectric.buildActivity(BookDetailedActivity.class, intent).setup();
		BookDetailedActivity detail = covered.get();
		waitUntil(() -> text(detail, R.id.detailed_bookname).length() > 0);
		ListView chapters = chapters(detail);
		synchronized (server) {
			button(chapters, 0).performClick();
			// The detail is stopped while the download is still held, so the download ends while
			// the detail cannot update its rows.
			covered.pause().stop();	// the reader opens over the detail
		}
		// existDownloadTask turns false once the service has finished the chapter, which happens
		// while the detail is stopped.
		waitUntil(() -> !detail.existDownloadTask("1"));
		covered.restart().start().resume();
		// The delete icon appears only after the restart, so the detail brings its rows up to date
		// when it comes back.
		waitUntil(() -> icon(chapters, 0) == R.drawable.detailed_item_delete);
	}

	@Test
	public void aDownloadServiceThatDownloadedNothingIsDestroyedCleanly() {
		// Destroying a service that never started a download must not throw.
		Robolectric.buildService(DownloadService.class, DownloadService.createIntent()).create().destroy();
	}

	@Test
	public void theChapterScanDropsAPartialPageAndKeepsWholeChapters() throws Exception {
		// Chapter 1 is written whole, all three pages, before the detail opens, so the opening
		// scan finds it complete.
		File first = new File(LocalSetting.downloadDir + "/b1/1");
		first.mkdirs();
		for (int page = 1; page <= 3; page++) {
			Files.write(new File(first, String.valueOf(page)).toPath(), page(1, page));
		}
		File partial = new File(LocalSetting.downloadDir + "/b1/2/1");
		partial.getParentFile().mkdirs();
		byte[] whole = page(2, 1);
		// Chapter 2's first page is written at half length (copyOf of the first whole.length / 2
		// bytes), which the scan treats as partial and deletes.
		Files.write(partial.toPath(), Arrays.copyOf(whole, whole.length / 2));
		BookDetailedActivity detail = openBook("b1");
		ListView chapters = chapters(detail);
		assertEquals(R.drawable.detailed_item_delete, icon(chapters, 0));
		assertEquals(R.drawable.detailed_item_download, icon(chapters, 1));
		assertFalse(partial.exists());
		button(chapters, 1).performClick();
		waitUntil(() -> icon(chapters, 1) == R.drawable.detailed_item_delete);
		// The fresh download rewrites that page in full, matching the server's bytes.
		assertArrayEquals(whole, Files.readAllBytes(partial.toPath()));
	}

	@Test
	public void aPaidChapterIsNotDownloadedForAGuestNorForAUserWhoHasNotBoughtIt() {
		BookDetailedActivity detail = openBook("b1");
		ListView chapters = chapters(detail);
		// Position 2 is chapter 3, which a guest cannot download; a dialog activity opens, and no
		// chapter directory is created.
		button(chapters, 2).performClick();
		assertEquals("com.talrivan.manku.activity.MyDialog", started(detail));
		assertEquals(R.drawable.detailed_item_download, icon(chapters, 2));
		assertFalse(new File(LocalSetting.downloadDir + "/b1/3").exists());

		signIn();
		BookDetailedActivity signedIn = openBook("b1");
		ListView list = chapters(signedIn);
		button(list, 2).performClick();
		// A signed-in user who has not bought the chapter is sent to the purchase screen, and
		// still nothing is downloaded.
		assertEquals("com.talrivan.manku.activity.PurchaseActicity", started(signedIn));
		assertEquals(R.drawable.detailed_item_download, icon(list, 2));
		assertFalse(new File(LocalSetting.downloadDir + "/b1/3").exists());
	}

	@Test
	public void theBannerSlidesThroughThePostsAndATapOpensThePostsBook() {
		HomeActivity home = startHome();
		ViewGroup slides = (ViewGroup) home.findViewById(R.id.ad_img_layout);
		// The slides count and a tag on the first one show that the three posts have loaded.
		waitUntil(() -> slides.getChildCount() == 3 && slides.getChildAt(0).getTag() != null);
		LXAdView banner = (LXAdView) home.findViewById(R.id.recommend_postview);
		int width = banner.getWidth();
		assertTrue(width > 0);
		assertEquals(0, banner.getScrollX());
		// Each 4.5 s of idle time moves the banner one slide, so scrollX goes to 1 × width, then 2
		// × width, then back to 0 after the third slide.
		for (int slide : new int[] { 1, 2, 0 }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
			assertEquals(slide * width, banner.getScrollX());
		}
		slides.getChildAt(1).performClick();
		BookDetailedActivity detail = next(home);
		waitUntil(() -> text(detail, R.id.detailed_bookname).length() > 0);
		assertEquals("星际快递员", text(detail, R.id.detailed_bookname));
	}

	// ---- helpers ----

	private String started(Activity from) {
		// Resolving the next started intent through the package manager gives the target
		// activity's class name, even when the intent names only an action.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** The comment list's own adapter, inside the header and footer wrapper. */
	private static ListAdapter commentAdapter(Activity detail) {
		// The list holds a header and a footer, so its own adapter is a HeaderViewListAdapter; the
		// counts and items are read from the adapter it wraps.
		return ((HeaderViewListAdapter) ((ListView) detail.findViewById(R.id.detailed_comment_listview)).getAdapter()).getWrappedAdapter();
	}

	private static int comments(Activity detail) {
		return commentAdapter(detail).getCount();
	}

	private static String comment(Activity detail, int pos) {
		return ((CommentData) commentAdapter(detail).getItem(pos)).content;
	}

	/** Scrolls the comment list to its end and tells whether the load-more footer is there. */
	private static boolean footerShown(Activity detail) {
		ListView list = (ListView) detail.findViewById(R.id.detailed_comment_listview);
		// getCount includes the header and the footer, so count − 2 is the last comment row, and
		// selecting it brings the footer into view.
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shown(detail, R.id.footer_content);
	}

	/** Scrolls the comment list to its top, drags it down well past its header's height and lets go. */
	private static void pullDown(Activity detail) {
		ListView list = (ListView) detail.findViewById(R.id.detailed_comment_listview);
		// The drag only counts as a pull when the list is at its top, so it scrolls there and
		// idles for layout first.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// The move events go from y = 30 to 390 in steps of 30, with their event time rising in
		// step, and then the finger lifts at y = 400.
		for (int y = 30; y <= 400; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	private ReViewActivity writeComment(BookDetailedActivity detail, String text) {
		// The comment click handler is called directly, with no view, to open the comment-writing
		// screen.
		detail.click_comment(null);
		ReViewActivity review = next(detail);
		((TextView) review.findViewById(R.id.review_input_content)).setText(text);
		return review;
	}

	private static ListView chapters(BookDetailedActivity detail) {
		// The chapter list is shown only after its tab is clicked; the idle lets the list lay out
		// its rows.
		detail.findViewById(R.id.book_detailed_textview2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) detail.findViewById(R.id.detailed_chapter_listview);
	}

	/** The list's row for an adapter position, scrolled into view. */
	private static View row(ListView list, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		// Only rows on screen exist as children, so a row below the visible range is scrolled to
		// before it is read.
		if (pos > list.getLastVisiblePosition()) {
			list.setSelection(pos);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Child indexes count from the first visible row: for position 3 with row 1 first visible,
		// the child is at index 2.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static View button(ListView list, int pos) {
		return row(list, pos).findViewById(R.id.detailed_item_function_ll);
	}

	/** The resource the chapter row's download / stop / delete icon was drawn from. */
	private static int icon(ListView list, int pos) {
		// The shadow records which drawable resource made the background, so tests can compare the
		// icon with a resource id.
		return shadowOf(row(list, pos).findViewById(R.id.detailed_item_function).getBackground()).getCreatedFromResId();
	}

	/** A page's bytes as the server sends them. */
	private byte[] page(int chapter, int page) throws Exception {
		// The bytes come straight from the server's download call for b1, to be compared with the
		// files the app saves.
		return post("download", "bookId", "b1", "chapter", String.valueOf(chapter), "page", String.valueOf(page));
	}

	/** Another reader of the store, signed in on the server itself: { userId, skey }. */
	private String[] signInOnServer() throws Exception {
		// The account logs in with its own details on the server, separate from the app's
		// signed-in user, so its comments come from a second writer.
		JSONObject reply = api("login", "type", "QQ", "account", "other", "nickname", "小红");
		return new String[] { reply.getJSONObject("user").getString("_id"), reply.getString("skey") };
	}

	/**
	 * Posts a comment on b1 through the server API as the given user, with no app screen involved.
	 */
	private void comment(String[] user, String text) throws Exception {
		post("comment", "userId", user[0], "skey", user[1], "bookId", "b1", "comment", text);
	}
}
