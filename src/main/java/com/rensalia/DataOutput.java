/*
 * Sink for recorders: HDWAudioRecorder passes each raw frame first and encodes it only when that
 * call returns true.
 */
package com.rensalia;

/// <summary>
///		音视频编码后的数据回调接口
/// </summary>

public interface DataOutput 
{
	public abstract boolean dealAudioRawData(byte[] data, int size);
	public abstract void dealAudioEncData(byte[] data, int offset, int size);
	
	public abstract boolean dealVideoRawData(byte[] data, int size);
	public abstract void dealVideoEncData(byte[] data, int offset, int size, byte picture_type);

}
