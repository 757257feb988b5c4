/*
 * Shows a swipeable gallery built from intent extras: a list of image paths, a flag that tells
 * local files from server URLs, and a starting page. Each page is a fresh ImageView that the
 * shared ImageLoader fills using the application's display options. Each view is added to the
 * container when its page is instantiated and removed when the page is destroyed.
 */
package com.elveria.jzfenxiao.image;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.activity.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 查看图片：image_urls 图片集合，image_index 默认选中，file_index 1:服务器 2:本地
 */
public class ImagePagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
        // Only the string "2" marks local files; any other value, or no extra at all, treats
        // entries as server URLs.
        final boolean local = "2".equals(getIntent().getStringExtra("file_index"));
        int index = 0;
        try {
            // A missing or non-numeric index falls back to page 0. Integer.parseInt(null) also
            // throws NumberFormatException, so an absent extra is covered too.
            index = Integer.parseInt(getIntent().getStringExtra("image_index"));
        } catch (NumberFormatException e) {
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImagePagerActivity.this);
                String url = urls.get(position);
                ImageLoader.getInstance().displayImage(local ? "file://" + url : url, imageView, application.options);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(index);
    }
}
