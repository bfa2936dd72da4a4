/*
 * Builds the recommendation page: a strip of post images above a grid of books. initData shows
 * cached posts from shared preferences and cached books from the database first, then requests
 * fresh data from the network. The handler replaces both caches on success and redraws through
 * refreshData. When the request fails and no cached posts existed, it finishes the hosting
 * activity. showPost rebuilds the image strip and loads each picture asynchronously, matching
 * views to finished downloads by URL tag.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.activity.HomeActivity;
import com.talrivan.manku.adapter.RecommendGridViewAdapter;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.data.Post;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;

import java.util.ArrayList;

/*
 * Recommend view
 */
public class RecommendView extends LinearLayout {

	private Context mContext = null;
	private LXAdView postView;
	private String postId = "";
	private GridView booksGridView = null;
	private RecommendGridViewAdapter bookAdapter = null;
	private LinearLayout post_view_ll;
	private MySharedPreference sharePreference;
	public AsyncImageLoader asyncImageLoader;
	private MyProgressDialog progressDialog;
	private ArrayList<BookData> bookDatas;
	private ManKuDatabase db;
	/**
	 * Set once cached posts have been shown; it decides whether a failed request closes the
	 * screen.
	 */
	private boolean existCacheData = false;
	private double postScale = 0; // 广告视图的高宽比

	public RecommendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_recommend, this,
				true);
		db = ManKuDatabase.getInstance(mContext);
		sharePreference = new MySharedPreference(mContext);
		progressDialog = new MyProgressDialog(mContext);
		// For example a width of 720 pixels gives a post view height of 720 × 500 / 960 = 375.
		postScale = 500.0 / 960;
		initUI();
	}

	/**
	 * Two placeholder images fill the strip until showPost replaces them with the real posts.
	 */
	private void initUI() {
		post_view_ll = (LinearLayout) findViewById(R.id.ad_img_layout);
		post_view_ll.removeAllViews();
		ImageView imgView = new ImageView(mContext);
		imgView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imgView.setBackgroundResource(R.drawable.pic_default);
		post_view_ll.addView(imgView);

		ImageView imgView1 = new ImageView(mContext);
		imgView1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imgView1.setBackgroundResource(R.drawable.pic_default);
		post_view_ll.addView(imgView1);

		postView = (LXAdView) findViewById(R.id.recommend_postview);
		int w_width = LocalSetting.getInstance(mContext).w_width;
		postView.setLayoutParams(new LinearLayout.LayoutParams(w_width,
				(int) (w_width * postScale)));
		booksGridView = (GridView) findViewById(R.id.recommend_gridview);

		bookAdapter = new RecommendGridViewAdapter(mContext, booksGridView);
		booksGridView.setAdapter(bookAdapter);
		// Positions index bookDatas, which initData and the network handler assign, so the grid
		// and the list have to stay in step.
		booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Intent intent = BookDetailedActivity.createIntent();
				intent.putExtra("bid", bookDatas.get(pos).bid);
				mContext.startActivity(intent);
			}
		});

	}

	/**
	 * The order matters: cached content appears at once, and the network reply arrives later
	 * through handler on the main thread.
	 */
	public void initData(AsyncImageLoader asyncImageLoader) {
		this.asyncImageLoader = asyncImageLoader;
		// 如果有缓存数据，则优先使用缓存数据
		if (!sharePreference.getPostInfo().equals("")) {
			ArrayList<Post> cachedPosts = Post.parseStringToPosts(sharePreference
					.getPostInfo());
			showPost(cachedPosts);
			existCacheData = true;
		}
		// 数据库中是否有存储缓存
		bookDatas = db.queryAllBooks();
		if (bookDatas != null && bookDatas.size() > 0) {
			bookAdapter.setData(bookDatas, asyncImageLoader);
		}
		// 请求推荐页面数据
		NetworkAgent.getInstance(mContext).recommendAPI(handler);
		progressDialog.showWithMessage("请求推荐页面数据...");

	}

	/**
	 * The dialog is dismissed on every reply. Only a GET_DATA_SUCCESS message whose code passes
	 * the "1000" check updates the caches.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			String response = msg.getData().getString("response");
			if (msg.what == MessageData.GET_DATA_SUCCESS) {
				if (Utils.judgeCodeValid(response, "1000",
						mContext)) {
					String postString = Post.getPostInfo(response);
					// The whole response is stored, and the next initData parses it as post info.
					sharePreference.savePostInfo(response);
					ArrayList<Post> posts = Post.parseStringToPosts(postString);
					bookDatas = BookData.parseBookDatasFromJSON(response);
					// 更新数据库数据
					db.replaceAllBooks(bookDatas);
					refreshData(posts, bookDatas);
				} else {
					// Without cached data nothing is on screen, so the user is told and the
					// hosting activity, cast to HomeActivity, is finished.
					if (!existCacheData) {
						LXToast.makeText(mContext, "数据更新失败！",
								Toast.LENGTH_SHORT).show();
						((HomeActivity) mContext).finish();
					}
				}
			} else if (msg.what == MessageData.GET_DATA_FAIL) {
				if (!existCacheData) {
					LXToast.makeText(mContext, "网络异常!", Toast.LENGTH_SHORT)
							.show();
					((HomeActivity) mContext).finish();
				}
			}
		}
	};

	private void refreshData(ArrayList<Post> posts,
			ArrayList<BookData> bookDatas) {
		bookAdapter.setData(bookDatas, asyncImageLoader);
		showPost(posts);
	}

	// ************* AD View ************************//
	// 显示推荐图片

	public void showPost(final ArrayList<Post> posts) {
		post_view_ll.removeAllViews();
		for (int i = 0; i < posts.size(); i++) {
			ImageView img = new ImageView(mContext);
			img.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			// The avatar URL is the tag, so the callback can find this view by URL. If the strip
			// was rebuilt in the meantime the lookup returns null and the image is dropped.
			img.setTag(posts.get(i).avatar);
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					posts.get(i).avatar, new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) post_view_ll
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag
										.setBackgroundDrawable(imageDrawable);
							}
						}
					});
			if (cachedImage == null) {
				img.setBackgroundResource(R.drawable.pic_default);
			} else {
				img.setBackgroundDrawable(cachedImage);
			}

			// postId is reassigned in the click handler before use, so this value only holds the
			// last post's bid until a click.
			postId = posts.get(i).bid;
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resolves the bid by matching the clicked view's avatar tag against the
					// posts; when several posts share an avatar, the last match wins.
					String avatar = (String) v.getTag();
					for (int j = 0; j < posts.size(); j++) {
						if (posts.get(j).avatar.equals(avatar)) {
							postId = posts.get(j).bid;
						}
					}
					Intent intent = BookDetailedActivity.createIntent();
					intent.putExtra("bid", postId);
					mContext.startActivity(intent);
				}
			});
			post_view_ll.addView(img);
		}
	}

	/**
	 * startPostAutoPlay and stopPostAutoPlay only pass the call on to postView.
	 */
	public void startPostAutoPlay() {
		postView.startAutoPlay();
	}

	public void stopPostAutoPlay() {
		postView.stopTimer();

	}
}
