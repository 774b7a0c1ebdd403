/*
 * Plays a local audio file through a MediaPlayer on the music stream and keeps a play-state code
 * for callers. loadMusicData resets the player, opens the file and prepares it. The prepared
 * listener set in createMediaPlayer starts playback, and the completion listener notifies the
 * optional PlayerCompletionListener. stop releases the player and sets it to null, after which
 * loadMusicData or play build a new one on demand.
 */
package com.dralaren.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.dralaren.myinterface.PlayerCompletionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayerSD 
{
	private static final String TAG = "PlayerSD";
	private MediaPlayer mediaPlayer;//播放音频的
	/**
	 * Set false when a player is created and true by stop, and not changed anywhere else.
	 */
	private boolean isNull=true;//判断当前player是否为空
	//0代表没有播放
	//1代表正在播放
	//2代表无、播放结束
	//-1停止播放
	private int isPlay=0;
	private PlayerCompletionListener completionListener;
	public PlayerSD() 
	{
		createMediaPlayer();
	}
	
	/**
	 * 设置播放完成的监听器
	 * @param l
	 */
	public void setCompletionListener(PlayerCompletionListener l)
	{
		this.completionListener=l;
	}
	/**
	 * 创建播放器
	 */
	private void createMediaPlayer() 
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		isNull=false;
		//这里要使用准备监听器
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				// loadMusicData never calls start itself, so playback begins here once the player
				// reports it is prepared.
				isPlay=1;
			}
		});
		//播放完成监听器
		   mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		   {
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					//播放完成回调
					if(completionListener!=null)
					{
						// The outside listener runs before isPlay becomes 2, so during the
						// callback isPlay() still returns the earlier value.
						completionListener.isCompletion();
					}
					isPlay=2;
				}
			});
	}
	/**
	 * 加载音乐数据
	 * @param URL
	 */
	public void loadMusicData(String URL) 
	{
		isPlay=1;
		try {
			if(mediaPlayer==null)
			{
				createMediaPlayer();
			}
			// reset returns a reused player to the idle state, which setDataSource requires.
			mediaPlayer.reset();
			File file = new File(URL);
		    FileInputStream fis = new FileInputStream(file);	
			mediaPlayer.setDataSource(fis.getFD());		
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			Log.e("PlayerSD", "mediaPlayer.setDataSource出错了");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("IllegalStateException", "mediaPlayer.setDataSource出错了");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", "mediaPlayer.IOException出错了");
			e.printStackTrace();
		} 
	}
	/**
	 * 开始播放
	 */
	public void play() 
	{
		if(mediaPlayer==null)
		{
			// A new player has no data source, so this branch starts nothing, and loadMusicData
			// must run before any sound plays.
			createMediaPlayer();
		}else
		{
			mediaPlayer.start();
			isPlay=1;	
		}
	}
	/**
	 * 暂停播放
	 */
	public void pause() 
	{
		if(mediaPlayer!=null)
		{
			mediaPlayer.pause();
		}
	}
	
	/**
	 * 停止播放
	 */
	public void stop() 
	{    
		if(mediaPlayer!=null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;	
			isNull=true;
			isPlay=-1;
			//开启另外一个线程做恢复状态之用，延迟1200毫秒
			new Thread(new Runnable() {
				@Override
				public void run() {
//					停一会再做这件事
					try {
						Thread.sleep(1200);
						isPlay=0;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	/**
	 * 返回播放器是否为空
	 * @return
	 */
	public boolean playerIsNull() 
	{
		return isNull;
	}
	/**
	 * 返回音频长度
	 * @return
	 */
	public int getDuration() 
	{
		// This method and the two below use the player directly, so they need a player that
		// exists: not after stop until loadMusicData or play creates a new one.
		int duration = mediaPlayer.getDuration();
		return duration;
	}
	/**
	 * 返回当前音频位置
	 */
	public int getCurrentPosition()
	{
		int currentPostion = mediaPlayer.getCurrentPosition();
		return currentPostion;
	}
	
	/**
	 * 当前是否在播放,
	 * 如果为1表示正在播放中，如果为0则，为没有播放,如果为2则表示播放结束,如果为-1则表示停止播放
	 */
	public int isPlay()
	{
		return isPlay;
	}
	/** 
	 * 设置播放位置 
	 */  
	public void setSeekTo(int msec)  
	{  
	     mediaPlayer.seekTo(msec);    
	}
}
