/*
 * Shows a non-cancelable dialog whose text follows broadcasts. onCreate inflates the layout and
 * registers a receiver for Constants.DOWN_PERCENTAGE on the constructor's context. Each
 * broadcast's "percentage" extra is written to the text view through setText. Dismissing the
 * dialog unregisters that receiver.
 */
package com.lorderex.share.custom.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;

public class DownloadProgressDialog extends Dialog {
	private BroadcastReceiver receiver;
	private TextView percentage;
	private Context context;

	public DownloadProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * 创建对话框
	 * 
	 * @param savedInstanceState
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_download_progress);
		percentage = (TextView) findViewById(R.id.percentage);
		// 注册广播接收器用于接收进度改变信息
		registerBroadcastReceiver();
		// The back key and outside taps cannot close the dialog, so it stays open until code calls
		// dismiss, and dismiss is the path that unregisters the receiver.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (receiver != null) {
					context.unregisterReceiver(receiver);
				}

			}
		});
	}

	/**
	 * 设置改变进度条
	 * 
	 * @param percent
	 *            百分比
	 */

	public void setText(String percent) {
		percentage.setText(percent);
	}

	//广播接收器，用于改变进度条
	public void registerBroadcastReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				setText(intent.getStringExtra("percentage"));
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.DOWN_PERCENTAGE);
		// The receiver is registered on the stored context rather than the dialog, so the dismiss
		// listener must unregister it on that same context.
		context.registerReceiver(receiver, filter);
	}
}
