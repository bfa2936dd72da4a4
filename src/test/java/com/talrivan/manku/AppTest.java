package com.talrivan.manku;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import alipay.PayStandIn;
import cn.sharesdk.framework.ShareSDK;

import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.activity.LoginActivity;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.DownloadService;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.ImageCache;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.tencent.tauth.Tencent;

import manku.server.MankuServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the app's tests: the replacement server, a fresh app state, and waiting on replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MankuServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		server = MankuServer.start(0);
		app = RuntimeEnvironment.getApplication();
		// Each test has a new application and a new server; the app's singletons and the
		// stand-ins' signed-in state would still hold the last test's.
		for (Class<?> c : new Class<?>[] { LocalSetting.class, NetworkAgent.class, ManKuDatabase.class, ImageCache.class }) {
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
		PayStandIn.setPaid(false);
		// the system would create the download service that book detail binds
		Intent bind = DownloadService.createIntent();
		DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DownloadService.class), service.onBind(bind));
		new MySharedPreference(app).saveHostAddr(server.host());
		// the app's folders on a new device: LocalSetting keeps the first test's paths
		delete(new File(LocalSetting.rootDir));
		new File(LocalSetting.rootDir).mkdirs();
		Utils.checkRootDirOnSdcard();
	}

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
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent()).setup().get();
		login.findViewById(R.id.login_sina_btn).performClick();
		waitUntil(() -> login.isFinishing());
	}

	/** Opens a book's detail page and waits for the server's detail. */
	protected BookDetailedActivity openBook(String bid) {
		Intent intent = BookDetailedActivity.createIntent().putExtra("bid", bid);
		BookDetailedActivity detail = Robolectric.buildActivity(BookDetailedActivity.class, intent).setup().get();
		waitUntil(() -> text(detail, R.id.detailed_bookname).length() > 0);
		return detail;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds; replies arrive on other threads. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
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

	protected static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	protected HomeActivity startHome() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Starts the activity the given one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started");
		}
		try {
			String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			Class<T> c = (Class<T>) Class.forName(name);
			// a copy: the recorded intent must stay as it was for receiveResult
			ActivityController<T> controller = Robolectric.buildActivity(c, new Intent(intent));
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
