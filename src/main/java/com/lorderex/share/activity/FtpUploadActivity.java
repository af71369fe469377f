/*
 * Shows the local files whose paths arrive in the "list" extra, takes a destination folder, and
 * queues the files for FTP upload. The destination is typed into a footer under the file list, or
 * picked with FtpSelectUploadPathActivity, whose result fills that field. The upload button first
 * checks that the FTPUtil singleton holds a connected client. It then adds one upload entry per
 * file to FTPUtil, opens a progress dialog whose adapter is built from FTPUtil's queue, and calls
 * preTransFile.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorderex.share.base.Constants;
import com.lorderex.share.base.FtpDownAndUpLoadInfo;
import com.lorderex.share.custom.adapter.FtpUpAndDownProgressAdapter;
import com.lorderex.share.custom.adapter.LocalContentsAdapter;
import com.lorderex.share.custom.dialog.FtpUpAndDownLoadDialog;
import com.lorderex.share.tools.FTPUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FtpUploadActivity extends Activity {
	private File[] uploadList;
	private TextView back;
	private TextView upload;
	private ListView uploadFileListview;
	private LocalContentsAdapter adapter;
	private EditText uploadPathInput;
	private Button changeUploadPath;
	private LayoutInflater mInflater;
	private FtpUpAndDownLoadDialog dialog;
	private FtpUpAndDownProgressAdapter progressAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	void init() {
		setContentView(R.layout.activity_upload);
		// The "list" extra must be present, because getFileListByFilePathList sizes its array from
		// it.
		List<String> list = getIntent().getStringArrayListExtra("list");
		getFileListByFilePathList(list);
		back = (TextView) findViewById(R.id.back_);
		upload = (TextView) findViewById(R.id.upload);
		back.setOnClickListener(new Listener());
		upload.setOnClickListener(new Listener());
		uploadFileListview = (ListView) findViewById(R.id.uploadfile_listview);

		// A fully transparent selector, so tapped rows show no highlight.
		uploadFileListview.setSelector(new ColorDrawable(0x00000000));

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View footview = mInflater.inflate(R.layout.footview, null);
		uploadPathInput = (EditText) footview.findViewById(R.id.upload_path);
		changeUploadPath = (Button) footview
				.findViewById(R.id.change_uploadpath);
		changeUploadPath.setOnClickListener(new Listener());
		uploadFileListview.addFooterView(footview);
		// Arrays.asList gives a fixed-size list backed by the uploadList array.
		adapter = new LocalContentsAdapter(Arrays.asList(uploadList),
				FtpUploadActivity.this);
		uploadFileListview.setAdapter(adapter);
	}

	public void getFileListByFilePathList(List<String> list) {
		uploadList = new File[list.size()];
		for (int i = 0; i < list.size(); i++) {
			uploadList[i] = new File(list.get(i));
		}
	}

	/**
	 * Request and result codes are ignored. Any returned "uploadPath" other than the bare root
	 * replaces the typed path, so picking "/" keeps whatever was already in the field.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			String uploadpath = data.getStringExtra("uploadPath");
			if (uploadpath != null) {
				if(!uploadpath.equals("/")){
					uploadPathInput.setText(uploadpath);
				}
			}
		}
	}

	public void upload(FTPUtil ftpUtil) {
		String uploadPath = uploadPathInput.getText().toString();
		// An empty destination stops with a toast before any file is queued.
		if ("".equals(uploadPath) || uploadPath == null) {
			Toast.makeText(this, R.string.path_error, Toast.LENGTH_LONG).show();
			return;
		}
		for (File file : uploadList) {
			// Each entry carries the file's name, its size, Constants.TYPE_UPLOAD, the destination
			// folder and the local absolute path, with null for the last argument.
			FtpDownAndUpLoadInfo fileinfo = new FtpDownAndUpLoadInfo(
					file.getName(), file.length(),
					Constants.TYPE_UPLOAD, uploadPath, file
							.getAbsolutePath(), null);
			ftpUtil.setFile(fileinfo);
		}
		dialog = new FtpUpAndDownLoadDialog(this, R.style.progress_dialog);
		dialog.show();
		dialog.setAdapter(getProgressAdapter());
		// Files are queued and the dialog's adapter is taken from the filled queue before
		// preTransFile is called.
		ftpUtil.preTransFile();
	}

	/**
	 * Creates the adapter once; later calls only swap in the current queue, so repeated uploads
	 * reuse one adapter.
	 */
	public FtpUpAndDownProgressAdapter getProgressAdapter() {
		FTPUtil ftpUtil = FTPUtil.getInstance();
		if (progressAdapter == null) {
			progressAdapter = new FtpUpAndDownProgressAdapter(this, ftpUtil
					.getmQueue());
		} else {
			progressAdapter.setDataSet(ftpUtil.getmQueue());
		}
		return progressAdapter;
	}

	class Listener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_:
				finish();
				break;
			case R.id.upload:
				FTPUtil ftpUtil = FTPUtil.getInstance();
				// Without a connected client there is nothing to upload to, so the screen just
				// closes.
				if (ftpUtil == null || ftpUtil.getFtpClient() == null
						|| !ftpUtil.getFtpClient().isConnected()) {
					finish();
				} else {
					upload(ftpUtil);
				}
				break;
			case R.id.change_uploadpath:
				Intent intent = new Intent(FtpUploadActivity.this,
						FtpSelectUploadPathActivity.class);
				// Request code 0; the chosen path comes back through onActivityResult.
				startActivityForResult(intent, 0);
				break;
			default:
				break;
			}
		}
	}
}
