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

/** Job 7: the player screen, its controls, the mini bar on the contents screen, phone calls. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private ShadowMediaPlayer player;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
	}

	@After
	public void tearDown() {
		if (MediaPlayerService.getInstance() != null)
			MediaPlayerService.getInstance().destroy();
	}

	/** Taps the row as a user and opens the screen the app asks for. */
	private MusicPlayerActivity tap(DlnaActivity dlna, int row) {
		shadowOf((ListView) dlna.findViewById(R.id.contents_listview)).performItemClick(row);
		return open(dlna);
	}

	private MusicPlayerActivity open(DlnaActivity dlna) {
		Intent intent = shadowOf(dlna).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
	}

	private void plays(State state, String source, TextView name, String text) {
		Hosts.waitUntil(() -> player.getState() == state && DataSource.toDataSource(source).equals(player.getDataSource())
				&& text.equals(name.getText().toString()), 5000);
	}

	@Test
	public void musicRowPlaysAndTheControlsMoveThroughTheListAndShowOnTheMiniBar() throws Exception {
		DlnaActivity dlna = Hosts.startDlna("1", null);
		dlna.findViewById(R.id.music).performClick();
		ListView list = dlna.findViewById(R.id.contents_listview);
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
		ins.callActivityOnPause(dlna);
		ins.callActivityOnResume(dlna);
		TextView mini = dlna.findViewById(R.id.music_name);
		assertEquals(name1, mini.getText().toString());
		dlna.findViewById(R.id.next).performClick();
		plays(State.STARTED, url2, mini, name2);
		// its album art opens the player on the track that plays
		dlna.findViewById(R.id.album_picture_mini).performClick();
		assertEquals(name2, ((TextView) open(dlna).findViewById(R.id.music_name)).getText().toString());
	}

	@Test
	public void localDownloadPlaysAndACallPausesItUntilHangUp() throws Exception {
		DlnaActivity dlna = Hosts.startDlna("1", null);
		File song = new File(Util.getSDCardPath() + Constants.workSpace, "local-song.mp3");
		song.createNewFile();
		dlna.findViewById(R.id.download).performClick();
		ListView list = dlna.findViewById(R.id.contents_listview);
		int row = 0;
		while (!song.equals(list.getItemAtPosition(row)))
			row++;
		TextView name = tap(dlna, row).findViewById(R.id.music_name);
		plays(State.STARTED, song.getAbsolutePath(), name, song.getName());

		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		plays(State.PAUSED, song.getAbsolutePath(), name, song.getName());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		plays(State.STARTED, song.getAbsolutePath(), name, song.getName());
	}
}
