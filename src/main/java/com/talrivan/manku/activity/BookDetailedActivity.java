/*
 * Shows one comic book's detail screen: cover, name, category, a four-page area (introduction,
 * chapter list, comments, share text), and buttons for reading, collecting, commenting, sharing
 * and downloading. onCreate fills the screen from the local database first, then asks the network
 * agent for fresh details. Every reply comes back to downloadHandler, which stores the details,
 * redraws through refreshData and then requests the first comment page. Reading and buying a
 * chapter go through checkPowerForBook, which either allows the chapter or opens a dialog or
 * purchase screen whose result returns to onActivityResult by request code. A bound
 * DownloadService plus a broadcast receiver keep chapter download tasks in step with the chapter
 * list.
 */
package com.talrivan.manku.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.adapter.DetailedChapterAdapter;
import com.talrivan.manku.adapter.DetailedCommentAdapter;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.BookDetailedData;
import com.talrivan.manku.data.CommentData;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.data.ReadData;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.download.DownloadService;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.onekeyshare.OnekeyShare;
import com.talrivan.manku.onekeyshare.ShareContentCustomizeDemo;
import com.talrivan.manku.onekeyshare.ShareHelperActivity;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.StateCodeUtils;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXListView;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailedActivity extends BaseActivity {
	/**
	 * Action string used by createIntent; the Intent names no component, so it is resolved by this
	 * action alone.
	 */
	private final static String LAUCH = "com.talrivan.manku.BookDetailedActivity";

	/**
	 * Next comment page to request, starting at 1; it grows by one after every successful comment
	 * reply and is reset to 1 by pull-to-refresh.
	 */
	private int page = 1;

	private BookData bookData;
	private BookDetailedData bookDetailedData;
	private ArrayList<CommentData> commentDatas = new ArrayList<CommentData>();
	private ReadData readData;
	/**
	 * Set when the last comment reply held fewer than 20 items; refreshCommentData passes it to
	 * the list footer.
	 */
	private boolean noMoreData = false;

	private ManKuDatabase db = null;
	private AsyncImageLoader asyncImageLoader;
	private MySharedPreference mySharedPreference;

	private MyProgressDialog myProgressDialog = null;
	/**
	 * True when both the book row and its detail row were found locally; a failed detail request
	 * then keeps the screen open on the cached data instead of closing it.
	 */
	private boolean existCacheData = false;
	/**
	 * True when the book row was cached at start; onResume reloads the collect label and cover
	 * only in that case, and refreshData does it otherwise.
	 */
	private boolean isHaveBookId = false;
	
	private View.OnClickListener selectPageListener;

	private TextView pageFlag;
	private ImageView backBtn;

	private ImageView bookThumbnail;// 漫画图片
	private TextView bookName;// 书名
	private TextView bookCategory;// 书的类型
	private Button startReadBtn;// 开始阅读按钮
	private Button collectBtn;// 收藏按钮

	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textView4; //tab标题
	/**
	 * Tab title that currently has the pressed background; the tab listener resets it before
	 * marking the newly chosen tab.
	 */
	private TextView currentTextView;
	
	private LinearLayout pageLayout;
	/**
	 * The order matters: a view's index here is the number passed to setCurrentPage.
	 */
	private ArrayList<View> mViews;// 4个页面的列表：简介、章节、评论、分享
	
	private TextView introduce_info;// 漫画简介
	private TextView introduce_author;// 漫画作者
	private TextView introduce_category;// 漫画类型
	private TextView introduce_popularity;// 漫画流行度
	private TextView introduce_download;// 下载次数

	private ListView chapterListView;// 章节列表
	private DetailedChapterAdapter chapterAdapter;

	private TextView commentNum;// 评论数
	private LXListView commentListView;// 评论列表
	private DetailedCommentAdapter commentAdapter;

	private EditText shareContentInput;
	private TextView shareContentLen;// 分享内容限制
	private ImageView shareAvatar;
	

	public static Intent createIntent() {
		Intent intent = new Intent(LAUCH);
		return intent;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_bookdetailed);
		TAG = "BookDetailedActivity";

		// The bid extra is required; when it is missing or empty, a toast is shown and finish() is
		// called.
		String bookId = getIntent().getStringExtra("bid");
		if (bookId == null || bookId.equals("")) {
			LXToast.makeText(BookDetailedActivity.this, "没有初始化书本ID", Toast.LENGTH_SHORT).show();
			finish();
		}
		db = ManKuDatabase.getInstance(this);
		asyncImageLoader = new AsyncImageLoader(this);
		mySharedPreference = new MySharedPreference(this);

		// initUI must run first because iniVariable and iniListener use the top bar and tab views
		// it finds; iniListener needs the page views made by iniVariable, and setCurrentPage(0)
		// needs mViews filled.
		initUI();
		iniVariable();
		iniListener();
		
		setCurrentPage(0);

		// Binding completes asynchronously; until onServiceConnected runs, downloadService is null
		// and the download helpers below do nothing or return false.
		bindService(DownloadService.createIntent(), connection, Context.BIND_AUTO_CREATE);
		// The receiver lives as long as the screen, so a chapter that ends while the reader covers
		// it is still taken off the service's task list.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("manku_download_ok_cid");
		this.registerReceiver(myReceiver, intentFilter);

		// 查询本地缓存数据
		bookData = db.queryBookByBID(bookId);
		// Detail and reading progress are stored per user, so they are keyed by the current UID as
		// well as the book id.
		bookDetailedData = db.queryBookDetailed(bookId, LocalSetting.getInstance(BookDetailedActivity.this).UID);
		readData = db.queryRead(bookId, LocalSetting.getInstance(BookDetailedActivity.this).UID);

		// Cached content is drawn at once so the screen is usable while the network request below
		// is in flight.
		if (bookData != null && bookDetailedData != null) {
			isHaveBookId = true;
			existCacheData = true;
			refreshData();
		} else {
			existCacheData = false;
			if (bookData == null) {
				isHaveBookId = false;
			} else
				isHaveBookId = true;
		}

		// 通过网络获取书本详细信息
		myProgressDialog.showWithMessage("正在更新数据。。。");
		// The request is sent even when cache exists; its reply arrives in downloadHandler, which
		// replaces the cached detail and goes on to the comment list.
		NetworkAgent.getInstance(BookDetailedActivity.this).bookDetailAPI(LocalSetting.getInstance(BookDetailedActivity.this).UID,
				LocalSetting.getInstance(BookDetailedActivity.this).skey, bookId, downloadHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume so that a collect state changed elsewhere shows correctly; the
		// cover is reset to the default picture and then loaded again.
		if (isHaveBookId) {
			if (mySharedPreference.getMyCollectBid().contains(bookData.bid)) {
				collectBtn.setText("取消收藏");
			} else {
				collectBtn.setText("收藏");
			}
			shareAvatar.setBackgroundResource(R.drawable.pic_default);
			bookThumbnail.setBackgroundResource(R.drawable.pic_default);
			loadThumbnail(bookData.avatar);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the bind and the receiver registration made in onCreate, one for one.
		unbindService(connection);
		this.unregisterReceiver(myReceiver);
	}

	/**
	 * 初始化变量
	 */
	private void iniVariable() {
		mViews = new ArrayList<View>();

		/** 各页面布局引入 */
		View introduceView = getLayoutInflater().inflate(R.layout.detailed_introduce, null);
		mViews.add(introduceView);
		View chapterView = getLayoutInflater().inflate(R.layout.detailed_chapter, null);
		mViews.add(chapterView);
		View commentView = getLayoutInflater().inflate(R.layout.detailed_comment, null);
		mViews.add(commentView);
		View shareView = getLayoutInflater().inflate(R.layout.detailed_share, null);
		mViews.add(shareView);

		introduce_info = (TextView) introduceView.findViewById(R.id.detailed_introduce);// 漫画简介
		introduce_author = (TextView) introduceView.findViewById(R.id.detailed_introduce_author);// 漫画作者
		introduce_category = (TextView) introduceView.findViewById(R.id.detailed_introduce_category);// 漫画类型
		introduce_popularity = (TextView) introduceView.findViewById(R.id.detailed_introduce_popularity);// 漫画流行度
		introduce_download = (TextView) introduceView.findViewById(R.id.detailed_introduce_downlaodnum);// 下载次数

		chapterListView = (ListView) chapterView.findViewById(R.id.detailed_chapter_listview);// 章节列表
		chapterAdapter = new DetailedChapterAdapter(BookDetailedActivity.this);
		chapterListView.setAdapter(chapterAdapter);

		commentNum = (TextView) commentView.findViewById(R.id.detailed_comment_num); // 评论数
		commentListView = (LXListView) commentView.findViewById(R.id.detailed_comment_listview);// 评论列表
		commentAdapter = new DetailedCommentAdapter(BookDetailedActivity.this, commentListView);
		commentListView.setAdapter(commentAdapter);
		commentListView.setFooterMode(0);

		shareContentInput = (EditText) shareView.findViewById(R.id.detailed_share_content);
		shareContentLen = (TextView) shareView.findViewById(R.id.detailed_share_content_count);
		shareAvatar = (ImageView) shareView.findViewById(R.id.detailed_share_thumbnail);
	}

	/**
	 * 初始化监听器
	 */
	private void iniListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Load-more asks for the current page value, which the success branch of downloadHandler
		// has already moved past the last page received.
		commentListView.setLoadMoreListener(new LXListView.LoadMoreListener() {
			public void dealLoading() {
				NetworkAgent.getInstance(BookDetailedActivity.this).commentListAPI(bookData.bid, String.valueOf(page),
						downloadHandler);
			}
		});
		// Refresh starts over at page 1; the old comments are only cleared when that page arrives,
		// so a failed refresh keeps the list as it was.
		commentListView.setRefreshListener(new LXListView.RefreshListener() {
			public void dealRefreshing() {
				page = 1;
				NetworkAgent.getInstance(BookDetailedActivity.this).commentListAPI(bookData.bid, String.valueOf(page),
						downloadHandler);
			}
		});
		commentListView.setClickable(false);

		shareContentInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Shows the typed length against 130, e.g. a 42-character text shows "42/130"; the
				// limit is only displayed here.
				shareContentLen.setText(String.valueOf(shareContentInput.getText().toString().length()) + "/130");
			}
		});

		chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the reader only when checkPowerForBook allows the chapter; otherwise that
				// call has already launched a dialog or purchase screen. The reader starts at page
				// "1", and its result returns under request code 1.
				if (checkPowerForBook(position)) {
					Intent intent = BrowserActivity.createIntent();
					intent.putExtra("bid", bookData.bid);
					intent.putExtra("cid", String.valueOf(chapterAdapter.getItem(position).cid));
					intent.putExtra("pid", "1");
					startActivityForResult(intent, 1);
				}
			}
		});
		
		selectPageListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Tags 1 to 4 come from initUI, and tag n shows page n-1, so the third tab (tag 3)
				// shows the comment page at index 2.
				int pos = (Integer) v.getTag();
				currentTextView.setBackgroundResource(R.color.radiobg_normal);
				currentTextView = (TextView) v;
				currentTextView.setBackgroundResource(R.color.radiobg_press);
				switch (pos) {
				case 1:
					setCurrentPage(0);
					break;
				case 2:
					setCurrentPage(1);
					break;
				case 3:
					setCurrentPage(2);
					break;
				case 4:
					setCurrentPage(3);
					break;
				}
			}
		};
		
		textView1.setOnClickListener(selectPageListener);
		textView2.setOnClickListener(selectPageListener);
		textView3.setOnClickListener(selectPageListener);
		textView4.setOnClickListener(selectPageListener);
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		myProgressDialog = new MyProgressDialog(BookDetailedActivity.this);

		backBtn = (ImageView) findViewById(R.id.topbar_back);

		pageFlag = (TextView) findViewById(R.id.topbar_flag);
		pageFlag.setText("漫画");

		bookThumbnail = (ImageView) findViewById(R.id.detailed_bookpic);// 漫画图片
		bookName = (TextView) findViewById(R.id.detailed_bookname);// 书名
		bookCategory = (TextView) findViewById(R.id.detailed_category);// 书的类型
		startReadBtn = (Button) findViewById(R.id.detailed_start_read);// 开始阅读按钮
		collectBtn = (Button) findViewById(R.id.detailed_collect);// 收藏按钮
		
		textView1 = (TextView) findViewById(R.id.book_detailed_textview1);//tab标题
		textView2 = (TextView) findViewById(R.id.book_detailed_textview2);
		textView3 = (TextView) findViewById(R.id.book_detailed_textview3);
		textView4 = (TextView) findViewById(R.id.book_detailed_textview4);
		
		textView1.setTag(1);
		textView2.setTag(2);
		textView3.setTag(3);
		textView4.setTag(4);
		// The first tab starts as current, matching setCurrentPage(0) in onCreate.
		currentTextView = textView1;
		pageLayout = (LinearLayout) findViewById(R.id.page_item);// 各页面的容器
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		// 创建书本下载目录
		File bookDir = new File(LocalSetting.downloadDir + File.separator + bookData.bid);
		if (!bookDir.exists()) {
			bookDir.mkdirs();
		}

		// When the book was not cached at start, onResume skipped the collect label and cover, so
		// they are set here once book data exists.
		if (!isHaveBookId) {
			if (mySharedPreference.getMyCollectBid().contains(bookData.bid)) {
				collectBtn.setText("取消收藏");
			} else {
				collectBtn.setText("收藏");
			}

			shareAvatar.setBackgroundResource(R.drawable.pic_default);
			bookThumbnail.setBackgroundResource(R.drawable.pic_default);
			loadThumbnail(bookData.avatar);
		}

		bookName.setText(bookData.name);
		bookCategory.setText(Utils.parseCategory(bookDetailedData.category));
		// A stored read record means there is a saved position, which startRead resumes from.
		if (readData != null) {
			startReadBtn.setText("继续阅读");
		} else {
			startReadBtn.setText("开始阅读");
		}

		introduce_info.setText(bookDetailedData.description);
		introduce_author.setText("作者:" + bookData.author);
		introduce_category.setText("分类：" + Utils.parseCategory(bookDetailedData.category));
		introduce_popularity.setText("总人气:" + bookData.hot);
		introduce_download.setText("下载次数:" + bookDetailedData.download);

		// The chapter adapter gets the whole detail object and builds its rows from it.
		chapterAdapter.setData(bookDetailedData);

		// 设置分享内容

		String shareContentFormat = this.getResources().getString(R.string.detailed_share_content);
		// The share text comes from a string resource with the book name filled in, and it
		// replaces anything the user had typed.
		String shareContent = String.format(shareContentFormat, bookData.name);
		shareContentInput.setText(shareContent);
	}

	/**
	 * 刷新评论数据
	 */
	private void refreshCommentData() {
		// Both list animations are stopped because this runs after either a refresh or a load-more
		// reply.
		commentListView.stopRefresh();
		commentListView.stopLoad();
		commentListView.setFooterViewState(noMoreData);
		commentAdapter.setData(commentDatas, asyncImageLoader);

		String commentNumFormat = this.getResources().getString(R.string.detailed_comment_num);
		// The total shown is the static CommentData.totalNum, not the size of commentDatas.
		String totalCommentNum = String.format(commentNumFormat, String.valueOf(CommentData.totalNum));
		commentNum.setText(totalCommentNum);
	}

	/**
	 * One handler serves every network reply of this screen; msg.what picks the branch, and the
	 * raw reply text is in the message bundle under "response".
	 */
	private final Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String response = msg.getData().getString("response");

			// 书本详细信息
			if (msg.what == MessageData.GET_DETAIL_DATA_SUCCESS) {
				// A null parse result skips storing and redrawing and leaves the current screen as
				// it is.
				bookDetailedData = BookDetailedData.parseBookDetailedDataFromJSON(response);
				if (bookDetailedData != null) {
					db.replaceBookDetailed(bookDetailedData, LocalSetting.getInstance(BookDetailedActivity.this).UID);
					bookData = BookData.parseBookDataFromJSON(response);

					Log.e(TAG, bookDetailedData.detailed);

					refreshData();
				}

				// No book row cached and none in the reply: closed as when the request fails.
				if (bookData == null) {
					LXToast.makeText(BookDetailedActivity.this, "请求数据失败，请重试！", Toast.LENGTH_SHORT).show();
					finish();
					myProgressDialog.dismiss();
					return;
				}
				// 获取书的评论信息
				NetworkAgent.getInstance(BookDetailedActivity.this).commentListAPI(bookData.bid, String.valueOf(page),
						downloadHandler);
			} else if (msg.what == MessageData.GET_DETAIL_DATA_FAIL) {
				// Without cached data the screen has nothing to show, so it closes; with cache it
				// stays open and only hides the dialog.
				if (!existCacheData) {
					LXToast.makeText(BookDetailedActivity.this, "请求数据失败，请重试！", Toast.LENGTH_SHORT).show();
					finish();
				}
				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}
			}

			// 评论列表
			if (msg.what == MessageData.GET_COMMENTLIST_DATA_SUCCESS) {

				// Page 1 replaces the list (first load or refresh), and later pages append to it.
				if (1 == page) {
					commentDatas.clear();
				}

				ArrayList<CommentData> tempList = CommentData.parseString(response);

				// Twenty items count as a full page: a reply of 20 comments leaves noMoreData
				// false and page becomes 2; a later reply of 7 sets noMoreData true and page
				// becomes 3.
				if (tempList.size() < 20) {
					noMoreData = true;
				} else {
					noMoreData = false;
				}
				for (CommentData commentData : tempList) {
					commentDatas.add(commentData);
				}
				page += 1;
				refreshCommentData();

				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}
			} else if (msg.what == MessageData.GET_COMMENTLIST_DATA_FAIL) {
				LXToast.makeText(BookDetailedActivity.this, "请求数据失败，请重试！", Toast.LENGTH_SHORT).show();
				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}
			}

			// 每次分享获赠漫豆
			if (msg.what == MessageData.GET_SHAREPOINTS_DATA_SUCCESS) {
				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}

				// The reward is applied only when StateCodeUtils accepts the reply for the share
				// points URL with state code "1000".
				if (StateCodeUtils.judgeCodeValid(NetworkAgent.getInstance(BookDetailedActivity.this).sharePointsURL, response, "1000",
						BookDetailedActivity.this)) {
					// points stays 0 when the reply has no "points" field or cannot be parsed as
					// JSON.
					int points = 0;
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (!jsonObject.isNull("points")) {
							points = jsonObject.getInt("points");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					UserData userData = new UserData();
					if (LocalSetting.getInstance(BookDetailedActivity.this).UID == null) {
						Log.e("", " UID is null");
					}
					// The queried user row replaces the empty object made above; its points field
					// is overwritten with the returned value, not added to, and the row is written
					// back.
					userData = db.queryUserByUserID(LocalSetting.getInstance(BookDetailedActivity.this).UID);
					userData.points = points;
					db.replace(userData);

					LXToast.makeText(BookDetailedActivity.this, "恭喜您，获得了" + points + "漫豆！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	// ************************* 下载部分 *************************
	// start 下载服务
	private DownloadService downloadService;

	/**
	 * Sets downloadService when the bind completes and clears it when the connection to the
	 * service drops.
	 */
	protected ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = ((DownloadService.SimpleBinder) service).getService();
			if (downloadService == null) {
				Log.e(TAG, "downloadService = null");
			} else {
				Log.e(TAG, "downloadService != null");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When a chapter's download ends (finished or failed), its task is removed from the
			// service and the chapter buttons are redrawn. Nothing is done if the service is not bound.
			String cid = intent.getExtras().getString("cid");

			if (downloadService != null) {
				downloadService.shutdownDownloadTask(cid);
				chapterAdapter.refreshFuctionBtnState();
			}

			Log.v(TAG, "--------myReceiver:" + cid + "has download--------");
		}
	};

	/**
	 * Tasks are keyed by chapter id and tied to this book's bid; a call made before the service is
	 * bound only logs.
	 */
	public void addDownloadTask(String cid, String chapterInfo) {
		Log.e(TAG, "add new task to service,cid=" + cid);

		if (downloadService != null) {
			downloadService.addDownloadTask(bookData.bid, cid, chapterInfo);
		}
	}

	public void shutdownDownloadTask(String cid) {
		Log.e(TAG, "shutdown old task to service,cid=" + cid);

		if (downloadService != null) {
			downloadService.shutdownDownloadTask(cid);
		}
	}

	/**
	 * Reports false while unbound, so callers see no running task before the connection exists.
	 */
	public boolean existDownloadTask(String cid) {
		if (downloadService != null) {
			return downloadService.existDownloadTask(cid);
		} else {
			return false;
		}
	}

	// ************************* 下载部分 结束 *************************

	/**
	 * 加载漫画封面图
	 */
	private void loadThumbnail(final String url) {
		// loadDrawable returns an already cached drawable at once, or null while the callback
		// delivers the image later; the branch below handles the immediate result.
		Drawable cachedImage = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrlWithPos) {
				// A null image in the callback leaves the default picture in place.
				if (imageDrawable != null) {
					bookThumbnail.setBackgroundDrawable(imageDrawable);
					shareAvatar.setBackgroundDrawable(imageDrawable);
				}
			}
		});

		if (cachedImage == null) {
			bookThumbnail.setBackgroundResource(R.drawable.pic_default);
			shareAvatar.setBackgroundResource(R.drawable.pic_default);
		} else {
			bookThumbnail.setBackgroundDrawable(cachedImage);
			shareAvatar.setBackgroundDrawable(cachedImage);
		}
	}

	public void click_start(View v) {
		startRead();
	}

	public void click_collect(View v) {
		// Whether the bid is in the stored collection decides between removing and adding it, and
		// the button label flips to match.
		if (mySharedPreference.getMyCollectBid().contains(bookData.bid)) {
			mySharedPreference.removeMyCollectBid(bookData.bid);
			LXToast.makeText(BookDetailedActivity.this, "已取消收藏!~", Toast.LENGTH_SHORT).show();
			collectBtn.setText("收藏");
		} else {
			mySharedPreference.saveMyCollectBid(bookData.bid);
			LXToast.makeText(BookDetailedActivity.this, "收藏成功!~", Toast.LENGTH_SHORT).show();
			collectBtn.setText("取消收藏");
		}
	}

	public void click_comment(View v) {
		// Opens the review screen for this book, passing only its bid.
		Intent intent = ReViewActivity.createIntent();
		intent.putExtra("bid", bookData.bid);
		startActivity(intent);
	}

	/**
	 * Builds the share panel with three custom entries; each entry opens ShareHelperActivity with
	 * the edited share text and then closes the panel.
	 */
	public void detailed_shareToPlatom(View v) {
		OnekeyShare oks = new OnekeyShare();

		boolean silent = false;

		// 设置分享通知，信息
		oks.setNotification(R.drawable.ic_launcher, "notification");
		oks.setAddress("12345678901");
		oks.setTitle("title");
		oks.setTitleUrl("http://sharesdk.cn");

		oks.setText("text");
		oks.setImagePath("");
		oks.setImageUrl("http://img.appgo.cn/imgs/sharesdk/content/2013/07/25/1374723172663.jpg");
		oks.setUrl("http://www.sharesdk.cn");
		oks.setFilePath("");
		oks.setComment("");
		oks.setSite("");
		oks.setSiteUrl("http://sharesdk.cn");

		// 定位位置
		oks.setVenueName("Southeast in China");
		oks.setVenueDescription("This is a beautiful place!");
		oks.setLatitude(23.122619f);
		oks.setLongitude(113.372338f);
		oks.setSilent(silent);

		// 自定义分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());

		// 自定义分享入口
		// 新浪微博
		Bitmap logo_sina = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_sinaweibo);
		String label_sina = "新浪微博";
		View.OnClickListener listener_sina = new View.OnClickListener() {
			public void onClick(View v) {
				detailed_shareToSinaWeibo();
				oks.finish();
			}
		};
		oks.setCustomerLogo(logo_sina, label_sina, listener_sina);

		// 腾讯微博
		Bitmap logo_tencent = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_tencentweibo);
		String label_tencent = "腾讯微博";
		View.OnClickListener listener_tencent = new View.OnClickListener() {
			public void onClick(View v) {
				detailed_shareToTencent();
				oks.finish();
			}
		};
		oks.setCustomerLogo(logo_tencent, label_tencent, listener_tencent);

		// 朋友圈
		Bitmap logo_wechat_moments = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_wechat);
		String label_wechat_moments = "朋友圈";
		View.OnClickListener listener_wechat_moments = new View.OnClickListener() {
			public void onClick(View v) {
				detailed_shareToWechatMoments();
				oks.finish();
			}
		};
		oks.setCustomerLogo(logo_wechat_moments, label_wechat_moments, listener_wechat_moments);

		oks.show(this);
	}

	public void detailed_shareToSinaWeibo() {
		Intent intent = ShareHelperActivity.createIntent();
		intent.putExtra("type", "sina");
		intent.putExtra("content", shareContentInput.getText().toString());
		// The image path is the thumbnail folder plus the hashCode of the avatar URL; the share
		// result returns under request code 2.
		intent.putExtra("imgUrl", LocalSetting.thumbnailDir + File.separator + bookData.avatar.hashCode());
		startActivityForResult(intent, 2);
	}

	public void detailed_shareToTencent() {
		Intent intent = ShareHelperActivity.createIntent();
		intent.putExtra("type", "tencent");
		intent.putExtra("content", shareContentInput.getText().toString());
		intent.putExtra("imgUrl", LocalSetting.thumbnailDir + File.separator + bookData.avatar.hashCode());
		startActivityForResult(intent, 2);
	}

	public void detailed_shareToWechatMoments() {
		Intent intent = ShareHelperActivity.createIntent();
		intent.putExtra("type", "wechatmoments");
		intent.putExtra("content", shareContentInput.getText().toString());
		intent.putExtra("imgUrl", LocalSetting.thumbnailDir + File.separator + bookData.avatar.hashCode());
		startActivityForResult(intent, 2);
	}

	// 全部下载
	public void allDownLoad(View v) {
		// Collects the ids of chapters that are neither free nor purchased; any such chapter sends
		// the user to a dialog or purchase screen before anything is downloaded.
		ArrayList<Integer> noBuyChapterIDs = new ArrayList<Integer>();
		for (int i = 0; i < chapterAdapter.getCount(); i++) {
			if (!chapterAdapter.getItem(i).isFree && !chapterAdapter.getItem(i).isPurchased) {
				noBuyChapterIDs.add(chapterAdapter.getItem(i).cid);
			}
		}

		if (noBuyChapterIDs.size() > 0) {
			// UID "0" opens MyDialog under request code 3; any other UID opens the purchase screen
			// under request code 4.
			if (LocalSetting.getInstance(BookDetailedActivity.this).UID.equals("0")) {
				Intent intent = MyDialog.creatIntent();
				startActivityForResult(intent, 3);
			} else {
				Intent intent = PurchaseActicity.createIntent();
				// The purchase type is "0" when bookData.state is 1 and "1" otherwise.
				if (bookData.state == 1) {
					intent.putExtra("type", "0");
				} else {
					intent.putExtra("type", "1");
				}
				intent.putExtra("from", "download");
				intent.putExtra("bid", bookData.bid);
				// The id list is sent in its toString form, e.g. ids 3 and 5 become "[3, 5]", for
				// both cid and cname.
				intent.putExtra("cid", noBuyChapterIDs.toString());
				intent.putExtra("cname", noBuyChapterIDs.toString());
				startActivityForResult(intent, 4);
			}
		} else {
			// Every chapter is free or already bought, so all of them go straight to the adapter's
			// download.
			chapterAdapter.downloadAllChapter();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 comes from the reader; result 1 reloads book, detail and read record from the
		// database so chapter states and the resume point match what the reader stored.
		if (requestCode == 1) {
			if (resultCode == 1) {
				String bid = bookData.bid;
				bookData = db.queryBookByBID(bid);
				bookDetailedData = db.queryBookDetailed(bid, LocalSetting.getInstance(BookDetailedActivity.this).UID);
				readData = db.queryRead(bid, LocalSetting.getInstance(BookDetailedActivity.this).UID);

				startReadBtn.setText("继续阅读");
				chapterAdapter.setData(bookDetailedData);
			}
		}

		// Code 2 comes from the share helper; only a success with a UID other than "0" asks the
		// server for share points, using the bid from the launching intent.
		if (requestCode == 2) {
			switch (resultCode) {
			case 1://取消
				LXToast.makeText(BookDetailedActivity.this, "分享被取消...", Toast.LENGTH_SHORT).show();
				break;
			case 2://成功
				LXToast.makeText(BookDetailedActivity.this, "分享成功...", Toast.LENGTH_SHORT).show();
				if (!LocalSetting.getInstance(BookDetailedActivity.this).UID.equals("0")) {
					NetworkAgent.getInstance(BookDetailedActivity.this).sharePointsAPI(LocalSetting.getInstance(BookDetailedActivity.this).UID,
							LocalSetting.getInstance(BookDetailedActivity.this).skey, this.getIntent().getStringExtra("bid"), downloadHandler);
					myProgressDialog.showWithMessage("分享获得漫豆，请稍候！～");
				}
				break;
			case 3://失败
				LXToast.makeText(BookDetailedActivity.this, "分享失败...", Toast.LENGTH_SHORT).show();
				break;
			}
		}

		// Code 3 comes from MyDialog; result 1 requests the book details again with the current
		// UID and skey.
		if (requestCode == 3) {
			if (resultCode == 1) {
				// 重新获取信息
				myProgressDialog.showWithMessage("正在更新数据。。。");
				NetworkAgent.getInstance(BookDetailedActivity.this).bookDetailAPI(LocalSetting.getInstance(BookDetailedActivity.this).UID,
						LocalSetting.getInstance(BookDetailedActivity.this).skey, bookData.bid, downloadHandler);
			}
		}

		// 从购买章节界面返回
		if (requestCode == 4) {
			// Every handled result reloads the detail row and redraws; result 2 then starts
			// reading, and result 3 then downloads all chapters.
			if (resultCode == 1) {
				bookDetailedData = db.queryBookDetailed(bookData.bid, LocalSetting.getInstance(BookDetailedActivity.this).UID);
				refreshData();
			}

			if (resultCode == 2) {
				bookDetailedData = db.queryBookDetailed(bookData.bid, LocalSetting.getInstance(BookDetailedActivity.this).UID);
				refreshData();

				startRead();
			}

			if (resultCode == 0) {
				bookDetailedData = db.queryBookDetailed(bookData.bid, LocalSetting.getInstance(BookDetailedActivity.this).UID);
				refreshData();
			}

			if (resultCode == 3) {
				bookDetailedData = db.queryBookDetailed(bookData.bid, LocalSetting.getInstance(BookDetailedActivity.this).UID);
				refreshData();

				chapterAdapter.downloadAllChapter();
			}
		}
	}

	/**
	 * Without a read record it opens the first chapter (index 0), provided the list is non-empty
	 * and checkPowerForBook allows it; with a record it resumes at the stored cid and pid without
	 * that check.
	 */
	private void startRead() {
		if (readData == null) {
			if (chapterAdapter.getCount() > 0) {
				if (BookDetailedActivity.this.checkPowerForBook(0) == true) {
					Intent intent = BrowserActivity.createIntent();
					intent.putExtra("bid", bookData.bid);
					intent.putExtra("cid", String.valueOf(chapterAdapter.getItem(0).cid));
					intent.putExtra("pid", "1");
					startActivityForResult(intent, 1);
				}
			}
		} else {
			Intent intent = BrowserActivity.createIntent();
			intent.putExtra("bid", bookData.bid);
			intent.putExtra("cid", readData.cid);
			intent.putExtra("pid", readData.pid);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Returns true for a free chapter, or for a purchased one when UID is not "0". Otherwise it
	 * starts MyDialog (UID "0", code 3) or the purchase screen for this single chapter (code 4)
	 * and returns false, so callers must not open the reader themselves.
	 */
	public boolean checkPowerForBook(int position) {
		boolean hasPower = true;
		if (!chapterAdapter.getItem(position).isFree) {
			if (LocalSetting.getInstance(BookDetailedActivity.this).UID.equals("0")) {
				Intent intent = MyDialog.creatIntent();
				startActivityForResult(intent, 3);
			} else {
				if (chapterAdapter.getItem(position).isPurchased) {
					// 已购买的章节可直接阅读
					return hasPower;
				} else {
					Intent intent = PurchaseActicity.createIntent();
					intent.putExtra("type", "1");
					intent.putExtra("from", "read");
					intent.putExtra("bid", bookData.bid);
					intent.putExtra("cname", chapterAdapter.getItem(position).name);
					intent.putExtra("cid", String.valueOf(chapterAdapter.getItem(position).cid));
					startActivityForResult(intent, 4);
				}
			}
			hasPower = false;
		}
		return hasPower;
	}

	// 切换显示的页面
	private void setCurrentPage(int pos) {
		// The four pages are added to the container only on the first call; later calls change
		// visibility only.
		if(pageLayout.getChildCount()<1) {	//首次添加各页面
			for (int i = 0; i < mViews.size(); i++) {
				pageLayout.addView(mViews.get(i));
			}
		}
		

		// Only the page at pos is VISIBLE and the others are GONE, so they take no space; e.g. pos
		// 2 shows only the comment page.
		for (int i = 0; i < mViews.size(); i++) {
			if (i == pos) {
				mViews.get(i).setVisibility(View.VISIBLE);
			} else {
				mViews.get(i).setVisibility(View.GONE);
			}
		}
		pageLayout.setGravity(Gravity.TOP);
	}
}
