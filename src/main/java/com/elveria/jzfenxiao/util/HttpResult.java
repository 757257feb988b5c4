/*
 * Callback pair for an HTTP call: success receives a string, fail nothing.
 */
package com.elveria.jzfenxiao.util;

public interface HttpResult {
	public void success(String json);
	public void fail();
}
