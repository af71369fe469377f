/*
 * Intro screen that ties a ScrollLayout to a row of page dots: each page change enables only the
 * matching dot. The start button stores the isShowCategories preference as true, then opens
 * DlnaActivity.
 */
package com.lorderex.share.activity.whatnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.tools.SavePreferencesData;

/**
 * 新功能介绍页面：左右滑动浏览，最后一页的按钮进入主界面
 */
public class WhatsNewActivity extends Activity implements OnViewChangeListener {

	private ScrollLayout mScrollLayout;
	private LinearLayout pointLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whatsnew);
		mScrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
		pointLayout = (LinearLayout) findViewById(R.id.point_layout);
		mScrollLayout.setOnViewChangeListener(this);
		// Called once by hand because ScrollLayout reports only on snaps, so no dot would be set
		// until the first swipe.
		OnViewChange(0);
		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 以后启动直接进入主界面
				new SavePreferencesData(WhatsNewActivity.this).putBooleanData("isShowCategories", true);
				startActivity(new Intent(WhatsNewActivity.this, DlnaActivity.class));
				// Finishing removes the intro from the back stack, so Back from the main screen
				// does not return here.
				finish();
			}
		});
	}

	/**
	 * 当前页的圆点为可用状态，其余为不可用状态
	 */
	@Override
	public void OnViewChange(int view) {
		for (int i = 0; i < pointLayout.getChildCount(); i++) {
			pointLayout.getChildAt(i).setEnabled(i == view);
		}
	}
}
