package com.dralaren.myinterface;

/**
 * 播放完成的监听器
 */
public interface PlayerCompletionListener {
	/**
	 * 播放完成时回调
	 */
	void isCompletion();
}
