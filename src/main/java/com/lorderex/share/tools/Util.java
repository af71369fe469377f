/*
 * Static helpers shared across the app, none of which keep state. They cover MIME lookup by
 * extension, size and date formatting, and name sorting of SMB and FTP listings. They also parse
 * pages through the airmboiutils library, check an address over HTTP, and look up the playing
 * track in the media store. The rest open the SMB or FTP progress dialogs on the live transfer
 * queues and read the router version over HTTP into preferences.
 */
package com.lorderex.share.tools;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.MusicBean;
import com.lorderex.share.custom.adapter.FtpUpAndDownProgressAdapter;
import com.lorderex.share.custom.adapter.UpAndDownProgressAdapter;
import com.lorderex.share.custom.dialog.FtpUpAndDownLoadDialog;
import com.lorderex.share.custom.dialog.UpAndDownLoadDialog;
import com.lorderex.share.service.MediaPlayerService;
import com.lanrefen.airmboiutils.base.DlnaItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import it.sauronsoftware.ftp4j.FTPFile;
import jcifs.smb.SmbFile;

/**
 * 工具类
 */
public class Util {

	/**
	 * 扩展名 -> MIME 类型
	 */
	private static final String[][] MIME_TYPES = {
			{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
			{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" },
			{ "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "wma", "audio/x-ms-wma" },
			{ "aac", "audio/aac" }, { "m4a", "audio/mp4" }, { "ogg", "audio/ogg" },
			{ "flac", "audio/flac" }, { "amr", "audio/amr" }, { "mid", "audio/midi" },
			{ "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "3gp", "video/3gpp" },
			{ "avi", "video/x-msvideo" }, { "mkv", "video/x-matroska" }, { "wmv", "video/x-ms-wmv" },
			{ "flv", "video/x-flv" }, { "mov", "video/quicktime" }, { "mpg", "video/mpeg" },
			{ "mpeg", "video/mpeg" }, { "rmvb", "video/vnd.rn-realvideo" },
			{ "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" },
			{ "xml", "text/xml" }, { "pdf", "application/pdf" }, { "doc", "application/msword" },
			{ "ppt", "application/vnd.ms-powerpoint" }, { "pps", "application/vnd.ms-powerpoint" },
			{ "wps", "application/vnd.ms-works" }, { "xls", "application/vnd.ms-excel" },
			{ "apk", "application/vnd.android.package-archive" }, { "zip", "application/zip" } };

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 按扩展名取 MIME 类型, 未知类型返回通配类型(不为 null)
	 */
	public static String getMimeTypeByFileName(String fileName) {
		// Example: "Song.MP3" gives ext "mp3" and returns "audio/mpeg". A name with no dot uses
		// the whole lower-cased name as ext, and the scan needs an exact match.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		for (String[] type : MIME_TYPES) {
			if (type[0].equals(ext))
				return type[1];
		}
		return "*/*";
	}

	public static String formatDate(long time) {
		return formatDate(new Date(time));
	}

	public static String formatDate(Date date) {
		// A new formatter is made on each call, so concurrent callers never share one; it uses the
		// device's default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * 字节数转为可读的大小, 如 512B, 1.50K, 2.30M, 1.20G
	 */
	public static String sizeintTosizeM(long size) {
		// Example: 1536 gives 1536 / 1024 = 1.5, shown as "1.50K", and 3,000,000 gives "2.86M";
		// 1024 * 1024 * 1024 still fits in an int.
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return String.format("%.2fK", size / 1024f);
		if (size < 1024 * 1024 * 1024)
			return String.format("%.2fM", size / (1024f * 1024));
		return String.format("%.2fG", size / (1024f * 1024 * 1024));
	}

	/**
	 * 按文件名排序(原列表上排序)
	 */
	public static void orderSmbFileByName(List<SmbFile> list) {
		Collections.sort(list, new Comparator<SmbFile>() {
			public int compare(SmbFile f1, SmbFile f2) {
				// String comparison is case-sensitive, so "B.txt" sorts before "a.txt".
				return f1.getName().compareTo(f2.getName());
			}
		});
	}

	public static void orderFtpFileByName(List<FTPFile> list) {
		Collections.sort(list, new Comparator<FTPFile>() {
			public int compare(FTPFile f1, FTPFile f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
	}

	/**
	 * 解析分页的列表页
	 */
	public static List<DlnaItem> parseHtmlByUrl(String url) throws IOException {
		return com.lanrefen.airmboiutils.utils.Util.parseHtmlByUrl(url);
	}

	/**
	 * 解析列表页, 只取每项的地址
	 */
	public static List<String> parseResUrlsByUrl(String url) throws IOException {
		List<String> urls = new ArrayList<String>();
		// The addresses keep the order in which the parser returned the items.
		for (DlnaItem item : parseHtmlByUrl(url)) {
			urls.add(item.getResUrl());
		}
		return urls;
	}

	/**
	 * 地址是否可用(返回 200)
	 */
	public static boolean isAvailableUri(String uri) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			// Only the connect timeout of 5000 ms is set; reading the response waits with the
			// connection's default.
			conn.setConnectTimeout(5000);
			int code = conn.getResponseCode();
			conn.disconnect();
			// Any other status, redirects included, or any exception gives false.
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 正在播放的本地文件在媒体库中的信息, 没有时为 null
	 */
	public static MusicBean getMusicBean(Context context, MediaPlayerService service) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE },
				MediaStore.Audio.Media.DATA + "=?", new String[] { service.getPlayURI() }, null);
		MusicBean musicBean = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				musicBean = new MusicBean(cursor.getString(0), cursor.getString(1), cursor.getString(2));
			cursor.close();
		}
		return musicBean;
	}

	/**
	 * 显示 SMB 上传下载进度
	 */
	public static void showDownAndUploadProgress(Context context) {
		UpAndDownLoadDialog dialog = new UpAndDownLoadDialog(context, R.style.progress_dialog);
		dialog.show();
		dialog.setAdapter(new UpAndDownProgressAdapter(context, SMBUtil.getInstance().getmQueue()));
	}

	/**
	 * 显示 FTP 上传下载进度
	 */
	public static void showFtpDownAndUploadProgress(Context context) {
		FtpUpAndDownLoadDialog dialog = new FtpUpAndDownLoadDialog(context, R.style.progress_dialog);
		dialog.show();
		// FTPUtil replaces its queue on every change, so this adapter holds a fixed list until a
		// broadcast hands it a newer one.
		dialog.setAdapter(new FtpUpAndDownProgressAdapter(context, FTPUtil.getInstance().getmQueue()));
	}

	/**
	 * 读取路由器版本(/sys_ver.asp), 存为 router_version; 失败时存 ""
	 */
	public static void saveVersion(SavePreferencesData sp) {
		String version = "";
		try {
			// The host is the router IP held by the library's info, and the path is
			// Constants.VERSION.
			URL url = new URL("http://" + com.lanrefen.airmboiutils.utils.Util.info.getIp() + Constants.VERSION);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			conn.disconnect();
			// The whole body is read, decoded as UTF-8 and trimmed, so a trailing newline is not
			// stored.
			version = out.toString("UTF-8").trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The key is written on failure too, so an earlier value never survives a failed read.
		sp.putStringData("router_version", version);
	}
}
