/*
 * Posts channelId to the updateBaiduChannelid action in the background and parses the reply into
 * Json. onPostExecute is empty, so the result and any failure are dropped.
 */
package com.elveria.jzfenxiao.task;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.model.Json;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class UpdateChannelidTask extends AsyncTask<Void, Void, Json> {
    private String channelId;
    private Gson gson;

    public UpdateChannelidTask(String channelId) {
        this.channelId = channelId;
    }

    @Override
    protected Json doInBackground(Void... params) {
        String url = "web/jzfenxiao/userCenterAction!updateBaiduChannelid.action";
        Map<String, String> map = new HashMap<>();
        map.put("channelId", channelId);
        try {
            // A 15-second timeout. Any exception, including malformed JSON, yields null.
            gson = new GsonBuilder().setExclusionStrategies().setDateFormat("yyyy-MM-dd").create();
            Connection.Response response = Jsoup.connect(Constant.BASE_PATH + url).ignoreContentType(true).method(Connection.Method.POST).timeout(15000).data(map).execute();
            if (response != null) {
                String body = response.body();
                return gson.fromJson(body, Json.class);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * Nothing runs on the UI thread, so callers get no signal of success or failure.
     */
    @Override
    protected void onPostExecute(Json json) {
    }
}
