/*
 * Acts as the process-wide application object. It publishes itself through a static field and
 * configures the image loader once at startup. It caches the logged-in user, the user name and a
 * clock offset in memory over values stored in the default SharedPreferences. Readers load lazily,
 * while writers either update the cache or clear it so the next read reloads. It also tracks open
 * activities so logout and exit can finish them together, and it checks runtime permissions for an
 * activity.
 */
package com.elveria.jzfenxiao.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.activity.Login_Activity;
import com.elveria.jzfenxiao.activity.MainActivity;
import com.elveria.jzfenxiao.model.User;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * 应用程序自定义Application类,需要在manifest中注册
 *
 */
public class MyApplication extends Application {
	/**
	 * Activities registered through addActivity, without duplicates; exit walks this list to
	 * finish each of them.
	 */
	private List<Activity> mList = new LinkedList<Activity>();
	private String userName = null;
	/**
	 * Milliseconds by which the local clock is ahead of the time given to setDate. It starts at 0,
	 * so until setDate runs, getDate returns plain local time.
	 */
	private Long time_difference = 0L;
	private User login_user = null;
	public DisplayImageOptions options;//Imageloader显示配置
	public Gson gson = new Gson();
	/**
	 * Set in onCreate, so it is only usable once the process has created the application.
	 */
	public static MyApplication application;

	public MainActivity mainActivity;

