package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Stand-in for the ftp4j client library (it.sauronsoftware.ftp4j): the members this app calls,
 * each handed on to Apache commons-net's FTPClient (org.apache.commons.net.ftp). Passive mode,
 * binary file type, listings with LIST. An error reply of the server is thrown as
 * FTPException(code, text), a broken connection as IOException.
 */
public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	/** the data stream of the running transfer, closed by abortCurrentDataTransfer */
	private volatile Closeable dataStream;
	private volatile boolean aborted = false;

	public FTPClient() {
		client.setControlEncoding("UTF-8");
	}

	/**
	 * Returns nothing here, whereas ftp4j's connect returns the server's welcome lines as a String
	 * array.
	 */
	public void connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			FTPException e = error();
			client.disconnect();
			throw e;
		}
	}

	public void login(String username, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.login(username, password));
		client.enterLocalPassiveMode();
		// Every transfer is binary in this stub, whereas ftp4j by default (TYPE_AUTO) picks text
		// or binary for each file by its extension.
		check(client.setFileType(FTP.BINARY_FILE_TYPE));
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		String dir = client.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.changeWorkingDirectory(path));
	}

	public void changeDirectoryUp() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.changeToParentDirectory());
	}

	/**
	 * Lists the current directory (LIST).
	 */
	public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		org.apache.commons.net.ftp.FTPFile[] files = client.listFiles();
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			Calendar time = files[i].getTimestamp();
			result[i] = new FTPFile(files[i].getName(), files[i].isDirectory() ? FTPFile.TYPE_DIRECTORY : FTPFile.TYPE_FILE,
					files[i].getSize(), time == null ? null : time.getTime());
		}
		return result;
	}

	public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.deleteFile(path));
	}

	public void deleteDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.removeDirectory(path));
	}

	public void rename(String oldPath, String newPath) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.rename(oldPath, newPath));
	}

	public void createDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.makeDirectory(path));
	}

	/**
	 * Saves the remote file into localFile. An aborted transfer ends with IOException.
	 */
	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		// ftp4j ends an aborted download with FTPAbortedException and a broken one with
		// FTPDataTransferException; this stub throws IOException for both cases.
		InputStream in = client.retrieveFileStream(remoteFileName);
		check(in != null);
		dataStream = in;
		transfer(in, new FileOutputStream(localFile), listener);
	}

	/**
	 * Stores the file in the current directory under its own name. An aborted transfer ends with
	 * IOException.
	 */
	public void upload(File file, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		InputStream in = new FileInputStream(file);
		OutputStream out = client.storeFileStream(file.getName());
		if (out == null) {
			in.close();
			throw error();
		}
		dataStream = out;
		transfer(in, out, listener);
	}

	/**
	 * Stops the running (or the next) transfer of this client by closing its data connection; the
	 * transferring thread reads the server's reply, so no ABOR is needed whatever the argument.
	 */
	public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException {
		aborted = true;
		Closeable stream = dataStream;
		if (stream != null)
			stream.close();
	}

	public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if (sendQuitCommand && client.isConnected())
			client.logout();
		client.disconnect();
	}

	private void transfer(InputStream in, OutputStream out, FTPDataTransferListener listener) throws IOException, FTPException {
		IOException error = null;
		listener.started();
		try {
			byte[] buf = new byte[65536];
			int n;
			while (!aborted && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				listener.transferred(n);
			}
		} catch (IOException e) {
			error = e;
		}
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			if (error == null)
				error = e;
		}
		dataStream = null;
		if (aborted) {
			aborted = false;
			// 读走被中止传输的回复，连接可继续使用
			client.completePendingCommand();
			listener.aborted();
			throw new IOException("Data transfer aborted");
		}
		if (error != null) {
			listener.failed();
			throw error;
		}
		if (!client.completePendingCommand()) {
			listener.failed();
			throw error();
		}
		listener.completed();
	}

	private void check(boolean ok) throws FTPException {
		if (!ok)
			throw error();
	}

	private FTPException error() {
		String reply = client.getReplyString();
		return new FTPException(client.getReplyCode(), reply == null ? "" : reply.trim());
	}
}
