/*
 * Runs a POST on a background thread and hands the result to the page's JavaScript function
 * ajax(null, data, id) in the given WebView. The constructor shows a loading dialog unless the URL
 * contains "pos=no". doInBackground sends the stored user name and token plus the caller's k=v
 * pairs. onPostExecute parses the body as JSON, calls the script with the value or null, then
 * closes the dialog. The task must be created on the UI thread, because the constructor shows a
 * dialog.
 */
package com.elveria.jzfenxiao.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * ajax 获取数据
 */
public class AjaxTask extends AsyncTask<Void, Void, String> {

    private WebView webView = null;
    private String url;
    private String params;
    private String dataid;
    private MyDialog mpd = null;
    private MyApplication application;

    public AjaxTask(Activity activity, WebView webView, String url, String params, String dataid) {
        // 结果回调到此 WebView 的 js
        this.webView = webView;
        // 回传给 js 的数据Id
        this.dataid = dataid;
        this.url = url;
        this.params = params;
        application = (MyApplication) activity.getApplication();

        // With "pos=no", mpd stays null and onPostExecute skips the cancel.
        if (!url.contains("pos=no")) {
            mpd = new MyDialog(activity);
            mpd.show("加载中,请稍后....");
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Map<String, String> data = new HashMap<String, String>();
            // Token fields are sent only when both the user name and the token are set.
            if (application.getUserName() != null && application.getToken() != null) {
                data.put("token_name", application.getUserName());
                data.put("token", application.getToken());
            }

            // A 5-second timeout. A timeout, or any other exception, makes this method return
            // null.
            Connection conn = Jsoup.connect(url).ignoreContentType(true).method(Connection.Method.POST).timeout(5000);
            if (StringUtils.isObjectNotEmpty(this.params)) {
                // Each pair must split on "=" into exactly two parts. For example, "a=1&b=2"
                // yields a and b, while "c=" and "d=e=f" are dropped. Later keys overwrite earlier
                // ones, token_name and token included.
                String[] kvs = this.params.split("&");
                if (kvs != null && kvs.length > 0) {
                    for (String kv : kvs) {
                        if (StringUtils.isObjectNotEmpty(kv) && kv.split("=").length == 2) {
                            data.put(kv.split("=")[0], kv.split("=")[1]);
                        }
                    }
                }
            }

            // With no fields, the POST goes out without form data.
            if (data.size() > 0) {
                conn.data(data);
            }
            Connection.Response response = conn.execute();
            if (response != null) {
                return response.body();
            }
        } catch (Exception e) {
            // Failures are swallowed, so the page receives null data.
            e.getMessage();
        }
        return null;

    }

    @Override
    protected void onPostExecute(String json) {

        // String.valueOf turns a null dataid into the text "null". That text is then written as a
        // quoted JavaScript string, e.g. 7 becomes "7".
        String idLiteral = toScriptLiteral(new JsonPrimitive(String.valueOf(dataid)));
        JsonElement data = null;
        if (json != null) {
            try {
                // A body that fails to parse is treated like no response, so the script receives
                // null.
                data = new JsonParser().parse(json);
            } catch (JsonParseException e) {
                data = null;
            }
        }
        if (data != null) {
            // The JSON text is embedded as a JavaScript expression, so objects, arrays and
            // primitives arrive as values, not strings.
            webView.loadUrl("javascript:ajax(null, " + toScriptLiteral(data) + ", " + idLiteral + ")");
        } else {
            webView.loadUrl("javascript:ajax(null, null, " + idLiteral + ")");
        }
        if (mpd != null) {
            mpd.cancel();
        }
    }

    private static String toScriptLiteral(JsonElement element) {
        return element.toString().replace("%", "\\u0025");
    }
}
