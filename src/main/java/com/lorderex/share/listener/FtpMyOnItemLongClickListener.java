/*
 * Handles long presses on the contents list, offering actions that depend on the list type
 * DlnaActivity reports. Type 0 shows DLNA items and offers a download into the work folder through
 * AsynLoadContent. Type 1 shows FTP entries and opens a SelectFileDialog, whose chosen row
 * SelectDialogListener.operate runs against the FTPUtil client. Type 2 shows local files and
 * offers share or delete. The ftpFile and dialog fields are set on the long press and read later
 * by the menu listener, so it always acts on the last entry pressed.
 */
package com.lorderex.share.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.FtpDownAndUpLoadInfo;
import com.lorderex.share.custom.adapter.LocalContentsAdapter;
import com.lorderex.share.custom.dialog.SelectFileDialog;
import com.lorderex.share.tools.FTPFileOperateUtil;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.SavePreferencesData;
import com.lorderex.share.tools.Util;
import com.lanrefen.airmboiutils.base.DlnaItem;

import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FtpMyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
	
	private Context context;
	private FTPUtil ftpUtil;
	private SavePreferencesData savePreferencesData;
	/**
	 * Set on each FTP long press; operate dismisses it before running the chosen action.
	 */
	private SelectFileDialog dialog;
	/**
	 * Entry from the most recent FTP long press, which operate acts on.
	 */
	private FTPFile ftpFile;
	
	public FtpMyOnItemLongClickListener(Context context,FTPUtil ftpUtil) {
		this.context = context;
		this.ftpUtil = ftpUtil;
		this.savePreferencesData = new SavePreferencesData(context);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
		// Only the contents list is handled; any other view returns false, so the press is not
		// consumed.
		switch (parent.getId()) {
		case R.id.contents_listview:
			
			int type = ((DlnaActivity)context).getContentsListType();
			if(type == 0){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.file_operate);
				String[] dialogOperates = {context.getString(R.string.download)};
				builder.setItems(dialogOperates, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// false stores the file in the work folder without opening it, and -1
							// is passed through as maxSize.
							AsynLoadContent asyn = new AsynLoadContent(context,false,-1);
							asyn.execute((DlnaItem)parent.getAdapter().getItem(position));
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				builder.create().show();
				
			}else if(type == 1){
				
				// In this mode the adapter items must be FTPFile objects.
				ftpFile = (FTPFile)parent.getAdapter().getItem(position);
				dialog = new SelectFileDialog(context,R.style.notitle);
				dialog.show();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
						R.layout.dorpmenu_item,context.getResources().getStringArray(R.array.ftp_folder_operates));
				
				// Files get the file operation list and folders keep the folder list. The picked
				// position goes to operate.
				if(ftpFile.getType() == FTPFile.TYPE_FILE){
					adapter = new ArrayAdapter<String>(context, 
							R.layout.dorpmenu_item,context.getResources().getStringArray(R.array.ftp_file_operates));
				}
				
				dialog.setAdapter(adapter);
				dialog.setListener(new SelectDialogListener());
				
			}else if(type == 2){
				showShareOrDeleteMenu(parent, position);
			}
			
			// The press is consumed for every type, even one that shows no menu.
			return true;
			
		default:
			break;
		}
		return false;
	}
	
	
	public void showShareOrDeleteMenu(final AdapterView<?> parent, final int position){
		
		String[] operates = {context.getString(R.string.share_to),context.getString(R.string.delete)};
		// In this mode the adapter items must be File objects.
		final File file = (File) parent.getAdapter().getItem(position);
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.file_operate)
		.setItems(operates, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the operates array, with 0 for share and 1 for delete. The row
				// is removed only when the delete succeeded.
				if(which == 1){
					boolean success = file.delete();
					if(success){
						((LocalContentsAdapter)parent.getAdapter()).removeItemByIndex(position);
					}
				}else if(which == 0){
					sendMultiple(file);
				}
			}
		}).create();
		dialog.show();
		
		
	}
	
	private void sendMultiple(File file){
		
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		
		// SEND_MULTIPLE takes a list of streams, typed by the file
		intent.setType(Util.getMimeTypeByFileName(file.getName()));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(file));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris); 
		intent.putExtra(Intent.EXTRA_SUBJECT,"分享"); 
		// NEW_TASK lets the chooser start even when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(Intent.createChooser(intent,"请选择"));
	}
	
	
	
	class SelectDialogListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Any exception, including FTP reply errors, is handled in the catch below.
				operate(position);
			} catch (Exception e) {
				e.printStackTrace();
				// The operation failed: say so, and list what the server now holds.
				Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
				((DlnaActivity)context).changeFtpData();
			}
		}
		
		public void operate(int position) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
			FtpDownAndUpLoadInfo file;
			// The menu is closed first, so it stays closed even when the operation throws.
			dialog.dismiss();
			
			// The position is the row index in the dialog's string array, so that array must list
			// operations in the order of these cases.
			switch (position) {
			case 0://删除
				// The remote path is the current folder plus "/" plus the name, and the flag tells
				// removeFTPFile whether the entry is a folder. Afterwards the listing is reloaded.
				String delPath = ((DlnaActivity)context).getCurrentAbsolutePath()+"/"+ftpFile.getName();
				FTPFileOperateUtil.removeFTPFile(ftpUtil.getFtpClient(), delPath,ftpFile.getType()==FTPFile.TYPE_DIRECTORY);
				((DlnaActivity)context).changeFtpData();
				break;

			case 1://重命名
				
				FTPFileOperateUtil.renameFTPFile(context,ftpUtil.getFtpClient(),ftpFile);
				
				break;
				
			case 2://文夹建新
				
				FTPFileOperateUtil.newFTPFileDirectory(context,ftpUtil.getFtpClient());
				
				break;
				
			case 3://剪切
				
				// Cut receives the entry's full remote path and the same preferences store that
				// paste is given below.
				FTPFileOperateUtil.cutFTPFile(savePreferencesData,((DlnaActivity)context).getCurrentAbsolutePath()+"/"+ftpFile.getName());
				
				break;
				
			case 4://粘贴
				
				// Paste targets the current folder, and then the listing is reloaded.
				FTPFileOperateUtil.pasteFTPFile(savePreferencesData,ftpUtil.getFtpClient(),((DlnaActivity)context).getCurrentAbsolutePath());
				((DlnaActivity)context).changeFtpData();
				break;
				
			case 5://属性
				
				FTPFileOperateUtil.showFTPFileProperty(context, ftpFile);
				
				break;
				
			case 6://下载文件
				
				// A folder is not downloaded. It goes to pasteFTPFile with the folder's own path
				// as the target, and no refresh follows.
				if(ftpFile.getType() == FTPFile.TYPE_DIRECTORY){
					FTPFileOperateUtil.pasteFTPFile(savePreferencesData,ftpUtil.getFtpClient(), ((DlnaActivity)context).getCurrentAbsolutePath()+"/"+ftpFile.getName());
					break;
				}
				
				// Records the name, size, download type, two null fields and the full remote path
				// for the transfer.
				file = new FtpDownAndUpLoadInfo(ftpFile.getName(), ftpFile.getSize(), Constants.TYPE_DOWNLOAD, null, null, ((DlnaActivity)context).getCurrentAbsolutePath()+"/"+ftpFile.getName());
				// This local variable hides the field and takes the FTPUtil singleton, which then
				// receives the transfer info.
				FTPUtil ftpUtil = FTPUtil.getInstance();
				ftpUtil.setFile(file);
				// The progress view is shown before preTransFile is called.
				Util.showFtpDownAndUploadProgress(context);
				ftpUtil.preTransFile();
				
				break;
				
			default:
				break;
			}
		}   
	}
	
}
