/*
 * Holds one chapter to download. The constructor parses the pages JSON into PageData once, and
 * getPageNum and getPageDataList both read that one list.
 */
package com.talrivan.manku.download;

import com.talrivan.manku.data.PageData;

import java.util.ArrayList;

/**
 * A chapter to download: book id, chapter id and its pages (the JSON array of ChapterData.pageDetailed).
 */
public class DownloadItem {
	private String bid;
	private String cid;
	private ArrayList<PageData> pageDataList;

	public DownloadItem(String bid, String cid, String pagesJson) {
		this.bid = bid;
		this.cid = cid;
		// Callers get this same list back from getPageDataList.
		this.pageDataList = PageData.parseJSONString(pagesJson);
	}

	public String getBid() {
		return bid;
	}

	public String getCid() {
		return cid;
	}

	public int getPageNum() {
		return pageDataList.size();
	}

	public ArrayList<PageData> getPageDataList() {
		return pageDataList;
	}
}
