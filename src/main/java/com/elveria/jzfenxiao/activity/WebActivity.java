/*
 * Hosts one web page in a WebView and links it to native features: loading dialogs, WeChat and
 * Alipay payment, sharing, camera and gallery picks, saving images, file choosers, stored
 * key/value pairs and moving between pages. onCreate sets up the view, its two clients and the
 * "aweb" JavaScript object (the inner Phone class), then loads the "path" extra, or the index page
 * under Constant.BASE_PATH, through loadUrl. Results come back later by several routes: payment
 * and image-save threads post to mHandler, picker activities return through onActivityResult, and
 * two broadcast receivers report payment results and reload/close requests. The receivers are
 * registered in onCreate and unregistered in onDestroy. Most of these routes end by calling a
 * function on the page with loadUrl("javascript:...").
 */
package com.elveria.jzfenxiao.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alipay.sdk.app.PayTask;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.image.ImagePagerActivity;
import com.elveria.jzfenxiao.model.WeixinPayBean;
import com.elveria.jzfenxiao.pay.PayResult;
import com.elveria.jzfenxiao.receiver.ReloadOrClosePageReceiver;
import com.elveria.jzfenxiao.task.AjaxTask;
import com.elveria.jzfenxiao.task.FileUploadTask;
import com.elveria.jzfenxiao.util.FileUploadUtil;
import com.elveria.jzfenxiao.util.ImgUtils;
import com.elveria.jzfenxiao.util.MyApplication;
import com.elveria.jzfenxiao.util.MyDialog;
import com.elveria.jzfenxiao.util.StringUtils;
import com.elveria.jzfenxiao.util.TextProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 用于显示WebView返回页面
 */
