/*
 * Turns a JSON array of chapter objects into ChapterData records, and looks up one chapter's files
 * entry by chapter number. Both public methods parse every element through parseJSON. That method
 * rejects entries whose chapter number is missing, so cid keeps its -1 marker. A JSONException
 * stops the loop, prints the trace and returns what was collected so far.
 */
package com.talrivan.manku.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节信息<br>
 * cid：章节id，是chapter字段的数值，为-1时无效<br>
 * name：章节名称<br>
 * price：价格<br>
 * free：是否免费<br>
 * purchased：是否已购买<br>
 * pageDetailed:页面资源信息
 * 字段可能有缺失，缺失字段直接为空；不影响正常使用<br>
 */
public class ChapterData {
    public static String FILES="files";
    public static String NAME = "name";
    public static String CHAPTER = "chapter";
    public static String FREE = "free";
    public static String PRICE = "price";
    public static String PURCHASED = "purchased";

    /**
     * -1 marks an absent chapter number; an entry that actually sends chapter -1 is rejected the
     * same way.
     */
    public int cid = -1;
    public String name;
    public int price;
    public boolean isFree;
    public boolean isPurchased;
    /**
     * Raw text of the files value, kept unparsed for later lookup.
     */
    public String pageDetailed;

    private static ChapterData parseJSON(JSONObject object) {
        ChapterData data = new ChapterData();
        try {
            if (!object.isNull(NAME)) {
                data.name = object.getString(NAME);
            }
            if (!object.isNull(PRICE)) {
                data.price = object.getInt(PRICE);
            }
            if (!object.isNull(CHAPTER)) {
                data.cid = object.getInt(CHAPTER);
            }
            if (!object.isNull(FREE)) {
                data.isFree = object.getBoolean(FREE);
            }
            if (!object.isNull(PURCHASED)) {
                data.isPurchased = object.getBoolean(PURCHASED);
            }
            if (!object.isNull(FILES)) {
                data.pageDetailed = object.getString(FILES);
            }
            // If a getter above throws, this check is skipped and the partly filled record is
            // returned.
            if (data.cid == -1) {
                data = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Example: [{chapter:1},{name:"x"},{chapter:2}] gives two records with cids 1 and 2; the
     * middle entry is dropped.
     */
    public static ArrayList<ChapterData> parseJSONString(String jsonString) {
        ArrayList<ChapterData> datas = new ArrayList<ChapterData>();
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ChapterData data = ChapterData.parseJSON(object);
                if (data != null) {
                    datas.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Scans the whole array without stopping, so with repeated numbers the last match wins.
     * Returns null when no chapter matches, and also when the matching chapter has no files key.
     */
    public static String getCurrentPageDetailedInfo(String jsonString,int cid) {
        String detailInfo=null;
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ChapterData data = ChapterData.parseJSON(object);
                if (data != null && data.cid == cid) {
                    detailInfo=data.pageDetailed;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return detailInfo;
    }



}
