/*
 * Gets the device location from the GPS and network providers and passes it to a WebView page by
 * calling a named JavaScript function with a JSON object. The constructor registers a listener for
 * each provider that is present. Listeners push each fix as it arrives, and run() polls the last
 * known fix as a fallback. stop() unregisters both listeners; failures are only logged.
 */
package co.kr.lanrivel.toeic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class GeoLocation implements Runnable{

	private static final String LOG_TAG = "TOEIC";

	LocationManager mLocMan;
	LocListener mGps=null, mNetwork=null;
	/**
	 * Set by the first success; after that run() no longer reports polled fixes, though listener
	 * updates still do.
	 */
	boolean isSuccessExecuted=false;
	GeoLocation owner = this;
	
	WebView engine;
	/**
	 * Passed as the minimum time between updates to requestLocationUpdates; a value of 0 also
	 * makes run() a one-shot request.
	 */
	int interval;
	/**
	 * Name of a JavaScript function in the page loaded by engine.
	 */
	String callback;
	
	GeoLocation(Context ctx, int interval, String callback, WebView engine){		
		this.interval = interval;
		this.callback = callback;
		this.engine = engine;
		
	    // Get the location manager 
	    mLocMan = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

	    // Only providers present on the device get a listener, so either listener may stay null.
	    if(mLocMan.getProvider(LocationManager.GPS_PROVIDER) != null){	    	
	    	mGps = new LocListener(interval, LocationManager.GPS_PROVIDER);  
	    	Log.d("PhoneGapLog", "mGps is active");
	    }
	    if(mLocMan.getProvider(LocationManager.NETWORK_PROVIDER) != null){
	    	mNetwork = new LocListener(interval, LocationManager.NETWORK_PROVIDER);
	    	Log.d("PhoneGapLog", "mNetwork is active");
	    }
	}

    /**
     * The poll reports the last fix, if there is one, only if no listener has reported first. An
     * interval of 0 makes this a one-shot request that removes both listeners.
     */
    public void run() {
    	Location loc = this.getCurrentLocation();
    	if (!isSuccessExecuted && loc != null) this.success(loc);
		if (this.interval == 0) this.stop();
    }  

    /**
     * Every value is sent as a string under a fixed key, so the page gets a call of the form
     * javascript:cb({"lat":"...",...}).
     */
    void success(Location loc) {
    	isSuccessExecuted = true;

    	HashMap<String,String> json = new HashMap<String,String>(); 
    	json.put("lat", ""+loc.getLatitude());
    	json.put("lon", ""+loc.getLongitude());
    	json.put("alti", ""+loc.getAltitude());
    	json.put("accu", ""+loc.getAccuracy());
    	json.put("bear", ""+loc.getBearing());
    	json.put("speed", ""+loc.getSpeed());
    	json.put("time", ""+loc.getTime());
    	Gson gson = new Gson();
    	String jsonObject = gson.toJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
    	
    	// The callback name is inserted as is, so it must be a valid JavaScript expression.
    	String callbackFun = "javascript:"+callback+"(" + jsonObject +");";
		engine.loadUrl(callbackFun);
    	Log.d(LOG_TAG, "success");
    }

    void fail() {
    	Log.d(LOG_TAG, "fail");
    }

    void stop() {
        if (mGps!=null) mGps.stop();
        if (mNetwork!=null) mNetwork.stop();
    }
	
    /**
     * Tries GPS, then network last-known fixes. With neither, it fails and returns null.
     */
    public Location getCurrentLocation(){    
    	Location loc = null;
    	
    	// GPS takes priority; the network fix is used only when GPS gives none.
    	if (mGps!=null){
    		loc = mGps.getLocation();
    		Log.d("PhoneGapLog", "1..mGps.getLocation");
    	}
    	
    	if(loc==null && mNetwork!=null){
    		loc = mNetwork.getLocation();
    		Log.d("PhoneGapLog", "2..mNetwork.getLocation");
    	}
    	
    	if(loc==null)
    	{
    		fail();
    		Log.d("PhoneGapLog", "3..no Location");
    	}
		return loc;
    }

    class LocListener implements LocationListener {
    	private boolean hasData = false;
        private Location cLoc;
        private String provider;

        /**
         * Registers for updates at once, with a minimum distance of 0, and seeds the cached fix
         * with the provider's last known one.
         */
        public LocListener(int interval, String provider){
        	this.provider = provider;
        	mLocMan.requestLocationUpdates(provider, interval, 0, this);
        	cLoc = mLocMan.getLastKnownLocation(provider);
		}
        
        /**
         * Re-reads the last known fix on each call and sets hasData even when that fix is null.
         */
        public Location getLocation(){
        	cLoc = mLocMan.getLastKnownLocation(provider);
            hasData = true;
        	return cLoc;
        }
        
        /**
         * Disabling either provider counts as a failure, which only logs.
         */
        public void onProviderDisabled( String provider ){
            Log.d( LOG_TAG, "The provider "+provider+" is disabled" );
            owner.fail();
        }
        
        public void onProviderEnabled(String provider){Log.d( LOG_TAG, "The provider "+provider+" is enabled" );}
        
        public void onStatusChanged(String provider, int status, Bundle extras) {                
            Log.d( LOG_TAG, "The status of the provider "+provider+" has changed" );
            // Only out of service counts as a failure.
            if (status == LocationProvider.OUT_OF_SERVICE) {
                Log.d( LOG_TAG, provider+" is OUT OF SERVICE" );
                owner.fail();
            } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                Log.d( LOG_TAG, provider+" is TEMPORARILY_UNAVAILABLE" );
            } else {    
                Log.d( LOG_TAG, provider+" is Available" );
            }
        }
        
        public void onLocationChanged(Location location){
        	Log.d( LOG_TAG, "The location has been updated!" );
            // Each update is forwarded to the page, even after the first success.
            owner.success(location);
        }    
        
        public boolean hasLocation() {
           return hasData;
        }
        
        public void stop() {
           mLocMan.removeUpdates(this);
        }
   } 

}
