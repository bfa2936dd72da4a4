/*
 * Parses a purchase response into one PurchaseData holding code, score, points and the chapters
 * value as raw text.
 */
package com.talrivan.manku.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    public  static String CODE="code";
    public  static String SCORE="score";
    public  static String POINTS="points";
    public  static String CHAPTERS="chapters";

    /**
     * These defaults of 0 and "" are kept for any missing key, and for every key when the text
     * cannot be parsed, so the result is never null.
     */
    public int code=0;
    public int score=0;
    public int points=0;
    public String detailed="";

    public static PurchaseData parsePurchaseInfoFromJSON(String jsonString){
        PurchaseData data=new PurchaseData();
        try {
            JSONObject objects=new JSONObject(jsonString);

            if(!objects.isNull(CODE)){
                data.code=objects.getInt(CODE);
            }
            if(!objects.isNull(POINTS)){
                data.points=objects.getInt(POINTS);
            }
            if(!objects.isNull(SCORE)){
                data.score=objects.getInt(SCORE);
            }
            // chapters is stored unparsed in detailed, for a later parser to read.
            if(!objects.isNull(CHAPTERS)){
                data.detailed=objects.getString(CHAPTERS);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
