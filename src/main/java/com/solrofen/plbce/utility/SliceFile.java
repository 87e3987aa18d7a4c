/*
 * Uploads one file in fixed-size slices on a background thread, with one multipart POST per slice
 * to a numbered URL. A per-slice mark array taken from the VideoInfo decides which slices still
 * need sending, so an upload can resume by skipping slices already marked. Progress and failures
 * reach the caller only as Handler messages: one per accepted slice, and one if an exception ends
 * the thread. The volatile stop flag, set by sotpUpload, is checked after each loop pass to end
 * the thread early.
 */
package com.solrofen.plbce.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solrofen.plbce.activity.UploadVideoActivity;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.VideoInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SliceFile {
	
	private VideoInfo mVideoinfo = null;
	private Handler mHandler = null;
	
	private int maxIndex = 0;
	private String upload_url = "";
	/**
	 * Holds one entry per slice: 0 means still to send, 1 means the server accepted it; the loop
	 * writes 1 into an entry on success.
	 */
	private int file_psize[] = null;
	
	/**
	 * The one-based number of the slice currently being sent, reported on stop and on failure.
	 */
	private int index = 0; //记录当前上传的index
	
	public volatile boolean stop = false;
	
	Thread threadPool = null;
	
	private int slice_filesize = 0; //大小
	
	private static final int REQUEST_TIMEOUT = 10 * 1000; //设置请求超时10秒钟  
    private static final int SO_TIMEOUT = 10 * 1000; //设置等待数据超时时间10秒钟  
	
	public SliceFile(Handler mHadler, VideoInfo vi) {
		super();
		maxIndex = vi.getIndexSize();
		upload_url = vi.getUploadUrl();
		file_psize = vi.getFileMark();
		mHandler = mHadler;
		mVideoinfo = vi;
		slice_filesize = VideoInfo.slice_filesize;
	}

	public Thread getFile(final String path, final int position)
	{
		threadPool = new Thread(new Runnable() {
			@Override
			public void run() {
				//以只读方式打开文件
				RandomAccessFile raf = null;		
				byte [] buf1;
				try {
					raf = new RandomAccessFile(path,"r");
					buf1 = new byte[slice_filesize];
					//上传成功才进入下一片，否则重试当前片
					for(int i = 0;i < maxIndex;)
					{
						// Marked slices are skipped without network traffic. A slice whose reply
						// status is not 0 leaves i unchanged, so the same slice is sent again on
						// the next pass.
						if(file_psize[i] == 0)
						{
							long BeforeTime = System.currentTimeMillis(); 
							String url = ConstString.mUploadAddress + upload_url + "/" + (i + 1);
							index = i + 1;
							URI uploadURL = new URI(url);
							//init params
							BasicHttpParams httpParams = new BasicHttpParams();  
					        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);  
					        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
					        
							DefaultHttpClient httpClient = new DefaultHttpClient(httpParams); 
							HttpPost httpost = new HttpPost(uploadURL);	 

							// Slice i starts at byte slice_filesize times i; readFully fills the
							// whole buffer for every slice except the last.
							raf.seek(slice_filesize * i);
							int length = slice_filesize;
							if((i+1) == maxIndex)
							{
								// 最后一片可能不足一片大小，只上传读到的字节
								length = raf.read(buf1);
							}
							else
							{
								raf.readFully(buf1);
							}
							MultipartEntity reqEntity = new MultipartEntity();
							// Copies only length bytes, so the final slice is sent without
							// leftover buffer bytes; the part's file name is the slice number.
							ByteArrayBody bab = new ByteArrayBody(Arrays.copyOf(buf1, length), index + "");
							
							httpost.setHeader("_ticket", PersonalInfo.mSid);
							reqEntity.addPart("file", bab);
							httpost.setEntity(reqEntity);
							
							HttpResponse response = httpClient.execute(httpost);
							//upload speed
							long AfterTime = System.currentTimeMillis();
							int spendTime = (int) (AfterTime - BeforeTime);
							// Integer arithmetic turns the full slice size into kilobytes per
							// second; for example, 262144 bytes in 1000 ms gives 262144000 /
							// 1024000 = 256.
							float desF = slice_filesize * 1000 / (spendTime * 1024);
							int s = (int) desF;
							String str = EntityUtils.toString(response.getEntity()); 
							httpClient.getConnectionManager().shutdown();
	                        JSONObject jsonObject = new JSONObject(str);  
	                        // Only status 0 advances the loop. arg1 then carries the one-based
	                        // number of the accepted slice, arg2 the speed, and the bundle the
	                        // position passed to getFile.
	                        if (jsonObject.getInt("status") == 0) 
	                        {  
	                        	file_psize[i] = 1;
	                        	i++;
	                        	Message msg = new Message();
	                        	msg.what = UploadVideoActivity.SLICE_UPLOAD_OK;
	                        	msg.arg1 = i;
	                        	msg.arg2 = s;
	                        	Bundle b = new Bundle();
	                        	b.putInt("position", position);
                        		msg.setData(b);
                        		msg.obj = mVideoinfo;
                        		mHandler.sendMessage(msg);
	                        }
						}
						else
						{
							i++;
						}
						// Checked after every pass, so a stop request takes effect only once the
						// slice in flight finishes or fails.
						if(stop)
						{
							break;
						}
					}
				} catch (Exception e) {
					// Any exception, such as a timeout or a reply that is not JSON, ends the
					// thread; arg1 gives the slice being sent and arg2 the video id, so the caller
					// can record where to resume.
					Log.i("File", "store index =========== " + index);
					Message msg = new Message();
					msg.what = UploadVideoActivity.EXCEPTION_INTERRUPT;
					msg.arg1 = index;
					msg.arg2 = mVideoinfo.get_id();
					mHandler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					try {
						if (raf != null)
							raf.close();
					} catch (IOException e) {
					}
				}
			}
		});
		threadPool.start();
		return threadPool;
	}
	
	public int sotpUpload() {
		// Only asks the thread to end; the returned index is the slice being worked on at that
		// moment.
		stop = true;
		return index;
	}
	
	public void continueUpload() {
		// Clears the flag only; getFile must be called again to start a new upload thread.
		stop = false;
	}
	
	
}
