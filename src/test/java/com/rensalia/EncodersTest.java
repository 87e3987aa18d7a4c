package com.rensalia;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solrofen.plbce.Backend;
import com.v5.android.stream.FFRecorder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class EncodersTest {

	@Test
	public void audioRecorderHandsOnFramesAndTheirEncodingOrSilenceWhenMuted() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every read yields bytes of 7, so raw and encoded frames can be compared byte for
				// byte.
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		final List<byte[]> raw = new CopyOnWriteArrayList<byte[]>();
		final List<byte[]> encoded = new CopyOnWriteArrayList<byte[]>();
		HDWAudioRecorder recorder = new HDWAudioRecorder(new DataOutput() {
			public boolean dealAudioRawData(byte[] data, int size) {
				raw.add(Arrays.copyOf(data, size));
				return true;
			}

			public void dealAudioEncData(byte[] data, int offset, int size) {
				encoded.add(Arrays.copyOfRange(data, offset, offset + size));
			}

			public boolean dealVideoRawData(byte[] data, int size) {
				return false;
			}

			public void dealVideoEncData(byte[] data, int offset, int size, byte type) {
			}
		});
		MainActivity.isMute = false;
		recorder.start();
		waitFor(() -> encoded.size() > 2);
		// Reads come in 512-byte frames; unmuted, the first encoded frame equals the raw one.
		byte[] frame = new byte[512];
		Arrays.fill(frame, (byte) 7);
		assertArrayEquals(frame, raw.get(0));
		assertArrayEquals(frame, encoded.get(0));

		MainActivity.isMute = true;
		final int before = encoded.size();
		// Waiting for three more frames makes sure the last one was read after mute was set.
		waitFor(() -> encoded.size() > before + 2);
		byte[] muted = encoded.get(encoded.size() - 1);
		// A muted frame starts with at least 64 zero bytes instead of the sevens read.
		assertArrayEquals(new byte[64], Arrays.copyOf(muted, 64));
		MainActivity.isMute = false;
		// stopped while a read is under way: the encoder is freed once the thread is out
		slowMicrophone();
		// Gives the thread time to enter its 1.5 s read before stop is called.
		Thread.sleep(100);
		recorder.stop(true);
		// stop must not return while the record thread is still alive.
		assertFalse(Backend.running("com.rensalia.HDWAudioRecorder$RecordThread"));
	}

	/** A microphone that takes 1.5 s for each read. */
	static void slowMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	@Test
	public void recorderStopsAfterItsAudioThreadAndWithoutItsPreview() throws Exception {
		slowMicrophone();
		FFRecorder live = new FFRecorder(null, null, true);
		// The audio thread is now caught in a 1.5 s read, which stopRecord has to wait out.
		assertTrue(live.startRecord("rtmp://127.0.0.1/live/a"));
		Thread.sleep(100);
		assertTrue(live.stopRecord());
		// stopRecord returns only after the recorder thread has ended.
		assertFalse(Backend.running("com.v5.android.stream.FFRecorder$VideoRecorderRunable"));

		// the preview goes away while recording (the app is left): stopping still ends it
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
		});
		// A real holder whose surface is destroyed during recording, as when the app is left.
		SurfaceHolder preview = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
		FFRecorder recorder = new FFRecorder(preview, null);
		recorder.surfaceCreated(preview);
		assertTrue(recorder.startRecord("rtmp://127.0.0.1/live/b"));
		recorder.surfaceDestroyed(preview);
		assertTrue(recorder.stopRecord());
		assertFalse(recorder.isRecording());
	}

	@Test
	public void videoEncoderGetsItsBufferAndGrayIsTheLuminance() {
		HDWVideoRecorder video = new HDWVideoRecorder(null);
		long encoder = video.InitDevice(352, 288);
		assertTrue(encoder > 0);
		// The output buffer holds width × height bytes: 352 × 288 = 101376.
		assertEquals(352 * 288, video.mEncodedData.length);
		// NV21: a 352 × 288 luminance plane, then chroma of half that size, 152064 bytes in all.
		byte[] nv21 = new byte[352 * 288 * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// Luminance cycles through 0..250 so every byte differs from its neighbour; chroma is
			// 128.
			nv21[i] = (byte) (i < 352 * 288 ? i % 251 : 128);
		}
		// EncodeVideoFrame returns the number of bytes written, here the whole buffer.
		assertEquals(video.mEncodeDataSize, video.EncodeVideoFrame(encoder, nv21, video.mEncodedData, video.mEncodeDataSize));
		byte[] gray = new ImageUtilEngine().toGray(nv21, 352, 288);
		assertArrayEquals(Arrays.copyOf(nv21, 352 * 288), gray);
		assertArrayEquals(gray, video.mEncodedData);
	}
}
