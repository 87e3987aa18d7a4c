package com.v5.android.stream;

/**
 * Callbacks from FFRecorder; onRecordError gets one of the ERR_ codes.
 */
public interface FFRecorderListener {
	void onRecordConnected();

	void onRecordError(int code);

	void onRecordStoped();
}
