/*
 * Exercises FTP browsing, download, upload, path picking, the long-press file operations, batch
 * delete, sync and transfer cancelling against a real FTP server whose root is Hosts.FTP_ROOT.
 * Every test starts DlnaActivity with version "2" and keeps it in the field a, which the helpers
 * read. Long-press operations go through menu and type, and each helper idles the main looper
 * after clicking so posted UI work has run. Transfers go through FTPUtil's queue, which waitQueue
 * drains before any assertion on files. Each test works in its own folder under upload/, recreated
 * by dir, so earlier runs leave nothing behind.
 */
package com.lorderex.share;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.FtpSelectUploadPathActivity;
import com.lorderex.share.activity.FtpUploadActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.activity.SelectFileActivity;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.ServerFile;
import com.lorderex.share.custom.dialog.FtpUpAndDownLoadDialog;
import com.lorderex.share.db.ServerFileDBUtil;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.Util;

import it.sauronsoftware.ftp4j.FTPFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10, 11 and 12's sync on an FTP router (version "2"), against the real vsftpd. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
	/**
	 * The activity under test, set by open or directly by a test. list, names, tap and menu all
	 * read it.
	 */
	private DlnaActivity a;

	/** A folder of the test's own inside upload/, which vsftpd may change, with files holding their names. */
	private static File dir(String name, String... files) throws Exception {
		File d = new File(Hosts.FTP_ROOT, "upload/" + name);
		// The folder is removed with an external rm -rf, so files left by an earlier run of the
		// same test cannot affect this one.
		new ProcessBuilder("rm", "-rf", d.getPath()).start().waitFor();
		d.mkdirs();
		// Made writable for all users, so the FTP server can change the folder and its files.
		d.setWritable(true, false);
		for (String f : files) {
			// Each file holds its own name, so after a rename or move its content shows which file
			// it was. This also gives b.txt its 5-byte size.
			Files.write(new File(d, f).toPath(), f.getBytes());
			new File(d, f).setWritable(true, false);
		}
		return d;
	}

	/** Folder button, then taps down the given folders. */
	private void open(String... path) throws Exception {
		// Version "2" makes the activity log in over FTP, which the folder button relies on.
		a = Hosts.startDlna("2", null);
		a.findViewById(R.id.folder).performClick();
		for (String p : path)
			tap(p);
	}

	private ListView list() {
		return a.findViewById(R.id.contents_listview);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++)
			names.add(((FTPFile) list().getItemAtPosition(i)).getName());
		return names;
	}

	/**
	 * The index is looked up again on every tap, because the list reloads after each folder
	 * change.
	 */
	private void tap(String name) {
		int i = names().indexOf(name);
		list().performItemClick(null, i, i);
	}

	private View row(ListView l, int i) {
		// Idles first so layout has run. Child views exist only for visible rows, hence the offset
		// by the first visible position.
		idle();
		return l.getChildAt(i - l.getFirstVisiblePosition());
	}

	/** Long press on a row, then the menu entry. */
	private void menu(String name, int entry) {
		int i = names().indexOf(name);
		// The long-press listener gets the real row view, then the operations dialog's list
		// receives the entry click.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(list(), i), i, i);
		ListView ops = ShadowDialog.getLatestDialog().findViewById(R.id.operate_list);
		ops.performItemClick(null, entry, entry);
		idle();
	}

	private void type(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		// Runs everything queued on the main looper, such as list reloads posted after a server
		// reply.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Until the queue is done and the progress dialog has closed itself. */
	private static void waitQueue() {
		// The latest dialog must be the transfer progress dialog, which proves a transfer was
		// actually queued.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof FtpUpAndDownLoadDialog);
		// Done means both conditions hold: the queue is empty and the dialog has dismissed itself.
		// The wait allows up to 15 seconds.
		Hosts.waitUntil(() -> FTPUtil.getInstance().getmQueue().isEmpty() && !d.isShowing(), 15000);
	}

	private static File local(String name) {
		// Downloads are stored under Constants.workSpace on the SD card, and sync compares those
		// copies with the server.
		return new File(Util.getSDCardPath() + Constants.workSpace + name);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void browseRootIntoAFolderAndBackToTheCategories() throws Exception {
		open();
		// The root listing shows folders and files together, and back_up steps up one folder and
		// then out to the categories.
		assertEquals(asList("docs", "upload", "welcome.txt"), names());
		tap("docs");
		assertEquals(asList("manual.txt"), names());
		a.findViewById(R.id.back_up).performClick();
		assertEquals(asList("docs", "upload", "welcome.txt"), names());
		a.findViewById(R.id.back_up).performClick();
		assertNotNull(a.findViewById(R.id.folder));
	}

	@Test
	public void longPressDownloadSavesTheFileAndItsRecord() throws Exception {
		open();
		// Entry 6 on a file queues its download, as the waitQueue and content check that follow
		// show.
		menu("welcome.txt", 6);
		waitQueue();
		File server = new File(Hosts.FTP_ROOT, "welcome.txt");
		assertEquals(read(server), read(local("welcome.txt")));
		ServerFile rec = new ServerFileDBUtil(a).queryByLocalPath(local("welcome.txt").getAbsolutePath()).get(0);
		// The stored record's server path plus the file name must lead back to the same file under
		// FTP_ROOT.
		assertEquals(server, new File(Hosts.FTP_ROOT, rec.getServerPath() + "welcome.txt"));
	}

	@Test
	public void uploadSendsTheCheckedFilesToTheTypedFolder() throws Exception {
		// The folder starts empty, so after the upload it holds exactly the files that were sent.
		File d = dir("ftptest-up");
		a = Hosts.startDlna("2", null);
		File pick = new File(Util.getSDCardPath(), "pick");
		pick.mkdirs();
		for (String f : new String[] { "one.txt", "three.txt", "two.txt" })
			Files.write(new File(pick, f).toPath(), (f + " local").getBytes());
		a.findViewById(R.id.backup).performClick();
		a.findViewById(R.id.select_file).performClick();
		// The file picker is built from the intent that the select_file button started.
		SelectFileActivity sel = Robolectric.buildActivity(SelectFileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView files = sel.findViewById(R.id.file_list);
		for (int i = 0; i < files.getCount(); i++)
			if (pick.equals(files.getItemAtPosition(i)))
				files.performItemClick(null, i, i);
		// Rows 0 and 2 are checked, and the upload result shows these are one.txt and two.txt;
		// three.txt is left out.
		row(files, 0).findViewById(R.id.checkFile).performClick();
		row(files, 2).findViewById(R.id.checkFile).performClick();
		sel.findViewById(R.id.continue_next).performClick();
		Intent next = shadowOf(sel).getNextStartedActivity();
		FtpUploadActivity up = Robolectric.buildActivity(FtpUploadActivity.class, next).setup().get();
		up.findViewById(R.id.upload).performClick();
		// The first upload click has no path typed yet, so it only shows the path_error toast.
		assertEquals(up.getString(R.string.path_error), ShadowToast.getTextOfLatestToast());
		((EditText) up.findViewById(R.id.upload_path)).setText("/upload/ftptest-up");
		up.findViewById(R.id.upload).performClick();
		waitQueue();
		assertEquals(asList("one.txt", "two.txt"), asList(d.list()).stream().sorted().toList());
		assertEquals("two.txt local", read(new File(d, "two.txt")));
		// After queueing the upload, the upload screen finishes itself.
		assertTrue(up.isFinishing());
	}

	@Test
	public void pickerBrowsesFoldersOnlyAndHandsBackThePathToTheUploadScreen() throws Exception {
		dir("ftptest-pick");
		a = Hosts.startDlna("2", null);
		// An empty "list" extra is enough here, because only the path picker is tested.
		Intent i = new Intent().putStringArrayListExtra("list", new ArrayList<String>());
		FtpUploadActivity up = Robolectric.buildActivity(FtpUploadActivity.class, i).setup().get();
		up.findViewById(R.id.change_uploadpath).performClick();
		Intent pick = shadowOf(up).getNextStartedActivity();
		FtpSelectUploadPathActivity sel = Robolectric.buildActivity(FtpSelectUploadPathActivity.class, pick).setup().get();
		ListView l = sel.findViewById(R.id.file_list);
		// The picker lists only folders. At the root that leaves two entries, while the file
		// welcome.txt is left out.
		assertEquals(2, l.getCount());
		for (String name : new String[] { "upload", "ftptest-pick" })
			for (int n = 0; n < l.getCount(); n++)
				if (name.equals(((FTPFile) l.getItemAtPosition(n)).getName()))
					l.performItemClick(null, n, n);
		// ftptest-pick has no subfolders, so after tapping upload and then it the list is empty.
		assertEquals(0, l.getCount());
		sel.findViewById(R.id.continue_next).performClick();
		// Hands the picker's result to the upload screen by hand, as the system would when the
		// picker closes.
		shadowOf(up).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals("/upload/ftptest-pick", ((EditText) up.findViewById(R.id.upload_path)).getText().toString());
	}

	@Test
	public void menuRenamesMakesAFolderCutsPastesShowsPropertiesAndDeletes() throws Exception {
		File d = dir("ftptest-ops", "a.txt", "b.txt");
		open("upload", "ftptest-ops");
		// a.txt is renamed to c.txt and a folder named sub is made, giving the three names checked
		// below.
		menu("a.txt", 1);
		type("c.txt");
		menu("c.txt", 2);
		type("sub");
		assertEquals(asList("b.txt", "c.txt", "sub"), names());
		menu("c.txt", 3);
		menu("sub", 6);
		// c.txt is cut and then pasted into sub, and its content "a.txt" shows it is the renamed
		// file.
		assertEquals("a.txt", read(new File(d, "sub/c.txt")));
		tap("sub");
		menu("c.txt", 3);
		a.findViewById(R.id.back_up).performClick();
		// c.txt is cut inside sub and then pasted from the parent folder, and it lands back in the
		// test folder.
		menu("sub", 4);
		assertEquals("a.txt", read(new File(d, "c.txt")));
		menu("b.txt", 5);
		// b.txt holds its own 5-character name, so its properties must show a size of 5 bytes.
		assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().contains("5" + a.getString(R.string.bytes)));
		menu("b.txt", 0);
		assertEquals(asList("c.txt", "sub"), names());
		// The delete must take the file off the server as well as out of the list.
		assertFalse(new File(d, "b.txt").exists());
	}

	@Test
	public void deleteButtonRemovesTheCheckedFiles() throws Exception {
		File d = dir("ftptest-batch", "x.txt", "y.txt", "z.txt");
		open("upload", "ftptest-batch");
		// Rows 0 and 2 are x.txt and z.txt. With files checked, the sync button deletes them
		// instead of syncing.
		row(list(), 0).findViewById(R.id.checkFile).performClick();
		row(list(), 2).findViewById(R.id.checkFile).performClick();
		a.findViewById(R.id.sync).performClick();
		assertEquals(asList("y.txt"), names());
		assertEquals(asList("y.txt"), asList(d.list()));
	}

	@Test
	public void syncUploadsOnlyTheDownloadEditedSinceItsFetch() throws Exception {
		File d = dir("ftptest-sync", "e.txt", "u.txt");
		open("upload", "ftptest-sync");
		menu("e.txt", 6);
		menu("u.txt", 6);
		waitQueue();
		// The local edit must come after the recorded fetch, so the 20 ms pause keeps the edit
		// time later than the download.
		Thread.sleep(20); // the edit comes a moment after the fetch
		Files.write(local("e.txt").toPath(), "edited".getBytes());
		Files.write(new File(d, "u.txt").toPath(), "changed on server".getBytes());
		// Backs up to the category screen, because the sync button used here belongs to the
		// download category.
		while (a.findViewById(R.id.folder) == null)
			a.findViewById(R.id.back_up).performClick();
		a.findViewById(R.id.download).performClick();
		a.findViewById(R.id.sync).performClick();
		waitQueue();
		assertEquals("edited", read(new File(d, "e.txt")));
		// Only the locally edited e.txt is uploaded. u.txt was untouched locally, so the server's
		// change survives.
		assertEquals("changed on server", read(new File(d, "u.txt")));
		// the upload renewed the record: a second Sync sends nothing
		Files.write(new File(d, "e.txt").toPath(), "changed again".getBytes());
		a.findViewById(R.id.sync).performClick();
		waitQueue();
		assertEquals("changed again", read(new File(d, "e.txt")));
	}

	@Test
	public void progressRowDeleteCancelsWaitingAndRunningTransfers() throws Exception {
		dir("ftptest-cancel", "c1.txt", "c2.txt");
		open("upload", "ftptest-cancel");
		// Deletion runs from the last row to the first, so row 0 keeps its position while row 1 is
		// removed.
		File c1 = local("c1.txt");
		// a pipe stands in for a slow disk: the running download waits until it is read
		new ProcessBuilder("mkfifo", c1.getPath()).start().waitFor();
		menu("c1.txt", 6);
		menu("c2.txt", 6);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.upanddownload_list);
		for (int i = 1; i >= 0; i--) {
			rows.performItemClick(null, i, i);
			row(rows, i).findViewById(R.id.delete).performClick();
		}
		// Draining the pipe lets the blocked download move on and see that it was cancelled. A
		// daemon thread cannot keep the test JVM alive.
		Thread reader = new Thread(() -> {
			try (FileInputStream in = new FileInputStream(c1)) {
				while (in.read() != -1);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitQueue();
		// The cancelled downloads must leave no local file and no stored record.
		assertFalse(c1.exists());
		assertFalse(local("c2.txt").exists());
		assertTrue(new ServerFileDBUtil(a).queryByLocalPath(null).isEmpty());
	}
}
