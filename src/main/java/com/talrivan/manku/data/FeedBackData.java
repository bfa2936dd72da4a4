/*
 * Parses feedback responses into FeedBackData, either a list from a feedback array or one record
 * from a feedback object. Both string parsers delegate to the JSONObject parser. It copies the
 * present fields and returns null when userId is missing.
 */
package com.talrivan.manku.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈信息<br>
 * feedback : 反馈数据<br>
 * userId：用户id，为空时该条反馈无效<br>
 * createTime：创建时间<br>
 * source：来源<br>
 * content：反馈内容<br>
 */
public class FeedBackData {
    public static String FEEDBACKS="feedback";//JOSN.OBJECT标签
    public static String UID="userId";
    public static String CREATETIME="createTime";
    public static String SOURCE="source";
    public static String CONTENT="content";

    //存放内容
    public String uid;//用户，读者id
    public String content;//反馈内容
    public String createTime;
    /**
     * Read with getBoolean, so a value that is not a boolean throws and ends parsing of that
     * record.
     */
    public boolean source;

    /**
     * If a getter throws, the userId check is skipped and the partly filled record is returned.
     */
    public static FeedBackData parseFeedBackDataFromJSON(JSONObject objects){
        FeedBackData data = new FeedBackData();
        try {
            if (!objects.isNull(FeedBackData.UID)) {
                data.uid = objects.getString(UID);
            }
            if (!objects.isNull(FeedBackData.CREATETIME)) {
                data.createTime = objects.getString(CREATETIME);
            }
            if (!objects.isNull(FeedBackData.SOURCE)) {
                data.source = objects.getBoolean(SOURCE);
            }
            if (!objects.isNull(FeedBackData.CONTENT)) {
                data.content = objects.getString(CONTENT);
            }
            if (data.uid == null) {
                data = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Entries without userId are dropped. A missing key or unparsable text yields an empty list.
     */
    public static ArrayList<FeedBackData> parseFeedBackDatasFromJSON(String jsonString){
        ArrayList<FeedBackData> datas = new ArrayList<FeedBackData>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull(FeedBackData.FEEDBACKS)) {
                JSONArray array = jsonObject.getJSONArray(FeedBackData.FEEDBACKS);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    FeedBackData data = FeedBackData.parseFeedBackDataFromJSON(object);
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
     * Here feedback must be an object, not the array that the list parser expects.
     */
    public static FeedBackData parseFeedBackDataFromJSON(String jsonString){
        // Starts as an empty record, so when feedback is absent or the text fails to parse, the
        // caller gets a record with a null uid rather than null. Only a present object that lacks
        // userId returns null.
        FeedBackData data = new FeedBackData();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull(FeedBackData.FEEDBACKS)) {
                JSONObject object=jsonObject.getJSONObject(FeedBackData.FEEDBACKS);
                data= FeedBackData.parseFeedBackDataFromJSON(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }


}
