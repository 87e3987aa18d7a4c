/*
 * Publishes a live stream to an RTMP server through the Red5 RTMPClient, wrapping encoded video
 * and audio frames in FLV tags. After connect, resultReceived asks for a stream once the
 * connection succeeds and publishes once createStream returns a numeric id. onStreamEvent then
 * marks the stream PUBLISHED when the server reports NetStream.Publish.Start. The state field
 * moves through the ordered constants STOPPED to PUBLISHED, each reported change going to the
 * optional RtmpCallback, and exceptions or a closed connection drop it back to STOPPED.
 */
package com.solrofen.rtmp;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.flv.impl.Tag;
import org.red5.io.utils.ObjectMap;
import org.red5.server.messaging.IMessage;
import org.red5.client.net.rtmp.ClientExceptionHandler;
import org.red5.client.net.rtmp.INetStreamEventHandler;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.FlexStreamSend;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.Unknown;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.stream.message.RTMPMessage;

public class RtmpService  implements INetStreamEventHandler, IPendingServiceCallback, ClientExceptionHandler
{
	private static final String TAG = RtmpService.class.getSimpleName();
	
	private List<IMessage> frameBuffer = new ArrayList<IMessage>();
	
	/**
	 * Values 0 to 4 in connection order, so pushMessage and disconnect can test progress with >=.
	 */
	public final static int STOPPED = 0;
	public final static int CONNECTING = STOPPED + 1;
	public final static int STREAM_CREATING = CONNECTING + 1;
	public final static int PUBLISHING = STREAM_CREATING + 1;
	public final static int PUBLISHED = PUBLISHING + 1;
	
	private int state = STOPPED;
	
	private int prevSize = 0;
	
	private RTMPClient rtmpClient;
	
	private Number streamId;
	
	private long audioTimeBase = 0;
	private int sampleRate = 8000;
	private int channle = 1;
	
	private RtmpCallback callback;
	
	private String host;
	private int port;
	private String app;
	
	private String publishName;
	private String publishMode;
	
	public RtmpService(String host, int port, String app, String publishName, String publishMode)
	{
		this.host = host;
		this.port = port;
		this.app = app;
		
		this.publishName = publishName;
		this.publishMode = publishMode;
	}
	
	/**
	 * Uses the default RTMP port 1935 and the live publish mode.
	 */
	public RtmpService(String host, String app, String publishName)
	{
		this(host, 1935, app, publishName, "live");
	}
	
	public void setCallback(RtmpCallback callback)
	{
		this.callback = callback;
	}
	
	public void setChannle(int channle)
	{
		this.channle = channle;
	}

	public void handleException(Throwable throwable)
	{
		state = STOPPED;
		notifyStateChanged();
		Log.e(TAG, "catch exception : " + throwable.getMessage());
	}
	
	public void onStreamEvent(Notify notify)
	{
		ObjectMap objectMap;
		String code;
		// Expects the first call argument to be an ObjectMap holding a code entry; any code other
		// than NetStream.Publish.Start is ignored.
		objectMap = (ObjectMap)notify.getCall().getArguments()[0];
		code = (String)objectMap.get("code");
		
		if ("NetStream.Publish.Start".equals(code))
		{
			state = PUBLISHED;
			notifyStateChanged();
			// Queued messages go out in the order they were added.
			while(frameBuffer.size() > 0)
			{
				rtmpClient.publishStreamData(streamId, frameBuffer.remove(0));
			}
		}
	}
	
	/**
	 * Sends at once when published; before that the message is queued only if bReserver is true
	 * and otherwise dropped. Both writers in this class pass false.
	 */
	public void pushMessage(IMessage msg, boolean bReserver) throws IOException
	{
		if (state >= PUBLISHED && msg instanceof RTMPMessage)
		{
			rtmpClient.publishStreamData(streamId, msg);
		}
		else if (bReserver)
		{
			frameBuffer.add(msg);
		}
	}
	
