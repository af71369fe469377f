/*
 * Feeds a grid of DLNA image items; each cell shows a picture loaded by AsynLoadImage, the file
 * name and an overlay marker. downlist is a separate set of items, and a cell's overlay is visible
 * exactly when its item is in that list, compared by DlnaItem equality. addDownItem,
 * removeDownItem and clearDownList change only the list, so the grid shows the change after the
 * next redraw.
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
 * 图片GridView 适配器
 */
public class ImageGridAdapter extends MyBaseAdapter {

	private List<DlnaItem> dataSet;
	private LayoutInflater mInflater;
	/**
	 * Items whose cells show the overlay. Duplicates are allowed, and removeDownItem drops only
	 * the first equal entry.
	 */
	private List<DlnaItem> downlist;
	private GridHolder holder;

	private Context context;

	public ImageGridAdapter(List<DlnaItem> dataSet, Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSet = dataSet;
		downlist = new ArrayList<DlnaItem>();
		this.context = context;
	}

	/**
	 * Appends in place to the list given to the constructor, so the caller's list grows too. A
	 * null argument is ignored.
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

	public List<DlnaItem> getDownlist() {
		return downlist;
	}

	public void setDownlist(List<DlnaItem> downlist) {
		this.downlist = downlist;
	}

	public void addDownItem(DlnaItem item) {
		this.downlist.add(item);
	}

	public void removeDownItem(DlnaItem item) {
		this.downlist.remove(item);
	}

	public void clearDownList() {
		this.downlist.clear();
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
			convertView = mInflater.inflate(R.layout.image_item, null);
			holder = new GridHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imageitem);
			holder.overlay = (ImageView) convertView.findViewById(R.id.overlay);
			holder.imageName = (TextView) convertView
					.findViewById(R.id.image_name);
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}

		final DlnaItem item = dataSet.get(position);
		// With loading off, every cell shows the generic image icon instead of fetching.
		if (super.isShouldLoad()) {
			AsynLoadImage asyn = new AsynLoadImage(context, holder.image, null,
					true);
			// When Util.isAvailableUri rejects the resource URL, the first "Thumbnails" in it
			// becomes "MediaItems" before loading, so a URL containing /Thumbnails/7 is requested
			// as /MediaItems/7. A rejected URL without that text is requested unchanged.
			if (!Util.isAvailableUri(item.getResUrl())) {
				asyn.execute(item.getResUrl().replaceFirst("Thumbnails",
						"MediaItems"));
			} else {
				asyn.execute(item.getResUrl());
			}

		} else {
			holder.image.setImageResource(R.drawable.image_icon);
		}

		holder.imageName.setText(item.getFileName());
		// The overlay is set on every bind, so a recycled cell never keeps a previous item's
		// marker.
		if (downlist.contains(item)) {
			holder.overlay.setVisibility(View.VISIBLE);
		} else {
			holder.overlay.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class GridHolder {
		ImageView image;
		ImageView overlay;
		TextView imageName;
	}

}
