/*
 * Turns the device's position into address text. The constructor looks for a cached fix from the
 * network provider first and from GPS second. It geocodes whichever fix it finds. When a provider
 * has no cached fix, a shared listener is registered, so later fixes reach the same geocoding
 * step. A successful geocode stores the address that getLocation returns and unregisters the
 * listener; until then getLocation returns an empty string.
 */
package com.solrofen.plbce.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BaseLocationPosition {
	
	static final String TAG = "NetGpsLocationPosition";
	
	private String networkProvider = LocationManager.NETWORK_PROVIDER;//系统定位提供者  
	private String GpsProvider = LocationManager.GPS_PROVIDER;//系统定位提供者  
	
	/**
	 * Holds the cached fix accepted by startLocation; it is written only when a provider returned
	 * a non-null fix.
	 */
	Location location;  
    /**
     * Created once and reused for both providers, so a single removeUpdates call detaches it from
     * every provider it was registered with.
     */
    LocationListener locationListener;  
    LocationManager lm;  
    String cityName;//城市名  
    /**
     * Starts empty so getLocation returns an empty string rather than null before any geocode
     * succeeds.
     */
    private String addressDetail = "";//详细地址  
  
    private Context mContext;
    
    public BaseLocationPosition(Context context) {  
        mContext = context;  
        initLocation(context); //初始化定位  
    }  
  
    public static void main(String[] args) {  
    }  
  
    /** 
     * 初始化定位 
     * @param context 
     */  
    @SuppressWarnings("static-access")  
    private void initLocation(Context context) {  
        //获取系统定位的LocationManager对象  
        lm = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);  
        // GPS is consulted only when the network provider has no cached fix. If network has none
        // but GPS has one, the network listener stays registered until a geocode succeeds and
        // removeUpdates runs.
        boolean netstatus = startLocation(networkProvider,context); //根据系统定位提供者获取定位信息  
        if(netstatus) {  
            updateLocation(location,context);  
        }else{ //否则  
            boolean gpsstatus =  startLocation(GpsProvider,context);  
            if(gpsstatus) {  
                updateLocation(location,context);  
            }else{  
                // Reached when neither provider has a cached fix; the listener is then registered
                // with both providers, so a later fix can still fill in the address.
                Toast.makeText(context, "没有打开GPS设备", 5000).show();  
            }  
        }  
    }  
  
    /** 
     * 记录定位信息 
     * @param locationProvider 
     * @param context 
     * @return 
     */  
    private boolean startLocation(String locationProvider,final Context context) {  
    	/**
    	 * Returns the last known Location object, or null if none is available.
    	 */
        Location location = lm.getLastKnownLocation(locationProvider);  
        //定义LocationListener监听器, 两个定位提供者共用一个, removeUpdates才能全部移除
        if (locationListener == null) locationListener = new LocationListener() {  
            public void onLocationChanged(Location location) {  
                System.out.println(location.toString());  
                updateLocation(location,context);  
            }  
            public void onProviderDisabled(String provider) {  
                System.out.println(provider);  
            }  
            public void onProviderEnabled(String provider) {  
                System.out.println(provider);  
            }  
            public void onStatusChanged(String provider, int status, Bundle extras) {  
                System.out.println("onStatusChanged");  
            }  
        };  
        // 为定位设置监听器  
        if(location == null) {  
            // A minimum time and distance of 0 ask for every update the provider delivers; each
            // one is geocoded through onLocationChanged until removeUpdates is called.
            lm.requestLocationUpdates(locationProvider, 0, 0, locationListener);  
        }  
        if(location!=null) {  
            this.location = location;  
            return true;  
        }else{  
            return false;  
        }  
    }  
  
    /** 
     * 根据定位信息获取所在地址描述详细信息 
     * @param location 
     */  
     public void updateLocation(Location location,Context mContext){  
        if(location!=null) {
        	Log.i(TAG,"location != null");
            double latitude = location.getLatitude();//获取纬度  
            double longitude = location.getLongitude();//获取经度  
            //根据经纬度通过Geocoder获取地址  
            Geocoder geocoder=new Geocoder(mContext,Locale.getDefault());  
            try{  
                // Asks for at most one match; a null or empty list leaves the fields untouched and
                // the listener registered, so the next fix tries again.
                List<Address> addList = geocoder.getFromLocation(latitude, longitude, 1);  
                StringBuilder sb = new StringBuilder();  
                if(addList != null && addList.size()>0) {  
                	Log.i(TAG,"addresses.size() > 0");
                    Address address = addList.get(0);  
                    Log.i(TAG,"1:" + address.getLocality());
                    Log.i(TAG,"2:" + address.getAdminArea());
                    Log.i(TAG,"3:" + address.getCountryName());
                    Log.i(TAG,"4:" + address.getFeatureName());
                    Log.i(TAG,"5:" + address.getPremises());
                    Log.i(TAG,"6:" + address.getSubAdminArea());
                    Log.i(TAG,"7:" + address.getSubLocality());
                    Log.i(TAG,"8:" + address.getSubThoroughfare());
                    Log.i(TAG,"9:" + address.getThoroughfare());
                    
                    sb.append(address.getLocality()).append("\n");  
                    // cityName gets only the locality with a trailing newline and is not read
                    // anywhere else in this class.
                    cityName = sb.toString();  
                    // Joins the parts with no separators, then adds a space, the latitude, a space
                    // and the longitude; any part the Address leaves null appears as the text null
                    // through string concatenation.
                    addressDetail = address.getCountryName()+address.getAdminArea()+address.getLocality()+ address.getSubLocality()+address.getThoroughfare()+address.getSubThoroughfare() + " " + latitude + " " + longitude;  
                    // Unregistered only after an address is stored, so lookups that return nothing
                    // keep receiving fixes.
                    removeUpdates();
                }  
  
            }catch (IOException e) {  
            	// A geocoder I/O failure is logged and swallowed; the address stays as it was and
            	// the listener stays registered.
            	Log.i(TAG,"IOException e");
                e.printStackTrace();  
            }  
        }else{  
            System.out.println("没有获取到定位对象Location");  
        }  
    }  
  
    /** 
     * 删除监听器 
     */  
    public void removeUpdates(){  
        // Needs lm from initLocation and a listener created by startLocation; both are set during
        // construction.
        lm.removeUpdates(locationListener);  
    }  
      
    /** 
     * 获取地址信息 
     */  
    public String getLocation(){  
        return addressDetail;  
    }  
}
