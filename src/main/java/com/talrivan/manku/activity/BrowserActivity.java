/*
 * Shows one chapter of a book as page images, in a paged gallery in portrait or a vertical list in
 * landscape, and both views are fed the same list of local file paths. initData finds the
 * chapter's pages in the book-detail JSON cached in the database, queues every page with the
 * download manager and builds a path for each page under the download directory; a broadcast from
 * the downloads refreshes whichever adapter is on screen. Page moves come back through
 * PageChangeCallback into pid, the progress bar and the bookmark text. Chapter moves from the
 * gallery, the list, the chapter menu or a purchase result pass through checkPowerForBook before
 * initData runs. Back and the close button store bid, cid and pid as the read record and return
 * cid and pid to the caller.
 */
package com.talrivan.manku.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.talrivan.manku.R;
import com.talrivan.manku.adapter.BrowserChapterAdapter;
import com.talrivan.manku.adapter.GalleryAdapter;
import com.talrivan.manku.adapter.ImageViewAdapter;
import com.talrivan.manku.callback.PageChangeCallback;
import com.talrivan.manku.data.BookDetailedData;
import com.talrivan.manku.data.ChapterData;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.data.PageData;
import com.talrivan.manku.data.ReadData;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.BrowserDownloadItem;
import com.talrivan.manku.download.BrowserDownloadManager;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.ImageCache;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.StateCodeUtils;
import com.talrivan.manku.view.BrowserListView;
import com.talrivan.manku.view.BrowserListView.LastChapterListener;
import com.talrivan.manku.view.BrowserListView.NextChapterListener;
import com.talrivan.manku.view.CaptureView;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;
import com.talrivan.manku.view.PicGallery;
import com.talrivan.manku.view.PicGallery.ChapterChangeCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍浏览类
 */
public class BrowserActivity extends BaseActivity {
	/**
	 * Used both as the intent action in createIntent and as the log tag in this class.
	 */
	private final static String LAUCH = "com.talrivan.manku.BrowserActivity";

	/**
	 * Codes passed to startActivityForResult; onActivityResult picks a branch from the pair of
	 * request code and result code.
	 */
	private final int REQUESTCODE_LOGIN = 1; // 登录登出请求码
	private final int REQUESTCODE_SIA = 2; // 分享请求码
	private final int REQUESTCODE_PURCHASE = 3; // 购买请求码
	private final int REQUESTCODE_AD = 4; // 广告请求码
	/**
	 * 创建本Activity的Intent
	 * 
	 * @return
	 */
	public static Intent createIntent() {
		// Only the action is set; the caller must add non-empty bid, cid and pid extras, or
		// onCreate shows a toast and finishes.
		Intent intent = new Intent(LAUCH);
		return intent;
	}

	/**
	 * Refreshed by initScreenParams on create, on the orientation toggle and on configuration
	 * change; MySimpleGesture splits screenWidth into thirds for its tap zones.
	 */
	public static int screenWidth; // 屏幕宽
	public static int screenHeight; // 屏幕高

	private MySharedPreference mySharedPreference;

	private PicGallery gallery;

	/**
	 * Decides which view is visible, which view the crop is taken from, which adapter a download
	 * broadcast refreshes, and whether side taps turn pages.
	 */
	private boolean isPortrait = true; // 默认显示模式为竖屏

	/**
	 * One params object is kept so the brightness slider can change it and write the same object
	 * back to the window.
	 */
	private WindowManager.LayoutParams lp = null; // 窗口属性，用于调整屏幕亮度

	private PageChangeCallback callback; // 设置页码回调接口

	private PicGallery.ChapterChangeCallBack chapterChangeCallBack; // 回调接口，显示下一章和上一章
	private SeekBar show_progress_seekbar; // 显示阅读进度条
	private TextView bookInfo; // 显示书签
	private RelativeLayout panel; // 菜单面板
	private BrowserListView listview; // 显示阅读内容
	private ImageViewAdapter listviewAdapter;
	private OnTouchListener rootListener;
	private FrameLayout galleryLayout;
	private BrowserListView.LastChapterListener lastChapterListener; // 回调接口，显示上章内容
	private BrowserListView.NextChapterListener nextChapterListener; // 回调接口，显示下章内容
	private ListView chapterListView; // 显示章数列表
	private BrowserChapterAdapter chapterAdapter;
	private RelativeLayout change_light_ll; // 切换亮度父布局
	private SeekBar change_light_seekbar; // 切换光线进度条
	private LinearLayout show_cut_pic_ll;

	private Button btnCrop;

	private Button BtnCancel;

	private GalleryAdapter galleryAdapter;

	/**
	 * Slider progress divided by 100, so 0 to 100 becomes 0.0 to 1.0.
	 */
	private float change_light_float = 0; // 屏幕亮度

	private FrameLayout listviewLayout;

	private CaptureView mCaptureView;

