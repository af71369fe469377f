/*
 * Backs a list of DLNA items with rows that show the file name and an icon picked from the MIME
 * type derived from that name. Image rows load a preview from the item's resource URL through
 * AsynLoadImage while the MyBaseAdapter load flag is on. Otherwise they show a fixed image icon.
 * The item list is a static field, so every instance and the static getMusics read whichever list
 * was assigned last by any instance.
 */
package com.lorderex.share.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderex.share.activity.R;
import com.lorderex.share.listener.AsynLoadImage;
import com.lorderex.share.tools.Util;
import com.lanrefen.airmboiutils.base.DlnaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Dlna内容列表 adapter
 */
public class DlnaContentsAdapter extends MyBaseAdapter {

	/**
	 * Static, so the constructor and setDataSet, which write it through this, replace the one list
	 * shared by all instances. Only addDataSet turns a null list into an empty one; getCount,
	 * getItem and getView use it directly.
	 */
	private static List<DlnaItem> dataSet;
	private LayoutInflater mInflater;
	private GridHolder holder;
	private Context context;

	public DlnaContentsAdapter(ArrayList<DlnaItem> dataSet, Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSet = dataSet;
		this.context = context;
	}

	/**
	 * Appends in place, so the caller's list that was handed to the constructor grows too. A null
	 * argument adds nothing, and no redraw is requested here.
	 */
	public void addDataSet(List<DlnaItem> dataSets) {
		if (this.dataSet == null) {
			this.dataSet = new ArrayList<DlnaItem>();
		}
		if (dataSets != null) {
			this.dataSet.addAll(dataSets);
		}
	}

	public List<DlnaItem> getDataSet() {
		return dataSet;
	}

	public void setDataSet(List<DlnaItem> dataSet) {
		this.dataSet = dataSet;
	}

	@Override
	public int getCount() {
		return dataSet.size();
	}

	@Override
	public DlnaItem getItem(int position) {
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ftp_contents_item, null);
			holder = new GridHolder();
			holder.fileImage = (ImageView) convertView
					.findViewById(R.id.file_image);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_text);

			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}

		final DlnaItem item = dataSet.get(position);
		holder.fileName.setText(item.getFileName());
		String mimeType = Util.getMimeTypeByFileName(item.getFileName());

		// A null MIME type skips every typed branch and ends on the unrecognized icon. Only image
		// rows ever start a fetch.
		if (mimeType != null && mimeType.contains("image")) {// 如果是图片文件才获取缩略图

			// With loading off, the generic image icon is set instead of starting a fetch of the
			// resource URL.
			if (super.isShouldLoad()) {
				AsynLoadImage asyn = new AsynLoadImage(context,
						holder.fileImage, null, true);
				asyn.execute(item.getResUrl());
			} else {
				holder.fileImage.setImageResource(R.drawable.image_icon);
			}
		} else if (mimeType != null && mimeType.contains("audio")) {
			holder.fileImage.setImageResource(R.drawable.audio_icon);
		} else if (mimeType != null && mimeType.contains("video")) {
			holder.fileImage.setImageResource(R.drawable.video_icon);
		} else if (mimeType != null && (mimeType.contains("text") || mimeType.contains("application/pdf")
				|| mimeType.contains("application/vnd.ms-powerpoint")
				|| mimeType.contains("application/vnd.ms-works")
				|| mimeType.contains("application/msword"))) {
			// Reached for text types and for PDF, PowerPoint, Works and Word types. Matching is by
			// substring, so any type containing "text" lands here.
			holder.fileImage.setImageResource(R.drawable.text_icon);
		} else {
			holder.fileImage.setImageResource(R.drawable.unrecognized);
		}

		return convertView;
	}

	private static class GridHolder {
		TextView fileName;
		ImageView fileImage; // 预览图

	}

	/**
	 * 获取音乐文件列表
	 * 
	 * @return
	 */
	public static List<DlnaItem> getMusics() {
		// Keeps, in list order, the entries of the shared static list whose name maps to a MIME
		// type containing "audio". The result follows the list most recently set by any instance.
		List<DlnaItem> list = new ArrayList<DlnaItem>();
		for (DlnaItem item : dataSet) {
			if (Util.getMimeTypeByFileName(item.getFileName())
					.contains("audio")) {
				list.add(item);
			}
		}
		return list;
	}

}
