/*
 * Pages a ViewPager through promoted posts, each shown as one full-size image that opens the book
 * detail screen when tapped. setData copies the posts in with the image loader and redraws.
 * instantiateItem builds a fresh page for each position, adds it to the pager and returns that
 * view as the page key, and destroyItem removes it again. No pager state is saved or restored.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.data.Post;
import com.talrivan.manku.download.AsyncImageLoader;

import java.util.ArrayList;

public class PostAdapter extends PagerAdapter{
	
	/**
	 * The adapter's own copy of the posts, filled only by setData, so pages are never built before
	 * the image loader is set.
	 */
	private ArrayList<Post> mPosts = new ArrayList<Post>();
	private Context mContext;
	private ViewPager viewPager;
	private AsyncImageLoader asyncImageLoader;
	public PostAdapter(Context context,ViewPager viewPager){
		mContext = context;
		this.viewPager = viewPager;
	}
	
	@Override
	public int getCount() {
		return mPosts.size();
	}

	@Override
	public Object instantiateItem(View arg0, int arg1) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.recommend_post_item, null, false);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.recommend_post_item_ll);
		ImageView img = (ImageView) view.findViewById(R.id.recommend_post_item_img);
		
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setBackgroundColor(Color.RED);
		
		img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Tagged with the URL so the callback can find this image in the pager with
		// findViewWithTag. If the page is gone, the loaded image is dropped.
		img.setTag(mPosts.get(arg1).avatar);
		Drawable cachedImag = asyncImageLoader.loadDrawable(mPosts.get(arg1).avatar, new AsyncImageLoader.ImageCallback(){

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageView = (ImageView) viewPager.findViewWithTag(imageUrl);
				if(imageView != null){
					imageView.setBackgroundDrawable(imageDrawable);
				}
			}
			
		});
		if(cachedImag == null){
			img.setBackgroundResource(R.drawable.pic_default);
		}else{
			img.setBackgroundDrawable(cachedImag);
		}
		
		
		((ViewPager)arg0).addView(view);
		// The page index lets the one shared click listener pick the post. For page 2 it starts
		// the detail screen with mPosts.get(2).bid as "bid".
		ll.setTag(arg1);
		ll.setOnClickListener(clickListener);
		return view;
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager)arg0).removeView((View)arg2);
	}

	@Override
	public void finishUpdate(View arg0) {
		
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Pages are keyed by the view itself, so object identity is the match.
		return arg0==arg1;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
		
	}
	
	public void setData(ArrayList<Post> posts,AsyncImageLoader asyncImageLoader){
		this.asyncImageLoader = asyncImageLoader;
		mPosts.clear();
		for(Post post : posts){
			mPosts.add(post);
		}
		refresh();
	}
	
	private void refresh(){
		this.notifyDataSetChanged();
	}
	
	public class RPViewHolder{
		public LinearLayout ll;
		public ImageView img;
	}
	
	private View.OnClickListener clickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Integer pos = (Integer)v.getTag();
			Intent intent = BookDetailedActivity.createIntent();
			intent.putExtra("bid", mPosts.get(pos).bid);
			mContext.startActivity(intent);
		}
	};

}
