/*
 * Read-only user record holding a phone number, an appstr string and a numeric VIP level, with no
 * setters.
 */
package com.elveria.jzfenxiao.model;

/**
 * 登录用户
 */
public class User {
    private String tel;
    private String appstr;
    private int vipLevel;

    public String getTel() {
        return tel;
    }

    public String getAppstr() {
        return appstr;
    }

    public int getVipLevel() {
        return vipLevel;
    }
}
