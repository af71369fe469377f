package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the ftp4j client library (it.sauronsoftware.ftp4j), whose work is handed on to
 * Apache commons-net's FTPClient: told about a download or upload as it runs.
 */
public interface FTPDataTransferListener {

	void started();

	/** length: bytes moved by one chunk */
	void transferred(int length);

	void completed();

	/** the transfer was stopped by abortCurrentDataTransfer */
	void aborted();

	void failed();
}
