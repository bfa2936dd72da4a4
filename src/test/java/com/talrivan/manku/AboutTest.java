/*
 * Tests the About screen, the version check and the recommended-apps entry through HomeActivity,
 * against the server that AppTest starts. The update test puts a newer app on the server and waits
 * for the update dialog. It then follows the started intent into VersionUpdateActivity and taps
 * the update button while a ResponseCache counts the downloaded bytes. The other tests check that
 * no prompt appears with auto update off, and that a guest is asked to sign in before the offer
 * wall opens.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivan.manku.activity.AboutActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.MyAdView;
import com.talrivan.manku.activity.VersionUpdateActivity;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** About, the version update and the recommended apps, all from Settings. */
public class AboutTest extends AppTest {

	@Test
	public void aboutOpensFromSettingsAndReturns() {
		HomeActivity home = startHome();
		// Item 4 is the settings entry in MENU_ITEMS.
		menu(home, 4);
		home.findViewById(R.id.setting_about_ll).performClick();
		AboutActivity about = next(home);
		assertTrue(text(about, R.id.about_content).contains("当前版本：1.0"));
		about.findViewById(R.id.about_return_btn).performClick();
		// The return button finishes the activity.
		assertTrue(about.isFinishing());
	}

	@Test
	public void aNewerVersionIsOfferedAndItsUnsignedPackageIsNotInstalled() {
		String[] lines = { "修复阅读翻页", "增加漫豆支付功能" };
		// Version code 2, with its change log made of the array's lines joined by newlines.
		server.setApp(2, String.join("\n", lines));
		HomeActivity home = startHome();
		// The home screen checks for updates on its own at start; waitUntil pumps the looper until
		// the dialog exists.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("修复阅读翻页"));

		// peek leaves the intent recorded, so next(home) below can still start it.
		Intent started = shadowOf(home).peekNextStartedActivity();
		String url = server.host() + "static/apk/manku.apk";
		assertEquals(2, started.getIntExtra("versioncode", 0));
		assertEquals(url, started.getStringExtra("url"));
		VersionUpdateActivity update = next(home);
		ListView logs = (ListView) update.findViewById(R.id.versionupdate_listview);
		// the update screen lists the server's change log, a row a line
		assertEquals(lines.length, logs.getAdapter().getCount());
		for (int i = 0; i < lines.length; i++) {
			View row = logs.getAdapter().getView(i, null, logs);
			assertEquals(lines[i], ((TextView) row.findViewById(R.id.versionupdate_item_text)).getText().toString());
		}

		// sees the package's bytes as the app reads them from the server
		Downloads downloads = new Downloads();
		// URL connections opened after this offer their responses to Downloads, which sees the
		// package body as it is read.
		ResponseCache.setDefault(downloads);
		try {
			find(update.getWindow().getDecorView(), "立即更新").performClick();
			// done gets the URL only when the body stream is closed.
			waitUntil(() -> downloads.done.containsKey(url));
			File apk = new File(LocalSetting.versionDir, "manku_2.apk");
			// The downloaded file must disappear, which shows the app removed the package instead
			// of keeping it.
			waitUntil(() -> !apk.exists());
		} finally {
			// Reset in finally so later connections in this JVM are not counted.
			ResponseCache.setDefault(null);
		}
		assertTrue(downloads.done.get(url) > 0);
		// No installer or other activity was started after the download.
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void withAutoUpdateOffNothingIsAsked() {
		// Saved before startHome, so the app reads the setting when it launches.
		new MySharedPreference(app).saveAutoUpdate(false);
		server.setApp(2, "修复阅读翻页");
		HomeActivity home = startHome();
		// a version check of our own: once it is answered, one the app had made would be too
		String[] reply = new String[1];
		NetworkAgent.getInstance(home).checkVersionAPI("1", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				// "failed" is the fallback when the bundle has no "response", so reply[0] is set
				// on any answer.
				reply[0] = data.getString("response", "failed");
			}
		});
		waitUntil(() -> reply[0] != null);
		assertTrue(reply[0].contains("\"versionCode\":2"));
		// The app's own check would have been answered by now, so no dialog and no started
		// activity mean it asked nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void recommendedAppsOpenTheOfferWallAndTellAGuestToSignIn() {
		HomeActivity home = startHome();
		menu(home, 4);
		View recommend = home.findViewById(R.id.setting_recommend_app_layout);
		recommend.performClick();
		// toast() reads the text out of LXToast's content view.
		assertEquals("登录后下载推荐应用可以获得漫豆", toast());
		Intent offers = shadowOf(home).peekNextStartedActivity();
		assertEquals("cn.waps.OffersWebView", offers.getAction());
		assertTrue(next(home) instanceof MyAdView);

		signIn();
		// Cleared so that a toast from the second click could be detected.
		ShadowToast.reset();
		recommend.performClick();
		// getNextStartedActivity removes the intent, unlike peek above.
		assertEquals("u1001", shadowOf(home).getNextStartedActivity().getStringExtra("userId"));
		assertNull(ShadowToast.getLatestToast());
	}

	/** Records, per URL, how many bytes were read once the whole body has been read. */
	private static class Downloads extends ResponseCache {
		/**
		 * A concurrent map, because it is written on the download's thread and read by waitUntil
		 * on the test thread.
		 */
		final Map<String, Integer> done = new ConcurrentHashMap<String, Integer>();

		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			// null means there is no cached answer, so every request goes to the server.
			return null;
		}

		@Override
		public CacheRequest put(URI uri, URLConnection conn) {
			return new CacheRequest() {
				// Byte count for this one response.
				int length;

				@Override
				public OutputStream getBody() {
					return new OutputStream() {
						@Override
						public void write(int b) {
							length++;
						}

						@Override
						public void write(byte[] b, int off, int len) {
							length += len;
						}

						@Override
						public void close() throws IOException {
							// Only close records the total, so a body that is never closed leaves
							// no entry.
							done.put(uri.toString(), length);
						}
					};
				}

				@Override
				public void abort() {
				}
			};
		}
	}
}
