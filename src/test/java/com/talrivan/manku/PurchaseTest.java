/*
 * Drives the purchase flow end to end through Robolectric activities against the MankuServer held
 * by the AppTest base. Each test signs in and opens a book's detail page or reader. It reaches
 * PurchaseActicity by a chapter click, auto buy or download all, checks the order screen's texts
 * and buy-button tag, then reads the outcome from the server's own user record. Balances are
 * written into the server's users map by reflection, because a new user starts with 50 beans and
 * no coins. Downloads are confirmed by polling for non-empty page files under
 * LocalSetting.downloadDir, laid out as book/chapter/page.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import alipay.PayStandIn;

import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.BrowserActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.PurchaseActicity;
import com.talrivan.manku.activity.RechargeActivity;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.view.PicGallery;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import manku.server.MankuServer;

import org.json.JSONObject;
import org.junit.Test;

/** Buying chapters (detail, reader, auto buy, download all) and recharging coins. */
public class PurchaseTest extends AppTest {

	@Test
	public void buyFromDetailSwitchingToBeansThenChapterReads() throws Exception {
		// Without signing in, a paid chapter asks a guest to sign in instead of opening an order,
		// as ReaderTest shows.
		signIn();
		BookDetailedActivity detail = fromHome("b4");
		// Rows count from 0, so row 1 is the book's second chapter, which the reader later
		// receives as cid "2".
		clickChapter(detail, R.id.detailed_chapter_listview, 1);
		PurchaseActicity buy = order(detail);
		// coins come first; a new user has none, so the buy button is off
		assertEquals("余额：0金币", text(buy, R.id.purchase_overage));
		// The buy button's tag is 1 when the selected currency covers the price and 0 when it does
		// not.
		assertEquals(0, buy.findViewById(R.id.purchase_buy_ok).getTag());
		// money_type flips between coins and beans; one click moves to beans, where the new user's
		// 50 show.
		buy.findViewById(R.id.money_type).performClick();
		assertEquals("余额：50漫豆", text(buy, R.id.purchase_overage));
		buy.findViewById(R.id.purchase_buy_ok).performClick();
		waitUntil(() -> shown(buy, R.id.purchase_ok_layout));
		// The chapter cost 6 beans: 50 - 6 = 44.
		assertEquals(44, serverUser().getInt("points"));
		assertEquals("开始阅读", text(buy, R.id.purchase_start));
		buy.findViewById(R.id.purchase_start).performClick();
		back(buy, detail);
		shadowOf(detail).getNextStartedActivity();	// reading starts at the book's beginning
		// the bought chapter now opens in the reader, and the server lets its pages download
		clickChapter(detail, R.id.detailed_chapter_listview, 1);
		BrowserActivity reader = next(detail);
		assertEquals("2", reader.getIntent().getStringExtra("cid"));
		// A non-empty file for page 3 of chapter 2 shows that the server serves the paid chapter's
		// pages once it is bought.
		waitUntil(() -> new File(LocalSetting.downloadDir + "/b4/2/3").length() > 0);
	}

	@Test
	public void buyFromReaderWithCoinsWhenTheyJustCoverTheCost() throws Exception {
		signIn();
		// This must come after signIn, because setBalance finds the server's user by the UID that
		// signing in leaves in LocalSetting.
		setBalance(6, 5);
		BrowserActivity reader = readFirstChapter("b4");
		clickChapter(reader, R.id.browser_chapterlist, 1);
		PurchaseActicity buy = order(reader);
		// 6 coins pay 6; 5 beans do not
		assertEquals("余额：6金币", text(buy, R.id.purchase_overage));
		assertEquals(1, buy.findViewById(R.id.purchase_buy_ok).getTag());
		buy.findViewById(R.id.money_type).performClick();
		assertEquals("余额：5漫豆", text(buy, R.id.purchase_overage));
		assertEquals(0, buy.findViewById(R.id.purchase_buy_ok).getTag());
		// The test switches back to coins before buying, and the label confirms it, so the
		// purchase is drawn from score.
		buy.findViewById(R.id.money_type).performClick();
		assertEquals("金币", text(buy, R.id.money_type));
		buy.findViewById(R.id.purchase_buy_ok).performClick();
		waitUntil(() -> shown(buy, R.id.purchase_ok_layout));
		buy.findViewById(R.id.purchase_start).performClick();
		back(buy, reader);
		waitUntil(() -> new File(LocalSetting.downloadDir + "/b4/2/3").length() > 0);
		JSONObject user = serverUser();
		// 6 - 6 leaves 0 coins, and the beans stay at the 5 set above.
		assertEquals(0, user.getInt("score"));
		assertEquals(5, user.getInt("points"));
	}

