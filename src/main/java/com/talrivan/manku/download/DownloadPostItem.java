/*
 * Holds one post image's file id, type and resume offset; all three are fixed at construction, so
 * a new offset needs a new item.
 */
package com.talrivan.manku.download;

/**
 * A post image for DownloadPostManager: file id, bytes already downloaded (the resume offset) and
 * type.
 */
public class DownloadPostItem {
	private String fileId;
	private long finished;
	private String type;

	public DownloadPostItem(String fileId, long finished, String type) {
		this.fileId = fileId;
		this.finished = finished;
		this.type = type;
	}

	public String getFileId() {
		return fileId;
	}

	public long getFinished() {
		return finished;
	}

	public String getType() {
		return type;
	}
}
