/*
 * Shows the user's bag as one grid with three tabs: collected books, purchased books and books
 * being read. updateData rebuilds all three lists of string maps on each call, pulling collected
 * book ids from shared preferences and purchases and reading records from the database for the
 * current user, then rebinds whichever list sourceFlag selects. sourceFlag and the adapter's
 * delete flag are shared by the tab listeners, the item click handlers and updateData. The
 * listeners must be built before initUI attaches them to the buttons.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.adapter.MybagGridViewAdapter;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.ReadData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each map uses the keys "avatar", "bid" and "name"; reading maps also carry "content" and "time"
 * for the adapter.
 */
public class MyBagView extends LinearLayout {

	private Context mContext = null;
	private TextView dataContent;

	private GridView gridView;
	private MybagGridViewAdapter adapter;
	private Button myCollectBtn;
	private Button myBuyBtn;
	private Button myReadBtn;
	private int sourceFlag = 1; // 1, 我的收藏 2，我的购买 3, 继续阅读
	private MySharedPreference mySharedPreference;
	/**
	 * Holds the purchase query result from the latest updateData; myBuyMapDatas is derived from
	 * it.
	 */
	private ArrayList<BookData> myBuyDatas = new ArrayList<BookData>();
	private ArrayList<HashMap<String, String>> myCollectMapDatas = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> myBuyMapDatas = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> myReadMapDatas = new ArrayList<HashMap<String, String>>();
	private ManKuDatabase db;
	private AsyncImageLoader asyncImageLoader;

