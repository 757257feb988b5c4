/*
 * Main screen with five web-page tabs: a ViewPager of WebFagment pages, each loading a path under
 * Constant.BASE_PATH, kept in step with a bottom RadioGroup in both directions. The starting tab
 * comes from an "index" extra in the launching intent, with the first tab as fallback. onNewIntent
 * can switch tabs or, on a "paySuccess" extra, revalidate the login and reload pages. The ranking
 * tab is hidden unless the logged-in user has a VIP level above zero. It also starts push
 * registration and a version check, exits on a second back press within a second, and handles the
 * APK-install permission result.
 */
package com.elveria.jzfenxiao.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.elveria.jzfenxiao.Constant;
import com.elveria.jzfenxiao.R;
import com.elveria.jzfenxiao.adapter.ListViewPagerAdapter;
import com.elveria.jzfenxiao.model.Json;
import com.elveria.jzfenxiao.model.User;
import com.elveria.jzfenxiao.task.AppAjaxTask;
import com.elveria.jzfenxiao.util.HaveNewVersion;
import com.elveria.jzfenxiao.util.HttpResult;
import com.elveria.jzfenxiao.util.baidupush.PushUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    private RadioGroup group;
    private ViewPager main_viewpager;

    private RadioButton main, fenlei, paihang, gouwuche, wode;
    private boolean back = false;
    private List<Fragment> list;// viewpager的数据源
    private User user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The application object keeps a reference to this activity instance.
        application.mainActivity = this;
        main_viewpager = (ViewPager) findViewById(R.id.show);
        group = (RadioGroup) findViewById(R.id.rdGroup);
        main = (RadioButton) findViewById(R.id.main);
        fenlei = (RadioButton) findViewById(R.id.fenlei);
        paihang = (RadioButton) findViewById(R.id.phb);
        gouwuche = (RadioButton) findViewById(R.id.gwc);
        wode = (RadioButton) findViewById(R.id.wode);

        // The ranking tab (page index 2) is hidden when there is no user or the VIP level is 0. It
        // is made visible again only in the paySuccess path of onNewIntent.
        user = application.getLogin_user();
        if (user == null || user.getVipLevel() == 0) {
            paihang.setVisibility(View.GONE);
        }
        //push
        PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, PushUtils.getMetaValue(this, "com.baidu.lbsapi.API_KEY"));

        // Checking a button moves the pager to the matching page, the reverse of the page listener
        // added in initViewPager. Together they keep tab and page in sync whichever one the user
        // touches.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.main:
                        main_viewpager.setCurrentItem(0);
                        break;
                    case R.id.fenlei:
                        main_viewpager.setCurrentItem(1);
                        break;
                    case R.id.phb:
                        main_viewpager.setCurrentItem(2);
                        break;
                    case R.id.gwc:
                        main_viewpager.setCurrentItem(3);
                        break;
                    case R.id.wode:
                        main_viewpager.setCurrentItem(4);
                        break;
                    default:
                        break;
                }
            }
        });

        // Runs once after the first layout. If there is no valid index extra (no extras, a null
        // index, or a value outside 0..4), it checks the first button so the home tab is shown.
        // For a valid index such as 3 it does nothing, since initViewPager already called
        // switchTab(3). The listener removes itself so later layouts do not reset the tab.
        group.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        boolean toIndex = false;
                        Intent intent = getIntent();
                        if (intent != null && intent.getExtras() != null) {
                            // A null from this cast means the extra is absent. A value of another
                            // type would throw ClassCastException here.
                            Integer index = (Integer) intent.getExtras().get("index");
                            if (index == null) {
                                toIndex = true;
                            } else if (!(index > -1 && index < 5)) {
                                toIndex = true;
                            }
                        } else {
                            toIndex = true;
                        }
                        if (toIndex) {
                            ((RadioButton) (group.getChildAt(0)))
                                    .setChecked(true);
                        }
                        // removeOnGlobalLayoutListener needs API 16, hence the TargetApi
                        // annotation on this method.
                        group.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });

        // Called after the RadioGroup listener is set and after the adapter is attached inside it.
        // This order lets the switchTab call in initViewPager also move the pager.
        initViewPager();

        new Thread(new HaveNewVersion(MainActivity.this)).start();

    }

    /**
     * Builds five WebFagment pages, each given its address through a "url" argument, hands the
     * list to the adapter, and applies a valid index extra from the launching intent. The list
     * order fixes the page indices used by switchTab, the group listener and onNewIntent: 0 home,
     * 1 categories, 2 ranking, 3 cart, 4 user center.
     */
    public void initViewPager() {
        // 初始化ViewPager
        list = new ArrayList<Fragment>();
        // 自定义fragment，继承Fragment
        Fragment fragment;
        // Exactly one of the if blocks matches each x from 0 to 4, so every page gets exactly one
        // URL.
        for (int x = 0; x < 5; x++) {
            Bundle bundle = new Bundle();
            fragment = new WebFagment();
            if (x == 0) {//首页
                bundle.putString("url", Constant.BASE_PATH + "Shopnew");
            }
            if (x == 1) { //主题分类
                bundle.putString("url", Constant.BASE_PATH + "web/newshop/shopAction!getFlList.action");
            }
            if (x == 2) {//排行榜
                bundle.putString("url", Constant.BASE_PATH + "app/wx/jzfenxiao/paihangbang/paihangbang.jsp");
            }
            if (x == 3) {//购物车
                bundle.putString("url", Constant.BASE_PATH + "web/newshop/wxNewShopcarAction!getList.action");
            }
            if (x == 4) {//个人中心
                bundle.putString("url", Constant.BASE_PATH + "web/newshop/shopAction!center.action");
            }
            fragment.setArguments(bundle);
            list.add(fragment);
        }
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(getSupportFragmentManager(), list);
        // 给ViewPager设置适配器
        main_viewpager.setAdapter(adapter);

        // A limit of 5 covers all four other pages, so each created fragment is kept. The entries
        // of list that onNewIntent reloads therefore stay the live pages.
        main_viewpager.setOffscreenPageLimit(5);

        // 设置ViewPager的滑动监听，同步底部选项卡
        main_viewpager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Swiping to a page checks the matching button, keeping the bottom bar in sync.
                switchTab(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        Intent intent = getIntent();

        // Only an index in 0..4 switches the tab here. For example, index 5 is ignored here, and
        // the layout listener falls back to tab 0.
        if (intent != null && intent.getExtras() != null) {
            Integer index = (Integer) intent.getExtras().get("index");
            if (index != null && index > -1 && index < 5) {
                switchTab(index);
            }
        }
    }

    /**
     * Checks the RadioButton for a page index; through the group listener this also moves the
     * pager. Indices outside 0..4 change nothing.
     */
    public void switchTab(int current) {
        switch (current) {
            case 0:
                main.setChecked(true);
                break;
            case 1:
                fenlei.setChecked(true);
                break;
            case 2:
                paihang.setChecked(true);
                break;
            case 3:
                gouwuche.setChecked(true);
                break;
            case 4:
                wode.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Handles an intent delivered to this existing activity. getIntExtra defaults to -1, so a
     * missing index fails the range check. The extra is removed from the delivered intent once
     * read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null) {
            Integer index = intent.getIntExtra("index", -1);
            intent.removeExtra("index");
            if (index > -1 && index < 5) {
                switchTab(index);
            }

            String paySuccess = intent.getStringExtra("paySuccess");

            // After a payment, the login is revalidated with the stored user name and token, and
            // the dialog stays shown until the request succeeds or fails.
            if ("true".equals(paySuccess)) {
                dialog.show();
                String params = "token_name=" + application.getUserName() + "&token=" + application.getToken();// 请求参数
                new AppAjaxTask(MainActivity.this, Constant.BASE_PATH + "web/jzfenxiao/userCenterAction!validateLogin.action", params, new HttpResult() {

                    @Override
                    public void success(String ret) {
                        // Runs with the server's response text, parsed as Json. A null or
                        // unsuccessful result skips the update but still dismisses the dialog.
                        Json json = gson.fromJson(ret, Json.class);
                        if (json != null && json.isSuccess()) {
                            // The obj payload is turned back into a JSON string for saveUserInfo.
                            // The user name is then set from the re-read user's phone, and the
                            // user field is refreshed.
                            final String str = gson.toJson(json.getObj());
                            application.saveUserInfo(str);
                            application.setUserName(application.getLogin_user().getTel());
                            user = application.getLogin_user();
                            // Only a VIP level above zero refreshes the home, ranking and
                            // user-center pages and shows the ranking tab. Every successful
                            // validation then switches to the user-center tab (4).
                            if (user != null && user.getVipLevel() > 0) {
                                // 刷新首页
                                WebFagment indexpage = (WebFagment) list.get(0);
                                indexpage.reloadPage();
                                //刷新拍档排行榜
                                WebFagment phbpage = (WebFagment) list.get(2);
                                phbpage.reloadPage();
                                //刷新我的个人中心
                                WebFagment userpage = (WebFagment) list.get(4);
                                // The user-center page is reloaded with its explicit URL, while
                                // the other two pages reload without one.
                                userpage.reloadPage(Constant.BASE_PATH + "web/newshop/shopAction!center.action");

                                paihang.setVisibility(View.VISIBLE);
                            }
                            switchTab(4);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void fail() {
                        // The dialog is dismissed on failure too, so it does not stay on screen.
                        dialog.dismiss();
                    }
                }).execute();
            }
        }
    }

    /**
     * On the first back press, a toast is shown and back is set for 1000 ms through a Timer. A
     * second press within that window calls application.exit(). For example, presses 0.6 s apart
     * exit, while presses 1.5 s apart show the toast twice. Back returns true to consume the key;
     * any other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (back == false) {
                Toast.makeText(this, "再按一次返回鍵退出程序", Toast.LENGTH_SHORT).show();
                back = true;
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        back = false;
                    }
                }, 1000);
            } else {
                application.exit();
            }
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Same install handling as the login screen. A granted request 10010 opens the stored APK
     * through the FileProvider, and a denial opens the unknown-app-sources settings with request
     * code 10011.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File saveFile = new File(Environment.getExternalStorageDirectory().getPath(), "/qiulin/qlmaill.apk");
                    if (saveFile.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.elveria.jzfenxiao.FileProvider", saveFile);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 10011);
                }
                break;
        }
    }
}
