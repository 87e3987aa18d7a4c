/*
 * Static camera capability values shared process-wide; this class only declares them and never
 * assigns them.
 */
package com.solrofen.plbce.entity;

import java.util.List;

public class MyCameraInfo {

	public static int width ;
	public static int height ;
	public static boolean isZoomSupported ;//支持手动变焦
	public static boolean isSmoothZoomSupported ;//支持平滑变焦
	public static List<String> supportedFlashModesList;
	public static int mCameraCounts;

}
