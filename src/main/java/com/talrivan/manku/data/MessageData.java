/*
 * Integer codes, each a public constant, naming the outcome of a task or data request. Every
 * request kind has a success code and a fail code, and the single task code stands apart.
 */
package com.talrivan.manku.data;

public class MessageData {

    /**
     * The only code without a success/fail partner.
     */
    public static final int TASK_EXCUTE=16777183;

    /**
     * Compare against these names rather than the literal numbers, since the numbers do not follow
     * the order of the declarations.
     */
    public static final int GET_DATA_SUCCESS = 16777201;
    public static final int GET_DATA_FAIL = 16777202;

    public static final int GET_DETAIL_DATA_SUCCESS = 16777203;//详细信息

    public static final int GET_DETAIL_DATA_FAIL = 16777204;

    public static final int GET_COMMENT_DATA_SUCCESS= 16777207; //发表评论信息成功

    /**
     * Comment-list codes 16777205/16777206 sit numerically between the detail codes and the
     * comment codes.
     */
    public static final int GET_COMMENTLIST_DATA_SUCCESS=16777205; //评论列表信息获取成功

    public static final int GET_COMMENT_DATA_FAIL = 16777208;

    public static final int GET_COMMENTLIST_DATA_FAIL = 16777206;

    public static final int GET_ORDER_DATA_SUCCESS= 16777209; //获取订单信息成功

    public static final int GET_ORDER_DATA_FAIL = 16777184;

    public static final int GET_PURCHASE_DATA_SUCCESS= 16777185; //获取购买信息成功

    public static final int GET_PURCHASE_DATA_FAIL = 16777186;

    public static final int GET_FEEDBACK_DATA_SUCCESS= 16777169; //意见反馈信息成功

    public static final int GET_FEEDBACK_DATA_FAIL = 16777170;

    public static final int GET_ACTIVE_DATA_SUCCESS= 16777171; //活跃度信息成功

    public static final int GET_ACTIVE_DATA_FAIL = 16777172;

    public static final int GET_VERSION_DATA_SUCCESS= 16777173; //版本信息成功

    public static final int GET_VERSION_DATA_FAIL = 16777174;

    public static final int GET_FEEDBACKLIST_DATA_SUCCESS= 16777193; //意见反馈列表信息成功

    public static final int GET_FEEDBACKLIST_DATA_FAIL = 16777184;

    public static final int GET_ADPOINTS_DATA_SUCCESS= 16777175;//广告积分信息成功

    public static final int GET_ADPOINTS_DATA_FAIL = 16777176;

    public static final int GET_SHAREPOINTS_DATA_SUCCESS= 16777177; //分享积分信息成功

    public static final int GET_SHAREPOINTS_DATA_FAIL = 16777178;

    public static final int GET_USER_DATA_SUCCESS= 16777187; //查看用户信息成功

    public static final int GET_USER_DATA_FAIL = 16777188;

    public static final int GET_RECHARGE_DATA_SUCCESS= 16777189; //充值信息成功

    public static final int GET_RECHARGE_DATA_FAIL = 16777190;

    public static final int GET_LOGIN_DATA_SUCCESS= 16777191; //登录信息成功

    public static final int GET_LOGIN_DATA_FAIL = 16777192;
}
