/*
 * Turns an adapter's image loading off while the list flings and back on when it settles, through
 * MyBaseAdapter.setShouldLoad.
 */
package com.lorderex.share.listener;

import android.widget.AbsListView;

import com.lorderex.share.custom.adapter.MyBaseAdapter;

/**
 * 快速滑动时不加载图片, 停止滑动后再加载并刷新列表
 */
public class ListViewOnScrollListener implements AbsListView.OnScrollListener {

	private MyBaseAdapter adapter;

	public ListViewOnScrollListener(MyBaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_FLING:
			adapter.setShouldLoad(false);
			break;
		case SCROLL_STATE_IDLE:
			adapter.setShouldLoad(true);
			// Redraws so the rows that appeared during the fling load their images now.
			adapter.notifyDataSetChanged();
			break;
		default:
			// Touch scrolling keeps the previous setting, so loading only pauses during a fling.
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
