/*
 * Fetches the file at the first URL argument in the background and writes it to a fixed file under
 * external storage. Meanwhile a horizontal progress dialog, which the user cannot dismiss, tracks
 * the percentage. A returned file leads to a permission request whose result the calling activity
 * handles. A null result, after the partial file has been deleted, leads to a failure toast.
 */
package com.elveria.jzfenxiao.util;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包到 qiulin/qlmaill.apk，完成后申请安装权限(10010)，由页面的权限回调安装
 */
public class DownloadTool extends AsyncTask<String, Integer, File> {
	private Activity context;
	private ProgressDialog pd;

	public DownloadTool(Activity context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载新版本...");
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected File doInBackground(String... urls) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath(), "qiulin");
		File saveFile = new File(dir, "qlmaill.apk");
		try {
			dir.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(6000);
			// getContentLength returns -1 when the length is unknown; the loop then still writes
			// everything but publishes no progress.
			int length = conn.getContentLength();
			try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(saveFile)) {
				byte[] buf = new byte[8192];
				int count = 0;
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
					count += n;
					if (length > 0) {
						// The percentage uses int arithmetic, e.g. 4096 of 8192 bytes gives 4096 *
						// 100 / 8192 = 50.
						publishProgress(count * 100 / length);
					}
				}
			}
			return saveFile;
		} catch (Exception e) {
			// Any exception, from the network or from storage, removes whatever was partly written
			// before null signals failure.
			saveFile.delete();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pd.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		pd.dismiss();
		if (file != null) {
			ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10010);
		} else {
			Toast.makeText(context, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}
}
