package com.elveria.jzfenxiao;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.elveria.jzfenxiao.util.MyApplication;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shop.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/** The app under Robolectric, talking to the shop's server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopCase {
    protected static ShopServer server;
    protected MyApplication app;
    protected String seed;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = ShopServer.start(0);
        }
        server.version = "1.0.0";
        server.minVersion = "1.0.0";
        server.time = null;
        Constant.BASE_PATH = server.basePath();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        seed = server.seedPhone();
        // FileProvider caches its roots statically, and each test has its own storage directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The next screen that the app starts of the given class, waiting for it; null if none. */
    protected Intent waitForScreen(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Stores a user as a log-in leaves it: the server's user (with changes), the phone as token name. */
    protected void logIn(String phone, Object... changes) {
        Map<String, Object> user = new HashMap<String, Object>(server.user(phone));
        for (int i = 0; i < changes.length; i += 2) {
            user.put((String) changes[i], changes[i + 1]);
        }
        app.saveUserInfo(new Gson().toJson(user));
        app.setUserName(phone);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
