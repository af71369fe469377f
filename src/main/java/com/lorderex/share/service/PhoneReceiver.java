/*
 * Pauses the shared MediaPlayerService during phone calls and resumes it afterwards, acting only
 * while it exists and is playing. An outgoing call pauses at once. A static call-state listener is
 * registered once per call; it pauses on ringing, marks the call on off-hook, and on the idle
 * state after a call resumes playback, unregisters itself and clears the static field.
 */
package com.lorderex.share.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 电话广播接收器：拨出或来电时音乐暂停，挂断后音乐继续播放
 * 
 *
 */
public class PhoneReceiver extends BroadcastReceiver {

	/**
	 * Refreshed on each broadcast; the inner listener reads it through the receiver instance that
	 * registered it.
	 */
	private MediaPlayerService service;
	/**
	 * The one listener of the current call; it removes itself on hang-up.
	 */
	private static MyPhoneStateListener listener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("receive action : "+intent.getAction()+"out action : "+Intent.ACTION_NEW_OUTGOING_CALL);
		service = MediaPlayerService.getInstance();
		// A paused or missing service returns early, so music paused by the user is not resumed
		// after a call.
		if(service==null||!service.isPlaying()){
			return;
		}
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			System.out.println("拨出");
			service.onCalling();
		}
		// A call starts (an idle state is none): listen until it is hung up, an outgoing one too.
		if (listener == null && !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			TelephonyManager tm = (TelephonyManager) context
			 .getSystemService(Context.TELEPHONY_SERVICE);
			// The null check on listener keeps a second broadcast during the same call from
			// registering another listener.
			listener = new MyPhoneStateListener(context);
			tm.listen(listener,
			 PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	class MyPhoneStateListener extends PhoneStateListener {

		private Context context;
		// 已在通话中; 注册时报告的空闲状态还不是挂断
		private boolean isInCall;

		public MyPhoneStateListener(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: // 挂断
					if (!isInCall)
						break;
					System.out.println("挂断");
					// Resumes, then unregisters and clears the static field so the next call
					// registers a fresh listener.
					service.onBreakCall();
					((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this,
					 PhoneStateListener.LISTEN_NONE);
					listener = null;
				break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 接听
					System.out.println("接听");
					// Only marks the call; an outgoing call was already paused in onReceive.
					isInCall = true;
				break;
				case TelephonyManager.CALL_STATE_RINGING: // 来电
					System.out.println("来电");
					isInCall = true;
					service.onCalling();
				break;
			}
		}
	}
}
