/*
 * Shows running upload and download entries as rows with a direction icon, the file name, a
 * progress bar whose maximum is derived from the file size, and the formatted size. refreshDelSet
 * marks at most one row, whose delete button is then shown. Pressing that button passes the row
 * index to FTPUtil.getInstance().next. ListHolder is public with accessors for every row view.
 */
package com.lorderex.share.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.FtpDownAndUpLoadInfo;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在上传，下载 列表 Adapter
 */
public class FtpUpAndDownProgressAdapter extends BaseAdapter {

	private List<FtpDownAndUpLoadInfo> dataSet;

	private LayoutInflater mInflater;
	private ListHolder holder;
	/**
	 * Position of the row whose delete button is shown, or -1 for none. It is a list index, so it
	 * points at another entry if the list shifts.
	 */
	private int deleteposition = -1;
	private Context context;

	public FtpUpAndDownProgressAdapter(Context context,
			ArrayList<FtpDownAndUpLoadInfo> dataSet) {
		this.context = context;
		this.dataSet = dataSet;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Toggles the mark and redraws all rows. With the mark on 2, a call with 2 gives -1 and a call
	 * with 5 gives 5.
	 */
	public void refreshDelSet(int position) {
		// 再次点击取消选择
		if (this.deleteposition == position) {
			deleteposition = -1;
		} else {
			deleteposition = position;
		}
		// 刷新列表
		notifyDataSetChanged();
	}

	public List<FtpDownAndUpLoadInfo> getDataSet() {
		return dataSet;
	}

	public void setDataSet(List<FtpDownAndUpLoadInfo> dataSet) {
		this.dataSet = dataSet;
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
			convertView = mInflater.inflate(R.layout.upanddownload_item, null);
			holder = new ListHolder();

			holder.stateIcon = (ImageView) convertView
					.findViewById(R.id.type_icon);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.down_or_upload_filename);
			holder.progress = (SeekBar) convertView.findViewById(R.id.progress);
			
			holder.uploadSize = (TextView) convertView
					.findViewById(R.id.upload_size);
			holder.deleteView = (TextView) convertView.findViewById(R.id.delete);

			convertView.setTag(holder);
		} else {
			holder = (ListHolder) convertView.getTag();
		}
		// With an empty list nothing is bound and the inflated row is returned as it is.
		if (dataSet.size() != 0) {
			final FtpDownAndUpLoadInfo info = dataSet.get(position);

			if (deleteposition == position) {// 删除显示
				holder.deleteView.setVisibility(View.VISIBLE);
				// A new listener is attached on each bind and captures this row's position, so a
				// recycled button acts on the row it now shows.
				holder.deleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						FTPUtil.getInstance().next(position);

						// Clears the mark only in the field. No redraw is requested here.
						deleteposition = -1;
					}
				});
			} else {
				holder.deleteView.setVisibility(View.GONE);
			}

			// 判断是上传还是下载，来使用不同图标
			if (info.getType().equals(Constants.TYPE_DOWNLOAD)) {
				// Only Constants.TYPE_DOWNLOAD gets the download icon; any other type gets the
				// upload icon. A null type makes the equals call above throw.
				holder.stateIcon.setImageResource(R.drawable.download_icon);
			} else {
				holder.stateIcon.setImageResource(R.drawable.upload_icon);
			}
			holder.fileName.setText(info.getDownOrUploadFileName());
			// The SeekBar maximum is an int, so sizes over 1,000,000,000 bytes are scaled down by
			// 1000. A 3,000,000,000-byte file gets max 3,000,000, while a 900,000,000-byte file
			// keeps max 900,000,000. Progress shown on this bar has to use the same scale for
			// large files.
			if (info.getDownOrUploadFileSize() > 1000 * 1000 * 1000) {
				holder.progress.setMax((int) (info.getDownOrUploadFileSize() / 1000));//设置进度最大值
			} else {
				holder.progress.setMax((int) (info.getDownOrUploadFileSize()));//设置进度最大值
			}
			holder.uploadSize.setText(Util.sizeintTosizeM(info.getDownOrUploadFileSize()));
		}
		return convertView;
	}

	// 列表项
	public static class ListHolder {

		/**
		 * getView fills these fields directly and stores the holder as the row's tag. The
		 * accessors below expose each row view outside the adapter.
		 */
		ImageView stateIcon;
		TextView fileName; // 下载或者上传文件名
		SeekBar progress;
		TextView uploadSize; // 上传文件大小
		TextView deleteView;

		public ImageView getStateIcon() {
			return stateIcon;
		}

		public void setStateIcon(ImageView stateIcon) {
			this.stateIcon = stateIcon;
		}

		public TextView getFileName() {
			return fileName;
		}

		public void setFileName(TextView fileName) {
			this.fileName = fileName;
		}

		public SeekBar getProgress() {
			return progress;
		}

		public void setProgress(SeekBar progress) {
			this.progress = progress;
		}

		public TextView getUploadSize() {
			return uploadSize;
		}

		public void setUploadSize(TextView uploadSize) {
			this.uploadSize = uploadSize;
		}

		public TextView getDeleteView() {
			return deleteView;
		}

		public void setDeleteView(TextView deleteView) {
			this.deleteView = deleteView;
		}

	}
}
