/*
 * Image view that fits a picture into the screen size held by ImageShowActivity while keeping its
 * aspect ratio.
 */
package com.lorderex.share.custom;

import android.content.Context;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorderex.share.activity.ImageShowActivity;

/**
 * Gallery 中的一张图: init() 按图片宽高比缩放到屏幕内
 */
public class MyImageView extends ImageView {

	private int imageWidth;
	private int imageHeight;

	public MyImageView(Context context) {
		super(context);
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/**
	 * Both setters must run first. The smaller ratio wins: a 2000x1000 image on a 1000x1600 screen
	 * gives min(0.5, 1.6) = 0.5 and a size of 1000x500, replacing the fill-parent params
	 * GalleryAdapter gave it.
	 */
	public void init() {
		float scale = Math.min((float) ImageShowActivity.screenWidth / imageWidth,
				(float) ImageShowActivity.screenHeight / imageHeight);
		setLayoutParams(new Gallery.LayoutParams((int) (imageWidth * scale), (int) (imageHeight * scale)));
	}
}
