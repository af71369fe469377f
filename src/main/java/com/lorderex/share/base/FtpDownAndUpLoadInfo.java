/*
 * Holds one FTP transfer described only by strings and a size, with no SmbFile or File objects.
 * Each field can be set through the full constructor or its setter.
 */
package com.lorderex.share.base;

/**
 * 上下载所需的文件对象信息
 * 
 *
 */
public class FtpDownAndUpLoadInfo {
	
	private String downOrUploadFileName;//文件名
	private long downOrUploadFileSize;//文件大小
	private String type;//上传or下载
	private String toUploadPath;//需要上传再服务器的路径
	/**
	 * Read when uploading; needDownFilePath is the field read when downloading.
	 */
	private String needUploadFilePath;//当上传文件时需要上传文件的路径
	private String needDownFilePath;//当下载文件时保存的路径
	
	/**
	 * Leaves every path null and the size 0.
	 */
	public FtpDownAndUpLoadInfo() {
		super();
	}

	/**
	 * The argument order differs from DownAndUpLoadInfo: name and size come first and the type
	 * third, so arguments should be checked by name.
	 */
	public FtpDownAndUpLoadInfo(String downOrUploadFileName,
			long downOrUploadFileSize, String type, String toUploadPath,
			String needUploadFilePath, String needDownFilePath) {
		super();
		this.downOrUploadFileName = downOrUploadFileName;
		this.downOrUploadFileSize = downOrUploadFileSize;
		this.type = type;
		this.toUploadPath = toUploadPath;
		this.needUploadFilePath = needUploadFilePath;
		this.needDownFilePath = needDownFilePath;
	}

	public String getDownOrUploadFileName() {
		return downOrUploadFileName;
	}

	public void setDownOrUploadFileName(String downOrUploadFileName) {
		this.downOrUploadFileName = downOrUploadFileName;
	}

	public long getDownOrUploadFileSize() {
		return downOrUploadFileSize;
	}

	public void setDownOrUploadFileSize(long downOrUploadFileSize) {
		this.downOrUploadFileSize = downOrUploadFileSize;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToUploadPath() {
		return toUploadPath;
	}

	public void setToUploadPath(String toUploadPath) {
		this.toUploadPath = toUploadPath;
	}

	public String getNeedUploadFilePath() {
		return needUploadFilePath;
	}

	public void setNeedUploadFilePath(String needUploadFilePath) {
		this.needUploadFilePath = needUploadFilePath;
	}

	public String getNeedDownFilePath() {
		return needDownFilePath;
	}

	public void setNeedDownFilePath(String needDownFilePath) {
		this.needDownFilePath = needDownFilePath;
	}
}
