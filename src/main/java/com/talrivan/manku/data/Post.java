/*
 * Parses a post list from the posts array of a response, and can also rewrap that value on its
 * own. Each element goes through parseJSONObject, which keeps a post only when avatar is present.
 */
package com.talrivan.manku.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子信息<br>
 * bid：图书id<br>
 * avatar：封面地址，为空时该帖子无效<br>
 * title：帖子标题<br>
 * 字段可能有缺失，缺失字段直接为空；不影响正常使用<br>
 */
public class Post {

    public static String POSTS = "posts"; //JOSN.OBJECT标签
    public static String AVATAR = "avatar";
    public static String TITLE = "title";
    public static String BID = "book";

    //存放内容
    public String avatar = null;//封面地址
    public String title;//标题
    public String bid;

    /**
     * Avatar decides validity: with no avatar the post is null and left out, whatever title and
     * book hold.
     */
    private static Post parseJSONObject(JSONObject object){
        Post post = new Post();

        try{
            if (!object.isNull(Post.AVATAR)) {
                post.avatar = object.getString(Post.AVATAR);
            }
            if (!object.isNull(Post.TITLE)) {
                post.title = object.getString(Post.TITLE);
            }
            if (!object.isNull(Post.BID)) {
                // bid is read from the book key.
                post.bid = object.getString(Post.BID);
            }
            if (post.avatar == null) {
                post = null;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return post;
    }

    /**
     * getJSONArray is called without an isNull check. A missing or non-array posts value therefore
     * throws, is caught, and gives an empty list.
     */
    public static ArrayList<Post> parseStringToPosts(String jsonString){
        ArrayList<Post> posts = new ArrayList<Post>();

        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array = jsonObject.getJSONArray(Post.POSTS);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Post post = Post.parseJSONObject(object);
                if (post != null) {
                    posts.add(post);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return posts;
    }


    /**
     * Returns "" when posts is missing or its text is empty. Otherwise it wraps the value text X
     * as {posts:X}, with the key written unquoted.
     */
    public static String getPostInfo(String jsonString){
        String result="";

        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            String postContent=jsonObject.getString(POSTS);
            if(postContent!=null&&!postContent.equals("")){
                result="{"+Post.POSTS+":"+postContent+"}";
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return result;
    }

}
