/*
 * Hosts a WebView app shell that loads HTML pages from the assets folder and lets those pages call
 * native services through "native:" links. shouldOverrideUrlLoading turns such a link into a
 * HashMap named sender, holding the calling view, the command name and the query parameters. It
 * then calls the public method of the same name by reflection. Each method reads keys such as
 * "json" and "callback" and answers by loading "javascript:callback(...)" into the static engine.
 * onCreate must run first: it sets savePath, sizes the layout, registers receivers, builds the
 * WebView, and only then creates the billing service.
 */
package co.kr.lanrivel.toeic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.lanrivel.billing.BillingService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity is itself the bridge target. The reflective dispatch looks up methods on self, so
 * any public method taking a single HashMap can be called by name from a loaded page.
 */
@SuppressLint("NewApi")
public class Main extends Activity
{
	/**
	 * TAG also names the SharedPreferences file that maps fire_date strings to alarm messages.
	 * Changing it would make setAllNotifyAgain and cancelAllNotify read a different file from the
	 * one setNotify wrote.
	 */
	static final String TAG = "TOEIC";
	
	/**
	 * self is the receiver that shouldOverrideUrlLoading looks up and invokes commands on, so it
	 * must remain this activity.
	 */
	private Object self = this;
	/**
	 * context is the activity; setWebView builds each new WebView with it, and
	 * loadAssetTextAsString reads assets through it.
	 */
	public Context context = this;
	/**
	 * adMain is created lazily by initAD the first time ads are enabled, and it stays attached to
	 * R.id.main for the life of the activity.
	 */
	public AdMain adMain = null;
	/**
	 * isFirstLoad stays true until the first performTransition. It chooses the double-fade path
	 * there, makes setMode resume ads at once rather than after 2000 ms, and keeps onPause from
	 * syncing cookies before any page has loaded.
	 */
	private boolean isFirstLoad = true;
	/**
	 * geoLocation holds at most one running GeoLocation; startGPS always stops the old one before
	 * posting a new one.
	 */
	private GeoLocation geoLocation = null;
	public BroadcastReceiver mReceiver = null;
	public BroadcastReceiver mBootReceiver = null;
	public boolean screenOn = true;
	public boolean doLock = true;
	/**
	 * userThumbnailUri carries the picked image from the REQ_CODE_PICK_IMG2 result to the
	 * REQ_CODE_CROP_IMG3 result, where its path is checked for a file to delete.
	 */
	public Uri userThumbnailUri = null;
	/**
	 * savePath is set in onCreate to <external storage>/data/<package>. It is the root for
	 * downloads, file listing and deletion, and audio playback; isInsideSavePath measures every
	 * requested file against it.
	 */
	public String savePath = null;
	/**
	 * isLoadComplete becomes true in performTransition and false when a file: link starts loading.
	 * onResume and onPause only call into the page while it is true.
	 */
	public boolean isLoadComplete = false;
	public boolean isBackPressed = false;	
	/**
	 * indexHtml is the start page under assets/html. onCreate and onNewIntent replace it from an
	 * "indexHtml" intent extra, and setWebView(null) loads it.
	 */
	private String indexHtml = "index.html";
	private DownloadNotification downloadNoti = null;
	/**
	 * isDownloading allows only one progress dialog at a time. It is set before the dialog opens
	 * and cleared in both of that dialog's completion callbacks.
	 */
	private AtomicBoolean isDownloading  = new AtomicBoolean(false);
	
	// media controller
	private MediaPlayer mp = null;
	private Thread mp_background = null;
	/**
	 * mp_handler carries both the end-of-clip stop task and the 250 ms seek-bar refresh.
	 * removeCallbacksAndMessages(null) cancels both at once, which is how pause, seek dragging and
	 * the lifecycle methods stop them.
	 */
	private Handler mp_handler = new Handler();
	/**
	 * isPlaying is set to true after play starts the first file and to false by pause or when the
	 * list runs out. The seek-bar close button reads it to decide whether to pause.
	 */
	final AtomicBoolean isPlaying = new AtomicBoolean(false) ;
	private boolean isBillingSupported = false;
	
	/**
	 * The wrapper and bar are found in onCreate; the two labels are found lazily the first time
	 * play shows the seek bar.
	 */
	private RelativeLayout mSeekBarWrapper = null;
	private SeekBar mSeekBar = null;
	private TextView mSeekBarCurrent = null;
	private TextView mSeekBarLength = null;
	
	private int mWidth=0;
	private int mHeight=0;
	private int mWebview_height=0;
	/**
	 * mForcedHeight is the height, in dp, that setMode fits the layout to. It starts at the screen
	 * height on every call and can be overridden by a "height" parameter.
	 */
	private int mForcedHeight=0;
	/**
	 * mStatusbar decides whether setMode reserves 25 dp at the top, and it follows the last
	 * "statusbar" parameter sent.
	 */
	private boolean mStatusbar = true;
	
	
	private BillingService mBillingService;
	
	/**
	 * Both views are static. On API 14 and up, each file: navigation discards engine and builds a
	 * fresh one, so code must read engine when it needs it instead of keeping its own copy.
	 */
	private static RelativeLayout webpper = null;
	private static WebView engine = null;
	/**
	 * onActivityResult switches on these request codes. REQ_CODE_PICK_IMG2 starts the crop
	 * activity, whose result comes back as REQ_CODE_CROP_IMG3.
	 */
	private static final int	REQ_CODE_PICK_IMG 	 = 0; // keep constant
	private static final int	REQ_CODE_PICK_IMG2 	 = 1; // keep constant	
	private static final int	REQ_CODE_CROP_IMG3 	 = 2; // keep constant
	private static final int	REQ_CODE_TABLE_EDIT 	 = 3; // keep constant
	/**
	 * The callback name is kept static because the picker result arrives later, in
	 * onActivityResult, after the sender map is gone.
	 */
	private static String callback4pickImage = null;
	/**
	 * When cropPickImage is true, a picked file is copied into the app's files directory and that
	 * copy's path is returned instead of the original.
	 */
	private static boolean cropPickImage = false;
	private static String callback4tableEdit = null;
	/**
	 * The bridge sends "json" either as a list of string maps (listType) or as a list of strings
	 * (arrayType). Each command parses it with the matching type.
	 */
	public final static Type listType  = new TypeToken<List<HashMap<String,String>>>() {}.getType();
	public final static Type arrayType = new TypeToken<List<String>>() {}.getType();
	/**
	 * onActivityResult compares resultCode with PRESS_HOME_BUTTON to decide doLock.
	 */
	private final static int PRESS_HOME_BUTTON = 1024768;
	/**
	 * MAX_QUOTA is 100 × 1024 × 1024 = 104,857,600 bytes. It is the ceiling for growing the
	 * WebView database quota in onExceededDatabaseQuota.
	 */
	private static final long MAX_QUOTA = 1024 * 1024 * 100;
	
	
	
	// METHODS /////////////////////////////////////////////////////////
	

	// copies a file through NIO channels
	public void copy(String src, String dst) {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel fcin = null;
		FileChannel fcout = null;
		try{			 
	      File src_file = new File(src);
	
	      inStream = new FileInputStream(src_file);
	      outStream = new FileOutputStream(dst);
	      fcin =  inStream.getChannel();
	      fcout = outStream.getChannel();
	 
	      long size = fcin.size();
	      fcin.transferTo(0, size, fcout);
	 		  
		} catch(Exception e){
	      e.printStackTrace();
	    } finally {
	    	try {
	    		if( fcout != null ) fcout.close();
	    	} catch (IOException ioe) {}
	    	try {
	    		if( fcin != null ) fcin.close();
	    	} catch (IOException ioe) {}
	    	try {
	    		if( outStream != null ) outStream.close();
	    	} catch (IOException ioe) {}	      
	      	try {
	      		if( inStream != null ) inStream.close();
    	   	} catch (IOException ioe) {}	      
	   	}
	      
	}
	
	/**
	 * Resolves a content: URI to a file path by reading the "_data" column of the first row the
	 * resolver returns. The Uri built from that path is only logged.
	 */
	public String content2file(String content) {
        Cursor c = getContentResolver().query(Uri.parse(content), null, null, null, null);
        c.moveToNext();
        String path = c.getString(c.getColumnIndex("_data"));
        Uri uri = Uri.fromFile(new File(path));
        Log.i("URI->path:" + uri.toString());
        c.close();
        return path;
	}
	
