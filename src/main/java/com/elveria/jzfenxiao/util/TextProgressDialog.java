/*
 * Builds a tip dialog from the tip layout, with a title, a scrollable message and OK and cancel
 * buttons. The views are created in onCreate, which runs on the first show, so until then the
 * getters return null and the show and hide cancel methods would touch null views. Callers attach
 * their own OK action through getOk_button, while cancel dismisses by default.
 */
package com.elveria.jzfenxiao.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elveria.jzfenxiao.R;

/**
 * 提示对话框
 *
 */
public class TextProgressDialog extends ProgressDialog {

    private String title;// 标题
    private String content;// 内容
    private TextView title_view;
    private TextView content_view;
    private Button ok_button;
    private Button cancel_button;
    private View line;


    public TextProgressDialog(Context context, String title, String content) {
        super(context);
        this.title = title;
        this.content = content;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initData() {
        // A blank title hides the title view, and blank content is replaced with a fixed
        // placeholder; both values are trimmed before display.
        if (title != null && !"".equals(title.trim())) {
            title_view.setText(title.trim());
        } else {
            title_view.setVisibility(View.GONE);
        }
        if (content != null && !"".equals(content.trim())) {
            content_view.setText(content.trim());
        } else {
            content_view.setText("无内容");
        }
    }

    private void initView() {
        setContentView(R.layout.tip_dialog);
        title_view = (TextView) findViewById(R.id.tipTitle);
        content_view = (TextView) findViewById(R.id.tipContent);
        // Lets long messages scroll inside the text view.
        content_view.setMovementMethod(ScrollingMovementMethod.getInstance());
        ok_button = (Button) findViewById(R.id.tipOk);
        cancel_button = (Button) findViewById(R.id.tipCancel);
        // This default dismiss action is replaced if a caller sets its own listener.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextProgressDialog.this.dismiss();
            }
        });
        line = findViewById(R.id.btn_line);
    }

    public TextView getTitle_view() {
        return title_view;
    }

    public TextView getContent_view() {
        return content_view;
    }

    public Button getOk_button() {
        return ok_button;
    }

    public Button getCancel_button() {
        return cancel_button;
    }

    public void showCancel_btn(){
        // The cancel button and its divider line are shown together and hidden together, so they
        // stay in step.
        cancel_button.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
    }

    public void hideCancel_btn(){
        cancel_button.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }
}
