/*
 * Client for the app's HTTP API: it builds endpoint URLs from a host read from shared preferences,
 * then offers one method per endpoint that sends form parameters through the shared
 * AsyncHttpClient. Each reply becomes a Message for the caller's Handler; success carries the raw
 * body under the Bundle key "response", and failure carries only a what code. Callers get one
 * cached instance from getInstance. The URL fields stay null until initApi runs with a host, so no
 * request should be made before then.
 */
package com.talrivan.manku.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.utils.MySharedPreference;

public class NetworkAgent {

	private String TAG = "NetworkAgent";

	/**
	 * Cached by getInstance; the public constructor still lets other code build separate instances
	 * that bypass this cache.
	 */
	private static NetworkAgent instance;

	/**
	 * Public URL fields filled by initApi; callers may read them directly, and they stay null when
	 * no host was stored.
	 */
	public String loginURL;

	public String recommendURL;
	public String purchasedURL;
	public String bookDetailURL;

	public String commentListURL;
	public String commentURL;
	public String searchURL;
	public String orderURL;
	public String purchaseURL;
	public String userURL;
	public String rechargeURL;
	public String downloadURL;

	public String feedbackListURL;
	public String feedbackURL;
	public String versionURL;

	public String adPointsURL;
	public String sharePointsURL;

	/**
	 * Fixed and independent of the stored host, so initApi never changes it.
	 */
	private String activeURL = "http://203.0.113.10:3031/api/active";

	/**
	 * The context matters only on the first call; later calls return the agent built with that
	 * first context.
	 */
	public static NetworkAgent getInstance(Context mContext) {
		if (instance == null) {
			instance = new NetworkAgent(mContext);
		}
		return instance;
	}

	public NetworkAgent(Context mContext) {

		MySharedPreference mySharedPreference = new MySharedPreference(mContext);
		String HOST = mySharedPreference.getHostAddr();

		// With no stored host, both initApi and the ShareSDK setup are skipped, leaving every URL
		// field null until initApi is called directly.
		if (HOST != null && !HOST.equals("")) {
			initApi(HOST);
			ShareSDK.initSDK(mContext);

		}

	}

	/**
	 * Can be called again later to point every endpoint at a new host; HOST must already end with
	 * a separator, because each path such as "api/login" is appended directly.
	 */
	public void initApi(String HOST) {
		loginURL = HOST + "api/login";

		recommendURL = HOST + "api/recommend";
		purchasedURL = HOST + "api/purchased";
		bookDetailURL = HOST + "api/bookDetail";

		commentListURL = HOST + "api/commentList";
		commentURL = HOST + "api/comment";

		searchURL = HOST + "api/search";
		orderURL = HOST + "api/order";
		purchaseURL = HOST + "api/purchase";

		userURL = HOST + "api/user";
		rechargeURL = HOST + "api/recharge";

		downloadURL = HOST + "api/download";

		feedbackListURL = HOST + "api/feedbackList";
		feedbackURL = HOST + "api/feedback";

		versionURL = HOST + "api/checkVersion";
		adPointsURL = HOST + "api/adPoints";
		sharePointsURL = HOST + "api/shareReward";
	}