	@Test
	public void shortOnBothCurrenciesOpensRecharge() throws Exception {
		signIn();
		// One short of the price of 6 in both currencies.
		setBalance(5, 5);
		BookDetailedActivity detail = openBook("b4");
		clickChapter(detail, R.id.detailed_chapter_listview, 1);
		// next is used here, not order, because this screen closes itself without ever placing an
		// order.
		PurchaseActicity buy = next(detail);
		waitUntil(() -> buy.isFinishing());
		assertEquals(app.getString(R.string.statecode_api_oder_1003), toast());
		// The check compares actions, since the recharge screen is reached through the intent from
		// RechargeActivity.createIntent.
		assertEquals(RechargeActivity.createIntent().getAction(), shadowOf(buy).getNextStartedActivity().getAction());
		assertEquals(0, shadowOf(buy).getResultCode());
	}

	@Test
	public void autoBuyFromSettingsBuysTheNextChapterWithoutTheOrder() throws Exception {
		signIn();
		HomeActivity home = startHome();
		// Menu 4 is the settings page that holds the autobuy switch and the recharge button.
		menu(home, 4);
		home.findViewById(R.id.setting_switch_autobuy).performClick();
		assertEquals("开", text(home, R.id.setting_switch_autobuy));
		new MySharedPreference(app).savePurchaseType(true);	// beans, as a last purchase would have kept
		BrowserActivity reader = readFirstChapter("b4");
		// This asks for chapter 2 without any list click, and with auto buy on that request
		// becomes a purchase.
		turnPastLastPage(reader);
		PurchaseActicity buy = next(reader);
		waitUntil(() -> buy.isFinishing());
		assertFalse(shown(buy, R.id.purchase_orderinfo_layout));
		// The auto purchase ends with result code 2 and never shows the order layout.
		assertEquals(2, shadowOf(buy).getResultCode());
		back(buy, reader);
		waitUntil(() -> new File(LocalSetting.downloadDir + "/b4/2/3").length() > 0);
		// 6 beans are paid from 50.
		assertEquals(44, serverUser().getInt("points"));
	}

	@Test
	public void autoBuyShortOnTheChosenCurrencyOffersTheOther() throws Exception {
		signIn();
		// Auto buy is switched on directly in preferences and no purchase type is saved, so coins
		// are tried first, and the new user has none.
		new MySharedPreference(app).saveAutoBuyState(true);
		BrowserActivity reader = readFirstChapter("b4");
		turnPastLastPage(reader);
		PurchaseActicity buy = next(reader);
		waitUntil(() -> shown(buy, R.id.purchase_change_layout));
		assertEquals("金币余额不足，是否使用漫豆支付？", text(buy, R.id.purchase_change_tips));
		// Accepting the offer pays in beans, leaving 50 - 6 = 44 below.
		buy.findViewById(R.id.purchase_change_ok).performClick();
		waitUntil(() -> buy.isFinishing());
		back(buy, reader);
		waitUntil(() -> new File(LocalSetting.downloadDir + "/b4/2/3").length() > 0);
		assertEquals(44, serverUser().getInt("points"));
	}

