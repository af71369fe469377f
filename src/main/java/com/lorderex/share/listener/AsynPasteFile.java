/*
 * Pastes into an SMB location on a background thread behind a progress dialog that cannot be
 * cancelled, passing the work and the stored preferences to SmbFileOperateUtil.pasteFile. The
 * result is a string resource id. A result of sure refreshes the SMB listing through DlnaActivity,
 * paste_failure is shown as a toast, and any other value is ignored.
 */
package com.lorderex.share.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.tools.SavePreferencesData;
import com.lorderex.share.tools.SmbFileOperateUtil;

import jcifs.smb.SmbFile;

public class AsynPasteFile extends AsyncTask<SmbFile, Integer, Integer> {
    		
    		private Context context;
    		private ProgressDialog dialog;
    		private SavePreferencesData savePreferencesData;
    		
    		public AsynPasteFile(Context context,SavePreferencesData savePreferencesData) {
    			this.context = context;
    			this.savePreferencesData = savePreferencesData;
    		}

    		@Override
    		protected void onPreExecute() {
    			dialog = ProgressDialog.show(context, "",
    					"");
    			dialog.setCancelable(false);
    			super.onPreExecute();
    		}
    		
    		@Override
    		protected Integer doInBackground(SmbFile... params) {
    			
    			// Only the first SmbFile given to execute is used.
    			SmbFile smbFile = params[0];
    			return SmbFileOperateUtil.pasteFile(context, savePreferencesData, smbFile);
    		}
    		
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			dialog.dismiss();
    			// The context must be a DlnaActivity for this cast to succeed.
    			if(result == R.string.sure){
    				((DlnaActivity)context).changeSMBData();
    			}
    			if(result == R.string.paste_failure){
    				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    			}
    			
    			super.onPostExecute(result);
    		}

    		
    	}