	private ManKuDatabase db;

	private String uid;
	private String skey;
	/** 当前章的书的id */
	private String bid = "";
	/** 当前章的章id */
	private String cid = "";
	/** 当前章所在点的页码 */
	private String pid = "";
	/** 当前章的书名 */
	private String bookname = "";
	/** 当前书的所有信息 */
	private String bookDetailed = "";
	/**
	 * Parsed from bookDetailed; it is reloaded after login, after a purchase and when the book
	 * detail reply arrives.
	 */
	private ArrayList<ChapterData> chapterDatas = null;
	/**
	 * The pages of the chapter now shown; initData sets it, and onResume uses it to queue
	 * downloads again.
	 */
	private ArrayList<PageData> pageDatas = null;

	/** 当前章所有图片 */
	private ArrayList<String> mImagePathList = new ArrayList<String>();
	/** 当前章图片下载管理 */
	private BrowserDownloadManager downloadManager=null;

	/**
	 * Created on the first music tap, paused in onPause and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;


	/**
	 * Takes NetworkAgent replies on the main thread. The progress dialog is closed for every
	 * message before its kind is checked, and the reply body is read from the "response" key of
	 * the message data.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
			Bundle mBundle = msg.getData();
			String response = mBundle.getString("response");
			// 同步书籍章信息
			if (msg.what == MessageData.GET_DETAIL_DATA_SUCCESS) {
				
				BookDetailedData bookDetaile=BookDetailedData.parseBookDetailedDataFromJSON(response);
				db.replaceBookDetailed(bookDetaile,uid);
								
				Log.e(LAUCH, bookDetaile.detailed);
				
				// The chapter list is rebuilt from the row just written, so chapterDatas and the
				// chapter menu follow the same cached JSON that onCreate reads.
				bookDetailed = db.queryBookDetailed(bid,uid).detailed; // 缓存中获取当前book的detailed
				chapterDatas = ChapterData.parseJSONString(bookDetailed);	//将json转化为list
				chapterAdapter.updateChapterDatas(chapterDatas); // 更新ChapterAdapter的数据
			}
			// 分享书籍获得漫豆
			if (msg.what == MessageData.GET_SHAREPOINTS_DATA_SUCCESS) {
				// The reward is handled only when the status check accepts code "1000". Points
				// stay 0 when the key is absent or parsing fails, and that value is still written
				// over the stored user's points.
				if (StateCodeUtils.judgeCodeValid(NetworkAgent.getInstance(BrowserActivity.this).sharePointsURL,response, "1000",BrowserActivity.this)) {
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
					userData = db.queryUserByUserID(uid);
					userData.points = points;
					db.replace(userData);
					LXToast.makeText(BrowserActivity.this,"恭喜您，获得了" + points + "漫豆！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_browser);
		// Starts in portrait to match the default of isPortrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		TAG="BrowserActivity";
				
		// 获取传递过来的intent，确定显示数据
		Intent intent = getIntent();
		bid = intent.getStringExtra("bid");
		cid = intent.getStringExtra("cid");
		pid = intent.getStringExtra("pid");
		// Any missing or empty id stops the activity here, before the database, the download
		// manager or any view is set up.
		if (bid == null || cid == null || pid == null || bid.equals("") || cid.equals("") || pid.equals("")) {
			LXToast.makeText(BrowserActivity.this, "指定书籍参数不正确", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		lp = getWindow().getAttributes();
		db = ManKuDatabase.getInstance(this);
		mySharedPreference = new MySharedPreference(this);
		myProgressDialog = new MyProgressDialog(this);
		downloadManager=new BrowserDownloadManager(this);

		initScreenParams();
		// Listeners must exist before initUI, which hands them to the gallery, the list and the
		// seek bars; in the other order the views would get null.
		initListener();
		initUI();

		// uid must be read before the queries below, which look up the book detail per user.
		uid = LocalSetting.getInstance(BrowserActivity.this).UID;
		skey = LocalSetting.getInstance(BrowserActivity.this).skey;
		
		bookname = db.queryBookByBID(bid).name;
		bookDetailed = db.queryBookDetailed(bid, uid).detailed; // 缓存中获取当前book的detailed
		chapterDatas = ChapterData.parseJSONString(bookDetailed);	//将json转化为list

		AppConnect.getInstance(this).initAdInfo();
		// Runs last because it needs chapterDatas, both adapters and the chapter adapter to be
		// ready.
		initData(true, cid, pid);

	}	

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// Registered here and unregistered in onPause, so downloaded pages refresh the views only
		// while the activity is in the foreground.
		intentFilter.addAction("manku_browserdownload_ok");
		registerReceiver(myReceiver, intentFilter);
		// The pages onPause stopped are asked for again; pages already saved are skipped.
		if (pageDatas != null && downloadManager.isStop()) {
			for (PageData pageData : pageDatas) {
				downloadManager.addTask(new BrowserDownloadItem(bid, cid, String.valueOf(pageData.pid), pageData.size));
			}
		}
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(myReceiver);
		// The download pool is stopped whenever the reader leaves the foreground, and playing
		// music is paused with it.
		downloadManager.stop();	//关闭ThreadPool
		
		if (mediaPlayer!=null&&mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			// Frees the player's native resources; the field is not cleared afterwards.
			mediaPlayer.release();
		}
		
		ImageCache imageCache = ImageCache.getInstance(this);
		// Clears the image cache shared through ImageCache.getInstance, so decoded pages are not
		// kept after the reader closes.
		imageCache.clearCache();
	}

	/**
	 * 初始化数据
	 * 
	 * @param isAcending
	 *            列表数据添加顺序
	 * @param cid
	 *            需要显示的章ID
	 * @param pid
	 *            需要显示数据的页
	 */
	private void initData(boolean isAcending, String cid, String pid) {
		// add path of image to the list
		mImagePathList.clear();
		// The parameters shadow the fields; copying them makes cid and pid the values that
		// dealFinishEvent saves and that pageChange later overwrites.
		if (!this.cid.equals(cid))
			this.cid = cid;
		if (!this.pid.equals(pid))
			this.pid = pid;

		// 检查当前章所属文件夹是否存在
		String chapterPath = LocalSetting.downloadDir + File.separator + bid + File.separator + cid;
		// Each page is stored as a file named by its pid under downloadDir/bid/cid, so the folder
		// is made first with all missing parents. Example: book 7, chapter 3, page 12 gives
		// downloadDir/7/3/12.
		File chapterDir = new File(chapterPath);
		if(!chapterDir.exists()){
			chapterDir.mkdirs();
		}

		// Chapter ids are compared as numbers, so cid must parse as an int. If no entry matches,
		// pageDatas keeps the pages it had before.
		for (ChapterData itemData : chapterDatas) {
			if (itemData.cid == Integer.parseInt(cid)) {
				pageDatas = PageData.parseJSONString(itemData.pageDetailed);
				break;
			}
		}

	
		// The flag changes only the order in which downloads are queued; views always get the
		// paths in page order.
		if (isAcending) {
			Log.e(LAUCH, "顺序加载页面");
			
			for (int i = 0; i < pageDatas.size(); i++) {
				BrowserDownloadItem downloadTask = new BrowserDownloadItem(bid,cid,String.valueOf(pageDatas.get(i).pid),pageDatas.get(i).size);
				
				downloadManager.addTask(downloadTask);
				
				// Paths follow the order of pageDatas, so list index i is page i+1 when pages are
				// numbered from 1.
				mImagePathList.add(chapterPath + File.separator + String.valueOf(pageDatas.get(i).pid));
			}
		} else {
			Log.e(LAUCH, "倒序加载页面");
			
			// Download tasks are queued from the last page backwards, while the path list below
			// still goes first to last. For example, with 3 pages the tasks go 3, 2, 1 and the paths go
			// 1, 2, 3.
			for (int i = pageDatas.size(); i > 0; i--) {					
				BrowserDownloadItem downloadTask = new BrowserDownloadItem(bid,cid,String.valueOf(pageDatas.get(i-1).pid),pageDatas.get(i-1).size);				
				downloadManager.addTask(downloadTask);
								
				mImagePathList.add(chapterPath + File.separator + String.valueOf(pageDatas.get(pageDatas.size() - i).pid));
			}
		}

		// A requested page past the end becomes the last page. Example: 20 pages and pid "25"
		// gives "20". The marker "-1" is smaller than any size and passes through to the checks
		// below.
		if (mImagePathList.size() < Integer.parseInt(pid)) {
			pid = String.valueOf(mImagePathList.size());
		}

		// The gallery uses zero-based positions, so page "1" is position 0.
		if (isPortrait) {
			galleryLayout.setVisibility(View.VISIBLE);
			listviewLayout.setVisibility(View.GONE);
			galleryAdapter.setData(mImagePathList);

			// "-1" opens at the last page; its pid less one is the position, so a last pid of 18
			// selects position 17. The pid field keeps "-1" until pageChange replaces it.
			if (pid.equals("-1")) {
				gallery.setSelection(pageDatas.get(pageDatas.size()-1).pid-1);
			}else{
				gallery.setSelection(Integer.parseInt(pid) - 1);
			}
		} else {
			galleryLayout.setVisibility(View.GONE);
			listviewLayout.setVisibility(View.VISIBLE);
			listviewAdapter.setData(mImagePathList);

			if (pid.equals("-1")) {
				// List rows are shifted by the header count; with one header, page 5 is row 5.
				listview.setSelection(pageDatas.get(pageDatas.size()-1).pid-1 + listview.getHeaderViewsCount());
			}else{
				listview.setSelection(Integer.parseInt(pid) - 1 + listview.getHeaderViewsCount());
			}
		}

		// Gives the chapter menu the whole list and the current chapter id as an int; onItemClick
		// and the chapter moves read it back through getCurrentChapterId.
		chapterAdapter.setData(chapterDatas, Integer.parseInt(cid));
	}

