/*
 * Covers SplashActivity's start paths. A first run clears cookies, asks for permissions and opens
 * the guide. A saved user is validated with the server, then either refreshed and sent to the main
 * screen or dropped and sent to login. Having no user, or no network, also leads to login.
 */
package com.elveria.jzfenxiao.activity;

import android.webkit.CookieManager;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.ShopCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ShopCase {

    /**
     * Marks the app as already run and pre-grants the permissions, so the splash goes straight to
     * checking the login.
     */
    private void splash() {
        app.saveData("isfirst", "1");
        shadowOf(app).grantPermissions(SplashActivity.permissions);
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @Test
    public void firstRunClearsCookiesAsksPermissionsAndOpensGuide() throws Exception {
        CookieManager.getInstance().setCookie(Constant.BASE_PATH, "JSESSIONID=1");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(CookieManager.getInstance().getCookie(Constant.BASE_PATH));
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        assertArrayEquals(SplashActivity.permissions, asked.requestedPermissions);
        // Answering with two grants lets the splash continue to the guide.
        splash.get().onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{0, 0});
        assertNotNull(waitForScreen(YindaoActivity.class));
    }

    @Test
    public void savedLoginIsValidatedRefreshedAndOpensMain() throws Exception {
        logIn(seed, "vipLevel", 0);
        splash();
        assertNotNull(waitForScreen(MainActivity.class));
        // The stored vipLevel 0 was replaced by the server's value, 1.
        assertEquals(1, app.getLogin_user().getVipLevel());
    }

    @Test
    public void refusedTokenOpensLoginAndDropsUser() throws Exception {
        // A stale appstr makes the server refuse the saved login.
        logIn(seed, "appstr", "stale");
        splash();
        assertNotNull(waitForScreen(Login_Activity.class));
        assertNull(app.getLogin_user());
    }

    @Test
    public void noLoginOrNetworkFailureOpensLogin() throws Exception {
        splash();
        assertNotNull(waitForScreen(Login_Activity.class));
        logIn(seed);
        // Port 1 on the loopback address refuses connections, which gives a network failure that
        // ends in the timeout toast.
        Constant.BASE_PATH = "http://127.0.0.1:1/";
        splash();
        assertNotNull(waitForScreen(Login_Activity.class));
        assertEquals("登录超时！", toast());
    }
}
