/*
 * Parses a JSON array of page entries into PageData, keeping only entries that carry a page
 * number. parseJSONString passes each element to parseJSON, which returns null when page is absent
 * so that pid stays -1. Those nulls are dropped.
 */
package com.talrivan.manku.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节页面信息<br>
 * page：页面唯一id，为-1时无效<br>
 * size：页面大小<br>
 * md5：md5校验<br>
 * key：密匙<br>
 * 字段可能有缺失，缺失字段直接为空；不影响正常使用<br>
 */

public class PageData {

    public static String PAGE="page";
    public static String SIZE="size";
    public static String MD5="md5";
    public static String KEY="key";

    /**
     * -1 is the absent marker, so an entry whose page really is -1 is dropped too.
     */
    public int pid=-1;
    public int size;
    public String md5;
    public String key;

    /**
     * If a getter throws, the -1 check is skipped and the partly filled entry is kept.
     */
    private static PageData parseJSON(JSONObject object){
        PageData data = new PageData();
        try {

            if (!object.isNull(PAGE)) {
                data.pid = object.getInt(PAGE);
            }
            if (!object.isNull(SIZE)) {
                data.size = object.getInt(SIZE);
            }
            if (!object.isNull(MD5)) {
                data.md5 =object.getString(MD5);
            }
            if (!object.isNull(KEY)) {
                data.key=object.getString(KEY);
            }
            if(data.pid==-1){
                data=null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A JSONException stops the loop and returns the entries parsed before it; text that is not an
     * array gives an empty list.
     */
    public static ArrayList<PageData> parseJSONString(String jsonString){
        ArrayList<PageData> datas=new ArrayList<PageData>();
        try {
            JSONArray array = new JSONArray(jsonString);

            for(int i=0;i<array.length();i++){
                JSONObject object = array.getJSONObject(i);
                PageData data = PageData.parseJSON(object);
                if (data != null) {
                    datas.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  datas;
    }

}
