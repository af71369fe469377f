/*
 * Adds to BaseAdapter a load flag, true by default, that subclasses check in getView before
 * starting image fetches.
 */
package com.lorderex.share.custom.adapter;

import android.widget.BaseAdapter;

/**
 * 基本适配器
 *
 */
public abstract  class MyBaseAdapter extends BaseAdapter{
	private boolean shouldLoad=true;

	public boolean isShouldLoad() {
		return shouldLoad;
	}

	public void setShouldLoad(boolean shouldLoad) {
		this.shouldLoad = shouldLoad;
	}
	
}
