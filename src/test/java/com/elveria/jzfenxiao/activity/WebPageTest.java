/*
 * Drives WebActivity under Robolectric against the shop server and checks both its page shell and
 * the JavaScript bridge it registers under the name "aweb". Every test logs in first, opens a page
 * by putting BASE_PATH plus a page name in the "path" extra, and then calls bridge methods
 * directly, as page script would. The app's answers to the page are read back as the last URL
 * loaded into the WebView, because Robolectric records loadUrl calls instead of running script.
 * Screens the app starts are caught as started intents, and payment, share, image viewing, camera
 * upload and image saving are exercised this way.
 */
package com.elveria.jzfenxiao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.ShopCase;
import com.elveria.jzfenxiao.image.ImagePagerActivity;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.TextProgressDialog;
import com.elveria.jzfenxiao.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends ShopCase {
    /**
     * These are the exact URLs the activity loads to tell the page whether an order was paid. The
     * try/catch keeps a page that lacks the function from raising a script error.
     */
    private static final String PAY_OK = "javascript:try{zhifuCallback()}catch(e){}";
    private static final String PAY_FAILED = "javascript:try{payfailed()}catch(e){}";

    private WebActivity open(String page) {
        return Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("path", Constant.BASE_PATH + page)).setup().get();
    }

    private static WebView web(WebActivity page) {
        return (WebView) page.findViewById(R.id.webView);
    }

    /**
     * Gives null when the activity registered no bridge, which is what a page outside BASE_PATH
     * must get.
     */
    private static WebActivity.Phone aweb(WebActivity page) {
        return (WebActivity.Phone) shadowOf(web(page)).getJavascriptInterface("aweb");
    }

    private static String lastUrl(WebActivity page) {
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    @Test
    public void pageShellAndBridge() throws Exception {
        logIn(seed);
        WebActivity page = open("order.jsp");
        // The loading dialog is up while the page loads and must be gone after onPageFinished.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        ShadowWebView shadow = shadowOf(web(page));
        assertEquals(Constant.BASE_PATH + "order.jsp", shadow.getLastLoadedUrl());
        // The token travels as an extra HTTP header on the first load, and a foreign page further
        // down must get none.
        assertEquals(app.getToken(), shadow.getLastAdditionalHttpHeaders().get("token"));
        assertTrue(web(page).getSettings().getUserAgentString().endsWith("; app_request"));
        page.setTitle("订单");
        assertEquals("订单", ((TextView) page.findViewById(R.id.zx_title_text)).getText().toString());
        // The bridge hands the page the login as a query fragment. For user seed and token T it
        // gives "token_name=<seed>&token=T".
        assertEquals("token_name=" + seed + "&token=" + app.getToken(), aweb(page).getToken());
        assertEquals(Constant.BASE_PATH, aweb(page).basePath());
        aweb(page).copy("ORDER-1");
        waitFor(() -> "复制成功".equals(toast()));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ORDER-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The index arrives from the page as the string "4" and must reach MainActivity as the int
        // 4, with CLEAR_TOP set on the intent.
        aweb(page).toMain("4");
        Intent main = waitForScreen(MainActivity.class);
        assertEquals(4, main.getIntExtra("index", -1));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Robolectric's page title is the page's URL, longer than a title bar's ten characters.
        shadow.getWebViewClient().onPageFinished(web(page), Constant.BASE_PATH + "order.jsp");
        // The overlong title is expected to be dropped to an empty string, not cut to ten
        // characters.
        assertEquals("", ((TextView) page.findViewById(R.id.zx_title_text)).getText().toString());
        assertFalse(loading.isShowing());
        // A link carrying replace=true must open in a new WebActivity and finish this one, so
        // going back skips the replaced page.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web(page), Constant.BASE_PATH + "paid.jsp?replace=true");
        assertEquals(Constant.BASE_PATH + "paid.jsp?replace=true", waitForScreen(WebActivity.class).getStringExtra("path"));
        assertTrue(page.isFinishing());

        WebActivity other = open("help.jsp");
        other.findViewById(R.id.zx_back).performClick();
        assertTrue(other.isFinishing());

        // A page of another site gets neither the token nor the bridge.
        WebActivity foreign = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("path", "http://other.example/a")).setup().get();
        assertNull(shadowOf(web(foreign)).getLastAdditionalHttpHeaders().get("token"));
        assertNull(aweb(foreign));
    }

    @Test
    public void logoutAsksThenClosesEverything() throws Exception {
        logIn(seed);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebActivity page = open("center.jsp");
        // The first logout is refused at the confirm dialog, so the user must stay logged in.
        aweb(page).logout();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TextProgressDialog);
        TextProgressDialog confirm = (TextProgressDialog) ShadowDialog.getLatestDialog();
        confirm.getCancel_button().performClick();
        assertFalse(confirm.isShowing());
        assertNotNull(app.getLogin_user());
        aweb(page).logout();
        // getLatestDialog keeps returning the cancelled dialog, so waiting for a different
        // instance is how the second confirm is detected.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        ((TextProgressDialog) ShadowDialog.getLatestDialog()).getOk_button().performClick();
        assertNull(app.getLogin_user());
        assertNotNull(waitForScreen(Login_Activity.class));
        assertTrue(main.isFinishing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void weixinPayAnswersThroughEntryActivity() throws Exception {
        logIn(seed);
        WebActivity page = open("pay.jsp");
        String order = "{\"appid\":\"wx\",\"partnerid\":\"p1\",\"prepayid\":\"wx201\",\"noncestr\":\"n\",\"timestamp\":1700000000,\"sign\":\"s\"}";
        // Without WeChat installed, the order must be refused with a toast.
        aweb(page).submit(order, "wx");
        assertTrue(waitFor(() -> "您还未安装微信客户端".equals(toast())));
        // The installed flag is static, so the finally block puts it back for later tests.
        WXAPIFactory.setWXAppInstalled(true);
        try {
            aweb(page).submit(order, "wx");
            Intent answer = waitForScreen(WXPayEntryActivity.class);
            // The answer intent is run through WXPayEntryActivity, which must finish at once and
            // report the order to the page as failed.
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
            assertTrue(entry.isFinishing());
            assertTrue(waitFor(() -> PAY_FAILED.equals(lastUrl(page))));
        } finally {
            WXAPIFactory.setWXAppInstalled(false);
        }
        // A "payresult" broadcast with success "1" is the other route to the page's paid callback.
        page.sendBroadcast(new Intent("payresult").putExtra("success", "1"));
        assertTrue(waitFor(() -> PAY_OK.equals(lastUrl(page))));
    }

    @Test
    public void alipayResultStatuses() throws Exception {
        logIn(seed);
        WebActivity page = open("pay.jsp");
        // An empty order string must be refused with a toast.
        aweb(page).submit("", "zfb");
        assertEquals("参数不正确", toast());
        try {
            // PayTask answers with the status set here. 9000 and 8000 must count as paid, and 4000
            // as failed, which also leaves the "支付失败" toast.
            for (String status : new String[]{"9000", "8000", "4000"}) {
                PayTask.setResultStatus(status);
                // This resets the last URL between rounds. Without it, the 8000 round would pass
                // at once on the PAY_OK left over from the 9000 round.
                web(page).loadUrl("about:blank");
                aweb(page).submit("app_id=1&biz_content=order", "zfb");
                String expected = "4000".equals(status) ? PAY_FAILED : PAY_OK;
                assertTrue(status, waitFor(() -> expected.equals(lastUrl(page))));
            }
            assertEquals("支付失败", toast());
        } finally {
            // Restores PayTask's default of 6001, since the status is static and shared across
            // tests.
            PayTask.setResultStatus("6001");
        }
    }

    @Test
    public void shareAndImageViewer() throws Exception {
        logIn(seed);
        WebActivity page = open("goods.jsp");
        aweb(page).share("好物", "快来看", Constant.BASE_PATH + "g.png", Constant.BASE_PATH + "goods.jsp");
        // Sharing must go out as a system chooser wrapping an ACTION_SEND, with the title as the
        // subject and the text and link in the body.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("好物", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("快来看"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Constant.BASE_PATH + "goods.jsp"));

        // The first argument is a comma list of images and the second is the index to open. Here
        // that means three images, with the second one (index 1) showing.
        aweb(page).viewimg("a.jpg,b.jpg,c.jpg", "1", "1");
        Intent viewer = waitForScreen(ImagePagerActivity.class);
        ImagePagerActivity images = Robolectric.buildActivity(ImagePagerActivity.class, viewer).setup().get();
        ViewPager pager = (ViewPager) images.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void cameraPhotoUploadAndImageSave() throws Exception {
        logIn(seed);
        WebActivity page = open("photo.jpg.jsp");
        aweb(page).openCamera();
        // The camera first asks for permissions, and Robolectric does not answer. So the test
        // grants them and delivers the result by hand; each 0 is PERMISSION_GRANTED, one for each
        // of the two permissions the test expects to be asked.
        waitFor(() -> shadowOf(page).getLastRequestedPermission() != null);
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        page.onRequestPermissionsResult(0, asked, new int[]{0, 0});
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        String path = Environment.getExternalStorageDirectory() + "/photo.jpg";
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Plays the camera by writing a 1600 by 1200 JPEG to the output URI named in the
            // capture intent.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // On RESULT_OK the page must get setPhoto with the file path. The file is expected to be
        // rewritten 800 pixels wide, half the width written.
        page.onActivityResult(0, WebActivity.RESULT_OK, null);
        assertEquals("javascript:setPhoto('" + path + "')", lastUrl(page));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(800, size.outWidth);

        aweb(page).uploadPhoto(path);
        assertTrue(waitFor(() -> lastUrl(page).startsWith("javascript:setPhotoPath('upload/")));
        // Strips the setPhotoPath wrapper to leave the stored path under upload/, whose bytes on
        // the server must match the local file.
        String stored = lastUrl(page).replaceAll("^javascript:setPhotoPath\\('|'\\)$", "");
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), server.uploaded(stored));

        // Long-pressing an image in the page offers to save it. After the positive button, the
        // toast names the saved file, which must not be empty.
        shadowOf(web(page)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, Constant.BASE_PATH + stored));
        shadowOf(web(page)).getOnLongClickListener().onLongClick(web(page));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> String.valueOf(toast()).startsWith("图片已保存到 ")));
        assertTrue(new File(toast().substring("图片已保存到 ".length())).length() > 0);

        // With the user info cleared, an upload must be answered with a login-expired toast.
        app.saveUserInfo(null);
        aweb(page).uploadPhoto(path);
        assertTrue(waitFor(() -> "登录已失效".equals(toast())));
    }
}
