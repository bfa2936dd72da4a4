/*
 * Drives the share flow under Robolectric. A click opens the share panel dialog, and picking an
 * entry closes it and starts ShareHelperActivity with type, content and imgUrl extras. The
 * helper's result code then goes back to the activity that started it, where code 2 leads to the
 * bean reward. shareThrough runs the helper step and returns that code, while helper builds a
 * helper directly to check how back, cancel, error and an unknown type map to codes. points reads
 * the signed-in user's total from the local database, so the reward assertions check stored state
 * and not only toasts.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.LoginActivity;
import com.talrivan.manku.activity.ManDouActivity;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.onekeyshare.ShareHelperActivity;
import com.talrivan.manku.settings.LocalSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a book or the invitation through the share panel, and the share reward. */
public class ShareTest extends AppTest {

	@Test
	public void sharingABookFromItsDetailPageEarnsBeans() {
		signIn();
		BookDetailedActivity detail = openBook("b1");
		detail.findViewById(R.id.book_detailed_textview4).performClick();
		detail.findViewById(R.id.detailed_share_btn).performClick();

		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		// labels walks the panel depth-first by child index, so this checks both which platforms
		// are offered and their order.
		assertEquals(Arrays.asList("新浪微博", "腾讯微博", "朋友圈"), labels(entries(panel)));
		find(entries(panel), "新浪微博").performClick();
		// Picking an entry dismisses the panel before the helper activity starts.
		assertFalse(panel.isShowing());

		// peek does not consume the started intent, so it stays queued for the helper step below.
		Intent share = shadowOf(detail).peekNextStartedActivity();
		assertEquals("sina", share.getStringExtra("type"));
		assertEquals("我正在用漫库看《海岛少年》，快来一起看吧！", share.getStringExtra("content"));
		// the cover the detail page loaded is the picture shared
		waitUntil(() -> new File(share.getStringExtra("imgUrl")).length() > 0);

		// Result code 2 is the success case, the one that leads to the reward on this page.
		assertEquals(2, shareThrough(detail));
		waitUntil(() -> "恭喜您，获得了55漫豆！".equals(toast()));
		// The stored total equals the single 55-bean reward.
		assertEquals(55, points(detail));
	}

	@Test
	public void earnBeansPageSendsAGuestToSignInThenSharesTheInvitation() {
		HomeActivity home = startHome();
		menu(home, 4);
		home.findViewById(R.id.setting_mandou_LL).performClick();
		ManDouActivity mandou = next(home);

		// The view is kept and clicked again after sign-in, so the same ManDouActivity must still
		// be in front once login finishes.
		View reward = find(mandou.getWindow().getDecorView(), "分享领漫豆");
		reward.performClick();
		assertEquals("您还没有登录，请先登录！～", toast());
		LoginActivity login = next(mandou);
		login.findViewById(R.id.login_sina_btn).performClick();
		// The sign-in answer is posted to the main looper, so the login screen finishes only after
		// a wait.
		waitUntil(() -> login.isFinishing());

		reward.performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("新浪微博", "腾讯微博", "朋友圈"), labels(entries(panel)));
		find(entries(panel), "朋友圈").performClick();
		Intent share = shadowOf(mandou).peekNextStartedActivity();
		assertEquals("wechatmoments", share.getStringExtra("type"));
		assertTrue(share.getStringExtra("content").endsWith("friend=u1001"));
		assertTrue(new File(share.getStringExtra("imgUrl")).length() > 0);

		assertEquals(2, shareThrough(mandou));
		// On this page the same code 2 gives only a success toast, not a bean message.
		assertEquals("分享成功...", toast());
	}

	@Test
	public void shareHelperCountsBackCancelAndUnknownTypeAsCancelledAndErrorAsFailed() {
		ShareHelperActivity back = helper("sina");
		back.onBackPressed();
		assertResult(back, 1);

		ShareHelperActivity cancelled = helper("tencent");
		// The callback is called directly with action 9, which is the stub Platform's share
		// action.
		cancelled.onCancel(ShareSDK.getPlatform(app, "TencentWeibo"), 9);
		assertResult(cancelled, 1);

		ShareHelperActivity failed = helper("wechatmoments");
		failed.onError(ShareSDK.getPlatform(app, "WechatMoments"), 9, new RuntimeException("no network"));
		// An error maps to code 3, unlike back and cancel, which both give 1.
		assertResult(failed, 3);

		ShareHelperActivity unknown = helper("qzone");
		// Only create() was run, yet the helper is already finishing: a type other than sina,
		// tencent or wechatmoments ends it at once with code 1.
		assertResult(unknown, 1);
	}

	@Test
	public void shareRewardIsRefusedTheSecondTimeOnTheSameDay() {
		signIn();
		BookDetailedActivity detail = openBook("b1");
		detail.findViewById(R.id.book_detailed_textview4).performClick();
		detail.findViewById(R.id.detailed_share_btn).performClick();
		find(entries(ShadowDialog.getLatestDialog()), "腾讯微博").performClick();
		// get consumes the intent, so the helper never runs; results are injected below instead.
		Intent share = shadowOf(detail).getNextStartedActivity();
		shadowOf(detail).receiveResult(share, 2, new Intent());
		waitUntil(() -> "恭喜您，获得了55漫豆！".equals(toast()));

		// The same result delivered again on the same day gets the 1003 refusal message, and the
		// total stays at 55.
		shadowOf(detail).receiveResult(share, 2, new Intent());
		waitUntil(() -> app.getString(R.string.statecode_api_sharepoints_1003).equals(toast()));
		assertEquals(55, points(detail));
	}

	/** Runs the share helper the activity started and hands its result back; returns the result code. */
	private int shareThrough(Activity from) {
		Activity helper = next(from);
		assertEquals(ShareHelperActivity.class, helper.getClass());
		// The stub platforms post their callback to the main looper, so the helper finishes only
		// after a wait.
		waitUntil(() -> helper.isFinishing());
		back(helper, from);
		return shadowOf(helper).getResultCode();
	}

	/** A share helper created as the system would, before the share platform has answered. */
	private ShareHelperActivity helper(String type) {
		Intent intent = ShareHelperActivity.createIntent().putExtra("type", type).putExtra("content", "text")
				.putExtra("imgUrl", LocalSetting.rootDir + "/none.jpg");
		return Robolectric.buildActivity(ShareHelperActivity.class, intent).create().get();
	}

	private static void assertResult(Activity a, int code) {
		assertTrue(a.isFinishing());
		assertEquals(code, shadowOf(a).getResultCode());
	}

	private static int points(Activity a) {
		// Looks up the user row by LocalSetting's UID, so it only makes sense after a sign-in.
		return ManKuDatabase.getInstance(a).queryUserByUserID(LocalSetting.getInstance(a).UID).points;
	}

	/** The share panel's entries, without the dialog's title. */
	private static View entries(Dialog panel) {
		return ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Non-TextView leaves add nothing. For example, a group holding TextView "A", a group with
	 * TextView "B", and an ImageView gives ["A", "B"].
	 */
	private static List<String> labels(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(labels(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
