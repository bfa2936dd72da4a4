/*
 * Covers what Home starts and the pieces below it: posts and books fetched and cached with their
 * pictures, the side menu, signing in and out, My Bag, search, settings, feedback, API state
 * codes, stored sign-in state and database use from two threads. Most tests start Home, pick a
 * menu item and read views once the asynchronous loads have landed. Cache tests run a start with
 * the server up, then stop the server and start again, so only the saved data can fill the views.
 * Others work on MySharedPreference, ManKuDatabase, LocalSetting and StateCodeUtils directly.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.FeedBackActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.LoginActivity;
import com.talrivan.manku.activity.SearchResultActivity;
import com.talrivan.manku.data.FeedBackData;
import com.talrivan.manku.data.ReadData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.StateCodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** What starts from HomeActivity, and the plumbing it rests on. */
public class HomeTest extends AppTest {
	@Test
	public void startShowsServerPostsAndBooksThenTheCachedOnes() {
		HomeActivity home = startHome();
		LinearLayout posts = (LinearLayout) home.findViewById(R.id.ad_img_layout);
		GridView books = (GridView) home.findViewById(R.id.recommend_gridview);
		// Three posts and four books arrive from the server, and 3 + 4 = 7 pictures must be saved
		// before the server goes away.
		waitUntil(() -> posts.getChildCount() == 3 && books.getAdapter().getCount() == 4);
		waitUntil(() -> new File(LocalSetting.thumbnailDir).list().length == 7);	// their pictures saved
		server.stop();
		// the next start shows the cached posts and books before (and after) the failed request
		HomeActivity again = startHome();
		LinearLayout cachedPosts = (LinearLayout) again.findViewById(R.id.ad_img_layout);
		GridView cachedBooks = (GridView) again.findViewById(R.id.recommend_gridview);
		assertEquals(3, cachedPosts.getChildCount());
		assertEquals(4, cachedBooks.getAdapter().getCount());
		// The request's dialog closes after the failure, yet Home stays open because cached data
		// exists, unlike serverErrorWithNothingCachedClosesHome.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(again.isFinishing());
		// with the saved pictures drawn, not the placeholder
		waitUntil(() -> cachedBooks.getChildCount() == 4 && drawn(cachedPosts.getChildAt(2))
				&& drawn(cachedBooks.getChildAt(3).findViewById(R.id.recommend_book_item_img)));
	}

	@Test
	public void serverErrorWithNothingCachedClosesHome() {
		server.stop();
		HomeActivity home = startHome();
		waitUntil(() -> home.isFinishing());
		// With neither a server nor a cache, Home closes and shows the network error toast.
		assertEquals("网络异常!", toast());
	}

