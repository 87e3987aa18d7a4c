/*
 * Records 8 kHz mono 16-bit microphone PCM on a high-priority thread, groups it into 512-byte
 * frames and encodes each one with a native encoder, passing the raw and encoded bytes to a
 * DataOutput. The constructor loads the native library and creates the encoder, and start launches
 * the capture thread. stop clears the volatile flag that the loop polls.
 */
package com.rensalia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.solrofen.plbce.utility.V5Log;

public class HDWAudioRecorder 
{
	private static int					AUDIO_FRAME_BUFFER_SIZE	= 512;
    private static final String TAG = HDWAudioRecorder.class.getSimpleName();
	
	private DataOutput 					mDataOutput = null;
	private volatile boolean			isRecording = false;
	
	private long						mEncoder = 0;
	private Thread						mRecordThread = null;
	
	private final static int	frequency		= 8000;// 采样率
	private final static int	audioEncoding	= AudioFormat.ENCODING_PCM_16BIT;
	
	public HDWAudioRecorder(DataOutput op)
	{
		mDataOutput = op;

		System.loadLibrary("V5FFModule");
		mEncoder = CreateAudioEncoder(AUDIO_FRAME_BUFFER_SIZE, 1);
	}
	
	public void start()
	{
		isRecording = true;
		mRecordThread = new RecordThread();
		mRecordThread.start();
	}
	
	/**
	 * When called by the user, waits for the thread to end so the encoder is released only after
	 * its last use; otherwise the encoder is left alive.
	 */
	public void stop(boolean bCalledByUser)
	{
		isRecording = false;

		if (bCalledByUser)
		{
			// 等录音线程退出后再释放编码器，避免线程仍在编码时被释放
			try {
				if (mRecordThread != null) mRecordThread.join();
			} catch (InterruptedException e) {
			}
			ReleaseAudioEncoder(mEncoder);
		}
	}
	
	private class RecordThread extends Thread
	{
		public void run() 
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			int bufferSize = AudioRecord.getMinBufferSize(
					frequency,
					AudioFormat.CHANNEL_IN_MONO,
					audioEncoding);
			V5Log.i(TAG, "min buffer size = " + bufferSize);
			AudioRecord audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, frequency,
					AudioFormat.CHANNEL_IN_MONO, audioEncoding,
					bufferSize);
			try {
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				audioRecord.release(); // 麦克风被占用等
				return;
			}
			
			// Holds two frames: fewer than 512 bytes are pending before each read, so a read of up
			// to 512 always fits.
			byte[] buffer = new byte[AUDIO_FRAME_BUFFER_SIZE * 2];
			
			byte[] out = new byte[1024];
			int outSize = 0;
			int nLen = 0;
			while (isRecording) 
			{
			    int nRead = audioRecord.read(buffer, nLen, AUDIO_FRAME_BUFFER_SIZE);
				// A zero or negative result is skipped and the read is retried while recording
				// continues.
				if (nRead <= 0) continue;
				
				// accumulate PCM until a full frame is available
				nLen += nRead;
	            if(nLen < AUDIO_FRAME_BUFFER_SIZE)
	            {
	            	continue;
	            }
				
				// The raw call receives all nLen pending bytes, which can be more than 512, while
				// only the first 512 are encoded.
				if(mDataOutput.dealAudioRawData(buffer, nLen)) 
				{
					if(MainActivity.isMute) {
						for(int k=0 ; k<64 ; k++) {
							out[k] = 0;
						}
						V5Log.d("The Audio size is ", out.toString());
					} else {
						outSize = EncodeAudioFrame(mEncoder, buffer, AUDIO_FRAME_BUFFER_SIZE, out, out.length);
						V5Log.d("The Audio size is ", String.valueOf(outSize));
					}
					mDataOutput.dealAudioEncData(out, 0, outSize);
				}
				
				// Keeps the leftover bytes for the next frame: reads of 300 and 300 give nLen 600,
				// the first 512 are used and the last 88 move to the front.
				nLen -= AUDIO_FRAME_BUFFER_SIZE;
				if(nLen > 0) System.arraycopy(buffer, AUDIO_FRAME_BUFFER_SIZE, buffer, 0, nLen);
				
			}
			audioRecord.stop();
			audioRecord.release();
		}
	}
	
	private native long CreateAudioEncoder(int framesize, int channelcount);
	private native int EncodeAudioFrame(long nEncoder, byte buff[], int len, byte outbuff[], int outlen);
	private native void ReleaseAudioEncoder(long gEncoder);

}
