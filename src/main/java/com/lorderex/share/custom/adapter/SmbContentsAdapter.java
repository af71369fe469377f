/*
 * Lists SMB entries in the order set by Util.orderSmbFileByName, with an icon for each entry and,
 * when selection is on, a checkbox for each file that adds or removes the SmbFile itself in
 * selectedList. getView first asks the remote file for its date, size and folder flag through
 * getFileInfo. If that query fails, the row falls back to an empty info line and a folder test
 * based on the name. Image entries get a fixed icon and no preview is loaded. dataSet is static,
 * so every instance reads the list most recently set through any instance's setDataSet.
 */
package com.lorderex.share.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderex.share.activity.R;
import com.lorderex.share.tools.Util;

import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Lists SMB entries. Checkboxes appear only when the adapter is built with isSelectable set.
 */
public class SmbContentsAdapter extends MyBaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Static and shared by all instances, so building a new adapter replaces the list for every
	 * adapter already on screen.
	 */
	private static List<SmbFile> dataSet;
	/**
	 * Checked with contains and remove, so a file counts as selected when an equal SmbFile is in
	 * the list, not only the same object.
	 */
	private List<SmbFile> selectedList;
	private GridHolder holder;
	private boolean isSelectable = false;

	/**
	 * isSelectable true enables selection. When it is false, every checkbox is hidden and selectedList
	 * stays empty.
	 */
	public SmbContentsAdapter(List<SmbFile> dataSet, Context context,boolean isSelectable) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedList = new ArrayList<SmbFile>();
		this.isSelectable = isSelectable;
		// The initial list goes through setDataSet so it is sorted the same way as any later list.
		this.setDataSet(dataSet);
	}

	public List<SmbFile> getDataSet() {
		return dataSet;
	}

	public void setDataSet(List<SmbFile> dataSet) {
		SmbContentsAdapter.dataSet = dataSet;
		Util.orderSmbFileByName(SmbContentsAdapter.dataSet);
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

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_item, null);
			holder = new GridHolder();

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
			holder = (GridHolder) convertView.getTag();
		}
		final SmbFile file = dataSet.get(position);
		holder.fileName.setText(file.getName());
		boolean isDir = false;
		// getFileInfo runs first. If it throws, isDirectory is never queried; the row then shows no
		// info and takes the folder form from the name.
		try {
			holder.fileInfo.setText(getFileInfo(file));
			isDir = file.isDirectory();
		} catch (SmbException e) {
			e.printStackTrace();
			// No info to show; jcifs names folders "name/".
			holder.fileInfo.setText("");
			isDir = file.getName().endsWith("/");
		}
		String mimeType = Util.getMimeTypeByFileName(file.getName());
		// A recycled row may have been a folder row with its checkbox hidden, so visibility is
		// reset first.
		holder.checkbox.setVisibility(View.VISIBLE);
		// Folders never show a checkbox, even when isSelectable is true, so only files can enter
		// selectedList through a tick.
		if (isDir) {
			holder.fileImage.setImageResource(R.drawable.folder_icon);
			holder.checkbox.setVisibility(View.GONE);
		} else {
			if (mimeType.contains("image")) {
				holder.fileImage.setImageResource(R.drawable.image_icon);
			} else if (mimeType.contains("audio")) {
				holder.fileImage.setImageResource(R.drawable.audio_icon);
			} else if (mimeType.contains("video")) {
				holder.fileImage.setImageResource(R.drawable.video_icon);
			} else if (mimeType.contains("text")
					|| mimeType.contains("application/pdf")
					|| mimeType.contains("application/vnd.ms-powerpoint")
					|| mimeType.contains("application/vnd.ms-works")
					|| mimeType.contains("application/msword")) {
				holder.fileImage.setImageResource(R.drawable.text_icon);
			} else {
				holder.fileImage.setImageResource(R.drawable.unrecognized);
			}
		}
		if(isSelectable){
		// The listener is set before setChecked, so restoring the tick on a recycled view fires
		// this row's listener and not the one left over from the file the view showed before.
		holder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Restoring a check fires this too, so a selected file is not added twice.
						if (isChecked) {
							if (!selectedList.contains(file))
								selectedList.add(file);
						} else {
							if (selectedList.contains(file)) {
								selectedList.remove(file);
							}
						}

					}
				});
		if (selectedList.contains(file)) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}
		}else{
			// No listener is set and no check state is restored on this path.
			holder.checkbox.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The date, the size and the folder flag are all read from the remote file, and an
	 * SmbException from any of them reaches getView's catch. The result is "size , date" for files
	 * and just the date for folders.
	 */
	public String getFileInfo(SmbFile smbFile) throws SmbException {
		String info = Util.formatDate(smbFile.lastModified());
		String size = Util.sizeintTosizeM(smbFile.length());
		if (!smbFile.isDirectory()) {
			info = size + " , " + info;
		}
		return info;
	}

	public List<SmbFile> getSelectedList() {
		return selectedList;
	}

	public void setSelectedList(List<SmbFile> selectedList) {
		this.selectedList = selectedList;
	}

	private static class GridHolder {
		ImageView fileImage;
		TextView fileName;
		TextView fileInfo;
		CheckBox checkbox;
	}

}
