/*
 * Renders a feedback conversation as chat bubbles. A row whose source is true is the user's
 * message, right-aligned on the user background; any other row is a server reply, left-aligned.
 * setData loads a whole list in reverse order, while addData appends one message at the end. Both
 * redraw through refresh.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivan.manku.R;
import com.talrivan.manku.data.FeedBackData;
import com.tencent.mm.sdk.platformtools.Log;

import java.util.ArrayList;

public class FeedBAckListAdapter extends BaseAdapter {

    private Context mContext;

    ArrayList<FeedBackData> datas = new ArrayList<FeedBackData>();

    public FeedBAckListAdapter(Context context) {
        mContext = context;

    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.feedback_list_item, parent, false);
            ItemsView holder = new ItemsView();
            holder.feedback_item_text = (TextView) view.findViewById(R.id.feedback_item_text);
            holder.feedback_item_ll = (LinearLayout) view.findViewById(R.id.feedback_item_ll);
            view.setTag(holder);
        }
        ItemsView holder = (ItemsView) view.getTag();
        // Both branches set background, gravity and padding, so a recycled row never keeps the
        // other side's look.
        if (datas.get(pos).source) {// user word
            holder.feedback_item_text.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.feedback_user_info_bg));
            holder.feedback_item_ll.setGravity(Gravity.RIGHT);
            holder.feedback_item_text.setPadding(10, 10, 25, 20);
        } else {// server word
            holder.feedback_item_text.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.feedback_server_info_bg));
            holder.feedback_item_ll.setGravity(Gravity.LEFT);
            holder.feedback_item_text.setPadding(25, 10, 10, 20);
        }

        holder.feedback_item_text.setText(datas.get(pos).content);

        return view;
    }

    public final class ItemsView {
        public LinearLayout feedback_item_ll;

        public TextView feedback_item_text;

    }

    /**
     * Stores the items in reverse order.
     */
    public void setData(ArrayList<FeedBackData> feedBackDatas) {
        datas.clear();
        // For example, inputs A, B, C become rows C, B, A.
        for (int i = 0; i < feedBackDatas.size(); i++) {
            datas.add(feedBackDatas.get(feedBackDatas.size() - 1 - i));
        }
        refresh();
    }

    public void addData(FeedBackData feedBackData) {
        // A new message goes after the reversed batch, so it shows last. Every stored item is then
        // written to the log under the tag "tagadd".
        datas.add(feedBackData);
        for (FeedBackData data : datas) {
            Log.e("tagadd", data.uid + ":" + data.createTime + ":" + data.content + ":"
                    + data.source);
        }
        refresh();
    }

    /**
     * Single redraw point shared by setData and addData.
     */
    private void refresh() {
        notifyDataSetChanged();
    }
}
