/*
 * Turns a JSON version response into a VersionData object. parseVersionFromJSON parses the
 * response text, takes its app object and passes it to parseVersionDataFromJSON. That method
 * copies each field that is present and not null.
 */
package com.talrivan.manku.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @note 本类用来记录版本信息
 */
public class VersionData
{
    public static String APP          = "app";
    
    public static String VERSIONCODE  = "versionCode";

    public static String URL          = "url";

    public static String LOG          = "log";

    public static String VERSION      = "version";
    
    public static String SYSTEM       = "system";
    
    /* 版本Id */
    public int            versionCode;
    
    /* 路径 */
    public String         url;
    
    /* 版本说明 */
    public String         log;

    /* 版本号 */
    public String         version;

    /* 系统 */
    public String         system;

    /**
     * Absent or null keys keep their defaults: versionCode stays 0 and the strings stay null. A
     * type error, such as a non-numeric versionCode, is logged. The partly filled object is then
     * returned rather than null.
     */
    public static VersionData parseVersionDataFromJSON(JSONObject object)
    {
        VersionData data = new VersionData();
        try
        {
            if (!object.isNull(VERSIONCODE))
            {
                data.versionCode = object.getInt(VERSIONCODE);
            }

            if (!object.isNull(URL))
            {
                data.url = object.getString(URL);
            }

            if (!object.isNull(LOG))
            {
                data.log = object.getString(LOG);
            }

            if (!object.isNull(VERSION))
            {
                data.version = object.getString(VERSION);
            }
            
            if (!object.isNull(SYSTEM))
            {
                data.system = object.getString(SYSTEM);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * If the response is not valid JSON, or the app object is missing or not an object, the empty
     * VersionData created here is returned, with versionCode 0.
     */
    public static VersionData parseVersionFromJSON(String response)
    {
        VersionData data = new VersionData();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if(!jsonObject.isNull(APP))
            {
                JSONObject object = jsonObject.getJSONObject(APP);
                return  parseVersionDataFromJSON(object);
            }
           
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return data;
    }
}
