// Stand-in for Baidu push's PushManager, which no registry serves. startWork binds this device:
// it keeps one channel id per install and hands it to the app's push receiver by broadcast, as the
// real service does. No messages are pushed.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
        String channelId = prefs.getString("channel_id", null);
        if (channelId == null) {
            channelId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString("channel_id", channelId).commit();
        }
        boolean ok = loginType == PushConstants.LOGIN_TYPE_API_KEY && apiKey != null && !apiKey.isEmpty();
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", "method_bind");
        intent.putExtra("error_code", ok ? 0 : 10001);
        intent.putExtra("app_id", apiKey);
        intent.putExtra("channel_id", ok ? channelId : null);
        intent.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
