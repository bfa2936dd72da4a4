/*
 * Shows a book's comments as rows of avatar, author, time and text. setData must run before the
 * first getView, since it supplies the AsyncImageLoader that getView uses for avatars. An avatar
 * is set either from the loader's return value or later through its callback. The callback locates
 * the target ImageView in the list by a tag of URL plus position, so a recycled row does not get
 * another comment's image.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivan.manku.R;
import com.talrivan.manku.data.CommentData;
import com.talrivan.manku.download.AsyncImageLoader;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXListView;

import java.util.ArrayList;

public class DetailedCommentAdapter extends BaseAdapter {

    private ArrayList<CommentData> commentDatas = new ArrayList<CommentData>();

    private Context mContext;

    /**
     * Searched by tag in the image callback, because the row may have been recycled before the
     * image arrives.
     */
    private LXListView commentListView;

    private AsyncImageLoader asyncImageLoader;

    public DetailedCommentAdapter(Context context, LXListView commentListView) {
        mContext = context;
        this.commentListView = commentListView;
    }

    @Override
    public int getCount() {
        return commentDatas.size();
    }

    @Override
    public Object getItem(int pos) {
        return commentDatas.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.detailed_item_comment, parent,
                    false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.commentThumbnail = (ImageView) view.findViewById(R.id.detailed_comment_avatar);
            viewHolder.commentAuthor = (TextView) view.findViewById(R.id.detailed_comment_username);
            viewHolder.commentTime = (TextView) view.findViewById(R.id.detailed_comment_time);
            viewHolder.commentContent = (TextView) view.findViewById(R.id.detailed_comment_content);
            view.setTag(viewHolder);
        }
        
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        
        //设置作者头像
        
        viewHolder.commentThumbnail.setTag(commentDatas.get(pos).avatar + pos);
        Drawable cacheThumbnail = asyncImageLoader.loadDrawable(commentDatas.get(pos).avatar, pos,
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrlWithPos) {
                        ImageView imageViewByTag = (ImageView) commentListView
                                .findViewWithTag(imageUrlWithPos);
                        // Null means no row carries that tag now, because it scrolled away or
                        // shows another comment, so the image is not set.
                        if (imageViewByTag != null) {
                            imageViewByTag.setBackgroundDrawable(imageDrawable);
                        }
                    }
                });
        
        // A non-null return is shown right away; null shows pic_default until the callback sets
        // the avatar.
        if (cacheThumbnail == null) {
            viewHolder.commentThumbnail.setBackgroundResource(R.drawable.pic_default);
        } else {
            viewHolder.commentThumbnail.setBackgroundDrawable(cacheThumbnail);
        }
        viewHolder.commentAuthor.setText(commentDatas.get(pos).author);
        // createTime is turned into display text by Utils.dataToString.
        viewHolder.commentTime.setText(Utils.dataToString(commentDatas.get(pos).createTime));
        viewHolder.commentContent.setText(commentDatas.get(pos).content);
        
        return view;
    }

    /**
     * Runs on the thread whose Looper the Handler was created on. A message with what 1 redraws
     * the list; any other value is ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:// refresh the list
                    notifyDataSetChanged();
                    break;

                default:
                    break;
            }

        }
    };

    class ViewHolder {
        public ImageView commentThumbnail;//avatar

        public TextView commentAuthor;//author

        public TextView commentTime;//time

        public TextView commentContent;//comment context

    }

    /**
     * The loader is stored before the copy and redraw, since the getView calls that the redraw
     * triggers use it.
     */
    public void setData(ArrayList<CommentData> commentDataList,AsyncImageLoader asyncImageLoader) {
        this.asyncImageLoader=asyncImageLoader;
        commentDatas.clear();
        for (CommentData commentData : commentDataList) {
            commentDatas.add(commentData);
        }
        notifyDataSetChanged();
    }

}
