/*
 * Runs AjaxTask and AppAjaxTask against the shop server and checks what comes back. AjaxTask sends
 * the URL and params and answers the WebView by loading javascript:ajax(null, data, "id"), where
 * data is the JSON reply or null and the id is echoed as a quoted string. AppAjaxTask hands the
 * reply to an HttpResult instead. The tests cover the login token, the loading dialog, odd params
 * and failed or non-JSON replies.
 */
package com.elveria.jzfenxiao.task;

import android.app.Activity;
import android.webkit.WebView;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.ShopCase;
import com.elveria.jzfenxiao.util.HttpResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AjaxTaskTest extends ShopCase {
    private static final String ACTION = "web/jzfenxiao/userCenterAction!";

    /**
     * Waits until the task's answer has been loaded into the WebView, then returns that URL for
     * the assertions.
     */
    private String ajax(String url, String params, String id) throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new WebView(page);
        new AjaxTask(page, web, url, params, id).execute();
        assertTrue(waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:ajax(")));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void postsWithTokenAndAnswersThePage() throws Exception {
        logIn(seed);
        String answer = ajax(Constant.BASE_PATH + ACTION + "validateLogin.action", null, "7");
        // A logged-in validateLogin must come back successful for the seed user, with the id "7"
        // echoed last.
        assertTrue(answer, answer.startsWith("javascript:ajax(null, {\"success\":true,"));
        assertTrue(answer, answer.contains("\"tel\":\"" + seed + "\""));
        assertTrue(answer, answer.endsWith(", \"7\")"));
        // This URL has no pos=no and a dialog is expected here. The pos=no calls below expect
        // none.
        assertTrue(ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void sendsWellFormedParamsOnly() throws Exception {
        String before = server.lastCode(seed);
        // The empty "bad=" and the "x=a=b" pair must not spoil the request. It still succeeds, and
        // the server issues a new code for the phone.
        String answer = ajax(Constant.BASE_PATH + ACTION + "sendMsgrUser.action?pos=no", "phone=" + seed + "&type=1&bad=&x=a=b", "1");
        assertTrue(answer, answer.contains("\"success\":true"));
        assertNotEquals(before, server.lastCode(seed));
        assertNull(ShadowDialog.getLatestDialog());
        // An empty phone value must still produce a reply, one with success false.
        answer = ajax(Constant.BASE_PATH + ACTION + "sendMsgrUser.action?pos=no", "phone=&type=1", "1");
        assertTrue(answer, answer.contains("\"success\":false"));

        // A one-slot array lets the anonymous HttpResult hand the reply out.
        String[] reply = new String[1];
        new AppAjaxTask(Robolectric.buildActivity(Activity.class).setup().get(), Constant.BASE_PATH + ACTION + "sendMsgrUser.action?pos=no", "phone=" + seed + "&type=1&bad=", new HttpResult() {
            public void success(String json) { reply[0] = json; }
            public void fail() { reply[0] = "fail"; }
        }).execute();
        assertTrue(waitFor(() -> reply[0] != null));
        assertTrue(reply[0], reply[0].contains("\"success\":true"));
    }

    @Test
    public void failedOrNonJsonReplyGivesNullData() throws Exception {
        // An XML reply is not JSON, so data is null while the id "x" is still echoed.
        assertEquals("javascript:ajax(null, null, \"x\")", ajax(Constant.BASE_PATH + "appversion.xml?pos=no", null, "x"));
        // Port 1 refuses the connection, so data is null, and a null id is written as the quoted
        // string "null".
        assertEquals("javascript:ajax(null, null, \"null\")", ajax("http://127.0.0.1:1/?pos=no", null, null));
    }
}
