/*
 * Shows the local files to upload, which arrive as paths in the "list" extra, with a footer for
 * the target SMB folder and a button that opens SelectUploadPathActivity to choose it. Tapping
 * upload turns each file into a DownAndUpLoadInfo and adds it to the shared SMBUtil queue. It then
 * opens a progress dialog bound to that queue and starts the tasks. When the target field is
 * empty, every file goes to the root path plus a default folder, which is SD or USB depending on
 * isSDAndUDriveExists.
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
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.custom.adapter.LocalContentsAdapter;
import com.lorderex.share.custom.adapter.UpAndDownProgressAdapter;
import com.lorderex.share.custom.dialog.UpAndDownLoadDialog;
import com.lorderex.share.tools.SMBUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * 文件上传页面
 * 
 *
 */
public class UploadActivity extends Activity {

	private ListView uploadFileListview;
	private LayoutInflater mInflater;
	private EditText uploadPathInput;
	private TextView back;
	private TextView upload;
	private Button changeUploadPath;
	private LocalContentsAdapter adapter;
	/**
	 * Filled from the intent before the adapter is made, because the adapter wraps this array.
	 */
	private File[] uploadList;
	private String defaultUploadPath;
	private SMBUtil smbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * 初始化
	 */
	void init() {
		setContentView(R.layout.activity_upload);
		// The caller must supply the "list" extra, since it is read before any view is set up.
		List<String> list = getIntent().getStringArrayListExtra("list");
		getFileListByFilePathList(list);
		back = (TextView) findViewById(R.id.back_);
		upload = (TextView) findViewById(R.id.upload);
		back.setOnClickListener(new Listener());
		upload.setOnClickListener(new Listener());

		uploadFileListview = (ListView) findViewById(R.id.uploadfile_listview);
		// A color value of 0 is a transparent selector, so tapped rows show no highlight.
		uploadFileListview.setSelector(new ColorDrawable(0));

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View footview =  mInflater.inflate(R.layout.footview, null);
		uploadPathInput = (EditText) footview.findViewById(R.id.upload_path);
		changeUploadPath = (Button) footview.findViewById(R.id.change_uploadpath);
		changeUploadPath.setOnClickListener(new Listener());
		// The footer is added before setAdapter, which older Android releases require for footer
		// views.
		uploadFileListview.addFooterView(footview);
		adapter = new LocalContentsAdapter(Arrays.asList(uploadList), this);
		uploadFileListview.setAdapter(adapter);
		smbUtil = SMBUtil.getInstance();
		// This must run after smbUtil is assigned, because the default path depends on its drive
		// check.
		getDefaultUploadPath();
	}

	/**
	 * 根据上传文件路径集合转换成经文件集合
	 * @param list 文件路径集合
	 */
	public void getFileListByFilePathList(List<String> list){
		uploadList = new File[list.size()];
		for(int i = 0; i < list.size(); i++){
			uploadList[i] = new File(list.get(i));
		}
	}

	/**
	 * 得到默认上传路径
	 */
	public void getDefaultUploadPath(){
		// A result of 2 selects the USB folder; any other value selects the SD folder.
		if(smbUtil.isSDAndUDriveExists() == 2){
			defaultUploadPath = Constants.upload_path1;
		}else{
			defaultUploadPath = Constants.upload_path;
		}
	}
	class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_:
				finish();
				break;
			case R.id.upload:
				try {
					upload(smbUtil);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A typed path that is no share address: nothing was queued.
					Toast.makeText(UploadActivity.this, R.string.path_error, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.change_uploadpath:
				Intent intent = new Intent(UploadActivity.this,SelectUploadPathActivity.class);
				// Request code 0 is sent, and onActivityResult does not check it.
				startActivityForResult(intent, 0);
				break;
			}
		}
	}

	/**
	 * 获取上传路径并刷新上传路径
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when SelectUploadPathActivity closed through toUp without a result, and
		// then the field keeps its text.
		if (data != null) {
			String uploadpath = data.getStringExtra("uploadPath");
			if(uploadpath == null || uploadpath.equals("")){
				// An empty returned path is shown as the full default folder, the root path
				// followed by defaultUploadPath.
				uploadpath = smbUtil.getRootFile().getPath() + defaultUploadPath;
			}
			System.out.println("update upload path ---->" + uploadpath);
			uploadPathInput.setText(uploadpath);
		}
	}

	private UpAndDownProgressAdapter progressAdapter;
	private UpAndDownLoadDialog dialog;
	public void upload(SMBUtil smbUtil) throws MalformedURLException {
		DownAndUpLoadInfo info ;
		SmbFile needUploadTargetFile;
		// Without a root file nothing is queued and no dialog appears.
		if(smbUtil.getRootFile() != null){
			String uploadPath = uploadPathInput.getText().toString();
			for (File needUploadFile : uploadList) {
				//默认上传路径
				if(uploadPath == null || uploadPath.equals("")){
					info = new DownAndUpLoadInfo(Constants.TYPE_UPLOAD,
							new SmbFile(smbUtil.getRootFile().getPath() + defaultUploadPath
									+ needUploadFile.getName()), needUploadFile,
									needUploadFile.length(), needUploadFile.getName());
					//指定上传路径
				}else{
					needUploadTargetFile = new SmbFile(uploadPath + needUploadFile.getName());
					info = new DownAndUpLoadInfo(Constants.TYPE_UPLOAD,needUploadTargetFile, needUploadFile,
							needUploadFile.length(), needUploadFile.getName());
				}
				smbUtil.addTask(info);
			}
			// The dialog is built only after all files are queued, so the adapter sees the full
			// queue before startTask runs.
			dialog = new UpAndDownLoadDialog(UploadActivity.this, R.style.progress_dialog);
			dialog.show();
			dialog.setAdapter(getProgressAdapter());
			smbUtil.startTask();
		}
	}

	/**
	 * Creates the adapter once; later uploads point the same adapter at the current queue again.
	 */
	public UpAndDownProgressAdapter getProgressAdapter() {
		if(progressAdapter == null){
			progressAdapter = new UpAndDownProgressAdapter(
					UploadActivity.this, smbUtil.getmQueue());
		}else{
			progressAdapter.setDataSet(smbUtil.getmQueue());
		}
		return progressAdapter;
	}
}
