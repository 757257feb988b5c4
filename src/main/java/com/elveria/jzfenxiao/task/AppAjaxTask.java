/*
 * Runs a background POST and reports the raw response body to an HttpResult: success(body) when a
 * body arrives, fail() otherwise. Like AjaxTask, it adds the stored user name and token, splits
 * the caller's k=v params, and shows a loading dialog unless the path contains "pos=no". The
 * application instance is read from MyApplication.application when the task is created.
 */
package com.elveria.jzfenxiao.task;

import android.content.Context;
import android.os.AsyncTask;

import com.elveria.jzfenxiao.util.HttpResult;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class AppAjaxTask extends AsyncTask<Void, Void, String> {

    private String url;
    private String params;
    private HttpResult result;
    private MyDialog mpd = null;
    /**
     * If this static is null at construction, the first call in doInBackground throws. The catch
     * then turns that into fail().
     */
    private MyApplication application = MyApplication.application;

    public AppAjaxTask(Context activity, String path, String params, HttpResult result) {
        this.url = path;
        this.params = params;
        this.result = result;
        if (!url.contains("pos=no")) {
            mpd = new MyDialog(activity);
            mpd.show("加载中,请稍后....");
        }
    }

    /**
     * Without params, only the token fields, if any, are posted.
     */
    public AppAjaxTask(Context activity, String path, HttpResult result) {
        this(activity, path, null, result);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Map<String, String> data = new HashMap<String, String>();
            if (application.getUserName() != null && application.getToken() != null) {
                data.put("token_name", application.getUserName());
                data.put("token", application.getToken());
            }

            // A 5-second timeout. Any exception ends in a null body and fail().
            Connection conn = Jsoup.connect(url).ignoreContentType(true).method(Connection.Method.POST).timeout(5000);
            if (StringUtils.isObjectNotEmpty(this.params)) {
                // Splits "k=v&k=v" into form fields, key before "=" and value after. A pair that
                // doesn't split into exactly two parts ("a=", "a=b=c") is dropped, as in AjaxTask.
                // Caller keys replace token entries of the same name.
                String[] kvs = this.params.split("&");
                if (kvs != null && kvs.length > 0) {
                    for (String kv : kvs) {
                        if (StringUtils.isObjectNotEmpty(kv) && kv.split("=").length == 2) {
                            data.put(kv.split("=")[0], kv.split("=")[1]);
                        }
                    }
                }
            }

            // With no fields, the POST is sent without form data.
            if (data.size() > 0) {
                conn.data(data);
            }
            Connection.Response response = conn.execute();
            if (response != null) {
                return response.body();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return null;

    }

    @Override
    protected void onPostExecute(String json) {

        // A null callback is allowed; the dialog is still closed.
        if (result != null) {
            // Only null counts as failure, so an empty body still goes to success.
            if (json != null) {
                result.success(json);
            } else {
                result.fail();
            }
        }
        if (mpd != null) {
            mpd.cancel();
        }
    }
}
