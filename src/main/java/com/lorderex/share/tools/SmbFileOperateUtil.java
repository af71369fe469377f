/*
 * Static helpers for files on an SMB share through jcifs: download and upload with progress
 * broadcasts, delete, copy and paste, rename, new folder and a properties dialog. Both transfers
 * copy in 512 KiB chunks while the shared canTransfer flag stays true. Setting it false from
 * elsewhere stops the loop; the partial target is then deleted and the flag set back to true for
 * the next transfer. Copy only stores the source path in preferences under "copyPath", and a later
 * paste reads it back and copies the file into the target folder.
 */
package com.lorderex.share.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * 局域网文件传输操作类
 * 
 */
public class SmbFileOperateUtil {

	/**
	 * One Intent is created lazily and reused for every progress broadcast; each send overwrites
	 * its extras.
	 */
	private static Intent intent;
	/**
	 * volatile so a cancel written by another thread is seen by the running copy loop.
	 */
	public static volatile boolean canTransfer = true;

	/**
	 * 共享文件下载
	 * 
	 * @param context
	 * @param fromfile
	 * @return true only when the whole file arrived; false when it was cancelled or failed
	 */
	public static boolean downloadFile(Context context, SmbFile fromfile) {
		InputStream is = null;
		OutputStream os = null;
		File localFile = null;
		try {
			is = fromfile.getInputStream();
			// Built by plain concatenation, so Constants.workSpace must supply the separators
			// around the folder name.
			localFile = new File(Util.getSDCardPath()
					+ Constants.workSpace + fromfile.getName());
			os = new FileOutputStream(localFile);
			long readNums = 0;
			boolean inThousands = false;
			// Above 1,000,000,000 bytes progress is sent in units of 1000 bytes with isInBytes false.
			// For example, 1,500,000,000 bytes read is sent as "1500000".
			if (fromfile.length() > 1000000000L) {
				inThousands = true;
			}
			byte buf[] = new byte[524288];
			while (canTransfer) {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				os.write(buf, 0, numread);
				readNums += numread;
				// 大文件按千字节计数，最后一个参数表示是否按字节计数
				sendBroadcast(context, "increaseProgress", (readNums / (inThousands ? 1000
						: 1)) + "", !inThousands);
			}

			// The result is taken before the flag is reset, so a cancelled download still returns
			// false.
			boolean done = canTransfer;
			if (!canTransfer) {
				if (localFile.exists())
					localFile.delete();
				// Without this reset every later transfer would stop before its first read.
				canTransfer = true;
			}
			is.close();
			os.close();
			return done;
		} catch (Exception e2) {
			e2.printStackTrace();
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A download that broke off leaves no partial file behind, as a cancelled one does.
			if (os != null)
				localFile.delete();
		}
		return false;
	}

	public static void sendBroadcast(Context context, String key,
			String progress, boolean isInBytes) {
		if (null == intent)
			intent = new Intent(Constants.ON_PROGRESS_CHANGED);
		intent.putExtra(key, progress);
		// The "flag" extra tells the receiver whether the value under key counts bytes or
		// thousands of bytes.
		intent.putExtra("flag", isInBytes);
		context.sendBroadcast(intent);
	}

	/**
	 * 局域网文件上传
	 * 
	 * @param context
	 * @param fromfile
	 * @return true only when the whole file was written; false when it was cancelled or failed
	 */
	public static boolean uploadFile(Context context, File fromfile, SmbFile toFile) {
		OutputStream os = null;
		InputStream is = null;
		try {
			System.out.println("smbFile path : " + toFile.getPath()
					+ "to upload path : " + fromfile.getPath());
			// Any existing remote file of the same name is removed before writing.
			if (toFile.exists()) {
				deleteFile(toFile);
			}
			boolean inThousands = false;
			if (fromfile.length() > 1000000000) {
				inThousands = true;
			}
			os = toFile.getOutputStream();
			is = new FileInputStream(fromfile);
			byte buf[] = new byte[524288];
			long readNums = 0;

			while (canTransfer) {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				os.write(buf, 0, numread);
				readNums += numread;
				sendBroadcast(context, "increaseProgress", (readNums/(inThousands?1000:1)) + "", !inThousands);
			}
			boolean done = canTransfer;
			if (!canTransfer) {
				// A cancelled upload removes the partial file from the share.
				deleteFile(toFile);
				canTransfer = true;
			}
			is.close();
			os.close();
			return done;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return false;
	}

	public static void deleteFile(SmbFile file) {
		try {
			file.delete();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(SavePreferencesData savePreferencesData,
			SmbFile file) {
		// Nothing is transferred here; pasteFile does the copy later from this stored path.
		savePreferencesData.putStringData("copyPath", file.getPath());
	}

	public static int pasteFile(Context context,
			SavePreferencesData savePreferencesData, SmbFile toFile) {
		try {
			SmbFile fromFile = new SmbFile(
					savePreferencesData.getStringData("copyPath"));
			// The new path is toFile's path plus the source name, so toFile's path must already
			// end in "/".
			SmbFile newFile = new SmbFile(toFile.getPath() + fromFile.getName());
			fromFile.copyTo(newFile);
			// The stored path is cleared only after a successful copy, so a failed paste can be
			// tried again.
			savePreferencesData.deleteKey("copyPath");
		} catch (Exception e) {
			e.printStackTrace();
			// Returns a string resource id that the caller can show as the result message.
			return R.string.paste_failure;
		}
		return R.string.sure;

	}

	public static void renameFile(final Context context, final SmbFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rename);
		final EditText edit = new EditText(context);
		edit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		edit.setText(file.getName());
		builder.setView(edit);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (edit.getText() != null
								&& !"".equals(edit.getText().toString())) {
							try {
								String path = file.getPath();
								if (path.endsWith("/"))
									path = path.substring(0,
											path.lastIndexOf("/"));
								path = path.substring(0,
										path.lastIndexOf("/") + 1);
								SmbFile newSmbFile;
								if (file.isDirectory())
									newSmbFile = new SmbFile(path
											+ edit.getText().toString() + "/");
								else
									newSmbFile = new SmbFile(path
											+ edit.getText().toString());
								file.renameTo(newSmbFile);
								((DlnaActivity) context).changeSMBData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public static void newFolder(final Context context, final SmbFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.new_folder);
		final EditText edit = new EditText(context);
		edit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		builder.setView(edit);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (edit.getText() != null
								&& !"".equals(edit.getText().toString())) {
							try {
								// The new folder goes directly under file, whose path must end in
								// "/"; the trailing "/" marks the new path as a directory.
								SmbFile newFolder = new SmbFile(file.getPath()
										+ edit.getText().toString() + "/");
								newFolder.mkdir();
								((DlnaActivity) context).changeSMBData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public static void properties(final Context context, SmbFile file) {
		try {
			String type = "";
			if (file.isDirectory())
				type = context.getString(R.string.wjj);
			else
				type =  context.getString(R.string.file);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.property);
			TextView text = new TextView(context);
			text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			builder.setView(text);
			builder.create().show();
			// The text is filled in after show(); the TextView displays it once set.
			text.setText(context.getString(R.string.file_type) + type
							+ "\n " + context.getString(R.string.file_size)
							+ file.getContentLength()
							+ context.getString(R.string.bytes) + "\n "
							+ context.getString(R.string.last_modified_time)
							+ Util.formatDate(file.getLastModified()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
