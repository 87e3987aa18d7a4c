/*
 * Java wrapper around a native video encoder from the V5FFModule library. InitDevice creates an
 * encoder for a given frame size and allocates an output buffer, and Stop releases the encoder
 * when called by the user while mCamera is set.
 */
package com.rensalia;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.solrofen.plbce.utility.V5Log;

public class HDWVideoRecorder implements MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener
{
	private static final String TAG = "HDWVideoRecorder";
	
	public Camera					mCamera = null;
	private boolean					mIsRunning = false;

	private int mVideoWidth = 352;
	private int mVideoHeight = 288;
	
	private long					mEncoder = 0;
	
	public byte[]					mEncodedData = null;
	public int						mEncodeDataSize = 0;
	
	static {
		// Runs once at class load, before any native method here can be called.
		System.loadLibrary("V5FFModule");
    }
	
	public HDWVideoRecorder(DataOutput dataOutput) {
	}
	
	public long InitDevice(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		V5Log.i(TAG, "videoWidth = " + width + "  videoHeight = " + height);
		// Arguments by position: bit rate 512000, sample rate 1, gop 8, qMin 5, deNoise 0; the
		// returned handle is kept for ReleaseVideoEncoder.
		mEncoder = CreateVideoEncoder(mVideoWidth, mVideoHeight, 500*1024, 1, 8, 5, 0);
		// One byte per pixel, e.g. 352×288 gives a 101376-byte buffer.
		mEncodeDataSize = width * height;
		mEncodedData = new byte[mEncodeDataSize];
		
		return mEncoder;
	}

	public void Start() 
	{

	}
	
	public void Stop(boolean bCalledByUser)
	{		
		if(mCamera != null) 
		{
			if (bCalledByUser)
			{
				ReleaseVideoEncoder(mEncoder);
			}
			
		}

	}
	
	// MediaRecorder.OnInfoListener
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) 
	{
		
	}
	// MediaRecorder.OnErrorListener
	@Override
	public void onError(MediaRecorder mr, int what, int extra) 
	{
		
	}
	
	public void onPreviewFrame(byte[] data, Camera camera)
	{
	}
	
	public native long CreateVideoEncoder(
			int nWidth, 
			int nHeight, 
			int nBitRate, 
			int nSampleRate, 
			int gop, 
			int qMin, 
			int deNoise
	);
	public native int EncodeVideoFrame(long nEncoder, byte[] data, byte[] encData, int size);
	public native void ReleaseVideoEncoder(long nEncoder);

}
