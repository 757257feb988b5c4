/*
 * Shows a modal progress dialog in the app's own style, and its progress image spins once the
 * window has focus. show(text) also sets a message, while show() leaves the text view untouched.
 * Touches outside never close it, and cancel is routed to dismiss.
 */
package com.elveria.jzfenxiao.util;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveria.jzfenxiao.R;

public class MyDialog extends Dialog {

    private TextView tvText;
    private Context context;
    private ImageView ivProgress;

    public MyDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    public void show(CharSequence text) {
        setContentView(R.layout.dialog_layout);
        setCanceledOnTouchOutside(false);
        // The layout is new on every show, so the text view is looked up again.
        tvText = (TextView) findViewById(R.id.tvText);
        tvText.setText(text);
        super.show();
    }

    @Override
    public void show() {
        setContentView(R.layout.dialog_layout);
        setCanceledOnTouchOutside(false);
        super.show();
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The animation restarts whenever the window regains focus; the image view exists only
        // after a show call has set the layout.
        if (!hasFocus) {
            return;
        } else {
            ivProgress = (ImageView) findViewById(R.id.ivProgress);
            Animation mCircleAnim = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_anim);
            ivProgress.startAnimation(mCircleAnim);
        }
    }

}
