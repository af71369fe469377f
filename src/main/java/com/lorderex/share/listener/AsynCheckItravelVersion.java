/*
 * Refreshes the stored router version on a background thread, then on the UI thread sets the FTP
 * flag on DlnaActivity and always starts the SMB login.
 */
package com.lorderex.share.listener;

import android.content.Context;
import android.os.AsyncTask;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.tools.SavePreferencesData;
import com.lorderex.share.tools.Util;

public class AsynCheckItravelVersion extends AsyncTask<String, Integer, Boolean> {

	private SavePreferencesData sp;
	private Context context;
	
	public AsynCheckItravelVersion(Context context) {
		this.context = context;
		sp = new SavePreferencesData(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Only the returned `true` reaches onPostExecute; the version itself is read back from the
		// preferences store.
		Util.saveVersion(sp);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Only the exact string "2" turns on FTP mode, and the context must be a DlnaActivity or
		// the next cast throws.
		DlnaActivity.isFtpManager = sp.getStringData("router_version").equals("2");
		((DlnaActivity)context).loginSMB();
	}
	
	
}
