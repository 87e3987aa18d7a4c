package com.v5.android.stream;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.rensalia.MainActivity;

import java.util.Arrays;

public class FFRecorder implements Camera.PreviewCallback,
		SurfaceHolder.Callback {
	static {
		System.loadLibrary("V5FFModule");
	}

	private static final String TAG = FFRecorder.class.getSimpleName();

	public static final int ERR_NOERR = 0; // 无错误
	public static final int ERR_FILE_NOT_FOUND = -2; // 文件无法找到
	public static final int ERR_CONNECT_FAIL = -100; // 连接服务器失败
	public static final int ERR_WRITE_DATA_ERROR = -5; // 网络写入错误
	public static final int ERR_NOT_SUPPORT_AUDIO_FORMAT = -102; // 不支持的音频格式
	public static final int ERR_NOT_SUPPORT_VIDEO_FORMAT = -103; // 不支持的视频格式
	public static final int ERR_OPEN_AUDIO_CODE_ERROR = -104; // 无法初始音频编码器
	public static final int ERR_OPEN_VIDEO_CODE_ERROR = -105; // 无法初始视频编码器
	public static final int ERR_INIT_ENCODER_ERROR = -106; // 无法初始编码器

	private SurfaceHolder mSurfaceHolder = null;
	private Camera mCamera = null;
	private volatile boolean isRecording = false;
	private int mVideoWidth = 352;
	private int mVideoHeight = 288;
	private volatile long ffEncoder = 0;
	private Thread audioThread = null;
	private FFRecorderListener ffRecorderListener;
	private boolean mPreviewRunning = false;

	public class VideoRecorderRunable implements Runnable {

		private static final int AUDIO_FRAME_BUFFER_SIZE = 2048;
		private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Channel layout follows the source channel count: 2 means stereo, any other value
			// mono.
			int channel = audioSourceChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO: AudioFormat.CHANNEL_IN_MONO;
			int bufferSize = AudioRecord.getMinBufferSize(audioSourceSamples, channel, audioEncoding);
			Log.i(TAG, "min buffer size = " + bufferSize);
			AudioRecord recordInstance = new AudioRecord(
					MediaRecorder.AudioSource.MIC, audioSourceSamples,
					audioSourceChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO
							: AudioFormat.CHANNEL_IN_MONO, audioEncoding,
					bufferSize);
			byte[] rawData = new byte[AUDIO_FRAME_BUFFER_SIZE];
			try {
				recordInstance.startRecording();
				// Loops until stopRecord clears isRecording or the encoder handle is reset to 0;
				// each read is passed to the encoder with its actual byte count.
				while (isRecording && ffEncoder > 0) {
					int readBytes = recordInstance.read(rawData, 0,
							rawData.length);
					if (readBytes > 0) {
						if (MainActivity.isMute) {
							Arrays.fill(rawData, 0, readBytes, (byte) 0);
						}
						ffEncodeAudio(ffEncoder, rawData, readBytes);

						int code = getErrorCode();
						if (code != ERR_NOERR && ffRecorderListener != null) {
							ffRecorderListener.onRecordError(code);
						}
					}
				}

			} catch (Throwable t) {
				Log.e(TAG, String.valueOf(t.getMessage()));

			} finally {
				// Always stops and releases the microphone, even when starting or encoding throws.
				if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					recordInstance.stop();
				recordInstance.release();
			}
		}
	}

	public FFRecorder(SurfaceHolder surfaceHolder, FFRecorderListener l,
			boolean noPreview) {
		isRecording = false;
		this.noPreview = noPreview;

		if (!this.noPreview) {
			mSurfaceHolder = surfaceHolder;
			// Registered before the null check below, so a null holder fails here when preview is
			// enabled.
			mSurfaceHolder.addCallback(this);
			if (mSurfaceHolder != null)
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		ffRecorderListener = l;
	}

	public FFRecorder(SurfaceHolder surfaceHolder, FFRecorderListener l) {
		this(surfaceHolder, l, false);
	}

	public boolean initDevice(int width, int height) {
		videoSourceWidth = width;
		videoSourceHeight = height;
		return true;
	}

	public void setVideoSize(int source_width, int source_height,
			int dest_width, int dest_height) {

		videoSourceWidth = source_width;
		videoSourceHeight = source_height;
		videoDestWidth = dest_width;
		videoDestHeight = dest_height;

		Log.i(TAG, "src width=" + videoSourceWidth + ",src height="
				+ videoSourceHeight + ",dst width=" + videoDestWidth
				+ ",dst Height=" + videoDestHeight);
	}

	public void setAudioParamters(int codec, int sourceSampleRate,
			int sourceChannels, int destSampleRate, int destChannels,
			int bitRate) {
		audioCodec = codec;
		audioSourceSamples = sourceSampleRate;
		audioSourceChannels = sourceChannels;
		audioDestSamples = destSampleRate;
		audioDestChannels = destChannels;
		audioDestBitRate = bitRate;

		Log.i(TAG, "audio codec=" + audioCodec + ",source samples="
				+ audioSourceSamples + ",source channels="
				+ audioSourceChannels + ",dest samples=" + audioDestSamples
				+ ",dest channels=" + audioDestChannels + ",dest bitRate="
				+ audioDestBitRate);
	}

	public void setVideoParameters(int videoCodec, int fps, int qmin, int qmax,
			int gopSize, int bitRate) {
		this.videoCodec = videoCodec;
		setVideoParameters(fps, qmin, qmax, gopSize, bitRate);
	}

	public void setVideoParameters(int fps, int qmin, int qmax, int gopSize,
			int bitRate) {
		videoFps = fps;
		videoQmin = qmin;
		videoQmax = qmax;
		videoGopSize = gopSize;
		videoBitRate = bitRate;

		Log.i(TAG, "video fps=" + videoFps + ",qmin=" + videoQmin + ",qmax="
				+ videoQmax + ",gop size=" + videoGopSize + ",biteRate="
				+ videoBitRate);
	}

	String saveDropFile;

	public void setSaveDropFile(String saveDropFile) {
		this.saveDropFile = saveDropFile;
	}

	public synchronized boolean startRecord(String recordFile) {
		return startRecord(recordFile, null);
	}

	public synchronized boolean startRecord(String recordFile, String recordFile2) {
		Log.i(TAG, "start record to url: " + recordFile);
		Log.i(TAG, "start record to url2:" + recordFile2);

		if (!noPreview && mCamera == null) {
			Log.e(TAG, "mCamera is null");
			return false;
		}

		if (isRecording) {
			Log.w(TAG, "is recording");
			return false;
		}

		// Frees an encoder left over from an earlier session before a new one is prepared.
		if (ffEncoder > 0) {
			ffFree(ffEncoder);
			ffEncoder = 0;
		}

		recordUrl = recordFile;
		recordUrl2 = recordFile2;
		ffEncoder = ffRecordPrepare(recordUrl, recordUrl2, saveDropFile,
				audioSourceSamples, audioSourceChannels, audioCodec,
				audioDestSamples, audioDestBitRate, audioDestChannels,
				videoCodec, videoSourceWidth, videoSourceHeight,
				videoDestWidth, videoDestHeight, videoFps, videoQmin,
				videoQmax, videoGopSize, videoBitRate, quality);

		// The native prepare returns a handle; values below 1 mean failure and leave recording
		// off.
		if (ffEncoder < 1) {
			Log.e(TAG, "create ff encoder error");
			return false;
		} else {
			Log.d(TAG, "create ff encoder succeed");
		}

		// The flag is set before the camera callback and audio thread start, since both check it
		// and stop encoding once it is false.
		isRecording = true;
		if (!noPreview) {
			mCamera.setPreviewCallback(this);
		}
		startAudioRecord();
		return true;
	}

	String recordUrl;
	String recordUrl2;

	public int getCurrentFps() {
		return ffCurrentFps(ffEncoder);
	}

	public int getCurrentBitRate() {
		return ffCurrentBitRate(ffEncoder);
	}

	public int getAudioDataSizeCount() {
		return ffAudioDataSizeCount(ffEncoder);
	}

	public int getVideoDataSizeCount() {
		return ffVideoDataSizeCount(ffEncoder);
	}
	
	public int getVideoDataDropSizeCount() {
		return ffVideoDataDropSizeCount(ffEncoder);
	}

	public int getVideoFrameCount() {
		return ffVideoFrameCount(ffEncoder);
	}
	
	public int getVideoFrameDropCount() {
		return ffVideoFrameDropCount(ffEncoder);
	}

	public int getErrorCode() {
		return ffGetErrCode(ffEncoder);
	}

	private void startAudioRecord() {
		Log.d(TAG, "start audio record thread");
		audioThread = new Thread(new VideoRecorderRunable());
		audioThread.start();
	}

	public synchronized boolean stopRecord() {
		Log.i(TAG, "stop record");
		// The camera may already be gone (surfaceDestroyed releases it); the encoder and the
		// audio thread must still be stopped.
		if (!noPreview && mCamera == null) {
			Log.e(TAG, "mCamera is null");
		}

		if (!isRecording) {
			Log.w(TAG, "is not recording");
			return false;
		}

		if (!noPreview && mCamera != null) {
			// Frames stop first, then the flag is cleared, then the audio thread is waited for so
			// it has left its loop before the encoder is freed.
			mCamera.setPreviewCallback(null);
		}
		isRecording = false;
		try {
			audioThread.join();
		} catch (InterruptedException e) {
		}
		ffFree(ffEncoder);
		ffEncoder = 0;

		if (ffRecorderListener != null) {
			ffRecorderListener.onRecordStoped();
		}
		return true;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isRecording) {
			// No lock is taken here, so a frame may arrive while stopRecord is freeing the
			// encoder; the flag and the wait in stopRecord are the only guard.
			ffEncodeVideo(ffEncoder, data, data.length);
			int code = getErrorCode();
			if (code != ERR_NOERR && ffRecorderListener != null) {
				ffRecorderListener.onRecordError(code);
			}
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Defaults used by ffRecordPrepare unless the setters change them before startRecord.
	 */
	int audioSourceSamples = 8000;
	int audioSourceChannels = 1;
	int audioCodec = 5;
	int audioDestSamples = 8000;
	int audioDestBitRate = 64000;
	int audioDestChannels = 1;
	int videoCodec = 2;
	int videoSourceWidth = 352;
	int videoSourceHeight = 288;
	int videoDestWidth = 352;
	int videoDestHeight = 288;
	int videoFps = 30;
	int videoQmin = 12;
	int videoQmax = 28;
	int videoGopSize = 18;
	int videoBitRate = 256000;
	int quality = 0;
	boolean noPreview = false;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged");
		Log.d(TAG, "width=" + width + ",heigth=" + height);

		if (mPreviewRunning && !noPreview) {
			mCamera.stopPreview();
		}
		// Preview size is always taken from the configured source size, not the surface size
		// passed in, and it also becomes the destination size.
		int width1 = videoSourceWidth;
		int height1 = videoSourceHeight;

		if (!noPreview) {
			Camera.Parameters p = mCamera.getParameters();
			p.setPreviewFrameRate(videoFps);
			p.setPreviewSize(width1, height1);
			mCamera.setParameters(p);
		}
		videoDestWidth = width1;
		videoDestHeight = height1;
		mVideoWidth = width1;
		mVideoHeight = height1;
		try {
			if (!noPreview) {
				mCamera.setPreviewDisplay(mSurfaceHolder);
				// The preview is turned 90 degrees for display only; the frame data passed to the
				// encoder keeps the camera layout.
				mCamera.setDisplayOrientation(90);
				mCamera.startPreview();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		mPreviewRunning = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");

		if (!noPreview) {
			// Opens the default camera; it is released in surfaceDestroyed, and any start before
			// this point fails with a null camera.
			mCamera = Camera.open();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");

		if (!noPreview && mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
	}

	public void setAutoFocus() {
		if (mCamera != null) {
			mCamera.autoFocus(null);
		}
	}

	private native boolean ffIsKeyFrame(long pointer);

	private native int ffAudioDataSizeCount(long pointer);

	private native int ffVideoDataSizeCount(long pointer);

	private native int ffVideoDataDropSizeCount(long pointer);

	private native int ffVideoFrameCount(long pointer);

	private native long ffRecordPrepare(String url, String url2,
			String timestampDropsFile, int audioSourceSamples,
			int audioSourceChannels, int audioCodec, int audioDestSamples,
			int audioDestBitRate, int audioDestChannels, int videoCodec,
			int videoSourceWidth, int videoSourceHeight, int videoDestWidth,
			int videoDestHeight, int videoFps, int videoQmin, int videoQmax,
			int videoGopSize, int videoBitRate, int quality);

	private native int ffEncodeVideo(long pointer, byte[] data, int len);

	private native int ffEncodeAudio(long pointer, byte[] data, int len);

	private native int ffFree(long pointer);

	private native int ffCurrentFps(long pointer);

	private native int ffCurrentBitRate(long pointer);

	private native int ffGetErrCode(long pointer);
	
	private native int ffVideoFrameDropCount(long encoder);
}
