/*
 * Feeds a horizontal Gallery with page images given by file path. setData copies the paths.
 * getView reuses or creates a MyImageView that fills the parent, tells the PageChangeCallback the
 * bound position and the total, and loads the bitmap through ImageCache. refreshData redraws with
 * the current paths unchanged.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.talrivan.manku.callback.PageChangeCallback;
import com.talrivan.manku.utils.ImageCache;
import com.talrivan.manku.view.MyImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * in browser, use to show the books page
 * horizontal view
 * 
 */
public class GalleryAdapter extends BaseAdapter {

    private ArrayList<String> mItems = new ArrayList<String>();

    private Context context;

    private ImageCache imageCache;

    private PageChangeCallback callback;

    public GalleryAdapter(Context context,PageChangeCallback callback) {
        super();
        this.context = context;
        // Obtained through ImageCache.getInstance, the same call ImageViewAdapter uses.
        this.imageCache =  ImageCache.getInstance(context);
        this.callback=callback;
    }

    /**
     * @param data the path for pages
     */
    public void setData(List<String> data) {
        mItems.clear();
        for (String string : data) {
            mItems.add(string);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int p, View convertView, ViewGroup parent) {
        MyImageView view = (MyImageView) convertView;
        if (view == null) {
            view = new MyImageView(context,true);
            view.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            
        }
        // Reported on every bind, before loading, with the position and count; for example,
        // binding p 2 of 10 pages passes 2 and 10.
        callback.pageChange(p, getCount());
        String path = mItems.get(p);

        if (path != null) {

            try {

                Bitmap bmp = imageCache.getBitmap(path, true);

                // The path becomes the tag only when getBitmap returns without an exception.
                view.setTag(path);

                // A null bitmap leaves whatever image a recycled view already had. An IOException
                // is printed, and the view is returned as it is.
                if (bmp != null) {
                    view.setImageBitmap(bmp);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * refresh the view datas
     */
    public void refreshData() {
        notifyDataSetChanged();
    }

}
