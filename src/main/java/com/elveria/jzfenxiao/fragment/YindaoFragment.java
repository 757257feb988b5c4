/*
 * Shows one guide page. It reads a drawable id from the "id" argument and sets that drawable as
 * the background of the bg layout. On the yd3 page it also makes the yindaotu view visible.
 * Tapping yindaotu starts Login_Activity and finishes the host activity, so the guide is left
 * behind.
 */
package com.elveria.jzfenxiao.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.activity.Login_Activity;

/**
 * 引导
 */

public class YindaoFragment extends Fragment {


    private LinearLayout bg;
    private View yindaotu;
    private View rootView;
    private Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default 0 means no image. The id != 0 check below then leaves the background as the
        // layout sets it.
        int id = getArguments().getInt("id", 0);

        // The inflated view is cached in rootView and reused if the view is created again. That is
        // why it has to be detached from any old parent before it is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_yindao, null);
        }
        bg = (LinearLayout) rootView.findViewById(R.id.bg);
        yindaotu = rootView.findViewById(R.id.yindaotu);
        activity = getActivity();
        // The host activity is captured once here and used by the click handler to start login and
        // finish itself.
        yindaotu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, Login_Activity.class));
                activity.finish();
            }
        });
        if (id != 0) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), id, null);
            bg.setBackground(drawable);
            if (id == R.drawable.yd3) {
                yindaotu.setVisibility(View.VISIBLE);
            }
        }
        // A reused rootView may still be attached to the previous container. Returning it without
        // removing it would make the framework reject a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

}