	@Test
	public void downloadAllBuysTheWholeBookThenDownloadsEveryChapter() throws Exception {
		signIn();
		BookDetailedActivity detail = openBook("b1");
		// On b1, download all opens an order for the whole book.
		detail.findViewById(R.id.detailed_all_download).performClick();
		PurchaseActicity buy = order(detail);
		assertEquals("购买方式：整本购买", text(buy, R.id.purchase_type));
		assertEquals("价格：12", text(buy, R.id.purchase_money));
		// The test uses beans again, because the new user has no coins.
		buy.findViewById(R.id.money_type).performClick();
		buy.findViewById(R.id.purchase_buy_ok).performClick();
		waitUntil(() -> shown(buy, R.id.purchase_ok_layout));
		assertEquals("开始下载", text(buy, R.id.purchase_start));
		buy.findViewById(R.id.purchase_start).performClick();
		// Result code 3 comes from the 开始下载 button, and after it the detail page downloads every
		// chapter checked below.
		assertEquals(3, shadowOf(buy).getResultCode());
		back(buy, detail);
		// Four chapters of three pages each. Every page has to reach the disk, the paid chapters
		// included.
		for (int c = 1; c <= 4; c++) {
			for (int p = 1; p <= 3; p++) {
				File page = new File(LocalSetting.downloadDir + "/b1/" + c + "/" + p);
				waitUntil(() -> page.length() > 0);
			}
		}
		// The whole book costs 12: 50 - 12 = 38.
		assertEquals(38, serverUser().getInt("points"));
	}

	@Test
	public void downloadAllOfABookSoldByChapterOrdersItsPaidChapters() throws Exception {
		signIn();
		BookDetailedActivity detail = openBook("b4");
		detail.findViewById(R.id.detailed_all_download).performClick();
		PurchaseActicity buy = order(detail);
		// b4 is sold by chapter, yet download all still makes a single order, totalling 12 like
		// b1's whole book.
		assertEquals("购买方式：按章节购买", text(buy, R.id.purchase_type));
		assertEquals("价格：12", text(buy, R.id.purchase_money));
	}

	@Test
	public void aRefusedBuyShowsTheBuyMessage() throws Exception {
		signIn();
		BookDetailedActivity detail = openBook("b4");
		clickChapter(detail, R.id.detailed_chapter_listview, 1);
		// Both order screens are opened for the same chapter before either one buys, so the first
		// still offers a chapter that the second then pays for.
		PurchaseActicity first = order(detail);
		clickChapter(detail, R.id.detailed_chapter_listview, 1);
		PurchaseActicity second = order(detail);
		second.findViewById(R.id.money_type).performClick();
		second.findViewById(R.id.purchase_buy_ok).performClick();
		waitUntil(() -> shown(second, R.id.purchase_ok_layout));
		// the first order's chapter is now bought: the server refuses with 1004
		first.findViewById(R.id.money_type).performClick();
		first.findViewById(R.id.purchase_buy_ok).performClick();
		waitUntil(() -> first.isFinishing());
		assertEquals(app.getString(R.string.statecode_api_buy_1004), toast());
		// Only the second purchase is charged: 50 - 6.
		assertEquals(44, serverUser().getInt("points"));
	}

	@Test
	public void rechargeFromSettingsAddsCoinsOnlyWhenPaid() throws Exception {
		signIn();
		HomeActivity home = startHome();
		menu(home, 4);
		home.findViewById(R.id.setting_recharge_btn).performClick();
		RechargeActivity recharge = next(home);
		// A new user starts with 0 coins.
		assertEquals("余额：0金币", text(recharge, R.id.recharge_user_money));
		// The buy button of the first pack in the recharge list.
		View pay = ((LinearLayout) recharge.findViewById(R.id.recharge_view_ll)).getChildAt(0)
				.findViewById(R.id.recharge_item_purBtn);
		// Until PayStandIn.setPaid(true) is called, the payment reports failure, so nothing is
		// credited.
		pay.performClick();
		assertEquals("支付未成功，未充值", toast());
		assertEquals("余额：0金币", text(recharge, R.id.recharge_user_money));
		PayStandIn.setPaid(true);
		pay.performClick();
		// The test polls because the new balance arrives only after the server answers for the
		// paid trade.
		waitUntil(() -> text(recharge, R.id.recharge_user_money).equals("余额：100金币"));
		// The server keeps coins in score, and this pack adds 100.
		assertEquals(100, serverUser().getInt("score"));
	}

