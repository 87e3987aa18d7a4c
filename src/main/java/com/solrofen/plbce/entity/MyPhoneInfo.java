/*
 * Reads the device model, OS release and SDK level from android.os.Build once at class load, and
 * adds two fixed model strings.
 */
package com.solrofen.plbce.entity;

public class MyPhoneInfo {
	public static String phoneModel = android.os.Build.MODEL;
	public static String osVersion = android.os.Build.VERSION.RELEASE;//android系统的版本号
	public static int  sdkVersion = android.os.Build.VERSION.SDK_INT;//android系统的内部版本
	public static final String	HTCWF = "HTC Wildfire";//HTC手机
	public static final String	SUMSUNGI900 = "GT-I9000";//三星手机
}
