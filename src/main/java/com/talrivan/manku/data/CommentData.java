/*
 * Parses a comment-list response. Each element of the comments array becomes a CommentData, and
 * the total count is written into the static totalNum shared by all callers.
 */
package com.talrivan.manku.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>
 * comments : 数组某图书评论数据<br>
 * createTime：评论时间<br>
 * avatar：头像地址<br>
 * content：评论内容<br>
 * author：评论人昵称<br>
 */
public class CommentData {
    public static String COMMENTS = "comments"; //JOSN.OBJECT标签
    public static String AUTHOR = "author";
    public static String CONTENT = "content";
    public static String CREATETIME = "createTime";
    public static String AVATAR = "avatar";
    public static String TATAL = "total";

    /**
     * Shared across all parses. A response without total leaves the previous value in place, so
     * the count can belong to an earlier list.
     */
    public static int totalNum=0;

    //存放内容
    public String author;
    public String content;
    public String createTime;
    public String avatar;

    /**
     * Never returns null: an element with none of the keys gives a record of all-null fields, and
     * the list keeps it.
     */
    private static CommentData parseJOSN(JSONObject object) {
        CommentData data = new CommentData();
        try {
            if (!object.isNull(AUTHOR)) {
                data.author = object.getString(AUTHOR);
            }
            if (!object.isNull(CONTENT)) {
                data.content = object.getString(CONTENT);
            }
            if (!object.isNull(CREATETIME)) {
                data.createTime = object.getString(CREATETIME);
            }
            if (!object.isNull(AVATAR)) {
                data.avatar = object.getString(AVATAR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static ArrayList<CommentData> parseString(String jsonString){
        ArrayList<CommentData> datas=new ArrayList<CommentData>();
        try {
            JSONObject objects=new JSONObject(jsonString);

            if(!objects.isNull(COMMENTS)){
                JSONArray array=objects.getJSONArray(COMMENTS);

                for(int i=0;i<array.length();i++){
                    JSONObject object=array.getJSONObject(i);
                    CommentData data=CommentData.parseJOSN(object);
                    if(data!=null){
                       datas.add(data);
                    }
                }

            }

            // Read after the array, so a JSONException while parsing comments skips updating
            // totalNum.
            if(!objects.isNull(TATAL)){
                CommentData.totalNum=objects.getInt(TATAL);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  datas;
    }
}
