/*
 * Robolectric tests that drive DlnaActivity through its real listeners and layouts. Each category
 * button must open the right list type and view, and back must return to the categories. The tests
 * cover the unpaged address, a download list that sorts and opens images, audio and other files,
 * and long-press sharing and deleting. The menu must show About and exit, help must show its
 * dialog, and back must be pressed twice within two seconds to quit. Small helpers click views and
 * check visibility and list rows, and each test starts its own activity through Hosts.startDlna.
 */
package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.ImageShowActivity;
import com.lorderex.share.activity.MusicPlayerActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.activity.SelectFileActivity;
import com.lorderex.share.base.Constants;
import com.lorderex.share.tools.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 (without sync), 13 and 14: the categories screen, the download list, menu, back keys, help. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	private static void back(DlnaActivity a) {
		// Only a key-down event is sent, and that alone triggers the activity's back handling.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static boolean shown(DlnaActivity a, int id) {
		View v = a.findViewById(id);
		// A view that is missing from the layout counts as not shown.
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/** Clicks a category button; the back key brings the categories back. */
	private static void open(DlnaActivity a, int button, int listType, String category, int shownId) {
		a.findViewById(button).performClick();
		// The music button vanishing shows that the category layout was replaced, not just hidden.
		assertNull(a.findViewById(R.id.music));
		assertEquals(listType, a.getContentsListType());
		// A null category skips this check for screens without one, such as folders and downloads.
		if (category != null)
			assertEquals(category, a.getCategoryItem());
		assertTrue(shown(a, shownId));
	}

	private static String title(DlnaActivity a) {
		return ((TextView) a.findViewById(R.id.folder_name)).getText().toString();
	}

	private static void upToCategories(DlnaActivity a) {
		back(a);
		assertTrue(shown(a, R.id.music));
		// Back from a list must go up without finishing the activity.
		assertFalse(a.isFinishing());
	}

	@Test
	public void eachCategoryButtonOpensItsScreenAndBackGoesUp() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		open(a, R.id.music, 0, Constants.MUSIC_CATEGORY, R.id.statusbar);
		upToCategories(a);
		open(a, R.id.video, 0, Constants.VIDEO_CATEGORY, R.id.pull_refresh_view_list);
		// The status bar belongs to the music screen only, so it must be gone on the video list.
		assertFalse(shown(a, R.id.statusbar));
		upToCategories(a);
		open(a, R.id.image, 0, Constants.THUMBNAIL_CATEGORY, R.id.main_pull_refresh_view);
		assertFalse(shown(a, R.id.pull_refresh_view_list));
		upToCategories(a);
		open(a, R.id.text, 0, Constants.TEXT_CATEGORY, R.id.pull_refresh_view_list);
		upToCategories(a);
		// Folders and downloads are list types 1 and 2, and both show the sync button.
		open(a, R.id.folder, 1, null, R.id.sync);
		assertEquals("Folders", title(a));
		upToCategories(a);
		open(a, R.id.download, 2, null, R.id.sync);
		assertEquals("Download", title(a));
		upToCategories(a);
		// Backup leaves the categories without opening a list, so only the music button's absence
		// is checked.
		a.findViewById(R.id.backup).performClick();
		assertNull(a.findViewById(R.id.music));
		a.findViewById(R.id.select_file).performClick();
		// The started intent is read back from the shadow, since Robolectric does not launch
		// SelectFileActivity.
		assertEquals(SelectFileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		upToCategories(a);
	}

	@Test
	public void routerWithoutVersionUsesUnpagedCategories() throws Exception {
		// This host setup makes the music button pick MUSIC_CATEGORY1, the unpaged address.
		DlnaActivity a = Hosts.startDlna("1", "");
		open(a, R.id.music, 0, Constants.MUSIC_CATEGORY1, R.id.statusbar);
		// The back_up button goes up like the back key does.
		a.findViewById(R.id.back_up).performClick();
		assertTrue(shown(a, R.id.music));
	}

	private static ListView downloads(DlnaActivity a, String... names) throws Exception {
		// Files are written straight into the download folder before the list opens, so it lists
		// them.
		File dir = new File(Util.getSDCardPath() + "/iTravelShare/download/");
		for (String n : names)
			try (FileWriter w = new FileWriter(new File(dir, n))) {
				w.write(n);
			}
		a.findViewById(R.id.download).performClick();
		return a.findViewById(R.id.contents_listview);
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((File) list.getItemAtPosition(i)).getName());
		return names;
	}

	@Test
	public void downloadListIsSortedAndOpensEachKindOfFile() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		ListView list = downloads(a, "dl-d.txt", "dl-b.png", "dl-c.mp3", "dl-a.jpg");
		// The files were written in shuffled order and must come back sorted by name.
		assertEquals(Arrays.asList("dl-a.jpg", "dl-b.png", "dl-c.mp3", "dl-d.txt"), rows(list));
		File a0 = (File) list.getItemAtPosition(0), b = (File) list.getItemAtPosition(1);

		// Position 1 is dl-b.png: the viewer gets it as url and every image in the folder as urls,
		// in list order.
		list.performItemClick(null, 1, 1);
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageShowActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(b.getAbsolutePath(), photo.getStringExtra("url"));
		assertEquals(Arrays.asList(a0.getAbsolutePath(), b.getAbsolutePath()), photo.getStringArrayListExtra("urls"));
		ImageShowActivity show = Robolectric.buildActivity(ImageShowActivity.class, photo).setup().get();
		// The gallery must start on index 1, the clicked image, not the first one.
		assertEquals(1, ((AdapterView<?>) show.findViewById(R.id.gallery)).getSelectedItemPosition());

		// Position 2 is the mp3, which must be played as a local file.
		list.performItemClick(null, 2, 2);
		Intent music = shadowOf(a).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), music.getComponent().getClassName());
		assertEquals(((File) list.getItemAtPosition(2)).getAbsolutePath(), music.getStringExtra("playURI"));
		assertTrue(music.getBooleanExtra("isUriFromLocal", false));

		// The txt file falls through to ACTION_VIEW with type text/plain from the MIME table.
		list.performItemClick(null, 3, 3);
		Intent other = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(Uri.fromFile((File) list.getItemAtPosition(3)), other.getData());
		assertEquals("text/plain", other.getType());
	}

	@Test
	public void longPressSharesOrDeletesADownload() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		ListView list = downloads(a, "lp-b.jpg", "lp-a.txt");
		File first = (File) list.getItemAtPosition(0);

		// The listener is called directly because performItemClick only covers short clicks;
		// position 0 is lp-a.txt.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Entry 0 shares: the started chooser wraps a send intent carrying the file as a one-item
		// stream list.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList(Uri.fromFile(first)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals("text/plain", share.getType());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Entry 1 deletes the file and reloads the list, leaving only lp-b.jpg.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(first.exists());
		assertEquals(Arrays.asList("lp-b.jpg"), rows(list));
	}

	@Test
	public void menuAboutShowsTheVersionAndExitFinishes() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		// the app's own menu, as the window builds it
		Menu menu = new PopupMenu(a, a.findViewById(R.id.help)).getMenu();
		a.onCreateOptionsMenu(menu);
		// Item 0 is About and item 1 is exit.
		a.onOptionsItemSelected(menu.getItem(0));
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Travel Share", about.getTitle().toString());
		assertEquals("Version 1.0", about.getMessage().toString());
		assertFalse(a.isFinishing());
		a.onOptionsItemSelected(menu.getItem(1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpButtonShowsTheHelpDialog() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		a.findViewById(R.id.help).performClick();
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Titles are compared with resource strings, so the check holds in any locale.
		assertEquals(a.getString(R.string.help), help.getTitle().toString());
		assertEquals(a.getString(R.string.help_message), help.getMessage().toString());
	}

	@Test
	public void backQuitsOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
		DlnaActivity a = Hosts.startDlna("1", null);
		back(a);
		assertEquals(a.getString(R.string.press_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// After 2000 ms the first press no longer counts, so the next press is again treated as a
		// first press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		back(a);
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		// This press comes 1900 ms after the previous one, inside the window, so it finishes the
		// activity.
		back(a);
		assertTrue(a.isFinishing());
	}
}
