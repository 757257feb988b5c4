/*
 * Refreshes a WebView or closes its activity in response to a broadcast. With no "url" extra it
 * just reloads the page. When the current page URL contains the "url" extra, it either finishes
 * the activity, reloads with extra query params, or does a plain reload. The activity is known
 * only through the two-argument constructor.
 */
package com.elveria.jzfenxiao.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.elveria.jzfenxiao.util.StringUtils;

/**
 * 刷新当前网页或者关闭当前页广播接收器
 */
public class ReloadOrClosePageReceiver extends BroadcastReceiver {

    // WebView 页面控件
    private WebView webView;
    // 要关闭的页面
    private Activity activity;

    /**
     * With this form, activity stays null, so a close request falls through to the params or
     * reload branch.
     */
    public ReloadOrClosePageReceiver(WebView webView) {
        this.webView = webView;
    }

    public ReloadOrClosePageReceiver(Activity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (webView != null) {
            String rurl = intent.getStringExtra("url");
            String params = intent.getStringExtra("params");
            String close = intent.getStringExtra("close");
            String nclose = intent.getStringExtra("nclose");
            if (StringUtils.isObjectNotEmpty(rurl)) {
                // A page whose URL does not contain the "url" extra ignores the broadcast.
                if (webView.getUrl().contains(rurl)) {
                    // Closing needs close="close", a non-empty nclose and a known activity. If any
                    // of these is missing, the params or reload branch runs instead. An activity
                    // whose toString() equals nclose is not finished.
                    if ("close".equals(close) && StringUtils.isObjectNotEmpty(nclose) && activity != null) {
                        if (!nclose.equals(activity.toString())) {
                            activity.finish();
                        }
                    } else if (StringUtils.isObjectNotEmpty(params)) {
                        String url = webView.getUrl();
                        // Example: "a.jsp" with params "x=1" becomes "a.jsp?x=1", while
                        // "a.jsp?p=2" becomes "a.jsp?p=2&x=1".
                        url += url.contains("?") ? "&" : "?";
                        url += params;
                        webView.loadUrl(url);
                    } else {
                        webView.reload();
                    }
                }
            } else {
                webView.reload();
            }
        }
    }
}
