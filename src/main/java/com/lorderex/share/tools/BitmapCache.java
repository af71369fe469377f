/*
 * Caches decoded images in memory under soft references, keyed by address plus thumbnail flag.
 * getBitmap returns a cached image or builds one with createBitmap. createBitmap reads a local
 * path directly or, for http addresses, a copy downloaded once to the SD card by downCache. It
 * decodes in two passes, bounds first and then sampled pixels. When the garbage collector clears a
 * reference it is queued in q, and cleanCache removes those entries before each insert.
 */
package com.lorderex.share.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * 
 * 缓存图片作用类
 * 
 *
 */
public class BitmapCache {

	private static BitmapCache  cache = null;

	/**
	 * Keys join the address and the flag, e.g. "photo.jpg" with true gives "photo.jpgtrue", so
	 * thumbnail and full images of one address are cached apart.
	 */
	private Hashtable<String, BitmapRef> bitmapRefs = new Hashtable<String, BitmapRef>();

	/**
	 * Receives each BitmapRef whose bitmap the garbage collector cleared.
	 */
	private ReferenceQueue <Bitmap> q = new ReferenceQueue <Bitmap>();

	private BitmapCache() {}

	public static BitmapCache getInstance() {
		if (cache == null) {
			cache = new BitmapCache();
		}
		return cache;
	}

	/**
	 * 方法 加载图片到缓存中
	 * @param bmp
	 * @param key
	 */
	private void addCacheBitmap(Bitmap bmp, String key) {
		cleanCache();// 清除垃圾引用
		BitmapRef ref = new BitmapRef(bmp, q, key);
		bitmapRefs.put(key, ref);
	}

	/**
	 * 方法 下载图片并返回Bitmap对象
	 * @param context
	 * @param address
	 * @param isThumbnail
	 * @param isSame
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public Bitmap getBitmap(Context context,String address,boolean isThumbnail,boolean isSame) throws MalformedURLException, IOException{
		Bitmap bitmapImage = null;
		// An entry whose bitmap was collected returns null here, so the image is rebuilt as if it
		// were never cached.
		if(bitmapRefs.containsKey(address+isThumbnail)){
			BitmapRef ref = bitmapRefs.get(address+isThumbnail);
	        bitmapImage = ref.get();
		}
		if (bitmapImage == null) {// 如果缓存中没有，则创建图片
			if(isThumbnail){
				// Thumbnails are decoded at a target width of 150, cropped to 80x80 by
				// extractThumbnail, and the larger source is recycled; full images use 400.
				Bitmap bitmap = createBitmap(context,address,150,isThumbnail,isSame);
				bitmapImage = ThumbnailUtils.extractThumbnail(bitmap, 80, 80);
				if(bitmap!=null){
					bitmap.recycle();
				}
				System.gc();
			}else{
				bitmapImage=createBitmap(context,address,400,isThumbnail,isSame);
			}
			// A null result is stored too, but its reference returns null, so the next call tries
			// again.
			addCacheBitmap(bitmapImage, address+isThumbnail);// 加入到缓存中
		}
		return bitmapImage;
	}
	
	/**
	 * 创建bitmap对象
	 * @param address
	 * @param viewWidth
	 * @param isThumbnail
	 * @param isSame
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private Bitmap createBitmap(Context context,String address,int viewWidth,boolean isThumbnail,boolean isSame) throws MalformedURLException, FileNotFoundException, IOException{
		InputStream in=null;
		// Any address starting with "http", including https, goes through the download cache;
		// anything else is opened as a file path.
		if(address.startsWith("http")){
			in=downCache(address,isThumbnail,isSame);
		}else{
			in=new FileInputStream(address);
		}
        Bitmap bitmap=null;
		if(in==null){
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_icon);
		}else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// The first decode reads only the dimensions and consumes the stream, so a fresh
			// stream is opened for the pixel decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null , options);
			options.inSampleSize =ImageUtil.computeSampleSize(options, viewWidth);// 初始图片压缩尺寸
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			if(in!=null){
				in.close();
			}
			InputStream stream=null;
			if(address.startsWith("http")){
				stream=downCache(address,isThumbnail,isSame);
			}else{
				stream=new FileInputStream(address);
			}
			bitmap = BitmapFactory.decodeStream(stream, null, options);
			if(stream!=null){
				stream.close();
			} 
		}
		return bitmap;
	}
	
	/**
	 * 获取图片在本地的缓存文件
	 * 
	 */
	public File getDownFile(String address,boolean isThumbnail,boolean isSame) {
		// Keeps the text after the last "/", e.g. "img/a.jpg" gives "a.jpg". Two addresses with
		// the same last segment share one cache file. isSame forces the thumbnail folder.
		String fileName = address.substring(address.lastIndexOf("/")+1);
		String space=null;
		if(isSame){
			space=Constants.thumbnailCacheSpace;
		}else{
			if (isThumbnail) {
				space = Constants.thumbnailCacheSpace;
			} else {
				space = Constants.cacheSpace;
			}
		}
		return new File(Util.getSDCardPath()+space+ fileName);
	}
	
	/**
	 * 方法 下载图片并缓存到本地
	 * @param address
	 * @throws IOException
	 */
	public InputStream downCache(String address,boolean isThumbnail,boolean isSame)throws IOException {
		File toCacheFile = getDownFile(address,isThumbnail,isSame);
		// An existing file is reused as is. Only a missing file is downloaded, with a 5 second
		// connect timeout; a download that breaks off leaves no file behind.
		if (!toCacheFile.exists()) {
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);
			InputStream in = conn.getInputStream();
			OutputStream out = null;
			try {
				out = new FileOutputStream(toCacheFile);
				byte[] cache = new byte[51200];
				int length = -1;
				while ((length = in.read(cache)) != -1) {
					out.write(cache, 0, length);
				}
			} catch (IOException e) {
				toCacheFile.delete();
				throw e;
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
		}
		// The stream is owned by the caller, which createBitmap closes after decoding.
		return new FileInputStream(toCacheFile);
	}

	/**
	 * * 清除垃圾引用
	 */
	private void cleanCache() {
		BitmapRef ref = null;
		// Drains every reference queued so far without blocking; poll returns null once the queue
		// is empty.
		while ((ref = (BitmapRef) q.poll()) != null) {
			bitmapRefs.remove(ref._key);
		}
	}

	/**
	 * 方法 清除缓存
	 */
	public void clearCache() {
		// Drops all entries without recycling the bitmaps, then asks the runtime to collect them.
		cleanCache();
		bitmapRefs.clear();
		System.gc();
		System.runFinalization();
	}

	/**
	 * 基于 SoftReference 的类
	 * 
	 */
	private class BitmapRef extends SoftReference<Bitmap> {
		/**
		 * Lets cleanCache find the table entry once the reference comes back through the queue.
		 */
		private String _key = "";

		public BitmapRef(Bitmap bmp, ReferenceQueue<Bitmap> q, String key) {
			super(bmp, q);
			_key = key;
		}
	}
}
