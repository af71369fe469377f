/*
 * Drives DlnaActivity's category screens against the media files kept in MEDIA. A test starts the
 * activity with Hosts.startDlna, clicks a category button, and reads the resulting AdapterView
 * through list and names. pullFooter triggers paging by scrolling to the end and faking an upward
 * drag. Hosts.waitUntil polls for results that arrive off the main thread. Downloads and cached
 * files land under the path from Util.getSDCardPath and are checked through sd. Tests that add
 * media files delete them in finally blocks, so later tests see the original listing.
 */
package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanrefen.airmboiutils.base.DlnaItem;
import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.ImageShowActivity;
import com.lorderex.share.activity.MusicPlayerActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.tools.BitmapCache;
import com.lorderex.share.tools.DownloadUtil;
import com.lorderex.share.tools.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Jobs 4, 5, 6: DLNA categories, the photo grid and opening items. */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
	/**
	 * Files written here show up in the DLNA listings, as the refresh and paging tests prove by
	 * adding files and seeing new rows.
	 */
	static final File MEDIA = new File(Hosts.DIR, "media");

	/**
	 * Looks the view up by id and casts it, so list and grid screens can share the same helpers.
	 */
	private static AdapterView<?> list(DlnaActivity a, int id) {
		return (AdapterView<?>) a.findViewById(id);
	}

	/**
	 * Collects the file names of every adapter item in adapter order, including items scrolled off
	 * screen, because it reads the adapter rather than child views.
	 */
	private static List<String> names(AdapterView<?> v) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < v.getCount(); i++)
			names.add(((DlnaItem) v.getItemAtPosition(i)).getFileName());
		return names;
	}

	/** Scrolls to the end, then drags a finger up over the pull view, as a user pulls the footer. */
	private static void pullFooter(DlnaActivity a, int pullId, AdapterView<?> v) {
		// The pull view only reacts at the bottom of the list, so the last item is selected before
		// the drag.
		v.setSelection(v.getCount() - 1);
		Hosts.settle(300);
		View pull = a.findViewById(pullId);
		// All three events share the same down time t. The move and up events come 50 and 100 ms
		// later, at the same x and 200 pixels higher, which reads as an upward pull.
		long t = SystemClock.uptimeMillis();
		int x = pull.getWidth() / 2, y = pull.getHeight() / 2;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
	}

	/**
	 * Builds a fresh row through the adapter with no recycled view, so the overlay's visibility
	 * reflects the adapter's selection state rather than a stale on-screen view.
	 */
	private static int overlay(AdapterView<?> grid, int position) {
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.overlay).getVisibility();
	}

	/**
	 * The path is appended as text, so callers pass it with a leading slash.
	 */
	private static File sd(String path) {
		return new File(Util.getSDCardPath() + path);
	}

	@Test
	public void categoryListsPageZeroAndFooterPullAddsPageOne() throws Exception {
		// Tracks the files this test creates, so the finally block can remove them even when an
		// assertion fails.
		List<File> extra = new ArrayList<File>();
		try {
			// 58 documents of this test's own, so the documents fill page 0 and spill onto page 1
			for (int i = 10; i < 68; i++) {
				File f = new File(MEDIA, "page" + i + ".txt");
				Files.write(f.toPath(), "x".getBytes());
				extra.add(f);
			}
			DlnaActivity a = Hosts.startDlna("1", null);
			a.findViewById(R.id.text).performClick();
			AdapterView<?> rows = list(a, R.id.contents_listview);
			// The 58 added files plus big.pdf, small.pdf and doc1.txt make 61 documents. Page 0
			// holds 60 of them, so exactly one is left for page 1.
			assertEquals(60, rows.getCount());
			assertEquals("big.pdf", names(rows).get(0));
			// small.pdf is that leftover document, which is why it is absent before the pull and
			// sits at index 60 after it.
			assertFalse(names(rows).contains("small.pdf"));
			pullFooter(a, R.id.pull_refresh_view_list, rows);
			// The pull loads page 1 asynchronously, so the test polls for up to 10 seconds until
			// the count reaches 61.
			Hosts.waitUntil(() -> rows.getCount() == 61, 10000);
			assertEquals("small.pdf", names(rows).get(60));
		} finally {
			for (File f : extra)
				f.delete();
		}
	}

	@Test
	public void unpagedRouterListsUshareAndRefreshReplacesTheList() throws Exception {
		File song = new File(MEDIA, "refreshed.mp3");
		try {
			// Started with an empty second argument, the music category shows the whole listing at
			// once. Item URLs point at port 8200 under /MediaItems/.
			DlnaActivity a = Hosts.startDlna("1", "");
			a.findViewById(R.id.music).performClick();
			AdapterView<?> rows = list(a, R.id.contents_listview);
			assertEquals("[song1.mp3, song2.mp3]", names(rows).toString());
			assertEquals("http://127.0.0.1:8200/MediaItems/song1.mp3", ((DlnaItem) rows.getItemAtPosition(0)).getResUrl());
			// The new song is written only after the first listing, so only the refresh can make
			// it appear.
			Files.write(song.toPath(), "x".getBytes());
			TextView refresh = a.findViewById(R.id.sync);
			assertEquals(a.getString(R.string.refresh), refresh.getText().toString());
			refresh.performClick();
			Hosts.waitUntil(() -> rows.getCount() == 3, 10000);
			// Refresh replaces the list rather than appending to it: three rows with the new file
			// first, not the old rows plus an extra one.
			assertEquals("[refreshed.mp3, song1.mp3, song2.mp3]", names(rows).toString());
		} finally {
			song.delete();
		}
	}

	@Test
	public void photoGridPagesAndEditDownloadsTheSelection() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		a.findViewById(R.id.image).performClick();
		AdapterView<?> grid = list(a, R.id.image_grid);
		assertEquals(60, grid.getCount());
		// The grid pages the same way as the document list: 60 photos first, and the 61st after
		// the footer pull.
		pullFooter(a, R.id.main_pull_refresh_view, grid);
		Hosts.waitUntil(() -> grid.getCount() == 61, 10000);

		TextView sync = a.findViewById(R.id.sync);
		// The first sync click enters edit mode, and the button then reads "download".
		sync.performClick();
		assertEquals(a.getString(R.string.download), sync.getText().toString());
		grid.performItemClick(null, 2, 2);
		// Tapping a photo in edit mode marks it, and the adapter then builds the row with its
		// overlay visible.
		assertEquals(View.VISIBLE, overlay(grid, 2));
		// back ends the selection first
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.edit), sync.getText().toString());
		assertEquals(View.GONE, overlay(grid, 2));

		// In the second selection, position 1 is tapped twice and so ends up unmarked. Only
		// positions 0 and 60 remain, which become photo01.jpg and photo61.jpg.
		sync.performClick();
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 60, 60);
		// Clicking sync while in edit mode downloads the marked photos and returns the button to
		// "edit".
		sync.performClick();
		assertEquals(a.getString(R.string.edit), sync.getText().toString());
		File download = sd("/iTravelShare/download/");
		// Waiting for the last file alone is enough before listing, because the listing assertion
		// then catches any extra or missing file.
		Hosts.waitUntil(() -> new File(download, "photo61.jpg").exists(), 10000);
		assertEquals("[photo01.jpg, photo61.jpg]", new TreeSet<String>(Arrays.asList(download.list())).toString());
		assertEquals("photo 01\n", new String(Files.readAllBytes(new File(download, "photo01.jpg").toPath())));
	}

	@Test
	public void aDownloadThatBreaksOffLeavesNoFile() throws Exception {
		// Port 0 takes any free port, the backlog is 1, and the socket is bound to loopback, so
		// the fake router only serves this test.
		try (ServerSocket router = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// Two connections are served: one for BitmapCache.downCache and one for
				// DownloadUtil.downloadFile.
				for (int i = 0; i < 2; i++)
					try (Socket s = router.accept()) {
						// Reads and discards the request before answering, so the client is not
						// still writing when the reply arrives.
						s.getInputStream().read(new byte[4096]);
						// the connection drops after the first part of the file
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n".getBytes());
					} catch (IOException e) {
					}
			}).start();
			// The URL follows the /MediaItems/ form of the router's item URLs, but on the fake
			// server's port.
			String url = "http://127.0.0.1:" + router.getLocalPort() + "/MediaItems/dropped.jpg";
			// Asks for the cache file's path before downloading, so the test can check that the
			// same file is absent afterwards.
			File cached = BitmapCache.getInstance().getDownFile(url, false, false);
			// The parent folder is created first, so the failure can only come from the broken
			// transfer and not from a missing directory.
			cached.getParentFile().mkdirs();
			try {
				BitmapCache.getInstance().downCache(url, false, false);
				// Reached only if downCache returns normally; a truncated body must raise
				// IOException instead.
				fail();
			} catch (IOException expected) {
			}
			assertFalse(cached.exists());
			// a document's download likewise
			File doc = new File(cached.getParent(), "dropped.pdf");
			// DownloadUtil reports the same broken transfer as the connection_error string id
			// rather than throwing, and it must also leave no partial file.
			assertEquals(R.string.connection_error, DownloadUtil.downloadFile(RuntimeEnvironment.getApplication(), url, doc, -1));
			assertFalse(doc.exists());
		}
	}

	@Test
	public void photoTapOpensTheViewerWhichLoadsTheNextPage() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		a.findViewById(R.id.image).performClick();
		// Position 59 is the last photo of the first 60-photo page, which is what makes the viewer
		// fetch page 1.
		list(a, R.id.image_grid).performItemClick(null, 59, 59);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageShowActivity.class.getName(), intent.getComponent().getClassName());
		List<String> urls = intent.getStringArrayListExtra("urls");
		// The viewer receives all 60 loaded URLs, and "url" equals the tapped entry: index 59,
		// which is photo60.jpg under /Thumbnails/.
		assertEquals(60, urls.size());
		assertEquals("http://127.0.0.1:8200/Thumbnails/photo60.jpg", intent.getStringExtra("url"));
		assertEquals(urls.get(59), intent.getStringExtra("url"));

		// The viewer is built from the very intent the grid started, so it sees the same extras.
		ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class, intent).setup().get();
		AdapterView<?> gallery = viewer.findViewById(R.id.gallery);
		// the last photo of a full page loads page 1, and the full image is fetched into the cache
		Hosts.waitUntil(() -> gallery.getCount() == 61 && sd("/iTravelShare/cache/photo60.jpg").exists(), 10000);
	}

	@Test
	public void itemsOpenByTypeDocumentsThroughTheCacheUnderTheCap() throws Exception {
		// One activity walks through music, video and documents; back_up returns to the categories
		// between them.
		DlnaActivity a = Hosts.startDlna("1", null);
		a.findViewById(R.id.music).performClick();
		// Music opens the app's own player with the item URL in "playURI", while video goes to an
		// external ACTION_VIEW with type video/mp4.
		list(a, R.id.contents_listview).performItemClick(null, 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8200/MediaItems/song1.mp3", play.getStringExtra("playURI"));
		a.findViewById(R.id.back_up).performClick();
		a.findViewById(R.id.video).performClick();
		list(a, R.id.contents_listview).performItemClick(null, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8200/MediaItems/clip1.mp4", view.getDataString());
		assertEquals("video/mp4", view.getType());

		a.findViewById(R.id.back_up).performClick();
		a.findViewById(R.id.text).performClick();
		AdapterView<?> rows = list(a, R.id.contents_listview);
		// The names are read once; the indices stay valid because opening items does not change
		// the list.
		List<String> names = names(rows);
		int big = names.indexOf("big.pdf");
		rows.performItemClick(null, big, big);
		// big.pdf is over the document size cap, so opening it only shows the open_message toast
		// and caches nothing.
		Hosts.waitUntil(() -> a.getString(R.string.open_message).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(sd("/iTravelShare/cache/big.pdf").exists());

		int small = names.indexOf("small.pdf");
		rows.performItemClick(null, small, small);
		File cached = sd("/iTravelShare/cache/small.pdf");
		// small.pdf is first downloaded into the cache on a background thread, and the viewer
		// intent only follows afterwards, so the test polls for it.
		Hosts.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The viewer is pointed at the local cached copy, not at the router URL, and that copy
		// holds the served content.
		assertEquals(cached.getAbsolutePath(), open.getData().getPath());
		assertEquals("small.pdf\n", new String(Files.readAllBytes(cached.toPath())));

		int doc = names.indexOf("doc1.txt");
		// A long press brings up a dialog, and its first entry saves the document under the
		// download folder instead of the cache.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, doc, doc);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		File saved = sd("/iTravelShare/download/doc1.txt");
		Hosts.waitUntil(saved::exists, 10000);
	}
}