	public void resultReceived(IPendingServiceCall call)
	{
		Log.e(TAG, "resultReceived:> " +call.getServiceMethodName());
		// After connect succeeds a stream is requested; after createStream a numeric result is
		// taken as the stream id and publishing starts, and any other result disconnects.
		if ("connect".equals(call.getServiceMethodName()))
		{
			state = STREAM_CREATING;
			rtmpClient.createStream(this);
		}
		else if ("createStream".equals(call.getServiceMethodName()))
		{
			Object obj = call.getResult();
			if (obj instanceof Number)
			{
				streamId = (Number)obj;
				rtmpClient.publish(streamId, publishName, publishMode, this);
				state = PUBLISHING;
			}
			else
			{
				rtmpClient.disconnect();
				state = STOPPED;
			}
		}
		// Runs for every result, including methods other than connect and createStream, which
		// leave the state unchanged.
		notifyStateChanged();
	}
	public  IMessage makeMessageFromTag(Tag tag) 
	{
		 IRTMPEvent msg = null;
		// Maps the type id to a Red5 event: 8 audio, 9 video, 18 notify, 20 invoke, 15 flex stream
		// send. Other ids become Unknown, so msg is never null below.
		switch (tag.getDataType()) 
		{
        	case 8:
            	msg = new AudioData(tag.getBody());
            	break;
        	case 20:
            	msg = new Invoke(tag.getBody());
            	break;
        	case 15:
        		msg = new FlexStreamSend(tag.getBody());
        		break;
        	case 18:
            	msg = new Notify(tag.getBody());
            	break;
        	case 9:
            	msg = new VideoData(tag.getBody());
            	break;
        	default:
            	Log.w(TAG, "unknown type " + tag.getDataType());
            	msg = new Unknown(tag.getDataType(), tag.getBody());
    	}
		
		msg.setTimestamp(tag.getTimestamp());
		return RTMPMessage.build(msg);
	}
	
	
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public void connect()
	{
		System.out.println("adsddd");
		// Ignored unless STOPPED. The client is built once and reused on later connects, with
		// handlers that reset the state to STOPPED.
		if (state > STOPPED)
		{
			return;
		}
		if (rtmpClient == null)
		{
			rtmpClient = new RTMPClient();
			rtmpClient.setExceptionHandler(this);
			
			rtmpClient.setConnectionClosedHandler(new Runnable(){
				@Override
				public void run() {
					state = STOPPED;
					notifyStateChanged();
				}
			});
		}
		state = CONNECTING;
		rtmpClient.connect(host, port, app, this);
	}
	
	public void disconnect()
	{
		// Acts only from STREAM_CREATING on; a call while still CONNECTING does nothing.
		if (state >= STREAM_CREATING)
		{
			rtmpClient.disconnect();
			state = STOPPED;
			notifyStateChanged();
		}
	}
	public void writeFlvVideo(byte[] buff,int iFrameLen,long iTimeStamp)
	{
		
		// The body is the frame plus one header byte, and prevSize adds up those sizes across
		// audio and video, e.g. a first 1000-byte frame gives a body of 1001 and prevSize 1001.
		Tag flvTag = new Tag((byte) 9, (int)iTimeStamp, iFrameLen+1, null, prevSize);
		prevSize += iFrameLen + 1;
		// Reads buff[4], so the frame must be at least 5 bytes; its picture type bits give 0 for a
		// key frame, 1 for an inter frame and 2 or 3 for a disposable one.
		byte videoHead=(byte)(buff[4] >> 5 & 3);
		IoBuffer body = IoBuffer.allocate(flvTag.getBodySize());
		body.setAutoExpand(true);
		// FLV video tag header: frame type in the high nibble, codec id 2 in the low nibble
		if(videoHead == 0) {
			body.put((byte) 18);
			
		} else if(videoHead == 1) {
			body.put((byte) 34);
		} else {
			body.put((byte) 50);
		}
		for (int i = 0; i < iFrameLen; i++) 
		{
				body.put(buff[i]);
		}
    		
		body.flip();
		body.limit(flvTag.getBodySize());
		flvTag.setBody(body);
		try {
			pushMessage(makeMessageFromTag(flvTag), false);
			
		} catch (IOException e) {
			Log.e(TAG, "writeVideoTag exception :" + e.getMessage());
		}
		
	}
	
	public void writeAudioTag(byte[] buff,int iFrameLen,long iTimeStamp)
	{
		Tag flvTag = new Tag((byte) 8, (int)iTimeStamp, iFrameLen+1, null, prevSize);
		prevSize += iFrameLen + 1;
		IoBuffer body = IoBuffer.allocate(flvTag.getBodySize());
		body.setAutoExpand(true);
		// FLV audio tag header byte
		body.put((byte) 82);
		for (int i = 0; i < iFrameLen; i++) 
		{
				body.put(buff[i]);
		}
    		
		body.flip();
		body.limit(flvTag.getBodySize());
		flvTag.setBody(body);
		try {
			pushMessage(makeMessageFromTag(flvTag), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private synchronized int getPrevSize(int currentSize)
	{
		int retSize = prevSize;
		prevSize += currentSize;
		return retSize;
	}
	
	private void notifyStateChanged()
	{
		if (callback != null)
			callback.onStateChanged(state);
	}
	
	
	public interface RtmpCallback
	{
		void onStateChanged(int state);
	}
}
