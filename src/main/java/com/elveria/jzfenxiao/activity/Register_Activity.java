/*
 * Registration screen that collects a real name, phone number, verification code and invitation
 * code. The code button checks for an 11-character phone number and starts YZMTask with "0". The
 * submit button, or Enter in the invitation-code field, checks all four fields through isTextUtils
 * and starts RegisterTask with them, the application and the progress dialog. The back button
 * finishes the activity, and getBtnCode returns this screen's code button.
 */
package com.elveria.jzfenxiao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.task.RegisterTask;
import com.elveria.jzfenxiao.task.YZMTask;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;

/**
 * 注册
 */
public class Register_Activity extends UserBaseActivity implements View.OnClickListener {

    private TextView login;
    private TextView btnCode;
    private EditText code, phone, uname;
    private TextView yqm;
    private MyApplication application;
    private MyDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as MyApplication because RegisterTask is given the application.
        application = (MyApplication) getApplication();
        setContentView(R.layout.activity_register);
        ((TextView) findViewById(R.id.zx_title_text)).setText("注册");
        findViewByid();
        onClick();
        pd = new MyDialog(this);
    }

    private void onClick() {
        login.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        findViewById(R.id.zx_back).setOnClickListener(this);
    }

    private void findViewByid() {
        uname = (EditText) findViewById(R.id.uname);
        phone = (EditText) findViewById(R.id.phone);
        code = (EditText) findViewById(R.id.code);
        login = (TextView) findViewById(R.id.login);
        btnCode = (TextView) findViewById(R.id.btnCode);
        yqm = (TextView) findViewById(R.id.yqm);
        // Enter in the invitation-code field, the last input, submits the form.
        yqm.setOnKeyListener(onKey);
    }

    /**
     * Submits when Enter is released and all fields are filled. Checking ACTION_UP limits this to
     * one RegisterTask per key press, and returning false lets the key event continue.
     */
    View.OnKeyListener onKey = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction() && isTextUtils()) {
                pd.show("正在注册，请稍后...");
                new RegisterTask(uname.getText().toString(), phone.getText().toString(), code.getText().toString(), yqm.getText().toString(), application, pd, Register_Activity.this).execute();
            }
            return false;
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCode:
                // Same phone check as the login screen. An empty field, or a trimmed length other
                // than exactly 11 (for example 12 digits), stops the request with a toast.
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    phone.requestFocus();
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                } else if (!(phone.getText().toString().trim().length() == 11)) {
                    phone.requestFocus();
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else {
                    pd.show("连接中，请稍后...");
                    // Registration passes "0" as the second argument, where login passes "1". The
                    // shown dialog is handed to the task.
                    new YZMTask(phone.getText().toString(), "0", Register_Activity.this, pd).execute();
                    yzm();
                }
                break;
            case R.id.login:
                if (isTextUtils()) {
                    // Here the task is started before the dialog is shown; the Enter-key path
                    // shows the dialog first.
                    new RegisterTask(uname.getText().toString(), phone.getText().toString(), code.getText().toString(), yqm.getText().toString(), application, pd, this).execute();
                    pd.show("正在注册，请稍后...");
                }
                break;
            case R.id.zx_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fields in form order (name, phone, code, invitation code) with
     * StringUtils.isObjectEmpty. It focuses the first empty field, shows a toast and returns
     * false. It returns true only when all four pass. The phone length is not checked here.
     */
    public boolean isTextUtils() {
        boolean bot = false;
        if (StringUtils.isObjectEmpty(uname.getText().toString())) {
            uname.requestFocus();
            Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show();

        } else if (StringUtils.isObjectEmpty(phone.getText().toString())) {
            phone.requestFocus();
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();

        } else if (StringUtils.isObjectEmpty(code.getText().toString())) {
            code.requestFocus();
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();

        } else if (StringUtils.isObjectEmpty(yqm.getText().toString())) {
            yqm.requestFocus();
            Toast.makeText(this, "请输入邀请码", Toast.LENGTH_SHORT).show();

        } else {
            bot = true;
        }
        return bot;
    }

    /**
     * Disables the code button once a request is started, so further taps send nothing, and moves
     * focus to the code field.
     */
    public void yzm() {
        btnCode.setClickable(false);
        code.requestFocus();
    }

    /**
     * Overrides the accessor from the superclass, returning the code button bound in findViewByid.
     */
    @Override
    public TextView getBtnCode() {
        return btnCode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
