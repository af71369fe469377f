/*
 * Int flags in two groups, error codes 1 to 5 and view codes 1 to 3. The groups share the values 1
 * to 3, so a number's meaning depends on which group it is checked against.
 */
package com.lorderex.share.base;

/**
 * 标识
 * 
 *
 */
public class Type {
	
	/** Error codes **/
	public static final int loginFtpError = 1;
	public static final int loginDlnaError = 2;
	public static final int isExit = 3;
	public static final int ftpInterrupt = 4;
	public static final int dlnaInterrupt = 5;

	public static final int showCategoriesView = 1;//显示CategoriesView
	public static final int showContentsListView = 2;//显示ContentsListView
	public static final int showUploadView = 3;//显示UploadView
}
