package com.talrivan.manku.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @note 本类用来记录用户信息
 */
public class UserData
{
    public static String USER     = "user";
    public static String UID      = "_id";
    public static String NICKNAME = "nickname";
    public static String SCORE    = "score";
    public static String POINTS   = "points";
    public static String SKEY     = "skey";
    public static String HOST     = "host";
    
    /* 用户Id */
    public String        uid      = null;

    /* 用户昵称 */
    public String        nickname;

    /* 用户头像 */
    public String        avatar;

    /* 用户积分 */
    public int           score;

    public int           points;
    
    /* 用户访问秘钥 */
    public String        skey;
    
    public String        host;
    
    /* openID*/
    public String        openId;
    
    /* openKey*/
    public String        openKey;
    
    public String        type;
    
    public String account;
    
    /**
     * Returns null when the response is not valid JSON, a value has the wrong type (a non-numeric
     * score or points), there is no user object or the user has no _id. Fields absent from
     * the JSON keep their defaults, with score and points at 0.
     */
    public static UserData parseUserDataFromJSON(String response)
    {
        UserData data = new UserData();
        try
        {
            JSONObject object = new JSONObject(response);
            if(!object.isNull(USER))
            {
                JSONObject userObject = object.getJSONObject(USER);
                if (!userObject.isNull(UID))
                {
                    data.uid = userObject.getString(UID);
                }
                if (!userObject.isNull(NICKNAME))
                {
                    data.nickname = userObject.getString(NICKNAME);
                }
                if (!userObject.isNull(SCORE))
                {
                    data.score = userObject.getInt(SCORE);
                }
                if (!userObject.isNull(POINTS))
                {
                    data.points = userObject.getInt(POINTS);
                }
            }
            // skey and host are read from the top level of the response, not from inside the user
            // object.
            if(!object.isNull(SKEY))
            {
                data.skey = object.getString(SKEY);
            }
            
            if(!object.isNull(HOST))
            {
                data.host = object.getString(HOST);
            }
            
            // A user without an id counts as no result, even if skey or host were present.
            if(data.uid == null)
            {
                data = null;
            }
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            data = null;
        }
        return data;
    }
}
