/*
 * Handles the Baidu push bind callback. Only an errorCode of 0 starts an UpdateChannelidTask
 * carrying the new channelId; failed binds are ignored.
 */
package com.elveria.jzfenxiao.util.baidupush;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.elveria.jzfenxiao.task.UpdateChannelidTask;

/**
 * 推送绑定成功后把 channelId 上报服务器
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        if (errorCode == 0) {
            new UpdateChannelidTask(channelId).execute();
        }
    }
}
