/*
 * Callback that receives an int naming the view switched to.
 */
package com.lorderex.share.activity.whatnews;

/**
 * viewflow切换监听接口
 */
public interface OnViewChangeListener {
	
	void OnViewChange(int view);
}
