/*
 * Parses a book-detail response. The object under book becomes a BookDetailedData only if it
 * carries _id, and its description, category, download and chapters values are copied as text.
 */
package com.talrivan.manku.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书详情<br>
 * bid：图书唯一id，若服务器传回的图书id为空，则该图书信息拉取失败<br>
 * description：图书描述<br>
 * category：图书分类<br>
 * detailed：图书目录内容<br>
 * download：下载信息<br>
 * 字段可能有缺失，缺失字段数据为空；不影响正常使用<br>
 *
 */
public class BookDetailedData {

    public static String BOOK = "book";
    public static String BID = "_id";
    public static String DESCRIPTION = "description";
    public static String CATEGORY = "category";
    /**
     * The detailed field is filled from the chapters key, not from a key named detailed.
     */
    public static String DETAILED = "chapters";
    public static String DOWNLOAD = "download";

    public String bid = null;
    /**
     * Defaults are empty strings, so a missing key yields "" rather than null.
     */
    public String detailed = "";
    public String description = "";
    public String category = "";
    public String download = "";


    /**
     * Returns null if the text is not JSON, book is absent or _id is absent. If a getter throws
     * after the object is created, the partly filled object is returned.
     */
    public static BookDetailedData parseBookDetailedDataFromJSON(String jsonString) {
        BookDetailedData data = null;
        try {
            JSONObject jsonO = new JSONObject(jsonString);

            if (!jsonO.isNull(BOOK)) {
                JSONObject bookO = jsonO.getJSONObject(BOOK);
                if (!bookO.isNull(BID)) {
                    data = new BookDetailedData();
                    data.bid = bookO.getString(BID);
                    if (!bookO.isNull(DESCRIPTION)) {
                        data.description = bookO.getString(DESCRIPTION);
                    }
                    if (!bookO.isNull(CATEGORY)) {
                        data.category = bookO.getString(CATEGORY);
                    }
                    if (!bookO.isNull(DOWNLOAD)) {
                        data.download = bookO.getString(DOWNLOAD);
                    }
                    if (!bookO.isNull(DETAILED)) {
                        data.detailed = bookO.getString(DETAILED);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
