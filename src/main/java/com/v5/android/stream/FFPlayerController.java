/*
 * Connects an FFPlayer to an FFPlayerView and a popup control bar, acting as the player's listener
 * and forwarding connect, error and stop events to an optional outer listener. Player callbacks
 * and the worker threads started by start() do not touch views directly; they post integer codes
 * to the Handler, whose handleMessage runs the matching update, so dialogs, toasts, buttons, seek
 * bar and frame drawing happen on the Handler's thread. Status, duration, error code, the latest
 * packet and the time text live in fields shared by both sides. start() needs a URL from setUrl
 * first, or it only shows a message.
 */
package com.v5.android.stream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbce.R;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class FFPlayerController implements FFPlayerListener {
	
	private static final String TAG = FFPlayerController.class.getSimpleName();
	
	private FFPlayer ffPlayer;
	
	private FFPlayerView playerView;
	
	private FFPlayerListener ffPlayerListener;
	
	private String url;
	
	private FFPlayerStatus status;
	
	private ProgressDialog progressDialog;
	
	private PopupWindow playControlPopupWindow;
	
	/**
	 * Passed as a pixel height both to the PopupWindow and to the seek bar's layout params in
	 * calculatePlayControlSize.
	 */
	private int playControlPopupWindowHeight = 48;

	private int videoWidth = 0;
	
	private int videoHeight = 0;
	
	private long duration = 0;
	
	/**
	 * Reset to ERR_NO_ERR in onPlayStoped; the start thread reads it to decide whether a failed
	 * startPlay still needs its own ERR_INIT_FAIL report.
	 */
	private int playErrorCode = FFPlayer.ERR_NO_ERR;
	
	/**
	 * Last progress the player set on the seek bar, on a seconds scale; user drags never reach it,
	 * and it is what seek() receives when a touch ends.
	 */
	private int progressValue = 0;
	
	private boolean autoStart = false;
	
	private boolean showControlBar = false;
	
	/**
	 * Only the newest packet is kept, so if several frames arrive before the Handler runs, each
	 * queued UPDATE_VIDEO_FRAME draws this latest one and the earlier frames are skipped.
	 */
	private AVPacket currentVideoPacket;
	
	private Bitmap bitmap;
	
	private boolean onlyAudio;
	
	/**
	 * Null means no position yet; getCurrentTimeText then returns "00:00".
	 */
	private String currentTimeText;
	
	Context context;
	
	ImageButton playBtn;
	ImageButton stopBtn;
	SeekBar seekBar;
	TextView playTimeTextView;
	
	Bitmap playBitmap;
	Bitmap pauseBitmap;
	
	Timer timer = new Timer();
	
	/**
	 * Handed to the Handler through this field rather than msg.obj, so it must be set before
	 * SHOW_PROGRESS_MESSAGE is fired.
	 */
	String progressMessageText;
	
	/**
	 * Only posts UPDATE_TIME, so the label refresh still runs on the Handler's thread rather than
	 * the Timer's.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			fireMessage(UPDATE_TIME);
		}
	};
	
	/**
	 * Message codes dispatched by handleMessage below; each code posted by fireMessage maps to one
	 * UI action.
	 */
	private final static int UPDATE_TIME = 1;
	private final static int UPDATE_VIDEO_FRAME = 2;
	private final static int FFPLAY_VIEW_READY = 3;
	private final static int DISMISS_PROGRESS_DIALOG = 4;
	private final static int SHOW_PROGRESS_MESSAGE = 5;
	private final static int SHOW_MESSAGE = 6;
	private final static int CHANGE_PLAY_CONTROL_BUTTON = 7;
	private final static int UPDATE_PLAY_CONTROL_TIME_AND_SEEKBAR = 8;
	
	/**
	 * Created without an explicit Looper, so it binds to the Looper of the thread that builds the
	 * controller; that thread must have one.
	 */
	final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UPDATE_TIME:
				updateTime();
				break;
			case UPDATE_VIDEO_FRAME:
				updateVideoFrame();
				break;
			case FFPLAY_VIEW_READY:
				playViewReady();
				break;
			case DISMISS_PROGRESS_DIALOG:
				if (progressDialog != null)
					progressDialog.dismiss();
				break;
			case SHOW_PROGRESS_MESSAGE:
				showProgressMessage(progressMessageText);
				break;
			case SHOW_MESSAGE:
				showMessageReal((String)msg.obj);
				break;
			case CHANGE_PLAY_CONTROL_BUTTON:
				changePlayControlButtonReal();
				break;
			case UPDATE_PLAY_CONTROL_TIME_AND_SEEKBAR:
				updatePlayControlTimeAndSeekBarReal();
				break;
			default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * A null view is tolerated, but then frames are never drawn and the control bar cannot be
	 * built.
	 */
	public FFPlayerController(Context context, FFPlayerView playerView, boolean onlyAudio) {
		this.context = context;
		this.onlyAudio = onlyAudio;
		this.playerView = playerView;
		if (this.playerView != null) {
			this.playerView.setPlayerController(this);
		} else {
			Log.d(TAG, "player view is null");
		}
		// ENDED makes the play button's default branch call start() on the first press.
		this.setStatus(FFPlayerStatus.ENDED);
		if (!onlyAudio)
			this.fireMessage(FFPLAY_VIEW_READY);
	}

	public void init() {}
	
	/**
	 * The call returns at once; startPlay or stopPlay runs on a new thread, and results come back
	 * through the listener callbacks.
	 */
	public void start() {
		Log.i(TAG, "start");
		if (url == null) {
			showMessage("播放地址为空");
		} else {
			setStatus(FFPlayerStatus.LOADING);
			progressMessageText = "视频加载中...";
			fireMessage(SHOW_PROGRESS_MESSAGE);
			// play
			if (ffPlayer == null) {
				ffPlayer = new FFPlayer(this);
			}
			// If a session is still running, this call stops it and clears ffPlayer instead of
			// playing, so the next start creates a fresh FFPlayer.
			if (ffPlayer.isPlaying()) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						ffPlayer.stopPlay();
						ffPlayer = null;
						closeProgressMessage();
					}
				});
				thread.start();
			} else {
				Log.d(TAG, "play " + url);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// ERR_INIT_FAIL is reported only when startPlay fails without an earlier
						// onPlayError having set an error code, so the specific error is not
						// overwritten.
						if (!ffPlayer.startPlay(url, onlyAudio)) {
							if (playErrorCode == FFPlayer.ERR_NO_ERR) {
								onPlayError(FFPlayer.ERR_INIT_FAIL);
							}
							closeProgressMessage();
						}
					}
				});
				thread.start();
			}
		}
	}
	
	public void stop() {
		if (ffPlayer != null) {
			ffPlayer.stopPlay();
		}
		closeProgressMessage();
	}
	
	/**
	 * Returns false without changing status when there is no player, it is not playing, or
	 * pausePlay refuses.
	 */
	public boolean pause() {
		boolean b = false;
		if (ffPlayer != null && ffPlayer.isPlaying()) {
			b = ffPlayer.pausePlay();
			if (b) {
				setStatus(FFPlayerStatus.PAUSING);
				changePlayControlButton();
			}
		}
		return b;
	}
	
	public boolean resume() {
		boolean b = false;
		if (ffPlayer != null && ffPlayer.isPlaying()) {
			b = ffPlayer.resumePlay();
			if (b) {
				setStatus(FFPlayerStatus.PLAYING);
				changePlayControlButton();
			}
		}
		return b;
	}
	
	public boolean seek(int time) {
		return false;
	}
	
	/**
	 * Status is set to PLAYING before the outer listener is told, so isPlaying() already returns
	 * true inside its callback.
	 */
	@Override
	public void onPlayConnected() {
		Log.d(TAG, "play connect to server succeed.");
		setStatus(FFPlayerStatus.PLAYING);
		if (ffPlayerListener != null) {
			ffPlayerListener.onPlayConnected();
		}
		closeProgressMessage();
		changePlayControlButton();
	}

	/**
	 * Only ERR_CONNECT_FAIL, ERR_FILE_NOT_FOUND, ERR_READ_DATA_ERROR and ERR_INIT_FAIL change the
	 * status; other codes keep the current status, and the listener is still told. Nothing is
	 * shown for ERR_READ_DATA_ERROR.
	 */
	@Override
	public void onPlayError(int errorCode) {
		closeProgressMessage();
		Log.d(TAG, "play error code = " + errorCode);
		// Stored before any status change so the start thread sees a specific error and does not
		// add ERR_INIT_FAIL.
		playErrorCode = errorCode;
		if (FFPlayer.ERR_CONNECT_FAIL == errorCode) {
			setStatus(FFPlayerStatus.ENDING);
			showMessage("不能连接服务器，请确认网络是否正常");
			Log.d(TAG, "connect to server fail.");
		} else if (FFPlayer.ERR_FILE_NOT_FOUND == errorCode) {
			setStatus(FFPlayerStatus.ENDING);
			showMessage("网络视频文件不存在");
			Log.d(TAG, "file not found.");
		} else if (FFPlayer.ERR_READ_DATA_ERROR == errorCode) {
			setStatus(FFPlayerStatus.ENDING);
			Log.d(TAG, "read data error.");
		} else if (FFPlayer.ERR_INIT_FAIL == errorCode) {
			showMessage("初始化错误");
			setStatus(FFPlayerStatus.ENDED);
			Log.d(TAG, "init error");
		}
		if (ffPlayerListener != null) {
			ffPlayerListener.onPlayError(errorCode);
		}
	}

	/**
	 * Clears every per-session field so a following start begins from zero, then posts a repaint
	 * of the view.
	 */
	@Override
	public void onPlayStoped() {
		Log.d(TAG, "play stoped");
		setStatus(FFPlayerStatus.ENDED);
		currentTimeText = null;
		duration = 0L;
		playErrorCode = FFPlayer.ERR_NO_ERR;
		progressValue = 0;
		closeProgressMessage();
		changePlayControlButton();
		updatePlayControlTimeAndSeekBar();
		fireMessage(FFPLAY_VIEW_READY);
		if (ffPlayerListener != null) {
			ffPlayerListener.onPlayStoped();
		}
	}

	@Override
	public void onVideoFrameUpdate(AVPacket avPacket) {
		currentVideoPacket = avPacket;
		updatePlayControlTimeAndSeekBar();
		fireMessage(UPDATE_VIDEO_FRAME);
	}

	/**
	 * A new Message per call; sendMessage queues them in posting order, which handleMessage then
	 * follows.
	 */
	private void fireMessage(int msg) {
		Message message = new Message();
		message.what = msg;
		this.handler.sendMessage(message);
	}
	
	private void fireMessage(int msg, Object obj) {
		Message message = new Message();
		message.what = msg;
		message.obj = obj;
		this.handler.sendMessage(message);
	}
	
	private void showProgressMessage(String text) {
		Log.d(TAG, "show progress message");
		if (context != null) {
			// Indeterminate and not cancelable, so it stays until a DISMISS_PROGRESS_DIALOG
			// message closes it.
			progressDialog = ProgressDialog.show(context, null, text, true, false);
		} else {
			Log.e(TAG, "context is null");
		}
	}

	private void closeProgressMessage() {
		fireMessage(DISMISS_PROGRESS_DIALOG);
	}

	private void showMessage(String text) {
		fireMessage(SHOW_MESSAGE, text);
	}
	
	private void showMessageReal(String text) {
		if (context != null) {
			Toast.makeText(this.context, text, Toast.LENGTH_LONG).show();
		}
	}
	
	private void showMessageDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text)
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        builder.create();
	}
	
	/**
	 * Width and height are taken only when both are positive, and duration only when positive; a
	 * duration of 0 keeps the seek bar disabled.
	 */
	@Override
	public void onAVMetadata(AVMetadata avMetadata) {
		if (avMetadata == null) {
			Log.d(TAG, "metadata is null");
		} else {
			Log.d(TAG, "metadata:" + avMetadata.toString());
			// set video width and height
			if (avMetadata.getWidth() > 0 && avMetadata.getHeight() > 0) {
				videoHeight = avMetadata.getHeight();
				videoWidth = avMetadata.getWidth();
				if (this.playerView != null) {
					this.playerView.setVideoWidthAndHeight(videoWidth, videoHeight);
				}
			}
			// set duration
			if (avMetadata.getDuration() > 0) {
				duration = avMetadata.getDuration();
			}
		}
	}
	
	private void updateTime() {
		if (playTimeTextView != null) {
			playTimeTextView.setText(getCurrentTimeText());
		}
	}
	
	public String getCurrentTimeText() {
		if (currentTimeText == null) {
			return "00:00";
		} else {
			return currentTimeText;
		}
	}
	
	private void playViewReady() {
		Log.i(TAG, "play view ready");
		if (this.playerView != null) {
			this.playerView.repaint();
		}
	}
	
	/**
	 * The packet data is read as RGB_565 pixels, two bytes each, so a 640 by 480 frame needs at
	 * least 614400 bytes in the buffer.
	 */
	private void updateVideoFrame() {
		AVPacket avPacket = currentVideoPacket;
		// The restart thread in start() may clear ffPlayer while frames are still queued.
		FFPlayer player = ffPlayer;
		// Nothing is drawn until onAVMetadata has supplied a positive size.
		if (videoHeight < 1 || videoWidth < 1) {
			Log.e(TAG, "video width or height is unkonw");
			return;
		}
		if (avPacket != null && this.playerView != null && player != null) {
			// The drawn packet's pts is stored on the player, and
			// updatePlayControlTimeAndSeekBarReal reads it back for the time label and seek bar.
			player.setCurrentVideoPts(avPacket.getPts());
			bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
			ByteBuffer buffer = ByteBuffer.wrap(avPacket.getData());
			bitmap.copyPixelsFromBuffer(buffer);
			this.playerView.setBitmap(bitmap);
			this.playerView.repaint();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStatus(FFPlayerStatus status) {
		this.status = status;
	}
	
	public FFPlayerStatus getStatus() {
		return this.status;
	}
	
	public void setFfPlayerListener(FFPlayerListener ffPlayerListener) {
		this.ffPlayerListener = ffPlayerListener;
	}
	
	/**
	 * Built once, lazily from showPlayControl; it needs a non-null context and takes its width
	 * from the player view.
	 */
	private void initPlayControlPopupWindow() {
		if (this.playerView == null) {
			Log.e(TAG, "player view is null, can't show player control");
			return;
		}
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupView = inflater.inflate(R.layout.ffplayer_control, null, false);
		// popup window
		playControlPopupWindow = new PopupWindow(vPopupView, this.playerView.getViewWidth(), playControlPopupWindowHeight, false);
		vPopupView.setBackgroundColor(Color.GRAY);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		playControlPopupWindow.setBackgroundDrawable(dw);
		// play button
		playBtn = (ImageButton)vPopupView.findViewById(R.id.PlayBtn);
		// Returning false lets the touch event continue, so the click listener below still fires.
		playBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                }
                return false;
            }
        });
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "click play, status=" + getStatus());
				// PLAYING pauses, PAUSING resumes, LOADING ignores the press, and ENDING or ENDED
				// starts playback.
				switch (getStatus()) {
				case PLAYING:
					pause();
					break;
				case PAUSING:
					resume();
					break;
				case LOADING:
					break;
				default:
					start();
					break;
				}
			}
		});
		// stop button
		stopBtn = (ImageButton)vPopupView.findViewById(R.id.StopBtn);
		stopBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "click stop");
				stop();
			}
		});
		// play bar
		seekBar = (SeekBar)vPopupView.findViewById(R.id.SeekBar);
		// Only an initial value; updatePlayControlTimeAndSeekBarReal replaces it with the duration
		// in seconds, or 0.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			int originalProgress;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// user drags are reverted; only progress set by the player is kept
				if (fromUser) {
					seekBar.setProgress(originalProgress);
				} else {
					progressValue = progress;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				originalProgress = seekBar.getProgress();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// progressValue still holds the player's last position, because user drags were
				// reverted in onProgressChanged.
				seek(progressValue);
			}
		});
		// play time
		playTimeTextView = (TextView)vPopupView.findViewById(R.id.PlayTimeTextView);
		// play button bitmap
		Resources resources = this.context.getResources();
		playBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_btn);
		pauseBitmap = BitmapFactory.decodeResource(resources, R.drawable.pause_btn);
		
		calculatePlayControlSize();
	}
	
	public void showPlayControl() {
		if (playControlPopupWindow == null) {
			initPlayControlPopupWindow();
		}
		if (playControlPopupWindow == null) {
			return;
		}
		if (!playControlPopupWindow.isShowing()) {
			this.changePlayControlButton();
			this.updatePlayControlTimeAndSeekBar();
			playControlPopupWindow.showAtLocation(this.playerView, Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * The seek bar gets the view width left after the fixed widths of the other three controls;
	 * for example a 720 wide view with widths 48, 120 and 48 gives 504, plus 4 pixel margins on
	 * each side. If nothing is left the layout is unchanged.
	 */
	private void calculatePlayControlSize() {
		int pbw = this.playBtn.getLayoutParams().width;
		int ttw = this.playTimeTextView.getLayoutParams().width;
		int sbw = this.stopBtn.getLayoutParams().width;
		Log.i(TAG, "pbw=" + pbw + ",ttw=" + ttw + ",sbw=" + sbw);
		int sw = this.playerView.getViewWidth() - (pbw + ttw + sbw);
		if (sw > 0) {
			Log.i(TAG, "change seek bar width to " + sw);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sw, playControlPopupWindowHeight);
			lp.setMargins(4, 0, 4, 0);
			this.seekBar.setLayoutParams(lp);
		}
	}
	
	private void changePlayControlButton() {
		fireMessage(CHANGE_PLAY_CONTROL_BUTTON);
	}
	
	/**
	 * Only PLAYING shows the pause image; every other status shows the play image.
	 */
	private void changePlayControlButtonReal() {
		Log.d(TAG, "change play control button, status=" + this.getStatus());
		if (playBtn != null) {
			switch(this.getStatus()) {
			case PLAYING:
				playBtn.setImageBitmap(pauseBitmap);
				break;
			default:
				playBtn.setImageBitmap(playBitmap);
				break;
			}
		}
	}
	
	public void dismissPlayControl() {
		if (playControlPopupWindow != null && playControlPopupWindow.isShowing()) {
			playControlPopupWindow.dismiss();
		}
	}
	
	private void updatePlayControlTimeAndSeekBar() {
		fireMessage(UPDATE_PLAY_CONTROL_TIME_AND_SEEKBAR);
	}
	
	/**
	 * Duration is divided by 1000000 to give whole seconds and the pts by 1000, so both are on a
	 * seconds scale. For example, a duration of 125000000 gives a max of 125. ffPlayer is null
	 * before the first start and after a restart has cleared it.
	 */
	private void updatePlayControlTimeAndSeekBarReal() {
		FFPlayer player = ffPlayer;
		if (seekBar != null) {
			// Both a known duration and a live player are needed; otherwise the bar is disabled
			// and zeroed.
			if (duration > 0 && player != null) {
				seekBar.setEnabled(true);
				seekBar.setMax((int)(duration / 1000000L));
				seekBar.setProgress((int)(player.getCurrentVideoPts() / 1000L));
			} else {
				seekBar.setEnabled(false);
				seekBar.setMax(0);
				seekBar.setProgress(0);
			}
		}
		// update play time
		if (player != null && player.getCurrentVideoPts() > 0) {
			currentTimeText = this.getCurrentAndDurationTimeString(player);
		} else {
			currentTimeText = null;
		}
		this.fireMessage(UPDATE_TIME);
	}
	
	/**
	 * For example a pts of 65000 and a duration of 125000000 give "01:05/02:05"; without a
	 * duration only "01:05".
	 */
	private String getCurrentAndDurationTimeString(FFPlayer player) {
		StringBuffer buf = new StringBuffer();
		buf.append(this.getTimeString(player.getCurrentVideoPts() / 1000L));
		if (duration > 0) {
			buf.append("/").append(this.getTimeString(duration / 1000000L)); 
		}		
		return buf.toString();
	}
	
	/**
	 * For example 3725 gives h = 1, m = (3725 % 3600) / 60 = 2 and s = 5, so "01:02:05"; values
	 * under 60 give "00:ss" and values below 1 give "00:00".
	 */
	private String getTimeString(long time) {
		String timeStr;
		if (time < 1) {
			timeStr = "00:00";
		} else {
			long s = time % 60;
			long m = 0;
			long h = 0;
			if (time >= 3600) {
				h = time / 3600;			
			}
			if (time >= 60L) {
				m = (time % 3600) / 60;
			}
			StringBuffer buf = new StringBuffer();
			if (h > 0) {
				if (h < 10) {
					buf.append("0");
				}
				buf.append(h).append(":");
			}
			if (m < 10) {
				buf.append("0");
			}
			buf.append(m).append(":");
			if (s < 10) {
				buf.append("0");
			}
			buf.append(s);
			timeStr = buf.toString();
		}
		return timeStr;
	}
	
	/**
	 * Only refreshes the button image, and only while the bar is showing.
	 */
	public void updatePlayControl() {
		if (playControlPopupWindow != null && playControlPopupWindow.isShowing()) {
			this.changePlayControlButton();
		}
	}
	
	public boolean playControlIsShowing() {
		return this.playControlPopupWindow == null ? false : this.playControlPopupWindow.isShowing();
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
	
	/**
	 * PAUSING, LOADING and the ending states all count as not playing.
	 */
	public boolean isPlaying() {
		switch(this.getStatus()) {
		case PLAYING:
			return true;
		default:
			return false;
		}
	}

	public boolean isShowControlBar() {
		return showControlBar;
	}

	public void setShowControlBar(boolean showControlBar) {
		this.showControlBar = showControlBar;
	}
}
