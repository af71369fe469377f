/*
 * Music playback screen that drives one shared MediaPlayerService. Started with a playURI, it
 * finds that track in the local or DLNA list the adapters currently hold, then either creates the
 * service or repoints the running one; without extras it only shows the current track. The service
 * reports back through the handler field, and setPlayingStatus rebuilds the controls, title and
 * album art from the service's state.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorderex.share.base.MusicBean;
import com.lorderex.share.custom.adapter.DlnaContentsAdapter;
import com.lorderex.share.custom.adapter.LocalContentsAdapter;
import com.lorderex.share.listener.ControlBarListener;
import com.lorderex.share.service.MediaPlayerService;
import com.lorderex.share.tools.ImageUtil;
import com.lorderex.share.tools.Util;
import com.lanrefen.airmboiutils.base.DlnaItem;

import java.io.File;
import java.util.List;

/**
 * 音乐播放页面。带playURI启动时播放该曲目，不带参数时只显示正在播放的曲目。
 */
public class MusicPlayerActivity extends Activity {

	private TextView musicName;
	private ImageView albumPicture;
	private SeekBar playProgress;
	private Button prev;
	private Button play;
	private Button next;
	private Bitmap albumBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_player);
		musicName = (TextView) findViewById(R.id.music_name);
		albumPicture = (ImageView) findViewById(R.id.album_picture);
		playProgress = (SeekBar) findViewById(R.id.play_progress);
		prev = (Button) findViewById(R.id.prev);
		play = (Button) findViewById(R.id.play);
		next = (Button) findViewById(R.id.next);
		// Every control gets its own ControlBarListener bound to this activity and the play
		// button.
		playProgress.setOnSeekBarChangeListener(new ControlBarListener(this, play));
		prev.setOnClickListener(new ControlBarListener(this, play));
		play.setOnClickListener(new ControlBarListener(this, play));
		next.setOnClickListener(new ControlBarListener(this, play));
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			startMusic(bundle.getString("playURI"), bundle.getBoolean("isUriFromLocal"));
		}
	}

	/**
	 * 在当前列表的音乐中找到playURI的位置，创建播放服务，或让已有的服务改播该曲目
	 */
	void startMusic(String playURI, boolean isUriFromLocal) {
		List<DlnaItem> contents = null;
		List<File> localMusics = null;
		int position = 0;
		int serverContentPosition = 0;
		if (isUriFromLocal) {
			localMusics = LocalContentsAdapter.getMusics();
			// There is no break, so if a path appears twice the last match wins; if none matches,
			// position stays 0.
			for (int i = 0; i < localMusics.size(); i++) {
				if (localMusics.get(i).getAbsolutePath().equals(playURI))
					position = i;
			}
		} else {
			contents = DlnaContentsAdapter.getMusics();
			for (int i = 0; i < contents.size(); i++) {
				if (contents.get(i).getResUrl().equals(playURI))
					serverContentPosition = i;
			}
		}
		// A null instance means no service exists yet, so the full-argument getInstance creates
		// one and start launches its thread; an existing service is updated field by field and
		// told to play again instead.
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		if (mediaService == null) {
			mediaService = MediaPlayerService.getInstance(playURI, position, contents, localMusics, isUriFromLocal, serverContentPosition, handler, this);
			mediaService.start();
		} else {
			mediaService.setPlayURI(playURI);
			mediaService.setPosition(position);
			mediaService.setServerContentPosition(serverContentPosition);
			mediaService.setContents(contents);
			mediaService.setLocalMusics(localMusics);
			mediaService.setUriFromLocal(isUriFromLocal);
			// Routes the service's progress and status messages to this page.
			mediaService.setHandler(handler);
			mediaService.startPlay();
		}
	}

	@Override
	protected void onResume() {
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		if (mediaService != null) {
			// 服务的进度(4)和状态(5)消息发给本页面
			mediaService.setHandler(handler);
			// 刚启动的服务线程还在准备曲目, 准备好后它发消息5
			if (!mediaService.isAlive())
				setPlayingStatus();
		}
		super.onResume();
	}

	public void setPlayingStatus() {
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		if (mediaService == null)
			return;
		// The seek bar maximum is the track duration as the service reports it.
		playProgress.setMax(mediaService.getDuration());
		play.setBackgroundResource(mediaService.isPlaying() ? R.drawable.play_selector : R.drawable.pause_selector);
		if (mediaService.isUriFromLocal()) {
			MusicBean musicBean = Util.getMusicBean(this, mediaService);
			if (musicBean != null) {
				// Media ids are stored as strings and parsed here; a non-numeric id throws
				// NumberFormatException.
				setAlbumBitmap(Long.parseLong(musicBean.getId()), Long.parseLong(musicBean.getAlbum_id()));
				musicName.setText(musicBean.getName());
			} else {
				albumPicture.setImageResource(R.drawable.album_picture);
				// Without a media-library entry, the title falls back to the file name at the
				// service's local position.
				musicName.setText(mediaService.getLocalMusics().get(mediaService.getPosition()).getName());
			}
		} else {
			// DLNA tracks get no artwork here, so the default picture and the link text are shown.
			albumPicture.setImageResource(R.drawable.album_picture);
			musicName.setText(mediaService.getContents().get(mediaService.getServerContentPosition()).getFileName());
		}
	}

	/**
	 * The previous bitmap is recycled before the next is loaded, so only one album bitmap is held
	 * at a time; a null result from ImageUtil shows the default picture.
	 */
	public void setAlbumBitmap(long songId, long albumId) {
		if (albumBitmap != null) {
			albumBitmap.recycle();
			albumBitmap = null;
		}
		albumBitmap = ImageUtil.getArtwork(this, songId, albumId, true);
		if (albumBitmap != null) {
			albumPicture.setImageBitmap(albumBitmap);
		} else {
			albumPicture.setImageResource(R.drawable.album_picture);
		}
	}

	/**
	 * Created during construction on the main thread, so it uses that looper. Message 4 carries
	 * currentPosition in its data bundle, and 5 means the track state changed. Returning false
	 * lets the Handler's own empty handleMessage run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				playProgress.setProgress(msg.getData().getInt("currentPosition"));
				break;
			case 5:
				setPlayingStatus();
				break;
			default:
				break;
			}
			return false;
		}
	});
}
