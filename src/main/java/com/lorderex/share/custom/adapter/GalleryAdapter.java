/*
 * Adapter for the picture gallery over a list of address strings shared with the caller; each
 * position gets a blank MyImageView that is filled elsewhere.
 */
package com.lorderex.share.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.lorderex.share.custom.MyImageView;

import java.util.List;

/**
 * 看图适配器: 每个地址一个 MyImageView, 图片在选中时由 AsynLoadImage 加载
 */
public class GalleryAdapter extends BaseAdapter {

	private Context context;
	/**
	 * 与调用者共用同一个列表, addDataSet 加入的地址调用者也能取到
	 */
	private List<String> dataSet;

	public GalleryAdapter(Context context, List<String> dataSet) {
		this.context = context;
		this.dataSet = dataSet;
	}

	public void addDataSet(List<String> list) {
		// Appends in place, so the caller's list grows too; notifyDataSetChanged is not called
		// here.
		dataSet.addAll(list);
	}

	@Override
	public int getCount() {
		return dataSet.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: every call builds a new view sized to fill the gallery.
		MyImageView imageView = new MyImageView(context);
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));
		return imageView;
	}
}