	public static String[] permissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,

	};

	/**
	 * Shared by all callers and cleared at the start of each getPermission, so it only holds the
	 * denied permissions from the latest check.
	 */
	public static List<String> mPermissionList = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// The loader must be configured before the display options below are used to show any
		// image.
		initImageLoader(getApplicationContext());

		//显示图片配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imgloading) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.imgloadfail)  // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.imgloadfail)  // 设置图片加载/解码过程中错误时候显示的图片
				.cacheOnDisc(true)  // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)  // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.EXACTLY) // 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型
				.resetViewBeforeLoading(true)  // 是否在下载前重置ImageView
				.displayer(new RoundedBitmapDisplayer(20))  // 设置圆角图片
				.displayer(new FadeInBitmapDisplayer(100))  // 是否图片加载好后渐入的动画时间
				.build();  // 构建完成
	}

	/**
	 * 图片加载器的初始化
	 */
	public static void initImageLoader(Context context) {
		// LIFO processing loads the most recently queued image request first. The memory cache is
		// limited to 2 MB and the disc cache to 50 MB and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800) // 内存缓存文件的最大长宽
				.threadPoolSize(3) // 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2) // 设置当前线程的优先级
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation你可以通过自己的内存缓存实现
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024) // 缓存到文件的最大数量量
				.discCacheFileNameGenerator(new Md5FileNameGenerator()) // 将保存的时候的URI名称用MD5 加密
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				// 同一个文件夹下缓存的最大文件数量
				.discCacheFileCount(100) // 可以缓存的图片的数量
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				// connectTimeout (5 s), readTimeout (30 s)超时时间
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public String getUserName() {
		// The name is read once from preferences and then served from memory; a null result is
		// read again on the next call because the field stays null.
		if (userName == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			userName = preferences.getString("name_key", null);
		}
		return userName;
	}


	public User getLogin_user() {
		if (login_user == null) {
			// Lazily parses the JSON saved under user_str, with dates as yyyy-MM-dd. If nothing is
			// stored or the JSON is malformed, the exception is swallowed, null is returned, and
			// the next call tries again.
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				String user_str = preferences.getString("user_str", null);
				if (user_str != null) {
					Gson gson = new GsonBuilder()
							.setExclusionStrategies()
							.setDateFormat("yyyy-MM-dd")
							.create();
					login_user = gson.fromJson(user_str, User.class);
				}
			} catch (JsonSyntaxException e) {
			}
		}
		return login_user;
	}

	public void setLogin_user(User login_user) {
		this.login_user = login_user;
	}

	public void saveUserInfo(String user_str) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.edit().putString("user_str", user_str).commit();
		// Clearing the cache makes the next getLogin_user parse the new string. Writing null
		// removes the stored key, so that call then returns null.
		login_user = null;
	}

	public void setUserName(String name) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The cache is updated only when the commit succeeds, so memory matches what was written.
		if (preferences.edit().putString("name_key", name).commit()) {
			userName = name;
		}
	}

	public Date getDate() {
		if (time_difference == null) {
			try {
				Connection conn = Jsoup.connect(Constant.BASE_PATH + "time.jsp");
				conn.ignoreContentType(true);
				conn.method(Connection.Method.GET);
				conn.timeout(3000);
				String result = conn.execute().body();
				if (result != null && !"".equals(result.trim())) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = format.parse(result.trim());
					setDate(date);
				}
			} catch (Exception e) {
			}
			return null;
		} else {
			// The result is local now minus the offset, e.g. with an offset of 60000 ms a local
			// 12:01:00 gives 12:00:00.
			return new Timestamp(new Date().getTime() - time_difference);
		}
	}

	public void setDate(Date date) {
		// Stores local now minus the given time, e.g. a time 2000 ms behind the device gives 2000;
		// a null date leaves the offset unchanged.
		if (date != null)
			time_difference = new Date().getTime() - date.getTime();
	}

	public String getToken() {
		String result = null;
		// getLogin_user runs first so the login_user field read next is loaded from preferences if
		// needed.
		if (getLogin_user() != null && StringUtils.isObjectNotEmpty(login_user.getAppstr())) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
			// The token is the MD5 of the corrected time formatted to the minute, followed by the
			// MD5 of appstr, so it changes every minute.
			result = StringUtils.string2MD5(format.format(getDate()) + StringUtils.string2MD5(login_user.getAppstr()));
		}
		return result;
	}

	public void logout(final Activity activity) {
		// Shows a confirmation dialog. Only its OK button logs out: it clears the user, the stored
		// JSON and the WebView cookies, opens the login screen and finishes every tracked
		// activity.
		final TextProgressDialog tpd = new TextProgressDialog(activity, "提示", "您确定要退出登录吗?");
		// The dialog builds its buttons in onCreate, which runs on show, so show must come before
		// the button getters.
		tpd.show();
		tpd.getOk_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.this.setLogin_user(null);
				MyApplication.this.saveUserInfo(null);
				// 清除cookie
				CookieManager cookieManager = CookieManager.getInstance();
				// removeAllCookies and flush exist only from API 21; older devices clear session
				// cookies and sync through CookieSyncManager.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					cookieManager.removeAllCookies(null);
					cookieManager.flush();
				} else {
					cookieManager.removeSessionCookie();
					CookieSyncManager.getInstance().sync();
				}
				// The login screen is started from the caller before exit finishes that caller, so
				// a screen remains open.
				activity.startActivity(new Intent(activity, Login_Activity.class));
				MyApplication.this.exit();
				tpd.dismiss();
			}
		});
		tpd.showCancel_btn();
		tpd.getCancel_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tpd.dismiss();
			}
		});
	}

	/**
	 * 权限检查
	 */
	public boolean getPermission(Activity ctx, int reqCode) {
		// Returns true only when every entry in permissions is already granted. Otherwise it
		// requests the missing ones and returns false, and the outcome arrives later in the
		// activity's permission-result callback with reqCode.
		boolean isOk = false;
		mPermissionList.clear();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(ctx, permissions[i])
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(permissions[i]);
			}
		}
		if (mPermissionList.isEmpty()) {
			isOk = true;//未授予的权限为空，表示都已授予
		} else {
			//请求权限方法
			Toast.makeText(ctx, "请允许系统获取相关权限,否则将无法正常使用!", Toast.LENGTH_LONG).show();
			// This local array holds only the denied permissions and hides the static field of the
			// same name within the block.
			String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
			ActivityCompat.requestPermissions(ctx, permissions, reqCode);
		}
		return isOk;
	}

	/**
	 * 保存常用私有数据信息
	 */
	public boolean saveData(String key, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = preferences.edit();
		// commit writes synchronously and reports whether the write succeeded.
		return edit.putString(key, value).commit();
	}

	/**
	 * 获取保存的私有数据信息
	 */
	public String getData(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns null when the key was never saved or was removed by saving null.
		return preferences.getString(key, null);
	}

	/**
	 * 添加Activity到容器中
	 */
	public void addActivity(Activity activity) {
		// An activity already in the list is not added twice.
		if (!mList.contains(activity))
			mList.add(activity);
	}

	public void removeActivity(Activity activity) {
		mList.remove(activity);
	}

	/**
	 * 遍历所有Activity并finish
	 */
	public void exit() {
		try {
			// Null entries are skipped and any exception while finishing is swallowed, so the
			// cached user, name and main activity below are still cleared.
			for (Activity activity : mList) {
				if (activity != null)
					activity.finish();
			}
		} catch (Exception e) {
		}
		login_user = null;
		userName = null;
		mainActivity = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Asks for a collection when the system reports low memory; the JVM may treat this only as
		// a hint.
		System.gc();//手动执行GC
	}
}
