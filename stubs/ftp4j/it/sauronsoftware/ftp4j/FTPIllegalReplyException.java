package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the ftp4j client library (it.sauronsoftware.ftp4j), whose work is handed on to
 * Apache commons-net's FTPClient. The app's code names this exception in its throws clauses;
 * commons-net reports an unreadable reply as an IOException, so the stand-in never throws it.
 */
public class FTPIllegalReplyException extends Exception {
}
