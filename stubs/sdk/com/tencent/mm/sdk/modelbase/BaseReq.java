// Stand-in for the WeChat SDK's BaseReq, which no registry serves.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
