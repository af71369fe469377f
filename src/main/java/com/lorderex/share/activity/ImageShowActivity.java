/*
 * Full-screen gallery of images given as a URL list in the extras, opened at the "url" extra.
 * Selecting an item starts an AsynLoadImage task for it. The task's two arguments and its spinner
 * depend on whether the URL is remote, whether paging is on, and whether a copy sits in the SD
 * card cache. In paged mode, reaching the last item can call loadNextPage, whose background fetch
 * reports through handler, so the next page is added and pageNum advanced on the UI thread.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.lorderex.share.base.Constants;
import com.lorderex.share.custom.MyGallery;
import com.lorderex.share.custom.MyImageView;
import com.lorderex.share.custom.adapter.GalleryAdapter;
import com.lorderex.share.listener.AsynLoadImage;
import com.lanrefen.airmboiutils.utils.Util;

import java.io.File;
import java.util.List;

public class ImageShowActivity extends Activity {

	private GalleryAdapter adapter;
	private MyGallery gallery;

	private String url;
	private int position = 0;
	public static int screenWidth;
	public static int screenHeight;
	float beforeLength = 0.0f;
	float afterLength = 0.0f;
	boolean isScale = false;
	float currentScale = 1.0f;
	private ProgressBar waiting;

	private int pageNum = -1;
	private boolean isUnpaged;
	// 下一页正在加载
	private boolean isLoading;
	private List<String> urls;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	void init() {
		setContentView(R.layout.activity_show_image);
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
			return;
		}
		// isUnpaged controls both paging and which loading branch is used below.
		isUnpaged = "".equals(Util.info.getVersion());

		url = bundle.getString("url");
		pageNum = bundle.getInt("pageNum", -1);
		urls = bundle.getStringArrayList("urls");
		// indexOf returns the first match, so a URL listed twice opens at its first occurrence.
		position = urls.indexOf(url);
		waiting = (ProgressBar) findViewById(R.id.waiting);
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		adapter = new GalleryAdapter(this, urls);
		gallery.setAdapter(adapter);
		gallery.setSelection(position);
		// Screen size goes into public static fields, and each instance's init overwrites them.
		screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection puts the zoom-tracking fields back to their starting values.
				currentScale = 1.0f;
				isScale = false;
				beforeLength = 0.0f;
				afterLength = 0.0f;
				String url = urls.get(position);
				if(!isUnpaged){
					// More items are requested only from the last position, and only when the item
					// count is a multiple of 60. With 120 items, selecting position 119 calls
					// loadNextPage; with 130 items nothing is requested.
					if(position == adapter.getCount() -1){
						if(adapter.getCount()%60 == 0){
							loadNextPage();
						}
					}
				}
				// URLs not starting with "http" go to the last branch, which passes the URL
				// unchanged for both arguments and gives no spinner.
				if (url.startsWith("http")) {
					// The cache file name is the text after the URL's last slash, so
					// ".../Thumbnails/a.jpg" maps to cacheSpace + "a.jpg".
					File file = new File(com.lorderex.share.tools.Util.getSDCardPath()
							+ Constants.cacheSpace
							+ url.substring(url.lastIndexOf("/")+1));
					if(isUnpaged){
						AsynLoadImage asyn = new AsynLoadImage(
								ImageShowActivity.this, (MyImageView) view,
								waiting, false);
						asyn.execute(url,url);
					}else{
						// In paged mode the spinner is handed over only when the image is not yet
						// cached; the cached case passes null.
						if (!file.exists()) {
							// The first "Thumbnails" is swapped for "MediaItems". When
							// isAvailableUri(url) holds, the original URL goes first and the
							// swapped one second; otherwise the swapped one fills both arguments.
							if(!com.lorderex.share.tools.Util.isAvailableUri(url)){
								AsynLoadImage asyn = new AsynLoadImage(
										ImageShowActivity.this, (MyImageView) view,
										waiting, false);
								String uri = url.replaceFirst("Thumbnails", "MediaItems");
								asyn.execute(uri,uri);
							}else{
								AsynLoadImage asyn = new AsynLoadImage(
										ImageShowActivity.this, (MyImageView) view,
										waiting, false);
								String uri = url.replaceFirst("Thumbnails", "MediaItems");
								asyn.execute(url,uri);
							}
						}else{
							AsynLoadImage asyn = new AsynLoadImage(
									ImageShowActivity.this, (MyImageView) view,
									null, false);
							String uri = url.replaceFirst("Thumbnails", "MediaItems");
							asyn.execute(uri,uri);
						}
					}
				} else {
					AsynLoadImage asyn = new AsynLoadImage(
							ImageShowActivity.this, (MyImageView) view, null,
							false);
					asyn.execute(url,url);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Created with the activity, so messages are handled on the UI thread. Message 0 adds the page
	 * it carries, if any, and refreshes the gallery.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Cleared on every reply, including a failed fetch that sends null, so a later
				// selection can start another load.
				isLoading = false;
				if (msg.obj != null) {
					pageNum++;
					adapter.addDataSet((List<String>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	/**
	 * Called from onItemSelected on the UI thread; the network request runs on a new thread.
	 */
	public void loadNextPage(){
		// -1 means no "pageNum" extra was passed, so paging is off. One page loads at a time.
		if(pageNum != -1 && !isLoading){
			isLoading = true;
			new Thread(new Runnable() {
				public void run() {
					// Stays null if the fetch throws, which handler treats as no new page.
					List<String> urlList = null;
					try {
						urlList = com.lorderex.share.tools.Util.parseResUrlsByUrl("http://"
								+Util.info.getIp()
								+ Constants.THUMBNAIL_CATEGORY + pageNum);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// pageNum advances on the UI thread, only after a successful fetch, so a
					// failed page is requested again next time.
					handler.obtainMessage(0, urlList).sendToTarget();
				}
			}).start();
		}
	}
}
