package com.talrivan.manku.download;

/**
 * A post image for DownloadPostManager: file id, bytes already downloaded (the resume offset) and
 * type.
 */
public class DownloadPostItem {
	private String fileId;
	private long fileLength;
	private String type;

	public DownloadPostItem(String fileId, long fileLength, String type) {
		this.fileId = fileId;
		this.fileLength = fileLength;
		this.type = type;
	}

	public String getFileId() {
		return fileId;
	}

	public long getFileLength() {
		return fileLength;
	}

	public String getType() {
		return type;
	}
}
