/*
 * Forwards each log call to android.util.Log at the matching level, but only while
 * ConstString.mDebug is true; otherwise the message is dropped.
 */
package com.solrofen.plbce.utility;

import android.util.Log;

public class V5Log {
	
	public static void v(String tag, String msg)
	{
		if(ConstString.mDebug)
		{
			Log.v(tag,msg);
		}
		
	}
	
	public static void d(String tag, String msg)
	{
		if(ConstString.mDebug)
		{
			Log.d(tag,msg);
		}
		
	}
	
	public static void i(String tag, String msg)
	{
		if(ConstString.mDebug)
		{
			Log.i(tag,msg);
		}
		
	}
	
	public static void w(String tag, String msg)
	{
		if(ConstString.mDebug)
		{
			Log.w(tag,msg);
		}
		
	}
	
	public static void e(String tag, String msg)
	{
		if(ConstString.mDebug)
		{
			Log.e(tag,msg);
		}
		
	}
}
