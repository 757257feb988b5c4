/*
 * On create, each screen that extends this casts the application to MyApplication, registers
 * itself there, reuses the application's shared Gson and builds its own MyDialog. On destroy it
 * unregisters itself before the framework teardown runs.
 */
package com.elveria.jzfenxiao.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;

/**
 * 所有页面的基类：登记到 MyApplication，以便 exit() 和 logout 统一关闭
 */
public class BaseActivity extends FragmentActivity {
    protected MyApplication application;
    protected MyDialog dialog;
    protected Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplication();
        application.addActivity(this);
        gson = application.gson;
        dialog = new MyDialog(this);
    }

    /**
     * 设置标题栏文字
     */
    public void setTitleBar(String title) {
        TextView titleText = (TextView) findViewById(R.id.zx_title_text);
        // A layout without the title view makes this a no-op rather than a crash.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        application.removeActivity(this);
        super.onDestroy();
    }
}
