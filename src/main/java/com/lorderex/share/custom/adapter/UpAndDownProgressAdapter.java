/*
 * Shows download and upload jobs, each with a direction icon, a file name, the total size and a
 * progress bar whose maximum is scaled to fit an int. The adapter keeps its own copy of the jobs
 * list, taken in the constructor and in setDataSet, so changes to the caller's list appear only
 * after another setDataSet. refreshDelSet toggles one row into showing a delete control. Tapping
 * that control passes the row's position to SMBUtil.getInstance().next.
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
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.tools.SMBUtil;
import com.lorderex.share.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class UpAndDownProgressAdapter extends BaseAdapter {
	private Context context;
	private List<DownAndUpLoadInfo> dataSet;
	private LayoutInflater mInflater;
	private ListHolder holder;
	/**
	 * Position whose delete control is shown, or -1 when none is; at most one row shows it at a
	 * time.
	 */
	private int deleteposition = -1;

	public UpAndDownProgressAdapter(Context context,
			List<DownAndUpLoadInfo> dataSet) {
		super();
		this.context = context;
		this.dataSet = new ArrayList<DownAndUpLoadInfo>(dataSet);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void refreshDelSet(int position) {
		// Toggling the row already shown hides it, and any other position moves the control there.
		// With deleteposition 2, refreshDelSet(2) gives -1 and refreshDelSet(5) gives 5.
		deleteposition = deleteposition == position ? -1 : position;
		notifyDataSetChanged();
	}

	public List<DownAndUpLoadInfo> getDataSet() {
		return dataSet;
	}

	public void setDataSet(List<DownAndUpLoadInfo> dataSet) {
		this.dataSet = new ArrayList<DownAndUpLoadInfo>(dataSet);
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
		// With an empty list, the inflated row is returned unbound rather than reading an index.
		if (dataSet.size() == 0)
			return convertView;
		DownAndUpLoadInfo info = dataSet.get(position);
		if (deleteposition == position) {
			holder.deleteView.setVisibility(View.VISIBLE);
			// The listener captures this row's position. It clears deleteposition without calling
			// notifyDataSetChanged, so the control stays visible until the list is next redrawn.
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SMBUtil.getInstance().next(position);
					deleteposition = -1;
				}
			});
		} else {
			holder.deleteView.setVisibility(View.GONE);
		}
		// Any type other than Constants.TYPE_DOWNLOAD shows the upload icon.
		holder.stateIcon
				.setImageResource(info.getType().equals(
						Constants.TYPE_DOWNLOAD) ? R.drawable.download_icon
						: R.drawable.upload_icon);

		holder.fileName.setText(info.getDownOrUploadFileName());
		// SeekBar takes an int maximum, so sizes above 1,000,000,000 bytes are counted in
		// thousands of bytes. A 5,000,000,000-byte file gets a max of 5,000,000, while a file of
		// 800,000,000 bytes is used as is.
		if (info.getDownOrUploadFileSize() > 1000000000L) {
			holder.progress.setMax((int) (info.getDownOrUploadFileSize() / 1000L));
		} else {
			holder.progress.setMax((int) info.getDownOrUploadFileSize());
		}
		holder.uploadSize.setText(Util.sizeintTosizeM(info
				.getDownOrUploadFileSize()));

		return convertView;
	}

	public static class ListHolder {
		ImageView stateIcon;
		TextView fileName;
		SeekBar progress;
		TextView uploadSize;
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
