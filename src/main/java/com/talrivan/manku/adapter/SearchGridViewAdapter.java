/*
 * Lists search strings as text cells in a grid. setData replaces the adapter's own copy of the
 * strings and redraws. getView reuses cells through SViewHolder, sets each cell to fill its slot
 * and shows its string.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivan.manku.R;

import java.util.ArrayList;

public class SearchGridViewAdapter extends BaseAdapter{
	/**
	 * The adapter's own copy, filled only by setData. getItem returns the string itself.
	 */
	private ArrayList<String> strs = new ArrayList<String>();
	private Context mContext;
	public SearchGridViewAdapter(Context context){
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return strs.size();
	}

	@Override
	public Object getItem(int position) {
		return strs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SViewHolder holder;
		View view = convertView;
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.search_book_item, parent, false);
			holder = new SViewHolder();
			holder.ll = (LinearLayout) view.findViewById(R.id.search_item_ll);
			holder.text = (TextView) view.findViewById(R.id.search_item_text);
			view.setTag(holder);
		}else{
			holder = (SViewHolder) view.getTag();
		}
		// Layout params are set on every bind, not only when a cell is inflated, so a reused cell
		// is sized the same way.
		holder.ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
		holder.ll.setPadding(3, 3, 3, 3);
		holder.text.setText(strs.get(position));
		return view;
	}
	public void setData(ArrayList<String> datas){
		// The list is cleared first, so a call with an empty list empties the grid.
		strs.clear();
		for(String str: datas){
			strs.add(str);
		}
		refresh();
	}
	private void refresh(){
		this.notifyDataSetChanged();
	}
	
	public class SViewHolder{
		private LinearLayout ll;
		private TextView text;
		
	}
}
