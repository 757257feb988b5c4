/*
 * Receives the WeChat SDK's callback intent, turns a pay response into a broadcast, and then
 * closes at once.
 */
package com.elveria.jzfenxiao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elveria.jzfenxiao.Constant;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：以 payresult 广播(success=1 支付成功)通知支付页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent dispatches the incoming intent to onReq or onResp on this activity.
        WXAPIFactory.createWXAPI(this, Constant.APP_ID, true).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("payresult");
            // Any nonzero errCode, cancellation and failure alike, sends "0".
            intent.putExtra("success", resp.errCode == BaseResp.ErrCode.ERR_OK ? "1" : "0");
            sendBroadcast(intent);
        }
        // The activity finishes after every response, not only after pay responses.
        finish();
    }
}
