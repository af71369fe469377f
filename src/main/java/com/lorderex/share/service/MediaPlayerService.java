/*
 * Plays audio from one of two lists, local files or server DlnaItem entries, through a single
 * MediaPlayer held by one shared instance. The thread's run prepares and starts playURI, then
 * starts a helper thread that posts the current position once a second. setProgressMaxValue posts
 * the duration. playNext and playPrev, also reached through doNext, doLast and track completion,
 * move the index of the active list by playMode and reload the player. isPlaying is shared by the
 * UI toggle, the call hooks and the helper thread. resetPlayer and destroy release the player and
 * clear the shared instance, so the next getInstance with arguments builds a new one.
 */
package com.lorderex.share.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.lorderex.share.activity.R;
import com.lanrefen.airmboiutils.base.DlnaItem;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * 
 * 播放音频服务类
 * 
 *
 */
public class MediaPlayerService extends Thread implements MediaPlayer.OnCompletionListener{
	
  private MediaPlayer mediaPlayer;   //媒体播放器
  private List<File> localMusics;   //本地音乐列表
  private String playURI;  //播放路径
  /**
   * Index into localMusics, used only while isUriFromLocal is true; serverContentPosition plays
   * the same role for contents.
   */
  private int position;  //本地播放内容位置
  private Handler handler;   //handler
  private int serverContentPosition; //服务端播放内容位置
  /**
   * Starts true. playNext and playPrev read it to decide whether the new track starts or is only
   * prepared, and the helper thread reads it to decide whether to post.
   */
  private boolean isPlaying=true;  //是否是播放状态
  private boolean isUriFromLocal;    //播放文件是否来自本地
  /**
   * Set by resetPlayer and destroy; the helper thread checks it once per wake-up, so it stops
   * within about a second.
   */
  private boolean isExit=false;   //是否退出线程
  private Context context;  //上下文
  private List<DlnaItem> contents;
  private static MediaPlayerService mediaService;   
  private Random rand;
  /**
   * Any value other than 0 or 1 matches no case in getNextPlayURI or getLastPlayURI, so the index
   * and playURI stay as they are and the same track reloads.
   */
  private int playMode=0;  //播放模式: 0顺序播放，1随机播放
  private boolean isRunning;  //是否在运行
  /**
   * Counts tracks that failed in a row, so a list of bad sources ends the retries instead of
   * recursing forever.
   */
  private int failures;  //连续准备失败的曲目数
  
  /**
   * Only stores the arguments and creates an idle player; nothing plays until start() runs run on
   * this thread.
   */
  private MediaPlayerService(String playURI,int position,List<DlnaItem> contents,List<File> localMusics,boolean isUriFromLocal,int serverContentPosition,Handler handler,Context context){
	  this.playURI=playURI;
	  this.position=position;
	  this.serverContentPosition=serverContentPosition;
	  this.handler=handler;
	  this.context=context;
	  this.contents=contents;
	  this.localMusics=localMusics;
	  this.isUriFromLocal=isUriFromLocal;
	  mediaPlayer=new MediaPlayer();
	  rand=new Random();
  }
  
  /**
   * The arguments are used only when no instance exists; otherwise they are ignored and the
   * existing service is returned unchanged.
   */
  public static MediaPlayerService getInstance(String playURI,int position,List<DlnaItem> contents,List<File> localMusics,boolean isUriFromLocal,int serverContentPosition,Handler handler,Context context){
	  if(mediaService==null){
		  mediaService=new MediaPlayerService(playURI,position,contents,localMusics,isUriFromLocal,serverContentPosition,handler,context);
	  }
	  return mediaService;
  }
  
  /**
   * Returns null before the first creation and after resetPlayer or destroy.
   */
  public static MediaPlayerService getInstance(){
	  return mediaService;
  }
  
