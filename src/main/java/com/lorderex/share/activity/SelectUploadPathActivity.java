/*
 * Lets the user browse folders on the SMB share, starting from the root that SMBUtil provides, and
 * returns the chosen folder path as the "uploadPath" extra. changeSMBData is the only method that
 * refills the list and moves smbFile and currentAbsPath. Item clicks call it directly, while the
 * header and toUp call it with smbFile's parent. The back button and the back key both go through
 * toUp, which closes the screen once the current path reaches the IP held in Util.info.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderex.share.custom.adapter.SmbContentsAdapter;
import com.lorderex.share.tools.SMBUtil;
import com.lanrefen.airmboiutils.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;

import jcifs.smb.SmbFile;

/**
 * 选择上传路径
 * 
 *
 */
public class SelectUploadPathActivity extends Activity {
	private ListView listview;
	private TextView back;
	private TextView sure;
	private TextView up;
	private SmbContentsAdapter contentsAdapter;
	/**
	 * The folder shown now; its parent is the target of every step up.
	 */
	private SmbFile smbFile;
	/**
	 * Stays empty if listing the root fails, and UploadActivity then falls back to its default
	 * upload folder.
	 */
	private String currentAbsPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectfile);
		back = (TextView) findViewById(R.id.back);
		sure = (TextView) findViewById(R.id.continue_next);
		sure.setBackgroundResource(R.drawable.sure_selector);
		sure.setText(R.string.sure);
		up = (TextView) findViewById(R.id.uploadfile_header);
		back.setOnClickListener(new Listener());
		sure.setOnClickListener(new Listener());
		up.setOnClickListener(new Listener());

		listview = (ListView) findViewById(R.id.file_list);
		contentsAdapter = new SmbContentsAdapter(new ArrayList<SmbFile>(), this, false);
		listview.setAdapter(contentsAdapter);
		listview.setOnItemClickListener(new ListviewListener());
		// The root is listed right away, so currentAbsPath already holds the root path if the user
		// confirms at once.
		smbFile = SMBUtil.getInstance().getRootFile();
		changeSMBData(smbFile);
	}

	class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				toUp();
				break;
			case R.id.continue_next:
				setBackResult(currentAbsPath);
				break;
			case R.id.uploadfile_header:
				try {
					// Unlike toUp, this has no root check, so it always tries to move to the
					// parent.
					changeSMBData(new SmbFile(smbFile.getParent()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * 返回上一级
	 */
	public void toUp() {
		if(smbFile != null && !smbFile.getPath().endsWith(Util.info.getIp() + "/")&&!smbFile.getPath().endsWith(Util.info.getIp())){
			try {
				changeSMBData(new SmbFile(smbFile.getParent()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			finish();
		}
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			toUp();
			break;
		}
		// Every key, back included, returns false after the handling above.
		return false;
	}

	/**
	 * 上传路径成功选择后，点击确认回传路径
	 * @param path
	 */
	public void setBackResult(String path) {
		Intent intent = new Intent().putExtra("uploadPath", path);
		// Result code 0 is passed, but UploadActivity reads only the returned Intent and never
		// checks the code.
		setResult(0, intent);
		finish();
	}

	class ListviewListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked entry goes in as it is, and changeSMBData decides whether it becomes the
			// current folder.
			SmbFile tmpSmbFile = (SmbFile) contentsAdapter.getItem(position);
			changeSMBData(tmpSmbFile);
		}
	}

	/**
	 * Only a directory becomes the current folder and selected path; otherwise smbFile and
	 * currentAbsPath keep their values. A failure while listing leaves the list and the path
	 * unchanged.
	 */
	public void changeSMBData(SmbFile tmpSmbFile) {
		try {
			// The list is replaced before the directory check, so listing must succeed before
			// smbFile or the path can change.
			contentsAdapter.setDataSet(Arrays.asList(DlnaActivity.sortOutDataSet(tmpSmbFile.listFiles())));
			contentsAdapter.notifyDataSetChanged();
			if (tmpSmbFile.isDirectory()) {
				smbFile = tmpSmbFile;
				currentAbsPath = tmpSmbFile.getPath();
			}
			// The header shows the current folder with a leading space, even when tmpSmbFile was
			// not a directory.
			up.setText(" " + smbFile.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
