/*
 * Requests an SMS verification code for a phone number and drives the activity's code button from
 * the reply. doInBackground posts phone and type off the UI thread and parses the reply into Json.
 * onPostExecute then either starts a per-second countdown on the button or restores the button and
 * shows a toast.
 */
package com.elveria.jzfenxiao.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.activity.UserBaseActivity;
import com.elveria.jzfenxiao.model.Json;
import com.elveria.jzfenxiao.util.MyDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class YZMTask extends AsyncTask<Void, Void, Json> {
	// 手机号
	private String phone;
	// 手机验证码类型
	private String type;
	private UserBaseActivity activity;
	private MyDialog pd;
	private Gson gson;

	public YZMTask(String phone, String type, UserBaseActivity activity, MyDialog pd) {
		this.phone = phone;
		this.activity = activity;
		this.pd = pd;
		this.type = type;
	}

	@Override
	protected Json doInBackground(Void... arg0) {
		Json json = null;
		String url = "web/jzfenxiao/userCenterAction!sendMsgrUser.action";
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("type", type);
		try {
			gson = new GsonBuilder().setExclusionStrategies().setDateFormat("yyyy-MM-dd").create();
			// POST with a 15-second timeout; any exception, including a timeout or an unparsable
			// body, leaves json null, which onPostExecute reports as a timeout.
			Connection.Response response = Jsoup.connect(Constant.BASE_PATH + url).ignoreContentType(true).method(Connection.Method.POST).timeout(15000)
					.data(map).execute();
			if (response != null) {
				json = gson.fromJson(response.body(), Json.class);
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return json;
	}

	@Override
	protected void onPostExecute(final Json json) {
		pd.dismiss();
		if (json != null) {
			if (json.isSuccess()) {
				// Timer ticks run on a background thread, so each tick hops to the UI thread
				// before touching the button.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					int i = 60;

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The counter is decremented before the test, so the immediate
								// first tick shows 59s, and the 60th tick reaches 0 and restores
								// the button; a finishing activity stops the countdown early.
								if (--i < 1 || activity.isFinishing()) {
									activity.getBtnCode().setClickable(true);
									activity.getBtnCode().setText("获取验证码");
									timer.cancel();
								} else {
									activity.getBtnCode().setText("发送成功" + i + "s");
								}
							}
						});
					}
				}, 0, 1000);
			} else {
				Toast.makeText(activity, json.getMsg(), Toast.LENGTH_SHORT).show();
				activity.getBtnCode().setClickable(true);
				activity.getBtnCode().setText("获取验证码");
			}
		} else {
			activity.getBtnCode().setClickable(true);
			activity.getBtnCode().setText("获取验证码");
			Toast.makeText(activity, "获取验证码超时，请重试！", Toast.LENGTH_SHORT).show();
		}
	}

}
