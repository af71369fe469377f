/*
 * Loads a bitmap through BitmapCache on a background thread and puts it into an ImageView, with an
 * optional progress bar shown meanwhile. When given two URIs, it loads and publishes a thumbnail
 * first and then the full image; with one URI it loads only that. loadImageFile reads the shared
 * isThumbnail field at call time, so the order of flag changes decides which kind each load
 * requests.
 */
package com.lorderex.share.listener;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorderex.share.custom.MyImageView;
import com.lorderex.share.tools.BitmapCache;

import java.lang.ref.WeakReference;

public class AsynLoadImage  extends AsyncTask<String, Bitmap, Bitmap> {

	/**
	 * Held weakly so a pending task does not keep the view alive; once the view is collected,
	 * results are dropped.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private ProgressBar progressBar = null;
	private Context context;
	private boolean isThumbnail;
	private String param;

	/**
	 * 是否显示缩略图
	 * @param context
	 * @param imageView
	 * @param isThumbnail
	 */
	public AsynLoadImage(Context context,ImageView imageView,ProgressBar progressBar,boolean isThumbnail) {
		super();
		this.imageViewReference = new WeakReference<ImageView>( imageView);
		this.progressBar = progressBar;
		this.isThumbnail = isThumbnail;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap result = null;
		// Exactly two parameters means thumbnail then full image; any other count uses params[0]
		// only.
		if(params.length == 2){
			result = loadThumbnailThenImage(params);
		}else{
			param = params[0];
			result = loadImageFile(param,false);
		}
		return result;
	}

	public Bitmap loadThumbnailThenImage(String[] uris) {
		Bitmap result = null;
		// Set before the thumbnail load and cleared before the full load, because loadImageFile
		// reads the field at call time.
		isThumbnail = true;
		Bitmap thumbnail = loadImageFile(uris[0],false);
		publishProgress(thumbnail);
		isThumbnail = false;
		// When both URIs are equal, the second load passes isSame as true to BitmapCache.
		if(uris[0].equals(uris[1])){
			result = loadImageFile(uris[1],true);
		}else{
			result = loadImageFile(uris[1],false);
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Bitmap... bitmap) {
		super.onProgressUpdate(bitmap);
		// A cancelled task still reaches loadImageToImageView, but with null, which that method
		// ignores.
		if (isCancelled()) {
			bitmap[0] = null;
		}
		loadImageToImageView(bitmap[0]);
	}

	private Bitmap loadImageFile(String uri,boolean isSame) {
		Bitmap bitmap = null;
		if(uri != null){
			try {
				bitmap = BitmapCache.getInstance().getBitmap(context,uri,isThumbnail,isSame);
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
		loadImageToImageView(bitmap);
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
	}
	
	
	public void loadImageToImageView(Bitmap bitmap){
		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null && bitmap != null) {
				// MyImageView is given the bitmap's width and height and reinitialised before the
				// bitmap is set.
				if(imageView instanceof MyImageView){
					((MyImageView)imageView).setImageWidth(bitmap.getWidth());
					((MyImageView)imageView).setImageHeight(bitmap.getHeight());
					((MyImageView)imageView).init();
					((MyImageView)imageView).setImageBitmap(bitmap);
				}else{
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

}
