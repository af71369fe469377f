/*
 * Runs the SMB side of the app end to end against a real share on disk under Hosts.SMB_PUBLIC:
 * browsing, downloads and uploads, the long-press file menu, batch delete and sync. Each test
 * starts the contents screen with Hosts.startDlna, drives it with helpers that click views, tap
 * rows by name, open the long-press menu and answer its dialogs, then checks the result on disk
 * both in the share and on the SD card. The helpers idle the main looper after each step so lists
 * are read in their refreshed state. Files a test creates or expects are recorded in made and
 * deleted after it.
 */
package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.activity.SelectFileActivity;
import com.lorderex.share.activity.SelectUploadPathActivity;
import com.lorderex.share.activity.UploadActivity;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.base.ServerFile;
import com.lorderex.share.custom.dialog.UpAndDownLoadDialog;
import com.lorderex.share.db.ServerFileDBUtil;
import com.lorderex.share.tools.SMBUtil;
import com.lorderex.share.tools.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbFile;

/** Jobs 8, 9 and 12's sync on an SMB router, against the real Samba share Public. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
	private DlnaActivity app;
	/**
	 * clean() deletes these newest first, so a file inside a recorded folder goes before the
	 * folder.
	 */
	private final List<File> made = new ArrayList<>();

	@After
	public void clean() {
		for (int i = made.size() - 1; i >= 0; i--)
			made.get(i).delete();
	}

	/** A file of the test's own; in the share Samba (admin) may change it. */
	private File file(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		// false means not owner only: writable by every account, so the server's account can
		// rename or delete it.
		f.setWritable(true, false);
		made.add(f);
		return f;
	}

	/**
	 * Only records the path for cleanup and writes nothing, so it also serves for files the app is
	 * expected to create.
	 */
	private File share(String path) {
		File f = new File(Hosts.SMB_PUBLIC, path);
		made.add(f);
		return f;
	}

	private static String read(File f) throws Exception {
		// Decoded with the default charset, the same one getBytes used in file().
		return new String(Files.readAllBytes(f.toPath()));
	}

	private ListView list() {
		return app.findViewById(R.id.contents_listview);
	}

	private List<String> names(ListView l) {
		// Runs pending main-thread work first, so a list the app just refreshed is read in its new
		// state.
		Hosts.settle(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++) {
			Object o = l.getItemAtPosition(i);
			// Rows hold local File or jcifs SmbFile items; SmbFile names of folders end in a
			// slash, hence names such as "Public/".
			names.add(o instanceof File ? ((File) o).getName() : ((jcifs.smb.SmbFile) o).getName());
		}
		return names;
	}

	private int row(ListView l, String name) {
		// -1 when no row has that name.
		return names(l).indexOf(name);
	}

	private void click(int id) {
		app.findViewById(id).performClick();
		Hosts.settle(0);
	}

	private void tap(ListView l, String... folders) {
		for (String name : folders) {
			int p = row(l, name);
			// Passes no row view, only the position, which is given as the id too.
			l.performItemClick(null, p, p);
		}
	}

	private void browse(String... folders) {
		click(R.id.folder);
		tap(list(), folders);
	}

	private void check(ListView l, String name) {
		int p = row(l, name);
		// getChildAt counts from the first visible row, so the row must be on screen.
		l.getChildAt(p - l.getFirstVisiblePosition()).findViewById(R.id.checkFile).performClick();
	}

	/** Row name is drawn again in the row view of other (unchecked), as a scrolled list reuses it, and unchecked there. */
	private void uncheckInReusedRow(ListView l, String name, String other) {
		View reused = l.getChildAt(row(l, other) - l.getFirstVisiblePosition());
		// getView with the other row's view as convertView rebinds it to name's row, as a scrolled
		// list does, and the click goes to that rebound checkbox.
		l.getAdapter().getView(row(l, name), reused, l).findViewById(R.id.checkFile).performClick();
	}

	/** Long press on a row, then the menu entry (delete, rename, new folder, copy, paste, properties, download). */
	private void menu(String name, int entry) {
		int p = row(list(), name);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, p, p);
		// The long press shows a dialog whose operate_list holds the entries; entry is the
		// position, e.g. 6 for download.
		ListView ops = ShadowDialog.getLatestDialog().findViewById(R.id.operate_list);
		ops.performItemClick(null, entry, entry);
	}

	/** Types text into the latest input dialog and confirms it. */
	private void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Hosts.settle(0);
	}

	private File download(String name) {
		menu(name, 6);
		// The transfer is taken as done when the SMB queue is empty; the path is the SD card root,
		// the app's download folder and the name.
		Hosts.waitUntil(() -> SMBUtil.getInstance().getmQueue().isEmpty(), 15000);
		return new File(Util.getSDCardPath() + "/iTravelShare/download/" + name);
	}

	@Test
	public void foldersListSharesWithoutDollarNamesAndBackLeavesAtTheRoot() throws Exception {
		app = Hosts.startDlna("1", null);
		click(R.id.folder);
		assertEquals(Arrays.asList("Public/"), names(list()));
		tap(list(), "Public/");
		assertEquals(Arrays.asList("SD_Disk/", "USB_Disk/"), names(list()));
		tap(list(), "SD_Disk/");
		assertTrue(names(list()).containsAll(Arrays.asList("docs/", "hello.txt", "upload/")));
		click(R.id.back_up);
		click(R.id.back_up);
		assertEquals(Arrays.asList("Public/"), names(list()));
		// A back press at the root leaves the folder view; finding the folder button again shows
		// the start screen is back.
		click(R.id.back_up);
		assertNotNull(app.findViewById(R.id.folder));
	}

	@Test
	public void downloadFromTheMenuShowsProgressAndRecordsTheFile() throws Exception {
		file(new File(Hosts.SMB_PUBLIC, "SD_Disk"), "smbtest-down.txt", "downloaded bytes");
		app = Hosts.startDlna("1", null);
		browse("Public/", "SD_Disk/");
		File local = download("smbtest-down.txt");
		// Taken right after the download starts, so it is the progress dialog the transfer opened.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof UpAndDownLoadDialog);
		assertEquals("downloaded bytes", read(local));
		List<ServerFile> rows = new ServerFileDBUtil(app).queryByLocalPath(local.getAbsolutePath());
		assertEquals(1, rows.size());
		assertEquals("smb://127.0.0.1/Public/SD_Disk/", rows.get(0).getServerPath()); // no account in it
		Hosts.settle(0);
		// After one more idle the finished transfer has closed its dialog.
		assertFalse(progress.isShowing());

		// tasks queued and started back to back, as sync queues its uploads: all of them run
		List<DownAndUpLoadInfo> tasks = new ArrayList<>();
		for (String name : new String[] { "smbtest-down2.txt", "smbtest-down3.txt", "smbtest-down4.txt", "smbtest-down5.txt" }) {
			file(new File(Hosts.SMB_PUBLIC, "SD_Disk"), name, name);
			// Each task's source is the server path recorded above plus the name; 17 and the null
			// are passed as they stand.
			tasks.add(new DownAndUpLoadInfo(Constants.TYPE_DOWNLOAD, new SmbFile(rows.get(0).getServerPath() + name), null, 17, name));
		}
		for (DownAndUpLoadInfo task : tasks) {
			SMBUtil.getInstance().addTask(task);
			SMBUtil.getInstance().startTask();
		}
		Hosts.waitUntil(() -> SMBUtil.getInstance().getmQueue().isEmpty(), 15000);
		for (DownAndUpLoadInfo task : tasks)
			assertEquals(task.getDownOrUploadFileName(), read(new File(local.getParent(), task.getDownOrUploadFileName())));

		// the file is gone from the share when the download starts: nothing is recorded
		File gone = file(new File(Hosts.SMB_PUBLIC, "SD_Disk"), "smbtest-gone.txt", "gone");
		// Leaving and reentering SD_Disk reloads the listing so the new file has a row.
		click(R.id.back_up);
		tap(list(), "SD_Disk/");
		// Deleted after it is listed but before the download, so the row exists while the server
		// file does not.
		gone.delete();
		File none = download("smbtest-gone.txt");
		assertTrue(new ServerFileDBUtil(app).queryByLocalPath(none.getAbsolutePath()).isEmpty());
	}

	/**
	 * Upload screen -> select_file -> the named files at the SD card's root checked (and dropped, if
	 * any, checked and unchecked in a reused row) -> continue_next.
	 */
	private UploadActivity uploadScreen(String dropped, String... names) {
		click(R.id.backup);
		click(R.id.select_file);
		// The select_file click asks to start SelectFileActivity, which is built by hand from that
		// intent.
		SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView files = select.findViewById(R.id.file_list);
		for (String name : names)
			check(files, name);
		if (dropped != null) {
			check(files, dropped);
			// The iTravelShare row's view is the one reused.
			uncheckInReusedRow(files, dropped, "iTravelShare");
		}
		select.findViewById(R.id.continue_next).performClick();
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
		Hosts.settle(0);
		return upload;
	}

	private void upload(UploadActivity upload) {
		upload.findViewById(R.id.upload).performClick();
		// The upload screen finishes itself when done, so isFinishing marks the end.
		Hosts.waitUntil(upload::isFinishing, 15000);
	}

	@Test
	public void uploadSendsTheCheckedFilesToTheDefaultPath() throws Exception {
		app = Hosts.startDlna("1", null);
		File sd = new File(Util.getSDCardPath());
		file(sd, "smbtest-up1.txt", "one");
		file(sd, "smbtest-up2.txt", "two");
		file(sd, "smbtest-up3.txt", "three");
		// Expected targets in the default upload folder, recorded only for cleanup.
		File up1 = share("SD_Disk/upload/smbtest-up1.txt"), up2 = share("SD_Disk/upload/smbtest-up2.txt");
		upload(uploadScreen("smbtest-up3.txt", "smbtest-up1.txt", "smbtest-up2.txt"));
		assertEquals("one", read(up1));
		assertEquals("two", read(up2));
		assertFalse(share("SD_Disk/upload/smbtest-up3.txt").exists());
	}

	@Test
	public void uploadGoesToTheFolderPickedInSelectUploadPath() throws Exception {
		app = Hosts.startDlna("1", null);
		file(new File(Util.getSDCardPath()), "smbtest-pick.txt", "picked");
		File target = share("USB_Disk/smbtest-pick.txt");
		UploadActivity upload = uploadScreen(null, "smbtest-pick.txt");
		upload.findViewById(R.id.change_uploadpath).performClick();
		// Started for result, so the same intent builds the picker and is passed back with its
		// result.
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		SelectUploadPathActivity path = Robolectric.buildActivity(SelectUploadPathActivity.class, pick).setup().get();
		tap(path.findViewById(R.id.file_list), "Public/", "USB_Disk/");
		path.findViewById(R.id.continue_next).performClick();
		// Delivers the picker's result code and intent to the upload screen as the system would.
		shadowOf(upload).receiveResult(pick, shadowOf(path).getResultCode(), shadowOf(path).getResultIntent());
		upload(upload);
		assertEquals("picked", read(target));
	}

	@Test
	public void aProgressRowsDeleteButtonCancelsTheRunningDownload() throws Exception {
		try (RandomAccessFile big = new RandomAccessFile(share("SD_Disk/smbtest-big.bin"), "rw")) {
			// 900L << 20 is 943718400 bytes (900 MiB), set by length without writing, so the
			// transfer is still running when it is cancelled.
			big.setLength(900L << 20);
		}
		app = Hosts.startDlna("1", null);
		browse("Public/", "SD_Disk/");
		menu("smbtest-big.bin", 6);
		File local = new File(Util.getSDCardPath() + "/iTravelShare/download/smbtest-big.bin");
		// Waits for the first bytes, so the cancel hits a transfer in progress.
		Hosts.waitUntil(() -> local.length() > 0, 15000);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.upanddownload_list);
		// The first progress row is clicked before its delete button is clicked.
		rows.performItemClick(null, 0, 0);
		Hosts.settle(0);
		rows.getChildAt(0).findViewById(R.id.delete).performClick();
		Hosts.waitUntil(() -> SMBUtil.getInstance().getmQueue().isEmpty(), 15000);
		assertFalse(local.exists());
		assertTrue(new ServerFileDBUtil(app).queryByLocalPath(local.getAbsolutePath()).isEmpty());

		// the delete button of a row whose transfer just finished stops nothing and returns
		Thread late = new Thread(() -> SMBUtil.getInstance().next(0));
		late.start();
		late.join(5000);
		// A thread still alive after 5 s means next(0) blocked.
		assertFalse(late.isAlive());
		// and the next transfer runs whole
		file(new File(Hosts.SMB_PUBLIC, "SD_Disk"), "smbtest-after.txt", "after");
		click(R.id.back_up);
		tap(list(), "SD_Disk/");
		assertEquals("after", read(download("smbtest-after.txt")));
	}

	@Test
	public void menuRenamesMakesAFolderCopiesPastesAndDeletes() throws Exception {
		File sd = new File(Hosts.SMB_PUBLIC, "SD_Disk");
		File old = file(sd, "smbtest-menu.txt", "menu"), renamed = share("SD_Disk/smbtest-renamed.txt");
		File dir = share("SD_Disk/smbtest-dir"), copy = share("USB_Disk/smbtest-renamed.txt");
		app = Hosts.startDlna("1", null);
		browse("Public/", "SD_Disk/");
		// nothing copied yet: the paste fails and says so
		menu("smbtest-menu.txt", 4);
		Hosts.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
		assertEquals(app.getString(R.string.paste_failure), ShadowToast.getTextOfLatestToast());

		// Entry 1 renames; answer types the new name into the input dialog and confirms it.
		menu("smbtest-menu.txt", 1);
		answer("smbtest-renamed.txt");
		assertFalse(old.exists());
		assertEquals("menu", read(renamed));
		assertTrue(row(list(), "smbtest-renamed.txt") >= 0);
		menu("smbtest-renamed.txt", 5);
		String props = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
		// "menu" is 4 bytes, the size the properties text must show.
		assertTrue(props, props.contains("File") && props.contains("4 bytes"));

		// Entry 2 makes a new folder in the current folder, here from a file's row.
		menu("smbtest-renamed.txt", 2);
		answer("smbtest-dir");
		assertTrue(dir.isDirectory());
		// Folder rows are named with a trailing slash.
		menu("smbtest-dir/", 0);
		assertFalse(dir.exists());
		assertEquals(-1, row(list(), "smbtest-dir/"));

		// Copy here, then paste from a row in USB_Disk, which puts the copy into that folder.
		menu("smbtest-renamed.txt", 3);
		click(R.id.back_up);
		tap(list(), "USB_Disk/");
		menu("song.mp3", 4);
		Hosts.waitUntil(() -> row(list(), "smbtest-renamed.txt") >= 0, 15000);
		assertEquals("menu", read(copy));
		menu("smbtest-renamed.txt", 0);
		assertFalse(copy.exists());
		assertEquals(-1, row(list(), "smbtest-renamed.txt"));
		// Deleting the copy leaves the original in SD_Disk.
		assertTrue(renamed.exists());
	}

	@Test
	public void deleteButtonRemovesTheCheckedFiles() throws Exception {
		File usb = new File(Hosts.SMB_PUBLIC, "USB_Disk");
		File a = file(usb, "smbtest-batch1.txt", "a"), b = file(usb, "smbtest-batch2.txt", "b");
		app = Hosts.startDlna("1", null);
		browse("Public/", "USB_Disk/");
		check(list(), "smbtest-batch1.txt");
		check(list(), "smbtest-batch2.txt");
		// batch1 ends unchecked through a reused row, so only batch2 is deleted.
		uncheckInReusedRow(list(), "smbtest-batch1.txt", "song.mp3");
		click(R.id.sync);
		assertTrue(a.exists());
		assertFalse(b.exists());
		assertTrue(new File(usb, "song.mp3").exists());
		assertEquals(Arrays.asList("smbtest-batch1.txt", "song.mp3", "upload/"), names(list()));
	}

	@Test
	public void syncUploadsADownloadEditedSinceItsFetchAndSkipsAnUntouchedOne() throws Exception {
		File sd = new File(Hosts.SMB_PUBLIC, "SD_Disk");
		File edited = file(sd, "smbtest-sync1.txt", "old one"), kept = file(sd, "smbtest-sync2.txt", "old two");
		app = Hosts.startDlna("1", null);
		browse("Public/", "SD_Disk/");
		File fetched = download("smbtest-sync1.txt");
		download("smbtest-sync2.txt");
		Thread.sleep(20); // the edit comes a moment after the fetch
		// The local copy of sync1 changes after its fetch while only the server's copy of sync2
		// changes; sync must upload the first and keep the second's server edit.
		Files.write(fetched.toPath(), "new one".getBytes());
		Files.write(kept.toPath(), "server two".getBytes());
		// Backs up until the start screen's download button shows again.
		while (app.findViewById(R.id.download) == null)
			click(R.id.back_up);
		click(R.id.download);
		click(R.id.sync);
		// Sync's uploads go through the same queue, so an empty queue means they are done.
		Hosts.waitUntil(() -> SMBUtil.getInstance().getmQueue().isEmpty(), 15000);
		assertEquals("new one", read(edited));
		assertEquals("server two", read(kept));
	}
}
