/*
 * Shows the user's books in a three-column grid and lets each cell be deleted. Rows are string
 * maps with "avatar", "name", "content", "time" and "bid". setData copies them in together with
 * the image loader, and getView fills reused cells through a ViewHolder. While delete mode is on,
 * each cell shows a delete mark tagged with its position. Clicking the mark calls delData, which
 * removes the book from storage, then from the list, and redraws. A row named "none" is removed
 * from the saved collection, and any other row from the reading records in the database.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivan.manku.R;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;

import java.util.ArrayList;
import java.util.HashMap;

public class MybagGridViewAdapter extends BaseAdapter{
	private ArrayList<HashMap<String,String>> maps = new ArrayList<HashMap<String,String>>();

	private AbsListView.LayoutParams lp;
	private Context mContext;
	private GridView gridView;
	private AsyncImageLoader asyncImageLoader;
	private MySharedPreference sharedPreference = null;
	
	private ManKuDatabase db = null;
	/**
	 * Delete mode. It is off at start and changes only through setDelFlag, which redraws so every
	 * visible cell shows or hides its mark.
	 */
	private boolean delFlag = false;
	
	public MybagGridViewAdapter(Context context,GridView gridView){
		this.mContext = context;
		this.gridView = gridView;
		initLayoutParams();
		this.db = new ManKuDatabase(context);
		sharedPreference = new MySharedPreference(mContext);
	}

	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.mybag_book_item, parent, false);
			holder = new ViewHolder();
			holder.ll = (FrameLayout) view.findViewById(R.id.mybag_book_item_ll);
			holder.imgView = (ImageView) view.findViewById(R.id.mybag_book_item_img);
			holder.bottom_ll = (LinearLayout) view.findViewById(R.id.mybag_book_bottom_ll);
			holder.title = (TextView) view.findViewById(R.id.mybag_book_item_title);
			holder.content = (TextView) view.findViewById(R.id.mybag_book_item_content);
			holder.time = (TextView) view.findViewById(R.id.mybag_book_item_time);
			holder.delFlagView = (ImageView) view.findViewById(R.id.mybag_book_del_flag);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		holder.ll.setLayoutParams(lp);
		holder.ll.setPadding(3, 3, 3, 3);
		
		holder.imgView.setTag(maps.get(position).get("avatar"));
		Drawable cachedImag = asyncImageLoader.loadDrawable(maps.get(position).get("avatar"), new AsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// the image view is found by its URL tag, since the cell may have been reused
				ImageView imageView = (ImageView)gridView.findViewWithTag(imageUrl);
				if(imageView != null){
					imageView.setBackgroundDrawable(imageDrawable);
				}
			}
		});
		// Null means no image yet, so the default shows until the loader's callback finds the cell
		// by its URL tag.
		if(cachedImag == null){
			holder.imgView.setBackgroundResource(R.drawable.pic_default);
		}else{
			holder.imgView.setBackgroundDrawable(cachedImag);
		}
		
		// The position is tagged again on each bind, since a reused mark may have belonged to
		// another row. The click listener reads this tag back.
		holder.delFlagView.setTag(position);
		holder.delFlagView.setOnClickListener(onClickDelListener);
		if(delFlag){
			holder.delFlagView.setVisibility(View.VISIBLE);
		}else{
			holder.delFlagView.setVisibility(View.GONE);
		}
		
		// items named "none" are collected books without details to show
		if(maps.get(position).get("name").equals("none")){
			holder.bottom_ll.setVisibility(View.GONE);
		}else{
			holder.bottom_ll.setVisibility(View.VISIBLE);
			holder.title.setText(maps.get(position).get("name"));
			holder.content.setText(maps.get(position).get("content"));
			holder.time.setText(maps.get(position).get("time"));
		}
		return view;
	}
	
	public void setData(ArrayList<HashMap<String,String>> datas,AsyncImageLoader asyncImageLoader){
		this.asyncImageLoader = asyncImageLoader;
		maps.clear();
		for(HashMap<String, String> map : datas){
			maps.add(map);
		}
		refresh();
	}
	
	/**
	 * Storage is changed before the row leaves the list, because "name" and "bid" are read from
	 * maps at this position. Later rows shift down by one, and refresh rebinds the marks so their
	 * tags match again.
	 */
	public void delData(int position){
		if(maps.get(position).get("name").equals("none")){
			//删除的是收藏的书本
			String bid = maps.get(position).get("bid");
			sharedPreference.removeMyCollectBid(bid);
		}else{
			//删除的是阅读过的书本
			db.deleteReadData(maps.get(position).get("bid"));
		}
		
		maps.remove(position);
		refresh();
	}
	
	public void setDelFlag(boolean flag){
		delFlag = flag;
		refresh();
	}
	
	public boolean getDelFlag(){
		return delFlag;
	}
	
	private void refresh(){
		this.notifyDataSetChanged();
	}
	
	private void initLayoutParams(){
		// A third of the screen width: a width of 720 gives 240, and the height is that value
		// times the shared ratio.
		int width = (LocalSetting.getInstance(mContext).w_width)/3;
		int height = (int) (width * LocalSetting.rate);
		lp = new AbsListView.LayoutParams(width,height);
	}
	
	public class ViewHolder{
		private FrameLayout ll;
		private ImageView imgView,delFlagView;
		private LinearLayout bottom_ll;
		private TextView title,content,time;
	}
	
	/**
	 * One listener is shared by all marks. It tells cells apart only by the Integer position tag
	 * set in getView.
	 */
	private View.OnClickListener onClickDelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			delData(position);
		}
	};
}
