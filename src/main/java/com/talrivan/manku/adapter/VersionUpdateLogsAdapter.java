/*
 * Backs a list with one row per change-log line. setData swaps in the caller's list and notifies
 * the view, and getView fills a recycled or newly inflated versionupdate_item with the line at
 * that position.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivan.manku.R;

import java.util.ArrayList;

/**
 * Change log of a new version, one line per row.
 */
public class VersionUpdateLogsAdapter extends BaseAdapter {

	private Context mContext;

	private ArrayList<String> logs = new ArrayList<String>();

	public VersionUpdateLogsAdapter(Context context) {
		mContext = context;
	}

	public void setData(ArrayList<String> logs) {
		// The caller's list itself is kept, not a copy, so later changes to it show after the next
		// notify.
		this.logs = logs;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return logs.size();
	}

	@Override
	public Object getItem(int position) {
		return logs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.versionupdate_item, parent, false);
		}
		((TextView) view.findViewById(R.id.versionupdate_item_text)).setText(logs.get(pos));
		return view;
	}
}
