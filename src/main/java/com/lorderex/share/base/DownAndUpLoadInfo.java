/*
 * Holds one SMB transfer: its type tag, the remote SmbFile, the local File, the size and the name.
 * UploadActivity fills one per file through the full constructor and queues it on SMBUtil.
 */
package com.lorderex.share.base;

import java.io.File;

import jcifs.smb.SmbFile;

/**
 * 下载或者上传所需信息对象
 * 
 *
 */
public class DownAndUpLoadInfo {
	private String type;//type_upload or type_download
	private SmbFile smbFile;//smbFile for download and upload
	/**
	 * One local file serves both directions: it is the source when uploading and the save target
	 * when downloading.
	 */
	private File needUploadFile;//for download(save this file), upload(this file) 
	private long downOrUploadFileSize;//for progress bar
	private String downOrUploadFileName;//filename
	
	/**
	 * Leaves every reference null and the size 0.
	 */
	public DownAndUpLoadInfo() {
		super();
	}

	/**
	 * UploadActivity passes the local file's length and name for the last two arguments.
	 */
	public DownAndUpLoadInfo(String type, SmbFile smbFile,
			File needUploadFile, long downOrUploadFileSize, String downOrUploadFileName) {
		super();
		this.type = type;
		this.smbFile = smbFile;
		this.needUploadFile = needUploadFile;
		this.downOrUploadFileSize = downOrUploadFileSize;
		this.downOrUploadFileName = downOrUploadFileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public SmbFile getSmbFile() {
		return smbFile;
	}

	public void setSmbFile(SmbFile smbFile) {
		this.smbFile = smbFile;
	}

	public File getNeedUploadFile() {
		return needUploadFile;
	}

	public void setNeedUploadFile(File needUploadFile) {
		this.needUploadFile = needUploadFile;
	}

	public long getDownOrUploadFileSize() {
		return downOrUploadFileSize;
	}

	public void setDownOrUploadFileSize(long downOrUploadFileSize) {
		this.downOrUploadFileSize = downOrUploadFileSize;
	}

	public String getDownOrUploadFileName() {
		return downOrUploadFileName;
	}

	public void setDownOrUploadFileName(String downOrUploadFileName) {
		this.downOrUploadFileName = downOrUploadFileName;
	}
}
