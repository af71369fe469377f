/*
 * Lists FTP directory entries, ordered by name, as rows with an icon, a name, a size and date
 * line, and an optional checkbox. Directories show the folder icon; files get an icon from the
 * MIME type of their name. When the adapter is built as selectable, ticking a row records the
 * entry's full remote path in selectedList. That path is the hosting DlnaActivity's current
 * directory plus the name. The list outlives view recycling and is read back through
 * getSelectedList.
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

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.tools.Util;

import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Ftp 内容列表 Adapter
 */
public class FtpContentsAdapter extends MyBaseAdapter {

	private List<FTPFile> dataSet;
	private LayoutInflater mInflater;
	/**
	 * Fixed at construction. When false, every checkbox is hidden and no listener is attached.
	 */
	private boolean isSelectable;

	private GridHolder holder;
	/**
	 * Holds absolute remote paths rather than FTPFile objects, so a tick stays tied to the
	 * directory it was made in. Each path is added at most once and is removed on untick.
	 */
	private List<String> selectedList;
	private Context context;

	public FtpContentsAdapter(List<FTPFile> dataSet, Context context,
			boolean isSelectable) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedList = new ArrayList<String>();
		this.context = context;
		this.isSelectable = isSelectable;
		// Routed through setDataSet so the first list gets the same name ordering step as later
		// replacements.
		setDataSet(dataSet);

	}

	public List<FTPFile> getDataSet() {
		return dataSet;
	}

	/**
	 * 设置ftp内容列表，按名字排序
	 * 
	 * @param dataSet
	 */
	public void setDataSet(List<FTPFile> dataSet) {
		// The caller's list object is kept by reference and is the same object passed to
		// Util.orderFtpFileByName. The result of that call is not used, so the ordering must come
		// from its work on this list.
		this.dataSet = dataSet;
		// 按文件名 排序
		Util.orderFtpFileByName(dataSet);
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
	public View getView(final int position, View convertView, ViewGroup parent) {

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

		final FTPFile file = dataSet.get(position);

		holder.fileName.setText(file.getName());

		// 显示文件大小和修改时间
		holder.fileInfo.setText(getFileInfo(file));

		// 根据文件名获取文件类型
		String mimeType = Util.getMimeTypeByFileName(file.getName());

		// Reset to visible first, because a recycled row may still have it hidden from a directory
		// entry or a non-selectable pass.
		holder.checkbox.setVisibility(View.VISIBLE);

		// Directories get the folder icon and no checkbox, whatever isSelectable is.
		if (file.getType() == FTPFile.TYPE_DIRECTORY) {
			holder.fileImage.setImageResource(R.drawable.folder_icon);
			holder.checkbox.setVisibility(View.GONE);
		} else {
			// 根据文件类型显示不同图标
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

		if (isSelectable) {
			// The listener is replaced before setChecked below, because setChecked fires whatever
			// listener is attached. A recycled checkbox still carries the listener of the file it
			// showed before, which would add or drop that old file's path. With the new listener
			// in place the call is harmless: adding a path already present or removing an absent
			// one changes nothing.
			holder.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean ischecked) {
							// Built when the box changes, from the activity's directory at that
							// moment: "/music" and "a.mp3" give "/music/a.mp3". The context must
							// be a DlnaActivity, or this cast throws ClassCastException.
							String ftpPath = ((DlnaActivity) context)
									.getCurrentAbsolutePath() + "/"
									+ file.getName();
							if (ischecked) {
								if (!selectedList.contains(ftpPath)) {
									selectedList.add(ftpPath);
								}
							} else if (selectedList.contains(ftpPath)) {
								selectedList.remove(ftpPath);
							}
						}
					});

			// Restores the tick from selectedList using the same path form, so ticks persist when
			// rows scroll away and back.
			if (selectedList.contains(((DlnaActivity) context)
					.getCurrentAbsolutePath() + "/" + file.getName())) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
		} else {
			holder.checkbox.setVisibility(View.GONE);
		}

		return convertView;

	}

	/**
	 * 显示文件大小和修改时间
	 * 
	 * @param file
	 * @return
	 */
	public String getFileInfo(FTPFile file) {
		// 显示文件大小和修改时间
		String fileInfo = Util.formatDate(file.getModifiedDate());

		// The size is formatted for every entry but used only for non-directories. Files get "size
		// , date" and folders just the date.
		String fileSize = Util.sizeintTosizeM(file.getSize());
		// 如果是文件，同时显示文件大小
		if (file.getType() != FTPFile.TYPE_DIRECTORY) {
			fileInfo = fileSize + " , " + fileInfo;
		}

		return fileInfo;
	}

	// 文件选择项
	private static class GridHolder {
		ImageView fileImage; // 文件图标
		CheckBox checkbox; // 是否选中
		TextView fileName; // 文件名
		TextView fileInfo; // 文件大小和修改日期
	}

	public List<String> getSelectedList() {
		return selectedList;
	}

	/**
	 * Swaps in the caller's list. getView and the checkbox listeners then read and write that
	 * object directly.
	 */
	public void setSelectedList(List<String> selectedList) {
		this.selectedList = selectedList;
	}

}
