/*
 * Checks how the app's login token is built and that the shop server accepts it. The token is the
 * MD5 of the current minute joined with the MD5 of the user's appstr, where the minute comes from
 * the app's date rather than the device clock. A skewed date therefore yields a token the server
 * rejects until the date is reset from the server's time.jsp.
 */
package com.elveria.jzfenxiao.util;

import com.elveria.jzfenxiao.ShopCase;

import org.jsoup.Jsoup;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TokenTest extends ShopCase {

    /**
     * Sends the user name and token as form data straight to validateLogin, outside the app, and
     * reads success from the reply.
     */
    private boolean accepted() throws Exception {
        String body = Jsoup.connect(server.basePath() + "web/jzfenxiao/userCenterAction!validateLogin.action")
                .data("token_name", app.getUserName()).data("token", app.getToken()).ignoreContentType(true).execute().body();
        return body.contains("\"success\":true");
    }

    @Test
    public void tokenIsMinuteMd5PlusAppstrMd5AndServerAcceptsIt() throws Exception {
        assertNull(app.getToken());
        logIn(seed);
        String appstr = (String) server.user(seed).get("appstr");
        // yyyyMMddHHmm gives twelve digits, so the token changes with each minute of the app's
        // date.
        String minute = new SimpleDateFormat("yyyyMMddHHmm").format(app.getDate());
        assertEquals(StringUtils.string2MD5(minute + StringUtils.string2MD5(appstr)), app.getToken());
        // An MD5 written in hex is 32 characters.
        assertEquals(32, app.getToken().length());
        assertTrue(accepted());
    }

    @Test
    public void tokenFollowsTheSyncedServerClock() throws Exception {
        logIn(seed);
        // Ten minutes behind gives another minute string, and so another token, which the server
        // must refuse.
        app.setDate(new Date(System.currentTimeMillis() - 10 * 60 * 1000));
        assertEquals(false, accepted());
        String time = Jsoup.connect(server.basePath() + "time.jsp").execute().body().trim();
        app.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        assertTrue(accepted());
    }
}
