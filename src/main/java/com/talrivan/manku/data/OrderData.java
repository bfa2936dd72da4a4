/*
 * Parses an order response into one OrderData. Code, score, points and price come from the top
 * level, while orderId, bookId, bookName, type and cost come from the nested order object. The
 * parser never returns null; missing keys leave nulls and zeros.
 */
package com.talrivan.manku.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单信息<br>
 * code：返回码<br>
 * orderId: 订单id<br>
 * bookName:图书名称<br>
 * type:类型<br>
 * cost:消耗<br>
 * score:剩余的金币<br>
 * points ：剩余的星币<br>
 * price： 价格<br>
 */
public class OrderData {

    public  static String CODE = "code";
    public  static String ORDERID = "orderId";
    public  static String BOOKNAME = "bookName";
    public  static String BOOKID = "bookId";
    public  static String TYPE = "type";
    public  static String COST = "cost";
    public  static String PRICE = "price";
    public  static String DETAIL = "detail";
    public  static String ORDER = "order";
    public  static String SCORE="score";
    public  static String POINTS="points";

    /**
     * Numeric fields default to 0, so a real 0 cannot be told apart from a missing key.
     */
    public int code;
    public String orderId;
    public String bookName;
    public String bookId;
    public int type;
    public int cost;
    public int score;
    public int points;
    public int price;

    public static OrderData parseOrderInfoFromJson(String jsonString){
        OrderData data =new OrderData();
        try {
            JSONObject objects =new JSONObject(jsonString);

            if (!objects.isNull(CODE)) {
                data.code = objects.getInt(CODE);
            }

            // The nested fields are read only when order is present; without it they stay null or
            // 0.
            if (!objects.isNull(ORDER)) {

                JSONObject object= objects.getJSONObject(ORDER);

                if (!object.isNull(ORDERID)) {
                    data.orderId = object.getString(ORDERID);
                }

                if (!object.isNull(BOOKID)) {
                    data.bookId = object.getString(BOOKID);
                }

                if (!object.isNull(BOOKNAME)) {
                    data.bookName = object.getString(BOOKNAME);
                }
                if (!object.isNull(TYPE)) {
                    data.type = object.getInt(TYPE);
                }
                if (!object.isNull(COST)) {
                    data.cost = object.getInt(COST);
                }
            }

            // Read after the order block, so a JSONException inside order leaves score, points and
            // price unset.
            if (!objects.isNull(SCORE)) {
                data.score=objects.getInt(SCORE);
            }
            if (!objects.isNull(POINTS)) {
                data.points =objects.getInt(POINTS);
            }

            if (!objects.isNull(PRICE)) {
                data.price=objects.getInt(PRICE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Unparsable text returns a record with every field at its default.
        return data;
    }
}
