/*
 * Routes taps on the mini player and seek bar releases to the MediaPlayerService singleton. Every
 * action is skipped while getInstance returns null. A seek is applied only when the user releases
 * the play_progress bar, not on each progress change.
 */
package com.lorderex.share.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.lorderex.share.activity.MusicPlayerActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.service.MediaPlayerService;

public class ControlBarListener implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
	
	
	private Context context;
	private Button play;
	
	public ControlBarListener(Context context,Button play) {
		this.context = context;
		this.play = play;
	}
	
	
	@Override
	public void onClick(View v) {
		
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		
		// With no running service, no tap does anything, including the album picture.
		if(mediaService != null){
			switch (v.getId()) {
			case R.id.play:
				mediaService.doPlayOrStop(context,play);
				break;
			case R.id.prev:
				mediaService.doLast(context);
				break;
			case R.id.next:
				mediaService.doNext(context);
				break;
			// Tapping the small album picture opens the full player screen.
			case R.id.album_picture_mini:
				Intent intent = new Intent(context,MusicPlayerActivity.class);
				context.startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	
	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Other seek bars that share this listener are ignored.
		if(seekBar.getId() == R.id.play_progress){
			MediaPlayerService mediaService = MediaPlayerService.getInstance();
			if(mediaService != null){
				mediaService.seek(seekBar.getProgress());
			}
		}
	}

	

}
