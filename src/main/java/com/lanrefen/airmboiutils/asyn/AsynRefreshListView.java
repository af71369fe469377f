/*
 * Refreshes a DLNA listing in the background. doInBackground fetches and parses the page at the
 * current gateway's IP plus categoryItem. onPostExecute then runs on the UI thread and broadcasts
 * REFRESH_LISTVIEW, so receivers can read the new entries through getList.
 */
package com.lanrefen.airmboiutils.asyn;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanrefen.airmboiutils.R;
import com.lanrefen.airmboiutils.base.DlnaItem;
import com.lanrefen.airmboiutils.utils.Util;

import java.io.IOException;
import java.util.List;

/**
 * 刷新 DLNA 列表: 重新读取 categoryItem 页, 完成后广播 REFRESH_LISTVIEW
 */
public class AsynRefreshListView extends AsyncTask<String, Integer, Boolean> {
	private Context context;
	private String categoryItem;
	private List<DlnaItem> list;

	public AsynRefreshListView(Context context, String categoryItem) {
		super();
		this.context = context;
		this.categoryItem = categoryItem;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// The URL is plain concatenation, so categoryItem supplies everything after the host,
			// including any leading slash.
			list = Util.parseHtmlByUrl("http://" + Util.info.getIp() + categoryItem);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (!result)
			Toast.makeText(context, R.string.refresh_failure, Toast.LENGTH_SHORT).show();
		// Sent on failure too, so listeners always get a signal; after a failure getList returns
		// null, since list was never assigned.
		context.sendBroadcast(new Intent("com.lanrefen.airmboiutils.REFRESH_LISTVIEW"));
	}

	public List<DlnaItem> getList() {
		return list;
	}
}