	public String loadAssetTextAsString(String name) {
	    BufferedReader in = null;
	    InputStreamReader isr = null;
	    InputStream fIn = null;
	    StringBuilder buf = new StringBuilder();
	    try {
	        fIn = context.getResources().getAssets()
	            .open(name.replace("file:///android_asset/", ""), Context.MODE_WORLD_READABLE);
            isr = new InputStreamReader(fIn, "UTF-8");
            in = new BufferedReader(isr);
            
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str + "\n");
            }
	    } catch (Exception e) {
	    	e.getMessage();
	    } finally {
	        try {
	            if(isr != null) isr.close();
	            if (fIn != null) fIn.close();
	            if(in != null) in.close();
	        } catch (Exception e2) {
	        	e2.getMessage();
	        }
	     }
	     return buf.toString();
	}
	
	// the alarm's key and date are AlarmService's, so both sides arm and cancel the same alarm
	public static int StringToAlertKey( String s ){
		return AlarmService.StringToAlertKey( s );
	}
	
	public static Date StringToDate( String s ){
		return AlarmService.StringToDate( s );
	}

	/**
	 * Animates alpha from 0 to 1 over msec ms. setFillAfter keeps the view opaque after the
	 * animation ends. The callback, if given, runs with no arguments when the animation ends;
	 * performTransition relies on this to reveal the page and call the page back.
	 */
	public void fadeIn( View view, int msec, final Runnable1 callback ){
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(msec);
		animation.setFillAfter(true);
		view.startAnimation(animation);
		if( callback != null ){
			animation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation animation) { }
	            public void onAnimationRepeat(Animation animation) { }
	            public void onAnimationEnd(Animation animation) {
	            	callback.run();
	            }
	        });
		}
	}
	
	/**
	 * Mirror of fadeIn: alpha goes from 1 to 0 and stays at 0 after the animation ends, and the
	 * optional callback runs at the end.
	 */
	public void fadeOut( View view, int msec, final Runnable1 callback ){
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(msec);
		animation.setFillAfter(true);
		view.startAnimation(animation);
		if( callback != null ){
			animation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation animation) { }
	            public void onAnimationRepeat(Animation animation) { }
	            public void onAnimationEnd(Animation animation) {
	            	callback.run();
	            }
	        });
		}
	}
	
	/**
	 * Sends the page a JSON array of bare file names in savePath, with no directories in front. A
	 * missing directory makes list() return null, and both that and an empty directory become
	 * "[]".
	 */
	public void downloadedFileList(HashMap sender){
		String callback = (String)sender.get("callback");
		File myDir = new File( savePath );
		String[] fileList = myDir.list();
		String s = (fileList==null || fileList.length==0 ) ? "[]" : new Gson().toJson( fileList );
		
		if( callback != null && !"".equals(callback) ){
			engine.loadUrl("javascript:"+callback+"("+s+");");
		}
	}
	
	/**
	 * Deletes each listed name relative to savePath. Names that resolve outside it, such as
	 * "../x", are skipped silently. The callback always gets no arguments, so the page cannot tell
	 * which files were actually removed.
	 */
	public void deleteFileList(HashMap sender){
		String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		List<String> json = new Gson().fromJson( temp, new TypeToken<List<String>>() {}.getType() );
		for( int i=0; i<json.size(); i++ ){
			File file = new File( savePath+"/"+json.get(i) );
			if( isInsideSavePath( file ) ){
				file.delete();
			}
		}
		
		if( callback != null && !"".equals(callback) ){
			engine.loadUrl("javascript:"+callback+"();");
		}
	}
	
	/**
	 * Compares canonical paths against savePath plus a trailing separator. With base
	 * /sdcard/data/pkg, the path /sdcard/data/pkg2/a fails because it lacks the prefix
	 * "/sdcard/data/pkg/", and savePath itself also fails. An IOException counts as outside.
	 */
	private boolean isInsideSavePath( File file ){
		try {
			String base = new File( savePath ).getCanonicalPath();
			return file.getCanonicalPath().startsWith( base + File.separator );
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Loads the first array element as a page under assets/html into engine, with no version
	 * checks and no query stripping.
	 */
	public void loadUrl( HashMap sender ){
		String temp = (String)sender.get("json");
		List<String> json = new Gson().fromJson( temp, new TypeToken<List<String>>() {}.getType() );
		engine.loadUrl("file:///android_asset/html/"+json.get(0) );
	}
	
	public void gc( HashMap sender ){
		String callback = (String)sender.get("callback");
		System.gc();
		if( callback != null && !"".equals(callback) ){
			engine.loadUrl("javascript:"+callback+"();");
		}
		
	}
	
	/**
	 * The device JSON is wrapped in single quotes, so the page receives it as a string that it
	 * must parse itself.
	 */
	public void deviceInfo( HashMap sender ){
		String callback = (String)sender.get("callback");
		String content = DeviceInfo.toJSON( getBaseContext() );
		if( callback != null && !"".equals(callback) ){
			engine.loadUrl("javascript:"+callback+"('"+content+"');");
		}
	}
	
	/**
	 * Reads "toast", "to", "subject" and "body" from the first map only. EXTRA_EMAIL takes an
	 * array, hence the one-element tos. The rfc822 type limits the chooser to mail apps. The
	 * callback fires as soon as the chooser opens, not after anything is sent.
	 */
	public void sendEmail(HashMap sender){
		String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		if( json.get(0).get("toast") != null ){
			Toast.makeText( getBaseContext(), json.get(0).get("toast"), Toast.LENGTH_SHORT).show();
		}
		
		Intent it = new Intent( Intent.ACTION_SEND );
		String tos[] = { json.get(0).get("to") };
		it.putExtra( Intent.EXTRA_EMAIL, tos );
		it.putExtra( Intent.EXTRA_SUBJECT, json.get(0).get("subject") );
		String body = json.get(0).get("body");
		if( body != null ){
			it.putExtra( Intent.EXTRA_TEXT, body );
		}
		it.setType( "message/rfc822" );
		
		startActivity( Intent.createChooser( it, "Choose Email Client" ) );
		
		if( callback != null && !"".equals(callback) ){
			engine.loadUrl("javascript:"+callback+"();");
		}
	}
	

	/**
	 * The page calls this when it is ready to be shown; setWebView left engine transparent or
	 * invisible until now. An "ad" value of "1" turns ads on and any other value turns them off.
	 * On the first load the callback and the ad state wait for a 1000 ms fade to finish; on later
	 * loads they run at once.
	 */
	public void performTransition(HashMap sender){	
		Log.i("performTransition~~~~~~~~~~~~~~~~~~~~~~~~~~");
		Log.i("performTransition called");
		Log.i("sender "+sender.get("cmd") );
		final String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		final List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		if( json.get(0)!=null && json.get(0).get("ad")!=null ){
			mAd = "1".equals(json.get(0).get("ad"));
		}
		if( isFirstLoad ){
			// setAlpha exists only from API 11, so older devices toggle visibility instead,
			// matching how setWebView hid the view.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
				engine.setAlpha( 1 );
				fadeIn( engine, 200, null );
			} else {
				engine.setVisibility( android.view.View.VISIBLE );
			}
			// Ads are set up before the long fade, so the AdMain view is already in the layout
			// when resumeAD or pauseAD runs in the fade callback.
			initAD( null );
			fadeIn( engine, 1000, new Runnable1(){
				@Override
				public void run(String... html) {
					Log.i("~~~~~~~~~~~~~~~~~~~~~~:~~~~~~~~~~~~~~~~setVisibility~~~~~~~");
					engine.setVisibility( android.view.View.VISIBLE );
					if( callback != null && !"".equals(callback) ){
						engine.loadUrl("javascript:"+callback+"();");
					}
					if( json.get(0)!=null && json.get(0).get("ad")!=null){
						if(mAd){
							resumeAD(null);
						} else {
							pauseAD(null);
						}
					}
					
				}
			});
		} else {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
				engine.setAlpha( 1 );
				fadeIn( engine, 200, null );
			} else {
				fadeIn( engine, 0, null );
			}
			if( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
			if( json.get(0)!=null && json.get(0).get("ad")!=null){
				if(mAd){
					resumeAD(null);
				} else {
					pauseAD(null);
				}
			}
		}
		// Both flags change only after every branch has run, so a second call always takes the
		// short path.
		isFirstLoad = false;
		isLoadComplete = true;
	}
	
	/**
	 * Navigates to an asset page by one of three routes, chosen by API level. On 2.1 it loads into
	 * the calling view. On 14 and up it discards engine and builds a new WebView with the full
	 * URL. Otherwise it loads the URL cut at the first "?" or "#", with a Referer header.
	 */
	public void location_href(HashMap sender){
		WebView view = (WebView)sender.get("webview");
		String temp = (String)sender.get("json");
		List<String> json = new Gson().fromJson( temp, arrayType );
		String url = json.get(0);			
		 /********* load url **************************/
        if( Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 ){
            // 2.1
            view.loadUrl("file:///android_asset/html/"+url);
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
        	webpper.removeView( engine );
    		engine = null;
    		System.gc();
    		setWebView("file:///android_asset/html/"+url);
        } else {
        	Map<String, String> map = new HashMap<String, String>();
            map.put("Referer", url );
           
            int index_q =  url.indexOf('?');
            int index_h =  url.indexOf('#');
           
            // Finds the cut point. For "a.html?x#y", q=6 and h=8, so min=6. For "a.html#y", q=-1
            // and h=6; min is -1, so index stays at max=6. For "a.html" both are -1 and the URL is
            // left whole.
            int index = Math.max( index_q, index_h );
            int index_min = Math.min( index_q, index_h );
            if ( index_min != -1 ) {
            	index = index_min;
            }
            engine.loadUrl("file:///android_asset/html/"+( index!=-1 ? url.substring(0,index) : url), map);
        }
	}
	
	/**
	 * Shows msg from the first map in a one-button dialog. The callback runs only when OK is
	 * tapped, and only a null callback is skipped; an empty string still produces a call.
	 */
	public void alert( final HashMap sender ){
		final WebView view = (WebView)sender.get("webview");
		final String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(json.get(0).get("msg"))
		.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener()  {
	        public void onClick(DialogInterface arg0, int arg1) {
	            if (callback != null ) {
	            	view.loadUrl("javascript:"+callback+"();");
	            }
	        }
	    })
		.show();
	}
	
	/**
	 * Bridge alias: a bottom popup is shown as the same two-button dialog as confirm.
	 */
	public void popupBottom( HashMap sender ){
		confirm( sender );
	}
	
	/**
	 * OK calls back with 0 and No calls back with 1. Dismissing the dialog any other way produces
	 * no callback.
	 */
	public void confirm( final HashMap sender ){
		final WebView view = (WebView)sender.get("webview");
		final String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(json.get(0).get("msg"))
		.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if (callback != null ) {
			            	view.loadUrl("javascript:"+callback+"(0);");
			            }
					}
				}
		)
		.setNegativeButton(
				android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if (callback != null ) {
							view.loadUrl("javascript:"+callback+"(1);");
						}
					}
				}
		)
		.show();
	}
	
	/**
	 * Writes every key/value pair of every map into the "localStorage" preferences. A key repeated
	 * later in the list overwrites the earlier value. commit writes synchronously before the
	 * method returns, so a following get sees the new values.
	 */
	public void set( HashMap sender ){
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		SharedPreferences prefs = getSharedPreferences("localStorage",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		for( int i=0; i<json.size(); i++ ){
			Iterator<Map.Entry<String, String>> it = json.get(i).entrySet().iterator();
			while( it.hasNext() ) {
			    Map.Entry<String, String> e = it.next();
			    ed.putString( e.getKey(), e.getValue() );	
			}
		}
		ed.commit();
	}
	
	/**
	 * Reads the key named by the first array element, giving "" if it is missing. The value goes
	 * to the page in single quotes. The returned String is discarded by the reflective caller, so
	 * only the callback delivers it.
	 */
	public String get( final HashMap sender ){
		String temp = (String)sender.get("json");
		String callback = (String)sender.get("callback");
		SharedPreferences prefs = getSharedPreferences("localStorage",Context.MODE_PRIVATE);
		List<String> json = new Gson().fromJson( temp, new TypeToken<List<String>>() {}.getType() );
		String val = prefs.getString(json.get(0), "");
		if( callback != null ){
			engine.loadUrl("javascript:"+callback+"('"+val+"');");
		}
		return val;
	}
	
	
	/**
	 * First step of the pick, crop and save chain: the result arrives as REQ_CODE_PICK_IMG2 in
	 * onActivityResult, which then starts the crop activity.
	 */
	public void pickNativeCropImage(HashMap sender){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		callback4pickImage = (String)sender.get("callback");
		startActivityForResult(intent, REQ_CODE_PICK_IMG2);
	}
	
	/**
	 * Lets the page close the activity through the bridge, since the reflective dispatch only
	 * finds methods that take a HashMap.
	 */
	public void finish(HashMap sender){
		finish();
	}
	
	
	/**
	 * A "len" of "long" selects the long toast; anything else, including a missing value, selects
	 * the short one.
	 */
	public void toast( HashMap sender ){
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		String msg = json.get(0).get("msg");
		int toastLen = ("long".equals(json.get(0).get("len"))) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText( this, msg, toastLen ).show(); 
		String callback = (String)sender.get("callback");
		if( callback != null  ){
			engine.loadUrl("javascript:"+callback+"();");
		}
	}
	
	
	/**
	 * Opens a date picker preset from an optional "date" field, or from today when the field is
	 * absent or empty. The chosen date is returned formatted as "yyyy MM dd". DatePicker months
	 * and Calendar.MONTH are both zero-based, so the month passes straight through.
	 */
	public void popupWheel(HashMap sender){
		final WebView view = (WebView)sender.get("webview");
		final String callback = (String)sender.get("callback");
		String json = (String)sender.get("json");
		
		final SimpleDateFormat formatter = new SimpleDateFormat ("yyyy MM dd");
		
		DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker v, int year, int month, int day) {
                Calendar dateAndTime = Calendar.getInstance();
                dateAndTime.set(Calendar.YEAR, year);
                dateAndTime.set(Calendar.MONTH, month);
                dateAndTime.set(Calendar.DAY_OF_MONTH, day);
                view.loadUrl("javascript:"+callback+"('"+formatter.format(dateAndTime.getTime())+"');");
            }
        };
		
        Calendar dateAndTime=Calendar.getInstance();
        if( json != null ){
        	List<HashMap<String,String>> temp = new Gson().fromJson( json, listType );
        	String in_date = temp.get(0).get("date");
	        if( in_date != null && !"".equals(in_date) ){
	        	dateAndTime.setTime( formatter.parse(in_date, new ParsePosition(0) ) );
	        } 
        }
        (new DatePickerDialog( this, d, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH))).show();
	}
	
	/**
	 * Stops rather than pauses, so resuming needs a new play call that prepares the file again.
	 * The position is kept in the static mp_s_pause_pos. It is reported in whole seconds formatted
	 * as a double: 12,345 ms becomes 12 by integer division, and Math.floor gives 12.0, so "12.0"
	 * is sent.
	 */
	public void pause( final HashMap<String,String> sender ){
		String callback = sender.get("callback");
		HashMap<String,String> content = new HashMap();
		if( mp != null ){
			mp_s_pause_pos = mp.getCurrentPosition();
			isPlaying.set( false );
			mp.stop();
			mp_handler.removeCallbacksAndMessages(null);
		} else {
			// With no player, the report repeats the last saved position: the value from onPause
			// or onStop, or 9999999 after a list finished, which reports as "9999.0".
			Log.i("pause~~~~~~~~~~~~Cann't pause because audio isn't playing now");
		}
		content.put( "s_pause_pos", ""+Math.floor(mp_s_pause_pos/1000) );
		content.put( "s_fname", mp_src );
		Log.i("STEP-4 stop~~~~~~~~~~~~~~~~~~~~"+mp_src+":"+content.get("s_pause_pos") );
		if( callback != null ){
			Gson gson = new Gson();
			String json = gson.toJson( content, new TypeToken<HashMap<String,String>>() {}.getType() );
			Log.i("~~~~~~~~~~~~"+json);
			engine.loadUrl("javascript:"+callback+"("+json+");");
		}
	}
	
	
	/**
	 * Static, so the position and source outlive the player release in onPause and onStop and can
	 * still be reported by a later pause.
	 */
	static private int mp_s_pause_pos = 0;
	static private String mp_src = null;
	
	/**
	 * Plays one file (s_fname) or a list of file names (json) from savePath, starting at index
	 * s_index. All times arrive as seconds in text and become milliseconds: "1.5" becomes 1500.
	 * s_pause_pos defaults to s_pos and is the resume point. s_pos2 marks an end point, and
	 * 9999999 ms means no end.
	 */
	public void play( final HashMap<String,String> sender ){

		final String callback = sender.get("callback");
		
		final String s_fname = sender.get("s_fname");
		// The index is an AtomicInteger because the completion listener must advance it, and only
		// effectively final locals can be captured.
		final AtomicInteger s_index = new AtomicInteger( (sender.get("s_index")==null ? 0 : Integer.parseInt(sender.get("s_index"))) );
		final int s_pos = (sender.get("s_pos")==null ? 0 : Math.round( 1000 * Float.parseFloat(sender.get("s_pos"))) );
		final int s_pause_pos = (sender.get("s_pause_pos")==null ? s_pos : Math.round( 1000 * Float.parseFloat(sender.get("s_pause_pos"))) );
		final int s_pos2 = (sender.get("s_pos2")==null ? 9999999 : Math.round( 1000 * Float.parseFloat(sender.get("s_pos2"))) );
		final String temp = sender.get("json");
		// An explicit empty ArrayList is needed because a single s_fname is added to the list
		// later.
		final List<String> list = (temp==null ? new ArrayList(0) : new Gson().fromJson( sender.get("json"), new TypeToken<List<String>>() {}.getType() ) );
				
		final int s_index_1st = s_index.get();
		
		// Any non-null "seek_bar" value turns the seek bar on. Without one, a bar left visible by
		// an earlier play is hidden.
		final boolean hasSeekBar = (sender.get("seek_bar") != null );
		if( hasSeekBar==false ){
			if( mSeekBarWrapper.getVisibility() == android.view.View.VISIBLE ){
				mSeekBarWrapper.setVisibility( android.view.View.INVISIBLE );
			}
		} 
		// plays the files of list one after another, starting at s_index
		final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
				
			@Override
			public void onCompletion(MediaPlayer arg0) {
				
				// The listener both starts the next file and finishes the run. While the index is
				// still inside the list, it resets the player and loads list[index]; once the
				// index passes the end, it reports completion.
				if( list.size() >= (s_index.get()+1) ){
					try{
						mp.reset();
						mp.setOnCompletionListener( this );
						mp_src = list.get( s_index.get() );
						File audioFile = new File(savePath, list.get( s_index.get() ) );
						// The same canonical-path check as deleteFileList, so a name resolving
						// outside savePath fails as a missing file and reaches the callback as an
						// error.
						if( !isInsideSavePath( audioFile ) ){
							throw new FileNotFoundException( list.get( s_index.get() ) );
						}
						FileInputStream fs = new FileInputStream(audioFile);
						mp.setDataSource(fs.getFD());
						fs.close();
						mp.prepare();
						// Only the first file seeks to s_pause_pos, which is how s_pos takes
						// effect when no pause point is given. Later files in the list start from
						// 0.
						if( s_index.get() == s_index_1st ){
							mp.seekTo( s_pause_pos );
							mp_s_pause_pos = s_pause_pos;
						} else {
							mp_s_pause_pos = 0;
						}
						mp.start();
						Log.i("STEP-3 change mp3 src~~~~~~~~~~~~~~~~~~~~"+savePath+"/"+list.get( s_index.get() ) );
					} catch (IOException e) {
						Log.e( Main.TAG, e.getMessage());
						Log.e( Main.TAG, "failure change mp3 source:"+list.get( s_index.get() ) );
						if (callback != null){
							engine.loadUrl("javascript:"+callback+"('"+e.getMessage()+"');");
						}
					}
					
					// Only the last file of the list can have an end point. The stop task fires
					// s_pos2 − s_pos ms after this moment; for s_pos 10 s and s_pos2 25 s that is
					// 15000 ms. The delay is counted from s_pos even when playback resumed at
					// s_pause_pos.
					if( (list.size()==s_index.get()+1) && s_pos2<9999999 ){
						final MediaPlayer.OnCompletionListener listener = this;
						final Runnable completeCallback = new Runnable() {
						    @Override
						    public void run() {
						    	// With a seek bar the clip pauses at its end so the user can drag
						    	// back. Without one, the listener runs again with the index past
						    	// the end and takes the finishing branch.
						    	if( hasSeekBar ){
						    		mp.pause();
						    	} else {
									listener.onCompletion( mp );
						    	}
								Log.i("STEP-X reach s_pos2~~~~~~~~~~~~~~"+mp_src );
						    }
						};
						mp_handler.postDelayed( completeCallback , s_pos2 - s_pos );
						if( hasSeekBar ){
							if( mSeekBarWrapper == null ){
								mSeekBarWrapper = (RelativeLayout)findViewById( R.id.seekbar_wrapper );
							}
							if( mSeekBar == null ){
								mSeekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if( mSeekBarCurrent == null ){
								mSeekBarCurrent = (TextView)findViewById(R.id.seekbar_current);
							}
							if( mSeekBarLength == null ){
								mSeekBarLength = (TextView)findViewById(R.id.seekbar_length);
							}
							// The length label is the clip span plus one second, as mm:ss. With
							// s_pos 10000 and s_pos2 25000, 16000 ms gives min 0 and sec 16, so
							// "00:16".
							final int min = (s_pos2-s_pos+1000) / 60000;
							final int sec = (s_pos2-s_pos+1000) % 60000 / 1000;
							String strCurrent = min<10 ? "0" : "";
							strCurrent += min;
							strCurrent += (sec<10 ? ":0" : ":");
							strCurrent += sec;

							mSeekBarLength.setText( strCurrent );

							mSeekBarWrapper.setVisibility(android.view.View.VISIBLE);
							// Refreshes the bar every 250 ms and stops rescheduling itself once
							// the player is no longer playing, so a pause ends the loop without an
							// explicit cancel.
							final Runnable timeIntervalCallback = new Runnable(){
							    @Override
							    public void run() {
							    	if( mp.isPlaying() ){
								    	int c_pos = mp.getCurrentPosition();
								    	// Percent of the clip played; the 100L keeps the product
								    	// in long range. With c_pos 17500 on a 10000 to 25000
								    	// clip: 100 × 7500 / 15000 = 50.
								    	int c_percent = Math.round((100L*(c_pos-s_pos))/(s_pos2-s_pos));
								    	mSeekBar.setProgress( c_percent );
								    	// The current label shows mm:ss:tenths with the same
								    	// one-second offset: an elapsed time of 7500 ms becomes
								    	// 8500 and reads "00:08:5".
								    	final int min = (c_pos-s_pos+1000) / 60000;
								    	final int sec = (c_pos-s_pos+1000) % 60000 / 1000;
								    	final int msec = (c_pos-s_pos+1000) % 1000 / 100;
								    	String strCurrent = min<10 ? "0" : "";
								    	strCurrent += min;
								    	strCurrent += (sec<10 ? ":0" : ":");
								    	strCurrent += sec;
								    	strCurrent += ":";
								    	strCurrent += msec;
								    	
								    	mSeekBarCurrent.setText( strCurrent );
								    	mp_handler.postDelayed( this, 250);
							    	}
							    }
							};
							mp_handler.post( timeIntervalCallback );
							mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
								// Dragging pauses playback and clears every pending handler task,
								// including the end-of-clip stop, so it cannot fire in the middle
								// of a drag.
								public void onStartTrackingTouch(SeekBar seekBar) {
									if( mp != null && mp.isPlaying() ){
										mp.pause();
									}
									if( mp_handler != null )
										mp_handler.removeCallbacksAndMessages(null);
								}
								// Maps the bar back to a position and restarts the timers. At 50%
								// of a 10000 to 25000 clip, 15000 × 50 / 100 + 10000 = 17500 ms,
								// and the end task is rescheduled for the remaining 25000 − 17500
								// = 7500 ms.
								public void onStopTrackingTouch(SeekBar seekBar) {
									int c_percent = mSeekBar.getProgress();
									int c_pos = Math.round( (s_pos2-s_pos)*c_percent/100 ) + s_pos; 
									if( mp != null ){
										mp.seekTo( c_pos );
										mp.start();
									}
									if( mp_handler != null ){
										mp_handler.postDelayed( completeCallback , s_pos2 - c_pos );
										mp_handler.post( timeIntervalCallback );
									}
								}
							});
						}
					}
					
					// The index advances after the current file starts, so the next natural
					// completion loads the following entry.
					s_index.incrementAndGet();
				} else {
					isPlaying.set( false );
					// The 9999999 sentinel records that the whole list finished, and a later pause
					// reports it.
					mp_s_pause_pos = 9999999;
					if( callback != null && !"".equals(callback) ){
						engine.loadUrl("javascript:"+callback+"();");
					}
					Log.i("STEP-4 finish~~~~~~~~~~~~~~~~~~~~"+mp_src );
					mp.stop();
				}
			}
		};
		
		
		// A non-empty json list wins over s_fname. A lone s_fname is wrapped into the list so both
		// cases run through the same listener.
		if( list.size()>0 ){
			mp_src = list.get( s_index.get() );
		} else {
			if( s_fname == null ){
				Log.e( Main.TAG, "Missing data Source (you have to define s_fname or json Array!)");
				return;
			} else {
				mp_src = s_fname;
				list.add( s_fname );
			}
		}
					
		// A reused player is stopped and reset, and earlier end and refresh tasks are cleared, so
		// timers from a previous clip cannot act on the new one.
		if( mp==null ){
		    mp = new MediaPlayer();  
		} else {
			mp.stop();
			mp.reset();
			mp_handler.removeCallbacksAndMessages(null);
		}
		mp.setScreenOnWhilePlaying(true);
		AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE); 
		
		audioManager.setSpeakerphoneOn(true);
		
		mp.setOnCompletionListener( onCompletionListener );
		// Calling the listener directly loads and starts the first file through the same code that
		// later advances the list.
		onCompletionListener.onCompletion( mp );
		 
		// isPlaying is set even when the first file failed to load, because load errors are only
		// reported through the callback.
		isPlaying.set( true );
		Log.i("STEP-1 play~~~~~~~~~~~~~~~~~~~~~~~~~~"+mp_src );
	}
	
	
	/**
	 * Returns true whenever the system reports an active network, without checking whether that
	 * network is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		Log.i("isNetworkAvailable~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+(connectivityManager.getActiveNetworkInfo() != null));
		return connectivityManager.getActiveNetworkInfo() != null;
	}
	
	/**
	 * Fetches url from the first map on a background HtmlDownThread and hands the body to the
	 * page. With no network, or when the fetch fails or returns an empty body, the callback gets
	 * no argument. A "progress" value of "o" shows the spinner until the result arrives.
	 */
	public void httpRequest( final HashMap sender ){
		final String callback = (String)sender.get("callback");
		if ( !isNetworkAvailable() ) {
			if (callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			} 
		} else {	
			String temp = (String)sender.get("json");
			List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
			final String fProgress = json.get(0).get("progress");
			if ("o".equals(fProgress)) {
				final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progcircle2);
				progressBar.setVisibility( View.VISIBLE );
				Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~progressBar.setVisibility");
			}
				
	    	(new HtmlDownThread( sender, new Runnable1(){ 
				public void run( final String... html ){
					Log.i("HtmlDownThread end~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+callback+"("+html[0]+");");
					final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progcircle2);
					// The download thread cannot touch views, so the callback and the spinner
					// reset are posted to the UI thread through the progress bar.
					progressBar.post( new Runnable(){ public void run(){
						// the text reaches the page as a string literal, never as script
						if( callback != null && !"".equals(callback) ){
							engine.loadUrl("javascript:"+callback+"("+("".equals(html[0]) ? "" : new Gson().toJson(html[0]))+");");
						}
						progressBar.setVisibility( View.GONE );
					} } );
				}	
			})).start();
		}
	}
	
	
	/**
	 * Starts a ProgressBarDialog for a JSON array of URLs, saving into savePath. "bigfile" only
	 * needs to be present to count, and "thread" defaults to "1". Errors reach the page as an
	 * object such as {err:'cancel'}. An absent or "[]" list calls back with no arguments.
	 */
	public void download(HashMap sender){  
        final String callback = (String)sender.get("callback");
        final WebView view = (WebView)sender.get("webview");
        final boolean bigFile = sender.containsKey("bigfile");
        final String thread = sender.containsKey("thread") ? (String)sender.get("thread") : "1";
        Log.i("isNetworkAvailable()~~~~~~~~~~~~>>>"+(isNetworkAvailable()?"o":"x"));
        if( !isNetworkAvailable() ) {
        	Log.i("isNetworkAvailable() ~~~~~~~~unavaiable!!!");
        	if (callback != null && !"".equals(callback) ){
        		engine.loadUrl("javascript:"+callback+"({err:'Internet connection Failure'});");
        	} 
        } else {
        	Log.i("isNetworkAvailable() ~~~~~~~~avaiable!!!");
        	String temp = (String)sender.get("json");
        	if (temp == null || "[]".equals(temp)) {
        		if (callback != null && !"".equals(callback) ){
        			engine.loadUrl("javascript:"+callback+"()");
        		} 
        	} else {
        		Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~progressBar.start:"+temp);
                List<String> list = new Gson().fromJson( temp, arrayType );
                String[] urls = list.toArray(new String[0]);
                final HashMap<String,String> options = new HashMap<String,String>(2);//{savePath,thread,bigFile}
                options.put("savePath", savePath);
                options.put("thread", thread);
                if( bigFile ){
                	options.put("bigFile", "1");
                }
                // A second request while one is running is refused with a toast and an err of
                // 'cancel', and the running dialog is left alone.
                if( isDownloading.get() ){
                	Toast.makeText( this, "You can download only one at a time!", Toast.LENGTH_SHORT).show();
                	if (callback != null && !"".equals(callback) ){
                		engine.loadUrl("javascript:"+callback+"({err:'cancel'});");
                	}                   
                } else {
                	isDownloading.set( true );
                    ProgressBarDialog customizeDialog = new ProgressBarDialog(this,urls, options, new Runnable2(){
                    	// Success outcome: the strings handed back are sent to the page as a JSON
                    	// array.
                    	public void run(String... s){                    	
                    		isDownloading.set( false );
                    		String json = new Gson().toJson( Arrays.asList(s), new TypeToken<List<String>>() {}.getType() );
    						if( callback != null && !"".equals(callback) ){
    							engine.loadUrl("javascript:"+callback+"("+json+")");
    						}
                    	}
                    	// Failure outcome: the cancel and err texts are joined into one err field,
                    	// so cancel "x" with no err gives {err:'x'}, and a map holding neither
                    	// gives {err:''}.
                    	public void run(HashMap<String,String> h){
                        	isDownloading.set( false );
                    		String err = (h != null && h.get("err") != null) ? h.get("err") : "";
                    		String cancel = (h != null && h.get("cancel") != null) ? h.get("cancel") : "";
    						if ( !"".equals(err) ) {
    							Log.i("~~~~~~~~~~~Error:"+err);
    						} else if ( !"".equals(cancel) ){
    							Log.i("~~~~~~~~~~~Cancel:"+cancel);
    						} else {
    							Log.i("~~~~~~~~~~~Success perfect~~~~~~~~~~~~~");
    						}
    						if( callback != null && !"".equals(callback) ){
       							engine.loadUrl("javascript:"+callback+"({err:'"+cancel+err+"'});");
       						}
    					}         
                    }); 
                    customizeDialog.show();
                    Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~progressBar.End");
                }
        	}
        }
	}

	

	/**
	 * Arms one alarm per entry whose fire_date is not in the past; past entries are neither armed
	 * nor stored. Each armed date is also saved in the TAG preferences, keyed by fire_date, so
	 * setAllNotifyAgain can rebuild the alarms after a reboot.
	 */
	public void setNotify(HashMap sender){
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);		
		SharedPreferences prefs = getSharedPreferences(TAG,Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~setNotify:"+json.size() );
		for( int i=0; i<json.size(); i++ ){
			Date fire_date = StringToDate( json.get(i).get("fire_date") );
			int alertKey = StringToAlertKey( json.get(i).get("fire_date") );
			Log.i("setNotify:"+alertKey);
			Log.i("setNotify msg:"+json.get(i).get("msg") );
			if( !fire_date.before( new Date() ) ){
				final Intent intent = new Intent( getBaseContext(), AlarmService.class);
				intent.putExtra("fire_date", json.get(i).get("fire_date") );
				intent.putExtra("msg", json.get(i).get("msg") );
				ed.putString( json.get(i).get("fire_date"), json.get(i).get("msg") );
				// The request code comes from the fire date. With FLAG_UPDATE_CURRENT, a second
				// alarm for the same date replaces the message of the existing PendingIntent
				// instead of adding another, and the later msg also overwrites the stored one.
				final PendingIntent servicePending = PendingIntent.getService(getBaseContext(), alertKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
				am.set(AlarmManager.RTC_WAKEUP, fire_date.getTime(), servicePending);
			}
		}
		ed.commit();
		final String callback = (String)sender.get("callback");
		if( callback != null  ){
			engine.loadUrl("javascript:"+callback+"();");
		}
	}
	
	
	
	/**
	 * Re-arms every stored alarm, including any whose time has already passed; AlarmManager fires
	 * those at once. Cancelling first keeps a duplicate from being set. The first failing entry
	 * stops the loop, so entries after it stay unarmed. The sender is not read, which lets
	 * onCreate pass null.
	 */
	public void setAllNotifyAgain(HashMap sender){
		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);	
		SharedPreferences prefs = getSharedPreferences(TAG,Context.MODE_PRIVATE);
		if( prefs != null ){
			Map<String, ?> map = prefs.getAll();
			Iterator it = map.entrySet().iterator();
			Log.i("~~~~~~~~~~~~~~~~~~~~ setAllNotifyAgain start:");
			while (it.hasNext()) {
		    	Map.Entry<String,String> entry = (Map.Entry)it.next();
		    	try {
			    	int alertKey = StringToAlertKey( entry.getKey() );
			    	Date fire_date = StringToDate( entry.getKey() );
			    	Log.i(" setAllNotifyAgain:"+entry.getKey()+":"+alertKey);
			      	final Intent intent = new Intent( getBaseContext(), AlarmService.class);
			      	intent.putExtra("fire_date", entry.getKey() );
		    		intent.putExtra("msg", entry.getValue() );
		    		final PendingIntent servicePending = PendingIntent.getService(getBaseContext(), alertKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    	am.cancel(servicePending); // First cancel exist alarm
			    	am.set(AlarmManager.RTC_WAKEUP, fire_date.getTime(), servicePending);
		    	} catch(Exception e){
		    		e.printStackTrace();
		    		break;
		    	}
		    }
		}
	}
	
	
	/**
	 * Cancels alarms and forgets them. The Intent here has no extras, but PendingIntent matching
	 * ignores extras, so the same request code finds the alarm that setNotify armed. No callback
	 * is sent, and a failing entry stops the loop.
	 */
	public void cancelNotify(HashMap sender){
		String temp = (String)sender.get("json");
		List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);		
		SharedPreferences prefs = getSharedPreferences(TAG,Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		
		for( int i=0; i<json.size(); i++ ){
			try{
		    	int alertKey = StringToAlertKey( json.get(i).get("fire_date") );
		      	final Intent intent = new Intent( getBaseContext(), AlarmService.class);
		    	final PendingIntent servicePending = PendingIntent.getService(getBaseContext(), alertKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    	am.cancel(servicePending);
		    	ed.remove( json.get(i).get("fire_date") );
		    	Log.i(i+" cancelNotify:"+alertKey);
			}catch(Exception e){
				e.printStackTrace();
				break;
			}
		}
		ed.commit();
	}

	
	
	/**
	 * Cancels each stored alarm, then clears the whole TAG preferences file. The clear runs even
	 * if the loop stopped early on an error.
	 */
	public void cancelAllNotify(HashMap sender){
		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);	
		SharedPreferences prefs = getSharedPreferences(TAG,Context.MODE_PRIVATE);
		if( prefs != null ){
			Map<String, ?> map = prefs.getAll();
			Iterator it = map.entrySet().iterator();
		    while (it.hasNext()) {
		    	Map.Entry<String,String> entry = (Map.Entry)it.next();
		    	try {
			    	int alertKey = StringToAlertKey( entry.getKey() );
			    	Log.i(" cancelAllNotify:"+alertKey);
			      	final Intent intent = new Intent( getBaseContext(), AlarmService.class);
		    		final PendingIntent servicePending = PendingIntent.getService(getBaseContext(), alertKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    	am.cancel(servicePending);
		    	} catch(Exception e){
		    		e.printStackTrace();
		    		break;
		    	}
		    }
			SharedPreferences.Editor ed = prefs.edit();
			ed.clear();
			ed.commit();		
		}
		String callback = (String)sender.get("callback");
		if( callback != null  ){
			engine.loadUrl("javascript:"+callback+"();");
		}
	}
	
	

    /**
     * Handles results from the picker, crop and table-edit activities; only RESULT_OK results are
     * acted on. doLock is set before anything else, whatever the result.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	if ( resultCode == PRESS_HOME_BUTTON ) {
    		doLock = true;
    	} else {
    		doLock = false;
    	}
    	Log.i("Activity Result~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+resultCode+":"+data);
        if (data != null || resultCode == Activity.RESULT_OK) {
        	if( resultCode == Activity.RESULT_OK ){
	            switch (requestCode) {
	            	// Turns the picked content URI into a file path through MediaStore's DATA
	            	// column. In copy mode the file is copied into getFilesDir() as a temp "img_"
	            	// file that keeps the original extension, and the copy's path is returned.
	            	case REQ_CODE_PICK_IMG:
		            	Uri selectedImage = data.getData();
		                String[] filePathColumn = {MediaStore.Images.Media.DATA};
		     
		                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		                cursor.moveToFirst();	     
		                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		                String filePath = cursor.getString(columnIndex);
		                cursor.close();
		                Log.i("filePath:"+filePath);
		                if( !cropPickImage ){
		                	// not need copy image to local cache
		                	engine.loadUrl("javascript:"+callback4pickImage+"('"+filePath+"');");
		                } else {
		                	try {
		                		File myDir = getFilesDir();
		            			if (!myDir.exists()) {
		            				myDir.mkdir();
		            			}
		            			String suffix = filePath.substring( filePath.lastIndexOf('.') );
		            			File dest =  File.createTempFile("img_", suffix, myDir );
		            			copy( filePath, dest.getAbsolutePath() );
		            			Log.i("file copy from:"+filePath+" to:"+dest.getAbsolutePath());
		            			engine.loadUrl("javascript:"+callback4pickImage+"('"+dest.getAbsolutePath()+"');");
			                } catch (Exception e){
			                	Log.i("image file copy error:"+e.getMessage());
			                	e.printStackTrace();
			                }
		                }
	                    break;
	            	// The crop request asks for a 400×300 result at a 4:3 aspect. With
	            	// "return-data", the bitmap comes back in the "data" extra instead of a file.
	            	case REQ_CODE_PICK_IMG2:
	            		userThumbnailUri = data.getData();
	            		final Intent intent = new Intent("com.android.camera.action.CROP");
	            		intent.setDataAndType(userThumbnailUri, "image/*");
	                	intent.putExtra("outputX", 400);
	                	intent.putExtra("outputY", 300);
	                	intent.putExtra("aspectX", 4);
	                	intent.putExtra("aspectY", 3);
	                	intent.putExtra("scale", true);
	                	intent.putExtra("return-data", true);
	                	intent.putExtra("noFaceDetection", true);
	                	startActivityForResult(intent, REQ_CODE_CROP_IMG3);
	                	break;
	            	// Saves the returned bitmap as JPEG at quality 50 in a temp file under
	            	// getFilesDir() and passes its path to the page. Afterwards the file at the
	            	// picked URI's path is deleted if one exists there.
	            	case REQ_CODE_CROP_IMG3:
	            		Bundle extras = data.getExtras();
		     
		            	if (extras != null) {

		            		Bitmap photo = extras.getParcelable("data");
		            		try{
		            			File myDir = getFilesDir();
		            			if (!myDir.exists()) {
		            				myDir.mkdir();
		            			}
		            			File dest =  File.createTempFile( "img_", ".jpg", myDir );
		            			FileOutputStream fileOutputStream;
		            			fileOutputStream = new FileOutputStream(dest.getAbsolutePath());
						        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
								photo.compress(Bitmap.CompressFormat.JPEG, 50, bos); 
		            			bos.flush();
								bos.close();
								if( callback4pickImage==null){
									Toast.makeText( getBaseContext(), getString(R.string.out_of_mem), Toast.LENGTH_LONG ).show();
								} else {
									engine.loadUrl( "javascript:"+callback4pickImage+"('"+dest.getAbsolutePath()+"');" );	
								}          		
		            		} catch (Exception e) {
		            			e.printStackTrace();
		            		}
		            	}
		            	File f = new File(userThumbnailUri.getPath());
		            	if (f.exists()) {
		            		f.delete();
		            	}		            	
		            	break;
	            	case REQ_CODE_TABLE_EDIT:
	                    if (resultCode == Activity.RESULT_OK) {
	                    	String json = data.getStringExtra("json");
	                    	// The edited table JSON is inserted inside single quotes, so the page
	                    	// receives it as a string.
	                    	engine.loadUrl("javascript:"+callback4tableEdit+"('"+json+"');");
	                    }
	                    break;
	            }
        	}
        }
	}
	
    
	/**
	 * Stopping first guarantees only one GeoLocation runs at a time. The interval defaults to 0
	 * when json or its "interval" is missing. The runnable is posted on a Handler for the current
	 * thread, and GeoLocation reports to the callback through engine.
	 */
	public void startGPS( HashMap sender ){
		final String callback = (String)sender.get("callback");
		stopGPS( sender );	
		String temp = (String)sender.get("json");
		int interval = 0;
		if( temp != null ){
			List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
			if( json.get(0)!=null && json.get(0).get("interval") != null ) {
				interval = Integer.parseInt( json.get(0).get("interval") );
			}
		}
		geoLocation = new GeoLocation( this, interval, callback, engine );
		Handler handler = new Handler();
		handler.post(geoLocation);
	}
	
	public void stopGPS( HashMap sender ){
		if( geoLocation != null ){
			geoLocation.stop();
			geoLocation = null;
		}
	}
	
	/**
	 * Any non-empty "crop" value turns on copy mode for the result. Without json, copy mode is
	 * off, so an earlier pickImage's setting never carries over.
	 */
	public void pickImage(HashMap sender){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		String temp = (String)sender.get("json");
		if( temp != null ){
			List<HashMap<String,String>> json = new Gson().fromJson( temp, listType );
			cropPickImage = json.get(0).get("crop") != null && !"".equals(json.get(0).get("crop"));
		} else {
			cropPickImage = false;
		}
		callback4pickImage = (String)sender.get("callback");
		startActivityForResult(intent, REQ_CODE_PICK_IMG);
	}
	
	public void cropImage(HashMap sender){
		String callback = (String)sender.get("callback");
		List<HashMap<String,String>> json = new Gson().fromJson( (String)sender.get("json"), listType );
		try{
			File myDir = getFilesDir();
			if (!myDir.exists()) {
				myDir.mkdir();
			}		
			String src = json.get(0).get("src");
			if( src.startsWith("file://") ) {
				src = src.substring(7);
			}			
			Bitmap srcBitmap = BitmapFactory.decodeFile(src);
			File dest = File.createTempFile( "img_", ".jpg", myDir);
			// These locals shadow the screen-size fields, so the field values are not changed by
			// cropping.
			int mWidth = srcBitmap.getWidth();
			int mHeight = srcBitmap.getHeight();
			
			// x, y, w, h are given as fractions of the source size
			int x = (int)Math.round( Double.parseDouble(json.get(0).get("x")) * mWidth );
			int y = (int)Math.round( Double.parseDouble(json.get(0).get("y")) * mHeight );
			int w = (int)Math.round( Double.parseDouble(json.get(0).get("w")) * mWidth );
			int h = (int)Math.round( Double.parseDouble(json.get(0).get("h")) * mHeight );
			Log.i("width, height, x,y,w,h"+mWidth+":"+mHeight+":"+x+","+y+","+w+","+h);
			Bitmap destBitmap = Bitmap.createBitmap(srcBitmap, x,y,w,h ); 
			FileOutputStream fileOutputStream;
			fileOutputStream = new FileOutputStream(dest.getAbsolutePath());
		    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
		    destBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos); // 50%
		    bos.flush();
		    bos.close();		    
		    Log.i("file crop from: ("+mWidth+","+mHeight+") -> ("+x+","+y+","+w+","+h+")" +dest.getAbsolutePath() );
		    engine.loadUrl( "javascript:"+callback+"('"+dest.getAbsolutePath()+"');" );	
		} catch (Exception e){
			engine.loadUrl("javascript:alert('Native crop Error! ("+e.getMessage() +")');");
			Log.i("image file crop error:"+e.getMessage());
        	e.printStackTrace();
        }	
	}
	
	public void myPurchasedList(HashMap sender){
		String callback = (String)sender.get("callback");
		if ( callback != null && !"".equals(callback) ){
			// The billing service's JSON is inserted into the call unquoted, so the page receives
			// it as a value, not a string.
			engine.loadUrl("javascript:"+callback+"("+mBillingService.purchasedList2JSON()+");");
		}
		Log.i("myPurchasedList: "+mBillingService.purchasedList2JSON() );
	}

	/**
	 * Marks each requested product id with "purchased":"o" when owned and leaves the key out
	 * otherwise. Requesting ["a","b"] with "b" owned gives
	 * [{"pno":"a"},{"pno":"b","purchased":"o"}].
	 */
	public void myPurchasedListEx(HashMap sender){
		Log.i("~~~~~~~~~myPurchasedListEx:~~~~~~~~~~~~`");
		final String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		List<String> productList = new Gson().fromJson( temp, arrayType );
		List<String> purchasedList = new Gson().fromJson( mBillingService.purchasedList2JSON(), arrayType );
		List<HashMap<String,String>> result = new ArrayList(productList.size());
		for( int i=0; i<productList.size(); i++ ){
			HashMap<String,String> h = new HashMap();
			h.put( "pno", productList.get(i) );
			if ( purchasedList.contains( productList.get(i) ) ){
				 h.put( "purchased", "o" );
			}
			result.add(h);
		}
		String purchasedListJSONString = new Gson().toJson( result, listType );
		if ( callback != null && !"".equals(callback) ){
			engine.loadUrl("javascript:"+callback+"("+purchasedListJSONString+");");
		}
		Log.i("myPurchasedListEx: "+purchasedListJSONString );
	}
	
	/**
	 * Buys only the first product id. The Handler is created on the calling thread, so results
	 * arrive there: a null msg.obj means success and calls back with no argument, and anything
	 * else is passed as an error string. If the request is refused outright, a fixed message is
	 * sent instead.
	 */
	public void purchase(final HashMap sender){
		final String callback = (String)sender.get("callback");
		String temp = (String)sender.get("json");
		final List<String> productList = new Gson().fromJson( temp, arrayType );
		Log.i("before purchase: "+productList.get(0) );
		if ( !mBillingService.requestPurchase( productList.get(0), null, new Handler(){
			public void handleMessage(Message msg){
				if (msg.obj == null) {
					Log.i("Transaction complete~~~~~~~~~~callback success~~");
				} else {
					Log.i("Transaction Failure!~~~~~~~~~~~~");
				}
				if( callback != null && !"".equals(callback) ){
					if (msg.obj == null) {
						engine.loadUrl("javascript:"+callback+"();");
					} else {
						engine.loadUrl("javascript:"+callback+"('"+msg.obj+"');");
					}
				}
			}                    	
		}) ) {
			if( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"('현재 단말기로 구매불가');");
			}
		}
	}
	
	/**
	 * mAd is read by setMode for the 48 dp bottom area, by setWebView for the "ad" user-agent
	 * parameter, and by initAD to decide whether to create the ad view.
	 */
	private boolean mAd = true;
	
	/**
	 * Does nothing to ads while mAd is false. The first enabled call creates AdMain and appends it
	 * to R.id.main; later calls only re-initialise it.
	 */
	public void initAD( HashMap sender ){
		if( mAd ){
			if( adMain == null ){
				adMain = new AdMain(this);
				LinearLayout main = (LinearLayout)findViewById(R.id.main);
		    	main.addView(adMain);
			} else {
		    	adMain.initAD(null);
		    }
		}
		if( sender != null ){
	    	String callback = (String)sender.get("callback");
	    	if ( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
		}
	}
	
	public void pauseAD( HashMap sender ){
		if( adMain != null  ){
	    	adMain.pauseAD();
	    }
		if( sender != null ){
	    	String callback = (String)sender.get("callback");
	    	if ( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
		}
	}
	
	/**
	 * Behaves exactly like pauseAD; both names are kept as bridge commands.
	 */
	public void stopAD( HashMap sender ){
		if( adMain != null  ){
	    	adMain.pauseAD();
	    }
		if( sender != null ){
	    	String callback = (String)sender.get("callback");
	    	if ( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
		}
	}
	
	public void resumeAD( HashMap sender ){
		if( adMain != null  ){
	    	adMain.resumeAD();
	    }
		if( sender != null ){
	    	String callback = (String)sender.get("callback");
	    	if ( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
		}
	}
	
	/**
	 * Behaves exactly like resumeAD; both names are kept as bridge commands.
	 */
	public void startAD( HashMap sender ){
		if( adMain != null  ){
	    	adMain.resumeAD();
	    }
		if( sender != null ){
	    	String callback = (String)sender.get("callback");
	    	if ( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
		}
	}
	
	/**
	 * Sizes the web frame in dp from the screen, the status bar (25 dp) and the ad area (48 dp),
	 * and enforces a 455 dp minimum. Example: a 640 dp screen at density 2 with both bars gives
	 * (640 − 25 − 48) × 2 = 1134 px. With "height" "500", padding is 70 and (640 − 73 − 140) × 2 =
	 * 854 px, which is raised to 910.
	 */
	public void setMode( HashMap sender ){
		Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float width = ( dis.getWidth() / metrics.density );
		float height= ( dis.getHeight()/ metrics.density );
		if (mForcedHeight > height){
			mForcedHeight=(int)height;
		}
		mForcedHeight=(int)height;
		int webkitHeight= 0;
		int statusHeight = 0;
		int bottomHeight = 0;
		FrameLayout frame = (FrameLayout)findViewById( R.id.wrapper );	
		ViewGroup.LayoutParams lp = frame.getLayoutParams();
		if( sender != null ){
	    	if( sender.get("statusbar") != null ){
	    		mStatusbar = "1".equals(sender.get("statusbar"));
	    		if( mStatusbar ){
	    			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    		} else {
	    			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    		}
	    	}
	    	if( sender.get("ad") != null ){
	    		mAd = "1".equals(sender.get("ad"));
	    		if( mAd ){
	    			// After the first page, resuming ads waits 2000 ms; on the first load it
	    			// happens at once.
	    			if( !isFirstLoad ){
	    				new Handler().postDelayed(new Runnable() {
		    				public void run(){ 
		    					resumeAD(null); 
		    				}
	    				}, 2000 );
	    			} else {
	    				resumeAD(null);
	    			}
	    		} else {
	    			pauseAD(null);
	    		}
	    	}
	    	String _height = (String)sender.get("height");
	    	if( _height !=null ){
	    		// "100%" means the full screen height; any other value is parsed as a dp count.
	    		mForcedHeight = ("100%".equals(_height) ? (int)height : Integer.parseInt( _height ) );
	    	}
	    }
		
		statusHeight = ( mStatusbar )? 25 : 0;
		bottomHeight = ( mAd ) ? 48 : 0;
		webkitHeight = mForcedHeight - statusHeight - bottomHeight;
		int all_height = statusHeight + webkitHeight + bottomHeight;
		mWebview_height = webkitHeight;
		int padding_top = ((int)height - mForcedHeight)/2;
    	// all_height equals mForcedHeight, so this offset is how far a forced height exceeds the
    	// screen, and it applies only when ads are shown.
    	int bottom_offset_top = ( mAd && all_height > height  ) ?  all_height - (int)height : 0;
		int horizontalPadding = (int)(width - ( lp.width / metrics.density ))/2;
		
		int new_height = (int)( (height - statusHeight - bottomHeight - (padding_top*2) - bottom_offset_top) * metrics.density ); 
		if( new_height < (455 * metrics.density) ){
			new_height = (int)(455 * metrics.density);
		}
		// Layout params are reassigned only when the height changes, so repeated calls with the
		// same result do not trigger a new layout.
		if( lp.height != new_height ){
			lp.height = new_height;
			frame.setLayoutParams(lp);
		}
			
		if( sender != null ){
			String callback = (String)sender.get("callback");
			if ( callback != null && !"".equals(callback) ){
				engine.loadUrl("javascript:"+callback+"();");
			}
		}
	}
	
	/**
	 * Opens a rating dialog preset to "rating", or to 3 when absent. The chosen value is doubled
	 * before it goes to the page, so 4 arrives as 8.
	 */
	public void rating(final HashMap sender){
		final String callback = (String)sender.get("callback");
		final String temp = (String)sender.get("rating");
		int rating = (temp!=null ? Integer.parseInt(temp) : 3);
		RatingBarDialog ratingBarDialog = new RatingBarDialog(this, rating, new RunnableT<Integer>(){
			public void run(Integer s){
				Log.i("callback result exec!!~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+(s*2));
				if( callback != null && !"".equals(callback) ){
					engine.loadUrl("javascript:"+callback+"("+(s*2)+");");
				}
			}                    	
		});
		ratingBarDialog.show();
	}
	
	
	/**
	 * Forwards screen on/off events to the page's screenOn() or screenOff() only while this app's
	 * task is in front. Every connectivity change calls connectivityChange with the state from
	 * DeviceInfo. Both receivers are kept in fields so onDestroy can unregister them.
	 */
	private void registerBroadcastReceiver() {
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		mReceiver = new BroadcastReceiver(){
			private boolean screenOn = false;
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					screenOn = false;
					if( !isApplicationBroughtToBackground(context) ){
						engine.loadUrl("javascript:screenOff();");
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					screenOn = true;
					if( !isApplicationBroughtToBackground(context) ){
						engine.loadUrl("javascript:screenOn();");
					}
				} else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
					String state = DeviceInfo.getNetworkInfo( context );
					engine.loadUrl("javascript:connectivityChange('"+state+"');");
				}
			}
		};
		registerReceiver(mReceiver, filter);  

		mBootReceiver = new BootReceiver();
        final IntentFilter receiverFilter = new IntentFilter();
        registerReceiver( mBootReceiver, receiverFilter);
    }
	
	/**
	 * Builds a new WebView each time it is called: on startup, and for every navigation on API 14
	 * and up. The view starts transparent, or invisible before API 11, and stays that way until
	 * the page calls performTransition.
	 */
	@SuppressWarnings("deprecation")
	private void setWebView( final String html_url ){
		
    	engine = new WebView( context );
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	}
    	engine.setLayoutParams( new FrameLayout.LayoutParams( android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT ) );

    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
	    	engine.setVisibility( android.view.View.INVISIBLE );
    	} else {
	    	engine.setAlpha( 0 ); // Android 3.0 and upper
    	}
    	webpper.addView( engine );
    	// +++++++++++++++++++++++++++++++++++++++++
		// PREPARE USER DATA INFO(UDID, OS, ...)
		// +++++++++++++++++++++++++++++++++++++++++
		Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = (int)(dis.getWidth() / metrics.density );
		int height= (int)(dis.getHeight()/ metrics.density );		
	    /*
	     * SDK VERSION   OS VERSION
	     *   3                1.5
	     *   4                1.6
	     *   5                2.0
	     *   6                2.0.1
	     *   7                2.1
	     *   8                2.2
	     *   9                2.3
	     *   11               3.0
	     */    	
    	StringBuffer sbuf = new StringBuffer();
        // Device details are appended to the user agent after a "?", in query-string form, so page
        // scripts can read them from navigator.userAgent. savePath is URL-encoded so its slashes
        // do not break the parameter list.
        sbuf.append("sdk=")
        	.append(Build.VERSION.SDK)
        	.append("&app_ver=")
        	.append( DeviceInfo.getVersionName(getBaseContext()) )
        	.append("&network=")
        	.append( DeviceInfo.getNetworkInfo(getBaseContext()) )
        	.append("&model=")
        	.append( Build.MODEL)
        	.append("&uuid=")
        	.append( DeviceInfo.getUUID(16, getBaseContext()) )
        	.append("&hybrid=1")
        	.append("&ad=")
        	.append( mAd ? "1" : "0" )
        	.append("&w=")
        	.append( width )
        	.append("&h=")
        	.append( height )
        	.append("&upload_path=")
        	.append( URLEncoder.encode(savePath) );     	
        
        
        engine.setVerticalScrollBarEnabled(true);
        engine.setVerticalScrollbarOverlay(true);
        WebSettings   settings = engine.getSettings();  
        settings.setJavaScriptEnabled(true); 
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUserAgentString( settings.getUserAgentString()+"?"+sbuf.toString() ); // app = get by javascript
        final String appPackage = getClass().getPackage().getName();
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setAppCachePath("/data/data/" + appPackage + "/cache");
        settings.setAppCacheEnabled( true );
        settings.setAllowFileAccess(true); // Web Storage API can access file System
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath( databasePath );
        settings.setGeolocationDatabasePath( databasePath );
        final Main main = this;
        WebChromeClient chromeClient = new WebChromeClient(){
            public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback){
                // Grants location to every origin without retaining the choice, so the page never
                // sees a permission prompt.
                callback.invoke(origin, true, false);
            }
            
            // Replaces the browser alert with a dialog that cannot be cancelled. confirm()
            // releases the page's blocked alert call, and returning true tells the WebView the
            // alert was handled.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
                new AlertDialog.Builder(main)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                 new DialogInterface.OnClickListener(){
                     public void onClick(DialogInterface dialog, int which) {
                         result.confirm();
                     }
                 })
                 .setCancelable(false)
                 .create()
                 .show();
                return true;
            };
            
            @Override
            public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
                	Log.i("before-------------estimatedSize->onExceededDatabaseQuota:"+currentQuota+":"+estimatedSize+":"+MAX_QUOTA);
                    // Below MAX_QUOTA the quota doubles the estimate, or the current quota when no
                    // estimate is given: a 5 MiB estimate is granted 10 MiB. At or above the cap
                    // the current quota is kept, so the write fails.
                    if (estimatedSize < MAX_QUOTA) {
                    	if( estimatedSize > 0 ){
                    		quotaUpdater.updateQuota( estimatedSize * 2 );
                    	} else {
                    		quotaUpdater.updateQuota( currentQuota * 2);
                    	}
                    	Log.i("after------------------------>onExceededDatabaseQuota:"+(currentQuota+1024*128));
                    } else {
                    	quotaUpdater.updateQuota( currentQuota );
                    }
            }
        };
        engine.setWebChromeClient(chromeClient);
        
        // this will be the view client to handle device navigation etc.
        WebViewClient viewClient = new WebViewClient(){       	
            // Web, mail, market, phone and sms links open in other apps. native: links run bridge
            // commands, and file: links navigate inside the app. Every other scheme is swallowed
            // by returning true.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Log.i("url~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+url);
                // return true if want to hijack the url to do something
            	// return false if want to load url in!
                
              if( url.startsWith("http://") || url.startsWith("https://") ){
            	  Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url) );
            	  startActivity( browse );
            	  return true;
              } else if(url.startsWith("mailto:")){
            	  Intent email = new Intent( Intent.ACTION_SENDTO, Uri.parse(url) );
            	  startActivity( email );
            	  return true;
              } else if(url.startsWith("market:")){
            	  Uri uri = Uri.parse(url);
            	  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            	  startActivity(intent);
            	  return true;
              } else if(url.startsWith("tel://")){
            	  Intent dial = new Intent( Intent.ACTION_DIAL, Uri.parse(url) );
            	  startActivity( dial );
            	  return true;
              } else if(url.startsWith("sms:")){
            	  Uri smsUri = Uri.parse(url);
            	  Intent intent = new Intent(android.content.Intent.ACTION_VIEW, smsUri);  
            	  intent.setDataAndType(smsUri, "vnd.android-dir/mms-sms");  
            	  startActivity( intent );
            	  return true;
              } else if(url.startsWith("native:")){
            	  String cmd =  url.substring( 9, url.indexOf('?') );
            	  Log.i("native func:"+cmd);
            	  HashMap sender = new HashMap();
            	  sender.put( "webview", view );
            	  sender.put( "cmd", cmd );
            	  
            	  String[] params = url.substring( url.indexOf('?') + 1 ).split("&");
            	  
            	  for( int i=0; i<params.length; i++ ){
            		  int index = params[i].indexOf( '=' );
            		  if( index != -1 ){
		            	  String key = params[i].substring( 0, index );
		            	  String val = params[i].substring( index+1 );
		            	  
		            	  // json 파라미터가 존재하면, 나머지 모든 문자를 json 오브젝트로 정의한다!
		            	  if( "json".equals(key) ){
		            		for( ++i; i<params.length; i++){
		            			val += ("&"+params[i]);
		            		} 
		            		Log.i("json~~~~~~~~~~~~~~~~~~"+val);
		            		if( val.startsWith("{") ){
		            			// add [ ]
		            			val = "["+val+"]";
		            		}
			            	val = URLDecoder.decode(val);
		            	  	sender.put( key, val );
		            	  	Log.i(key+"==>"+val);
		            	  	break;
		            	  } 
		            	  // Other values are stored still URL-encoded. A key repeated in the link
		            	  // keeps its last value.
		            	  sender.put( key, val );
		            	  Log.i(key+"==>"+val);
            		  }
            	  }
            	  try {
            		Class cls = self.getClass();
            		// Only public methods whose single parameter is exactly HashMap are found.
            		// play and pause qualify because HashMap<String,String> erases to HashMap. Any
            		// lookup or invocation failure shows the page an "unknown command" alert.
            		Method method = cls.getMethod( cmd, new Class[] { HashMap.class } );
                    method.invoke( self, sender );
            	  } catch( Exception e ) {
            		  Log.i("Unknown command called:"+cmd);
            		  e.printStackTrace();
            		  view.loadUrl("javascript:alert('native unknown command called: "+cmd+"');");
            	  }
                return true;
              } else if(url.startsWith("file:")){
            	  // Leaving a page stops audio through pause, which saves the position, and clears
            	  // isLoadComplete until the next page calls performTransition. The
            	  // version-specific loading matches location_href. Returning false also lets the
            	  // calling view handle the URL itself.
            	  isLoadComplete = false;
            	  if( mp != null ){
            		  pause( new HashMap<String,String>() );
            	  }
            	  Log.i("Android:~~~~~~~~~~~~~~~~~~~~~~~~~~:"+url);
            	  if( Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 ){
            	  	  // 2.1
            		  view.loadUrl(url);
            	  } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            	  	webpper.removeView( engine );
            		engine = null;
            		System.gc();
            		setWebView(url);
            	  } else {
            		  Map<String, String> map = new HashMap<String, String>();
                      map.put("Referer", url );
                      
            		  int index_q =  url.indexOf('?');
                      int index_h =  url.indexOf('#');
                      
                      int index = Math.max( index_q, index_h );
            		  int index_min = Math.min( index_q, index_h );
            		  if ( index_min != -1 ) {
            			 index = index_min;
            		  }
            	      engine.loadUrl( (index!=-1 ? url.substring(0,index) : url ), map);
            	  }
            	  return false;
              }
              
              return true;
            }
        };
        engine.setWebViewClient(viewClient);

        // On API 8 and below the first load waits 500 ms; newer versions load on the next
        // message-loop turn.
        int delayMs = (Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO ? 500 : 0);
        engine.postDelayed(new Runnable() {
        	@Override
            public void run() {       		
        		// A null argument, as passed from onCreate, loads the start page named by
        		// indexHtml.
        		String url = (html_url!=null ? html_url : "file:///android_asset/html/"+indexHtml);
        		// Below KitKat the URL is cut at the earlier of "?" and "#" and sent with a
        		// Referer header, using the same cut rule as location_href.
        		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
        	        Map<String, String> map = new HashMap<String, String>();
        	        map.put("Referer", url);
        	        int index_q = url.indexOf("?");
        	        int index_s = url.indexOf("#");
        	        int index_min =  Math.max(index_q, index_s);
        	        index_min = (Math.min(index_q, index_s) != -1 ? Math.min(index_q, index_s) : index_min );
        	        engine.loadUrl( index_min == -1 ? url : url.substring(0, index_min), map);
        		} else {
        			engine.loadUrl(url);
        		}
            }
        }, delayMs );
	}

	/**
	 * Returns true when the top activity of the most recent task belongs to another package. An
	 * empty task list counts as still in front.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Startup order matters. savePath and its parent directories are made first, since mkdir
	 * creates only one level. requestFeature has to run before setContentView, and setMode needs
	 * the inflated layout. Stored alarms are rebuilt after a reboot, and the WebView is built
	 * before the billing service.
	 */
	public void onCreate(Bundle icicle){
    	super.onCreate(icicle);
    	Bundle extras = getIntent().getExtras();
		if( extras != null && extras.getString("indexHtml") != null ) {
            indexHtml = extras.getString("indexHtml");
            Log.i( "onCreate -> indexHtml~~~~~~~~"+indexHtml );
        } 
    	savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/data/"+getClass().getPackage().getName(); 
		File dir_data = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/data");
		if (!dir_data.exists()) {
			dir_data.mkdir();
		}		
		File myDir = new File(savePath);
		if (!myDir.exists()) {
			myDir.mkdir();
		}
		// copy files from the internal download folder into savePath
		String saveDir = getApplicationInfo().dataDir+"/download/";
		File sDir = new File(saveDir);
		if( sDir.exists() ){
			try {
				File[] fileList = sDir.listFiles();
				for( int i=0; i<fileList.length; i++ ){
					copy( fileList[i].getAbsolutePath(), savePath+"/"+fileList[i].getName() );
				} 
			} catch( Exception e ){
				e.printStackTrace();
			}
		}		
		getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mWidth = dis.getWidth();
		mHeight= dis.getHeight();

		String kr = Locale.getDefault().getCountry();
		if( kr==null || "".equals(kr) ){
			TelephonyManager tel = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
			kr = tel.getNetworkCountryIso(); 
		}
		setContentView(R.layout.main);
	    
		
		webpper = (RelativeLayout)findViewById(R.id.webpper);
	    setMode( null );
	   
	    // Per the SDK table below, SDK 7 is Android 2.1; those devices get a warning toast.
	    if( "7".equals( Build.VERSION.SDK )){
	    	Toast.makeText( getBaseContext(), "주의! 안드로이드 OS버전(2.1)이 낮습니다.", Toast.LENGTH_LONG).show();
	    }
    	
	    
		//+++++++++++++++++++++++++++++++++++++++++
   		// INIT COOKIE MANAGER
   		//+++++++++++++++++++++++++++++++++++++++++
		CookieSyncManager.createInstance( this );
		CookieSyncManager.getInstance().startSync();
		
		mSeekBarWrapper = (RelativeLayout)findViewById( R.id.seekbar_wrapper );
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		Button seekBarClose = (Button)findViewById(R.id.seekbar_close);
		seekBarClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( isPlaying.get() ){
					pause( new HashMap() );
				}
				mSeekBarWrapper.setVisibility( android.view.View.INVISIBLE );
				mSeekBar.setProgress(0);
	        }
	    });
		
		
		// +++++++++++++++++++++++++++++++++++++++++
		// BROADCAST RECEIVER
		// +++++++++++++++++++++++++++++++++++++++++
    	registerBroadcastReceiver();
    	// after a reboot, set the stored alarms again
    	SharedPreferences prefs = getSharedPreferences("localStorage",Context.MODE_PRIVATE);
		// Wall-clock time minus uptime is the boot instant. A saved value older than it means the
		// device rebooted since the last launch. On the very first launch the saved value is 0, so
		// the time is only recorded and alarms are not re-armed.
		long lastBootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime());
		long savedBootTime = prefs.getLong( "last_boot_time", 0 ); 
		if( savedBootTime < lastBootTime ){
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong( "last_boot_time", lastBootTime );
			ed.commit();
			if( savedBootTime != 0 ) {
				setAllNotifyAgain( null );
			}
			Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~last_boot_time:"+lastBootTime);
		}    	
   		
   		setWebView(null);
   		
   		mBillingService = new BillingService();
   		mBillingService.setContext(this);
   		mBillingService.loadPurchasedList();
    }
    

	/**
	 * Restarts cookie syncing and cancels notification id 0. It tells a loaded page
	 * prepareToSleep() each time the activity comes to the front.
	 */
	protected void onResume(){
		super.onResume();
		//+++++++++++++++++++++++++++++++++++++++++
		// INIT COOKIE MANAGER
		//+++++++++++++++++++++++++++++++++++++++++
		CookieSyncManager.getInstance().startSync();

		if ( adMain!=null ) {
		}
		//+++++++++++++++++++++++++++++++++++++++++
		// CLEAN NOTIFICATION MANAGER
		//+++++++++++++++++++++++++++++++++++++++++
		NotificationManager nm = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		nm.cancel( 0 );
		if( engine != null && isLoadComplete ){
			engine.loadUrl("javascript:prepareToSleep();");
		}
	}
	
	/**
	 * Back is handed to the page's onBackPressed(); the activity never finishes itself here, so
	 * the page decides whether to leave.
	 */
	public void onBackPressed() {
		engine.loadUrl("javascript:onBackPressed();");		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    // On a device whose model string is "vm", the left Ctrl key acts as Back.
	    if( "vm".equals(Build.MODEL) && keyCode==KeyEvent.KEYCODE_CTRL_LEFT) {
	    	onBackPressed();
	    } else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	/**
	 * Cookies are synced only after the first page has loaded. When another app comes to the
	 * front, the page is told timeToSleep(). The player is released with its position saved, so a
	 * later pause still reports where playback stopped.
	 */
	protected void onPause() {
	    super.onPause();
	    if( !isFirstLoad ){
	    	CookieSyncManager.getInstance().stopSync();
	    	CookieSyncManager.getInstance().sync();
	    }
		if( isApplicationBroughtToBackground(this) ) {
			Log.i("onPause go to background~~~~~~~~~~~~~~~~~~~~~");
			doLock = true;
		    if( engine != null && isLoadComplete ){
		    	engine.loadUrl("javascript:timeToSleep();");
		    }
		} else {
			doLock = false;
		}
	    if( mp != null ){
	    	mp_s_pause_pos = mp.getCurrentPosition();
	    	mp.stop();
	    	mp.reset();
	    	mp.release();
	    	mp = null;
	    	mp_handler.removeCallbacksAndMessages(null);
	    }
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);         
    }
    
    /**
     * Unregisters both receivers and releases the ad view and the billing service binding.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( adMain != null ) {
        	adMain.onDestory();
        }
        if (mBillingService != null) {
        	mBillingService.unbind();
        }
        if( mReceiver != null ){
        	unregisterReceiver( mReceiver );
        }
        if( mBootReceiver != null ){
        	unregisterReceiver( mBootReceiver );
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("Activity", "onRestart()");

    }

    /**
     * Releases the player the same way onPause does, saving its position; after a normal onPause,
     * mp is already null and this is skipped.
     */
    @Override
    public void onStop() {
        Log.e("Activity", "onStop()");
        if( mp != null ){
        	mp_s_pause_pos = mp.getCurrentPosition();
	    	mp.stop();
	    	mp.reset();
	    	mp.release();
	    	mp=null;
	    	mp_handler.removeCallbacksAndMessages(null);
	    }
        super.onStop();
    }
    
    //////////////////
    /// Menu ////////
    //////////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        engine.loadUrl("javascript:gotoSetting();");
        return super.onCreateOptionsMenu(menu);
    }
  
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Activity", "onNewIntent()");
        
		Bundle extras = intent.getExtras();
		if( extras != null && extras.getString("indexHtml") != null ) {
            indexHtml = extras.getString("indexHtml");
            Log.i( "onNewIntent -> indexHtml~~~~~~~~"+indexHtml );
        }
    }
    
    
    // downloads the text of json[0].url and hands it to success
	class HtmlDownThread extends Thread {
		Runnable1 success = null;
		HashMap sender;
		List<HashMap<String,String>> json;
		
		/**
		 * The sender's json is parsed here, on the caller's thread, before the thread starts.
		 */
		HtmlDownThread( HashMap sender, Runnable1 success ){
			this.sender = sender;
			String temp = (String)sender.get("json");
			json = new Gson().fromJson( temp, Main.listType );
			this.success = success;
		}
		
		@Override
		public void run(){
			StringBuilder html = new StringBuilder();
			try {
				Log.i("progress~~~~~~~~~~~~~~~~~~~~"+json.get(0).get("progress"));
				Log.i("url~~~~~~~~~~~~~~~~~~~~"+json.get(0).get("url"));
				String url = json.get(0).get("url");
				// line breaks become spaces unless the url holds encoded ";" + line break
				if( url.indexOf("%3B%0A") == -1 ){
					url = url.replaceAll("\n", "%20").replaceAll("%0A", "%20");
				}
				URI uri = new URI(url);
				HttpURLConnection conn = (HttpURLConnection)uri.toURL().openConnection();
				if( conn != null ){
					// Only the connect step has a 10 second limit; reading the body has none. The
					// body is decoded with the platform's default charset.
					conn.setConnectTimeout(10000);
					conn.setUseCaches(false);
					if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ){
						InputStreamReader br = new InputStreamReader(conn.getInputStream());
						char[] buffer = new char[1024];
						int bufferLength;
						while( (bufferLength = br.read(buffer, 0, 1024)) > 0 ){
							html.append(buffer, 0, bufferLength);
						}
						br.close();
						Log.i("HtmlDownThread result~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+html.toString());
						if( success != null ){
							success.run(html.toString());
						}
					} else {
						Log.i("failure!~~~~~~~~~~~~~~~~~~~~~~http request:"+conn.getResponseCode());
						if( success != null ){
							success.run("");
						}
					}
					conn.disconnect();
				}
			} catch (Exception e) {
				if( success != null ){
					success.run("");
				}
			}
		}
	}
	
	// logging is switched off
	static class Log {
		/**
		 * This nested Log shadows android.util.Log inside Main, so every Log.i and Log.e call here
		 * lands in these empty bodies, though their string arguments are still built.
		 */
		public static void i(String s) {}
		
		public static void e(String s, String msg) {}
	}

}
