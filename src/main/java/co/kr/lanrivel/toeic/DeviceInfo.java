/*
 * Collects device, app, memory and network facts into a flat string map and turns it into JSON
 * with Gson. toHash calls each helper in turn. getUUID hashes the Wi-Fi MAC, or else a UUID built
 * from telephony and ANDROID_ID values, into a fixed-length base-36 id through getMd5Hash. The
 * nested Log.i has an empty body, so its calls print nothing.
 */
package co.kr.lanrivel.toeic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
	static final String TAG = "TOEIC";

	private static String getMd5Hash(String input, int siz)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());

			// Signum 1 reads the digest as a positive number. 2^128 is about 3.4e38 and 36^25 is
			// about 8.1e38, so the base-36 text is at most 25 characters long before it is
			// resized.
			String s = new BigInteger(1, messageDigest).toString(36);
			// 원하는 사이즈로 맞춰줌

			while (s.length() < siz) {
				s = "0"+s;
			}

			if (s.length() > siz) {
				// With siz 8, a 25-character hash keeps only its first 8 characters.
				s = s.substring(0, siz);
			}

			return s;

		} catch (NoSuchAlgorithmException e) {
			Log.i("MD5"+e.getMessage());
		}
		// Null is returned only when MD5 is not available.
		return null;
	}

    
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		// Null when the package lookup fails.
		return versionName;
	}

	public static String[] readAvailMem() {
		String[] meminfos = new String[2];

		try {
			byte[] mBuffer = new byte[8192];
			String line;
			int len;
			String total = "";
			String free = "";

			FileInputStream is = new FileInputStream("/proc/meminfo");
			// Only the first read, at most 8192 bytes, is parsed. Any exception in this block
			// leaves both results as empty strings.
			len = is.read(mBuffer);
			is.close();

			line = new String(mBuffer, 0, len, "US-ASCII");

			String[] fields = line.split("\n");
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] == null) {
					continue;
				}
				fields[i] = fields[i].trim();
				if (fields[i].startsWith("MemTotal:")) {
					// substring(9) skips the nine characters of "MemTotal:", and the value keeps
					// its unit, so "MemTotal:  2048000 kB" becomes "2048000 kB".
					total = fields[i].substring(9).trim();
				} else if (fields[i].startsWith("MemFree:")) {
					free = fields[i].substring(8).trim();
					// The loop stops at MemFree, so a MemTotal line that came after it would not
					// be read.
					break;
				}
			}

			meminfos[0] = total;
			meminfos[1] = free;
		} catch (Exception e) {
			e.printStackTrace();
			meminfos[0] = "";
			meminfos[1] = "";
		}
		return meminfos;
	}

	public static String getUUID(int uuidLength, Context context) {

		String deviceId = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();

		if (deviceId == null || "".equals(deviceId)) {

			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null result into the text "null", so none of these
			// three values is null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			// The most significant 64 bits come from androidId's hash. The least significant bits
			// combine tmDevice's hash, shifted to the upper 32 bits, with tmSerial's hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			deviceId = deviceUuid.toString();
		}
		if (deviceId == null || "".equals(deviceId)) {
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < uuidLength; i++)
				ret.append('0');
			return ret.toString();
		}
		// May be null if MD5 is not available.
		return getMd5Hash(deviceId, uuidLength);
	}

	public static boolean isAirplaneModeOn(Context context) {
	  return Settings.System.getInt(context.getContentResolver(), 
	      Settings.System.AIRPLANE_MODE_ON, 0) != 0;		
	}
	
	public static String getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isWifiConn = false;
        boolean isMobileConn = false;
        
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected() ) {
            isWifiConn = true;
        }
        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ( networkInfo != null &&  networkInfo.isConnected()) {
            isMobileConn = true;
        }
        
        // If neither Wi-Fi nor mobile is connected, any other connected active network is reported
        // as "wifi".
        if (!isWifiConn && !isMobileConn) {
            networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
            	isWifiConn = true;
        }		
		
        String retVal = ""; 
        // The checks run in order wifi, mobile, airplane, offline; the first one that matches sets
        // the result.
        if ( isWifiConn )
        	retVal = "wifi";
        else if ( isMobileConn )
        	retVal = "mobile";
        else if ( isAirplaneModeOn(context)) 
        	retVal = "airplane";
        else
        	retVal = "offline";
        Log.i("network-------------------------------------"+retVal);
        
		return retVal;
	}
	
	/**
	 * Returns "O" if an su binary exists at either path and "X" otherwise, including when the
	 * check throws.
	 */
	public static String getRooting() {
		try {
			File f = new File("/system/bin/su");
			if ( f.exists() ) 
				return "O";
			File f1 = new File("/system/xbin/su");
			if ( f1.exists())
				return "O";
		} catch ( Exception e) {
		}
        
        return "X";
	}
	
	public static HashMap<String,String> toHash(Context context) {
		
		HashMap<String,String> hash = new HashMap<String,String>();
		// The device id is cut to 8 base-36 characters.
		hash.put("id", getUUID(8, context));
		hash.put("brand", Build.BRAND );
		hash.put("manufacturer",Build.MANUFACTURER);
		hash.put("model", Build.MODEL);
		hash.put("product", Build.PRODUCT );
		hash.put("board", Build.BOARD);
		hash.put("cpu_abi",Build.CPU_ABI);
		hash.put("display", Build.DISPLAY);
		Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		hash.put("w", ""+dis.getWidth());
		hash.put("h", ""+dis.getHeight());
		hash.put("os","android");
		// "api" holds the SDK level string and "sdk" holds the release version name.
		hash.put("api",Build.VERSION.SDK);
		hash.put("sdk",Build.VERSION.RELEASE);
		// This is the country code of the default locale, not its language.
		hash.put("locale",Locale.getDefault().getCountry());
		hash.put("rooting", getRooting());
		
		// Both fields are empty strings when /proc/meminfo cannot be read.
		String[] memInfo = readAvailMem();
		hash.put("mem_total",memInfo[0]);
		hash.put("mem_free",memInfo[1]);

		hash.put("app_name","OX TOEIC");
		hash.put("app_ver", getVersionName(context));
		
		hash.put("network",getNetworkInfo(context));
		
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		
		hash.put("country", telephonyManager.getNetworkCountryIso());
		hash.put("simoperator", telephonyManager.getSimOperatorName() );
		
		return hash;
	}
	
	/**
	 * A reflective Gson type for List<HashMap<String,String>>, which describes lists of maps
	 * shaped like the output of toHash.
	 */
	public static final Type listType = new TypeToken<List<HashMap<String,String>>>(){}.getType();

	public static String toJSON(Context context) {
		HashMap<String,String> hash = toHash(context);
		
		Gson gson = new Gson();
		// The anonymous TypeToken keeps the full generic map type for Gson.
		String temp = gson.toJson(hash, new TypeToken<HashMap<String,String>>(){}.getType());
		Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+temp);
		return temp;
	}
	
	static class Log {
		public static void i(String msg) {
		}
		/**
		 * Ignores msg and logs msg1 under TAG, and only when BuildConfig.DEBUG is true.
		 */
		public static void e(String msg, String msg1) {
			if ( BuildConfig.DEBUG )
				android.util.Log.e(TAG,msg1);
		}
	}
}