	/**
	 * 初始化所有事件监听
	 */
	private void initListener() {
		change_light_seek_listener = new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress becomes a fraction with a floor of 0.2, so the screen never goes fully
				// dark. Example: progress 10 gives 0.1 and is raised to 0.2; progress 55 gives
				// 0.55.
				change_light_float = progress / (float) 100;
				if (change_light_float < 0.2f) {
					lp.screenBrightness = 0.2f;
				} else {
					lp.screenBrightness = change_light_float;
				}
				// Brightness set through window attributes applies to this window only, not to the
				// system setting.
				getWindow().setAttributes(lp);
			}
		};

		change_page_seek_listener = new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release, the percentage is turned into a page index and the bar snaps to that
				// page's own percentage. Example: 40 pages and progress 50 give 0.5*40-1 = 19,
				// page 20 is shown, and the bar is set to 20/40*100 = 50. Progress 1 gives 0.4-1 =
				// -0.6, which the int cast truncates to 0.
				int progress = seekBar.getProgress();
				int pos;
				if (isPortrait) {
					if (progress == 0) {
						pos = 0;
					} else {
						pos = (int) ((progress * 1.0 / 100) * galleryAdapter.getCount() - 1);
					}
					gallery.setSelection(pos);
					pos++;
					progress = (int) ((pos * 1.0) / galleryAdapter.getCount() * 100);
					seekBar.setProgress(progress);
				} else {
					if (progress == 0) {
						pos = 0;
					} else {
						pos = (int) ((progress * 1.0 / 100) * listviewAdapter.getCount() - 1);
					}
					// List rows are offset by the header views, as in initData.
					listview.setSelection(pos + listview.getHeaderViewsCount());
					pos++;
					progress = (int) ((pos * 1.0) / listviewAdapter.getCount() * 100);
					seekBar.setProgress(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		};

		// Shared: the list feeds it through rootListener and the gallery gets it through
		// setDetector.
		mGestureDetector = new GestureDetector(BrowserActivity.this,new MySimpleGesture());
		rootListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);

				// Returning false leaves the event to the list, so scrolling still works while
				// taps reach the detector.
				return false;
			}
		};
		// Called by both adapters with a zero-based position and the page count. Example: pos 4 of
		// 20 sets pid "5" and progress 25. Pages below 10 get a leading zero, so pos 4 shows as
		// "05".
		callback = new PageChangeCallback() {

			@Override
			public void pageChange(int pos, int total) {
				pid = String.valueOf(pos + 1);
				double readRatio = (pos + 1) * 1.0 / total;
				show_progress_seekbar.setProgress((int) (readRatio * 100));
				
				
				String	bookInfoFormat = getResources().getString(R.string.browser_bookinfo);
				String	bookInfoString; 
				if(pos<9){
					bookInfoString = String.format(bookInfoFormat,bookname,cid,"0"+String.valueOf(pos+1));
				}else{
					bookInfoString = String.format(bookInfoFormat,bookname,cid,String.valueOf(pos+1));
				}
					
				bookInfo.setText(bookInfoString);
			}
		};
		// The gallery edge events and the list edge events below end in the same two chapter
		// methods.
		chapterChangeCallBack = new ChapterChangeCallBack() {

			@Override
			public void nextChapter() {
				showNextChapter();
			}

			@Override
			public void lastChapter() {
				showLastChapter();
			}
		};
		lastChapterListener = new LastChapterListener() {

			@Override
			public void dealLastChapterData() {
				showLastChapter();
			}

		};
		nextChapterListener = new NextChapterListener() {

			@Override
			public void dealNextChapterData() {
				showNextChapter();
			}

		};
	}

	/**
	 * 初始化所有UI
	 */
	private void initUI() {
		galleryLayout = (FrameLayout) findViewById(R.id.gallery_layout);
		gallery = (PicGallery) findViewById(R.id.pic_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// The gallery gets the gesture detector directly; the list gets it through rootListener.
		gallery.setDetector(mGestureDetector);
		gallery.setChapterChangeCallBack(chapterChangeCallBack);
		// Both adapters report page changes to the same callback, so pid stays current in either
		// mode.
		galleryAdapter = new GalleryAdapter(this, callback);
		gallery.setAdapter(galleryAdapter);

		listviewLayout = (FrameLayout) findViewById(R.id.listview_layout);
		listview = (BrowserListView) findViewById(R.id.listview);
		listviewAdapter = new ImageViewAdapter(this, callback);
		listview.setAdapter(listviewAdapter);
		listview.setOnTouchListener(rootListener);
		listview.setLastChapterListener(lastChapterListener);
		listview.setNextChapterListener(nextChapterListener);
		
		// 阅读 菜单面板
		panel = (RelativeLayout) findViewById(R.id.panel);

		// 阅读进度条
		show_progress_seekbar = (SeekBar) findViewById(R.id.show_progress_seekbar);
		// The bar is a percentage from 0 to 100, not a page number.
		show_progress_seekbar.setMax(100);
		show_progress_seekbar.setProgress(0);
		show_progress_seekbar.setOnSeekBarChangeListener(change_page_seek_listener);
		// 书籍及阅读点
		bookInfo = (TextView) findViewById(R.id.browser_booktag);

		chapterListView = (ListView) findViewById(R.id.browser_chapterlist);
		chapterAdapter = new BrowserChapterAdapter(this);
		chapterListView.setAdapter(chapterAdapter);
		chapterListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 切换到其他章节时，检查阅读权限
				if (chapterAdapter.getItem(position).cid != chapterAdapter.getCurrentChapterId() && checkPowerForBook(position)) {
					
					initData(true, String.valueOf(chapterAdapter.getItem(position).cid), "1");
				}
				chapterListView.setVisibility(View.GONE);
			}
		});

		// 改变亮度父布局
		change_light_ll = (RelativeLayout) findViewById(R.id.change_light_ll);
		// 亮度进度条
		change_light_seekbar = (SeekBar) findViewById(R.id.change_light_seekbar);
		change_light_seekbar.setMax(100);
		change_light_seekbar.setOnSeekBarChangeListener(change_light_seek_listener);

		show_cut_pic_ll = (LinearLayout) findViewById(R.id.show_cut_pic_ll);
		mCaptureView = (CaptureView) findViewById(R.id.capture);

		btnCrop = (Button) findViewById(R.id.btn_crop);
		btnCrop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The crop is taken from the layout now visible, saved as a PNG, and its path is
				// passed to the share screen, whose result returns under REQUESTCODE_SIA.
				Bitmap bitmap = cropImage();

				String picPath = bitmapToFile(bitmap);

				// 打开分享页面
				Intent intent = ShareImgActivity.createIntent();
				intent.putExtra("imgUrl", picPath);
				intent.putExtra("bid", bid);
				startActivityForResult(intent, REQUESTCODE_SIA);
			}
		});
		BtnCancel = (Button) findViewById(R.id.btn_crop_cancel);
		BtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show_cut_pic_ll.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 关闭阅读面板按钮功能
	 * 
	 * @param view
	 */
	public void close_panel_listener(View view) {
		// Does the same as Back: the read point is saved and the activity finishes.
		dealFinishEvent();
	}

	/**
	 * 显示切换章节
	 * 
	 * @param view
	 */
	public void show_select_chapter(View view) {
		if (chapterListView.getVisibility() == View.GONE) {
			chapterListView.setVisibility(View.VISIBLE);
		} else {
			chapterListView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示切换横/竖版
	 * 
	 * @param view
	 */
	public void show_change_page_direction_listener(View view) {
		// The cache is cleared and the other view is shown at the current pid. isPortrait is
		// flipped only at the end, so each branch tests the mode being left. The icon shows the
		// mode the next tap will switch to.
		ImageView imageView = (ImageView) view.findViewById(R.id.change_screen_orientation);
		ImageCache imageCache = ImageCache.getInstance(this);
		imageCache.clearCache();
		if (isPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			initScreenParams();
			galleryLayout.setVisibility(View.GONE);
			listviewLayout.setVisibility(View.VISIBLE);

			listviewAdapter.setData(mImagePathList);
			// pid is one-based and kept current by pageChange, so page 5 is row 4 plus the header
			// count.
			listview.setSelection(Integer.parseInt(pid) - 1 + listview.getHeaderViewsCount());

			imageView.setImageResource(R.drawable.browser_panel_portrait);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			initScreenParams();
			galleryLayout.setVisibility(View.VISIBLE);
			listviewLayout.setVisibility(View.GONE);

			galleryAdapter.setData(mImagePathList);
			gallery.setSelection(Integer.parseInt(pid) - 1);
			imageView.setImageResource(R.drawable.browser_panel_landspace);
		}
		// Flipped after both views are set up, so the tap zones and the crop source follow the new
		// mode from here on.
		isPortrait = !isPortrait;
		change_light_ll.setVisibility(View.GONE);
		chapterListView.setVisibility(View.GONE);
	}

	/**
	 * 显示切换光线
	 * 
	 * @param view
	 */
	public void show_change_light_btn_listener(View view) {
		if (change_light_ll.getVisibility() == View.VISIBLE) {
			change_light_ll.setVisibility(View.GONE);
		} else {
			change_light_ll.setVisibility(View.VISIBLE);
		}
		chapterListView.setVisibility(View.GONE);
	}


	public void show_music_listener(View view) {
		ImageView iconView = (ImageView) view.findViewById(R.id.show_music);
		
		// The first tap makes a looping player from the raw resource and starts it; later taps
		// switch between start and pause. The icon shows the action the next tap will take.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();			
			mediaPlayer = MediaPlayer.create(this, R.raw.qianqian);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();	
			iconView.setImageResource(R.drawable.browser_panel_music_off);
		} else if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			iconView.setImageResource(R.drawable.browser_panel_music_off);
		} else {
			mediaPlayer.pause();
			iconView.setImageResource(R.drawable.browser_panel_music_on);
		}
		change_light_ll.setVisibility(View.GONE);
		chapterListView.setVisibility(View.GONE);
	}

	/**
	 * 切换显示裁剪模式
	 * 
	 * @param view
	 */
	public void show_cut_pic_listener(View view) {
		// Hides the menu panel and shows the crop overlay; the cancel button or a share result
		// hides the overlay again.
		panel.setVisibility(View.GONE);
		show_cut_pic_ll.setVisibility(View.VISIBLE);
		change_light_ll.setVisibility(View.GONE);
		chapterListView.setVisibility(View.GONE);
	}

	/**
	 * 收藏本书
	 * 
	 * @param view
	 */
	public void collect_book_listener(View view) {
		change_light_ll.setVisibility(View.GONE);
		MySharedPreference mySharedPreference = new MySharedPreference(this);
		// A bid is saved only if it is not yet found in the stored collection, so each tap gives
		// one of the two toasts.
		if (mySharedPreference.getMyCollectBid().contains(bid)) {
			LXToast.makeText(this, "已收藏过", Toast.LENGTH_SHORT).show();
		} else {
			mySharedPreference.saveMyCollectBid(bid);
			LXToast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
		}
		change_light_ll.setVisibility(View.GONE);
		chapterListView.setVisibility(View.GONE);
	}

	/**
	 * 根据指定区域，截取bitmap
	 * 
	 * @return
	 */
	private Bitmap cropImage() {
		// The capture rect is read in the coordinates of the visible layout. The region is copied
		// out of the drawing cache before the cache is destroyed. Bitmap.createBitmap throws if
		// the rect reaches outside the cached bitmap.
		Rect frame = mCaptureView.getCaptureRect();
		View drawView;
		if (isPortrait) {
			drawView = galleryLayout;
		} else {
			drawView = listviewLayout;
		}
		drawView.setDrawingCacheEnabled(true); // 开启图片缓存
		drawView.buildDrawingCache(); // 构建图片缓存
		Bitmap bitmap = drawView.getDrawingCache();
		// Width and height come from the rect edges; a rect of (10, 20, 210, 320) gives a 200 by
		// 300 crop.
		Bitmap cropBitmap = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.right - frame.left, frame.bottom - frame.top);
		drawView.destroyDrawingCache();
		return cropBitmap;
	}

	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 将指定的bitmap图片保存在文件中。
	 * 
	 * @param bitmap
	 * @return 保存失败时返回null
	 */
	private String bitmapToFile(Bitmap bitmap) {
		String picPath = null;
		try {
			File file_dir = new File(LocalSetting.shareDir);
			if (!file_dir.exists()) {
				// mkdir creates only the last folder, so the parent of shareDir must already
				// exist.
				file_dir.mkdir();
			}
			// The file is named by the current time in milliseconds with a .png suffix.
			picPath = LocalSetting.shareDir + File.separator + String.valueOf(System.currentTimeMillis()) + ".png";
			File file = new File(picPath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			// The bitmap is recycled only after a write that succeeds and must not be used
			// afterwards; on any exception the path becomes null.
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			picPath = null;
		}
		return picPath;
	}

	/**
	 * 用于适配横竖版布局的布局参数
	 */
	private void initScreenParams() {
		// The default display reports its size for the current rotation, so these values swap when
		// the device turns.
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * 转屏由本Activity自己处理：屏幕转过之后再读宽高，列表随新宽度重排时按它定行宽
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Read again after the rotation, because MySimpleGesture uses screenWidth for its tap
		// zones.
		initScreenParams();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 列表已按竖屏大小排过，会在变宽时保住旧的首行；重设后转屏时所看的页（画廊选中页）在顶上
			listview.setAdapter(listviewAdapter);
			listview.setSelection(gallery.getSelectedItemPosition() + listview.getHeaderViewsCount());
		}
	}

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the read point and calls finish before the event goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dealFinishEvent();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 将当前章和页面信息添加到缓存中
	 */
	private void dealFinishEvent() {
		// Records the book, chapter and one-based page now shown, with the time formatted for the
		// default locale; the record is stored per uid. Result code 1 returns cid and pid as
		// extras.
		ReadData readData = new ReadData();
		readData.bid = bid;
		readData.cid = cid;
	    readData.pid = pid;
		Date now=new Date();
		DateFormat df=DateFormat.getDateTimeInstance(); //获取日期和时间
		readData.updateTime=df.format(now);
		

		Log.e(TAG, "readInfo---->bid:" + readData.bid + "--cid:" + readData.cid + "--pid:" + readData.pid + "--time:" + readData.updateTime);

		db.replaceRead(readData,uid);
		
		
		Intent backIntent = new Intent();
		backIntent.putExtra("cid", readData.cid);
		backIntent.putExtra("pid", readData.pid);
		setResult(1, backIntent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent backIntent) {

		// Share results: 1 cancelled, 2 succeeded, 3 failed; the crop overlay is hidden whatever
		// the code. Points are asked for only when uid is not "0", the value checkPowerForBook
		// treats as not logged in.
		if (requestCode == REQUESTCODE_SIA) {
			switch (resultCode) {
			case 1:
				LXToast.makeText(this, "分享被取消...", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				LXToast.makeText(this, "分享成功...", Toast.LENGTH_SHORT).show();
				// 获得漫豆
				if (!uid.equals("0")) {
					Bundle mBundle = getIntent().getExtras();
					String bid = mBundle.getString("bid");
					NetworkAgent.getInstance(BrowserActivity.this).sharePointsAPI(uid, skey,bid, mHandler);
					myProgressDialog.showWithMessage("分享获得漫豆，请稍候！～");
				}
				break;
			case 3:
				LXToast.makeText(this, "分享错误...", Toast.LENGTH_SHORT).show();
				break;
			}
			show_cut_pic_ll.setVisibility(View.GONE);
		}

		// 当没有购买成功时，提示重新购买
		if (requestCode == REQUESTCODE_PURCHASE && resultCode == 0) {
			LXToast.makeText(BrowserActivity.this, "书籍购买失败，请重新操作", Toast.LENGTH_SHORT).show();
		}
		// 当成功返回时，更新book信息
		if (requestCode == REQUESTCODE_PURCHASE && resultCode == 1) {
			bookDetailed = db.queryBookDetailed(bid,uid).detailed;
			chapterDatas = ChapterData.parseJSONString(bookDetailed);
		}
		// 当成功返回时,更新chapterAdapter数据
		if (requestCode == REQUESTCODE_PURCHASE && resultCode == 2) {
			bookDetailed = db.queryBookDetailed(bid,uid).detailed;
			chapterDatas = ChapterData.parseJSONString(bookDetailed);
			chapterAdapter.updateChapterDatas(chapterDatas); // 更新ChapterAdapter的数据

			String backCid = backIntent.getStringExtra("cid");
			// The purchase screen returns the bought chapter id, and that chapter is opened. An id
			// lower than the current one means the user was moving backwards, so it opens at its
			// last page; otherwise at its first.
			if (Integer.parseInt(cid) > Integer.parseInt(backCid)) {
				initData(false, backCid, "-1");
			} else {
				initData(true, backCid, "1");
			}
		}

		// 刷新数据。 当从登录登出界面中成功返回时，进行采取的操作
		if (requestCode == REQUESTCODE_LOGIN && resultCode == 1) {
			myProgressDialog.showWithMessage("正在更新数据。。。");
			// 获取用户ID。分享时添加用户ID
			uid = LocalSetting.getInstance(this).UID;
			skey = LocalSetting.getInstance(this).skey;
			NetworkAgent.getInstance(this).bookDetailAPI(uid, skey, bid, mHandler);
		}
		
		//直接阅读
		if(requestCode == REQUESTCODE_AD&&resultCode== RESULT_OK){
			initData(false, cid, "-1");
		}
		//通过广告页面加载
		if(requestCode == REQUESTCODE_AD&&resultCode== 1){
			initData(false, cid, "1");
		}
	}

	/**
	 * 判断是否需要展示广告，当前始终不展示
	 * 
	 * @param pos
	 *            页计数（从0开始）
	 * @return
	 */
	private boolean isDisplayAd(int pos,int state) {
		// Returns false for every input, so in showLastChapter and showNextChapter the permission
		// check always runs.
		return false;
	}

	/**
	 * 检查是否需要购买，判断权限阅读 <li>是否登录 <li>是否购买 <li>跳转购买界面
	 * */
	private boolean checkPowerForBook(int position) {
		// Free chapters return true. For a paid chapter, a user with uid "0" gets the login
		// dialog; a purchased chapter returns true; otherwise the purchase screen opens with from
		// "auto" or "read", depending on the auto-buy setting. Each path that starts another
		// screen returns false.
		boolean isRead = true;
		if (!chapterAdapter.getItem(position).isFree) {
			if (uid.equals("0")) {
				Intent intent = MyDialog.creatIntent();
				if (isPortrait) {
					intent.putExtra("orientation", true);
				} else {
					intent.putExtra("orientation", false);
				}
				startActivityForResult(intent, REQUESTCODE_LOGIN);
			} else {
				if (chapterAdapter.getItem(position).isPurchased) {
					return isRead;
				}

				if (mySharedPreference.getAutoBuyState()) {
					Intent intent = PurchaseActicity.createIntent();
					intent.putExtra("type", "1");
					intent.putExtra("from", "auto");
					intent.putExtra("bid", bid);
					intent.putExtra("cname", chapterAdapter.getItem(position).name);
					intent.putExtra("cid", String.valueOf(chapterAdapter.getItem(position).cid));
					if (isPortrait) {
						intent.putExtra("orientation", true);
					} else {
						intent.putExtra("orientation", false);
					}
					startActivityForResult(intent, REQUESTCODE_PURCHASE);

				} else {
					Intent intent = PurchaseActicity.createIntent();
					intent.putExtra("type", "1");
					intent.putExtra("from", "read");
					intent.putExtra("bid", bid);
					intent.putExtra("cname", chapterAdapter.getItem(position).name);
					intent.putExtra("cid", String.valueOf(chapterAdapter.getItem(position).cid));
					if (isPortrait) {
						intent.putExtra("orientation", true);
					} else {
						intent.putExtra("orientation", false);
					}
					startActivityForResult(intent, REQUESTCODE_PURCHASE);
				}
			}
			return false;
		}
		return isRead;
	}

	/**
	 * 前翻一章内容
	 */
	private void showLastChapter() {
		// Chapter id n is taken to sit at adapter index n-1, so the chapter before it is index
		// n-2. Example: cid 5 gives position 4 and checks item 3, which opens at its last page
		// with downloads queued from the end.
		int currentCid = chapterAdapter.getCurrentChapterId();
		int position = currentCid - 1;
		if (currentCid < 2) {
			LXToast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
		} else {
			// 检查是否展示广告，并检测阅读权限
			if (position - 1 > -1&&!isDisplayAd(position-1,-1)&&checkPowerForBook(position - 1)) {
				
				initData(false, String.valueOf(chapterAdapter.getItem(position - 1).cid), "-1");
			}
		}

	}

	/**
	 * 后翻一章内容
	 */
	private void showNextChapter() {
		int currentCid = chapterAdapter.getCurrentChapterId();
		int position = currentCid - 1;
		// The last chapter is reached when cid is at least the count. Example: with 10 chapters,
		// cid 10 shows the toast, and cid 9 gives position 8 and opens item 9 at page 1.
		if (currentCid > chapterAdapter.getCount() - 1) {
			LXToast.makeText(this, "已经是最后一页", Toast.LENGTH_SHORT).show();
			isDisplayAd(-1, 0);
		} else {
			// 检查是否展示广告，并检测阅读权限
			if (!isDisplayAd(position + 1,1)&&checkPowerForBook(position + 1)) {
				initData(true, String.valueOf(chapterAdapter.getItem(position + 1).cid), "1");
			}
		}
	}

	/**
	 * In portrait, a tap in the left third turns back a page and a tap in the right third turns
	 * forward. A tap in the middle, or any tap in landscape, toggles the menu panel, and hiding
	 * the panel also hides the brightness bar and the chapter menu. Example: a width of 720 gives
	 * a span of 240; x 100 goes back, x 600 goes forward, and x 240 or 300 toggles the panel.
	 */
	private class MySimpleGesture extends SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int x = (int) e.getX();
			int span = screenWidth / 3;
			if (isPortrait && x > 0 && x < span) {
				gallery.dealLastPage();
			} else if (isPortrait && span * 2 < x && x < screenWidth) {
				gallery.dealNextPage();
			} else {
				if (panel.getVisibility() == View.GONE) {
					panel.setVisibility(View.VISIBLE);
				} else {
					panel.setVisibility(View.GONE);
					change_light_ll.setVisibility(View.GONE);
					chapterListView.setVisibility(View.GONE);
				}
			}
			return true;
		}
	}

	/**
	 * Created in initListener before initUI hands it to the gallery.
	 */
	private GestureDetector mGestureDetector; // 手势监听器

	/**
	 * Created in onCreate; shown before network requests and closed by mHandler.
	 */
	private MyProgressDialog myProgressDialog; // 自定义【等待中】，有文字提示的对话框

	/**
	 * Both are assigned in initListener and attached to the seek bars in initUI.
	 */
	private SeekBar.OnSeekBarChangeListener change_page_seek_listener = null;
	private SeekBar.OnSeekBarChangeListener change_light_seek_listener = null;

	BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The page id is read only for the log. Only the visible adapter is refreshed, so
			// newly saved page files get loaded into it.
			String pageId = intent.getExtras().getString("fileId");
			Log.v("tag", "--------" + pageId + "has download--------");
			if (isPortrait) {
				galleryAdapter.refreshData();
			} else {
				listviewAdapter.refreshData();
			}
		}
	};

}
