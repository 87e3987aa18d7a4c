package com.v5.android.stream;

/**
 * 读取到的一个音频或视频包，由native层填写
 */
public class AVPacket {
	/**
	 * No Java code here assigns these fields; each getter returns whatever value they were given
	 * from outside.
	 */
	private int streamIndex;
	private int audioIndex;
	private int videoIndex;
	private byte[] data;
	private long pts;
	private AVMetadata metadata;

	public int getStreamIndex() {
		return streamIndex;
	}

	public int getAudioIndex() {
		return audioIndex;
	}

	public int getVideoIndex() {
		return videoIndex;
	}

	public byte[] getData() {
		return data;
	}

	public long getPts() {
		return pts;
	}

	public AVMetadata getAVMetadata() {
		return metadata;
	}
}
