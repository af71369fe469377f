/*
 * Holds one row of ServerFileDBUtil: the local path, which is the table key, the server path, and
 * the server modification time kept as a string of milliseconds.
 */
package com.lorderex.share.base;

/**
 * 下载文件与服务器位置的对应记录
 */
public class ServerFile {
	private String localPath;
	private String serverPath;
	private String modificationOnServer; // 毫秒

	public ServerFile(String localPath, String serverPath, String modificationOnServer) {
		this.localPath = localPath;
		this.serverPath = serverPath;
		this.modificationOnServer = modificationOnServer;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getServerPath() {
		return serverPath;
	}

	public String getModificationOnServer() {
		return modificationOnServer;
	}
}
