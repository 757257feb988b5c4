/*
 * Read-only view of a server reply, with a success flag, a message and an untyped payload, and no
 * setters.
 */
package com.elveria.jzfenxiao.model;

/**
 * 服务器返回的数据：{success, msg, obj}
 */
public class Json {
    private boolean success;
    private String msg;
    private Object obj;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getObj() {
        return obj;
    }
}
