/*
 * Shows the long-press operation menu for SMB lists and hands every other list, or a non-list
 * view, to FtpMyOnItemLongClickListener built on the FTPUtil singleton. The pressed file is kept
 * in a field between the long press and the menu choice, and the inner listener acts on that field
 * and on the dialog field. A choice therefore always applies to the most recent long press. Menu
 * positions map by index onto the smb_file_operates string array, so the array order and the
 * switch below must change together.
 */
package com.lorderex.share.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.custom.dialog.SelectFileDialog;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.SMBUtil;
import com.lorderex.share.tools.SavePreferencesData;
import com.lorderex.share.tools.SmbFileOperateUtil;
import com.lorderex.share.tools.Util;

import java.io.File;

import jcifs.smb.SmbFile;

/**
 * SMB模式的长按菜单。列表类型0和2与FTP模式相同，交给FtpMyOnItemLongClickListener处理。
 */
public class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private DlnaActivity context;
	/**
	 * Carries a copied path from the copy entry to a later paste, across presses and dialogs.
	 */
	private SavePreferencesData savePreferencesData;
	private SelectFileDialog dialog;
	private SmbFile smbFile;

	public MyOnItemLongClickListener(DlnaActivity context) {
		this.context = context;
		this.savePreferencesData = new SavePreferencesData(context);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() != R.id.contents_listview || context.getContentsListType() != 1) {
			// A new forwarding listener is built on every such press, so it keeps no state between
			// presses; FTPUtil.getInstance() here needs the two-argument overload to have run.
			return new FtpMyOnItemLongClickListener(context, FTPUtil.getInstance()).onItemLongClick(parent, view, position, id);
		}
		// 保存长按的文件，选择操作后使用
		smbFile = (SmbFile) parent.getItemAtPosition(position);
		dialog = new SelectFileDialog(context, R.style.notitle);
		dialog.show();
		// Entry texts come from a resource array; their positions are the case numbers below.
		dialog.setAdapter(new ArrayAdapter<String>(context, R.layout.dorpmenu_item, context.getResources().getStringArray(R.array.smb_file_operates)));
		dialog.setListener(new SelectDialogListener());
		return true;
	}

	class SelectDialogListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The dialog is dismissed first, so it closes even when the chosen action throws.
			dialog.dismiss();
			try {
				switch (position) {
				case 0://删除
					SmbFileOperateUtil.deleteFile(smbFile);
					// The no-argument reload redraws the folder that listed the deleted file.
					context.changeSMBData();
					break;
				case 1://重命名
					SmbFileOperateUtil.renameFile(context, smbFile);
					break;
				case 2://新建文件夹，建在当前目录
					// The parent of the pressed entry is the folder being listed, so a pressed
					// folder is never entered; the paste below uses the same target.
					SmbFileOperateUtil.newFolder(context, new SmbFile(smbFile.getParent()));
					break;
				case 3://复制
					SmbFileOperateUtil.copyFile(savePreferencesData, smbFile);
					break;
				case 4://粘贴到当前目录
					// The paste runs in the background through AsynPasteFile, using the path the
					// copy entry stored in preferences.
					new AsynPasteFile(context, savePreferencesData).execute(new SmbFile(smbFile.getParent()));
					break;
				case 5://属性
					SmbFileOperateUtil.properties(context, smbFile);
					break;
				case 6://下载文件
					// Folders are skipped without notice; only single files are queued.
					if (smbFile.isDirectory())
						break;
					// Example: a remote "a.mp4" of 2048 bytes becomes a download task to the
					// SD-card path plus Constants.workSpace plus "a.mp4", with size 2048.
					DownAndUpLoadInfo info = new DownAndUpLoadInfo(Constants.TYPE_DOWNLOAD, smbFile,
							new File(Util.getSDCardPath() + Constants.workSpace + smbFile.getName()), smbFile.length(), smbFile.getName());
					SMBUtil smbUtil = SMBUtil.getInstance();
					smbUtil.addTask(info);
					smbUtil.startTask();
					// The progress dialog is opened on the shared SMB queue right after the task
					// starts.
					Util.showDownAndUploadProgress(context);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any failure of the chosen operation, including the size and folder checks, is
				// only logged.
				e.printStackTrace();
			}
		}
	}
}
