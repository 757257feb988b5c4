/*
 * Holds a custom permission name as a string constant.
 */
package com.elveria.jzfenxiao;

public final class Manifest { 

	public static final class permission {
		public static final String jzfenxiao = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.elveria.jzfenxiao";
	}
}
