// Stand-in for Baidu push's PushMessageReceiver, which no registry serves: turns the bind broadcast
// of the PushManager stand-in into onBind.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_RECEIVE.equals(intent.getAction()) && "method_bind".equals(intent.getStringExtra("method"))) {
            String channelId = intent.getStringExtra("channel_id");
            onBind(context, intent.getIntExtra("error_code", 0), intent.getStringExtra("app_id"), channelId, channelId,
                    intent.getStringExtra("request_id"));
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);
}
