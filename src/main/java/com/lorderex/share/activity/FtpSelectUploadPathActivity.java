/*
 * Lets the user browse directories on the FTP server at Util.info's IP and pick one as the upload
 * destination. onCreate logs in through the FTPUtil singleton and lists the root. Tapping a row
 * goes down into that folder and the header button goes up one level, both through changeFtpData,
 * which refills the adapter and keeps currentAbsPath in step with the server's working directory.
 * The chosen path, or Constants.DEFAULT_UPLOAD_PATH on back, is returned in the "uploadPath" extra
 * with result code 0, and then the activity finishes.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderex.share.base.Constants;
import com.lorderex.share.custom.adapter.FtpContentsAdapter;
import com.lorderex.share.tools.FTPUtil;
import com.lanrefen.airmboiutils.utils.Util;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.List;

public class FtpSelectUploadPathActivity extends Activity {
	private TextView back;
	private TextView sure;
	private TextView up;
	private ListView listview;

	private FtpContentsAdapter ftpContentsAdapter;

	private FTPUtil ftpUtil;
	private FTPClient ftpClient;
	/**
	 * Built up by changeFtpData rather than read from the server; it starts empty so that the
	 * first call for "/" ends as "/".
	 */
	private String currentAbsPath = "";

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

		ftpUtil = FTPUtil.getInstance();
		// Every later directory change and listing goes through the client returned here.
		ftpClient = ftpUtil.login(Util.info.getIp(), Constants.ftpPort, Constants.ftpUserName, Constants.ftpPassword);
		listview = (ListView) findViewById(R.id.file_list);
		ftpContentsAdapter = new FtpContentsAdapter(new ArrayList<FTPFile>(),
				FtpSelectUploadPathActivity.this, false);
		listview.setAdapter(ftpContentsAdapter);
		listview.setOnItemClickListener(new ListviewListener());
		changeFtpData("/", false);
	}

	class Listener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				setBackResult(Constants.DEFAULT_UPLOAD_PATH);
				break;
			case R.id.continue_next:
				setBackResult(currentAbsPath);
				break;
			case R.id.uploadfile_header:
				try {
					// Does nothing at the root, so the path and list stay as they are there.
					if (ftpClient.isConnected()
							&& !ftpClient.currentDirectory().equals("/")) {
						ftpClient.changeDirectoryUp();
						// The server's new absolute directory is passed with isUp true, so
						// changeFtpData changes into it again and trims the last segment from
						// currentAbsPath instead of appending.
						changeFtpData(ftpClient
								.currentDirectory(),true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	public void setBackResult(String uploadPath) {
		Intent intent = new Intent().putExtra("uploadPath", uploadPath);
		// FtpUploadActivity ignores the result code and reads only the extra.
		FtpSelectUploadPathActivity.this.setResult(0, intent);
		FtpSelectUploadPathActivity.this.finish();
	}

	class ListviewListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the bare folder name is passed: changeDirectory resolves it against the current
			// directory, and changeFtpData appends it to currentAbsPath.
			changeFtpData(((FTPFile) ftpContentsAdapter.getItem(position))
					.getName(), false);
		}

	}

	public void changeFtpData(String path, boolean isUp) {
		try {
			ftpClient.changeDirectory(path);
			FTPFile[] files = ftpClient.list();
			List<FTPFile> data = new ArrayList<FTPFile>();
			for (FTPFile file : files) {
				// Keeps only real subdirectories and drops the "." and ".." entries, so plain
				// files never appear as choices.
				if((!".".equals(file.getName())) && (!"..".equals(file.getName()))&&(file.getType()==FTPFile.TYPE_DIRECTORY)){
					data.add(file);
				}
			}
			ftpContentsAdapter.setDataSet(data);
			ftpContentsAdapter.notifyDataSetChanged();
			// currentAbsPath changes only after both the directory change and the listing succeed,
			// so a failed request leaves the list and the path as they were.
			if (isUp) {
				currentAbsPath = currentAbsPath.substring(0,
						currentAbsPath.lastIndexOf("/"));
			} else {
				currentAbsPath += "/" + path;
			}
			// Worked example: the first call appends "/" + "/" to "", giving "//", which is cut to
			// "/". Entering docs gives "//docs", cut to "/docs", and entering sub gives
			// "/docs/sub". Going up then trims it back to "/docs".
			if (currentAbsPath.startsWith("//")) {
				currentAbsPath = currentAbsPath.substring(1);
			}
			up.setText(" " + currentAbsPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
