package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the ftp4j client library (it.sauronsoftware.ftp4j), whose work is handed on to
 * Apache commons-net's FTPClient: an error reply of the FTP server, with its code and text.
 */
public class FTPException extends Exception {

	private int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
