/*
 * Splash screen: after a three-second wait on a background thread, it opens WhatsNewActivity while
 * the "isShowCategories" preference reads false, otherwise DlnaActivity, and then finishes itself.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorderex.share.activity.whatnews.WhatsNewActivity;
import com.lorderex.share.tools.SavePreferencesData;

public class MainActivity extends Activity {

	private SavePreferencesData savePreferencesData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		savePreferencesData = new SavePreferencesData(MainActivity.this);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The wait runs off the UI thread, so the splash layout stays responsive. If
					// the thread is interrupted, no activity is started and the splash stays open.
					Thread.sleep(3000);
					/* 根据SP判断是否是第一次进入 */
					boolean isShowCategories = savePreferencesData.getBooleanData("isShowCategories");
					Intent intent;
					if (!isShowCategories) {
						intent = new Intent(MainActivity.this,WhatsNewActivity.class);
					} else {
						/* 跳转到连接界面 */
						intent = new Intent(MainActivity.this,
								DlnaActivity.class);
					}
					startActivity(intent);
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
