/*
 * Builds a search panel from two grids of category labels, a text box and a search button. Every
 * label starts in the unselected list. Tapping a label in either grid moves it to the end of the
 * other list and refreshes both adapters. The selected grid is hidden when it empties and shown
 * again once something is picked. The search button starts the search result screen with the text
 * and the selected labels as extras if either is present, and otherwise shows a short toast.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.activity.SearchResultActivity;
import com.talrivan.manku.adapter.SearchGridViewAdapter;

import java.util.ArrayList;

/**
 * 分类视图.
 */
public class CategoryView extends LinearLayout {
    /**
     * Context from the constructor, used for the adapters, the toast and starting the search
     * screen.
     */
    private Context mContext = null;
    private ImageView searchBtn = null;
    private SearchGridViewAdapter selectedAdapter = null;
    private SearchGridViewAdapter unselectedAdapter = null;
    private EditText inputText = null;
    /**
     * Clicks move a label from one list to the end of the other, so each label sits in exactly one
     * list.
     */
    private ArrayList<String> selectedCategories = new ArrayList<String>();
    private ArrayList<String> unselectedCategories = new ArrayList<String>();
    private GridView selectedGridView = null;
    private GridView unselectedGridView = null;
    private AdapterView.OnItemClickListener selectedOnItemClickListener = null;
    private AdapterView.OnItemClickListener unselectedOnItemClickListener = null;
    private View.OnClickListener searchBtnOnClickListener = null;

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_category, this, true);
        // initData must fill unselectedCategories before initUI hands it to an adapter.
        // initListener must run before initUI, which attaches the listeners.
        initData();
        initListener();
        initUI();
    }

    private void initListener() {

        selectedOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label is read by position before it is removed, since removing first would
                // shift the later labels and add the wrong one.
                unselectedCategories.add(selectedCategories.get(position));
                unselectedAdapter.setData(unselectedCategories);
                selectedCategories.remove(position);
                // Both adapters are handed the shared lists again after each change, so each grid
                // redraws from the current contents.
                selectedAdapter.setData(selectedCategories);
                // E.g. tapping the only selected label leaves an empty list, and the grid is set
                // to GONE.
                if (selectedCategories.isEmpty()) {
                    selectedGridView.setVisibility(View.GONE);
                }
            }
        };

        unselectedOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This mirrors the handler above: the tapped label is appended to the selected
                // list, then removed from the unselected list at the same position.
                selectedCategories.add(unselectedCategories.get(position));
                selectedAdapter.setData(selectedCategories);
                unselectedCategories.remove(position);
                unselectedAdapter.setData(unselectedCategories);
                // This is always true right after an add; it restores the grid that the other
                // handler hid.
                if (!selectedCategories.isEmpty()) {
                    selectedGridView.setVisibility(View.VISIBLE);
                }
            }
        };

        searchBtnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as empty because of trim, so three spaces with
                // nothing selected still show the toast.
                if (inputText.getText().toString().trim().equals("") && selectedCategories.isEmpty()) {
                    LXToast.makeText(mContext, "没有任何搜索条件", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = SearchResultActivity.createIntent();
                    intent.putExtra("keywords", inputText.getText().toString().trim());
                    // The ArrayList goes in as a Serializable extra; the keywords extra may be an
                    // empty string when only categories were picked.
                    intent.putExtra("category", selectedCategories);
                    mContext.startActivity(intent);
                }
            }
        };

    }

    private void initData() {
        // Fixed list of 21 labels that all start unselected; grid order follows this insertion
        // order until clicks move them.
        unselectedCategories.add("少年");
        unselectedCategories.add("少女");
        unselectedCategories.add("冒险");
        unselectedCategories.add("耽美");
        unselectedCategories.add("搞笑");
        unselectedCategories.add("战争");
        unselectedCategories.add("推理");
        unselectedCategories.add("四格漫画");
        unselectedCategories.add("恐怖");
        unselectedCategories.add("魔幻");
        unselectedCategories.add("科幻");
        unselectedCategories.add("同人");
        unselectedCategories.add("生活");
        unselectedCategories.add("体育");
        unselectedCategories.add("人气");
        unselectedCategories.add("完结");
        unselectedCategories.add("更新");
        unselectedCategories.add("评分");
        unselectedCategories.add("连载");
        unselectedCategories.add("轻小说");
        unselectedCategories.add("期刊");
    }


    private void initUI() {
        searchBtn = (ImageView) CategoryView.this.findViewById(R.id.search_search_btn);
        selectedGridView = (GridView) CategoryView.this.findViewById(R.id.search_select_gridview);
        unselectedGridView = (GridView) CategoryView.this.findViewById(R.id.search_unselect_gridview);
        selectedAdapter = new SearchGridViewAdapter(mContext);
        unselectedAdapter = new SearchGridViewAdapter(mContext);
        // The adapters get the same list objects that the click handlers change.
        selectedAdapter.setData(selectedCategories);
        unselectedAdapter.setData(unselectedCategories);
        selectedGridView.setAdapter(selectedAdapter);
        unselectedGridView.setAdapter(unselectedAdapter);
        // The listeners were built in initListener, which the constructor runs first, so neither
        // is null here.
        unselectedGridView.setOnItemClickListener(unselectedOnItemClickListener);
        selectedGridView.setOnItemClickListener(selectedOnItemClickListener);

        searchBtn = (ImageView) CategoryView.this.findViewById(R.id.search_search_btn);
        searchBtn.setOnClickListener(searchBtnOnClickListener);

        // Looked up last; the search listener reads it only at click time, so it is bound before
        // any click can arrive.
        inputText = (EditText) CategoryView.this.findViewById(R.id.search_input_text);
    }
}
