/*
 * Holds one DLNA listing entry as Util.parseHtmlByUrl builds it: the trimmed link text and the
 * link resolved to an absolute URL.
 */
package com.lanrefen.airmboiutils.base;

/**
 * DLNA 列表页中的一项: 链接文字与绝对地址
 */
public class DlnaItem {
	private String fileName;
	private String resUrl;

	public DlnaItem(String fileName, String resUrl) {
		this.fileName = fileName;
		this.resUrl = resUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public String getResUrl() {
		return resUrl;
	}
}
