package com.v5.android.stream;

/**
 * The play button's action depends on this state: PLAYING pauses, PAUSING resumes, LOADING ignores
 * clicks, and any other state starts playback.
 */
public enum FFPlayerStatus {
	
	/**
	 * connecting to server
	 */
	LOADING,
	
	/**
	 * connect succeed
	 */
	PLAYING,
	
	/**
	 * pause
	 */
	PAUSING,
	
	/**
	 * stopping play
	 */
	ENDING,
	
	/**
	 * not started or play end
	 */
	ENDED,
	
}
