/*
 * Lists local files and folders, ordered by name, as rows with an icon, a name, and a size and
 * date line. Image previews are loaded from the file path while the MyBaseAdapter load flag is on.
 * Ordering uses orderFileByName from the imported airmboiutils Util. MIME lookup and date and size
 * formatting use the fully qualified com.lorderex.share.tools.Util. The file list is static, so
 * all instances and getMusics share whichever list was set last.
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
import com.lanrefen.airmboiutils.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地内容列表 adapter
 */
public class LocalContentsAdapter extends MyBaseAdapter {

	/**
	 * Static: the constructor and setDataSet write it through this, which still assigns the single
	 * shared field.
	 */
	private static List<File> dataSet;
	private LayoutInflater mInflater;
	private GridHolder holder;

	private Context context;

	public LocalContentsAdapter(List<File> dataSet, Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSet = dataSet;

		this.context = context;

		// Orders the shared field right after assignment; the object ordered is the caller's own
		// list.
		Util.orderFileByName(this.dataSet);
	}

	/**
	 * Rebuilds the list without the entry at index, then redraws. Size 4 with index 1 copies items
	 * 0, 2 and 3 into slots 0, 1 and 2. index must lie in 0..size-1, or a write falls outside the
	 * shorter array and throws ArrayIndexOutOfBoundsException. An empty list asks for an array of
	 * size -1 and throws NegativeArraySizeException.
	 */
	public void removeItemByIndex(int index) {
		if (dataSet.size() != 1) {
			File[] files = new File[dataSet.size() - 1];
			for (int i = 0; i < dataSet.size(); i++) {
				if (i < index) {
					files[i] = dataSet.get(i);
				} else if (i > index) {
					files[i - 1] = dataSet.get(i);
				}
			}
			// Arrays.asList gives a fixed-size list backed by the array, so a later add or remove
			// on the data set throws UnsupportedOperationException. setDataSet orders it again.
			setDataSet(Arrays.asList(files));
			notifyDataSetChanged();
		} else {
			// A single entry leaves an empty, growable ArrayList.
			setDataSet(new ArrayList<File>());
			notifyDataSetChanged();
		}
	}

	public List<File> getDataSet() {
		return dataSet;
	}

	public void setDataSet(List<File> dataSet) {
		this.dataSet = dataSet;
		// 列表排序
		Util.orderFileByName(LocalContentsAdapter.dataSet);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ftp_contents_item, null);
			holder = new GridHolder();
			holder.fileImage = (ImageView) convertView
					.findViewById(R.id.file_image);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_text);

			holder.fileInfo = (TextView) convertView
					.findViewById(R.id.file_info);

			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}

		final File file = dataSet.get(position);
		holder.fileName.setText(file.getName());

		// 如果是文件夹，显示文件夹图标
		if (file.isDirectory()) {
			holder.fileImage.setImageResource(R.drawable.folder_icon);
		} else {
			// 根据文件名获取文件类型
			String mimeType = com.lorderex.share.tools.Util.getMimeTypeByFileName(file
					.getName());

			// Image previews load from the file's absolute path; other types get a fixed icon.
			if (mimeType.contains("image")) {
				if (super.isShouldLoad()) {
					AsynLoadImage asyn = new AsynLoadImage(context,
							holder.fileImage, null, true);
					asyn.execute(file.getAbsolutePath());
				} else {
					holder.fileImage.setImageResource(R.drawable.image_icon);
				}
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

		// 显示文件大小和修改时间
		holder.fileInfo.setText(getFileInfo(file));

		return convertView;
	}

	/**
	 * 显示文件大小和修改时间
	 * 
	 * @param file
	 * @return
	 */
	public String getFileInfo(File file) {
		// 显示文件大小和修改时间
		String fileInfo = com.lorderex.share.tools.Util.formatDate(file
				.lastModified());

		// The length is formatted for every entry but shown only for files. Folders get the date
		// alone.
		String fileSize = com.lorderex.share.tools.Util.sizeintTosizeM(file.length());
		// 如果是文件，同时显示文件大小
		if (!file.isDirectory()) {
			fileInfo = fileSize + " , " + fileInfo;
		}
		return fileInfo;
	}

	// 文件选择项
	private static class GridHolder {
		ImageView fileImage; // 文件图标
		TextView fileName; // 文件名
		TextView fileInfo; // 文件大小和修改日期
	}

	/**
	 * 获取音乐文件列表
	 * 
	 * @return
	 */
	public static List<File> getMusics() {
		// Keeps, in list order, the files of the shared static list whose name maps to a MIME type
		// containing "audio".
		List<File> list = new ArrayList<File>();
		for (File f : dataSet) {
			if (com.lorderex.share.tools.Util.getMimeTypeByFileName(f.getName()).contains(
					"audio")) {
				list.add(f);
			}

		}
		return list;
	}
}
