/*
 * Drives the chapter list on the book detail screen. Each row shows the chapter name, its page
 * count and total size, a purchase flag, and a download, stop or delete button. setData parses
 * chapters and their pages from the book's JSON into two parallel lists. computeChapterState then
 * builds a third parallel list of states: 1 not downloaded, 2 downloading, 3 fully on disk. Button
 * clicks and downloadAChapter move rows between these states and call into the hosting
 * BookDetailedActivity, which owns the download tasks, so all three lists must stay index-aligned
 * with the list position.
 */
package com.talrivan.manku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.BookDetailedActivity;
import com.talrivan.manku.data.BookDetailedData;
import com.talrivan.manku.data.ChapterData;
import com.talrivan.manku.data.PageData;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;

import java.io.File;
import java.util.ArrayList;

public class DetailedChapterAdapter extends BaseAdapter {

    /**
     * Used as the book folder under LocalSetting.downloadDir when chapter files are scanned or
     * deleted; setData replaces it.
     */
    private String bookId = "0";

    /**
     * Index i holds the pages of chapterDataList entry i; getView sums their sizes for that row's
     * size text.
     */
    private ArrayList<ArrayList<PageData>> pageDataLists = new ArrayList<ArrayList<PageData>>();

    private ArrayList<ChapterData> chapterDataList = new ArrayList<ChapterData>();

    /**
     * Index-aligned with chapterDataList. Holds state 1, 2 or 3 as set by computeChapterState and
     * changed by the button handler and downloadAChapter.
     */
    private ArrayList<ChapterState> chapterStateList = new ArrayList<ChapterState>();

    private Context mContext;

    private BookDetailedActivity activity;

    private MySharedPreference mySharedPreference;

    /**
     * Per-row download status; only state is read in this adapter.
     */
    public class ChapterState {
        public int state;
        public double progress;
    }

    private final int function_download = 1;

    private final int function_stop = 2;

    private final int function_delete = 3;

    public DetailedChapterAdapter(Context context) {
        mContext = context;
        // The cast means the adapter must be built with a BookDetailedActivity; any other Context
        // throws ClassCastException here.
        activity = (BookDetailedActivity) mContext;
        mySharedPreference = new MySharedPreference(mContext);
    }

    @Override
    public int getCount() {
        return chapterDataList.size();
    }

