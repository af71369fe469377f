/*
 * Keeps one FTP browsing connection and an app-wide queue of upload and download tasks. setFile
 * appends a task, and preTransFile starts the head on a worker thread with a fresh client, using
 * the address and account that login saved. The worker records the result in ServerFileDBUtil and
 * calls finishTask, which pops the head and starts the next, so the queue drains one task at a
 * time. Every queue change replaces the list and sends a broadcast through the context given to
 * getInstance, so that overload must run before any transfer.
 */
package com.lorderex.share.tools;

import android.content.Context;
import android.content.Intent;

import com.lorderex.share.base.Constants;
import com.lorderex.share.base.FtpDownAndUpLoadInfo;
import com.lorderex.share.base.ServerFile;
import com.lorderex.share.db.ServerFileDBUtil;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.util.ArrayList;

/**
 * FTP 登录和上传下载队列：一次只传一个文件，每个文件在后台线程里用自己新建的连接传输。
 */
public class FTPUtil {
	private static FTPUtil ftpUtil;

	/**
	 * Replaced on every two-argument getInstance call, so broadcasts always go through the context
	 * passed last.
	 */
	private Context context;
	private ServerFileDBUtil serverFileDBUtil;

	private FTPClient ftpClient;//浏览用的连接
	/**
	 * Kept so next(0) can abort the running transfer; it is null between tasks.
	 */
	private FTPClient transClient;//正在传输的连接
	/**
	 * This field and the three below it are set by a successful login and reused by every worker
	 * connection.
	 */
	private String host;
	private int port;
	private String user;
	private String pwd;

	// 队列只整体替换、不原地修改：进度列表持有旧队列，直到广播在主线程把新队列交给它
	private volatile ArrayList<FtpDownAndUpLoadInfo> mQueue = new ArrayList<FtpDownAndUpLoadInfo>();
	/**
	 * Read and written only under this object's lock; it is true from the moment a worker starts
	 * until finishTask.
	 */
	private boolean isbusy = false;

	/**
	 * The first call creates the instance; each call points it at the given context and database.
	 */
	public static FTPUtil getInstance(Context context, ServerFileDBUtil serverFileDBUtil) {
		if (ftpUtil == null) {
			ftpUtil = new FTPUtil();
		}
		ftpUtil.context = context;
		ftpUtil.serverFileDBUtil = serverFileDBUtil;
		return ftpUtil;
	}

	/**
	 * Null until the two-argument overload has run.
	 */
	public static FTPUtil getInstance() {
		return ftpUtil;
	}

