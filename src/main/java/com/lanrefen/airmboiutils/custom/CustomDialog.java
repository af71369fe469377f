/*
 * A Dialog with the caller's theme whose content is always the waiting layout, set as soon as it
 * is constructed.
 */
package com.lanrefen.airmboiutils.custom;

import android.app.Dialog;
import android.content.Context;

import com.lanrefen.airmboiutils.R;

/**
 * 等待对话框(布局 waiting)
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.waiting);
	}
}
