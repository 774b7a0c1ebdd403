/*
 * Plays the raw notification sound once for each call. The MediaPlayer is created lazily on first
 * use and released in stop(). Both methods lock the instance, so a play from a background thread
 * cannot overlap a release.
 */
package com.dralaren.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.dralaren.mapshopuser.R;

/**
 * 收到聊天服务器消息时的提示音（res/raw/system）。
 * play由socket线程调用，每收到一条消息播放一次；stop释放播放器
 */
public class Player {
	private static final String TAG = "Player";
	private Context context;
	private MediaPlayer mediaPlayer;

	public Player(Context c) {
		context = c;
	}

	/**
	 * 从头播放提示音
	 */
	public synchronized void play() {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(context, R.raw.system);
			if (mediaPlayer == null) {
				Log.e(TAG, "提示音加载失败");
				return;
			}
		}
		// Rewinding first makes a repeated call restart the sound instead of being ignored. After
		// stop() has run, the next play() builds a new player.
		mediaPlayer.seekTo(0);
		mediaPlayer.start();
	}

	/**
	 * 停止并释放播放器
	 */
	public synchronized void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
