/*
 * Backs the chapter-name list in the browser. setData copies the given chapters and remembers the
 * current chapter id. getView shows each row as a padded index plus the chapter name, coloured
 * yellow when the row's cid matches the stored id and white otherwise. updateChapterDatas swaps
 * the list without redrawing, so its caller has to trigger the refresh.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivan.manku.R;
import com.talrivan.manku.data.ChapterData;

import java.util.ArrayList;

/**
 * in browser, when click the chapter list icon to show the windom, across the chapter and page list
 * 
 */
public class BrowserChapterAdapter extends BaseAdapter {

    private ArrayList<ChapterData> chapterDatas = new ArrayList<ChapterData>();

    private Context mContext;

    /**
     * Compared with each row's cid in getView to choose the highlight colour; only setData changes
     * it.
     */
    private int currentCid;//current chapter

    public BrowserChapterAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return chapterDatas.size();
    }

    @Override
    public ChapterData getItem(int pos) {
        return chapterDatas.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.browser_item_chaptername, parent,
                    false);
            TextView chapterNameView = (TextView) view.findViewById(R.id.browser_chaptername);
            // The TextView itself is the tag, so a recycled row skips the findViewById lookup.
            view.setTag(chapterNameView);
        }

        TextView chapterName = (TextView) view.getTag();
        // Pads single digits: pos 0 shows "01.", pos 8 shows "09.", pos 9 shows "10.".
        if (pos < 9) {
            chapterName.setText("0" + (pos + 1) + "." + chapterDatas.get(pos).name);
        } else {
            chapterName.setText(pos + 1 + "." + chapterDatas.get(pos).name);
        }

        if (chapterDatas.get(pos).cid == currentCid) {
            chapterName.setTextColor(mContext.getResources().getColor(R.color.yellow));
        } else {
            chapterName.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        return view;
    }

    /**
     * 设置数据
     * 
     * @param chapterDatas
     * @param cid
     */
    public void setData(ArrayList<ChapterData> chapterDatas, int cid) {
        this.currentCid = cid;
        this.chapterDatas.clear();
        for (ChapterData chapterData : chapterDatas) {
            this.chapterDatas.add(chapterData);
        }
        notifyDataSetChanged();
    }

    public int getCurrentChapterId() {
        return currentCid;
    }

    /**
     * Unlike setData, this keeps currentCid and does not call notifyDataSetChanged, so the list
     * shows the new chapters only once the caller notifies.
     */
    public void updateChapterDatas(ArrayList<ChapterData> chapterDatas) {
        this.chapterDatas.clear();
        for (ChapterData chapterData : chapterDatas) {
            this.chapterDatas.add(chapterData);
        }
    }
}
