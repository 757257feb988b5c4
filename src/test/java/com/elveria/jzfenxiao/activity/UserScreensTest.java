/*
 * Tests the login and register screens against the local server. Code requests validate the phone,
 * disable the button and report the send, and a refusal or timeout frees the button again. Login
 * and registration check their fields, and with a valid code they open the main screen and store
 * the user.
 */
package com.elveria.jzfenxiao.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.ShopCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class UserScreensTest extends ShopCase {

    private static TextView view(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    /** Asks for a code and returns the one the server sent by SMS. */
    private String requestCode(Activity screen, String phone) throws Exception {
        view(screen, R.id.phone).setText(phone);
        TextView button = view(screen, R.id.btnCode);
        button.performClick();
        // The button becomes unclickable as soon as it is clicked, before the server replies.
        assertFalse(button.isClickable());
        // Once the label starts with 发送成功 the code has been sent, so the server can say which code
        // this phone received.
        assertTrue(waitFor(() -> button.getText().toString().startsWith("发送成功")));
        return server.lastCode(phone);
    }

    @Test
    public void codeRequestChecksPhoneAndCountsDown() throws Exception {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        TextView button = view(login, R.id.btnCode);
        // With no phone entered the check fails before any request is made.
        button.performClick();
        assertEquals("请输入手机号", toast());
        // A ten-digit number is refused as malformed.
        view(login, R.id.phone).setText("1380000000");
        button.performClick();
        assertEquals("请输入正确的手机号", toast());
        assertNotNull(requestCode(login, seed));
    }

    @Test
    public void codeRefusalOrTimeoutFreesButton() throws Exception {
        Register_Activity register = Robolectric.buildActivity(Register_Activity.class).setup().get();
        TextView button = view(register, R.id.btnCode);
        // The seed phone is already registered, so the register screen's code request is refused.
        view(register, R.id.phone).setText(seed);
        button.performClick();
        assertTrue(waitFor(() -> "该手机号已注册".equals(toast())));
        // After a refusal the button is clickable again and shows its original label.
        assertTrue(button.isClickable());
        assertEquals("获取验证码", button.getText().toString());
        // Port 1 on loopback refuses connections, so the request fails and the timeout toast
        // appears.
        Constant.BASE_PATH = "http://127.0.0.1:1/";
        button.performClick();
        assertTrue(waitFor(() -> "获取验证码超时，请重试！".equals(toast())));
        assertTrue(button.isClickable());
    }

    @Test
    public void logInByCodeOpensMain() throws Exception {
        // A clock reply in another format doesn't undo the log-in.
        server.time = "17/12/2026";
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        // The login uses the code the server actually sent.
        view(login, R.id.code).setText(requestCode(login, seed));
        view(login, R.id.login).performClick();
        // While the login is in progress, a progress dialog shows its wait message.
        assertEquals("正在登录，请稍后...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
        assertNotNull(waitForScreen(MainActivity.class));
        assertTrue(login.isFinishing());
        // Both the user name and the stored user's tel now hold the seed phone.
        assertEquals(seed, app.getUserName());
        assertEquals(seed, app.getLogin_user().getTel());
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongCode() throws Exception {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        view(login, R.id.login).performClick();
        assertEquals("请输入手机号", toast());
        view(login, R.id.phone).setText(seed);
        view(login, R.id.login).performClick();
        assertEquals("请输入验证码", toast());
        view(login, R.id.code).setText("x");
        // Releasing Enter in the code field also submits, here with a wrong code.
        view(login, R.id.code).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitFor(() -> "验证码错误".equals(toast())));
        // A wrong code keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerOpensMainWithVipShopList() throws Exception {
        server.time = "17/12/2026";
        Register_Activity register = Robolectric.buildActivity(Register_Activity.class).setup().get();
        // nextInt(89999999) gives 0 to 89999998, so phones range from 13910000000 to 13999999998
        // and are unlikely to be registered already.
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
        view(register, R.id.uname).setText("张三");
        view(register, R.id.code).setText(requestCode(register, phone));
        view(register, R.id.yqm).setText(server.seedInviteCode());
        view(register, R.id.login).performClick();
        // waitForScreen consumes started activities in order, so WebActivity on the vip_shop_list
        // page must be taken before the main screen that follows it.
        Intent list = waitForScreen(WebActivity.class);
        assertNotNull(waitForScreen(MainActivity.class));
        assertEquals(Constant.BASE_PATH + "app/wx/newshop/vip_shop_list.jsp", list.getStringExtra("path"));
        assertEquals(phone, app.getUserName());
        // A fresh registration has vipLevel 0.
        assertEquals(0, app.getLogin_user().getVipLevel());
    }

    @Test
    public void registerRefusesEmptyFields() throws Exception {
        Register_Activity register = Robolectric.buildActivity(Register_Activity.class).setup().get();
        view(register, R.id.login).performClick();
        // The name is checked first; with name, phone and code filled in, the missing invite code
        // is what gets reported.
        assertEquals("请输入真实姓名", toast());
        view(register, R.id.uname).setText("张三");
        view(register, R.id.phone).setText("13900000000");
        view(register, R.id.code).setText("123456");
        view(register, R.id.login).performClick();
        assertEquals("请输入邀请码", toast());
    }
}