	@Test
	public void aPictureMissingOnTheServerDoesNotStopTheOthersBeingSaved() {
		AsyncImageLoader loader = new AsyncImageLoader(app);
		String[] covers = { server.host() + "static/cover/b1.png", server.host() + "static/cover/b2.png" };
		// the server answers nothing while the test holds it, so the missing one comes before one of the others
		synchronized (server) {
			loader.addDownLoadTask(covers[0]);
			loader.addDownLoadTask(covers[1]);
			loader.addDownLoadTask(server.host() + "static/cover/none.png");
		}
		// Saved pictures are named by the decimal hash code of their URL.
		waitUntil(() -> new File(LocalSetting.thumbnailDir, "" + covers[0].hashCode()).exists()
				&& new File(LocalSetting.thumbnailDir, "" + covers[1].hashCode()).exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// as the README's start draws it
	public void sideMenuSwitchesMainViews() {
		HomeActivity home = startHome();
		View scroll = home.findViewById(R.id.scrollView);
		waitUntil(() -> ((GridView) home.findViewById(R.id.recommend_gridview)).getAdapter().getCount() == 4);
		// the start opens the menu: at the left, the main view dimmed beside it; a tap there closes it
		assertEquals(0, scroll.getScrollX());
		assertTrue(shown(home, R.id.gray_layout));
		home.findViewById(R.id.gray_layout).performClick();
		assertFalse(shown(home, R.id.gray_layout));
		// The scroller moves only when computeScroll is called, so settle calls it on each check
		// until the main view rests at the asserted offset.
		settle(() -> {
			scroll.computeScroll();	// as each drawn frame does
			return scroll.getScrollX() == 75;
		});
		assertTrue(shown(home, R.id.mainview_recommend));
		// For each menu item, only MAIN_VIEWS[item − 1] is shown: item 3 shows only the third
		// view.
		for (int item : new int[] { 2, 3, 4, 1 }) {
			menu(home, item);
			for (int i = 0; i < MAIN_VIEWS.length; i++) {
				assertEquals("menu " + item + ", view " + (i + 1), i + 1 == item, shown(home, MAIN_VIEWS[i]));
			}
		}
		// keys other than back, such as the volume, go on to the system
		assertFalse(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void signInFromSettingsWithSinaAndQqThenSignOut() throws Exception {
		// each stand-in account already owns a chapter (5 and 4 of its 50 beans)
		buyOnServer("sinaWeibo", "local_sinaweibo", "b1", "3");
		buyOnServer("QQ", "local_qq_openid", "b3", "2");
		// The controller is kept so that signInFromSettings can pause Home and resume it around
		// the login screen.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		menu(home, 4);
		assertTrue(shown(home, R.id.setting_login_ll));
		assertFalse(shown(home, R.id.setting_exit_ll));

		signInFromSettings(controller, R.id.login_sina_btn);
		assertEquals("u1001", LocalSetting.getInstance(app).UID);
		// The purchase made on the server appears in the local database once sign-in completes.
		assertEquals("b1", ManKuDatabase.getInstance(app).queryAllPurchase("u1001").get(0).bid);
		assertEquals("SinaWeibo user", text(home, R.id.setting_user_name));
		assertEquals("余额：0金币", text(home, R.id.setting_user_money));
		// 45 is the balance the earlier purchase left.
		assertEquals("漫豆：45", text(home, R.id.setting_user_ints));

		home.findViewById(R.id.setting_exit_ll).performClick();
		// Signing out stores UID "0" and shows the login row instead of the user rows.
		assertEquals("0", LocalSetting.getInstance(app).UID);
		assertTrue(shown(home, R.id.setting_login_ll));
		assertFalse(shown(home, R.id.setting_exit_ll));
		assertFalse(shown(home, R.id.setting_user_name));

		signInFromSettings(controller, R.id.login_qq_btn);
		assertEquals("u1002", LocalSetting.getInstance(app).UID);
		assertEquals("b3", ManKuDatabase.getInstance(app).queryAllPurchase("u1002").get(0).bid);
		assertEquals("QQ user", text(home, R.id.setting_user_name));
		assertEquals("漫豆：46", text(home, R.id.setting_user_ints));
	}

	@Test
	public void myBagListsOpensAndDeletesBooks() throws Exception {
		buyOnServer("sinaWeibo", "local_sinaweibo", "b1", "3");
		signIn();
		HomeActivity home = startHome();
		waitUntil(() -> ((GridView) home.findViewById(R.id.recommend_gridview)).getAdapter().getCount() == 4);
		MySharedPreference prefs = new MySharedPreference(app);
		for (String bid : new String[] { "b2", "b3", "b4" }) {
			// Collected bids are stored in preferences in the order saved, so the grid shows b2,
			// b3, b4 and position 2 is b4.
			prefs.saveMyCollectBid(bid);
		}
		ReadData read = new ReadData();
		read.bid = "b3";
		read.cid = "2";
		read.pid = "1";
		read.updateTime = "2014-07-01 10:00:00";
		// One reading record for b3, chapter 2 page 1, stored under the signed-in user id, becomes
		// the read tab's single item, shown as 第2章1节.
		ManKuDatabase.getInstance(app).replaceRead(read, "u1001");

		menu(home, 2);
		GridView grid = (GridView) home.findViewById(R.id.mybag_data_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("b4", opened(home, grid, 2));
		home.findViewById(R.id.mybag_mybuy_btn).performClick();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("b1", opened(home, grid, 0));
		home.findViewById(R.id.mybag_myread_btn).performClick();
		assertEquals(1, grid.getAdapter().getCount());
		settle(() -> grid.getChildCount() == 1);
		assertEquals("樱花坂的约定", ((TextView) grid.getChildAt(0).findViewById(R.id.mybag_book_item_title)).getText().toString());
		assertEquals("第2章1节", ((TextView) grid.getChildAt(0).findViewById(R.id.mybag_book_item_content)).getText().toString());
		assertEquals("b3", opened(home, grid, 0));

		// a long press on a collected book shows the delete marks; the middle one goes
		home.findViewById(R.id.mybag_mycollect_btn).performClick();
		// The long-click listener is called directly, with position 0, to turn on the delete
		// marks.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		settle(() -> grid.getChildCount() == 3 && grid.getChildAt(1).findViewById(R.id.mybag_book_del_flag).isShown());
		grid.getChildAt(1).findViewById(R.id.mybag_book_del_flag).performClick();
		// Deleting position 1 removes b3, so the stored comma-separated list becomes "b2,b4" and
		// b4 moves to position 1.
		assertEquals("b2,b4", prefs.getMyCollectBid());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("b4", bidAt(grid, 1));
	}

	@Test
	public void categorySearchOpensResultsAndTheirBooks() {
		HomeActivity home = startHome();
		menu(home, 3);
		EditText keyword = (EditText) home.findViewById(R.id.search_input_text);
		GridView unselected = (GridView) home.findViewById(R.id.search_unselect_gridview);
		GridView selected = (GridView) home.findViewById(R.id.search_select_gridview);

		// neither keyword nor category
		keyword.setText("  ");
		// A keyword of spaces counts as none, so with no category the search refuses and starts
		// nothing.
		home.findViewById(R.id.search_search_btn).performClick();
		assertEquals("没有任何搜索条件", toast());
		assertNull(shadowOf(home).getNextStartedActivity());

		// categories only: 连载 gives b2 and b4, newest first
		click(unselected, unselected.getAdapter().getCount() - 3);
		// The item three from the end of the unselected grid is the 连载 category, and it moves to
		// the selected grid.
		assertEquals("连载", selected.getAdapter().getItem(0));
		keyword.setText("");
		home.findViewById(R.id.search_search_btn).performClick();
		SearchResultActivity result = next(home);
		GridView grid = (GridView) result.findViewById(R.id.search_result_gridview);
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("连载", text(result, R.id.search_result_title));
		assertEquals("共有2本", text(result, R.id.search_result_total_num));
		assertEquals("b4", bidAt(grid, 0));
		// (no catalogue query orders its books differently by hot than by time)
		result.findViewById(R.id.search_result_categroy_hot).performClick();
		// b2 is at position 1 under the hot order just as under the time order.
		assertEquals("b2", bidAt(grid, 1));
		click(grid, 1);
		BookDetailedActivity detail = next(result);
		waitUntil(() -> text(detail, R.id.detailed_bookname).length() > 0);
		assertEquals("星际快递员", text(detail, R.id.detailed_bookname));

		// a keyword with the category
		keyword.setText("侦探");
		// The category stays selected, so this search uses both the keyword and 连载, and only b4
		// matches.
		home.findViewById(R.id.search_search_btn).performClick();
		SearchResultActivity byKeyword = next(home);
		GridView found = (GridView) byKeyword.findViewById(R.id.search_result_gridview);
		waitUntil(() -> found.getAdapter().getCount() == 1);
		assertEquals("侦探", text(byKeyword, R.id.search_result_title));
		assertEquals("搜索“侦探“共计1条查看结果", text(byKeyword, R.id.search_result_total_num));
		assertEquals("b4", bidAt(found, 0));
	}

	@Test
	public void settingsSwitchesPersistAndClearCacheEmptiesFolders() throws Exception {
		HomeActivity home = startHome();
		menu(home, 4);
		for (int id : new int[] { R.id.setting_switch_update, R.id.setting_switch_autobuy, R.id.setting_switch_wifi }) {
			home.findViewById(id).performClick();
		}
		MySharedPreference prefs = new MySharedPreference(app);
		// All three switches are flipped from their defaults: auto update turns off, auto buy and
		// Wi-Fi turn on.
		assertFalse(prefs.getAutoUpdate());
		assertTrue(prefs.getAutoBuyState());
		assertTrue(prefs.getWifiState());
		// a new start shows the saved states
		HomeActivity again = startHome();
		// Home is started again, and its settings view must show the stored states.
		menu(again, 4);
		assertEquals(app.getString(R.string.setting_close), text(again, R.id.setting_switch_update));
		assertEquals(app.getString(R.string.setting_open), text(again, R.id.setting_switch_autobuy));
		assertEquals(app.getString(R.string.setting_open), text(again, R.id.setting_switch_wifi));

		// a cropped page, a downloaded update and a cover: 1 MB and a little
		File[] files = { new File(LocalSetting.shareDir, "1.png"), new File(LocalSetting.versionDir, "manku_2.apk"),
				new File(LocalSetting.thumbnailDir, "12345") };
		// The files hold 1048576 + 1000 + 1000 = 1050576 bytes, which is just over 1.00 MB, so the
		// size text starts with 缓存(1.0.
		for (File f : files) {
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				out.write(new byte[f == files[0] ? 1048576 : 1000]);
			}
		}
		// Switching to another view and back makes Settings measure the cache again.
		menu(again, 1);
		menu(again, 4);
		assertTrue(text(again, R.id.setting_cache_content).startsWith("缓存(1.0"));
		again.findViewById(R.id.setting_cache_LL).performClick();
		for (File f : files) {
			assertFalse(f.getPath(), f.exists());
		}
		// Clearing deletes every file and the size drops to 0.00 MB.
		assertEquals("缓存(0.00MB)", text(again, R.id.setting_cache_content));
	}

	@Test
	public void feedbackHistorySendAndEmptyRefused() {
		HomeActivity home = startHome();
		menu(home, 4);
		home.findViewById(R.id.setting_userfeedback_ll).performClick();
		FeedBackActivity feedback = next(home);
		ListView list = (ListView) feedback.findViewById(R.id.feedback_listview);
		// One earlier message is loaded from the server before anything is sent.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		EditText input = (EditText) feedback.findViewById(R.id.feedback_input_text);
		input.setText(" ");
		feedback.findViewById(R.id.feedback_commit_btn).performClick();
		// Blank input is refused with a toast, and nothing is added to the list.
		assertEquals("请输入反馈内容！", toast());
		input.setText("第3话打不开");
		feedback.findViewById(R.id.feedback_commit_btn).performClick();
		// A sent message is added to the list after the earlier one, and the input is cleared.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("第3话打不开", ((FeedBackData) list.getAdapter().getItem(1)).content);
		assertEquals("", input.getText().toString());

		// the next visit loads it from the server
		home.findViewById(R.id.setting_userfeedback_ll).performClick();
		FeedBackActivity later = next(home);
		ListView history = (ListView) later.findViewById(R.id.feedback_listview);
		waitUntil(() -> history.getAdapter().getCount() == 2);
		assertTrue(contents(history).contains("第3话打不开"));
	}

	@Test
	public void stateCodesPickTheApiMessageAnd1002SignsOut() {
		signIn();
		NetworkAgent agent = NetworkAgent.getInstance(app);
		// judgeCodeValid is true when the JSON code equals the expected code; otherwise it returns
		// false and toasts a message chosen by the API URL and the code.
		assertTrue(StateCodeUtils.judgeCodeValid(agent.orderURL, "{\"code\":\"1000\"}", "1000", app));
		assertFalse(StateCodeUtils.judgeCodeValid(agent.orderURL, "{\"code\":\"1005\"}", "1000", app));
		assertEquals(app.getString(R.string.statecode_api_oder_1005), toast());
		assertFalse(StateCodeUtils.judgeCodeValid(agent.purchaseURL, "{\"code\":\"1003\"}", "1000", app));
		assertEquals(app.getString(R.string.statecode_api_buy_1003), toast());
		assertFalse(StateCodeUtils.judgeCodeValid(agent.sharePointsURL, "{\"code\":\"1003\"}", "1000", app));
		assertEquals(app.getString(R.string.statecode_api_sharepoints_1003), toast());
		// A reply that is not JSON gets the generic network message and leaves the user signed in.
		assertFalse(StateCodeUtils.judgeCodeValid(agent.sharePointsURL, "not json", "1000", app));
		assertEquals("网络不稳定，请重试", toast());
		assertEquals("u1001", LocalSetting.getInstance(app).UID);
		// Code 1002 on the purchase API toasts its message and also signs the user out, setting
		// UID to "0".
		assertFalse(StateCodeUtils.judgeCodeValid(agent.purchaseURL, "{\"code\":\"1002\"}", "1000", app));
		assertEquals(app.getString(R.string.statecode_api_buy_1002), toast());
		assertEquals("0", LocalSetting.getInstance(app).UID);
	}

	@Test
	public void signInAndSignOutOutliveARestart() throws Exception {
		signIn();
		String skey = LocalSetting.getInstance(app).skey;
		// Clearing the singleton forces the next getInstance to read the saved preferences, so the
		// UID and skey that come back prove they were stored.
		restart();
		assertEquals("u1001", LocalSetting.getInstance(app).UID);
		assertEquals(skey, LocalSetting.getInstance(app).skey);
		LocalSetting.getInstance(app).saveCurrentUserInfo("0", "0"); // Settings' sign-out
		restart();
		assertEquals("0", LocalSetting.getInstance(app).UID);
	}

	@Test
	public void theDatabaseServesTwoThreadsAtOnce() throws Exception {
		ManKuDatabase db = ManKuDatabase.getInstance(app);
		// Each thread runs 300 queries on the shared database instance at the same time as the
		// other.
		FutureTask<Void> other = new FutureTask<Void>(() -> { for (int i = 0; i < 300; i++) db.queryAllRead("0"); }, null);
		new Thread(other).start();
		for (int i = 0; i < 300; i++) db.queryAllBooks();
		// FutureTask.get throws an ExecutionException when the other thread's queries failed, so
		// that failure fails the test.
		other.get();	// what failed on the other thread fails here
	}

	/** Whether the picture shows its own image, not the placeholder. */
	private boolean drawn(View picture) {
		// Drawables made from the same resource share one ConstantState, so a different state
		// means the picture's own image is drawn.
		return picture.getBackground().getConstantState() != app.getDrawable(R.drawable.pic_default).getConstantState();
	}

	/** Signs in from Settings' login row and comes back to Home, as the system would. */
	private void signInFromSettings(ActivityController<HomeActivity> controller, int button) {
		HomeActivity home = controller.get();
		home.findViewById(R.id.setting_login_ll).performClick();
		// Home is paused before the login screen opens and resumed after it finishes, as the
		// system would do, so Home reads the new user on resume.
		controller.pause();
		LoginActivity login = next(home);
		login.findViewById(button).performClick();
		waitUntil(() -> login.isFinishing());
		controller.resume();
	}

	/** Clicks a grid item and answers the bid of the book it asked to open. */
	private static String opened(HomeActivity home, GridView grid, int pos) {
		click(grid, pos);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The intent must carry the detail screen's action; its bid extra names the book.
		assertEquals(BookDetailedActivity.createIntent().getAction(), intent.getAction());
		return intent.getStringExtra("bid");
	}

	private static void click(AdapterView<?> grid, int pos) {
		// The child index is the position minus the first visible position, because only visible
		// items are child views.
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
	}

	@SuppressWarnings("unchecked")
	private static String bidAt(AdapterView<?> grid, int pos) {
		// The grid's adapter items are maps from which the bid is read under the key "bid".
		return ((HashMap<String, String>) grid.getAdapter().getItem(pos)).get("bid");
	}

	private static String contents(ListView list) {
		// Joining every item's content, one per line, lets a test check with contains, whatever
		// the order.
		String all = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			all += ((FeedBackData) list.getAdapter().getItem(i)).content + "\n";
		}
		return all;
	}

	/** A new process: LocalSetting is read again from the saved preferences. */
	private static void restart() throws Exception {
		Field instance = LocalSetting.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Setting the static field to null throws away the singleton, so the next getInstance
		// builds a new one.
		instance.set(null, null);
	}
}
