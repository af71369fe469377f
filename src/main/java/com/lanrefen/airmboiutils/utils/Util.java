/*
 * Static helpers shared by the app: Wi-Fi queries through WifiManager, one receiver registration
 * for the app's two broadcasts, fetching an HTML listing and turning its anchors into DlnaItem
 * entries, an about dialog and a name sort. The public static info field holds the current
 * gateway; AsynRefreshListView reads its IP to build listing URLs.
 */
package com.lanrefen.airmboiutils.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;

import com.lanrefen.airmboiutils.R;
import com.lanrefen.airmboiutils.base.DlnaItem;
import com.lanrefen.airmboiutils.base.MacInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	// 当前连接的网关
	public static MacInfo info;

	/**
	 * Captures the href value and the link text; DOTALL lets link text span lines, the lazy group
	 * stops at the first closing tag, and only double-quoted href attributes match.
	 */
	private static final Pattern LINK = Pattern.compile("<a\\s+href=\"([^\"]*)\"[^>]*>(.*?)</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * 当前连接的 Wi-Fi 的 BSSID
	 */
	public static String getBSSIDString(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getBSSID();
	}

	/**
	 * DHCP 服务器地址(点分格式). Android stores it as a little-endian int.
	 */
	public static String getFtpServerIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getDhcpInfo().serverAddress;
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public static void registerBroadCastReceiver(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
		filter.addAction("com.lanrefen.airmboiutils.REFRESH_LISTVIEW");
		// One receiver gets both actions, so it has to tell them apart by the intent action;
		// unregistering is left to the caller.
		context.registerReceiver(receiver, filter);
	}

	/**
	 * 解析 DLNA 列表页: 每个 <a href="URL">name</a> 为一项, URL 相对页面地址解析
	 */
	public static List<DlnaItem> parseHtmlByUrl(String url) throws IOException {
		URL page = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) page.openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
		} finally {
			// Disconnect runs even when reading fails, and the IOException then reaches the caller
			// before any parsing.
			conn.disconnect();
		}
		List<DlnaItem> list = new ArrayList<DlnaItem>();
		Matcher m = LINK.matcher(out.toString("UTF-8"));
		while (m.find())
			list.add(new DlnaItem(m.group(2).trim(), new URL(page, m.group(1)).toString()));
		return list;
	}

	/**
	 * 关于: 显示应用名称与版本
	 */
	public static void showVersion(Context context, String appName, int icon) {
		// Stays empty if the package lookup fails, so the dialog still opens with just the version
		// label.
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(context).setIcon(icon).setTitle(appName)
				.setMessage(context.getString(R.string.version) + versionName)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 按文件名排序(原列表上排序)
	 */
	public static void orderFileByName(List<File> list) {
		Collections.sort(list, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
	}
}
