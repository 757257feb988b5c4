/*
 * Checks the server for a newer app version and offers the update. run, meant for a background
 * thread, downloads appversion.xml and parses it with this object as SAX handler, so characters
 * fills title, explain, version, url and min-version. It then compares version with the installed
 * versionName and sends message 18 (newer) or 19 (not newer) to handler. The handler shows an
 * update dialog whose OK button downloads url through DownloadTool, or shows the optional toast,
 * and hides the optional progress bar. The no-argument Handler binds to the looper of the
 * constructing thread, so the object must be created on a thread that has one.
 */
package com.elveria.jzfenxiao.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elveria.jzfenxiao.Constant;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析XML，判断是否需要更新版本
 */
public class HaveNewVersion extends DefaultHandler implements Runnable {
	private Activity context;
	private String   title=null;
	private String   explain=null;
	private String   version=null;
	private String   minVersion=null;
	private String   url=null;
	/**
	 * Name of the most recently opened element; it is never cleared, so text is attributed to the
	 * last start tag seen.
	 */
	private String   tagName=null;
	/**
	 * Shown only when no update is found; null means no toast.
	 */
	private String toast_str=null;
	private ProgressBar pb=null;
	
	public HaveNewVersion(Activity context,String toast_str){
		this.context=context;
		this.toast_str=toast_str;
	}
	
	public HaveNewVersion(Activity context){
		this.context=context;
	}
	
	public HaveNewVersion(Activity context,ProgressBar pb){
		this.context=context;
		this.pb=pb;
	}
	
	public HaveNewVersion(Activity context,String toast_str,ProgressBar pb){
		this.context=context;
		this.toast_str=toast_str;
		this.pb=pb;
	}

	@Override
	public void run() {
		boolean isFlag = false;
		SAXParserFactory sFactory = SAXParserFactory.newInstance();
		try {
			Connection.Response response = Jsoup.connect(Constant.BASE_PATH + "appversion.xml").ignoreContentType(true).method(Connection.Method.GET)
					.timeout(6000).execute();
			String xml=response.body();
			// A null body sends neither message, so the handler does nothing.
			if(xml!=null){
				XMLReader xReader = sFactory.newSAXParser().getXMLReader();
				// 不加载外部实体
				xReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xReader.setContentHandler(this);
				xReader.parse(new InputSource(new StringReader(xml.trim())));
				// Without both version and url, isFlag stays false and message 19 is sent. Parts
				// are compared as integers from major to patch. For server 1.10.2 against client
				// 1.9.5, the majors are equal and 10 > 9, so an update is flagged where string
				// order would not flag one.
				if (version != null && url != null) {
					String[] serverVer = version.split("\\.");
					if (serverVer.length == 3) {
						PackageManager packageManager = context.getPackageManager();
						PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
						String clientVer = packInfo.versionName;
						if (version.trim().equals(clientVer.trim())) {
							isFlag = false;
						} else {
							// A client versionName with fewer than three parts or a non-numeric
							// part throws here, and the outer catch then sends no message at all.
							String[] clientVerParts = clientVer.split("\\.");
							if (Integer.parseInt(serverVer[0]) > Integer.parseInt(clientVerParts[0])) {
								isFlag = true;
							}
							if (Integer.parseInt(serverVer[0]) == Integer.parseInt(clientVerParts[0]) && Integer.parseInt(serverVer[1]) > Integer.parseInt(clientVerParts[1])) {
								isFlag = true;
							}
							if (Integer.parseInt(serverVer[0]) == Integer.parseInt(clientVerParts[0]) && Integer.parseInt(serverVer[1]) == Integer.parseInt(clientVerParts[1])
									&& Integer.parseInt(serverVer[2]) > Integer.parseInt(clientVerParts[2])) {
								isFlag = true;
							}
						}
					} else {
						isFlag = false;
					}
				}
				if (isFlag) {
					handler.sendEmptyMessage(18);
				} else {
					handler.sendEmptyMessage(19);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message 18 shows the update dialog and 19 the no-update toast; other codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 18) {
				final TextProgressDialog tpd = new TextProgressDialog(context, title, explain);
				tpd.show();
				tpd.getOk_button().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each "***" in the url becomes "&" before the download starts.
						url=url.replace("***", "&");
						DownloadTool tool = new DownloadTool(context);
						tool.execute(new String[] { url });
						tpd.dismiss();
					}
				});
				boolean minUpdate=false;
				// If the installed version is below min-version, the dialog is made non-cancelable
				// and gets no cancel button. Otherwise a cancel button is shown. This uses the
				// same integer comparison as run.
				if(minVersion!=null){
					try {
						String[] serverVer = minVersion.split("\\.");
						if (serverVer.length == 3) {
							PackageManager packageManager = context.getPackageManager();
							PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
							String clientVer = packInfo.versionName;
							if (minVersion.trim().equals(clientVer.trim())) {
								minUpdate = false;
							} else {
								String[] clientVerParts = clientVer.split("\\.");
								if (Integer.parseInt(serverVer[0]) > Integer.parseInt(clientVerParts[0])) {
									minUpdate = true;
								}
								if (Integer.parseInt(serverVer[0]) == Integer.parseInt(clientVerParts[0]) && Integer.parseInt(serverVer[1]) > Integer.parseInt(clientVerParts[1])) {
									minUpdate = true;
								}
								if (Integer.parseInt(serverVer[0]) == Integer.parseInt(clientVerParts[0]) && Integer.parseInt(serverVer[1]) == Integer.parseInt(clientVerParts[1])
										&& Integer.parseInt(serverVer[2]) > Integer.parseInt(clientVerParts[2])) {
									minUpdate = true;
								}
							}
						}
					} catch (Exception e) {
						// 版本号格式不对时保留已得出的结果
					}
				}
				if(!minUpdate){
					tpd.showCancel_btn();
				}else{
					tpd.setCancelable(false);
				}
				if(pb!=null){
					pb.setVisibility(View.GONE);
				}
			} else if (msg.what == 19) {
				if(toast_str!=null){
					Toast.makeText(context, toast_str, Toast.LENGTH_SHORT).show();
				}
				if(pb!=null){
					pb.setVisibility(View.GONE);
				}
			}
		};
	};
	
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	public void characters(char[] ch, int start, int length) throws SAXException {
		String value=new String(ch, start, length);
		// Whitespace-only text between elements and the literal text null are skipped. title,
		// version, url and min-version each take the latest chunk untrimmed. explain appends every
		// trimmed chunk plus a newline, so several chunks or elements become separate lines.
		if(value!=null&&!"".equals(value.trim())&&!"null".equals(value.trim())){
			if("title".equals(tagName)){
				this.title=value;
			}
			if("explain".equals(tagName)){
				if(this.explain==null){
					this.explain="";
				}
				this.explain+=value.trim()+"\n";
			}
			if("version".equals(tagName)){
				this.version=value;
			}
			if("url".equals(tagName)){
				this.url=value;
			}
			if("min-version".equals(tagName)){
				this.minVersion=value;
			}
		}
	}
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		this.tagName=qName;
	}
}
