package com.v5.android.stream;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.solrofen.plbce.R;

/**
 * 全屏播放器：extras 为 url、autoStart、showControlBar、onStopedReturn（播放结束后返回）
 */
public class FFPlayerActivity extends Activity implements FFPlayerListener {

	private FFPlayerController playerController;
	private boolean onStopedReturn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ffplayer);
		// getExtras() is null when the intent carries no extras, so starters must always pass
		// them.
		Bundle bundle = getIntent().getExtras();
		FFPlayerView playerView = (FFPlayerView) findViewById(R.id.ffPlayerView);
		playerController = new FFPlayerController(this, playerView, false);
		playerController.setUrl(bundle.getString("url"));
		playerController.setAutoStart(bundle.getBoolean("autoStart"));
		playerController.setShowControlBar(bundle.getBoolean("showControlBar"));
		onStopedReturn = bundle.getBoolean("onStopedReturn");
		playerController.setFfPlayerListener(this);
		playerController.init();
	}

	@Override
	protected void onDestroy() {
		playerController.dismissPlayControl();
		playerController.stop();
		super.onDestroy();
	}

	/**
	 * runOnUiThread allows a call from any thread; finish() then runs on the UI thread.
	 */
	private void stoped() {
		if (onStopedReturn) {
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}

	@Override
	public void onPlayConnected() {
	}

	/**
	 * 读不到数据时播放即结束
	 */
	@Override
	public void onPlayError(int errorCode) {
		// Errors and stops end the screen alike, but only when onStopedReturn is set.
		stoped();
	}

	@Override
	public void onPlayStoped() {
		stoped();
	}

	@Override
	public void onVideoFrameUpdate(AVPacket packet) {
	}

	@Override
	public void onAVMetadata(AVMetadata metadata) {
	}
}
