/*
 * Mutable holder for download-progress fields, with no parsing or behaviour of its own.
 */
package com.talrivan.manku.data;

public class DownloadData {

    //章节号，标识当前下载到了哪一章节
    public String cid;

    //当前待下载的图书id
    public String bid;

    public int chapterSize;

    //当前书籍中没有下载完的内容
    public String undownload;
}
