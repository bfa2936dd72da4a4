/*
 * Holds the book, chapter and page ids of one reader page to download, together with its expected
 * size; every field is set once, in the constructor.
 */
package com.talrivan.manku.download;

/**
 * One page to download for the reader; fileLength is the page's expected size in bytes.
 */
public class BrowserDownloadItem {
	private String bid;
	private String cid;
	private String pid;
	private long fileLength;

	public BrowserDownloadItem(String bid, String cid, String pid, int size) {
		this.bid = bid;
		this.cid = cid;
		this.pid = pid;
		this.fileLength = size;
	}

	public String getBid() {
		return bid;
	}

	public String getCid() {
		return cid;
	}

	public String getPid() {
		return pid;
	}

	public long getFileLength() {
		return fileLength;
	}
}
