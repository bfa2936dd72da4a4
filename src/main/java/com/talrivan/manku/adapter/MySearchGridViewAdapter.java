/*
 * Fills a two-column grid of book cells from string maps, each giving an "avatar" image URL and
 * "name", "content" and "time" texts. setData supplies both the rows and the image loader, copies
 * the rows into the adapter's own list and redraws. getView reuses cells through a ViewHolder and
 * sizes each cell from the screen width. It tags the image view with its URL so that a late image
 * lands only on a cell still showing that URL.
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
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.settings.LocalSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class MySearchGridViewAdapter extends BaseAdapter{
	/**
	 * The adapter's own copy of the rows. It starts empty, so getView runs only after setData has
	 * also supplied the image loader.
	 */
	private ArrayList<HashMap<String,String>> maps = new ArrayList<HashMap<String,String>>();
	/**
	 * One cell size shared by every cell, computed once in the constructor.
	 */
	private AbsListView.LayoutParams lp;
	private GridView gridView;
	private Context mContext;
	private AsyncImageLoader asyncImageLoader;
	public MySearchGridViewAdapter(Context context,GridView gridView){
		
		this.mContext = context;
		this.gridView = gridView;
		initLayoutParams();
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
		View view = convertView;
		ViewHolder holder;
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.mybag_book_item, parent, false);
			holder = new ViewHolder();
			holder.ll = (FrameLayout) view.findViewById(R.id.mybag_book_item_ll);
			holder.imgView = (ImageView) view.findViewById(R.id.mybag_book_item_img);
			holder.bottom_ll = (LinearLayout) view.findViewById(R.id.mybag_book_bottom_ll);
			holder.title = (TextView) view.findViewById(R.id.mybag_book_item_title);
			holder.content = (TextView) view.findViewById(R.id.mybag_book_item_content);
			holder.time = (TextView) view.findViewById(R.id.mybag_book_item_time);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		holder.ll.setLayoutParams(lp);
		holder.ll.setPadding(10, 10, 10, 10);
		
		// The tag must be set before loadDrawable, because the callback finds the view by this URL
		// across the whole grid.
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
		// A null result means no image is at hand yet, so the default picture shows until the
		// callback replaces it. Setting a background in both branches also clears a picture left
		// on a reused cell.
		if(cachedImag == null){
			holder.imgView.setBackgroundResource(R.drawable.pic_default);
		}else{
			holder.imgView.setBackgroundDrawable(cachedImag);
		}
		
		// items named "none" have no details to show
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
	
	private void refresh(){
		this.notifyDataSetChanged();
	}
	
	private void initLayoutParams(){
		// Half the screen width by integer division: a width of 721 gives 360. The height is that
		// width times the shared ratio.
		int width = (LocalSetting.getInstance(mContext).w_width)/2;
		int height = (int) (width * LocalSetting.rate);
		lp = new AbsListView.LayoutParams(width,height);
	}
	
	public class ViewHolder{
		private FrameLayout ll;
		private ImageView imgView;
		private LinearLayout bottom_ll;
		private TextView title,content,time;
	}
}
