/*
 * Two Jsoup helpers, each with a 30-second timeout and each ignoring the reply's content type.
 */
package com.elveria.jzfenxiao.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * 文件上传、图片下载
 */
public class FileUploadUtil {

	/**
	 * 以 multipart/form-data 上传文件，返回服务器的应答
	 */
	public static String send(String url, String path) throws IOException {
		File file = new File(path);
		try (InputStream is = new FileInputStream(file)) {
			// The file is sent as the form field named file, under its own name;
			// try-with-resources closes the stream even if the request throws.
			return Jsoup.connect(url).ignoreContentType(true).method(Connection.Method.POST).timeout(30000)
					.data("file", file.getName(), is).execute().body();
		}
	}

	/**
	 * 打开网络图片的输入流
	 */
	public static InputStream getInputStreamFromUrl(String url) throws IOException {
		// maxBodySize(0) lifts Jsoup's body size limit, so large images arrive whole.
		return Jsoup.connect(url).ignoreContentType(true).maxBodySize(0).timeout(30000).execute().bodyStream();
	}
}
