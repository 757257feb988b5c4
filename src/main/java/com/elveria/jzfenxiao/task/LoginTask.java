/*
 * Logs in with a phone number and verification code on a background thread, then stores the user
 * and opens MainActivity on the UI thread. doInBackground posts phone, code, platform "android"
 * and the app's version name, and parses the reply into Json. Before returning, it syncs the
 * server clock into MyApplication. onPostExecute dismisses the passed dialog in every branch. On
 * success it saves the user JSON, sets the login user and user name, and marks "login" as "true"
 * in the "settings" preferences. It then starts MainActivity at the Shopnew page and finishes the
 * login screen.
 */
package com.elveria.jzfenxiao.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.activity.Login_Activity;
import com.elveria.jzfenxiao.activity.MainActivity;
import com.elveria.jzfenxiao.model.Json;
import com.elveria.jzfenxiao.model.User;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LoginTask extends AsyncTask<Void, Void, Json> {
    private String phone;
    private String code;
    private MyApplication application;
    private MyDialog pd;
    private Gson gson;
    private Login_Activity activity;

    public LoginTask(String phone, String code, MyApplication application, MyDialog pd, Login_Activity activity) {
        this.phone = phone;
        this.code = code;
        this.application = application;
        this.pd = pd;
        this.activity = activity;
    }

    @Override
    protected Json doInBackground(Void... params) {
        try {

            String url = "web/jzfenxiao/userCenterAction!loginUser.action";
            Map<String, String> map = new HashMap<>();
            PackageManager packageManager = activity.getPackageManager();
            // A lookup failure is caught below, which leads to a null result and the timeout
            // toast.
            PackageInfo pi = packageManager.getPackageInfo(activity.getPackageName(), 0);
            String clientVer = pi.versionName;


            map.put("phone", phone);
            map.put("yzm", code);
            map.put("l", "android");
            map.put("v", clientVer);
            // gson is built here and reused by onPostExecute. A non-null Json result is only
            // returned after this line has run, so the success path always finds gson set.
            gson = new GsonBuilder().setExclusionStrategies().setDateFormat("yyyy-MM-dd").create();
            // A 15-second timeout. Any exception here also yields null and the "登录超时" toast.
            Connection.Response response = Jsoup.connect(Constant.BASE_PATH + url).ignoreContentType(true).method(Connection.Method.POST).timeout(15000).data(map).execute();
            if (response != null) {
                String body = response.body();
                // An empty body makes Gson return null, which is handled like a timeout. Malformed
                // JSON throws and ends the same way.
                Json json = gson.fromJson(body, Json.class);
                // Clock sync runs after login. A failure here leaves the stored date unchanged and
                // keeps the login result.
                try {
                    String time = Jsoup.connect(Constant.BASE_PATH + "time.jsp").ignoreContentType(true).method(Connection.Method.GET).timeout(5000).execute().body();

                    // Expects "yyyy-MM-dd HH:mm:ss". A blank body or unparsable text leaves the
                    // stored date unchanged.
                    if (time != null && !"".equals(time.trim())) {
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // SimpleDateFormat parses in the device's default time zone.
                        Date date = sf.parse(time.trim()) ;
                        application.setDate(date);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                return json;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Json json) {
        if (json != null) {
            if (json.isSuccess()) {
                pd.dismiss();
                // obj is serialised back to text, and that same text is both stored and converted
                // into a User. This turns whatever generic structure Gson produced into a typed
                // object.
                String p = gson.toJson(json.getObj());
                application.saveUserInfo(p);
                User mtUser = gson.fromJson(p, User.class);
                application.setLogin_user(mtUser);
                // The user name set here is what the ajax and upload tasks send as token_name and
                // name.
                application.setUserName(mtUser.getTel());
                SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // commit() writes the flag synchronously before the next screen starts.
                settings.edit().putString("login", "true").commit();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("path", Constant.BASE_PATH + "Shopnew");
                activity.startActivity(intent);
                // Finishing removes the login screen from the back stack.
                activity.finish();
            } else {
                pd.dismiss();
                // On a rejected login, the server's message is shown as is.
                Toast.makeText(activity, json.getMsg(), Toast.LENGTH_SHORT).show();
            }
        } else {
            pd.dismiss();
            Toast.makeText(activity, "登录超时,请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }
}
