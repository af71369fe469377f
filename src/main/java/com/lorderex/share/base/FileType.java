package com.lorderex.share.base;

/**
 * 文件类型
 * 
 *
 */
public class FileType {
	 /**
	  * Only wordFile is a full MIME type; the others are top-level prefixes such as "video".
	  */
	 public static final String wordFile = "application/msword";
	 public static final String videoFile = "video";
	 public static final String audioFile = "audio";
	 public static final String imageFile = "image";
	 public static final String txtFile = "text";
}
