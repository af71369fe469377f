/*
 * Gallery whose items are centred vertically; both constructors set this, so it holds whether the
 * view is built in code or inflated from XML.
 */
package com.lorderex.share.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Gallery;

/**
 * 看图用的 Gallery, 图片垂直居中
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
	}
}
