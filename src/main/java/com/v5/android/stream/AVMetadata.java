package com.v5.android.stream;

/**
 * 媒体流的元数据，由native层填写
 */
public class AVMetadata {
	/**
	 * These fields have no setters and are not written from Java, so their names and types must
	 * match what the native layer fills in.
	 */
	private int channels;
	private int sampleRate;
	private int videocodecid;
	private int width;
	private int height;
	private long duration;

	public int getChannels() {
		return channels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getVideocodecid() {
		return videocodecid;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getDuration() {
		return duration;
	}
}
