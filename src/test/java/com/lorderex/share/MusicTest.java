/*
 * Tests music playback: each starts the contents screen on an SMB router, taps a row to open the
 * player screen and checks the shadow player's state, data source and shown track name together.
 * setUp gives every source a 5000 ms duration and keeps the shadow of the most recently created
 * player, so the checks follow whatever player the app now uses. tearDown destroys the playback
 * service if one was started, and the call tests send the same broadcasts a phone's telephony
 * would.
 */
package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrefen.airmboiutils.base.DlnaItem;
import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.MusicPlayerActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.service.MediaPlayerService;
import com.lorderex.share.tools.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** Job 7: the player screen, its controls, the mini bar on the contents screen, phone calls. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Set by the create listener, so it always refers to the latest MediaPlayer the app created;
	 * null until the first one.
	 */
	private ShadowMediaPlayer player;

	@Before
	public void setUp() {
		// 5000 ms and no preparation delay, so prepare completes at once without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
	}

	@After
	public void tearDown() {
		// Keeps the service's player and state from carrying over into the next test.
		if (MediaPlayerService.getInstance() != null)
			MediaPlayerService.getInstance().destroy();
	}

	/** Taps the row as a user and opens the screen the app asks for. */
	private MusicPlayerActivity tap(DlnaActivity dlna, int row) {
		// The shadow's performItemClick goes through the list's item click listener for the row at
		// that position.
		shadowOf((ListView) dlna.findViewById(R.id.contents_listview)).performItemClick(row);
		return open(dlna);
	}

	private MusicPlayerActivity open(DlnaActivity dlna) {
		// Robolectric records the start request without opening anything, so the screen is built
		// by hand from that intent; a test fails here if no start was asked for.
		Intent intent = shadowOf(dlna).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
	}

	private void plays(State state, String source, TextView name, String text) {
		// All three must hold at once within 5000 ms; DataSource values compare the url or path
		// the player was given.
		Hosts.waitUntil(() -> player.getState() == state && DataSource.toDataSource(source).equals(player.getDataSource())
				&& text.equals(name.getText().toString()), 5000);
	}

	@Test
	public void musicRowPlaysAndTheControlsMoveThroughTheListAndShowOnTheMiniBar() throws Exception {
		DlnaActivity dlna = Hosts.startDlna("1", null);
		dlna.findViewById(R.id.music).performClick();
		ListView list = dlna.findViewById(R.id.contents_listview);
		// The music list is expected to hold exactly two tracks, which is what makes prev and next
		// wrap below.
		assertEquals(2, list.getCount());
		DlnaItem first = (DlnaItem) list.getItemAtPosition(0), second = (DlnaItem) list.getItemAtPosition(1);
		String url1 = first.getResUrl(), url2 = second.getResUrl();
		String name1 = first.getFileName(), name2 = second.getFileName();

		MusicPlayerActivity screen = tap(dlna, 0);
		TextView name = screen.findViewById(R.id.music_name);
		plays(State.STARTED, url1, name, name1);
		screen.findViewById(R.id.prev).performClick(); // wraps to the last
		plays(State.STARTED, url2, name, name2);
		screen.findViewById(R.id.next).performClick(); // wraps to the first
		plays(State.STARTED, url1, name, name1);
		screen.findViewById(R.id.play).performClick();
		plays(State.PAUSED, url1, name, name1);
		screen.findViewById(R.id.play).performClick();
		plays(State.STARTED, url1, name, name1);

		// back on the contents screen: the mini bar follows the player
		Instrumentation ins = new Instrumentation();
		// Pause then resume runs the contents screen's return lifecycle while the player screen
		// stays open.
		ins.callActivityOnPause(dlna);
		ins.callActivityOnResume(dlna);
		TextView mini = dlna.findViewById(R.id.music_name);
		assertEquals(name1, mini.getText().toString());
		dlna.findViewById(R.id.next).performClick();
		plays(State.STARTED, url2, mini, name2);
		// its album art opens the player on the track that plays
		dlna.findViewById(R.id.album_picture_mini).performClick();
		assertEquals(name2, ((TextView) open(dlna).findViewById(R.id.music_name)).getText().toString());

		// no track can be reached: next and previous give up after the list, no endless retry
		for (String url : new String[] { url1, url2 })
			ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		dlna.findViewById(R.id.next).performClick();
		dlna.findViewById(R.id.prev).performClick();
	}

	/** The phone's call state changes, with the system's broadcast. */
	private static void call(int state, String extra) {
		Context app = RuntimeEnvironment.getApplication();
		// The manager's state is set before the broadcast, so a receiver that reads it back sees
		// the new state.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
	}

	@Test
	public void localDownloadPlaysAndACallPausesItUntilHangUp() throws Exception {
		DlnaActivity dlna = Hosts.startDlna("1", null);
		// An empty file in the app's work space; only its name and path matter, since the shadow
		// player does not read it.
		File song = new File(Util.getSDCardPath() + Constants.workSpace, "local-song.mp3");
		song.createNewFile();
		dlna.findViewById(R.id.download).performClick();
		ListView list = dlna.findViewById(R.id.contents_listview);
		int row = 0;
		// The download list holds File items, so equals finds the new file's row.
		while (!song.equals(list.getItemAtPosition(row)))
			row++;
		MusicPlayerActivity screen = tap(dlna, row);
		TextView name = screen.findViewById(R.id.music_name);
		String path = song.getAbsolutePath();
		plays(State.STARTED, path, name, song.getName());

		// a call goes out, then is hung up
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		call(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
		plays(State.PAUSED, path, name, song.getName());
		call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		plays(State.STARTED, path, name, song.getName());

		// A ringing call pauses and the hang-up resumes it the same way.
		call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		plays(State.PAUSED, path, name, song.getName());
		call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		plays(State.STARTED, path, name, song.getName());

		// paused by the user, the music stays paused through a later call
		screen.findViewById(R.id.play).performClick();
		call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		// There is nothing to wait for when the music must stay paused, so the check comes after a
		// fixed 300 ms.
		Hosts.settle(300);
		assertEquals(State.PAUSED, player.getState());
	}
}
