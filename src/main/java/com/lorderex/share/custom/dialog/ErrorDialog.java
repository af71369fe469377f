/*
 * Themed dialog with a title, a message and two buttons from the dialog_error layout; callers fill
 * in the text and attach click handlers through the setters.
 */
package com.lorderex.share.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorderex.share.activity.R;

/**
 * 错误提示对话框: 标题, 内容, 确定和取消按钮. 视图在 onCreate 中取得, 故 setter 须在 show() 之后调用
 */
public class ErrorDialog extends Dialog {

	private TextView warningTitle;
	private TextView warningMessage;
	private Button sure;
	private Button cancel;

	public ErrorDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_error);
		warningTitle = (TextView) findViewById(R.id.warning_title);
		warningMessage = (TextView) findViewById(R.id.warning_message);
		sure = (Button) findViewById(R.id.sure);
		cancel = (Button) findViewById(R.id.cancel);
	}

	public void setWarningTitle(String title) {
		warningTitle.setText(title);
	}

	public void setWarningMessage(String message) {
		warningMessage.setText(message);
	}

	/**
	 * The buttons do not close the dialog by themselves; a listener that should close it has to
	 * call dismiss.
	 */
	public void setSureListener(View.OnClickListener listener) {
		sure.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancel.setOnClickListener(listener);
	}
}