	// 登录
	public void loginAPI(String openId, String openKey, String account,
			String nickname, String avatar, String type, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("openId", openId);
		params.put("openKey", openKey);
		params.put("account", account);
		params.put("nickname", nickname);
		params.put("avatar", avatar);
		params.put("type", type);

		// Returns as soon as the request is handed to the client; the reply arrives later through
		// the callbacks below.
		AsyncHttpClient.getInstance().post(loginURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// The body is forwarded unparsed, so the handler must read it from
						// "response" and decode it itself.
						Log.e("API_TEST", "登录-response:\n" + response.toString());


						Message message = new Message();
						message.what = MessageData.GET_LOGIN_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						// sendMessage queues the message on the Handler's own thread, so the
						// caller's handleMessage runs there and not inside this callback.
						handler.sendMessage(message);

					}

					// Failure sends only the code with no data, and unlike the other methods here
					// it does not print the exception.
					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_LOGIN_DATA_FAIL;
						handler.sendMessage(message);
					}
				});

	}

	public void userAPI(String uid, String skey, final Handler handler) {

		RequestParams params = new RequestParams();

		// uid goes out under the key "userId", paired with skey, the same way as in most calls
		// below.
		params.put("userId", uid);
		params.put("skey", skey);

		AsyncHttpClient.getInstance().post(userURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "userAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_USER_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);
					}

					// Failure messages carry no Bundle, so a handler must check what before
					// reading "response".
					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_USER_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 获取编辑推荐书架
	public void recommendAPI(final Handler handler) {

		// An empty RequestParams is still passed, so this is a POST with no form fields.
		RequestParams params = new RequestParams();

		AsyncHttpClient.getInstance().post(recommendURL, params,
				new AsyncHttpResponseHandler() {

					// recommendAPI, purchasedAPI and searchAPI all report with GET_DATA_SUCCESS
					// and GET_DATA_FAIL, so a Handler serving more than one of them cannot tell
					// the replies apart by code.
					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "recommendAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 获取已购书架
	public void purchasedAPI(String uid, String skey, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("userId", uid);
		params.put("skey", skey);

		AsyncHttpClient.getInstance().post(purchasedURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "purchasedAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 书籍详情
	public void bookDetailAPI(String uid, String skey, String bid,
			final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("bookId", bid);
		// uid "0" is treated as no user and userId is left out; uid must not be null, or equals
		// throws before any request is sent.
		if (!uid.equals("0")) {
			params.put("userId", uid);
		}
		AsyncHttpClient.getInstance().post(bookDetailURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "bookDetailAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_DETAIL_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_DETAIL_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 获取书籍评论列表
	public void commentListAPI(String bid, String page, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("bookId", bid);
		params.put("page", page);
		// Page size is fixed at 20 rows; page is passed through as the caller's string.
		params.put("rows", "20");
		AsyncHttpClient.getInstance().post(commentListURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "commentListAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_COMMENTLIST_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_COMMENTLIST_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 发表评论
	public void commentAPI(String uid, String skey, String bid, String comment,
			final Handler handler) {

		RequestParams params = new RequestParams();

		// None of the four values is checked for null or empty before sending.
		params.put("bookId", bid);
		params.put("userId", uid);
		params.put("skey", skey);
		params.put("comment", comment);
		AsyncHttpClient.getInstance().post(commentURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "commentAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_COMMENT_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_COMMENT_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 搜索
	public void searchAPI(String keywords, String category, final Handler handler) {

		RequestParams params = new RequestParams();

		// Null or empty keywords and category are left out rather than sent blank, so a search
		// with only a category sends just category and sort.
		if (keywords != null && !keywords.equals("")) {
			params.put("keywords", keywords);
		}
		if (category != null && !category.equals("")) {
			params.put("category", category);
		}

		// Sort order is always "time"; callers cannot change it.
		params.put("sort", "time");

		AsyncHttpClient.getInstance().post(searchURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "searchAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 订单
	public void orderAPI(String uid, String skey, String type, String bid,
			String cid, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("type", type);
		params.put("bookId", bid);
		params.put("userId", uid);
		params.put("skey", skey);
		// cid is optional and is sent under the key "chapters"; without it only type, bookId,
		// userId and skey go out.
		if (cid != null && !cid.equals("")) {
			params.put("chapters", cid);
		}

		// Logs the full parameter set, skey included.
		Log.e("orderAPI", "orderAPI-params" + params.toString());

		AsyncHttpClient.getInstance().post(orderURL, params,
				new AsyncHttpResponseHandler() {

					// Success and failure use literal what codes instead of MessageData constants,
					// so the handler must compare against exactly these numbers.
					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "orderAPI:\n" + response.toString());
						Message message = new Message();
						message.what = 16777209;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = 16777184;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 购买
	public void buyAPI(String uid, String skey, String orderId,
			String currency, boolean auto, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("orderId", orderId);
		params.put("userId", uid);
		params.put("skey", skey);
		params.put("currency", currency);
		// The boolean is sent as the string "1" or "0" under "auto".
		if (auto) {
			params.put("auto", "1");
		} else {
			params.put("auto", "0");
		}

		Log.e("buyAPI", "buyAPI-params" + params.toString());
		AsyncHttpClient.getInstance().post(purchaseURL, params,
				new AsyncHttpResponseHandler() {

					// Like orderAPI this reports with literal codes, and they differ from the
					// order codes, so one Handler can serve both calls.
					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "buyAPI:\n" + response.toString());
						Message message = new Message();
						message.what = 16777185;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = 16777186;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 充值
	public void rechargeAPI(String uid, String skey, String tradeNo,
			String score, String tradeCode, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("userId", uid);
		params.put("skey", skey);
		// The payment system name is fixed; the tradeNo argument goes out under the key
		// "tradeData", and tradeCode and score are passed unchanged.
		params.put("system", "alipay");
		params.put("tradeData", tradeNo);
		params.put("score", score);
		params.put("tradeCode",tradeCode);
		AsyncHttpClient.getInstance().post(rechargeURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "rechargeAPI:\n" + response.toString());
						Message message = new Message();
						// Literal codes again, distinct from the order and purchase ones.
						message.what = 16777189;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = 16777190;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 反馈列表
	public void feedbackListAPI(String uid, final Handler handler) {

		RequestParams params = new RequestParams();

		// Only userId is sent; this call takes no skey.
		params.put("userId", uid);
		AsyncHttpClient.getInstance().post(feedbackListURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "feedbackListAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_FEEDBACKLIST_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_FEEDBACKLIST_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 反馈
	public void feedbackAPI(String uid, String content, final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("userId", uid);
		// The content is sent as given, alongside the user id.
		params.put("content", content);
		AsyncHttpClient.getInstance().post(feedbackURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "feedbackAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_FEEDBACK_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_FEEDBACK_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 使用激活
	public void activeAPI(final Handler handler) {

		// A GET with no parameters to the fixed activeURL, so it does not depend on initApi having
		// run.
		AsyncHttpClient.getInstance().get(activeURL,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "activeAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_ACTIVE_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_ACTIVE_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});

	}

	// 版本检查
	public void checkVersionAPI(String versionCode, final Handler handler) {

		RequestParams params = new RequestParams();

		// The platform is always reported as "android" next to the caller's version code.
		params.put("versionCode", versionCode);
		params.put("system", "android");
		AsyncHttpClient.getInstance().post(versionURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "checkVersionAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_VERSION_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_VERSION_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();
					}

				});

	}

	// 广告奖励
	public void adPointsAPI(String uid, String skey, String adId,
			final Handler handler) {

		RequestParams params = new RequestParams();

		params.put("adId", adId);
		params.put("userId", uid);
		params.put("skey", skey);
		// Logs uid under the tag "adId_info", not adId.
		Log.e("adId_info", uid);
		// Unlike the other calls that take parameters, this one uses get with params instead of
		// post.
		AsyncHttpClient.getInstance().get(adPointsURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "adPointsAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_ADPOINTS_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_ADPOINTS_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});
	}

	// 分享奖励
	public void sharePointsAPI(String uid, String skey, String bid,
			final Handler handler) {

		RequestParams params = new RequestParams();

		// Sends userId, skey and bookId; replies come back with the SHAREPOINTS success and fail
		// codes.
		params.put("userId", uid);
		params.put("skey", skey);
		params.put("bookId", bid);
		AsyncHttpClient.getInstance().post(sharePointsURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.e(TAG, "sharePointsAPI:\n" + response.toString());
						Message message = new Message();
						message.what = MessageData.GET_SHAREPOINTS_DATA_SUCCESS;
						Bundle data = new Bundle();
						data.putString("response", response);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(Throwable e, String response) {
						Message message = new Message();
						message.what = MessageData.GET_SHAREPOINTS_DATA_FAIL;
						handler.sendMessage(message);
						e.printStackTrace();

					}
				});
	}

}