	@Test
	public void aTradeNotConfirmedIsSentAgainOnTheNextOpen() throws Exception {
		signIn();
		HomeActivity home = startHome();
		menu(home, 4);
		home.findViewById(R.id.setting_recharge_btn).performClick();
		RechargeActivity recharge = next(home);
		PayStandIn.setPaid(true);
		NetworkAgent.getInstance(app).initApi("http://127.0.0.1:1/");	// the server cannot be reached
		((LinearLayout) recharge.findViewById(R.id.recharge_view_ll)).getChildAt(0)
				.findViewById(R.id.recharge_item_purBtn).performClick();
		// The payment succeeds, but the server call fails, so the toast starts with the network
		// message and score stays at 0.
		waitUntil(() -> toast() != null && toast().startsWith("网络问题"));
		assertEquals(0, serverUser().getInt("score"));
		// Pointing the API back at the test server before reopening lets the kept trade go
		// through.
		NetworkAgent.getInstance(app).initApi(server.host());
		recharge.findViewById(R.id.recharge_return_btn).performClick();
		// Reopening recharge sends the unconfirmed trade without a second payment, which credits
		// the 100.
		home.findViewById(R.id.setting_recharge_btn).performClick();
		RechargeActivity again = next(home);
		waitUntil(() -> text(again, R.id.recharge_user_money).equals("余额：100金币"));
		assertEquals(100, serverUser().getInt("score"));
	}

	@Test
	public void aReplyWhoseScoreIsNoNumberGivesNoUser() {
		// RechargeActivity then keeps the balance it has instead of taking a partly read user's 0
		assertNull(UserData.parseUserDataFromJSON("{\"user\":{\"_id\":\"u1001\",\"score\":\"many\"}}"));
	}

	// ---- helpers ----

	private static void clickChapter(Activity a, int listId, int position) {
		// The row is passed as both the position and the id, with no item view.
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		list.performItemClick(null, position, position);
	}

	private BrowserActivity readFirstChapter(String bid) {
		BookDetailedActivity detail = fromHome(bid);
		clickChapter(detail, R.id.detailed_chapter_listview, 0);
		return next(detail);
	}

	/** A tap on the right of the last page, which asks for the next chapter. */
	private static void turnPastLastPage(BrowserActivity reader) {
		PicGallery gallery = (PicGallery) reader.findViewById(R.id.pic_gallery);
		// Selecting the last position first makes dealNextPage go past the chapter's end instead
		// of turning a page.
		gallery.setSelection(gallery.getCount() - 1);
		gallery.dealNextPage();
	}

	/** The signed-in user as the server knows it. */
	private JSONObject serverUser() throws Exception {
		LocalSetting s = LocalSetting.getInstance(app);
		// Balances are read from the server with the session's UID and skey, where the purchase
		// was booked.
		return api("user", "userId", s.UID, "skey", s.skey).getJSONObject("user");
	}

	/** The server has no call that lowers a balance, and purchases cannot spend a new user's 50 beans. */
	private void setBalance(int score, int points) throws Exception {
		// The test reaches into the server's private users map, keyed by UID, and writes the user
		// object's score (coins) and points (beans) fields.
		Field users = MankuServer.class.getDeclaredField("users");
		users.setAccessible(true);
		Object user = ((Map<?, ?>) users.get(server)).get(LocalSetting.getInstance(app).UID);
		for (String name : new String[] { "score", "points" }) {
			Field f = user.getClass().getDeclaredField(name);
			f.setAccessible(true);
			// Each field name selects its own argument: score takes the first and points the
			// second.
			f.setInt(user, name.equals("score") ? score : points);
		}
	}
}
