/*
 * Holds a trade number and score, both starting as empty strings.
 */
package com.talrivan.manku.data;

public class RechargeExData
{
    public String trade_no = "";
    public String score    = "";
}