    @Override
    public ChapterData getItem(int pos) {
        return chapterDataList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public ArrayList<ChapterState> getChapterStates() {
        return chapterStateList;
    }

    public ChapterState getItemState(int pos) {
        return chapterStateList.get(pos);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.detailed_item_chapter, parent,
                    false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.stateFlag = (ImageView) view.findViewById(R.id.detailed_item_flag);
            viewHolder.fuctionFlag = (ImageView) view.findViewById(R.id.detailed_item_function);
            viewHolder.fuctionFlagLL = (LinearLayout) view
                    .findViewById(R.id.detailed_item_function_ll);
            viewHolder.name = (TextView) view.findViewById(R.id.detailed_item_name);
            viewHolder.size = (TextView) view.findViewById(R.id.detailed_item_size);
            viewHolder.progress = (TextView) view.findViewById(R.id.detailed_item_progress);

            // The listener is attached once per inflated row and reads the position from the tag
            // set in getView, so a recycled row acts on whichever chapter it is showing now.
            viewHolder.fuctionFlagLL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // State 1 queues a download only if activity.checkPowerForBook allows it.
                    // State 3 removes the chapter folder, and state 2 stops the running task; both
                    // of these return the row to state 1.
                    if (chapterStateList.get(pos).state == 1) {// start download from zero
                        if (activity.checkPowerForBook(pos)) downloadAChapter(pos);
                    } else if (chapterStateList.get(pos).state == 3) {// delete
                        deleteChapterData(String.valueOf(chapterDataList.get(pos).cid));
                        chapterStateList.get(pos).state = 1;
                    } else if (chapterStateList.get(pos).state == 2) {// stop download
                        activity.shutdownDownloadTask(String.valueOf(chapterDataList.get(pos).cid));
                        chapterStateList.get(pos).state = 1;
                    }
                    notifyDataSetChanged();
                }
            });
            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String nameFormat = mContext.getResources().getString(R.string.detailed_item_name);
        String name = "";
        // For example, pos 4 passes the string "05", while pos 11 passes the int 12 to the same
        // format.
        if (pos < 9) {
            name = String.format(nameFormat, "0" + (pos + 1), chapterDataList.get(pos).name);
        } else {
            name = String.format(nameFormat, pos + 1, chapterDataList.get(pos).name);
        }
        viewHolder.name.setText(name);

        String sizeFormat = mContext.getResources().getString(R.string.detailed_item_size);
        // The size text combines the page count with the int sum of page sizes, formatted by
        // Utils.convertSizeFormat.
        int pageNum = pageDataLists.get(pos).size();
        int totalSize = 0;
        for (PageData pageData : pageDataLists.get(pos)) {
            totalSize += pageData.size;
        }
        String size = String.format(sizeFormat, pageNum, Utils.convertSizeFormat(totalSize));
        viewHolder.size.setText(size);

        int state = chapterStateList.get(pos).state;
        if (state == 3) {// downloaded, can be deleted
            viewHolder.fuctionFlag.setBackgroundResource(R.drawable.detailed_item_delete);
        } else if (state == 1) {// not downloaded
            viewHolder.fuctionFlag.setBackgroundResource(R.drawable.detailed_item_download);
        } else if (state == 2) {// downloading
            viewHolder.fuctionFlag.setBackgroundResource(R.drawable.detailed_item_stop);
        }

        // Reset on every bind, because the click handler reads it to know which chapter a recycled
        // view currently shows.
        viewHolder.fuctionFlagLL.setTag(pos);

        // Free chapters hide the flag; paid chapters show the "on" image when purchased and "off"
        // otherwise.
        if (chapterDataList.get(pos).isFree) {
            viewHolder.stateFlag.setVisibility(View.GONE);
        } else {
            viewHolder.stateFlag.setVisibility(View.VISIBLE);
            if (chapterDataList.get(pos).isPurchased) {
                viewHolder.stateFlag.setBackgroundResource(R.drawable.detailed_item_on);
            } else {
                viewHolder.stateFlag.setBackgroundResource(R.drawable.detailed_item_off);
            }
        }
        return view;
    }

    /**
     * 设置数据
     * 
     * @param bookDetailedData
     */
    public void setData(BookDetailedData bookDetailedData) {
        bookId = bookDetailedData.bid;
        // The book's detailed JSON becomes the chapters, and each chapter's pageDetailed becomes
        // its page list.
        ArrayList<ChapterData> chapterDatas = ChapterData.parseJSONString(bookDetailedData.detailed);
        if (chapterDataList != null) {
            chapterDataList.clear();
            pageDataLists.clear();
            for (ChapterData chapterData : chapterDatas) {
                chapterDataList.add(chapterData);
                ArrayList<PageData> pageDataList = PageData.parseJSONString(chapterData.pageDetailed);
                pageDataLists.add(pageDataList);
            }
            // States are computed only after both lists are filled, because the scan reads bookId
            // and every page list.
            computeChapterState();
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        public ImageView stateFlag;// purchase state of a paid chapter

        public LinearLayout fuctionFlagLL;

        public ImageView fuctionFlag;

        public TextView name;

        public TextView size;

        public TextView progress;

    }

    /**
     * For each chapter, state 3 means no download task exists and every page file passes
     * Utils.isExist with its expected size. Otherwise the state is 2 if a task exists, else 1. A
     * chapter with no pages and no task counts as downloaded.
     */
    private void computeChapterState() {
        chapterStateList.clear();
        for (int i = 0; i < chapterDataList.size(); i++) {
            // A chapter still downloading is not scanned: Utils.isExist would delete the page
            // being written.
            boolean allDownload = !activity.existDownloadTask(String.valueOf(chapterDataList.get(i).cid));
            String chapterDir = LocalSetting.downloadDir + File.separator + bookId
                    + File.separator + chapterDataList.get(i).cid + File.separator;
            // scan
            for (int j = 0; allDownload && j < pageDataLists.get(i).size(); j++) {
                if (!Utils.isExist(chapterDir + pageDataLists.get(i).get(j).pid,
                        pageDataLists.get(i).get(j).size)) {
                    allDownload = false;
                    break;
                }
            }
            ChapterState chapterState = new ChapterState();
            if (allDownload) chapterState.state = 3;
            else {
                if (activity.existDownloadTask(String.valueOf(chapterDataList.get(i).cid))) {//in download list
                    chapterState.state = 2;

                } else {
                    chapterState.state = 1;
                }
            }
            chapterStateList.add(chapterState);
        }
    }

    //delete the downloaded pages of a chapter
    private void deleteChapterData(String cid) {
        // Same downloadDir/bookId/cid layout that computeChapterState scans.
        String chapterDir = LocalSetting.downloadDir + File.separator + bookId + File.separator
                + cid;
        File dir = new File(chapterDir);
        // listFiles gives null when the folder is missing or unreadable. The files go first
        // because File.delete removes a directory only when it is empty.
        File[] file = dir.listFiles();
        if (file != null) {
            for (File tempFile : file) {
                tempFile.delete();
            }
        }
        dir.delete();
    }

    /**
     * Public hook for the activity to rebuild every row state from disk and the task list, then
     * redraw.
     */
    public void refreshFuctionBtnState() {
        computeChapterState();
        notifyDataSetChanged();
    }

    public void downloadAChapter(int pos) {
        // The toast only warns: with the wifi-only setting on and wifi down, the chapter is still
        // queued below.
        if (mySharedPreference.getWifiState() && !Utils.isWifiConnected(mContext)) {
            LXToast.makeText(mContext, "wifi没连上哦，要不要等等再下载呀~", Toast.LENGTH_SHORT)
                    .show();
        }

        // Hands the chapter's page JSON to the activity's download queue; state 2 makes the row
        // show the stop button.
        activity.addDownloadTask(String.valueOf(chapterDataList.get(pos).cid),
                chapterDataList.get(pos).pageDetailed);
        chapterStateList.get(pos).state = 2;
        notifyDataSetChanged();
    }

    /**
     * Queues only rows in state 1, skipping rows downloading or downloaded; this path does not
     * call checkPowerForBook as the button does.
     */
    public void downloadAllChapter() {
        for (int i = 0; i < chapterStateList.size(); i++)
            if (chapterStateList.get(i).state == 1) downloadAChapter(i);
    }

}
