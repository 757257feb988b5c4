/*
 * Sign-in screen that logs a user in with a phone number and a verification code. On creation it
 * starts a version check on a background thread, prefills the phone field with the stored user
 * name, binds the views and creates the progress dialog that the tasks receive. The code button
 * checks for an 11-character phone number and starts YZMTask. The login button, or Enter in the
 * code field, checks both fields through isTextUtils and starts LoginTask with the application and
 * the dialog. A permission result for request 10010 opens the installer for a stored APK, or the
 * unknown-sources settings if permission is denied.
 */
package com.elveria.jzfenxiao.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.task.LoginTask;
import com.elveria.jzfenxiao.task.YZMTask;
import com.elveria.jzfenxiao.util.HaveNewVersion;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;

import java.io.File;

/**
 * 登录
 */
public class Login_Activity extends UserBaseActivity implements View.OnClickListener {
    private TextView login;
    private EditText phone, code;
    private MyApplication application;
    private MyDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as MyApplication so the stored user name can prefill the phone field and LoginTask
        // can be given the application.
        application = (MyApplication) getApplication();
        setContentView(R.layout.activity_login);
        // The version check runs on its own thread so onCreate is not held up waiting for it.
        new Thread(new HaveNewVersion(this)).start();
        // Views must be bound before onClick() registers listeners on them. The key listener only
        // reads dialog after a key press, which comes after onCreate has created it.
        findViewByid();
        onClick();
        dialog = new MyDialog(this);
    }

    private void onClick() {
        login.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
    }

    private void findViewByid() {
        phone = (EditText) findViewById(R.id.phone);
        if (application.getUserName() != null) {
            phone.setText(application.getUserName());
        }
        code = (EditText) findViewById(R.id.code);
        code.setOnKeyListener(onKey);
        login = (TextView) findViewById(R.id.login);
        btnCode = (TextView) findViewById(R.id.btnCode);
    }

    /**
     * Submits the login when Enter is released in the code field. Checking ACTION_UP makes one key
     * press start one LoginTask, not one for down and one for up. Returning false lets the key
     * event continue to default handling.
     */
    View.OnKeyListener onKey = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction() && isTextUtils()) {
                dialog.show("正在登录，请稍后...");
                new LoginTask(phone.getText().toString(), code.getText().toString(), application, dialog, Login_Activity.this).execute();
            }
            return false;
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCode:
                // The phone is checked for emptiness first, then for a trimmed length of exactly
                // 11. For example "1381234567" (10 characters) gets the second toast, and no
                // request is sent.
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    phone.requestFocus();
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                } else if (!(phone.getText().toString().trim().length() == 11)) {
                    phone.requestFocus();
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.show("连接中，请稍后...");
                    // Login passes "1" as the second argument, where registration passes "0". The
                    // same dialog just shown is handed to the task.
                    new YZMTask(phone.getText().toString(), "1", Login_Activity.this, dialog).execute();
                    yzm();
                }
                break;
            case R.id.login:
                if (isTextUtils()) {
                    dialog.show("正在登录，请稍后...");
                    new LoginTask(phone.getText().toString(), code.getText().toString(), application, dialog, this).execute();
                }
                break;
            case R.id.register:
                startActivity(new Intent(this, Register_Activity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when both fields are non-empty; otherwise it focuses the first empty one
     * and shows a toast. Unlike the code-button check, it does not test the phone length.
     */
    public boolean isTextUtils() {
        boolean bot = false;
        if (TextUtils.isEmpty(phone.getText().toString())) {
            phone.requestFocus();
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code.getText().toString())) {
            code.requestFocus();
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else {
            bot = true;
        }
        return bot;
    }

    /**
     * Disables the code button right after a request is started, so further taps send no more
     * requests, and moves focus to the code field for entry.
     */
    public void yzm() {
        btnCode.setClickable(false);
        code.requestFocus();
    }

    /**
     * Handles request code 10010. If the first permission is granted and the APK exists at the
     * fixed external-storage path, the APK is opened as a FileProvider content URI with read
     * permission granted. A missing file does nothing. A denial or an empty result opens the
     * unknown-app-sources settings with request code 10011.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File saveFile = new File(Environment.getExternalStorageDirectory().getPath(), "/qiulin/qlmaill.apk");
                    if (saveFile.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.elveria.jzfenxiao.FileProvider", saveFile);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 10011);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
