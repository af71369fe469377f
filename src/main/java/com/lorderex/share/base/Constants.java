/*
 * Holds fixed strings and numbers for the app. These include URL suffixes for media categories,
 * local folder paths, SMB upload folders, broadcast action names, transfer type tags, and network
 * ports and logins.
 */
package com.lorderex.share.base;

/**
 * 常量
 * 
 *
 */
public class Constants {
	/**
	 * Each value starts with a port and a path, so it is a suffix placed after a host.
	 */
	public static final String THUMBNAIL_CATEGORY= ":8200/Photo";
	public static final String VIDEO_CATEGORY= ":8200/Video";
	public static final String IMAGE_CATEGORY= ":8200/Image";
	public static final String MUSIC_CATEGORY= ":8200/Music";
	public static final String TEXT_CATEGORY = ":8200/Text";

	/**
	 * Same categories as above, but on port 50000, each pointing to an html page.
	 */
	public static final String VIDEO_CATEGORY1= ":50000/web/video/ushare.html";
	public static final String IMAGE_CATEGORY1= ":50000/web/photo/ushare.html";
	public static final String MUSIC_CATEGORY1= ":50000/web/music/ushare.html";
	public static final String TEXT_CATEGORY1 = ":50000/web/text/ushare.html";
	
	public static final String TAG = "http://";
	public static final String VERSION="/sys_ver.asp";
	/**
	 * Folder paths with a leading slash, meant to follow a base directory.
	 */
	public static final String workSpace = "/iTravelShare/download/";
	public static final String cacheSpace = "/iTravelShare/cache/";
	public static final String thumbnailCacheSpace = "/iTravelShare/thumbnail/";
	public static final String DEFAULT_UPLOAD_PATH = "/upload/";
	
	//head usb sd in Public
	public static final String upload_path = "/Public/SD_Disk/upload/";
	/**
	 * UploadActivity uses this USB folder when the drive check returns 2, and upload_path
	 * otherwise.
	 */
	public static final String upload_path1 = "/Public/USB_Disk/upload/";
	public static final String sd_drive = "SD_Disk";
	public static final String usb_drive = "USB_Disk";
	

	public static final String ON_PROGRESS_CHANGED = "com.lanrefen.media.sender.ON_PROGRESS_CHANGED";
	public static final String ON_PLAY_COMPLETE = "com.lanrefen.media.sender.ON_PLAY_COMPLETE";

	//for up-and-down loading
	 public static final String TYPE_UPLOAD = "TYPE_UPLOAD";
	 /**
	  * Pairs with TYPE_UPLOAD as the tag stored in DownAndUpLoadInfo.type.
	  */
	 public static final String TYPE_DOWNLOAD = "TYPE_DOWNLOAD";
	 public static final String DOWN_PERCENTAGE = "com.lanrefen.media.sender.DOWN_PERCENTAGE_CHANGED";
	 public static final int port = 33568;
	 
	 public static final String userName = "admin";
	 public static final String pwd = "admin";

	 public static final int ftpPort = 21;//ftp端口
	 public static final String ftpUserName = "anonymous";//ftp用户名
	 public static final String ftpPassword = "user";//ftp密码
	 public static final int tcpSendPort = 25641;//tcp socket发送端口
	 public static final int udpListenPort = 12600;//udp监听端口
}
