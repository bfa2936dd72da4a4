/*
 * Signs a user in through Sina Weibo (via ShareSDK) or QQ (via the Tencent SDK), then registers
 * that identity with the app server and caches the result locally. Both paths end in
 * NetworkAgent.loginAPI, which answers on the shared handler. The handler then stores the user,
 * saves uid and skey, and requests the purchased-book list, which is written to the database
 * before the screen closes. userImg and user_data carry profile data from the SDK callbacks to the
 * handler. onResume closes the screen whenever a uid other than "0" is already saved.
 */
package com.talrivan.manku.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.talrivan.manku.R;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

// 登陆页面
public class LoginActivity extends Activity implements PlatformActionListener {
	/**
	 * Action string for the implicit intent returned by createIntent.
	 */
	private static final String LAUCH = "com.talrivan.manku.LoginActivity";
	/**
	 * Request codes that onActivityResult compares to choose between uploading a picture and
	 * setting the avatar.
	 */
	private static final int REQUEST_UPLOAD_PIC = 1000;
	private static final int REQUEST_SET_AVATAR = 2;

	// UI组件
	private Button returnBtn;
	private Button sinaBtn;
	private Button qqBtn;

	private MyProgressDialog progressDialog;
	private Platform plat;
	private String type;
	private ManKuDatabase db;
	private MySharedPreference mySharedPreference;
	/**
	 * Static, so it is shared by all instances and replaced each time onCreate runs.
	 */
	public static Tencent mTencent;

	// 监听器
	// 返回监听器
	private View.OnClickListener returnClickListener = null;
	// 登陆监听器
	private View.OnClickListener sinaClickListener = null;
	private View.OnClickListener qqClickListener = null;

	/**
	 * Avatar URL captured by whichever login path ran last; the handler copies it onto the parsed
	 * server user, overriding any avatar in the response.
	 */
	private String userImg = null;
	/**
	 * Collects the QQ identity in two steps: BaseUiListener sets openId, then BaseApiListener sets
	 * avatar and nickname before openId is sent to the server.
	 */
	private UserData user_data = new UserData();

	public static Intent createIntent() {
		Intent intent = new Intent(LAUCH);
		return intent;
	}

	// 隐藏标题栏，初始化UI（普通方法）
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题bar
		requestWindowFeature(Window.FEATURE_PROGRESS);
		db = new ManKuDatabase(LoginActivity.this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
		progressDialog = new MyProgressDialog(this);
		mySharedPreference = new MySharedPreference(this);
		setContentView(R.layout.view_login);
		// initListener must run before initUI, because initUI attaches the listener fields and
		// would otherwise attach nulls.
		initListener();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A saved UID of "0" means nobody is signed in; any other value means a login already
		// finished, so the screen closes on return.
		if (!LocalSetting.getInstance(this).UID.equals("0")) {
			finish();
		}
	}

	// 初始化UI组件操作
	private void initUI() {
		returnBtn = (Button) findViewById(R.id.login_return_btn);
		returnBtn.setOnClickListener(returnClickListener);
		sinaBtn = (Button) findViewById(R.id.login_sina_btn);
		sinaBtn.setOnClickListener(sinaClickListener);
		qqBtn = (Button) findViewById(R.id.login_qq_btn);
		qqBtn.setOnClickListener(qqClickListener);
	}

	// 初始化监听器
	private void initListener() {
		// 返回键的点击监听器
		returnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};

