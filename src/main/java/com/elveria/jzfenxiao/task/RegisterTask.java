/*
 * Registers a user with name, phone, verification code and invite code, then signs the new user in
 * on the client. doInBackground posts these fields with appType "android", parses the reply into
 * Json and syncs the server clock into MyApplication. onPostExecute dismisses the dialog in every
 * branch. On success it stores the user the same way LoginTask does and marks "login" as "true".
 * It then starts MainActivity, then WebActivity on the vip shop list page, and finishes the
 * register screen.
 */
package com.elveria.jzfenxiao.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.activity.MainActivity;
import com.elveria.jzfenxiao.activity.Register_Activity;
import com.elveria.jzfenxiao.activity.WebActivity;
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

public class RegisterTask extends AsyncTask<Void, Void, Json> {
    private String uname;
    private String phone;
    private String code;
    private String yqm;
    private MyApplication application;
    private MyDialog pd;
    private Gson gson;
    private Register_Activity activity;

    public RegisterTask(String uname, String phone, String code, String yqm, MyApplication application, MyDialog pd, Register_Activity activity) {
        this.uname = uname;
        this.phone = phone;
        this.code = code;
        this.yqm = yqm;
        this.application = application;
        this.pd = pd;
        this.activity = activity;
    }

    @Override
    protected Json doInBackground(Void... params) {
        try {
            String url = "web/jzfenxiao/userCenterAction!appRegister.action";
            Map<String, String> map = new HashMap<>();
            map.put("userName", uname);
            map.put("phone", phone);
            map.put("yzm", code);
            map.put("appType", "android");
            map.put("inviteCode", yqm);
            // gson is built here and reused by onPostExecute. It is always set whenever a non-null
            // Json is returned.
            gson = new GsonBuilder().setExclusionStrategies().setDateFormat("yyyy-MM-dd").create();
            // A 15-second timeout. Any exception yields null and the "请求超时" toast.
            Connection.Response response = Jsoup.connect(Constant.BASE_PATH + url).ignoreContentType(true).method(Connection.Method.POST).timeout(15000).data(map).execute();
            if (response != null) {
                String body = response.body();
                // An empty body makes Gson return null, so the UI shows the timeout toast.
                // Malformed JSON throws and ends the same way.
                Json json = gson.fromJson(body, Json.class);
                // Clock sync runs after the register call. A failure here leaves the stored date
                // unchanged and keeps the register result.
                try {
                    String time = Jsoup.connect(Constant.BASE_PATH + "time.jsp").ignoreContentType(true).method(Connection.Method.GET).timeout(5000).execute().body();

                    // The server time is expected as "yyyy-MM-dd HH:mm:ss" and is parsed in the
                    // device's default time zone.
                    if (time != null && !"".equals(time.trim())) {
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sf.parse(time.trim());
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
                // obj is serialised back to text, which is both stored and converted into a User.
                String p = gson.toJson(json.getObj());
                application.saveUserInfo(p);
                User mtUser = gson.fromJson(p, User.class);
                application.setLogin_user(mtUser);
                // This user name is what later ajax and upload tasks send as token_name and name.
                application.setUserName(mtUser.getTel());
                SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                settings.edit().putString("login", "true").commit();
                Intent intent = new Intent(activity, MainActivity.class);
                // WebActivity is started second, so with standard launch modes it opens above
                // MainActivity.
                activity.startActivity(intent);
                Intent intent2 = new Intent(activity, WebActivity.class);
                intent2.putExtra("path", Constant.BASE_PATH + "app/wx/newshop/vip_shop_list.jsp");
                activity.startActivity(intent2);
                // Finishing removes the register screen from the back stack.
                activity.finish();
            } else {
                pd.dismiss();
                Toast.makeText(activity, json.getMsg(), Toast.LENGTH_SHORT).show();
            }
        } else {
            pd.dismiss();
            Toast.makeText(activity, "请求超时,请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }
}