	/**
	 * 登录FTP，返回浏览用的连接，并记下传输连接要用的地址和账号。
	 * On failure this returns the previous client, or null if none was ever set.
	 */
	public FTPClient login(String ip, int port, String user, String pwd) {
		try {
			FTPClient client = new FTPClient();
			client.connect(ip, port);
			client.login(user, pwd);
			// The fields are set only after connect and login both succeed, so a failed attempt
			// keeps the earlier address and account.
			ftpClient = client;
			this.host = ip;
			this.port = port;
			this.user = user;
			this.pwd = pwd;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ftpClient;
	}

	public FTPClient getFtpClient() {
		return ftpClient;
	}

	public ArrayList<FtpDownAndUpLoadInfo> getmQueue() {
		return mQueue;
	}

	public synchronized void setFile(FtpDownAndUpLoadInfo info) {
		// Appending alone starts nothing and sends no broadcast; preTransFile must be called for
		// the task to run.
		ArrayList<FtpDownAndUpLoadInfo> queue = new ArrayList<FtpDownAndUpLoadInfo>(mQueue);
		queue.add(info);
		mQueue = queue;
	}

	/**
	 * Starts the head of the queue unless a transfer is running. The busy flag is set before the
	 * thread starts, so calls in a row start only one transfer.
	 */
	public synchronized void preTransFile() {
		if (!isbusy && mQueue.size() != 0) {
			isbusy = true;
			transClient = new FTPClient();
			// The worker receives the head task and the client directly, so later queue swaps do
			// not change what it transfers.
			new Thread(new TransFile(mQueue.get(0), transClient)).start();
		}
	}

	/**
	 * Index 0 is the running transfer: it is aborted, and finishTask drops it once the worker returns.
	 * Other entries are only waiting and are removed directly.
	 */
	public synchronized void next(int position) {
		if (position == 0) {
			try {
				if (transClient != null)
					transClient.abortCurrentDataTransfer(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Example: with queue [A running, B, C], next(2) drops C at once, while next(0) aborts
			// A; A's worker then returns, finishTask removes A and starts B.
			remove(position);
		}
	}

	/**
	 * Called after each task, failed or not: drops the head and starts the next one.
	 */
	private synchronized void finishTask() {
		// The busy flag is cleared before preTransFile, so the next head starts within the same
		// lock.
		isbusy = false;
		transClient = null;
		remove(0);
		preTransFile();
	}

	private void remove(int position) {
		ArrayList<FtpDownAndUpLoadInfo> queue = new ArrayList<FtpDownAndUpLoadInfo>(mQueue);
		// The position must lie within the current queue.
		queue.remove(position);
		mQueue = queue;
		sendDatasetChanged();
	}

	/**
	 * 退出时：去掉等待中的任务，中止正在传输的一个，断开浏览连接。
	 */
	public synchronized void destroy() {
		// Keeps only the running head, if any: [A running, B, C] becomes [A], and with nothing
		// running the queue becomes empty. next(0) then aborts A, whose worker removes it.
		mQueue = new ArrayList<FtpDownAndUpLoadInfo>(mQueue.subList(0, isbusy ? 1 : 0));
		next(0);
		try {
			if (ftpClient != null)
				ftpClient.disconnect(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendDatasetChanged() {
		//do refresh ui
		Intent intent = new Intent(Constants.ON_PROGRESS_CHANGED);
		// The extra tells receivers that the queue itself was replaced, apart from the progress
		// broadcasts the transfer listener sends.
		intent.putExtra("datasetChanged", "change");
		context.sendBroadcast(intent);
	}

	class TransFile implements Runnable {
		private FtpDownAndUpLoadInfo info;
		private FTPClient client;

		TransFile(FtpDownAndUpLoadInfo info, FTPClient client) {
			this.info = info;
			this.client = client;
		}

		@Override
		public void run() {
			try {
				// Each task logs in again on its own client, so a transfer never ties up the
				// browsing connection.
				client.connect(host, port);
				client.login(user, pwd);
				if (Constants.TYPE_DOWNLOAD.equals(info.getType())) {
					// The local name comes from the task's file name, not from the remote path.
					File local = new File(Util.getSDCardPath() + Constants.workSpace + info.getDownOrUploadFileName());
					String remote = info.getNeedDownFilePath();
					client.download(remote, local, new TransListener(client, local, info));
					// insert db: 服务器上的文件夹（以"/"结尾，同步时作为上传路径）和下载后的修改时间
					serverFileDBUtil.insertData(new ServerFile(local.getAbsolutePath(),
							remote.substring(0, remote.lastIndexOf("/") + 1), String.valueOf(local.lastModified())));
				} else {
					File local = new File(info.getNeedUploadFilePath());
					String toUploadPath = info.getToUploadPath();
					// 传到 toUploadPath/文件名
					client.changeDirectory(toUploadPath);
					client.upload(local, new TransListener(client, local, info));
					// update sqlite: 同步过的文件不再重复同步
					serverFileDBUtil.updateServerFileInfo(local.getAbsolutePath(), new ServerFile(local.getAbsolutePath(),
							toUploadPath.endsWith("/") ? toUploadPath : toUploadPath + "/", String.valueOf(System.currentTimeMillis())));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Disconnecting in finally frees the worker's connection whether or not the
					// transfer succeeded.
					client.disconnect(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs after every outcome, so a failed task is dropped from the queue rather than
			// retried.
			finishTask();
		}
	}

	/**
	 * Sends the progress broadcasts as SmbFileOperateUtil does; a cancelled transfer removes its
	 * partial target, and so does a download that failed.
	 */
	class TransListener implements FTPDataTransferListener {
		private FTPClient client;
		private File local;
		private boolean isDownload;
		private long readNums = 0;
		/**
		 * Files over 1,000,000,000 bytes report progress in thousands of bytes; a
		 * 2,000,000,000-byte file ends at 2,000,000.
		 */
		private boolean inThousands;

		TransListener(FTPClient client, File local, FtpDownAndUpLoadInfo info) {
			this.client = client;
			this.local = local;
			this.isDownload = Constants.TYPE_DOWNLOAD.equals(info.getType());
			// 与进度条最大值的换算一致
			this.inThousands = info.getDownOrUploadFileSize() > 1000000000L;
		}

		@Override
		public void started() {
		}

		@Override
		public void transferred(int length) {
			// readNums is a running total, so each broadcast carries the bytes moved so far, not
			// the size of the last chunk.
			readNums += length;
			// 大文件按千字节计数，最后一个参数表示是否按字节计数
			SmbFileOperateUtil.sendBroadcast(context, "increaseProgress", (readNums / (inThousands ? 1000 : 1)) + "", !inThousands);
		}

		@Override
		public void completed() {
		}

		@Override
		public void aborted() {
			try {
				if (isDownload)
					local.delete();
				else
					client.deleteFile(local.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void failed() {
			// 下载中断时不留下不完整的文件, 与取消时一样
			if (isDownload)
				local.delete();
		}
	}
}
