/*
 * Checks the three-page guide screen: only the last page shows its yindaotu view, and clicking
 * that view opens the login screen and finishes the guide.
 */
package com.elveria.jzfenxiao.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.ShopCase;
import com.elveria.jzfenxiao.adapter.ListViewPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GuideTest extends ShopCase {

    @Test
    public void onlyLastPageLeadsToLogin() throws Exception {
        YindaoActivity guide = Robolectric.buildActivity(YindaoActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.yindao);
        ListViewPagerAdapter pages = (ListViewPagerAdapter) pager.getAdapter();
        // Exactly three pages are expected, matching the loop bound below.
        assertEquals(3, pages.getCount());
        int[] shown = new int[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = pages.getItem(i).getView().findViewById(R.id.yindaotu).getVisibility();
        }
        assertEquals(View.GONE, shown[0]);
        assertEquals(View.GONE, shown[1]);
        assertEquals(View.VISIBLE, shown[2]);
        // The pager is moved to the last page first, as it would be before a user taps.
        pager.setCurrentItem(2);
        pages.getItem(2).getView().findViewById(R.id.yindaotu).performClick();
        // waitForScreen polls for up to ten seconds for the next started activity of that class.
        assertNotNull(waitForScreen(Login_Activity.class));
        assertTrue(guide.isFinishing());
    }
}
