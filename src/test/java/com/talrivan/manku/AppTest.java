/*
 * Base class for the app's Robolectric tests. Before each test it starts a MankuServer on a free
 * port and clears the app's static singletons and the libraries' signed-in state through
 * reflection. It also binds a DownloadService and points the app at the server with an empty root
 * folder. The helpers act as the system would: they start the next requested activity, return
 * results and click menu items. waitUntil and settle pump the main looper, because replies arrive
 * on other threads. post, api and buyOnServer call the server directly, bypassing the app.
 */
package com.talrivan.manku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import alipay.PayStandIn;
import cn.sharesdk.framework.ShareSDK;

import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.LoginActivity;
import com.talrivan.manku.activity.PurchaseActicity;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.DownloadService;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.ImageCache;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.tencent.tauth.Tencent;

import manku.server.MankuServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the replacement server, a fresh app state, and waiting on replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	// the side menu's items 1 to 4 and the main views they show
	protected static final String[] MENU_ITEMS = { "推荐", "书包", "分类", "设置" };
	/**
	 * Kept in step with MENU_ITEMS: item n uses index n-1 of both arrays.
	 */
	protected static final int[] MAIN_VIEWS = { R.id.mainview_recommend, R.id.mainview_mybag, R.id.mainview_categroy, R.id.mainview_setting };

	protected MankuServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the system pick a free port; server.host() returns the matching base URL.
		server = MankuServer.start(0);
		// As on Android, URLConnection content of an image is its stream (AsyncImageLoader reads saved
		// pictures as file: URLs); the desktop JVM would make an ImageProducer of it. Set once per JVM.
		try {
			// The factory can be set only once per JVM, and later calls throw an Error that the
			// catch absorbs. Types other than images get null, which leaves them to the default
			// handler.
			URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			} : null);
		} catch (Error setBefore) {
		}
		app = RuntimeEnvironment.getApplication();
		// Each test has a new application and a new server; the app's singletons and the
		// stand-ins' signed-in state would still hold the last test's.
		for (Class<?> c : new Class<?>[] { LocalSetting.class, NetworkAgent.class, ManKuDatabase.class, ImageCache.class }) {
			// Every static field whose type is its own class is taken as the singleton and set to
			// null, so getInstance builds a new one for this application.
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field platforms = ShareSDK.class.getDeclaredField("platforms");
		platforms.setAccessible(true);
		((Map<?, ?>) platforms.get(null)).clear();
		Field openId = Tencent.class.getDeclaredField("openId");
		openId.setAccessible(true);
		openId.set(null, null);
		// Every test starts with nothing paid.
		PayStandIn.setPaid(false);
		// the system would create the download service that book detail binds
		Intent bind = DownloadService.createIntent();
		DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
		// A bindService call with an intent matching bind then receives this service's binder
		// through the shadow application.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DownloadService.class), service.onBind(bind));
		// The app reads its server address from preferences, so from here on it talks to this
		// test's server.
		new MySharedPreference(app).saveHostAddr(server.host());
		// the app's folders on a new device: LocalSetting keeps the first test's paths
		delete(new File(LocalSetting.rootDir));
		// Recreated empty after the delete, before the app checks its folders.
		new File(LocalSetting.rootDir).mkdirs();
		Utils.checkRootDirOnSdcard();
	}

	/**
	 * Depth first: a folder's children go before the folder, since File.delete fails on a folder
	 * that is not empty. Failures are ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs in through LoginActivity with the Sina Weibo stand-in. */
	protected void signIn() {
		// setup runs create, start and resume.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent()).setup().get();
		login.findViewById(R.id.login_sina_btn).performClick();
		// The login screen finishes itself once the sign-in answer has arrived.
		waitUntil(() -> login.isFinishing());
	}

	/** Opens a book's detail page and waits for the server's detail. */
	protected BookDetailedActivity openBook(String bid) {
		Intent intent = BookDetailedActivity.createIntent().putExtra("bid", bid);
		BookDetailedActivity detail = Robolectric.buildActivity(BookDetailedActivity.class, intent).setup().get();
		// A non-empty book name shows that the detail reply has been applied.
		waitUntil(() -> text(detail, R.id.detailed_bookname).length() > 0);
		return detail;
	}

	/** A book's detail reached from the home screen, which keeps the books the reader looks up. */
	protected BookDetailedActivity fromHome(String bid) {
		startHome();
		waitUntil(() -> ManKuDatabase.getInstance(app).queryBookByBID(bid) != null);
		return openBook(bid);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds; replies arrive on other threads. */
	protected static void waitUntil(BooleanSupplier condition) {
		// 30 seconds of real time, checked after each idle pass and 20 ms sleeps.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// idle runs only the tasks due now; delayed tasks wait, unlike in settle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper with its clock moving (animations, layout) until the condition holds. */
	protected static void settle(BooleanSupplier condition) {
		// At most 200 steps of 50 ms of looper time, 10 simulated seconds in all. It never sleeps,
		// so it cannot wait on other threads.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		// isShown is true only if every ancestor is visible too and the view is attached.
		return v != null && v.isShown();
	}

	protected HomeActivity startHome() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Clicks the side-menu item with that label (1 to 4) and lets its arrow animation end. */
	protected static void menu(HomeActivity home, int item) {
		((View) find(home.findViewById(R.id.menu), MENU_ITEMS[item - 1]).getParent()).performClick();
		// Waits until the chosen main view is shown, which moves the looper clock through the
		// menu's animation.
		settle(() -> shown(home, MAIN_VIEWS[item - 1]));
	}

	/** The view below root whose text is that label. */
	protected static View find(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches substrings regardless of case, hence the exact comparison
		// below.
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(label)) {
				return v;
			}
		}
		throw new AssertionError("no view " + label);
	}

	/** The text of the last LXToast shown, once the main looper has run what is due. */
	protected static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		Toast toast = ShadowToast.getLatestToast();
		// null when no toast has been shown since the last reset.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.lx_toast_content)).getText().toString();
	}

	/** Starts the activity the given one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		// Removes the intent from the queue, so repeated calls start the requested activities in
		// order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started");
		}
		try {
			// Resolved through the package manager, so intents given only by action also work.
			String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			Class<T> c = (Class<T>) Class.forName(name);
			// a copy: the recorded intent must stay as it was for receiveResult
			ActivityController<T> controller = Robolectric.buildActivity(c, new Intent(intent));
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The purchase screen the given one asked for, showing its order. */
	protected PurchaseActicity order(Activity from) {
		PurchaseActicity buy = next(from);
		waitUntil(() -> shown(buy, R.id.purchase_orderinfo_layout));
		return buy;
	}

	/** Hands a finished activity's result to the one that started it, as the system would. */
	protected static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		Intent request = new Intent(child.getIntent()).setComponent(null);	// as the caller sent it
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Posts a form to one of the server's calls directly, not through the app; answers the reply's bytes. */
	protected byte[] post(String name, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Fields alternate between name and value, and only values are URL-encoded. For
			// example ("a", "1", "b", "x y") gives a=1&b=x+y; an odd count throws at fields[i +
			// 1].
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.host() + "api/" + name).openConnection();
		// doOutput makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A reply with an error status makes getInputStream throw, which fails the test.
		return c.getInputStream().readAllBytes();
	}

	/** A server call's JSON reply (see post). */
	protected JSONObject api(String name, String... fields) throws Exception {
		return new JSONObject(new String(post(name, fields), StandardCharsets.UTF_8));
	}

	/** Buys chapters on the server directly, for the account the app will sign in with. */
	protected void buyOnServer(String type, String account, String bid, String chapters) throws Exception {
		// Signs in with the same type and account the app will use, and keeps its user id and skey
		// for the next calls.
		JSONObject user = api("login", "type", type, "account", account);
		String uid = user.getJSONObject("user").getString("_id"), skey = user.getString("skey");
		// Creates a type "1" order for the chapters, then pays it with points; the purchase must
		// answer code "1000".
		String order = api("order", "type", "1", "bookId", bid, "chapters", chapters, "userId", uid, "skey", skey)
				.getJSONObject("order").getString("orderId");
		assertEquals("1000", api("purchase", "orderId", order, "currency", "points", "userId", uid, "skey", skey).getString("code"));
	}
}
