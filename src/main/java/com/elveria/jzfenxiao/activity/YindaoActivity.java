/*
 * Builds a three-page guide screen. Each page is a YindaoFragment whose arguments carry one
 * drawable resource id under "id". A ListViewPagerAdapter then hands the fragments to the
 * ViewPager.
 */
package com.elveria.jzfenxiao.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.adapter.ListViewPagerAdapter;
import com.elveria.jzfenxiao.fragment.YindaoFragment;

import java.util.ArrayList;
import java.util.List;

public class YindaoActivity extends BaseActivity{
    private ViewPager viewpager;
    private List<Fragment> list = new ArrayList<Fragment>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yindao);

        viewpager = (ViewPager) findViewById(R.id.yindao);
        // Page x gets yd1, yd2 and yd3 in that order. The fragment reads the key "id", and it
        // treats yd3 as the last page, where it shows its tap target.
        for (int x = 0; x < 3; x++) {
            Bundle bundle = new Bundle();
            YindaoFragment fragment = new YindaoFragment();
            if (x == 0) {
                bundle.putInt("id", R.drawable.yd1);
            }
            if (x == 1) {
                bundle.putInt("id", R.drawable.yd2);
            }
            if (x == 2) {
                bundle.putInt("id", R.drawable.yd3);
            }
            fragment.setArguments(bundle);
            list.add(fragment);
        }
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(getSupportFragmentManager(), list);
        viewpager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page alive, so no fragment view is torn down
        // while swiping.
        viewpager.setOffscreenPageLimit(3);
    }
}
