/*
 * Runs a book search from the intent's "keywords" and "category" extras and shows the results in a
 * grid with two tabs. initData starts the network request with handler as the callback and shows a
 * progress dialog. handleMessage dismisses the dialog, parses the response into newestData, builds
 * hotData as a copy sorted by hot, and calls refreshUI. The tab listeners swap which list the
 * adapter shows and record that choice in sourceFlag, which the grid's item click uses to pick the
 * book id at the tapped position.
 */
package com.talrivan.manku.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.adapter.MySearchGridViewAdapter;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultActivity extends BaseActivity{
	private static final String LAUCH = "com.talrivan.manku.SearchResultActivity";
	
	private ImageView returnBtn = null;
	private GridView gridView = null;
	private MySearchGridViewAdapter adapter = null;
	private LinearLayout categoryLL = null;
	private Button newestBtn = null;
	private Button hotBtn = null;
	
	private MyProgressDialog progressDialog;
	private TextView num_content = null;
	private TextView notfind_content = null;
	private TextView title = null;
	private Bundle bundle = null;
	
	private AsyncImageLoader asyncImageLoader;
	
	private ArrayList<BookData> newestData = new ArrayList<BookData>();
	private ArrayList<BookData> hotData = new ArrayList<BookData>();
	/**
	 * 1 means the grid shows newestData and 2 means hotData; the item click indexes the list it
	 * names, so it must change whenever the adapter's data does.
	 */
	private int sourceFlag = 1;
	
	public static Intent createIntent() {
		return new Intent(LAUCH);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_search_result);
		
		progressDialog = new MyProgressDialog(this);
		asyncImageLoader = new AsyncImageLoader(this);
		
		// Both "keywords" and "category" are read without null checks, so the intent must carry
		// them; an empty keywords string selects a category-only search.
		bundle = this.getIntent().getExtras();

		initData();
		initListener();
		initUI();
	}
	private void initData(){
		ArrayList<String> strs = bundle.getStringArrayList("category");
		try {
			// The category list becomes JSON array text by parsing the list's bracketed toString
			// output. If that text cannot be parsed, the JSONException is caught, no request is
			// sent and no progress dialog appears.
			JSONArray jsonarray = new JSONArray(strs.toString());
			if(bundle.getString("keywords").equals("")){
				// With no keywords the first searchAPI argument is an empty string; otherwise the
				// keyword is wrapped in a one-element JSON array, so abc is sent as ["abc"].
				NetworkAgent.getInstance(this).searchAPI("", jsonarray.toString(), handler);
			}
			else{
				NetworkAgent.getInstance(this).searchAPI(new JSONArray().put(bundle.getString("keywords")).toString(), jsonarray.toString(), handler);
			}
			// handleMessage dismisses this dialog when the response arrives.
			if(!progressDialog.isShowing()){
				progressDialog.showWithMessage("正在搜索，请稍候！～");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void initListener(){
		returnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		newestBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.mybag_tab_selected_bg));
				hotBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.mybag_tab_unselected_bg));
				// Each tab switch passes the adapter a map list freshly built from the chosen
				// BookData list.
				adapter.setData(ArrayListTOMap(newestData), asyncImageLoader);
				sourceFlag = 1;
			}
		};
		hotBtnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hotBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.mybag_tab_selected_bg));
				newestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.mybag_tab_unselected_bg));
				adapter.setData(ArrayListTOMap(hotData), asyncImageLoader);
				sourceFlag = 2;
			}
		};

	}

	/**
	 * initListener assigns these, and onCreate calls it before initUI. If the order were swapped,
	 * these would still be null when initUI attaches them, and the clicks would do nothing.
	 */
	private View.OnClickListener returnClickListener = null;
	private View.OnClickListener newestBtnClickListener = null;
	private View.OnClickListener hotBtnClickListener = null;
	
	private void initUI(){
		returnBtn = (ImageView)findViewById(R.id.search_result_return_btn);
		returnBtn.setOnClickListener(returnClickListener);
		
		categoryLL = (LinearLayout)findViewById(R.id.search_result_category_ll);
		num_content = (TextView)findViewById(R.id.search_result_total_num);
		notfind_content = (TextView)findViewById(R.id.search_result_content);
		
		title = (TextView) findViewById(R.id.search_result_title);
		// Category searches use up to three category names joined by "/" as the title. Keyword
		// searches use the keyword as the title and hide the newest/hot tab row.
		if(bundle.getString("keywords").equals("")){
			ArrayList<String> strs = bundle.getStringArrayList("category");
			String str = "";
			int flag = 0;
			/**
			 * 加三个点
			 */
			for (int i = 0; i < strs.size(); i++) {
				if(i<3){
					str += "/"+strs.get(i);
				}
				else{
					flag = 1;
				}
			}
			// Example: categories A, B, C, D build "/A/B/C" and D sets flag, giving "/A/B/C...";
			// replaceFirst then drops the leading slash to give "A/B/C...".
			if(flag == 1){
				str += "...";
			}
			title.setText(str.replaceFirst("/", ""));
			categoryLL.setVisibility(View.VISIBLE);
		}
		else{
			title.setText(bundle.getString("keywords"));
			categoryLL.setVisibility(View.GONE);
		}
		
		newestBtn = (Button)findViewById(R.id.search_result_category_newest);
		newestBtn.setOnClickListener(newestBtnClickListener);
		
		hotBtn = (Button)findViewById(R.id.search_result_categroy_hot);
		hotBtn.setOnClickListener(hotBtnClickListener);
		
		gridView = (GridView)findViewById(R.id.search_result_gridview);
		adapter = new MySearchGridViewAdapter(this, gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent bookDetailedIntent = BookDetailedActivity.createIntent();
				// position is an index into whichever list sourceFlag names; with any other flag
				// value the intent starts with no "bid" extra.
				if(sourceFlag == 1){
					bookDetailedIntent.putExtra("bid", newestData.get(position).bid);
				}
				else if(sourceFlag == 2){
					bookDetailedIntent.putExtra("bid", hotData.get(position).bid);
				}
				startActivity(bookDetailedIntent);
			}
		});
	}
	private void refreshUI(){
		// Counts come from newestData; hotData holds the same books in another order, so the
		// totals agree. An empty result hides the grid and shows the not-found text instead.
		if(bundle.getString("keywords").equals("")){
			if(newestData.size() == 0){
				num_content.setText("共有0本");
				notfind_content.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
			else{
				adapter.setData(ArrayListTOMap(newestData), asyncImageLoader);
				num_content.setText("共有"+newestData.size()+"本");
				notfind_content.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		}
		else{
			if(newestData.size() == 0){
				num_content.setText("搜索“"+bundle.getString("keywords")+"“共计0条查看结果");
				notfind_content.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
			else{
				adapter.setData(ArrayListTOMap(newestData), asyncImageLoader);
				num_content.setText("搜索“"+bundle.getString("keywords")+"“共计"+newestData.size()+"条查看结果");
				notfind_content.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//接受handler消息，解析数据，并刷新UI
	private final Handler handler = new Handler() {
		// The handler field is set during construction, before onCreate, so initData can already
		// pass it to searchAPI.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			String response = msg.getData().getString("response");
			// If Utils.judgeCodeValid rejects the response for code "1000", a toast is shown and
			// the screen closes. An accepted response is parsed only when msg.what is
			// GET_DATA_SUCCESS, so other message kinds leave the lists and grid unchanged.
			if(Utils.judgeCodeValid(response, "1000", SearchResultActivity.this)){
				if(msg.what == MessageData.GET_DATA_SUCCESS){
					newestData = BookData.parseBookDatasFromJSON(response);
					// hotData is built from the freshly parsed newestData, so both lists hold the
					// same BookData objects.
					hotData = sortDataByHot(newestData);
					refreshUI();
				}
			}
			else{
				LXToast.makeText(SearchResultActivity.this, "网络不稳定，请重试" , Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	};
	/**
	 * Returns a new list sorted by hot from highest to lowest using selection sort, leaving the
	 * input's order untouched. Example: hot values 2, 5, 3 become [5, 2, 3] after i = 0 and [5, 3,
	 * 2] after i = 1. Because the comparison is strict, a later book with equal hot never
	 * displaces the current pick.
	 */
	public ArrayList<BookData> sortDataByHot(ArrayList<BookData> books){
		ArrayList<BookData> datas = new ArrayList<BookData>();
		datas.clear();
		for(BookData book : books){
			datas.add(book);
		}
		for (int i = 0; i < datas.size()-1; i++) {
			int maxIndex = -1;
			for(int j = i+1; j < datas.size(); j++){
				// maxIndex holds the index of the largest hot found so far, or -1 while position i
				// still holds it.
				if(datas.get(maxIndex == -1 ? i : maxIndex).hot < datas.get(j).hot){
					maxIndex = j;
				}
			}
			// -1 means position i already holds the largest remaining value, so no swap is needed.
			if(maxIndex != -1){
				BookData tempBook = datas.get(i);
				datas.set(i, datas.get(maxIndex));
				datas.set(maxIndex, tempBook);
			}
		}
		return datas;
	}
	
	//封装notifyListView格式的数据
	private ArrayList<HashMap<String, String>> ArrayListTOMap(ArrayList<BookData> arrs){
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String,String>>();
		for (BookData book : arrs) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("avatar", book.avatar);
			data.put("bid", book.bid);
			data.put("name", book.name);
			data.put("content", book.author);
			// Only the first ten characters of updateTime are kept, so updateTime must be non-null
			// and at least ten characters long, or substring throws.
			String time = book.updateTime.substring(0, 10);
			data.put("time", time);

			datas.add(data);
		}
		
		return datas;
	}

}
