/*
 * Shows recommended books as image-only cells in a three-column grid. setData copies the BookData
 * list and the image loader in, then redraws. getView reuses cells through RViewHolder, sizes each
 * cell from the screen width, and shows each book's avatar, with a default picture until the image
 * arrives.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrivan.manku.R;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.settings.LocalSetting;

import java.util.ArrayList;

public class RecommendGridViewAdapter extends BaseAdapter {
	private ArrayList<BookData> books = new ArrayList<BookData>();

	private AbsListView.LayoutParams lp;
	private Context mContext;
	private GridView gridView;
	private AsyncImageLoader asyncImageLoader;

	public RecommendGridViewAdapter(Context context, GridView gridView) {
		this.mContext = context;
		// initLayoutParams reads only mContext, so it may run before gridView is set.
		initLayoutParams();
		this.gridView = gridView;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		RViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.recommend_book_item, parent, false);
			holder = new RViewHolder();
			holder.ll = (LinearLayout) view
					.findViewById(R.id.recommend_book_item_ll);
			holder.imgView = (ImageView) view
					.findViewById(R.id.recommend_book_item_img);
			
			view.setTag(holder);
		} else {
			holder = (RViewHolder) view.getTag();
		}

		holder.ll.setLayoutParams(lp);
		holder.ll.setPadding(3, 3, 3, 3);
		
		// The tag must match the URL before loading starts, as the callback finds the view by it.
		holder.imgView.setTag(books.get(position).avatar);
		Drawable cachedImag = asyncImageLoader.loadDrawable(
				books.get(position).avatar, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// the image view is found by its URL tag, since the cell may have been reused
						ImageView imageView = (ImageView) gridView
								.findViewWithTag(imageUrl);
						if (imageView != null) {
							// A null drawable from the loader is replaced by the default picture,
							// so the found cell keeps a picture.
							if (imageDrawable == null) {
								imageView.setBackgroundResource(R.drawable.pic_default);
							} else {
								imageView.setBackgroundDrawable(imageDrawable);
							}
						}
					}
				});
		// Setting a background in both branches also clears a picture left on a reused cell.
		if (cachedImag == null) {
			holder.imgView.setBackgroundResource(R.drawable.pic_default);
		} else {

			holder.imgView.setBackgroundDrawable(cachedImag);
		}


		return view;
	}

	public void setData(ArrayList<BookData> datas,
			AsyncImageLoader asyncImageLoader) {
		this.asyncImageLoader = asyncImageLoader;
		books.clear();
		for (BookData data : datas) {
			books.add(data);
		}
		refresh();
	}

	private void refresh() {
		this.notifyDataSetChanged();
	}

	private void initLayoutParams() {
		// A third of the screen width by integer division: both 720 and 722 give 240. The height
		// follows from the shared ratio.
		int width = (LocalSetting.getInstance(mContext).w_width) / 3;
		int height = (int) (width * LocalSetting.rate);
		lp = new AbsListView.LayoutParams(width, height);
	}

	public class RViewHolder {
		private LinearLayout ll;
		private ImageView imgView;
	}

}
