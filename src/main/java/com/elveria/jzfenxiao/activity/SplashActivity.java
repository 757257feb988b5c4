/*
 * Shows the launch screen, clears WebView cookies, and then opens the guide, login or main screen.
 * A background thread fetches the server time and, when a stored user name and token exist,
 * validates them with the server. A three-second timer runs alongside it. Both end in the same
 * synchronized block on the activity: the first to arrive only sets loadCompleted, and the second
 * calls jumpActivity if storage permission was already granted. When permission had to be
 * requested, onRequestPermissionsResult makes the jump instead.
 */
package com.elveria.jzfenxiao.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.model.Json;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SplashActivity extends BaseActivity {
	private MyApplication appData;
	private boolean toLogin = false;
	/**
	 * Set by whichever of the network thread or the timer finishes first, so the second one can
	 * tell that both are done.
	 */
	private boolean loadCompleted = false;
	private String username = "";
	private String token = "";
	public static String[] permissions = {
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE",
	};
	/**
	 * Static and refilled on each getPermission call, holding only the permissions not yet granted
	 * at that moment.
	 */
	public static List<String> mPermissionList = new ArrayList<String>();
	/**
	 * True only when every permission was granted at startup, or on versions before M; a grant
	 * made later in the dialog does not change it.
	 */
	private boolean isPermission = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		appData = (MyApplication) getApplication();
		username = appData.getUserName();
		token = appData.getToken();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isPermission = getPermission(this, 0);
		} else {
			isPermission = true;
		}
		// A missing name or token skips the network checks below and sends the user to login.
		if (StringUtils.isObjectEmpty(username)
				|| StringUtils.isObjectEmpty(token)) {
			toLogin = true;
		}
		// Cookies are wiped on each launch: API 21+ uses the asynchronous remove followed by
		// flush, older versions use the sync manager.
		CookieManager cookieManager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(null);
			cookieManager.flush();
		} else {
			cookieManager.removeSessionCookie();
			CookieSyncManager.getInstance().sync();
		}

		// The checks run off the UI thread, and each request times out after 3000 ms.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!toLogin) {
						Connection.Response res = Jsoup
								.connect(Constant.BASE_PATH + "time.jsp")
								.ignoreContentType(true).method(Connection.Method.GET)
								.timeout(3000).execute();
						String time = res.body();
						// The body must be a time in yyyy-MM-dd HH:mm:ss form; an empty body
						// forces login, and an unparseable one throws into the catch below, which
						// also forces login.
						if (time != null && !"".equals(time.trim())) {
							Date date = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").parse(time.trim());
							appData.setDate(date);
							if (StringUtils.isObjectNotEmpty(username)
									&& StringUtils.isObjectNotEmpty(token)) {
								res = Jsoup
										.connect(
												Constant.BASE_PATH
														+ "web/jzfenxiao/userCenterAction!validateLogin.action")
										.ignoreContentType(true)
										.method(Connection.Method.GET)
										.data("token_name", username)
										.data("token", token).timeout(3000)
										.execute();
								Json json = new Gson().fromJson(res.body(),
										Json.class);
								// A failed validation clears the saved user info; on success the
								// returned object is stored as JSON and the user name is taken
								// from its tel value.
								if (!json.isSuccess()) {
									toLogin = true;
									appData.saveUserInfo(null);
								} else {
									String userInfo = gson
											.toJson(json.getObj());
									application.saveUserInfo(userInfo);
									application.setUserName(application .getLogin_user().getTel());
								}
							}
						} else {
							toLogin = true;
						}
					}
				} catch (Exception e) {
					// Any failure, timeouts included, leads to login, with a toast posted to the
					// UI thread.
					toLogin = true;
					SplashActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SplashActivity.this, "登录超时！",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// This block and the timer's block both lock the activity, so exactly one of them
				// sees loadCompleted already true.
				synchronized (SplashActivity.this) {
					if (loadCompleted && isPermission) {
						jumpActivity();
					} else {
						loadCompleted = true;
					}
				}
			}
		}).start();
		// With permission granted, the jump waits for both this three-second timer and the network
		// thread, whichever ends later.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (SplashActivity.this) {
					if (loadCompleted && isPermission) {
						jumpActivity();
					} else {
						loadCompleted = true;
					}
				}
			}
		}, 3000);
	}

	private void jumpActivity() {
		Intent intent = null;
		// The guide screen takes priority over login or main whenever isFirst reports a first run.
		if (isFirst()) {
			intent = new Intent(SplashActivity.this, YindaoActivity.class);
		} else {
			if (toLogin) {
				intent = new Intent(SplashActivity.this, Login_Activity.class);
			} else {
				intent = new Intent(SplashActivity.this, MainActivity.class);
			}
		}
		startActivity(intent);
		finish();
	}

	private boolean isFirst() {
		// Returns true only while the isfirst key is absent, and stores the key at once, so the
		// guide appears on the first launch only.
		boolean first = false;
		String isfirst = application.getData("isfirst");
		if (isfirst != null) {
			first = false;
		} else {
			first = true;
			application.saveData("isfirst", "1");
		}

		return first;
	}

	/**
	 * Collects the ungranted permissions, shows a toast and requests them with reqcode; it returns
	 * true only when nothing was missing, so false means a permission dialog is pending.
	 */
	public static boolean getPermission(Activity context, int reqcode) {
		boolean isPermission = false;
		mPermissionList.clear();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(permissions[i]);
			}
		}
		if (mPermissionList.isEmpty()) {
			isPermission = true;// 未授予的权限为空，表示都授予了
		} else {
			Toast.makeText(context, "请允许系统获取相关权限,否则某些功能可能无法正常使用!",
					Toast.LENGTH_LONG).show();
			String[] permissions = mPermissionList
					.toArray(new String[mPermissionList.size()]);// 将列表转为数组
			ActivityCompat.requestPermissions(context, permissions, reqcode);
		}
		return isPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Jumps half a second after the dialog closes, whatever the user chose and whether or not
		// the network thread has finished.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				jumpActivity();
			}
		}, 500);
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

	/**
	 * Left empty so that Back cannot leave the splash screen before the jump.
	 */
	@Override
	public void onBackPressed() {

	}
}