		// 新浪的点击监听器
		sinaClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("", "sina");
				type = "SinaWeibo";
				plat = ShareSDK.getPlatform(LoginActivity.this, type);
				plat.setPlatformActionListener(LoginActivity.this);
				// Asks ShareSDK for the authorised user's profile; the result comes back through
				// this activity's onComplete, onError or onCancel, and the dialog shown next is
				// dismissed by the handler.
				plat.showUser(null);
				progressDialog.showWithMessage("正在登录...");
			}
		};

		// qq的点击监听器
		qqClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as a toggle: without a valid session it starts QQ login, with the result
				// going to BaseUiListener; with one, a tap logs out instead.
				if (!mTencent.isSessionValid()) {
					IUiListener listener = new BaseUiListener();
					mTencent.login(LoginActivity.this, "all", listener);
				} else {
					mTencent.logout(LoginActivity.this);
				}
			}
		};
	}

	// 获取用户信息失败
	@Override
	public void onError(Platform plat, int action, Throwable arg) {
		Log.e("test", "onError");
		// A failed profile fetch closes the screen without any message.
		finish();
	}

	// 第三方登录
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {

		Log.e("test", "onComplete");
		// Id and nickname come from the plat field's stored account data; the avatar comes from
		// the "avatar_hd" entry of the result map.
		String openId = plat.getDb().getUserId();
		String nickName = plat.getDb().get("nickname");
		String iconUrl = (String) res.get("avatar_hd");

		Log.e("test", openId);
		Log.e("test", nickName);
		Log.e("test", iconUrl);
		// Kept so the handler can attach this URL to the user parsed from the server reply.
		userImg = iconUrl;

		// Registers the Sina identity with the server, tagged "sinaWeibo"; the reply reaches
		// handler as GET_LOGIN_DATA_SUCCESS.
		NetworkAgent.getInstance(this).loginAPI("YOUR_SINA_APP_KEY",
				"YOUR_SINA_APP_SECRET", openId, nickName, iconUrl,
				"sinaWeibo", handler);
	}

	// 取消获取用户信息
	@Override
	public void onCancel(Platform plat, int action) {
		Log.e("test", "oncancel");
		finish();
	}

	/**
	 * Field initialisation runs on the main thread, so handleMessage runs there too. It works in
	 * two stages, login reply then purchase list, and dismisses the dialog on every message.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (msg.what == MessageData.GET_LOGIN_DATA_SUCCESS) {
				String response = msg.getData().getString("response");
				// Only a reply whose code is "1000" proceeds; otherwise nothing more happens and
				// the screen stays open.
				if (Utils.judgeCodeValid(response, 
				    "1000", LoginActivity.this)) {
					UserData user = UserData.parseUserDataFromJSON(response);
					user.avatar = userImg;
					db.replace(user);
					// A non-empty host becomes the new API base with a trailing slash, for example
					// "h" becomes "h/", so the purchasedAPI call below already goes to it.
					if (user.host != null && !user.host.equals("")) {
						mySharedPreference.saveHostAddr(user.host + "/");
						NetworkAgent.getInstance(LoginActivity.this).initApi(
								user.host + "/");
					}
					// 本地化用户设置
					if (mySharedPreference.getFirstLoginState()) {
						mySharedPreference.saveFirstLoginState(false);
					}
					// Saving uid and skey makes UID differ from "0", which stage two relies on to
					// key the purchases and onResume relies on to close.
					LocalSetting.getInstance(LoginActivity.this)
							.saveCurrentUserInfo(user.uid, user.skey);

					// Starts stage two; the dialog is shown again because the top of handleMessage
					// just dismissed it.
					NetworkAgent.getInstance(LoginActivity.this).purchasedAPI(
							user.uid, user.skey, handler);
					progressDialog.showWithMessage("正在更新购买书籍信息...");
				}
			}
			if (msg.what == MessageData.GET_DATA_SUCCESS) {
				String response = msg.getData().getString("response");

				if (Utils.judgeCodeValid(response, 
				    "1000", LoginActivity.this)) {
					ArrayList<BookData> books = BookData
							.parseBookDatasFromJSON(response);
					// Replaces the stored purchases for the uid saved in stage one, then closes
					// the screen.
					db.replaceAllPurchase(
							books,
							LocalSetting.getInstance(LoginActivity.this).UID);
					finish();
				}
			}
		}
	};

	private boolean ready() {
		// Both a live session and an openId are needed before any Tencent API call; otherwise a
		// toast is shown and false is returned.
		boolean ready = mTencent.isSessionValid()
				&& mTencent.getOpenId() != null;
		if (!ready)
			LXToast.makeText(this, "login and get openId first, please!",
					Toast.LENGTH_SHORT).show();
		return ready;
	}

	private void closeProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void doUploadPic(Uri data) {
		if (ready()) {
			Bundle params = new Bundle();
			byte[] buff = null;
			// Reads the whole picture into memory in 1024-byte chunks; on IOException the trace is
			// printed and buff is still null when added to params.
			try {
				InputStream is = getContentResolver().openInputStream(data);
				ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int len;
				while ((len = is.read(b)) != -1) {
					outSteam.write(b, 0, len);
				}
				outSteam.close();
				is.close(); // 关闭输入流
				buff = outSteam.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			params.putByteArray("picture", buff);
			params.putString("photodesc", "QQ登陆SDK：UploadPic测试"
					+ new Date());
			params.putString("title", "QQ登陆SDK：UploadPic测试"
					+ System.currentTimeMillis() + ".png");
			params.putString("x", "0-360");
			params.putString("y", "0-360");
			// The reply goes to a BaseApiListener, the same listener type used for the profile
			// request.
			mTencent.requestAsync("photo/upload_pic", params, "POST", new BaseApiListener(), null);
			progressDialog.showWithMessage("");
		}
	}

	private void doSetAvatar(Uri data) {
		Bundle params = new Bundle();
		params.putString("picture", data.toString());
		mTencent.setAvatar(this, params, new BaseUiListener(),
				R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("sample", "onActivityResult:" + requestCode + ", resultCode:"
				+ resultCode);
		// Order matters: the Tencent instance first gets the chance to consume the result, then a
		// null intent is ignored, and only then are the request codes compared.
		if (mTencent == null)
			return;
		// similar to Activity.onActivityResult
		if (mTencent.onActivityResult(requestCode, resultCode, data))
			return;
		if (data == null)
			return;
		if (requestCode == REQUEST_UPLOAD_PIC) {
			doUploadPic(data.getData());
		} else if (requestCode == REQUEST_SET_AVATAR) {
			doSetAvatar(data.getData());
		}
	}
	
	/**
	 * Receives the QQ user-info reply and forwards it to server login; every error callback only
	 * logs and dismisses the dialog.
	 */
	private class BaseApiListener implements IRequestListener {

		public BaseApiListener() {
		}

		@Override
		public void onComplete(JSONObject response, Object state) {
			String iconURL = "";
			String nickName = "";
			try {
				iconURL = response.getString("figureurl");
				// Strips backslashes from the URL, for example "a\/b" becomes "a/b".
				iconURL = iconURL.replace("\\", "");
				nickName = response.getString("nickname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			user_data.avatar = iconURL;
			user_data.nickname = nickName;
			userImg = iconURL;

			Log.e("TAG", iconURL);
			Log.e("TAG", nickName);

			// Registers the QQ identity, tagged "QQ", with the openId saved by BaseUiListener; the
			// reply follows the same handler path as Sina.
			NetworkAgent.getInstance(LoginActivity.this).loginAPI(
					"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY",
					user_data.openId, nickName, iconURL, "QQ", handler);

		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.e("IRequestListener.onIOException:", e.getMessage());
			closeProgress();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e("IRequestListener.onMalformedURLException", e.toString());
			closeProgress();
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			Log.e("IRequestListener.onJSONException:", e.getMessage());
			closeProgress();
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			Log.e("IRequestListener.onConnectTimeoutException:", e.getMessage());
			closeProgress();
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			Log.e("IRequestListener.SocketTimeoutException:", e.getMessage());
			closeProgress();
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			Log.e("IRequestListener.onUnknowException:", e.getMessage());
			closeProgress();
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			Log.e("IRequestListener.HttpStatusException:", e.getMessage());
			closeProgress();
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			Log.e("IRequestListener.onNetworkUnavailableException:",
					e.getMessage());
			closeProgress();
		}
	}


	/**
	 * Receives Tencent UI results, both login and setAvatar; onComplete saves the "openid" field
	 * into user_data.
	 */
	private class BaseUiListener implements IUiListener {

		public void onComplete(JSONObject response) {
			String openID = "";
			try {
				openID = response.getString("openid");
				user_data.openId = openID;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.e("TAG", openID);
			// Requests the simple user info only once ready() passes; doComplete is an empty hook
			// called afterwards either way.
			if (ready()) {
				mTencent.requestAsync("user/get_simple_userinfo", null,
						"GET", new BaseApiListener(), null);
				progressDialog.showWithMessage("正在获取用户信息");
			}
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		/**
		 * Errors and cancellation only log; the QQ path shows no dialog before this point, so
		 * there is nothing to dismiss.
		 */
		@Override
		public void onError(UiError e) {

			Log.e("onError:", "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.e("onCancel", "");
		}
	}
}
