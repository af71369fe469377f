/*
 * Routes clicks from DlnaActivity's category and toolbar buttons to the activity's own screen
 * methods. All screen state stays in the activity, and this listener holds only a reference to it.
 * Category buttons pass a list address chosen by category(), which reads the server version on
 * each click. What the sync button does depends on the activity's current list type and, on the
 * image grid, on its select mode.
 */
package com.lorderex.share.listener;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.activity.SelectFileActivity;
import com.lorderex.share.base.Constants;
import com.lorderex.share.custom.adapter.ImageGridAdapter;
import com.lanrefen.airmboiutils.base.DlnaItem;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * DlnaActivity各界面按钮的点击处理
 */
public class MyOnClickListener implements View.OnClickListener {

	private DlnaActivity context;

	public MyOnClickListener(DlnaActivity context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so one instance can be registered on every button; an id not
		// listed does nothing.
		switch (v.getId()) {
		case R.id.music:
			context.showDlnaContentsListview(category(Constants.MUSIC_CATEGORY1, Constants.MUSIC_CATEGORY));
			break;
		case R.id.video:
			context.showDlnaContentsListview(category(Constants.VIDEO_CATEGORY1, Constants.VIDEO_CATEGORY));
			break;
		case R.id.image:
			// In paged mode the image button uses the thumbnail address, and sync() later compares
			// against that same constant to know it is on the image grid.
			context.showDlnaContentsListview(category(Constants.IMAGE_CATEGORY1, Constants.THUMBNAIL_CATEGORY));
			break;
		case R.id.text:
			context.showDlnaContentsListview(category(Constants.TEXT_CATEGORY1, Constants.TEXT_CATEGORY));
			break;
		case R.id.folder:
			context.showSMBContentsListview();
			break;
		case R.id.download:
			context.showLocalContentsListview();
			break;
		case R.id.backup:
			context.showDataUpload();
			break;
		case R.id.help:
			new AlertDialog.Builder(context).setTitle(R.string.help).setMessage(R.string.help_message)
					.setPositiveButton(R.string.sure, null).create().show();
			break;
		case R.id.back_up:
			context.toUp();
			break;
		case R.id.select_file:
			context.startActivity(new Intent(context, SelectFileActivity.class));
			break;
		case R.id.sync:
			sync();
			break;
		default:
			break;
		}
	}

	/**
	 * 服务器版本为空时用不分页的地址
	 */
	private String category(String unpaged, String paged) {
		// The version is read anew on every click rather than cached here, so each category opened
		// follows whatever version the library holds at that moment.
		return "".equals(com.lanrefen.airmboiutils.utils.Util.info.getVersion()) ? unpaged : paged;
	}

	/**
	 * sync按钮：图片为编辑/下载所选，不分页的dlna列表为刷新，smb/ftp为删除所选，本地为同步
	 */
	private void sync() {
		switch (context.getContentsListType()) {
		case 0:
			// Any category other than THUMBNAIL_CATEGORY takes the refresh branch, so only the
			// paged image grid has the edit/download toggle.
			if (Constants.THUMBNAIL_CATEGORY.equals(context.getCategoryItem())) {
				// The first press enters select mode and relabels the button Download; the second
				// press queues the selection, clears it and returns the label to Edit.
				if (!context.isCanDown()) {
					context.setCanDown(true);
					context.sync.setText(R.string.download);
				} else {
					ImageGridAdapter adapter = context.getImageGridAdapter();
					// 传一份副本，清空选择不影响后台下载
					AsynLoadContent asyn = new AsynLoadContent(context, false, -1);
					asyn.execute(new ArrayList<DlnaItem>(adapter.getDownlist()));
					// The grid is cleared and redrawn right after the task starts, so its check
					// marks go away at once while the copy is still being downloaded.
					adapter.clearDownList();
					adapter.notifyDataSetChanged();
					context.setCanDown(false);
					context.sync.setText(R.string.edit);
				}
			} else {
				context.refresh();
			}
			break;
		case 1:
			context.batchDelete();
			break;
		case 2:
			try {
				// A malformed address is only logged, and the list stays as it was.
				context.syncFile();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
}
