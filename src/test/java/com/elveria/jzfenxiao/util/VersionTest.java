/*
 * Tests HaveNewVersion, the update check that Login_Activity also runs on start, against the shop
 * server's version settings. A newer server version shows a TextProgressDialog with the server's
 * title and notes. OK asks for REQUEST_INSTALL_PACKAGES under code 10010 while the APK downloads
 * to qiulin/qlmaill.apk, and the permission answer either starts the installer on that file or
 * opens the unknown-sources settings. A minVersion above the app's version makes the dialog
 * impossible to dismiss.
 */
package com.elveria.jzfenxiao.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.ShopCase;
import com.elveria.jzfenxiao.activity.Login_Activity;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VersionTest extends ShopCase {

    /** Runs the check against the server's settings; the update dialog it shows, or null. */
    private Dialog check(Login_Activity screen, String version, String minVersion) throws Exception {
        server.version = version;
        server.minVersion = minVersion;
        // getLatestDialog keeps returning the last dialog shown, so only a different instance
        // counts as new.
        Dialog before = ShadowDialog.getLatestDialog();
        new HaveNewVersion(screen).run();
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown != before && shown instanceof TextProgressDialog ? shown : null;
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // Set before the screen is built, so the check it runs on start already sees 1.0.1.
        server.version = "1.0.1";
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof TextProgressDialog));
        TextProgressDialog update = (TextProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(server.title, ((TextView) update.findViewById(R.id.tipTitle)).getText().toString());
        assertTrue(((TextView) update.findViewById(R.id.tipContent)).getText().toString().contains("提升了稳定性"));
        assertEquals(View.VISIBLE, update.getCancel_button().getVisibility());
        update.getOk_button().performClick();
        assertTrue(waitFor(() -> shadowOf(login).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(10010, asked.requestCode);
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, asked.requestedPermissions[0]);
        // The download runs while the permission request is still unanswered, so the file appears
        // before any answer is given.
        assertTrue(waitFor(() -> new File(Environment.getExternalStorageDirectory(), "qiulin/qlmaill.apk").exists()));

        // 0 is PERMISSION_GRANTED. The installer intent must point at a file that matches the
        // server's APK byte for byte.
        login.onRequestPermissionsResult(10010, asked.requestedPermissions, new int[]{0});
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] served = Jsoup.connect(server.basePath() + "download/qlmaill.apk").ignoreContentType(true).execute().bodyAsBytes();
        try (InputStream apk = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, apk.readAllBytes());
        }
        // -1 is PERMISSION_DENIED, which must send the user to the settings screen for unknown app
        // sources.
        login.onRequestPermissionsResult(10010, asked.requestedPermissions, new int[]{-1});
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void versionComparisonAndMinVersion() throws Exception {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        idle();
        // None of these shows a dialog while 1.0.1 does, so the app's own version compares as at
        // least 1.0.0 and below 1.0.1.
        for (String same : new String[]{"1.0.0", "0.9.9", "1.0", "0.10.0"}) {
            assertEquals(same, null, check(login, same, "1.0.0"));
        }
        // "1.0.10" must count as newer than 1.0.0, just as "1.0.1" does.
        for (String newer : new String[]{"1.0.1", "1.1.0", "2.0.0", "1.0.10"}) {
            assertTrue(newer, check(login, newer, "1.0.0") != null);
        }
        // With minVersion 1.1.0 the update is forced: the cancel button is gone and the dialog is
        // not cancelable.
        TextProgressDialog forced = (TextProgressDialog) check(login, "1.2.0", "1.1.0");
        assertEquals(View.GONE, forced.getCancel_button().getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        // With minVersion 0.9.0 the update stays optional and cancel stays visible.
        TextProgressDialog optional = (TextProgressDialog) check(login, "1.2.0", "0.9.0");
        assertEquals(View.VISIBLE, optional.getCancel_button().getVisibility());
    }
}