@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class WebActivity extends BaseActivity implements View.OnClickListener{


    private WebView webView;
    private View back;
    private String url;
    // Holds the same object as this, so anonymous Runnables and the inner Phone class can reach
    // the activity without writing WebActivity.this.
    private WebActivity webActivity;
    // img is the error placeholder: onReceivedError makes it visible and tapping it retries.
    // layout is the parent that onDestroy removes the WebView from.
    private LinearLayout img,layout;
    // dialog covers page loads: it is shown in onCreate and before each in-place load, and
    // canceled in onPageFinished. webdialog is shown and hidden only by the page, through
    // Phone.loading and Phone.hide.
    private MyDialog dialog,webdialog;
    private MyApplication application;
    private PayResReceiver receiver;
    private ReloadOrClosePageReceiver reloadPageReceiver;
    private boolean isback=false;
    // Starts false and becomes true at the first onPageFinished; nothing sets it back.
    // shouldOverrideUrlLoading uses it to choose between loading a link in place and opening a new
    // WebActivity.
    private boolean loaded=false;

    // Single-URI callback stored by the openFileChooser variants. onActivityResult answers it for
    // FILECHOOSER_RESULTCODE below Lollipop, then clears it.
    private ValueCallback<Uri> mUploadMessage;
    // Array callback stored by onShowFileChooser. At most one is kept: an older pending callback
    // is answered with null before it is replaced.
    public ValueCallback<Uri[]> uploadMessage;
    // onActivityResult also treats request codes 0 (camera) and 1 (gallery), so these chooser
    // codes (100 and 2) must stay different from 0 and 1.
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE=2;
    // Message "what" codes for mHandler: one for the Alipay result, one that only triggers the
    // success callback, and two for the outcome of an image save.
    private static final int SDK_PAY_FLAG = 1;

    private static final int SDK_CHECK_FLAG = 2;

    private static final int SAVE_IMG_PATH = 3;

    private static final int SAVE_IMG_FAIL = 4;



    // Created during field initialisation, so it binds to the looper of the thread that builds the
    // activity, the main thread. Worker threads post here so that WebView calls and toasts run on
    // that thread.
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the Map that payV2 returns in alipay(); PayResult reads the
                    // status and result fields from it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Each call is wrapped in try/catch in the script, so a page that lacks
                        // zhifuCallback or payfailed does not raise a script error.
                        webView.loadUrl("javascript:try{zhifuCallback()}catch(e){}");
                    } else if(TextUtils.equals(resultStatus, "8000")){
                        // Status 8000 is handled exactly like 9000. Any other status, including a
                        // null one, goes to payfailed and the failure toast.
                        webView.loadUrl("javascript:try{zhifuCallback()}catch(e){}");
                    } else {
                        webView.loadUrl("javascript:try{payfailed()}catch(e){}");
                        Toast.makeText(WebActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // SDK_CHECK_FLAG always reports success to the page. Nothing in this class
                    // posts it.
                    webView.loadUrl("javascript:try{zhifuCallback()}catch(e){}");
                    break;
                }
                case SAVE_IMG_PATH:{
                    // Adding "" turns the path object into text; a null obj would become the word
                    // null in the toast.
                    String path=msg.obj+"";
                    Toast.makeText(WebActivity.this,"图片已保存到 "+path,Toast.LENGTH_SHORT).show();
                    break;
                }
                case SAVE_IMG_FAIL:{
                    Toast.makeText(WebActivity.this,"图片保存失败",Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    // The setup order matters. Both dialogs exist before the clients that use them are attached.
    // The clients and the aweb object are in place before the first load. The receivers are
    // registered last, and onDestroy unregisters them.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        application = (MyApplication) getApplication();
        application.addActivity(this);
        webActivity=this;
        url = getIntent().getStringExtra("path");

        back = findViewById(R.id.zx_back);
        webView = (WebView) findViewById(R.id.webView);
        img=(LinearLayout) findViewById(R.id.img);
        layout=(LinearLayout) findViewById(R.id.webRoot);

        img.setOnClickListener(this);
        back.setOnClickListener(this);
        //创建并显示dialog
        dialog=new MyDialog(this);
        // Shown at once so that it covers the first load; onPageFinished cancels it.
        dialog.show();
        webdialog=new MyDialog(this);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 滚动条覆盖在内容之上
        webView.getSettings().setBuiltInZoomControls(true);// 支持缩放
        webView.getSettings().setAllowFileAccess(true); // 允许访问文件
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();

        // Only image hits open the save prompt. Returning true for every long press consumes the
        // event, so the WebView shows no default long-press action on text or links.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ) {
                    // 长按图片时提示保存到本地
                    AlertDialog.Builder builder = new AlertDialog.Builder(webActivity);
                    builder.setTitle("提示");
                    builder.setMessage("保存图片到本地");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //对图片进行加载
                            final String picUrl = hitTestResult.getExtra();
                            // Download, decoding and file writing run on a new thread, off the UI
                            // thread. The outcome reaches mHandler as SAVE_IMG_PATH with the file
                            // path, or as SAVE_IMG_FAIL.
                            new Thread( new Runnable(){
                                @Override
                                public void run() {
                                    FileOutputStream fos = null;
                                    try {
                                        InputStream is = FileUploadUtil.getInputStreamFromUrl(picUrl);
                                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                                        is.close();
                                        // decodeStream returns null for data it cannot decode.
                                        // Throwing IOException sends that case to the same failure
                                        // message as a network or disk error.
                                        if (bitmap == null) throw new IOException("not an image");
                                        // Images go to a qiulin folder at the external storage
                                        // root. mkdirs creates it on the first save.
                                        String pathString = Environment.getExternalStorageDirectory().toString() + "/qiulin";
                                        File file=new File(pathString);
                                        if(!file.exists())file.mkdirs();
                                        // Each save gets a random UUID name, such as
                                        // qiulin/<uuid>.jpg, so an earlier image is never
                                        // overwritten.
                                        pathString=pathString+"/"+ UUID.randomUUID().toString()+".jpg";
                                        fos = new FileOutputStream(pathString);
                                        if (bitmap != null) {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        }
                                        Message msg = new Message();
                                        msg.obj=pathString;
                                        msg.what=SAVE_IMG_PATH;
                                        mHandler.sendMessage(msg);
                                    } catch (IOException e) {
                                        Message msg=new Message();
                                        msg.what=SAVE_IMG_FAIL;
                                        mHandler.sendMessage(msg);
                                    } finally {
                                        try {
                                            if(fos!=null){
                                                fos.close();
                                            }
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }).start();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("tel:")){
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WebActivity.this.startActivity(intent);
                }else{
                    if(!url.equals(webView.getUrl())&&loaded){
                        if(loaded){
                            Intent intent = new Intent(webActivity, WebActivity.class);
                            intent.putExtra("path", url);
                            webActivity.startActivity(intent);
                        }
                    }else{
                        dialog.show();
                        // Going through loadUrl applies the user-agent suffix again and chooses
                        // the token headers and the aweb object for this URL.
                        loadUrl(url);
                    }
                    // This check runs after either branch. Once loaded is true, a URL containing
                    // replace=true closes this activity, so the new page takes its place. A
                    // same-URL reload that carries the flag also closes it.
                    if(loaded&&url.contains("replace=true"))webActivity.finish();
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        img.setVisibility(View.VISIBLE);
                        webView.stopLoading();
                        webView.clearView();
                        webView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Setting loaded here is what makes later link clicks open new activities instead
                // of loading in place.
                loaded=true;
                String title=view.getTitle();
                // The page title goes to the bar only if it is non-empty, shorter than 10
                // characters and free of 网页. A 4-character title is shown; a 12-character title,
                // or one containing 网页, clears the bar.
                if(StringUtils.isObjectNotEmpty(title)&&title.length()<10&&title.indexOf("网页")<0){
                    setTitle(title);
                }else{
                    setTitle("");
                }
                dialog.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                final TextProgressDialog tpd=new TextProgressDialog(WebActivity.this,"提示",message);
                tpd.show();
                tpd.setCancelable(false);
                tpd.getOk_button().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                        tpd.dismiss();
                    }
                });
                return true;
            }

            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                WebActivity.this.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try
                {
                    WebActivity.this.startActivityForResult(intent, REQUEST_SELECT_FILE);
                }
                catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            @SuppressWarnings("unused")
            protected void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
        });
        // 加入JS交互代码
        webView.addJavascriptInterface(new Phone(),"aweb");
        // The "path" extra comes from the jump methods and from link clicks. Without it the app's
        // index page loads.
        if(StringUtils.isObjectNotEmpty(url)){
            loadUrl(url);
        }else{
            loadUrl(Constant.BASE_PATH+"index.html");
        }

        // A "payresult" broadcast carries a success extra, where "1" means success. A "reloadPage"
        // broadcast is handled by ReloadOrClosePageReceiver, which gets this activity and its
        // WebView; Phone.reloadPage and Phone.close send such broadcasts.
        IntentFilter filter = new IntentFilter("payresult");
        receiver = new PayResReceiver();
        this.registerReceiver(receiver,filter);

        IntentFilter filter1 = new IntentFilter("reloadPage");
        reloadPageReceiver = new ReloadOrClosePageReceiver(this,webView);
        this.registerReceiver(reloadPageReceiver,filter1);

    }

    // Appends "; app_request" to the user agent once; the endsWith check stops it from growing on
    // repeated loads. A URL that starts with Constant.BASE_PATH gets token and token_name as extra
    // request headers and the aweb object. Any other URL, and null, gets empty headers and loses
    // aweb. Interface changes take effect for the page that loads next, so they are made before
    // webView.loadUrl.
    private void loadUrl(String url){
        WebSettings settings = webView.getSettings();
        String ua = settings.getUserAgentString();
        if(!ua.endsWith("; app_request")) settings.setUserAgentString(ua + "; app_request");
        Map<String,String> token_info = new HashMap<>();
        // 令牌和aweb只给本站页面
        if(url!=null&&url.startsWith(Constant.BASE_PATH)){
            token_info.put("token",application.getToken());
            token_info.put("token_name",application.getUserName());
            webView.addJavascriptInterface(new Phone(),"aweb");
        }else{
            webView.removeJavascriptInterface("aweb");
        }
        webView.loadUrl(url,token_info);
    }

    // When given a String, this overload is chosen over Activity.setTitle(CharSequence), so titles
    // go to setTitleBar.
    public void setTitle(String title){
        setTitleBar(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img:
                loadUrl(webView.getUrl());
                webView.loadUrl("javascript:document.body.innerHTML=''");
                webView.setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                dialog.show();
                break;
            case R.id.zx_back:
                // Back steps through the WebView's history first; the activity closes only when
                // there is no earlier page.
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                }
                break;
        }
    }

    /**
     * 微信支付
     *
     * @param prePaymentBean
     */
    public void toPay(WeixinPayBean prePaymentBean) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, Constant.APP_ID,true);
        api.registerApp(Constant.APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            PayReq req = new PayReq();
            req.appId = Constant.APP_ID;
            req.partnerId = prePaymentBean.partnerid;
            req.prepayId = prePaymentBean.prepayid;
            req.packageValue = "Sign=WXPay";
            req.nonceStr = prePaymentBean.noncestr;
            req.timeStamp = prePaymentBean.timestamp + "";
            req.sign = prePaymentBean.sign;
            req.extData = webView.getUrl();
            api.sendReq(req);
        }
    }
    // payV2 is called on a new thread. Its result map is posted to mHandler as SDK_PAY_FLAG, where
    // it is turned into a page callback on the UI thread.
    public void alipay(final String payInfo){
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(WebActivity.this);
                Map<String, String> result = alipay.payV2(payInfo,true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * 申请权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //在判断用户的选择,0==允许
        boolean isAllowed = true;
        for (int i = 0; i < grantResults.length; i++) {
            if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                isAllowed=false;
                Toast.makeText(this,"请在系统设置中授权后重新操作！",Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (isAllowed){
            if (requestCode==0) {
                takePhoto();
            }
            if(requestCode==1){
                Intent intent = new Intent(
                        Intent.ACTION_PICK, null);
                // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg
                // 、 image/png等的类型"
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                // The picker reuses request code 1, so its result goes through the gallery branch
                // of onActivityResult.
                webActivity.startActivityForResult(intent, 1);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The camera app writes to the fixed file photo.jpg at the external storage root.
    // onActivityResult reads the same path back for request code 0, and each capture overwrites
    // the previous one. From Android N a FileProvider content URI with read permission is passed
    // instead of a file URI. If no camera activity exists, nothing happens.
    public void takePhoto(){
        String pathString = Environment.getExternalStorageDirectory()
                .toString() + "/photo.jpg";
        File file = new File(pathString);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(webActivity, "com.elveria.jzfenxiao.FileProvider", file); // 传入FileProvider的第二个参数为Manifest.xml里provider的authorities
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(file));
        }
        try {
            webActivity.startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
        }
    }
    public void setPhotoPath(String path){
        // Calls the page's setPhotoPath with the path placed as-is inside a single-quoted
        // JavaScript string.
        webView.loadUrl("javascript:setPhotoPath('" + path + "')");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 0 && resultCode == RESULT_OK) {
                // 获得文件的本地路径
                String path = Environment.getExternalStorageDirectory()
                        .toString() + "/photo.jpg";

                //旋转图片
                ImgUtils.rotateBitmapByDegree(path);
                // The path is the fixed one takePhoto used. It is sent to the page's setPhoto
                // after the image is rotated in place.
                webView.loadUrl("javascript:setPhoto('" + path + "')");
            }
            if (requestCode == 1 && resultCode == RESULT_OK) {
                // 获得文件的本地路径
                Uri selectedImage = data.getData();
                //通过ContentProvider表来查询文件的路径
                String[] filePathColumns={MediaStore.Images.Media.DATA};
                // Queries the MediaStore DATA column to turn the content URI picked in the gallery
                // into a file path.
                Cursor c = getContentResolver().query(selectedImage, filePathColumns, null,null, null);
                try {
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    String imagePath = c.getString(columnIndex);
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote is not doubled again. For example, a'b becomes a\'b inside
                    // setPhoto('...').
                    webView.loadUrl("javascript:setPhoto('" + imagePath.replace("\\", "\\\\").replace("'", "\\'") + "')");
                } finally {
                    // 释放一下查询的时候申请的资源
                    c.close();
                }
            }
            // From Lollipop on, only the array callback is answered; parseResult gives null when
            // the user cancels. Below Lollipop, the single-URI callback gets data's URI, or null
            // when the user cancels or data is missing. Either callback is cleared after it is
            // answered, so the next chooser can register.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                if (requestCode == REQUEST_SELECT_FILE && uploadMessage != null) {
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    uploadMessage = null;
                }
            } else if(requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null){
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }catch (Exception e){}
    }
    /**
     * 截取webView的屏幕
     * **/
    public Bitmap viewShot() {
        //启用绘图缓存；
        webView.setDrawingCacheEnabled(true);
        //强制绘图缓存并保存；
        webView.buildDrawingCache();
        //定义矩形;
        Rect rect = new Rect();
        //计算矩形的外形；
        webView.getWindowVisibleDisplayFrame(rect);
        WindowManager windowManager = webActivity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        Bitmap bitmap = webView.getDrawingCache();
        String pathString = Environment.getExternalStorageDirectory()
                .toString() + "/xiufu.jpg";
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(pathString);
            // When the cache bitmap is null the file is still created, and it stays empty.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.close();
            //释放相关资源;

            webView.destroyDrawingCache();
            //关闭绘图缓存；
            webView.setDrawingCacheEnabled(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            if(webView!=null){
                layout.removeView(webView);
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            }
        }catch (Exception e){}
        unregisterReceiver(receiver);//取消注册
        unregisterReceiver(reloadPageReceiver);//取消注册
    }

    // Only the exact string "1" in the success extra counts as success. A missing or different
    // value calls payfailed on the page.
    public class PayResReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String success = intent.getStringExtra("success");
            if("1".equals(success)){
                webView.loadUrl("javascript:try{zhifuCallback()}catch(e){}");
            }else{
                webView.loadUrl("javascript:try{payfailed()}catch(e){}");
            }
        }
    }


    // The object pages see as aweb. Its @JavascriptInterface methods run on a WebView background
    // thread, so most of them post UI work through runOnUiThread. Its arguments are strings and
    // booleans taken from page script.
    class Phone {

        /**
         * 过程提示
         *
         * @param content
         */
        @JavascriptInterface
        public void loading(final String content) {
            // A non-empty content string becomes the dialog text; null or empty shows the dialog's
            // default.
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isObjectNotEmpty(content)) {
                        webdialog.show(content);
                    } else {
                        webdialog.show();
                    }
                }
            });
        }

        /**
         * 隐藏过程提示
         */
        @JavascriptInterface
        public void hide() {
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webdialog.cancel();
                }
            });
        }

        /**
         * 支付
         * @param data (JSON数据：微信,支付宝)
         */
        @JavascriptInterface
        public void submit(String data,String type) {
            // Type "wx" parses data as WeixinPayBean JSON with the application's Gson, then starts
            // toPay on the UI thread. Type "zfb" passes data unchanged to alipay as the order
            // string, and alipay starts its own thread. Any other type does nothing.
            if (TextUtils.isEmpty(data)) {
                Toast.makeText(WebActivity.this, "参数不正确", Toast.LENGTH_SHORT).show();
            } else {
                if ("wx".equals(type)) {
                    //微信
                    final WeixinPayBean payBean = application.gson.fromJson(data, WeixinPayBean.class);
                    webActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toPay(payBean);
                        }
                    });
                }
                if("zfb".equals(type)){
                    //支付宝
                    alipay(data);
                }
            }
        }

        /**
         * 支付成功跳转首页
         */
        @JavascriptInterface
        public void paySuccess() {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and closes the
            // activities above it, this one included. The paySuccess extra is the string "true".
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(webActivity, MainActivity.class);
                    intent.putExtra("paySuccess", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    webActivity.startActivity(intent);
                }
            });
        }

        /**
         * 分享
         * @param title  标题
         * @param content  内容
         * @param img  图片
         * @param url  页面地址
         */
        @JavascriptInterface
        public void share(String title,String content,String img,String url) {
            // The four values are passed to OnekeyShare as given, with no checks here. The share
            // UI opens over this activity.
            OnekeyShare oks = new OnekeyShare();
            //关闭sso授权
            oks.disableSSOWhenAuthorize();
            // title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
            oks.setTitle(title);
            // text是分享文本，所有平台都需要这个字段
            oks.setText(content);
            //分享网络图片，新浪微博分享网络图片需要通过审核后申请高级写入接口，否则请注释掉测试新浪微博
            oks.setImageUrl(img);
            // url在微信、微博，Facebook等平台中使用
            oks.setUrl(url);
            oks.show(WebActivity.this);
        }

        /**
         * 获取手机唯一标识码
         */
        @TargetApi(Build.VERSION_CODES.O)
        @JavascriptInterface
        public String getDid(){
            // Returns the first non-null of getImei (API 26 and later), getDeviceId and
            // ANDROID_ID.
            String id= null;
            TelephonyManager mTelephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&mTelephony.getImei()!=null){
                id=mTelephony.getImei();
            }
            if(id==null){
                if(mTelephony.getDeviceId()!=null){
                    id=mTelephony.getDeviceId();
                }else{
                    id=Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
            return id;
        }

        /**
         * 获取项目路径
         *
         * @return
         */
        @JavascriptInterface
        public String basePath() {
            return Constant.BASE_PATH;
        }

        /**
         * 跳转页面
         * @param path
         */
        @JavascriptInterface
        public void jump(String path) {
            // The one-argument form always closes this page after opening the new one.
            jump(path,true);
        }

        /**
         * 退出登录
         */
        @JavascriptInterface
        public void logout() {
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Logging out is left to the application object; it runs on the UI thread with
                    // this activity.
                    application.logout(webActivity);
                }
            });
        }

        /**
         * 跳转页面
         * @param path  页面地址
         * @param finish  跳转后是否关闭页面
         */
        @JavascriptInterface
        public void jump(final String path,final boolean finish) {
            // Opens path in a new WebActivity with ishome false. When finish is true, this page
            // closes after the start, so the new one replaces it in the back stack.
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(webActivity, WebActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("ishome", false);
                    webActivity.startActivity(intent);
                    if(finish) finish();
                }
            });
        }

        /**
         * 获取Token
         *
         * @return
         */
        @JavascriptInterface
        public String getToken() {
            // Builds a query string, or "" when either value is null. User a and token b give
            // "token_name=a&token=b". The values are not URL-encoded.
            String ret="";
            if(application.getUserName() == null || application.getToken() == null){
                return ret;
            }
            ret= "token_name="+application.getUserName()+"&token="+application.getToken();
            return ret;
        }

        /**
         * 弹出信息
         * @param content
         */
        @JavascriptInterface
        public void toast(final String content) {
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(webActivity, content, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * 跳转登录 页面
         */
        @JavascriptInterface
        public void toLogin(){
            // Opens Login_Activity and closes this page. Unlike most bridge methods, it does this
            // straight from the bridge thread.
            webActivity.startActivity(new Intent(webActivity,Login_Activity.class));
            finish();
        }

        /**
         * 页面截图上传
         */
        @JavascriptInterface
        public void solt() {
            // viewShot must run first, because the upload reads the xiufu.jpg path that viewShot
            // writes. Both run in one UI-thread Runnable, which keeps that order.
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewShot();
                    String pathString = Environment.getExternalStorageDirectory().toString() + "/xiufu.jpg";
                    new FileUploadTask(WebActivity.this,application,pathString).execute();
                }
            });
        }


        /**
         * 打开照相机
         */
        @JavascriptInterface
        public void openCamera() {
            //动态申请照相机权限
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On API 23 and later takePhoto runs here only if getPermission(…, 0) returns
                    // true; below that no runtime check is made. Exceptions are printed and go no
                    // further.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean isPermission = application.getPermission(WebActivity.this,0);
                            if (isPermission) {
                                takePhoto();
                            }
                        } else {
                            takePhoto();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });


        }

        /**
         * 从相册选择
         */
        @JavascriptInterface
        public void selectPicture() {
            //动态申请相册权限
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same permission pattern with code 1. The picked image comes back to
                    // onActivityResult under request code 1 and reaches the page through setPhoto.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean isPermission = application.getPermission(WebActivity.this,1);
                            if (isPermission) {
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK, null);
                                // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg  、 image/png等的类型"
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                webActivity.startActivityForResult(intent, 1);
                            }
                        } else {
                            Intent intent = new Intent(
                                    Intent.ACTION_PICK, null);
                            // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg  、 image/png等的类型"
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            webActivity.startActivityForResult(intent, 1);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }

        /**
         * 上传图片
         * @param path 本地路径
         */
        @JavascriptInterface
        public void uploadPhoto(final String path){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uploads the local file at path, the form that setPhoto gives the page,
                    // through FileUploadTask started on the UI thread.
                    new FileUploadTask(webActivity,application,path).execute();
                }
            });
        }

        /**
         * AJAX请求
         * @param url
         * @param params
         * @param dataid
         */
        @JavascriptInterface
        public void ajax(final String url,final String params,final String dataid){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // AjaxTask is created and executed on the UI thread with the WebView and the
                    // page's dataid, url and params.
                    new AjaxTask(webActivity,webView,url,params,dataid).execute();
                }
            });
        }

        /**
         * 确认提示
         * @param tishi
         * @param js
         */
        @JavascriptInterface
        public void confirm(final String tishi,final String js){
            // js names a page function. OK calls js(true) and cancel calls js(false); with js
            // "onSure", OK runs onSure(true). Each button also closes the dialog.
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TextProgressDialog tpd = new TextProgressDialog(WebActivity.this, "提示", tishi);
                    tpd.show();
                    tpd.getOk_button().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl("javascript:" + js + "(true)");
                            tpd.dismiss();
                        }
                    });
                    tpd.showCancel_btn();
                    tpd.getCancel_button().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl("javascript:" + js + "(false)");
                            tpd.dismiss();
                        }
                    });
                }
            });
        }

        /**
         * 退出页面提示
         * @param tishi
         */
        @JavascriptInterface
        public void closeConfirm(final String tishi){
            // OK closes the dialog and then this page. The cancel button is shown, but no listener
            // is set for it here.
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TextProgressDialog tpd = new TextProgressDialog(WebActivity.this, "提示", tishi);
                    tpd.show();
                    tpd.getOk_button().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tpd.dismiss();
                            finish();
                        }
                    });
                    tpd.showCancel_btn();
                }
            });
        }

        /**
         * 查看图片
         * @param urls 图片集合
         * @param index 打开图片时默认选中图片index，默认0
         * @param type  图片来源  1: 服务器  2:本地 默认1
         */
        @JavascriptInterface
        public void viewimg(String urls,String index,String type){
            // urls is a comma-separated list: "a.jpg,b.jpg" gives two entries. A null or empty
            // urls does nothing. The no-images toast shows only when split returns an empty array,
            // as with ",,", since trailing empty parts are dropped. index and type go on unchanged
            // as the image_index and file_index extras.
            if(StringUtils.isObjectNotEmpty(urls)){
                String[] us = urls.split(",");
                if(us!=null&&us.length>0){
                    ArrayList<String> us1 = new ArrayList<>();
                    for (String u:us) {
                        us1.add(u);
                    }
                    try {
                        Intent intent = new Intent(WebActivity.this,ImagePagerActivity.class);
                        intent.putExtra("image_urls",us1);
                        intent.putExtra("image_index",index);
                        intent.putExtra("file_index",type);
                        startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else{
                    Toast.makeText(WebActivity.this,"没有要查看的图片！",Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * 刷新页面
         * @param page
         */
        @JavascriptInterface
        public void reloadPage(String page){
            // Sends the broadcast with no params extra.
            reloadPage(page,null);
        }
        /**
         * 刷新指定页面
         * @param page 页面地址
         * @param params
         */
        @JavascriptInterface
        public void reloadPage(final String page, final String params){
            // Broadcasts "reloadPage" with optional url and params extras. Every live WebActivity
            // has registered a ReloadOrClosePageReceiver, so each one, this page included,
            // receives it.
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("reloadPage");
                    if(StringUtils.isObjectNotEmpty(page)){
                        intent.putExtra("url",page);
                    }
                    if(StringUtils.isObjectNotEmpty(params)){
                        intent.putExtra("params",params);
                    }
                    webActivity.sendBroadcast(intent);
                }
            });
        }

        /**
         * 跳转到 首页
         * @param index 首页所在的Tab页
         */
        @JavascriptInterface
        public void toMain(final String index){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // index is parsed as an int: "2" gives 2, and a non-number such as "x" falls
                    // back to 0. A null index adds no extra, and CLEAR_TOP closes the activities
                    // above MainActivity.
                    Intent intent = new Intent(webActivity, MainActivity.class);
                    if(index!=null){
                        int i=0;
                        try {
                            i=Integer.parseInt(index);
                        }catch (NumberFormatException e){}
                        intent.putExtra("index",i);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    webActivity.startActivity(intent);
                }
            });
        }

        /**
         * 自定义返回按钮
         */
        @JavascriptInterface
        public void viewBack(){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The back view is not made visible anywhere else in this class; pages call
                    // this to show it.
                    back.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * 关闭页面
         */
        @JavascriptInterface
        public void close(){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes only this page; use close(page) to reach other pages through the
                    // broadcast.
                    finish();
                }
            });
        }

        /**
         * 关闭页面
         */
        @JavascriptInterface
        public void close(final String page){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With a non-empty page, the broadcast carries close, url and nclose, where
                    // nclose is this activity's toString(). With an empty page it is a bare
                    // reloadPage broadcast. This page is not closed here.
                    Intent intent = new Intent("reloadPage");
                    if(StringUtils.isObjectNotEmpty(page)){
                        intent.putExtra("close","close");
                        intent.putExtra("url",page);
                        intent.putExtra("nclose",webActivity.toString());
                    }
                    webActivity.sendBroadcast(intent);
                }
            });
        }

        /**
         * 将需要的值保存到SharedPreferences
         * @param key
         * @param value
         */
        @JavascriptInterface
        public void setValue(String key, String value) {
            // commit writes synchronously to the app's default SharedPreferences; an existing key
            // is overwritten.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WebActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value).commit();
        }
        /**
         * 获取SharedPreferences值
         */
        @JavascriptInterface
        public String getValue(String key) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WebActivity.this);
            // Returns null for a key that was never set.
            return preferences.getString(key,null);
        }

        /**
         * 复制到剪切板
         * @param content
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @JavascriptInterface
        public void copy(final String content){
            webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the primary clip with content as plain text, then confirms with a
                    // toast; this runs on the UI thread.
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("label", content);
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(webActivity, "复制成功", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * 微信授权
         */
        public void wxAuth(){
            // This method has no @JavascriptInterface annotation. When the client is installed it
            // sends an authorization request with scope snsapi_userinfo; otherwise only a toast
            // appears.
            IWXAPI api = WXAPIFactory.createWXAPI(WebActivity.this, Constant.APP_ID,true);
            api.registerApp(Constant.APP_ID);
            if (!api.isWXAppInstalled()) {
                Toast.makeText(WebActivity.this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                api.sendReq(req);
            }
        }

    }

}
