/*
 * Handles item clicks on both the image grid and the contents list, opening, playing, selecting or
 * entering each item. The item's class is taken from the list type: DlnaItem for type 0, FTPFile
 * or SmbFile for type 1 depending on DlnaActivity.isFtpManager, and File for type 2. The adapter
 * contents must therefore match the type the activity reports, or the casts fail. Files that are
 * neither images nor audio go to an external app through openFile.
 */
package com.lorderex.share.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.custom.adapter.ImageGridAdapter;
import com.lorderex.share.tools.Util;
import com.lanrefen.airmboiutils.base.DlnaItem;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * 图片网格和内容列表的点击处理，按DlnaActivity的列表类型：0 dlna，1 smb/ftp，2 本地下载
 */
public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

	private DlnaActivity context;

	public MyOnItemClickListener(DlnaActivity context) {
		this.context = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is fetched through the adapter once, before the switch, so each branch only has
		// to cast it.
		Object item = parent.getItemAtPosition(position);
		switch (parent.getId()) {
		case R.id.image_grid:
			DlnaItem image = (DlnaItem) item;
			if (context.isCanDown()) {
				// 选择模式：勾选或取消下载
				ImageGridAdapter adapter = context.getImageGridAdapter();
				// Because the tap toggles membership, a second tap on the same picture unselects
				// it.
				if (adapter.getDownlist().contains(image)) {
					adapter.removeDownItem(image);
				} else {
					adapter.addDownItem(image);
				}
				adapter.notifyDataSetChanged();
			} else {
				context.showImage(image.getResUrl());
			}
			break;
		case R.id.contents_listview:
			int type = context.getContentsListType();
			if (type == 0) {
				DlnaItem dlnaItem = (DlnaItem) item;
				String mimeType = Util.getMimeTypeByFileName(dlnaItem.getFileName());
				if (mimeType.contains("image")) {
					context.showImage(dlnaItem.getResUrl());
				} else if (mimeType.contains("audio")) {
					context.playMusic(dlnaItem.getResUrl());
				} else if (mimeType.contains("video")) {
					// Remote videos are opened by their address in an outside viewer, while images
					// and audio stay inside the app.
					openFile(Uri.parse(dlnaItem.getResUrl()), mimeType);
				} else {
					context.togoDocument(dlnaItem);
				}
			} else if (type == 1) {
				// 只有文件夹可以点击进入
				if (DlnaActivity.isFtpManager) {
					FTPFile ftpFile = (FTPFile) item;
					// Plain files are ignored on a short click; their actions sit on the
					// long-press menu.
					if (ftpFile.getType() == FTPFile.TYPE_DIRECTORY)
						context.changeFtpData(ftpFile.getName(), false);
				} else {
					SmbFile smbFile = (SmbFile) item;
					try {
						// isDirectory can throw SmbException, and then the click is only logged.
						if (smbFile.isDirectory())
							context.changeSMBData(smbFile, false);
					} catch (SmbException e) {
						e.printStackTrace();
					}
				}
			} else if (type == 2) {
				File file = (File) item;
				String mimeType = Util.getMimeTypeByFileName(file.getName());
				if (mimeType.contains("image")) {
					context.showImage(file.getAbsolutePath());
				} else if (mimeType.contains("audio")) {
					context.playMusic(file.getAbsolutePath());
				} else {
					openFile(Uri.fromFile(file), mimeType);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 用系统程序打开
	 */
	private void openFile(Uri uri, String mimeType) {
		// The broad catch also covers the case where no installed app handles the type, so the tap
		// then has no visible effect.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
