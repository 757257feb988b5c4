/*
 * Drives MainActivity against the local shop server. It checks a five-page pager kept in step with
 * radio tabs and a ranking tab shown only to VIP users. It checks double-back exit, a pay-success
 * intent that revalidates the user, and channel-id reporting. It also checks the web pages inside
 * the tabs: token headers, link routing, the file chooser, error reload, pull-to-refresh, the
 * alert dialog and the JavaScript bridge.
 */
package com.elveria.jzfenxiao.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.ShopCase;
import com.elveria.jzfenxiao.adapter.ListViewPagerAdapter;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends ShopCase {

    /**
     * Builds MainActivity and drives it through create, start and resume with the given launch
     * intent; null means no extras.
     */
    private ActivityController<MainActivity> main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.show);
    }

    /**
     * Takes the fragment from the adapter's list rather than from the pager, so this returns null
     * unless that page's view has been created.
     */
    private static View pageView(MainActivity main, int index) {
        return ((ListViewPagerAdapter) pager(main).getAdapter()).getItem(index).getView();
    }

    private static WebView page(MainActivity main, int index) {
        return (WebView) pageView(main, index).findViewById(R.id.webView);
    }

    @Test
    public void tabsAndSwipesInStepRankingOnlyForVip() throws Exception {
        // vipLevel 0 overrides the server's record, so the ranking tab starts hidden.
        logIn(seed, "vipLevel", 0);
        MainActivity main = main(null).get();
        assertEquals(5, pager(main).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.phb).getVisibility());
        // Clicking the second tab moves the pager to page 1; the reverse is checked next, where
        // swiping to page 3 checks the gwc tab.
        main.findViewById(R.id.fenlei).performClick();
        assertEquals(1, pager(main).getCurrentItem());
        pager(main).setCurrentItem(3);
        assertTrue(checked(main, R.id.gwc));
        logIn(seed);
        // A fresh MainActivity launched with extra index 4 opens on the last page and checks the
        // wode tab.
        main = main(new Intent().putExtra("index", 4)).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.phb).getVisibility());
        assertTrue(checked(main, R.id.wode));
    }

    @Test
    public void backTwiceExits() throws Exception {
        logIn(seed);
        MainActivity main = main(null).get();
        // The first back press only shows a hint toast; a second press right after finishes the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次返回鍵退出程序", toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void paySuccessRevalidatesAndShowsRankingAndMine() throws Exception {
        logIn(seed, "vipLevel", 0);
        ActivityController<MainActivity> controller = main(null);
        MainActivity main = controller.get();
        // newIntent delivers the extra to the already running activity instead of creating a new
        // one.
        controller.newIntent(new Intent().putExtra("paySuccess", "true"));
        assertTrue(waitFor(() -> checked(main, R.id.wode)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.phb).getVisibility());
        // The stored user was refreshed from the server, which reports VIP level 1.
        assertEquals(1, app.getLogin_user().getVipLevel());
        // Page 4 ends up loading the member centre URL.
        assertEquals(Constant.BASE_PATH + "web/newshop/shopAction!center.action", shadowOf(page(main, 4)).getLastLoadedUrl());
    }

    @Test
    public void pushChannelIdReachesServer() throws Exception {
        // The count is taken before launch because the server is shared across tests and keeps
        // earlier channel ids.
        int known = server.channelIds().size();
        logIn(seed);
        main(null);
        // Launching the main screen must add exactly one channel id on the server; the report is
        // asynchronous, hence the wait.
        assertTrue(waitFor(() -> server.channelIds().size() == known + 1));
    }

    /** Robolectric has no WebView provider to parse a file chooser's result; this one reads the picked uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a non-null intent yields an array, holding that intent's data
            // uri; anything else yields null, e.g. a cancellation.
            return resultCode == MainActivity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void tabPageLoadsWithTokenAndOpensLinks() throws Exception {
        logIn(seed);
        MainActivity main = main(null).get();
        WebView web = page(main, 0);
        ShadowWebView shadow = shadowOf(web);
        // Tab 0 loads the Shopnew page, sending the phone as token_name and the application's
        // token as token.
        assertEquals(Constant.BASE_PATH + "Shopnew", shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        assertEquals(seed, headers.get("token_name"));
        assertEquals(app.getToken(), headers.get("token"));
        assertTrue(web.getSettings().getUserAgentString().endsWith("; app_request"));
        WebFagment first = (WebFagment) ((ListViewPagerAdapter) pager(main).getAdapter()).getItem(0);
        // A URL outside BASE_PATH is loaded without any token headers.
        first.reloadPage("http://elsewhere.example/page");
        assertTrue(shadow.getLastAdditionalHttpHeaders().isEmpty());

        // Links under BASE_PATH are not loaded in place; they open WebActivity with the URL as the
        // path extra.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, Constant.BASE_PATH + "goods.jsp?id=3");
        assertEquals(Constant.BASE_PATH + "goods.jsp?id=3", waitForScreen(WebActivity.class).getStringExtra("path"));
        // tel: links start an intent carrying the same uri.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:4008001234");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("tel:4008001234"), dial.getData());

        Uri[][] picked = new Uri[1][];
        shadow.getWebChromeClient().onShowFileChooser(web, files -> picked[0] = files, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The chooser started for a result is answered with a gallery uri, which must reach the
        // page's callback unchanged.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    @Test
    public void tabPageErrorRefreshAlertAndBridge() throws Exception {
        logIn(seed);
        MainActivity main = main(null).get();
        WebView web = page(main, 1);
        // A main-frame request to BASE_PATH failing with a refused connection triggers the page's
        // error handling.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Constant.BASE_PATH); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
        // Runs any main-looper work queued by the error callback before the views are inspected.
        idle();
        // The reload image sits beside the WebView in the same parent; clicking it hides the image
        // and shows the WebView again.
        View reload = ((View) web.getParent()).findViewById(R.id.img);
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Changing the stored user name shows that the refresh reads the token name afresh instead
        // of reusing the first load's headers.
        app.setUserName("13900000001");
        PtrFrameLayout pull = (PtrFrameLayout) pageView(main, 1).findViewById(R.id.rotate_header_web_view_frame);
        // The refresh handler is a private field of PtrFrameLayout, so reflection invokes it
        // directly instead of simulating a pull gesture.
        Field handler = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
        handler.setAccessible(true);
        ((PtrHandler) handler.get(pull)).onRefreshBegin(pull);
        assertEquals("13900000001", shadowOf(web).getLastAdditionalHttpHeaders().get("token_name"));

        // A JavaScript alert appears as an app dialog whose tipContent shows the message.
        shadowOf(web).getWebChromeClient().onJsAlert(web, null, "库存不足", null);
        assertEquals("库存不足", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipContent)).getText().toString());

        // Through the bridge registered as aweb, toMain("3") checks the gwc tab, setValue and
        // getValue round-trip a value, and toast shows a toast.
        WebFagment.Phone aweb = (WebFagment.Phone) shadowOf(web).getJavascriptInterface("aweb");
        aweb.toMain("3");
        waitFor(() -> checked(main, R.id.gwc));
        assertTrue(checked(main, R.id.gwc));
        aweb.setValue("cart", "2");
        assertEquals("2", aweb.getValue("cart"));
        aweb.toast("已加入购物车");
        waitFor(() -> "已加入购物车".equals(toast()));
        assertEquals("已加入购物车", toast());
    }
}
