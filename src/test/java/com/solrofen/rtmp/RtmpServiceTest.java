package com.solrofen.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.red5.server.messaging.IMessage;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.message.RTMPMessage;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpServiceTest {

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void waitUntil(long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Bytes the RTMP server has received for a stream, from its rtmp_stat page. */
	static long bytesIn(int httpPort, String stream) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + httpPort + "/stat").openStream();
		String stat = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		int at = stat.indexOf("<name>" + stream + "</name>");
		if (at < 0) {
			return -1;
		}
		int from = stat.indexOf("<bytes_in>", at) + 10;
		return Long.parseLong(stat.substring(from, stat.indexOf("</bytes_in>", from)));
	}

	@Test
	public void videoTagHeaderFollowsThePictureType() throws Exception {
		final List<IMessage> pushed = new ArrayList<IMessage>();
		RtmpService rtmp = new RtmpService("127.0.0.1", "live", "cam2") {
			public void pushMessage(IMessage msg, boolean bReserver) {
				pushed.add(msg);
			}
		};
		// picture type in bits 6 and 5 of the fifth byte: key, inter, disposable
		byte[][] frames = { { 0, 0, 0, 0, 0x00, 7 }, { 0, 0, 0, 0, 0x20, 7 }, { 0, 0, 0, 0, 0x40, 7 } };
		int[] headers = { 18, 34, 50 };
		for (int i = 0; i < frames.length; i++) {
			rtmp.writeFlvVideo(frames[i], frames[i].length, i * 40);
			IoBuffer body = ((VideoData) ((RTMPMessage) pushed.get(i)).getBody()).getData();
			assertEquals(7, body.limit());
			assertEquals(headers[i], body.get(0));
			assertEquals(7, body.get(6));
		}
	}

	@Test
	public void publishesVideoAndAudioTagsToAnRtmpServer() throws Exception {
		int rtmpPort = freePort();
		final int httpPort = freePort();
		File dir = Files.createTempDirectory("nginx-rtmp").toFile();
		new File(dir, "tmp").mkdir();
		String conf = new String(Files.readAllBytes(new File("src/test/resources/rtmp/nginx.conf").toPath()),
				StandardCharsets.UTF_8).replace("RTMP_PORT", "" + rtmpPort).replace("HTTP_PORT", "" + httpPort);
		Files.write(new File(dir, "nginx.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
		Process nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", "nginx.conf").redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
		try {
			waitUntil(10000, () -> {
				try {
					return bytesIn(httpPort, "none") == -1;
				} catch (Exception e) {
					return false;
				}
			});
			final List<Integer> states = new CopyOnWriteArrayList<Integer>();
			final RtmpService rtmp = new RtmpService("127.0.0.1", rtmpPort, "live", "cam1", "live");
			rtmp.setCallback(new RtmpService.RtmpCallback() {
				public void onStateChanged(int state) {
					states.add(state);
				}
			});
			byte[] frame = new byte[2000];
			frame[4] = 0x65;
			rtmp.writeFlvVideo(frame, frame.length, 0);
			assertTrue(states.isEmpty());

			// a second connect before the server has answered the first does nothing
			rtmp.connect();
			rtmp.connect();
			waitUntil(15000, () -> states.contains(RtmpService.PUBLISHED));
			assertEquals(RtmpService.STREAM_CREATING, (int) states.get(0));
			assertEquals(1, states.stream().filter(s -> s == RtmpService.STREAM_CREATING).count());
			assertTrue(states.contains(RtmpService.PUBLISHING));
			final long before = bytesIn(httpPort, "cam1");
			byte[] audio = new byte[160];
			for (int i = 1; i <= 25; i++) {
				rtmp.writeFlvVideo(frame, frame.length, i * 40);
				rtmp.writeAudioTag(audio, audio.length, i * 40);
			}
			waitUntil(10000, () -> bytesIn(httpPort, "cam1") - before >= 25 * (frame.length + audio.length));

			rtmp.disconnect();
			assertEquals(RtmpService.STOPPED, (int) states.get(states.size() - 1));
		} finally {
			nginx.destroy();
			nginx.waitFor();
		}
	}
}
