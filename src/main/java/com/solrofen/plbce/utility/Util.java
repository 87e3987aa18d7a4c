/*
 * Static helpers for display and file handling. They turn server values into display text, format
 * times and durations, rotate bitmaps, check e-mail syntax and string byte length, URL-encode
 * text, and load or check files under the v5 folder of external storage. Several text helpers
 * treat the literal string null as missing and return a placeholder; a real null argument throws
 * NullPointerException at equals.
 */
package com.solrofen.plbce.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	
	/*
	 * 获取数组中,最接近param的值
	 */
	public static int getApproximateValue(int[] scope,int param)
	{
		// Starts from the first element, so an empty array throws. The strict comparison keeps the
		// earlier of two equally close values; for scope {10, 20, 30} and param 24 the result is
		// 20.
		int plus = Math.abs(scope[0] - param);
		int resultValue = scope[0];
		for(int i = 1;i < scope.length;i++)
		{
			int nplus = Math.abs(scope[i] - param);
			if(nplus < plus)
			{
				plus = nplus;
				resultValue = scope[i];
			}
		}
		return resultValue;
	}
	
	public static String getDefaultTime(String param)
	{
		String time = "无上传时间";
		
		if(!param.equals("null"))
		{
			long currenttime = Calendar.getInstance().getTimeInMillis();
			long gettime = Long.parseLong(param);
			// Elapsed minutes become the default text, which the hour checks below may replace; a
			// value 90 minutes old gives temp 1 hour, so the result reads 1小时前.
			long temp = (currenttime -  gettime) / (60 * 1000);
			time = temp + "分钟前";
			// A timestamp in the future gives negative hours, so no branch matches and the minutes
			// text stays.
			temp = (currenttime -  gettime) / (60 * 60 * 1000);
			if(temp >= 1 && temp < 12)
			{
				time = temp + "小时前";
			}
			else if(temp >= 12 && temp < (30 * 24 * 12))
			{
				// From 12 to 8639 hours old, the text shows month, day and time; at 8640 hours (30
				// * 24 * 12) or more, the year is added.
				SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd HH:mm");
				time = formatter.format(new Date(gettime));
			}
			else if(temp >= (30 * 24 * 12))
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				time = formatter.format(new Date(gettime));
			}
		}
		return time;
	}
	
	public static String getDurationTime(int duration)
	{
		// For a duration of 3725 seconds, second is 5, minitue first holds 62, hour becomes 2 and
		// minitue becomes 1, giving 01:02:05, so the output reads hours:minutes:seconds with each
		// field padded to two digits.
		int second = duration % 60;
		int minitue = duration / 60;
		int hour = minitue % 60;
		minitue = minitue / 60;
		return ((minitue >= 10) ? minitue + "" : "0" + minitue) + ":" + 
			((hour >= 10) ? hour + "" : "0" + hour) + ":" +
			((second >= 10) ? second + "" : "0" + second);
	}
	
	/*
	 * param1比param2时间靠后时返回true，否则返回false
	 */
	public static Boolean compareCurrentTime(String param1,String param2)
	{
		Boolean isNew = false;
		// Both values must be decimal longs, or NumberFormatException is thrown; equal values
		// return false.
		long p1 = Long.parseLong(param1);
		long p2 = Long.parseLong(param2);
		if(p1 > p2)
		{
			isNew = true;
		}
		return isNew;
	}
	
	public static String getDefaultPlace(String param)
	{
		String place = "无地理位置";
		if(!param.equals("null"))
		{
			place = param;
		}
		return place;
	}
	
	public static String getDefaultNull(String param)
	{
		String de = "无";
		if(!param.equals("null"))
		{
			de = param;
		}
		return de;
	}
	
	public static String getDefaultNumber(String param)
	{
		String de = "0";
		if(!param.equals("null"))
		{
			de = param;
		}
		return de;
	}
	
	 /**  
     * 旋转Bitmap  
     */  
    public static Bitmap rotate(Bitmap b, int degrees) {   
        if (degrees != 0 && b != null) {   
            Matrix m = new Matrix();   
            // Rotates about the bitmap's centre, and createBitmap sizes the result to hold the
            // rotated image.
            m.setRotate(degrees, (float) b.getWidth() / 2,   
                    (float) b.getHeight() / 2);   
            try {   
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),   
                        b.getHeight(), m, true);   
                // When a new bitmap is made, the input is recycled, so callers must use only the
                // returned bitmap; if memory runs out, the original is returned unrotated.
                if (b != b2) {   
                    b.recycle();   
                    b = b2;   
                }   
            } catch (OutOfMemoryError ex) {   
            }   
        }   
        return b;   
    } 
    
    public static String dateToStr(String param1)
	{
    	// Shows the millisecond value as hour, minute and second in the default time zone; the
    	// date part is dropped.
    	long oldtime=Long.parseLong(param1);
    	java.sql.Date olDate=new java.sql.Date(oldtime);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String oldDateString = formatter.format(olDate);

		return oldDateString;
	}
    
    /** 
     * 判断邮件地址的合法性 
     * @param strEmail 
     * @return boolean 
     */  
    public static boolean isEmail(String strEmail) {  
          // The local part is letters and digits, with underscore, dot or hyphen allowed inside
          // but not at either end; the domain must end in any two-letter suffix or one of the
          // listed three-letter ones.
          String strPattern = "^(([0-9a-zA-Z]+)|([0-9a-zA-Z]+[_.0-9a-zA-Z-]*[0-9a-zA-Z]+))@([a-zA-Z0-9-]+[.])+([a-zA-Z]{2}|net|com|gov|mil|org|edu|int)$";  
  
          // Compile regular expression  
          Pattern p = Pattern.compile(strPattern);  
  
          // Match the given string with the pattern  
          Matcher m = p.matcher(strEmail);  
  
          // Check whether match is found   
          return m.matches();  
    }
    
    public static int getStringLen(String str)
    {
    	byte[] b;
		try {
			// In gb2312, each Chinese character takes two bytes and each ASCII character one, so
			// wider characters count double; if the charset is missing, the platform default is
			// used.
			b = str.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			b = str.getBytes();
			e.printStackTrace();
		}
    	return b.length;
    }
    
    /**
	 * URL编码，编码失败时返回null
	 */
	public static String urlEncode(String inputString, String charsetName){		
		String ret = null;		
		try {
			// Returns null when the charset name is not supported, so callers must check the
			// result.
			ret = URLEncoder.encode(inputString, charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static Bitmap getBitmapFromSd(String url)
	{
		V5Log.i("getBitmap","getBitmap url = " + url);
		Bitmap bitmap = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Looks up files as v5/<url>.png under external storage; the result is null if storage
			// is not mounted or the file cannot be decoded.
			String photoPath = Environment.getExternalStorageDirectory().toString() + "/v5/" + url + ".png";
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			// A sample size of 2 decodes at half width and half height, which is a quarter of the
			// pixels.
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(photoPath, opts);
		}
		return bitmap;
	}
	
	public static boolean isFileExist(String url)
	{
		File myCaptureFile = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			 // Adds the .png suffix, unlike isPicExist, which takes the file name as given.
			 String photoPath = Environment.getExternalStorageDirectory().toString() + "/v5/" + url + ".png";
			 myCaptureFile = new File(photoPath);
		}
		// When storage is not mounted, the file stays null and is reported as not existing.
		if(myCaptureFile != null && myCaptureFile.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static boolean isPicExist(String filename)
	{
		File myCaptureFile = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			 String photoPath = Environment.getExternalStorageDirectory().toString() + "/v5/" + filename;
			 myCaptureFile = new File(photoPath);
		}
		if(myCaptureFile != null && myCaptureFile.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
