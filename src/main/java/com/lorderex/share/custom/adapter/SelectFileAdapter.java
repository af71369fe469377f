/*
 * Shows a name-ordered list of local files with a checkbox beside each plain file, and records
 * which files are ticked by their absolute path. The constructor and setDataSet keep the caller's
 * list itself and pass it to Util.orderFileByName before any row is drawn. getView fills each row
 * through a ListHolder cached in the view's tag, picks an icon from the folder flag or from the
 * MIME type derived from the name, and links the checkbox to selectedList. setShouldLoad switches
 * image rows between a loaded preview and a fixed icon.
 */
package com.lorderex.share.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderex.share.activity.R;
import com.lorderex.share.listener.AsynLoadImage;
import com.lanrefen.airmboiutils.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFileAdapter extends BaseAdapter {

	private List<File> dataSet;
	private LayoutInflater mInflater;
	/**
	 * Holder of the row most recently bound; it is reassigned on every getView call and is not
	 * tied to any position.
	 */
	private ListHolder holder;
	/**
	 * Absolute paths of ticked files; the checkbox listener adds a path only when it is absent.
	 */
	private List<String> selectedList = new ArrayList<String>();
	/**
	 * When true, image rows start an AsynLoadImage task for a preview; when false they show
	 * image_icon and load nothing.
	 */
	private boolean shouldLoad = true;
	private Context context;

	public SelectFileAdapter(List<File> dataSet, Context context) { 
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSet = dataSet;
		this.context = context;
		Util.orderFileByName(this.dataSet);
	}

	public List<File> getDataSet() {
		return dataSet;
	}

	public void setDataSet(List<File> dataSet) {
		this.dataSet = dataSet;
		Util.orderFileByName(this.dataSet);
	}

	public boolean isShouldLoad() {
		return shouldLoad;
	}

	public void setShouldLoad(boolean shouldLoad) {
		this.shouldLoad = shouldLoad; 
	}

	@Override
	public int getCount() {
		return dataSet.size();
	}

	@Override
	public File getItem(int position) {
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final File item = dataSet.get(position);
		if (convertView == null) {
			// A new row is inflated only when no recycled view is offered; its child views are
			// looked up once and kept in the tag.
			convertView = mInflater.inflate(R.layout.select_item, null);
			holder = new ListHolder();
			holder.fileImage = (ImageView) convertView
					.findViewById(R.id.file_image);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_text);
			holder.fileInfo = (TextView) convertView
					.findViewById(R.id.file_info);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkFile);
			convertView.setTag(holder);
		} else {
			holder = (ListHolder) convertView.getTag();
		}
		holder.fileName.setText(item.getName());
		// A recycled view may come from a folder row whose checkbox was hidden, so visibility is
		// reset before the type check.
		holder.checkbox.setVisibility(View.VISIBLE);

		if (item.isDirectory()) {
			holder.fileImage.setImageResource(R.drawable.folder_icon);
			holder.checkbox.setVisibility(View.GONE); 
		} else {
			String fileMimeType = com.lorderex.share.tools.Util.getMimeTypeByFileName(item.getName());
			if (fileMimeType.contains("image")) {
				if (shouldLoad) {
					// Every bind of an image row starts a new task for the item's absolute path
					// into this row's image view.
					AsynLoadImage asyn = new AsynLoadImage(context,
							holder.fileImage, null, true);
					asyn.execute(item.getAbsolutePath());

				} else {
					holder.fileImage.setImageResource(R.drawable.image_icon);
				}
			} else if (fileMimeType.contains("audio")) {
				holder.fileImage.setImageResource(R.drawable.audio_icon);
			} else if (fileMimeType.contains("video")) {
				holder.fileImage.setImageResource(R.drawable.video_icon);
			} else if (fileMimeType.contains("text")
					|| fileMimeType.contains("application/pdf")
					|| fileMimeType
							.contains("application/vnd.ms-powerpoint")
					|| fileMimeType.contains("application/vnd.ms-works")
					|| fileMimeType.contains("application/msword")) {
				holder.fileImage.setImageResource(R.drawable.text_icon);
			} else {
				holder.fileImage.setImageResource(R.drawable.unrecognized);
			}
		}
		holder.fileInfo.setText(getFileInfo(item));
		// The listener is replaced before setChecked below; otherwise the old listener on a
		// recycled view, which still refers to the previous item, would fire and tick or untick
		// that item instead.
		holder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Restoring a check fires this too, so a selected path is not added twice.
						if (isChecked) {
							if (!selectedList.contains(item.getAbsolutePath()))
								selectedList.add(item.getAbsolutePath());
						} else {
							if (selectedList.contains(item.getAbsolutePath())) {
								selectedList.remove(item.getAbsolutePath());
							}
						}

					}
				});
		if (selectedList.contains(item.getAbsolutePath())) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}

		return convertView;
	}

	public List<String> getSelectedList() {
		return selectedList;
	}

	public void setSelectedList(List<String> selectedList) {
		this.selectedList = selectedList;
	}

	/**
	 * Returns the formatted last-modified date, prefixed by the size and " , " for plain files
	 * only, so a folder row shows just the date.
	 */
	public String getFileInfo(File file) {
		String info = com.lorderex.share.tools.Util.formatDate(file.lastModified());
		String size = com.lorderex.share.tools.Util.sizeintTosizeM(file.length());
		if (!file.isDirectory()) {
			info = size + " , " + info;
		}
		return info;

	}

	static class ListHolder {
		ImageView fileImage; 
		TextView fileName;
		TextView fileInfo;
		CheckBox checkbox; 
	}

}
