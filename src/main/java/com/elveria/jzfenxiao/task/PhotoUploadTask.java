/*
 * Uploads the file at path to FileUploadServlet, with the stored user name and token in the query
 * string, and reports to an HttpResult. It calls success with a non-empty reply. It calls fail on
 * no reply, an empty reply or an exception. A loading dialog is shown from construction until
 * onPostExecute.
 */
package com.elveria.jzfenxiao.task;

import android.content.Context;
import android.os.AsyncTask;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.util.FileUploadUtil;
import com.elveria.jzfenxiao.util.HttpResult;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;

public class PhotoUploadTask extends AsyncTask<Void, Void, String> {

    private Context context = null;
    private String path;
    private MyDialog mpd = null;
    private HttpResult result;
    /**
     * The application instance is read from the static field when the task is created.
     */
    private MyApplication application = MyApplication.application;


    public PhotoUploadTask(Context activity, String path, HttpResult result) {
        super();
        context = activity;
        this.path = path;
        this.result = result;
        mpd = new MyDialog(context);
        mpd.show("加载中,请稍后....");

    }

    @Override
    protected String doInBackground(Void... params) {
        String token = application.getToken();
        // Example: user "u" and token "t" give FileUploadServlet?name=u&token=t.
        String url = "FileUploadServlet?name=" + application.getUserName() + "&token=" + token;
        try {
            String s = FileUploadUtil.send(Constant.BASE_PATH + url, path);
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
            // result is used without a null check, so callers must pass one. Replies starting with
            // "err:" also arrive here as success.
            result.success(json);
        } else {
            result.fail();
        }
        mpd.cancel();
    }
}
