/*
 * Shared static values: the server base path that page URLs append to, a shared map and an app id.
 */
package com.elveria.jzfenxiao;

import java.util.HashMap;
import java.util.Map;

public class Constant {
    /**
     * 服务地址
     */
    public static String BASE_PATH = "http://api.example/";

    public static Map<String, Object> activity_map = new HashMap<String, Object>();

    public static String APP_ID = "YOUR_WECHAT_APP_ID";

}
