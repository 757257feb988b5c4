// Stand-in for Baidu push's PushConstants, which no registry serves: the one constant the app uses.
package com.baidu.android.pushservice;

public class PushConstants {
    public static final int LOGIN_TYPE_API_KEY = 0;
}
