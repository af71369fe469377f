/*
 * Downloads one DlnaItem or a list of them into a folder under the SD card path while a progress
 * dialog is shown. The cache folder is used when the file will be opened afterwards, and the work
 * folder otherwise. Files already present are skipped, and every result is a string resource id.
 * Failures inside a list are published as indexes and shown as toasts by name. onPostExecute
 * closes the dialog and then either opens the file or shows the error.
 */
package com.lorderex.share.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.custom.dialog.DownloadProgressDialog;
import com.lorderex.share.tools.DownloadUtil;
import com.lorderex.share.tools.Util;
import com.lanrefen.airmboiutils.base.DlnaItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AsynLoadContent extends AsyncTask<Object, Integer, Integer> {
			
		private Context context;
		private File downloadFile;
		private DownloadProgressDialog dialog;
		private List<DlnaItem> list;
		private boolean openAfterDownload;
		/**
		 * Passed unchanged to DownloadUtil.downloadFile; the long-click menu passes -1.
		 */
		private int maxSize;
		
		/**
		 * 
		 * @param openAfterDownload 下载完后是否打开
		 */
		public AsynLoadContent(Context context,boolean openAfterDownload,int maxSize) {
			this.context = context;
			this.openAfterDownload = openAfterDownload;
			this.maxSize = maxSize;
		}

		@Override
		protected void onPreExecute() {
			dialog = new DownloadProgressDialog(context,R.style.progress_dialog1);
			dialog.show();
			super.onPreExecute();
		}
		
		
		@Override
		protected Integer doInBackground(Object... params) {
			if(params[0] instanceof DlnaItem){
				if(openAfterDownload){
					downloadFile = resolveInDir(Util.getSDCardPath()+Constants.cacheSpace, ((DlnaItem)params[0]).getFileName());
				}else{
					downloadFile = resolveInDir(Util.getSDCardPath()+Constants.workSpace, ((DlnaItem)params[0]).getFileName());
				}
				
				// resolveInDir gives null for a missing name or for a path outside the folder, and
				// that case is reported as a connection error.
				if(downloadFile == null){
					return R.string.connection_error;
				}
				
				if(!downloadFile.exists()){
					return DownloadUtil.downloadFile(context, ((DlnaItem)params[0]).getResUrl(),downloadFile,maxSize);
				}else{
					// An existing file is not fetched again and counts as success, so it can still
					// be opened.
					return R.string.sure;
				}
			}else{
				
				// Any parameter that is not a DlnaItem is treated as a list of them. The list is
				// kept in a field so onProgressUpdate can name a failed item.
				list = (List<DlnaItem>) params[0];
				
				for(int i=0;i<list.size();i++){
					
					File target;
					if(openAfterDownload){
						target = resolveInDir(Util.getSDCardPath()+Constants.cacheSpace, list.get(i).getFileName());
					}else{
						target = resolveInDir(Util.getSDCardPath()+Constants.workSpace, list.get(i).getFileName());
					}
					
					// A rejected name is reported as a failure and skipped, leaving downloadFile
					// at the previous accepted target.
					if(target == null){
						publishProgress(i);
						continue;
					}
					downloadFile = target;
					
					if(!downloadFile.exists()){
						// Only the first "Thumbnails" in the URL becomes "MediaItems"; the
						// single-item branch uses the URL unchanged.
						String path = list.get(i).getResUrl().replaceFirst("Thumbnails", "MediaItems");
						int backStatus = DownloadUtil.downloadFile(context, path, downloadFile,maxSize);
						// Only a connection_error status is reported per item; the batch still
						// returns sure, so no error toast follows.
						if(backStatus == R.string.connection_error){
							publishProgress(i);
						}
					}
				}
				return R.string.sure;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Reached only in list mode, since single downloads never publish; values[0] indexes
			// the failed entry in list.
			Toast.makeText(context, list.get(values[0]).getFileName()+" 下载失败!", Toast.LENGTH_SHORT).show();
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			
			// In list mode downloadFile holds the last accepted target, so only that one file is
			// opened.
			if(openAfterDownload && result == R.string.sure){
				openFile(downloadFile);
			}else if(result != R.string.sure){
				// The result is a string resource id, so the toast shows that message.
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
			
			
			super.onPostExecute(result);
		}
		
		private static File resolveInDir(String dir, String name){
			if(name == null){
				return null;
			}
			try {
				File file = new File(dir + name);
				String basePath = new File(dir).getCanonicalPath() + File.separator;
				// Canonical paths resolve "..", so a name like "../x" ends outside the folder and
				// is refused. The trailing separator also stops a sibling such as "work2" from
				// passing as "work".
				if(!file.getCanonicalPath().startsWith(basePath)){
					return null;
				}
				return file;
			} catch (IOException e) {
				return null;
			}
		}
		
		private void openFile(File file){
			try {
				Intent intent= new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				intent.setAction(android.content.Intent.ACTION_VIEW);
				
				// The MIME type is derived from the file name; a failure to start a viewer is only
				// logged.
				String type = Util.getMimeTypeByFileName(file.getName());
				intent.setDataAndType(Uri.fromFile(file), type);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
