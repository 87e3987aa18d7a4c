package com.v5.android.stream;

/**
 * Callbacks from FFPlayer; implementers may be called off the UI thread and must not touch views
 * directly.
 */
public interface FFPlayerListener {
	
	/**
	 * connect server succeed
	 */
	void onPlayConnected();
	
	/**
	 * error on play video
	 * @param errorCode
	 */
	void onPlayError(int errorCode);
	
	/**
	 * play stoped
	 */
	void onPlayStoped();
	
	/**
	 * play update video frame
	 * @param packet
	 */
	void onVideoFrameUpdate(AVPacket packet);
	
	/**
	 * update meta data
	 * @param metadata
	 */
	void onAVMetadata(AVMetadata metadata);
	
}
