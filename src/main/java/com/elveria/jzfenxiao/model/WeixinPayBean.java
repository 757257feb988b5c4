/*
 * Public-field holder for payment request values, with no logic or validation.
 */
package com.elveria.jzfenxiao.model;

public class WeixinPayBean {


    public int timestamp;
    public String appid;
    public String noncestr;
    public String sign;
    public String partnerid;
    public String prepayid;
    public String packageValue;

}
