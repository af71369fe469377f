/*
 * Bitmap helpers: one picks a power-of-two downsampling factor for a target width, and the other
 * loads an album's cover art from the media store.
 */
package com.lorderex.share.tools;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * 图片工具类
 */
public class ImageUtil {

	/**
	 * 压缩比例: 2 的幂, 压缩后宽度不小于 viewWidth
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int viewWidth) {
		int sampleSize = 1;
		// Example: outWidth 1000 and viewWidth 200 double the factor to 2 (500 ≥ 200), then to 4
		// (250 ≥ 200), and stop at 8 (125 < 200), returning 4 for a decoded width of 250.
		while (options.outWidth / (sampleSize * 2) >= viewWidth) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * 媒体库中的专辑图片, 没有时为 null
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
		// songId and allowDefault are not used; the lookup is by albumId alone.
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any failure, a missing cover included, gives null instead of an exception.
			return null;
		}
	}
}
