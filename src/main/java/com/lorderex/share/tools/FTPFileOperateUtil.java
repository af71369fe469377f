/*
 * Carries out FTP file actions for DlnaActivity's list: delete, rename, new folder, cut and paste
 * by path, and a property dialog. Rename and new folder ask for a name in a shared dialog helper.
 * When the user confirms, the action runs on the given client and the activity's FTP list is
 * reloaded, so both need a DlnaActivity as their context. Cut and paste share state only through
 * the "cutPath" preference, which stays set until a paste succeeds.
 */
package com.lorderex.share.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

/**
 * FTP 文件操作类。Paths are absolute, built from DlnaActivity's current path, because the client
 * passed in may stand in another directory than the one the list shows.
 */
public class FTPFileOperateUtil {

	/**
	 * Client exceptions are not caught here; they reach the caller.
	 */
	public static void removeFTPFile(FTPClient client, String path, boolean isDir)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		// A folder must be empty to be removed.
		if (isDir)
			client.deleteDirectory(path);
		else
			client.deleteFile(path);
	}

	public static void renameFTPFile(final Context context, final FTPClient client, final FTPFile ftpFile) {
		// The dialog is prefilled with the current name, so the user edits rather than retypes it.
		showNameDialog(context, R.string.rename, ftpFile.getName(), new NameAction() {
			public void run(String name) throws Exception {
				String dir = ((DlnaActivity) context).getCurrentAbsolutePath() + "/";
				// Both paths share one directory, so this renames without moving. Example: with
				// current path "/pub", renaming "a.txt" to "b.txt" calls rename("/pub/a.txt",
				// "/pub/b.txt").
				client.rename(dir + ftpFile.getName(), dir + name);
			}
		});
	}

	public static void newFTPFileDirectory(final Context context, final FTPClient client) {
		showNameDialog(context, R.string.new_folder, "", new NameAction() {
			public void run(String name) throws Exception {
				// 新文件夹建在当前显示的文件夹里
				client.createDirectory(((DlnaActivity) context).getCurrentAbsolutePath() + "/" + name);
			}
		});
	}

	/**
	 * Lets the dialog helper run an action that may throw anything; the helper catches and logs
	 * it.
	 */
	interface NameAction {
		void run(String name) throws Exception;
	}

	/**
	 * 输入名字的对话框：确定时名字不为空则执行 action，再刷新列表
	 */
	private static void showNameDialog(final Context context, int title, String name, final NameAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		final EditText edit = new EditText(context);
		edit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		edit.setText(name);
		builder.setView(edit);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty name does nothing; the dialog just closes.
						if (edit.getText() != null
								&& !"".equals(edit.getText().toString())) {
							try {
								// The list is reloaded only after the action succeeds; a failed
								// action is logged and the list is left unchanged.
								action.run(edit.getText().toString());
								((DlnaActivity) context).changeFtpData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	public static void cutFTPFile(SavePreferencesData savePreferencesData, String path) {
		// Cut only stores the source path; pasteFTPFile moves it.
		savePreferencesData.putStringData("cutPath", path);
	}

	/**
	 * Moves the cut path into targetDir. The key is removed only after a successful move, so a
	 * failed paste can be retried.
	 */
	public static void pasteFTPFile(SavePreferencesData savePreferencesData, FTPClient client, String targetDir)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		// Example: with cutPath "/pub/a.txt" and targetDir "/home", the name after the last "/" is
		// kept, giving rename("/pub/a.txt", "/home/a.txt").
		String cutPath = savePreferencesData.getStringData("cutPath");
		// A rename across directories does the move on the server, so no file data passes through
		// the app.
		client.rename(cutPath, targetDir + "/" + cutPath.substring(cutPath.lastIndexOf("/") + 1));
		savePreferencesData.deleteKey("cutPath");
	}

	public static void showFTPFileProperty(Context context, FTPFile ftpFile) {
		String type = "";
		// Anything not reported as a directory, links included, is labelled a file.
		if (ftpFile.getType() == FTPFile.TYPE_DIRECTORY)
			type = context.getString(R.string.wjj);
		else
			type = context.getString(R.string.file);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.property);
		TextView text = new TextView(context);
		text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		builder.setView(text);
		// The text is filled after show(); the view is already in the dialog, so the text appears
		// in place.
		builder.create().show();
		// The size is the byte count reported by the listing, and the time is formatted by
		// Util.formatDate as yyyy-MM-dd HH:mm:ss.
		text.setText(context.getString(R.string.file_type) + type
				+ "\n " + context.getString(R.string.file_size)
				+ ftpFile.getSize()
				+ context.getString(R.string.bytes) + "\n "
				+ context.getString(R.string.last_modified_time)
				+ Util.formatDate(ftpFile.getModifiedDate()));
	}
}
