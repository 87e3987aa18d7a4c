/*
 * Plays a media stream through a native player handle. startPlay prepares the handle and starts a
 * reader thread, which pulls packets under nativeLock, queues audio and video packets, and opens
 * an AudioTrack and one play thread when a packet carries metadata. The play thread drains the
 * shared queue: it writes audio bytes to the track and passes video packets to the listener. Both
 * loops idle while pausing or seeking is set. stopPlay only raises stoping; once both loops have
 * ended, stopPlayThreadStop frees the handle, resets every field and reports onPlayStoped.
 */
package com.v5.android.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FFPlayer {
	private static final String TAG = FFPlayer.class.getSimpleName();
	private FFPlayerListener ffPlayerListener;
	private String playUrl;
	/**
	 * Set by playAudioStart before the play thread exists and cleared when that thread's loop
	 * ends; while it is true, further metadata packets start no new thread.
	 */
	private volatile boolean playAudioAndVideoThreadRunning = false;
	// 是否正在播放文件
	private volatile boolean isPlaying = false;
	private boolean onlyAudio = false;
	private volatile boolean pausing = false;
	private volatile boolean seeking = false;
	private volatile boolean stoping = false;
	// 播放开始时间
	private long startTime = 0;
	// 播放暂停时间
	private long pauseTime = 0;
	private long currentAudioPts = 0;
	private long currentVideoPts = 0;
	/**
	 * dataAudioPts is the pts of the last audio packet queued by the reader, and currentAudioPts
	 * is the last one sent to the track; the play thread compares the two.
	 */
	private long dataAudioPts = 0;
	private long dataVideoPts = 0;
	private boolean hasAudio = false;
	private boolean hasVideo = false;
	/**
	 * Set true only when the reader loop ends; with an empty queue, the play thread reads it as
	 * end of stream.
	 */
	private volatile boolean readPacketEnd = false;

	// 缓冲时间
	private long bufferTime = 5000;
	private AudioTrack trackplayer;
	private AVMetadata metadata;
	/**
	 * Values below 1 mean no handle; a failed prepare returns a negative value, which goes to
	 * onPlayError before this is reset to 0.
	 */
	private long ffPlayer = 0; // ffmpeg player ptr
	// 读包和跳转不能同时使用native播放器
	private final Object nativeLock = new Object();

	public static final int ERR_NO_ERR = 0;
	public static final int ERR_INIT_FAIL = -9999;
	public static final int ERR_FILE_NOT_FOUND = -2;
	public static final int ERR_READ_DATA_ERROR = -5;
	public static final int ERR_CONNECT_FAIL = -100;

	public static final int ERR_NOT_SUPPORT_AUDIO_FORMAT = -102;
	public static final int ERR_NOT_SUPPORT_VIDEO_FORMAT = -103;
	public static final int ERR_OPEN_AUDIO_CODE_ERROR = -104;
	public static final int ERR_OPEN_VIDEO_CODE_ERROR = -105;

	// Packet buffer
	Queue<AVPacket> packetQueue = new ConcurrentLinkedQueue<AVPacket>();

	/**
	 * audio and video play thread
	 */
	private class PlayAudioAndVideo implements Runnable {

		@Override
		public void run() {
			// Runs only while a session is active; the track is started before any data is written
			// to it.
			if (isPlaying) {
				Log.i(TAG, "PlayAudioAndVideo thread start");
				playAudioAndVideoThreadRunning = true;
				// Audio staging buffer of 32 KiB; a packet larger than its remaining space raises
				// BufferOverflowException, which the catch below turns into the end of the loop.
				ByteBuffer audioData = ByteBuffer.allocate(32 * 1024);
				AVPacket pkt = null;
				if(trackplayer != null)
				trackplayer.play();
				while (true) {
					if(stoping){
						audioData.clear();
						break;
					}
					try {
						if (isPausing() || isSeeking()) {
							Thread.sleep(50);
							continue;
						}

						pkt = packetQueue.poll();
						if (pkt != null) {
		 					if (pkt.getStreamIndex() == pkt.getAudioIndex()) {
								// For a stream whose duration is below 1, queued audio running
								// more than 300 pts ahead of played audio is skipped, e.g. data
								// 5400 against current 5000, so playback catches up instead of
								// lagging.
								if(metadata!=null&&metadata.getDuration()<1&&dataAudioPts-currentAudioPts>300){//网络不好，丢掉音频数据
									currentAudioPts = pkt.getPts();
									continue;
								}
								audioData.put(pkt.getData());
								if (audioData.limit() > 1024) {
									// flip sets the limit to the bytes just put, so only those
									// bytes reach the track.
									audioData.flip();
									playAudioData(audioData.array(), audioData.limit());
									audioData.clear();
									currentAudioPts = pkt.getPts();
								}
							} else if (pkt.getStreamIndex() == pkt.getVideoIndex()) {
								if (ffPlayerListener != null)
									ffPlayerListener.onVideoFrameUpdate(pkt);
							}
						} else {
							// An empty queue with the reader still running means data is late, so
							// wait 20 ms; once the reader has ended, the queue is drained and
							// playback is over.
							if (!readPacketEnd) {
								Thread.sleep(20);
							} else {
								break;
							}
						}
					} catch (Throwable e) {
						Log.e(TAG, String.valueOf(e.getMessage()));
						break;
					}
				}
				playAudioAndVideoThreadRunning = false;// 音频结束
				Log.i(TAG, "PlayAudioAndVideo thread end");

				// 线程结束，清理资源
				while (true) {
					// Teardown must wait for the reader so the native handle is not freed while a
					// read may still use it.
					if (readPacketEnd) {
						break;
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
				// The play thread calls this teardown; when no play thread was started (no metadata
				// reported audio or video), the read thread calls it instead.
				stopPlayThreadStop();
			}

		}

	}

	/**
	 * read packet thread
	 */
	private class ReadAVPacket implements Runnable {
		public void run() {
			Log.d(TAG, "ReadAVPacket thread start");
			readPacketEnd = false;
			while (true) {
				if (stoping || ffPlayer<=0) {
					break;
				}
				try {
					if (isPausing() || isSeeking()) {
						Thread.sleep(50);
						continue;
					}
					// startTime above 0 means at least one packet was read; the reader then holds
					// off in 100 ms steps while more than 8 * 50 = 400 packets are queued.
					if (startTime > 0 && packetQueue.size() > 8 * 50) {
						// 缓冲内存时间
						Log.d(TAG, "buffer too long time, sleep");
						Thread.sleep(100);
						continue;
					}
					AVPacket pkt = readAVPacket();
					if (pkt != null) {
						// Wall-clock time of the first packet; resumePlay moves it forward by each
						// pause.
						if (startTime < 1) {
							startTime = System.currentTimeMillis();
						}
						AVMetadata avm = pkt.getAVMetadata();
						if (avm != null) {
							metadata = avm;
							// Audio needs both a positive channel count and sample rate; a
							// video-only stream still starts the play thread, with no track.
							if (avm.getChannels() > 0 && avm.getSampleRate() > 0) {
								hasAudio = true;
								// AUDIO
								playAudioPrepare(avm.getChannels(), avm.getSampleRate());
								playAudioStart();
							}
							if (avm.getVideocodecid() > 0) {
								hasVideo = true;
								playAudioStart();
							}
							if (ffPlayerListener != null) {
								ffPlayerListener.onAVMetadata(avm);
							}
						}
						if (pkt.getStreamIndex() == pkt.getAudioIndex()) {
							packetQueue.offer(pkt);
							dataAudioPts = pkt.getPts();
						} else if (pkt.getStreamIndex() == pkt.getVideoIndex() && !onlyAudio) {
							packetQueue.offer(pkt);
							dataVideoPts = pkt.getPts();
						}
					} else {
						// A null packet ends reading; the native error code is sent to the
						// listener first.
						Log.w(TAG, "read avpacket is null");
						if (ffPlayerListener != null) {
							int errCode = getErrorCode();
							ffPlayerListener.onPlayError(errCode);
						}
						// 播放无数据
						// 播放结束
						break;
					}
				} catch (Throwable e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					break;
				}
			}
			// Captured before readPacketEnd is set, because the play thread may then run teardown
			// and clear hasAudio and hasVideo, which would make the reader tear down a second
			// time.
			boolean playThreadStarted = hasAudio || hasVideo;
			readPacketEnd = true;
			Log.d(TAG, "ReadAVPacket thread end");
			if (!playThreadStarted) {
				stopPlayThreadStop();
			}
		}
	}

	/**
	 * Returns false if a session is active or prepare fails; a leftover handle from an earlier
	 * session is freed before preparing.
	 */
	public synchronized boolean startPlay(String playUrl, boolean onlyAudio) {
		boolean bRet = false;
		if (isPlaying) {
			Log.w(TAG, "is playing");
		} else {
			if(ffPlayer>0)
				ffPlayerFree(ffPlayer);

			this.playUrl = playUrl;
			this.onlyAudio = onlyAudio;

			this.pausing = false;
			this.seeking = false;
			currentAudioPts = 0;
			currentVideoPts = 0;
			dataAudioPts = 0;
			dataVideoPts = 0;
			this.hasAudio = false;
			this.hasVideo = false;
			packetQueue.clear();
			playAudioAndVideoThreadRunning = false;
			this.stoping = false;

			// playtype is 1 for audio only, 0 otherwise.
			this.ffPlayer = ffPlayerPrepare(this.playUrl, onlyAudio ? 1 : 0, ffPlayerListener);
			if (ffPlayer < 1) {
				Log.e(TAG, "init ff player error");
				if (ffPlayerListener != null)
					ffPlayerListener.onPlayError((int) ffPlayer);
				ffPlayer = 0;
			} else {
				if (ffPlayerListener != null)
					ffPlayerListener.onPlayConnected();
				isPlaying = true;
				// start read avpacket thread
				Thread thread = new Thread(new ReadAVPacket());
				thread.start();

				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Stopping is asynchronous: it returns at once, and completion is signalled by onPlayStoped
	 * from the worker threads.
	 */
	public synchronized boolean stopPlay() {
		boolean bRet = true;
		if (!isPlaying) {
			Log.w(TAG, "is not playing");
			bRet = false;
		} else {
			this.stoping = true;
		}
		return bRet;
	}

	public synchronized boolean pausePlay() {
		boolean bRet = true;
		if (!isPlaying) {
			bRet = false;
		} else {
			this.pausing = true;
			// pauseTime lets resumePlay exclude the pause from elapsed time.
			pauseTime = System.currentTimeMillis();
			// AUDIO
			if (trackplayer != null) {
				Log.d(TAG, "audio track pause");
				trackplayer.pause();
			}
		}
		return bRet;
	}

	public synchronized boolean resumePlay() {
		boolean bRet = false;
		if (isPlaying && pausing) {
			this.pausing = false;
			// Paused at 10000 ms and resumed at 13000 ms, startTime moves 3000 ms later, so time
			// measured from it skips the pause.
			startTime += (System.currentTimeMillis() - pauseTime);
			// AUDIO
			if (trackplayer != null) {
				Log.d(TAG, "audio track play (resume)");
				trackplayer.play();
			}
			bRet = true;
		}
		return bRet;
	}

	public synchronized boolean seekPlay(long time) {
		boolean bRet = false;
		Log.i(TAG, "seek to " + time);
		// If seeking is already set, returns false without calling the native seek.
		if (!seeking) {
			seeking = true;
			try {
				// The 55 ms sleep is a little longer than the threads' 50 ms idle poll. This gives
				// both loops time to see seeking; a read still running holds nativeLock, so the
				// seek waits for it.
				Thread.sleep(55);
			} catch (InterruptedException e) {
			}
			int errCode;
			synchronized (nativeLock) {
				errCode = ffPlayerSeek(ffPlayer, time, ffPlayerListener);
			}
			if (errCode == ERR_NO_ERR) {
				Log.d(TAG, "seek succeed");
				// 跳转前缓冲的包不再播放
				packetQueue.clear();
			} else {
				Log.d(TAG, "seek failed");
			}
			seeking = false;
			bRet = errCode == ERR_NO_ERR;
		}
		return bRet;
	}

	private synchronized void stopPlayThreadStop() {
		/**
		 * 停止播放
		 */
		// audio
		playAudioStop();
		//播放结束
		int errCode = getErrorCode();
		Log.e(TAG, "error code=" + errCode);
		// 释放播放资源

		if(ffPlayer>0)
			ffPlayerFree(ffPlayer);
		ffPlayer = 0;
		// media info
		isPlaying = false;
		pausing = false;
		seeking = false;
		currentAudioPts = 0;
		currentVideoPts = 0;
		startTime = 0;
		pauseTime = 0;
		dataAudioPts = 0;
		dataVideoPts = 0;
		hasAudio = false;
		hasVideo = false;
		this.metadata = null;
		packetQueue.clear();
		stoping = false;
		isPlaying = false;

		// The state is cleared before the listener is told, so a session that the callback starts
		// keeps its own state; startPlay from other threads waits until this teardown returns.
		if (ffPlayerListener != null)
			ffPlayerListener.onPlayStoped();
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * 音频
	 * 
	 * @param channels
	 * @param sample_rate
	 */
	public void playAudioPrepare(int channels, int sample_rate) {
		if (channels < 1 || sample_rate < 1) {
			Log.i(TAG, "channels=" + channels + ",sample_rate=" + sample_rate + " error ");
			return;
		}
		if (trackplayer != null) {
			Log.i(TAG, "track player is running.");
			return;
		}
		Log.e(TAG, "audio prepare channels=" + channels + ",sample_rate=" + sample_rate);
		// Any channel count other than 1 is treated as stereo, and the track buffer is the minimum
		// size for these settings.
		int bufsize = AudioTrack.getMinBufferSize(sample_rate, (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.d(TAG, "audio track min buffer size=" + bufsize);

		// Stream mode, so audio is fed by write calls from playAudioData.
		trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate, channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
		trackplayer.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				Log.d("TAG", "onMarkerReached");
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
				Log.d("TAG", "onPeriodicNotification");
			}
		});
	}

	/**
	 * Called for both audio and video metadata; the flag keeps it to one play thread per session.
	 */
	public void playAudioStart() {
		if (!playAudioAndVideoThreadRunning) {
			// 先置位，再次调用时不会启动第二个播放线程
			playAudioAndVideoThreadRunning = true;
			Thread thread = new Thread(new PlayAudioAndVideo());
			thread.start();
		} else {
			Log.e(TAG, "playAudioAndVideoThreadRunning = true");
		}
	}

	private void playAudioData(byte[] buf, int bufSize) {
		if (trackplayer != null) {
			trackplayer.write(buf, 0, bufSize);
			// New data restarts a paused track, so audio resumes once writes continue.
			if (AudioTrack.PLAYSTATE_PAUSED == trackplayer.getPlayState()) {
				Log.d(TAG, "new audio data, audio track play");
				trackplayer.play();
			}
		} else {
			Log.e(TAG, "audio trackplayer is null");
		}
	}

	/**
	 * The track is nulled after release so that playAudioPrepare builds a new one for the next
	 * session.
	 */
	private void playAudioStop() {
		if (trackplayer != null) {
			trackplayer.stop();
			trackplayer.flush();
			trackplayer.release();
			trackplayer = null;
		}
	}

	/****************************************************************************************************************************************
	 * JNI Method
	 ****************************************************************************************************************************************/
	private native long ffPlayerPrepare(String url, int playtype, FFPlayerListener ffPlayerListener);

	private native AVPacket ffPlayerReadAVPacket(long params, FFPlayerListener ffPlayerListener);

	private native int ffPlayerSeek(long params, long m_second, FFPlayerListener ffPlayerListener);

	private native int ffPlayerFree(long params);

	private native int ffGetErrorCode(long params);

	/**
	 * Passes the current handle, which is 0 once teardown has run.
	 */
	public int getErrorCode() {
		return ffGetErrorCode(this.ffPlayer);
	}

	/**
	 * Holding nativeLock keeps a read and ffPlayerSeek from using the native player at once.
	 */
	private AVPacket readAVPacket() {
		synchronized (nativeLock) {
			return ffPlayerReadAVPacket(this.ffPlayer, this.ffPlayerListener);
		}
	}

	public boolean isPausing() {
		return pausing;
	}

	public void setPausing(boolean pausing) {
		this.pausing = pausing;
	}

	public boolean isSeeking() {
		return seeking;
	}

	public void setSeeking(boolean seeking) {
		this.seeking = seeking;
	}

	public long getCurrentAudioPts() {
		return currentAudioPts;
	}

	public long getCurrentVideoPts() {
		return currentVideoPts;
	}

	public void setCurrentVideoPts(long currentVideoPts) {
		this.currentVideoPts = currentVideoPts;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * The listener may be null; every call site checks it before use.
	 */
	public FFPlayer(FFPlayerListener ffPlayerListener) {
		this.ffPlayerListener = ffPlayerListener;
	}

	/****************************************************************************************************************************************
	 * native init
	 ****************************************************************************************************************************************/
	static {
		// Loads the native library when the class loads, before any native method can be called.
		System.loadLibrary("V5FFModule");
	}
}
