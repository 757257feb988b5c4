/*
 * Hosts a web page inside a fragment. It loads the url argument or the site's index page, sends
 * the stored token as request headers to the app's own server, and sends each link click either to
 * a reload in place or to a new WebActivity. Page scripts reach native code through the Phone
 * bridge, registered as aweb, which drives dialogs, sharing, image viewing, tab switching,
 * preference storage and broadcast reloads. onCreateView must run before onActivityCreated,
 * because the latter reads views from the cached rootView. The reloadPage receiver registered in
 * onActivityCreated is unregistered in onDestroy.
 */
package com.elveria.jzfenxiao.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.image.ImagePagerActivity;
import com.elveria.jzfenxiao.receiver.ReloadOrClosePageReceiver;
import com.elveria.jzfenxiao.task.AjaxTask;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;
import com.elveria.jzfenxiao.util.TextProgressDialog;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class WebFagment extends Fragment implements OnClickListener {
	private Activity activity;
	private View rootView;
	private WebView webView;
	private String url;
	private MyApplication application;

	// Pending file-chooser callback from the page, held until onActivityResult answers it or a
	// newer chooser request replaces it.
	public ValueCallback<Uri[]> uploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 2;

	private PtrClassicFrameLayout mPtrFrame;

	private ReloadOrClosePageReceiver reloadPageReceiver;

	private LinearLayout img;

	// dialog tracks page loading and closes at 100% progress; webdialog is shown and hidden only
	// by page script through the bridge.
	private MyDialog dialog;
	private MyDialog webdialog;

	private LinearLayout layout;
	private View back;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		application = (MyApplication) activity.getApplication();
		back = rootView.findViewById(R.id.zx_back);
		back.setVisibility(View.GONE);
		webView = (WebView) rootView.findViewById(R.id.webView);
		mPtrFrame = (PtrClassicFrameLayout) rootView
				.findViewById(R.id.rotate_header_web_view_frame);
		img = (LinearLayout) rootView.findViewById(R.id.img);
		layout = (LinearLayout) rootView.findViewById(R.id.webRoot);

		img.setOnClickListener(this);
		back.setOnClickListener(this);

		// The loading dialog is shown before the first load so that it covers the initial page.
		dialog = new MyDialog(getContext());
		dialog.show();
		webdialog = new MyDialog(getContext());

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocusFromTouch();

		// Consuming long clicks suppresses the WebView's default long-press behaviour.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links go to an outside app, a link equal to the current URL reloads here,
				// and any other link opens in a new WebActivity under the path extra. Returning
				// true in every case keeps this WebView from navigating on its own.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				} else {
					if (url.equals(webView.getUrl())) {
						dialog.show();
						loadUrl(url);
					} else {
						Intent intent = new Intent(activity, WebActivity.class);
						intent.putExtra("path", url);
						activity.startActivity(intent);
					}
				}

				return true;
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				// The API 21+ variant forwards to the string version, so both entry points share
				// one routing rule.
				return shouldOverrideUrlLoading(view, request.getUrl()
						.toString());
			}

			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Below M only this older callback acts; from M on, the request variant below
				// handles errors and reacts only for the main frame, so a failing image or script
				// does not hide the page.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							img.setVisibility(View.VISIBLE);
							webView.stopLoading();
							webView.clearView();
							webView.setVisibility(View.GONE);
						}
					});
				}
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view,
					WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (request.isForMainFrame()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							img.setVisibility(View.VISIBLE);
							webView.stopLoading();
							webView.clearView();
							webView.setVisibility(View.GONE);
						}
					});
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				// Only short titles are shown: a 4-character title appears, while one of 10 or
				// more characters, or one containing 网页, clears the header.
				if (StringUtils.isObjectNotEmpty(title) && title.length() < 10
						&& title.indexOf("网页") < 0) {
					setTitle(title);
				} else {
					setTitle("");
				}
				// Ends a pull-to-refresh started by onRefreshBegin.
				mPtrFrame.refreshComplete();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (100 == newProgress) {
					dialog.cancel();
				}
			}

			// Replaces the native alert with a dialog that cannot be cancelled; returning true
			// tells the WebView the alert is handled, and result.cancel on OK releases the waiting
			// script.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				final TextProgressDialog tpd = new TextProgressDialog(activity,
						"提示", message);
				tpd.show();
				tpd.setCancelable(false);
				tpd.getOk_button().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						result.cancel();
						tpd.dismiss();
					}
				});
				return true;
			}

			// These openFileChooser overloads open an image-only chooser under request code 2.
			protected void openFileChooser(ValueCallback uploadMsg,
					String acceptType) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView mWebView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// A still-pending earlier callback is answered with null first, because the
				// WebView waits for one answer per request.
				if (uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}
				uploadMessage = filePathCallback;
				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, REQUEST_SELECT_FILE);
				} catch (ActivityNotFoundException e) {
					// Clearing the callback and returning false lets the WebView treat the request
					// as cancelled.
					uploadMessage = null;
					Toast.makeText(activity, "Cannot Open File Chooser",
							Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(
						Intent.createChooser(intent, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
			}
		});
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Pull-down is allowed only when the WebView itself is scrolled to the top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						webView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				dialog.show();
				reloadPage();
			}
		});
		// Resistance 1.7 slows the header drag; a refresh triggers at 1.2 times the header height,
		// and only on release, since pull-to-refresh is off.
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);

		 // Exposes a Phone instance to page script as window.aweb.
		 webView.addJavascriptInterface(new Phone(), "aweb");
		if (StringUtils.isObjectNotEmpty(url)) {
			loadUrl(url);
		} else {
			loadUrl(Constant.BASE_PATH + "index.html");
		}
		// Any reloadPage broadcast, including one sent by the bridge below, reaches this
		// fragment's receiver until onDestroy unregisters it.
		IntentFilter filter1 = new IntentFilter("reloadPage");
		reloadPageReceiver = new ReloadOrClosePageReceiver(webView);
		activity.registerReceiver(reloadPageReceiver, filter1);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Read here, before onActivityCreated uses it; getArguments must be non-null.
		url = getArguments().getString("url");
		// The view is inflated once and reused; detaching it from an old parent avoids the
		// exception Android throws when adding a child that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_view, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	public void reloadPage() {
		reloadPage(null);
	}

	// A null or empty argument reloads whatever the WebView currently shows.
	public void reloadPage(String url) {
		if (StringUtils.isObjectNotEmpty(url)) {
			loadUrl(url);
		} else {
			loadUrl(webView.getUrl());
		}
	}

	/**
	 * 加载URL
	 * 
	 * @param url
	 */
	private void loadUrl(String url) {
		// Blanking the current body first keeps the old page from showing while the next one
		// loads.
		webView.loadUrl("javascript:document.body.innerHTML=''");
		webView.setVisibility(View.VISIBLE);
		img.setVisibility(View.GONE);
		dialog.show();
		WebSettings settings = webView.getSettings();
		String ua = settings.getUserAgentString();
		// The endsWith check stops repeated loads from appending the suffix again, since settings
		// persist across loads.
		if (!ua.endsWith("; app_request"))
			settings.setUserAgentString(ua + "; app_request");
		Map<String, String> token_info = new HashMap<String, String>();
		// Token headers go only to URLs under BASE_PATH; other hosts and a null url get an empty
		// header map.
		if (url != null && url.startsWith(Constant.BASE_PATH)) {
			token_info.put("token", application.getToken());
			token_info.put("token_name", application.getUserName());
		}
		webView.loadUrl(url, token_info);
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Looked up on each call, so rootView must already be inflated.
		TextView tvName = (TextView) rootView.findViewById(R.id.zx_title_text);
		tvName.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img:// 刷新页面
			// The error image doubles as a retry button for the current URL.
			loadUrl(webView.getUrl());
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Lollipop chooser's request code is answered here; parseResult turns the result
		// code and data into the URI array the page expects, and clearing uploadMessage afterwards
		// leaves room for the next request.
		if (requestCode == REQUEST_SELECT_FILE && uploadMessage != null) {
			uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			uploadMessage = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (webView != null) {
				// The WebView is detached from the layout before destroy; exceptions are ignored
				// so that the receiver below is still unregistered.
				layout.removeView(webView);
				webView.clearCache(true);
				webView.removeAllViews();
				webView.destroy();
			}
		} catch (Exception e) {
		}
		activity.unregisterReceiver(reloadPageReceiver);
	}
	
	// Bridge methods run on the WebView's JavaScript thread, so those that touch views post their
	// work to the UI thread.
	class Phone {
		
		@JavascriptInterface
		public void loading(final String content){
			activity.runOnUiThread(new Runnable(){
				public void run() {
					if(StringUtils.isObjectNotEmpty(content)){
						webdialog.show(content);
					}else{
						webdialog.show();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void hide(){
			activity.runOnUiThread(new Runnable(){
				public void run() {
					webdialog.cancel();
				}
			});
		}

		@JavascriptInterface
		public void share(String title, final String content,
				String img, final String url) {
			// Builds a share panel from the page's title, text, image URL and link, with SSO
			// disabled for authorization.
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();
			oks.setTitle(title);
			oks.setText(content);
			oks.setImageUrl(img);
			oks.setUrl(url);
			oks.show(activity);
		}

		@JavascriptInterface
		public void toMain(final String index) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// A null index does nothing, and a non-numeric one such as "a" falls back to
					// tab 0; the call relies on application.mainActivity being non-null.
					if (index != null) {
						int i = 0;
						try {
							i = Integer.parseInt(index);
						} catch (NumberFormatException e) {
						}
						application.mainActivity.switchTab(i);
					}
				}
			});
		}

		@JavascriptInterface
		public void toast(final String content) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, content, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

		@JavascriptInterface
		public void ajax(final String url, final String params,
				final String dataid) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Hands the URL, params, dataid and this WebView to AjaxTask.
					new AjaxTask(activity, webView, url, params, dataid)
							.execute();
				}
			});
		}

		@JavascriptInterface
		public void confirm(final String tishi, final String js) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					final TextProgressDialog tpd = new TextProgressDialog(
							activity, "提示", tishi);
					tpd.show();
					tpd.getOk_button().setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// js names a page function that receives the choice: for js
									// "onDel", OK runs onDel(true) and cancel runs onDel(false).
									webView.loadUrl("javascript:" + js
											+ "(true)");
									tpd.dismiss();
								}
							});
					tpd.showCancel_btn();
					tpd.getCancel_button().setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									webView.loadUrl("javascript:" + js
											+ "(false)");
									tpd.dismiss();
								}
							});
				}
			});
		}

		@JavascriptInterface
		public void viewimg(final String urls, final String index,
				final String type) {
			if(StringUtils.isObjectNotEmpty(urls)){
				// Entries are comma-separated: "a.jpg,b.jpg" gives two, while "," splits to none
				// and shows the toast.
				String[] us = urls.split(",");
				if (us != null && us.length > 0) {
					ArrayList<String> us1 = new ArrayList<String>();
					for (String u : us) {
						us1.add(u);
					}
					try {
						Intent intent = new Intent(activity,
								ImagePagerActivity.class);
						intent.putExtra("image_urls", us1);
						// index and type are passed through as strings for the pager to read.
						intent.putExtra("image_index", index);
						intent.putExtra("file_index", type);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity, "没有要查看的图片！",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@JavascriptInterface
		public void reloadPage(final String page) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Broadcasts to every registered reloadPage receiver; with no page, the url
					// extra is left out.
					Intent intent = new Intent("reloadPage");
					if (StringUtils.isObjectNotEmpty(page)) {
						intent.putExtra("url", page);
					}
					activity.sendBroadcast(intent);
				}
			});
		}
		
		/**
		 * Stores the value in the default shared preferences with commit, which writes
		 * synchronously before returning.
		 */
		@JavascriptInterface
		public void setValue(String key, String value){
			// 获取到实例
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			// 创建编辑器实例，然后使用它来存储数据
			Editor editor = preferences.edit();
			//编辑器中存储的数据是键值对，使用键来找到对应的值
			editor.putString(key, value).commit();
		}
		
		/**
		 * Returns null when the key was never stored.
		 */
		@JavascriptInterface
		public String getValue(String key){
			// 获取到实例
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			//使用键来找到对应的值
			return preferences.getString(key, null);
		}
	}

	// Request code for the Lollipop file chooser, matched in onActivityResult.
	public static final int REQUEST_SELECT_FILE = 100;
}