	/**
	 * The listeners are created before initUI because initUI registers them on the buttons; with
	 * the order swapped the buttons would get null listeners.
	 */
	public MyBagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_mybag, this, true);

		mySharedPreference = new MySharedPreference(mContext);
		db = ManKuDatabase.getInstance(mContext);
		initListener();
		initUI();

	}

	private View.OnClickListener myCollectListener = null;
	private View.OnClickListener myBuyListener = null;
	private View.OnClickListener myReadListener = null;

	/**
	 * The three tab listeners follow one pattern: highlight their own tab, reload every list,
	 * leave delete mode, bind their list and set sourceFlag. An empty list hides the grid and
	 * shows that tab's hint text instead.
	 */
	private void initListener() {
		myCollectListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myCollectBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_selected_bg));
				myBuyBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_unselected_bg));
				myReadBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_unselected_bg));
				// updateData binds the list of the previous sourceFlag, so the next setData is
				// needed to switch to this tab's list.
				updateData(asyncImageLoader);
				adapter.setDelFlag(false);
				adapter.setData(myCollectMapDatas, asyncImageLoader);
				sourceFlag = 1;
				if (myCollectMapDatas.size() == 0) {
					gridView.setVisibility(View.GONE);
					dataContent.setVisibility(View.VISIBLE);
					dataContent
							.setText(R.string.mybag_mycollect_content);
				} else {
					gridView.setVisibility(View.VISIBLE);
					dataContent.setVisibility(View.GONE);
				}
			}
		};
		myBuyListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myCollectBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_unselected_bg));
				myBuyBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_selected_bg));
				myReadBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_unselected_bg));
				updateData(asyncImageLoader);
				adapter.setDelFlag(false);
				adapter.setData(myBuyMapDatas, asyncImageLoader);
				sourceFlag = 2;
				if (myBuyMapDatas.size() == 0) {
					gridView.setVisibility(View.GONE);
					dataContent.setVisibility(View.VISIBLE);
					dataContent.setText(R.string.mybag_mybuy_content);
				} else {
					gridView.setVisibility(View.VISIBLE);
					dataContent.setVisibility(View.GONE);
				}
			}
		};
		myReadListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myCollectBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_unselected_bg));
				myBuyBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_unselected_bg));
				myReadBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.mybag_tab_selected_bg));
				updateData(asyncImageLoader);
				adapter.setDelFlag(false);
				adapter.setData(myReadMapDatas, asyncImageLoader);
				sourceFlag = 3;
				if (myReadMapDatas.size() == 0) {
					gridView.setVisibility(View.GONE);
					dataContent.setVisibility(View.VISIBLE);
					dataContent.setText(R.string.mybag_myread_content);
				} else {
					gridView.setVisibility(View.VISIBLE);
					dataContent.setVisibility(View.GONE);
				}
			}
		};

	}

	/**
	 * Binds the grid to the collection list first, matching the initial sourceFlag of 1.
	 */
	private void initUI() {
		dataContent = (TextView) findViewById(R.id.mybag_content_text);
		myCollectBtn = (Button) findViewById(R.id.mybag_mycollect_btn);
		myCollectBtn.setOnClickListener(myCollectListener);
		myBuyBtn = (Button) findViewById(R.id.mybag_mybuy_btn);
		myBuyBtn.setOnClickListener(myBuyListener);
		myReadBtn = (Button) findViewById(R.id.mybag_myread_btn);
		myReadBtn.setOnClickListener(myReadListener);
		Log.e("grideview", (gridView == null) + "");
		gridView = (GridView) findViewById(R.id.mybag_data_gridview);
		Log.e("grideview", (gridView == null) + "");
		adapter = new MybagGridViewAdapter(mContext, gridView);

		adapter.setData(myCollectMapDatas, asyncImageLoader);
		gridView.setAdapter(adapter);
		// A click while delete mode is on only leaves delete mode; otherwise sourceFlag picks
		// which list the position indexes, and that entry's bid opens the detail screen.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent bookDetailedIntent = BookDetailedActivity.createIntent();
				if (adapter.getDelFlag()) {
					adapter.setDelFlag(false);
				} else {
					if (sourceFlag == 1) { // handle for my collection
						bookDetailedIntent.putExtra("bid",
								myCollectMapDatas.get(position).get("bid"));
					} else if (sourceFlag == 2) { // handle for my buy
						bookDetailedIntent.putExtra("bid", myBuyMapDatas.get(
								position).get("bid"));
					} else if (sourceFlag == 3) { // handle for my read
						bookDetailedIntent.putExtra("bid", myReadMapDatas
								.get(position).get("bid"));
					}
					mContext.startActivity(bookDetailedIntent);
				}

			}
		});
		// Returning true consumes the long press. Delete mode is switched on for the collection
		// and reading tabs only, never for purchases.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (sourceFlag != 2)
					adapter.setDelFlag(true);
				return true;
			}
		});
		// The loader field has not been assigned yet at construction, so null is passed here until
		// a caller supplies one.
		updateData(asyncImageLoader);
		if (myCollectMapDatas.size() == 0) {
			Log.e("myCollectMapDatas", "0");
			gridView.setVisibility(View.GONE);
			dataContent.setVisibility(View.VISIBLE);
			dataContent.setText(R.string.mybag_mycollect_content);
		} else {
			dataContent.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			adapter.setData(myCollectMapDatas, asyncImageLoader);
		}
	}

	/**
	 * Stores the loader for later tab switches and rebuilds all three lists in place, so the
	 * adapter keeps the same list objects.
	 */
	public void updateData(AsyncImageLoader asyncImageLoader) {
		this.asyncImageLoader = asyncImageLoader;
		// collect update
		myCollectMapDatas.clear();
		// The preference holds comma-separated bids. Empty pieces are skipped: "12,,34" splits
		// into "12", "" and "34" and yields two entries, and trailing empty pieces are dropped by
		// split itself.
		String[] strs = mySharedPreference.getMyCollectBid().split(",");
		for (int i = 0; i < strs.length; i++) {
			if (!strs[i].equals("")) {
				HashMap<String, String> map = new HashMap<String, String>();
				// The book is looked up once for its avatar and once for its bid, giving two
				// database queries per collected id.
				map.put("avatar", db.queryBookByBID(strs[i]).avatar);
				map.put("bid", db.queryBookByBID(strs[i]).bid);
				map.put("name", "none");
				myCollectMapDatas.add(map);
			}
		}
		// buy update
		myBuyMapDatas.clear();
		myBuyDatas = db
				.queryAllPurchase(LocalSetting.getInstance(mContext).UID);
		for (BookData book : myBuyDatas) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("avatar", book.avatar);
			map.put("bid", book.bid);
			map.put("name", "none");
			myBuyMapDatas.add(map);
		}
		// I read update
		myReadMapDatas.clear();
		// Unlike purchases, reading records hold only a bid, so each book's avatar, name and bid
		// are fetched with separate lookups.
		ArrayList<ReadData> readdatas = db.queryAllRead(LocalSetting
				.getInstance(mContext).UID);
		for (ReadData readData : readdatas) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("avatar", db.queryBookByBID(readData.bid).avatar);
			map.put("name", db.queryBookByBID(readData.bid).name);
			map.put("bid", db.queryBookByBID(readData.bid).bid);
			// Builds the progress label from the chapter (cid) and section (pid) numbers of the
			// record.
			map.put("content", "第" + readData.cid + "章" + readData.pid + "节");
			map.put("time", Utils.dataToString(readData.updateTime));
			myReadMapDatas.add(map);
		}
		// Rebinds the adapter to the current tab's list; a sourceFlag outside 1 to 3 leaves the
		// adapter unchanged.
		switch (sourceFlag) {
		case 1:
			adapter.setData(myCollectMapDatas, asyncImageLoader);
			break;
		case 2:
			adapter.setData(myBuyMapDatas, asyncImageLoader);
			break;
		case 3:
			adapter.setData(myReadMapDatas, asyncImageLoader);
			break;
		}
		// A refresh always ends delete mode.
		if (adapter.getDelFlag()) {
			adapter.setDelFlag(false);
		}
	}
}
