/*
 * File picker for uploads. It browses directories starting from the SD card root and lets the
 * adapter track checked files, then passes their paths to the upload screen that
 * DlnaActivity.isFtpManager picks. currentFile holds the shown directory, and changeData is the
 * only place it changes; the header shows that path and moves up one level when tapped.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorderex.share.custom.adapter.SelectFileAdapter;
import com.lorderex.share.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择要上传的本地文件，从SD卡根目录开始浏览
 */
public class SelectFileActivity extends Activity {
	private TextView back;
	private TextView continueNext;
	private TextView up;
	private ListView fileList;
	private SelectFileAdapter adapter;
	private String rootPath;
	private File currentFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectfile);
		back = (TextView) findViewById(R.id.back);
		continueNext = (TextView) findViewById(R.id.continue_next);
		up = (TextView) findViewById(R.id.uploadfile_header);
		back.setOnClickListener(new Listener());
		continueNext.setOnClickListener(new Listener());
		up.setOnClickListener(new Listener());
		fileList = (ListView) findViewById(R.id.file_list);
		// Starts empty; changeData fills it once the root is listed.
		adapter = new SelectFileAdapter(new ArrayList<File>(), this);
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击文件夹进入，文件由勾选框选择
				File file = adapter.getItem(position);
				if (file.isDirectory())
					changeData(file);
			}
		});
		rootPath = Util.getSDCardPath();
		changeData(new File(rootPath));
	}

	class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.continue_next:
				List<String> selectedList = adapter.getSelectedList();
				if (selectedList.size() == 0) {
					Toast.makeText(SelectFileActivity.this, R.string.no_file_selected, Toast.LENGTH_SHORT).show();
					break;
				}
				// The static isFtpManager flag is read at click time to pick the FTP upload screen
				// or the other one.
				Intent intent = new Intent(SelectFileActivity.this, DlnaActivity.isFtpManager ? FtpUploadActivity.class : UploadActivity.class);
				// Copied into an ArrayList because putStringArrayListExtra takes that type.
				intent.putStringArrayListExtra("list", new ArrayList<String>(selectedList));
				startActivity(intent);
				break;
			case R.id.uploadfile_header:
				// 不高于起始目录
				if (!currentFile.getAbsolutePath().equals(new File(rootPath).getAbsolutePath()))
					changeData(currentFile.getParentFile());
				break;
			default:
				break;
			}
		}
	}

	public void changeData(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for unreadable or non-directory paths; then the list, header and
		// currentFile stay as they were.
		if (files == null)
			return;
		currentFile = dir;
		// The adapter receives a fixed-size list backed by the array, in whatever order listFiles
		// returned.
		adapter.setDataSet(Arrays.asList(files));
		adapter.notifyDataSetChanged();
		up.setText(" " + dir.getAbsolutePath());
	}
}
