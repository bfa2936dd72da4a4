/*
 * Supplies page images for a vertical list, each scaled to BrowserActivity.screenWidth. A new
 * MyImageView keeps its AbsListView.LayoutParams as its tag. Each bind reports the position and
 * count to the PageChangeCallback, reloads the bitmap from ImageCache, recomputes width and height
 * on those params and applies them.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.talrivan.manku.activity.BrowserActivity;
import com.talrivan.manku.callback.PageChangeCallback;
import com.talrivan.manku.utils.ImageCache;
import com.talrivan.manku.view.MyImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * the adapter for show books page when hold up the button
 * 
 */
public class ImageViewAdapter extends BaseAdapter {
    private ArrayList<String> mItems = new ArrayList<String>();

    private Context mContext;

    private ImageCache imageCache;
    
    private PageChangeCallback callback;
    
    

    public ImageViewAdapter(Context context,PageChangeCallback callback) {
        mContext = context;
        imageCache =  ImageCache.getInstance(mContext);
        this.callback=callback;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        MyImageView view = (MyImageView) convertView;
        AbsListView.LayoutParams lp;

        if (view == null) {
            view = new MyImageView(mContext,false);
            // 854 by 860 is only the starting size; a successful bind overwrites both values.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(854, 860);
            // The tag holds the params, so each bind mutates and reapplies the same object.
            view.setTag(params);
        }
        callback.pageChange(pos, getCount());
        lp = (AbsListView.LayoutParams) view.getTag();

        try {
            Bitmap bitmap = imageCache.getBitmap(mItems.get(pos), false);
            view.setImageBitmap(bitmap);
            // scale the page to the screen width, keeping its aspect ratio
            lp.width = BrowserActivity.screenWidth;
            // Float division keeps fractional scales. For example, screenWidth 720 and a 1440×2000
            // page give scale 0.5 and height 1000.
            float scale = (float)BrowserActivity.screenWidth / (float)bitmap.getWidth();
            lp.height = (int) (bitmap.getHeight() * scale);

        } catch (IOException e) {
            e.printStackTrace();
        }
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * set the adapter data
     * 
     * @param data page datas
     */
    public void setData(List<String> data) {
        mItems.clear();
        for (String string : data) {
            mItems.add(string);
        }
        notifyDataSetChanged();
    }

    /**
     * refresh the adapter
     */
    public void refreshData() {
        notifyDataSetChanged();
    }

}