  /**
   * Failures are only printed; the helper thread is then never started and isRunning stays true.
   */
  public void run() {
	try {
		super.run();
		isRunning=true;
		mediaPlayer.setDataSource(playURI);
		mediaPlayer.prepare();
	    mediaPlayer.start();
	    mediaPlayer.setOnCompletionListener(mediaService);
	    setProgressMaxValue();
	    isPlaying=true;
	    new ChangeSeekBarThread().start();
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
  
  public void doLast(Context context){
	  playPrev();
  }
  
  public void doNext(Context context){
	  playNext();
  }
  
  /**
   * Flips isPlaying and the button background together, then posts the duration again.
   */
  public void doPlayOrStop(Context context,Button play){
	  if(isPlaying){
		  play.setBackgroundResource(R.drawable.pause_selector);
		  isPlaying=false;
		  mediaPlayer.pause();
	  }else{
		  play.setBackgroundResource(R.drawable.play_selector);
		  isPlaying=true;
		  mediaPlayer.start();
	  }
	  setProgressMaxValue();
  }
  
  /**
   * 音乐播放完成时调用该方法
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
	  playNext();
  }
  
  /**
   * 播放下一首
   */
  public void playNext(){
	  // The index moves first. Stop and reset then put the player back to idle so a new source can
	  // be set, and prepare blocks until it is ready. While paused the track is only prepared. On
	  // any failure it moves to the following track, until every track of the list has failed.
	  try {
		  getNextPlayURI();
		  mediaPlayer.stop();
		  mediaPlayer.reset();
		  mediaPlayer.setDataSource(playURI);
		  mediaPlayer.prepare();
		  failures=0;
		  if(isPlaying){
			  mediaPlayer.start();
			  setProgressMaxValue();
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
		  // Example with 3 tracks: the first two failures retry the next track, and the third
		  // makes failures 3, which is not below 3, so it gives up and resets to 0. With an empty
		  // list the index step throws, 1 is not below 0, and it stops at once.
		  if(++failures<(isUriFromLocal?localMusics:contents).size())
			  playNext();
		  else
			  failures=0;
	  }	  
  }
  
  /**
   * 开始播放
   */
  public void startPlay(){
	  // Reloads the current playURI without moving either index and always starts playback,
	  // setting isPlaying even if it was paused.
	  try{
		  mediaPlayer.stop();
		  mediaPlayer.reset();
		  mediaPlayer.setDataSource(playURI);
		  mediaPlayer.prepare();
		  mediaPlayer.start();
		  isPlaying=true;
		  setProgressMaxValue();
	  }catch(Exception e){
		  e.printStackTrace();
	  }
  }
  
  /**
   * 播放上一首
   */
  public void playPrev(){
	  // Same order as playNext but moving backward. A failure moves one further back, until every
	  // track of the list has failed.
	  try {
		  getLastPlayURI();
		  mediaPlayer.stop();
		  mediaPlayer.reset();
		  mediaPlayer.setDataSource(playURI);
		  mediaPlayer.prepare();
		  failures=0;
		  if(isPlaying){
			  mediaPlayer.start();
			  setProgressMaxValue();
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
		  if(++failures<(isUriFromLocal?localMusics:contents).size())
			  playPrev();
		  else
			  failures=0;
	  }	  
  }
  
  /**
   * 获取上一首的playURI
   */
  public String getLastPlayURI() {
		// Sequential mode steps back and wraps, e.g. index 0 in a 4-track list becomes 3. Random
		// mode picks any index, including the current one.
		switch(playMode){
			case 0:  //顺序播放
				if (!isUriFromLocal) { // 如果播放的不是本地文件
					serverContentPosition--;
					if (serverContentPosition == -1) {
						serverContentPosition = contents.size() - 1;
					}
					playURI = contents.get(serverContentPosition).getResUrl();
				} else {
					position--;
					if (position == -1) {
						position = localMusics.size() - 1;
					}
					playURI = localMusics.get(position).getAbsolutePath();
				}
				break;
			case 1: //随机播放
				if (!isUriFromLocal) {
					serverContentPosition=rand.nextInt(contents.size());
					playURI = contents.get(serverContentPosition).getResUrl();
				} else {
					position=rand.nextInt(localMusics.size());
					playURI = localMusics.get(position).getAbsolutePath();
				}
				break;
		}
		return playURI;
  }
  
  /**
   * 获取下一首的playURI
   */
  public String getNextPlayURI() {
	    // Sequential mode steps forward and wraps, e.g. index 3 in a 4-track list becomes 0.
	    switch(playMode){
			case 0:  //顺序播放
				if (!isUriFromLocal) { // 如果播放的不是本地文件
					serverContentPosition++;
					if (serverContentPosition == contents.size()) {
						serverContentPosition = 0;
					}
					playURI = contents.get(serverContentPosition).getResUrl();
				} else {
					position++;
					if (position == localMusics.size()) {
						position = 0;
					}
					playURI = localMusics.get(position).getAbsolutePath();
				}
				break;
			case 1: //随机播放
				if (!isUriFromLocal) {
					serverContentPosition=rand.nextInt(contents.size());
					playURI = contents.get(serverContentPosition).getResUrl();
				} else {
					position=rand.nextInt(localMusics.size());
					playURI = localMusics.get(position).getAbsolutePath();
				}
				break;
	    }
		return playURI;
  }

  /**
   * 方法 传送给handler音频信息到主消息队列中
   */
  public void setProgressMaxValue() {
	  Message msg = new Message();
	  // Message 5 carries the duration in milliseconds under "max"; without a handler nothing is
	  // sent.
	  msg.what = 5; // 消息标识符
	  Bundle data = new Bundle();
	  data.putInt("max", mediaPlayer.getDuration());
	  msg.setData(data);
	  if(handler!=null){
		 handler.sendMessage(msg);
	  }
  }
  
  /**
   * 获取声音文件总时间
   */
  public int getDuration(){
	  return mediaPlayer==null?0:mediaPlayer.getDuration();
  }
  
  /**
   * 内部类负责发送消息去handle中以更新seekBar声音文件进度条
   * 
   *
   */
  class ChangeSeekBarThread extends Thread {
	  /**
	   * Wakes once a second until destroy sets isExit. While playing, it sends message 4 with the
	   * position in milliseconds under the key "currentPosition".
	   */
	  public void run() {
		try {
			super.run();
			while (!isExit) {
				// The sleep comes before the first post, so the first position arrives one second
				// after start.
				Thread.sleep(1000);
				if (isPlaying && handler != null) {
					Message msg = new Message();
					msg.what = 4; // 消息标识符
					Bundle data = new Bundle();
					data.putInt("currentPosition",mediaPlayer.getCurrentPosition());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  }
  }
  
  /**
   * 方法播放来电时的行为：音乐暂停
   */
  public void onCalling(){
	  // Pauses whatever the current state is.
	  isPlaying=false;
	  mediaPlayer.pause();
  }
  
  /**
   * 方法播放挂断时的行为：音乐继续播放
   */
  public void onBreakCall(){
	  // Resumes whenever isPlaying is false, whether that came from a call or from doPlayOrStop.
	  if(!isPlaying){
		  isPlaying=true;
		  mediaPlayer.start();
		  
	  }
  }
  
  /**
   * 方法 返回初始化状态
   */
  public void resetPlayer(){
	  // A released player cannot be used again. Clearing mediaService makes the next getInstance
	  // with arguments build a new service.
	  if(mediaPlayer!=null){
		  // Cleared before the release so the helper thread skips its position message.
		  isPlaying=false;
		  // The progress thread ends too; a new service starts its own.
		  isExit=true;
		  mediaPlayer.stop();
		  mediaPlayer.reset();
		  mediaPlayer.release();
		  mediaService=null;
	  }
  }
  
  /**
   * Unlike resetPlayer it has no null check, skips reset and leaves isPlaying as it was.
   */
  public void destroy(){
	  System.out.println("media player service destory");
	  mediaPlayer.stop();
	  mediaPlayer.release();
	  isExit=true;
	  mediaService=null;
  }
  
  /**
   * Takes a time in milliseconds, unrelated to the position field it shadows.
   */
  public void seek(int position){
	  mediaPlayer.seekTo(position);
  }

	public String getPlayURI() {
		return playURI;
	}
	
	public void setPlayURI(String playURI) {
		this.playURI = playURI;
	}
	
	public int getPosition() {
		return position;
	}

	/**
	 * No range check; the next sequential step starts from this value.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	public boolean isUriFromLocal() {
		return isUriFromLocal;
	}
	
	/**
	 * Switches which list and index later track changes use; the current track keeps playing.
	 */
	public void setUriFromLocal(boolean isUriFromLocal) {
		this.isUriFromLocal = isUriFromLocal;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	public int getServerContentPosition() {
		return serverContentPosition;
	}
	
	public void setServerContentPosition(int serverContentPosition) {
		this.serverContentPosition = serverContentPosition;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	public List<DlnaItem> getContents() {
		return contents;
	}
	
	public void setContents(List<DlnaItem> contents) {
		this.contents = contents;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public List<File> getLocalMusics() {
		return localMusics;
	}

	public void setLocalMusics(List<File> localMusics) {
		this.localMusics = localMusics;
	}

	public int getPlayMode() {
		return playMode;
	}

	/**
	 * Takes effect at the next track change.
	 */
	public void setPlayMode(int playMode) {
		this.playMode = playMode;
	}
	
}
