package it.sauronsoftware.ftp4j;

import java.util.Date;

/**
 * Stand-in for the ftp4j client library (it.sauronsoftware.ftp4j), whose work is handed on to
 * Apache commons-net's FTPClient: one entry of a directory listing.
 */
public class FTPFile {

	public static final int TYPE_FILE = 0;
	/**
	 * Unlike ftp4j, which also defines TYPE_LINK (2), this stub has no link type, and list() marks
	 * every entry that is not a directory as TYPE_FILE.
	 */
	public static final int TYPE_DIRECTORY = 1;

	private String name;
	private int type;
	private long size;
	private Date modifiedDate;

	public FTPFile(String name, int type, long size, Date modifiedDate) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public long getSize() {
		return size;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}
}
