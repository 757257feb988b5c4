/*
 * Adds a protected code-button field to BaseActivity, exposed through getBtnCode and null until a
 * subclass sets it.
 */
package com.elveria.jzfenxiao.activity;

import android.widget.TextView;

/**
 * 登录、注册页面的基类，持有获取验证码按钮，供 YZMTask 倒计时使用
 */
public class UserBaseActivity extends BaseActivity {
    protected TextView btnCode;

    public TextView getBtnCode() {
        return btnCode;
    }
}
