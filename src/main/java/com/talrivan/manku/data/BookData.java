/*
 * Maps server book JSON to BookData, either a single object, a list under books, or one book under
 * book. Each string-level parser builds a JSONObject and passes each entry to the per-object
 * parser. That parser copies only keys that are present and non-null, and returns null when _id is
 * absent. The list parser drops those nulls, so the list can be shorter than the array or empty.
 * Any JSONException is printed and whatever was built so far is returned.
 */
package com.talrivan.manku.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书信息<br>
 * bid：图书唯一id，若服务器传回的图书id为空，则该图书信息拉取失败<br>
 * name：图书名字<br>
 * author：图书作者<br>
 * avatar： 图书封面<br>
 * hot：人气<br>
 * price：价格<br>
 * exclusive：是否是独家<br>
 * state：状态<br>
 * updateTime：最新更新时间<br>
 * 字段可能有缺失，缺失字段直接为空；不影响正常使用<br>
 *
 */
public class BookData {

    /**
     * Key names are static but not final, so reassigning one changes parsing for every later call.
     */
    public static String BOOKS = "books"; //JOSN.OBJECT标签
    public static String BOOK = "book";//单本书的JSONOBJECT标签

    public static String BID = "_id";//书本ID
    public static String NAME = "name";//书名
    public static String AUTHOR = "author";//作者
    public static String AVATAR = "avatar";//封面
    public static String HOT = "hot";//人气
    public static String PRICE = "price";//价格
    public static String EXCLUSIVE = "exclusive";//是否独家
    public static String STATE = "state";//状态
    public static String UPDATETIME = "updateTime";//更新时间

    //存放内容
    public String bid = null;//一定要有
    public String name;
    public String author;
    public String avatar;
    public int hot;
    public int price;
    public boolean exclusive;
    public int state;
    public String updateTime;

    /**
     * Missing keys leave Java defaults: null strings, 0 for the numbers and false for exclusive.
     * If a getter throws (for example hot sent as "abc"), control jumps past the bid check, so the
     * partly filled object is returned even when bid is null.
     */
    public static BookData parseBookDataFromJSON(JSONObject object) {
        BookData data = new BookData();
        try {
            if (!object.isNull(BID)) {
                data.bid = object.getString(BID);
            }
            if (!object.isNull(NAME)) {
                data.name = object.getString(NAME);
            }
            if (!object.isNull(AUTHOR)) {
                data.author = object.getString(AUTHOR);
            }
            if (!object.isNull(AVATAR)) {
                data.avatar = object.getString(AVATAR);
            }
            if (!object.isNull(HOT)) {
                data.hot = object.getInt(HOT);
            }
            if (!object.isNull(PRICE)) {
                data.price = object.getInt(PRICE);
            }
            if (!object.isNull(EXCLUSIVE)) {
                data.exclusive = object.getBoolean(EXCLUSIVE);
            }
            if (!object.isNull(STATE)) {
                data.state = object.getInt(STATE);
            }
            if (!object.isNull(UPDATETIME)) {
                data.updateTime = object.getString(UPDATETIME);
            }
            // An absent _id marks a failed fetch, so the record is discarded and null is returned.
            if (data.bid == null) {
                data = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * Returns an empty list, never null, when the text is not JSON or has no books key.
     */
    public static ArrayList<BookData> parseBookDatasFromJSON(String jsonString) {
        ArrayList<BookData> datas = new ArrayList<BookData>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull(BOOKS)) {
                JSONArray array = jsonObject.getJSONArray(BOOKS);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    BookData data = BookData.parseBookDataFromJSON(object);
                    if (data != null) {
                        datas.add(data);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Returns null when the text fails to parse, when book is missing, or when the inner object
     * lacks _id.
     */
    public static BookData parseBookDataFromJSON(String jsonString) {
        BookData data = null;
        try {
            JSONObject jsonO = new JSONObject(jsonString);

            if (!jsonO.isNull(BOOK)) {
                JSONObject bookO = jsonO.getJSONObject(BOOK);
                data = BookData.parseBookDataFromJSON(bookO);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
