package com.talrivan.manku.data;

/**
 * @note 本类用来记录用户的阅读记录
 */
public class ReadData
{
    /* 书籍id */
    public String bid;

    /* 卷id */
    public String pid;

    /* 章节id */
    public String cid;

    /* 阅读时间*/
    public String updateTime;
}
