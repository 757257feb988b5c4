/*
 * Uploads the file at path to FileUploadServlet, with the user name and token in the query string,
 * and hands the reply back to the WebActivity. A reply starting with "err:" is shown as a toast
 * with that prefix removed. Any other non-empty reply goes to setPhotoPath. No reply, an empty
 * one, or an exception shows a network-failure toast.
 */
package com.elveria.jzfenxiao.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.activity.WebActivity;
import com.elveria.jzfenxiao.util.FileUploadUtil;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;

public class FileUploadTask extends AsyncTask<Void, Void, String> {

    private WebActivity activity = null;
    private MyApplication application;
    private MyDialog mpd = null;
    private String path;

    public FileUploadTask(WebActivity activity, MyApplication application, String path) {
        super();
        this.application = application;
        this.activity = activity;
        this.path = path;
        // The dialog is always created and shown here, so onPostExecute can cancel it without a
        // null check.
        mpd = new MyDialog(activity);
        mpd.show("加载中,请稍后....");

    }

    @Override
    protected String doInBackground(Void... params) {
        String token = application.getToken();
        // Example: user "u" and token "t" give FileUploadServlet?name=u&token=t, appended to
        // Constant.BASE_PATH. A null name or token appears as the text "null".
        String url = "FileUploadServlet?name=" + application.getUserName() + "&token=" + token;
        try {
            String s = FileUploadUtil.send(Constant.BASE_PATH + url, path);
            // An empty reply is treated like a failed upload.
            if (StringUtils.isObjectNotEmpty(s)) {
                return s;
            }

        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String json) {
        if (json != null) {
            if (!json.startsWith("err:")){
                activity.setPhotoPath(json);
            } else {
                Toast.makeText(activity, json.replace("err:", ""), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, "网络连接失败，请重试！", Toast.LENGTH_SHORT).show();
        }
        mpd.cancel();
    }
}
