package com.v5.android.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solrofen.plbce.R;

/**
 * 播放器视图
 *
 */
public class FFPlayerView extends SurfaceView implements
		SurfaceHolder.Callback {
	
	private final static String TAG = FFPlayerView.class.getSimpleName();
	private PaintFlagsDrawFilter paintDrawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint paint;
	private Bitmap bitmap;
	private int viewWidth;
	private int viewHeight;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private FFPlayerController playerController;
	private Bitmap playLogoBitmap;

	private Rect playLogoSrcRect = new Rect();
	private RectF playLogoDestRect = new RectF();
	private Rect srcRect = new Rect();
	private RectF destRect = new RectF();
	
	

	public FFPlayerView(Context context) {
		super(context);
		Log.i(TAG, "FFPlayerView c");
		getHolder().addCallback(this);
		this.setFocusable(true);
	}

	public FFPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "FFPlayerView c a");
		getHolder().addCallback(this);
		this.setFocusable(true);
	}

	public FFPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.i(TAG, "FFPlayerView c a d");
		getHolder().addCallback(this);
		this.setFocusable(true);
	}
	
	public void setBitmap(Bitmap bm){
		bitmap = bm;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surface changed");
		if (playerController != null) {
			if (playerController.isPlaying() == false && playerController.isAutoStart()) {
				playerController.start();
			}
			
			if (playerController.isShowControlBar() ) {
				playerController.showPlayControl();
			}
		}		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surface created");
		Rect rect = holder.getSurfaceFrame();
		Log.i(TAG, "view width=" + rect.width() + ",height=" + rect.height());
		loadPlayLogoBitmap();
		repaint();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestoryed");
		if (playerController != null && playerController.playControlIsShowing() ){
			playerController.dismissPlayControl();
		}
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		Log.i(TAG, "onSizeChanged");
		viewWidth = xNew;
		viewHeight = yNew;
		Log.i(TAG, "viewWidth=" + viewWidth + ",viewHeight=" + viewHeight);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			if (paint == null) {
				paint = new Paint();
				paint.setAntiAlias(true);
			}			
			canvas.setDrawFilter(paintDrawFilter);
			canvas.drawBitmap(bitmap, srcRect, destRect, paint);
			
			// The bitmap is drawn once and then dropped, so a later repaint without a new
			// setBitmap call shows no video frame.
			bitmap = null;
		}
		
		if (playerController != null) {
			switch (playerController.getStatus()) {
			case LOADING:
				break;
			
			case PLAYING:
			case PAUSING:
			{
				Paint p = new Paint();
				p.setColor(Color.WHITE);
				p.setTextSize(18);
				p.setAntiAlias(true);
				p.setShadowLayer(2, 2, 2, Color.BLACK);
				// The time text is placed relative to destRect, so it follows the letterboxed
				// video area and not the view corner.
				canvas.drawText(playerController.getCurrentTimeText(), destRect.left + 14, destRect.top + 24, p);
				
				break;
			}
			
			default:
			{
				// Only loaded in surfaceCreated; if onDraw runs before that with a non-loading,
				// non-playing status, playLogoBitmap is null here.
				canvas.drawBitmap(playLogoBitmap, playLogoSrcRect,
						playLogoDestRect, null);	
				break;
			}
			}
		}		
	}

	public void repaint() {
		Canvas c = null;
		try {
			// lockCanvas returns null when the surface is not ready, so drawing is skipped and
			// nothing is posted.
			c = getHolder().lockCanvas();
			if (c != null){
				onDraw(c);
			}
		} finally {
			if (c != null) {
				getHolder().unlockCanvasAndPost(c);
			}
		}

	}

	public void setVideoWidthAndHeight(int w, int h) {
		videoWidth = w;
		videoHeight = h;
		srcRect.set(0, 0, videoWidth, videoHeight);		

		// Fits the video inside the view keeping its aspect ratio. Example: 352x288 video in a
		// 1080x600 view gives a ratio of about 1.22, below 1.8, so dx = (1080 - 1.22*600)/2 = 173
		// and destRect spans 173..907 horizontally. A zero video or view height makes the float
		// ratios infinite or NaN.
		if ((float) videoWidth / videoHeight > (float) viewWidth
				/ viewHeight) {					
			int dy = (int) ((viewHeight - (float) videoHeight / videoWidth
					* viewWidth) / 2);
						
			destRect.set(0, dy, viewWidth, viewHeight - dy);

		} else {
			int dx = (int) ((viewWidth - (float) videoWidth / videoHeight
					* viewHeight) / 2);			
			destRect.set(dx, 0, viewWidth - dx, viewHeight);
			
		}		
		
		Log.i(TAG, "srcRect:" + srcRect);
		Log.i(TAG, "destRect:" + destRect);
	}

	private void loadPlayLogoBitmap() {
		Log.d(TAG, "load Play Logo Bitmap");
		if (playLogoBitmap == null){
			playLogoBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.play_logo);			
			playLogoSrcRect.set(0, 0, playLogoBitmap.getWidth(), playLogoBitmap.getHeight());
			// Centered on the view size known when the logo is first decoded; later size changes
			// do not move it, because the logo is loaded only once.
			playLogoDestRect.set(viewWidth / 2 - playLogoBitmap.getWidth() / 2,
					viewHeight / 2 - playLogoBitmap.getHeight() / 2, viewWidth
							/ 2 + playLogoBitmap.getWidth() / 2, viewHeight / 2
							+ playLogoBitmap.getHeight() / 2);			
		}
	}
	
	public void setPlayerController(FFPlayerController playerController) {
		this.playerController = playerController;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent:" + event.getAction());
		switch (event.getAction()) {
		// Both press and release call click, so a single tap toggles the control bar twice.
		case MotionEvent.ACTION_DOWN:
			click();
			break;
		case MotionEvent.ACTION_UP:
			click();
			break;

		default:
			break;
		}		
		
		return super.onTouchEvent(event);
	}
	
	private void click() {
		if (playerController != null) {
			Log.d(TAG, "status=" + playerController.getStatus());
			
			if (playerController.playControlIsShowing()) { 
				playerController.dismissPlayControl();
			} else {
				playerController.showPlayControl();				
			}		
		}	
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}
}
