/*
 * Builds a bottom banner container that hosts one ad view per entry of a stored or downloaded
 * policy list (ADAM, CAULY or ADMOB) and decides which one is drawn on top. The constructor loads
 * the policy, builds AdInfo records, sizes itself and calls initAD, which creates each agent's
 * view and routes that agent's listener events into callback. callback updates per-ad success and
 * failure counters, leaves WAIT on the first success, and hands off to policyAD, which picks the
 * next ad through setAD while mode is START. resumeAD and pauseAD switch mode and visibility and
 * add up shown time, and onDestory releases the views and the screen on/off receiver.
 */
package co.kr.lanrivel.toeic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cauly.android.ad.AdListener;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.daum.adam.publisher.impl.AdError;
import net.iharder.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdMain extends FrameLayout {

  /**
   * Mode is "WAIT" until the first ad loads, then "START" (shown and rotating) or "PAUSE"
   * (hidden); policyAD acts only in START.
   */
  String mode = "WAIT";
  String backup_mode = null;
  /**
   * Set by resumeAD when no ad is active yet, so the first successful load shows the banner
   * instead of pausing it.
   */
  boolean autoStart = false;
  /**
   * Counts successful loads of the shown ad while in START; it is only logged.
   */
  long succSeq = 0;
  DisplayMetrics metrics = null;
  /**
   * The AdInfo whose wrapper is in front; null until the first successful load.
   */
  public AdInfo activeAD = null;

  static final String TAG = "ADALL";
  Context context = null;
  /**
   * One AdInfo per policy entry, with index equal to AdInfo.nth; policyAD treats indexes 0, 1 and
   * 2 as first, second and third choice.
   */
  AdInfo[] info = null;
  BroadcastReceiver mReceiver = null;

  // 광고 설정파일 SharedPreferences Key값 
  private static final String DEFAULT_POLICY_JSON =
      "[{\"policy\":\"FAIL\", \"name\":\"ADAM\" ,\"h\":48,\"retry\":2,\"min_sec\":30,\"max_sec\":60,\"code\":\"ADAM_CLIENT_ID\"}]";
  /**
   * Holds the yyyyMMdd of the last saved fetch; getPolicyEveryDay compares only its year-month
   * prefix.
   */
  private static final String PREF_AD_LAST_UPDATE = "PREF_AD_LAST_DATE";
  private static final String PREF_AD_POLICY_JSON = "PREF_AD_POLICY_JSON";
  /**
   * Gson target for a JSON array of objects; numeric values such as h or retry arrive as strings,
   * which AdInfo parses.
   */
  public static final Type listType =
      new TypeToken<List<HashMap<String, String>>>() {}.getType();
  public static final Type arrayType = new TypeToken<List<String>>() {}.getType();

  /**
   * 인자값 기본 변수
   * 
   */
  public class AdInfo implements AdListener,
      net.daum.adam.publisher.AdView.OnAdLoadedListener,
      net.daum.adam.publisher.AdView.OnAdFailedListener,
      com.google.ads.AdListener {
    /**
     * Only info[0].policy is read: "FAIL" or null turns on the failover rules in policyAD.
     */
    public String policy = null;
    public String name = null;
    /**
     * Banner height in dp; the container takes the largest h among all entries.
     */
    public int h = 48;
    /**
     * Number of consecutive failures (fail) after which policyAD moves past this ad.
     */
    public int retry = 0;
    /**
     * Passed to the agent as its refresh interval in seconds (ADAM request interval, Cauly init
     * data).
     */
    public int min_sec = 12;
    public int max_sec = 60;
    /**
     * When set, registered as an AdMob test device on every request.
     */
    public String admin = null;
    /**
     * Position in info; ads are compared by nth, not by reference.
     */
    public int nth = 0;
    public String code = null;
    /**
     * view is the agent's ad view; wrapper is what setAD shows and brings to front (an extra black
     * FrameLayout for ADAM, the view itself for the others).
     */
    public View view = null;
    public View wrapper = null;
    /**
     * Set by initAD; every listener method below forwards its result through it.
     */
    public RunnableT<Boolean> callback = null;
    /**
     * succ and fail are consecutive-run counters that the opposite outcome resets; succSum and
     * failSum are totals, except that a CAULY failure also clears succSum.
     */
    public int succ = 0;
    public int succSum = 0;
    public int fail = 0;
    public int failSum = 0;
    /**
     * activeSum is the seconds this ad has been in front during START; activeTime is the
     * millisecond timestamp when its current shown period began, 0 if never.
     */
    public long activeSum = 0;
    public long activeTime = 0;
    /**
     * Counts successful loads received while this ad was the one shown in START.
     */
    public int valid = 0;

    /**
     * name is upper-cased so the agent comparisons ignore case; empty code and admin become null
     * so the defaults in initAD apply; numeric fields keep their defaults when the key is absent
     * and throw NumberFormatException on non-numeric text.
     */
    public AdInfo(HashMap<String, String> m) {
      policy = m.get("policy");
      name = m.get("name").toUpperCase();
      code = m.get("code");
      if ("".equals(code))
        code = null;
      admin = m.get("admin");
      if ("".equals(admin))
        admin = null;
      if (m.get("retry") != null)
        retry = Integer.parseInt(m.get("retry"));
      if (m.get("min_sec") != null)
        min_sec = Integer.parseInt(m.get("min_sec"));
      if (m.get("max_sec") != null)
        max_sec = Integer.parseInt(m.get("max_sec"));
      if (m.get("h") != null)
        h = Integer.parseInt(m.get("h"));
    }

    @Override
    // ADAM callback //
    public void OnAdLoaded() {
      callback.run(true);
    }

    @Override
    // ADAM callback //
    public void OnAdFailed(AdError arg0, String arg1) {
      callback.run(false);
    }

    @Override
    // Cauly callback //
    public void onReceiveAd() {
      callback.run(true);
    }

    @Override
    // Cauly callback //
    public void onFailedToReceiveAd(boolean state) {
      callback.run(false);
    }

    /**
     * AdMob screen events do not affect rotation, so they are empty.
     */
    @Override
    // AdMob callback //
    public void onDismissScreen(Ad arg0) {
    }

    @Override
    // AdMob callback //
    public void onReceiveAd(Ad arg0) {
      callback.run(true);
    }

    @Override
    // AdMob callback //
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
      callback.run(false);
    }

    @Override
    // AdMob callback //
    public void onPresentScreen(Ad arg0) {
    }

    @Override
    // AdMob callback //
    public void onLeaveApplication(Ad arg0) {
    }
  }

  /**
   * Linear search by upper-case name; duplicate names resolve to the earliest entry, and null is
   * returned when info is null or nothing matches.
   */
  public AdInfo getAdInfo(String name) {
    if(info != null)  {
      for (AdInfo _info : info) {
        if(name.equals(_info.name)) return _info;
      }
    }
    return null;
  }

  void setAD(AdInfo whatAD) {
    // A null target or the ad already in front (same nth) changes nothing. In START, the outgoing
    // ad's shown time is added in whole seconds, for example 10,000 ms to 43,500 ms adds 33, and
    // the incoming ad starts its clock.
    if (whatAD != null && (activeAD == null || whatAD.nth != activeAD.nth)) {
      if(mode.equals("START")) {
        if(activeAD.activeTime > 0) activeAD.activeSum += (System.currentTimeMillis()-activeAD.activeTime)/1000;
        whatAD.activeTime = System.currentTimeMillis();
      }
      activeAD = whatAD;

      // bringToFront moves the wrapper to the end of the child order so it draws over the other
      // banners, which stay attached.
      activeAD.wrapper.setVisibility(View.VISIBLE);
      activeAD.wrapper.bringToFront();
    }
  }

  void requestAD(AdInfo whatAD) {
    if (whatAD != null) {
      // only AdMob needs an explicit request; the other agents load on their own
      if ("ADMOB".equals(whatAD.name)) {
        AdRequest request = new AdRequest();
        // Every AdMob request carries a female gender target and, when admin is set, that test
        // device.
        request.setGender(AdRequest.Gender.FEMALE);
        if(whatAD.admin != null) request.addTestDevice(whatAD.admin);
        ((com.google.ads.AdView) whatAD.view).loadAd(request);
      }
    }
  }

  /**
   * Fades from transparent to opaque over msec; fillAfter keeps the view opaque afterward, and the
   * optional callback runs when the animation ends.
   */
  void fadeIn(final View view, int msec, final Runnable callback) {
    Animation animation = new AlphaAnimation(0, 1);
    animation.setDuration(msec);
    animation.setFillAfter(true);
    view.startAnimation(animation);
    if (callback != null) {
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          callback.run();
        }
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
    }
  }

  /**
   * With null, true if any ad has ever succeeded (succSum > 0) or an ADAM view reports hasAd; with
   * a given ad, the same test for that ad only. callback uses the null form to decide whether to
   * run policyAD.
   */
  boolean hasAD(AdInfo what){
    if(what == null) {
      for (AdInfo i : info) {
        if ("ADAM".equals(i.name)){
          if(((net.daum.adam.publisher.AdView) i.view).hasAd()) return true;
        }
        if(i.succSum > 0) return true;
      }
    }
    else {
        if ("ADAM".equals(what.name) && ((net.daum.adam.publisher.AdView) what.view).hasAd()) return true;
        if(what.succSum > 0) return true;
    }
    return false;
  }

  /**
   * Before any ad is active it only records autoStart, so the first successful load calls resumeAD
   * itself; otherwise it enters START, shows the container, fades the active wrapper in over one
   * second and starts its clock.
   */
  public void resumeAD(){
    if(activeAD == null) {
      autoStart = true;
    }
    else if(activeAD != null) {
      mode = "START";

      Log.i("+-------------------------+");
      Log.i("|    resumeAD ("+activeAD.name+")     |");
      Log.i("+-------------------------+");
      setVisibility(AdMain.VISIBLE);
      fadeIn(activeAD.wrapper, 1000, null);
      activeAD.activeTime = System.currentTimeMillis();
    }
    else {
      Log.e("invalid~~~~~~~~~resumeAD: activeAD is null");
    }
  }

  /**
   * Enters PAUSE and hides the container; the active ad's seconds since activeTime are added to
   * activeSum.
   */
  public void pauseAD(){
    Log.i("+-------------------------+");
    Log.i("|     pauseAD             |");
    Log.i("+-------------------------+");
    mode = "PAUSE";
    if(activeAD != null) {
      if(activeAD.activeTime > 0) activeAD.activeSum += (System.currentTimeMillis()-activeAD.activeTime)/1000;
    }
    setVisibility(AdMain.INVISIBLE);
  }

  // 모든 광고 객체 종료합니다.
  void disposeAD(AdInfo whatAD) {
    // With whatAD null every agent view is destroyed, otherwise only entries with the same name;
    // views are not removed from the layout.
    for (AdInfo i : info) {
      if( i != null && i.view !=null ) {
        if(whatAD == null || whatAD.name.equals(i.name) ) {
          if ("ADAM".equals(i.name)) {
            ((net.daum.adam.publisher.AdView) i.view).destroy();
          }
          else if ("CAULY".equals(i.name)) {
            // Cauly views are not released here
          }
          else if ("ADMOB".equals(i.name)) {
            ((com.google.ads.AdView) i.view).destroy();
          }
        }
      }
    }
  }

  /**
   * The policy must be loaded before info is built, and metrics must be filled before initAD,
   * because view heights use metrics.density. The context must be an Activity. getPolicyEveryDay
   * may make a blocking HTTP request here.
   */
  public AdMain(Context _context) {
    super(_context);

    context = _context;

    List<HashMap<String, String>> _policy = getPolicyEveryDay();

    registerBroadcastReceiver();

    info = new AdInfo[_policy.size()];
    for (int i = 0; i < _policy.size(); i++) {
      info[i] = new AdInfo(_policy.get(i));
      info[i].nth = i;
    }

    Display dis = ((Activity)context).getWindowManager().getDefaultDisplay();
    metrics = new DisplayMetrics();
    dis.getMetrics(metrics);

    int bannerHeight = 0;
    for(AdInfo pol : info) {
      if(pol.h > bannerHeight) bannerHeight = pol.h;
    }
    // Adds 48 dp when width*3/2 >= height: 800x480 gives 1200 >= 480, so a default h of 48 becomes
    // 96 dp; 480x800 gives 720 < 800, so nothing is added.
    bannerHeight += ((dis.getWidth()*3/2) >= dis.getHeight()) ? 48 : 0;

    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        (int)(bannerHeight*metrics.density), Gravity.BOTTOM);

    // Height above 48 dp becomes a negative top margin, for example 96 dp at density 2 gives −96
    // px, so the container extends upward; LinearLayout params are used in that case.
    if(bannerHeight > 48) {
      ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(fl);
      int marginTop = - (int)((bannerHeight-48) * metrics.density);
      margin.setMargins(0, marginTop, 0, 0);
      setLayoutParams(new LinearLayout.LayoutParams(margin));
    } else {
      setLayoutParams(fl);
    }

    // mode is still WAIT here, so the container starts invisible until a load and resumeAD show
    // it.
    initAD(null);
    if (!"START".equals(mode))
      setVisibility(AdMain.INVISIBLE);
  }

  /**
   * Pauses the ADAM view when hidden and resumes it when visible, but only once the first load has
   * left WAIT; the screen on/off receiver also calls this.
   */
  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    AdInfo main = getAdInfo("ADAM");
    if (!"WAIT".equals(mode) && main !=null && main.view != null) {
      if (visibility == VISIBLE) {
        ((net.daum.adam.publisher.AdView) main.view).resume();
      } else {
        ((net.daum.adam.publisher.AdView) main.view).pause();
      }
    }
  }

  /**
   * 화면 On/Off 브로드케스트 이벤트 수신하기 위함
   * 
   */
  void registerBroadcastReceiver() {
    // The receiver stays registered until onDestory unregisters it.
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
          onWindowVisibilityChanged(VISIBLE);
        else if (action.equals(Intent.ACTION_SCREEN_OFF))
          onWindowVisibilityChanged(INVISIBLE);
      }
    };
    context.registerReceiver(mReceiver, filter);
  }

  public void onStop() {
  }

  /**
   * Afterward info is null, so disposeAD, hasAD, initAD and policyAD must not run again on this
   * instance.
   */
  public void onDestory() {
    disposeAD(null);
    for (int i = 0; i < info.length; i++)
      info[i] = null;
    info = null;
    if (mReceiver != null) {
      context.unregisterReceiver(mReceiver);
      mReceiver = null;
    }
  }

  /**
   * Common handler for all agents: success raises succ and succSum and clears fail; failure clears
   * succ and raises fail and failSum.
   */
  void callback(AdInfo whatAD, boolean success) {
    if (success) {
      whatAD.succSum += 1;
      whatAD.succ += 1;
      whatAD.fail = 0;
    }
    else {
      if("CAULY".equals(whatAD.name)) whatAD.succSum = 0;
      whatAD.succ = 0;
      whatAD.fail += 1;
      whatAD.failSum += 1;
    }

    if (success) {
      // The first success leaves WAIT: that ad becomes active and is then shown if resumeAD was
      // already requested (autoStart), or kept hidden through pauseAD.
      if ("WAIT".equals(mode)) {
        Log.i("+-------------------------+");
        Log.i("| 2. START - " + whatAD.name + "         |");
        Log.i("+-------------------------+");
        if(autoStart) {
          setAD(whatAD);
          resumeAD();
        }
        else {
          setAD(whatAD);
          pauseAD();
        }
      }

      // A success from the ad in front adds the seconds since its last mark and restarts its
      // clock.
      if (activeAD != null && mode.equals("START") && activeAD.nth == whatAD.nth) {
        if(activeAD.activeTime > 0) activeAD.activeSum += (System.currentTimeMillis()-whatAD.activeTime)/1000;
        activeAD.activeTime = System.currentTimeMillis();
        activeAD.valid += 1;
        succSeq += 1;
      }

      // A background ad that loads stays behind the active wrapper; AdMob views are also made
      // invisible.
      if (activeAD != null && activeAD.nth != whatAD.nth) {
        if ("ADMOB".equals(whatAD.name)) whatAD.view.setVisibility(View.INVISIBLE);
        activeAD.wrapper.bringToFront();
        activeAD.wrapper.invalidate();
      }

      if(activeAD != null) Log.i("Success "+ whatAD.succ +" " + whatAD.name + "   <" + activeAD.name + "> ~~~" + succSeq);
    }
    else {
      Log.i("Failure " + whatAD.fail + " > " + whatAD.name);
    }
    // policyAD runs only when some ad has content; with none, no switch is attempted.
    if(hasAD(null))
      policyAD(whatAD);
    else Log.i("blackView~~~~~~~~~~~~~~~~~~blackView");
  }

  // 광고 객체 정의 (광고 이름에 따라 각 광고 객체를 정의한다.) //
  public void initAD(AdInfo whatAD) {
    // With null, views are built for every entry; with an ad, only for entries of that name, after
    // its old views are destroyed. Unknown names get no view, so their view and wrapper stay null.
    Log.i("+-------------------------+");
    Log.i("|1. <<<  initAD  >>>      |");
    Log.i("+-------------------------+");
    disposeAD(whatAD);
    for (AdInfo adInfo : info) {
      String name = adInfo.name.toUpperCase();
      if (whatAD == null || name.equals(whatAD.name)) {
        // 애드엠 광고 객체 정의//
        if ("ADAM".equals(name)) {
          // ADAM view is 50 dp high, bottom-aligned inside a black 50 dp FrameLayout that serves
          // as the wrapper; a null code falls back to a literal client id.
          net.daum.adam.publisher.AdView adamView = new net.daum.adam.publisher.AdView(context);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (50 * metrics.density));
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          adamView.setLayoutParams(params);
          adamView.setClientId((adInfo.code == null) ? "TestClientId" : adInfo.code);

          adInfo.view = adamView;
          adamView.setRequestInterval(adInfo.min_sec);
          adamView.setOnAdLoadedListener(adInfo);
          adamView.setOnAdFailedListener(adInfo);
          FrameLayout wrapper = new FrameLayout(context);
          FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
              LayoutParams.WRAP_CONTENT,
              (int) ((50)  * metrics.density), Gravity.BOTTOM);
          wrapper.setLayoutParams(flp);
          wrapper.setBackgroundColor(Color.BLACK);
          wrapper.addView(adamView);
          adamView.setGravity(Gravity.BOTTOM);

          adInfo.wrapper = wrapper;
          addView(wrapper);

          adInfo.callback = new RunnableT<Boolean>() {
            @Override
            public void run(Boolean result) {
              // The AdInfo is looked up again by name rather than captured, so results go to the
              // first entry with that name.
              callback(getAdInfo("ADAM"), result);
            }
          };
        }
        // 카울리 광고 객체 정의//
        else if ("CAULY".equals(name)) {
          // Cauly parameters are fixed except the code, which defaults to "CAULY", and min_sec;
          // the 48 dp view is its own wrapper.
          com.cauly.android.ad.AdInfo _info = new com.cauly.android.ad.AdInfo(); // 광고를 요청하기 위해 필요한 파라미터를 설정 하기 위한 객체
          _info.initData((adInfo.code == null) ? "CAULY" : adInfo.code, "cpc", "all", "all", "off",
              "default", "yes",adInfo.min_sec, false); // 광고 요청에 필요한 인자값을 설정 합니다.

          com.cauly.android.ad.AdView caulyView = new com.cauly.android.ad.AdView(context); // AdView 객체를 생성
          adInfo.view = caulyView;
          adInfo.wrapper = caulyView;
          LayoutParams params = new FrameLayout.LayoutParams(
              LayoutParams.WRAP_CONTENT,
              (int) ((50-2) * metrics.density), Gravity.BOTTOM);
          caulyView.setLayoutParams(params);
          caulyView.setAdListener(adInfo);

          addView(caulyView);
          adInfo.callback = new RunnableT<Boolean>() {
            @Override
            public void run(Boolean result) {
              callback(getAdInfo("CAULY"), result);
            }
          };
        }/* mob  */
        else if ("ADMOB".equals(name)) {
          // AdMob needs an Activity context and uses code as its unit id; unlike the other agents
          // it is requested explicitly right after being added.
          com.google.ads.AdView admobView = new com.google.ads.AdView((Activity) context,
              com.google.ads.AdSize.BANNER, adInfo.code);

          adInfo.view = admobView;
          adInfo.wrapper = admobView;
          admobView.setAdListener(adInfo);
          admobView.setBackgroundColor(Color.BLACK);
          addView(admobView);

          requestAD(adInfo);

          adInfo.callback = new RunnableT<Boolean>() {
            @Override
            public void run(Boolean result) {
              callback(getAdInfo("ADMOB"), result);
            }
          };
        }
        else {
          Log.e("Agent(" + name + ") is not support!");
        }
      }
    }
  }

  /**
   * Only in START, and only when info[0].policy is "FAIL" or null, is a new ad chosen. On success
   * the first ad always becomes next, the second only while the first is not active. On failure,
   * once ad1.fail reaches ad1.retry it moves to ad2 if ad2 is on a success run, else to ad3; once
   * ad2.fail reaches its retry it moves to ad3. With retry 2, ad1's first failure (fail 1) stays
   * on info[0] if that has content, and the second moves on. A null next leaves the active ad in
   * place.
   */
  void policyAD(AdInfo whatAd) {
    int what = whatAd.nth;
    AdInfo ad1 = info[0];
    AdInfo ad2 = (info.length > 1) ? info[1] : null;
    AdInfo ad3 = (info.length > 2) ? info[2] : null;

    if ("START".equals(mode)) {
      AdInfo next = null;
      if (info.length > 0
          && ("FAIL".equals(info[0].policy) || info[0].policy == null)) {

        if (whatAd.succ > 0) {
          if (what == ad1.nth) {
            next = ad1;
          }
          else if(what == ad2.nth && activeAD.nth != ad1.nth) {
            next = ad2;
          }
        }
        else {
          if (ad2 != null) {
            if (what == ad1.nth && ad1.fail >=ad1.retry) {
              if(ad2.succ > 0) {
                next = ad2;
              }
              else {
                next = ad3;
              }
            }
            else if (what == ad2.nth && ad2.fail >= ad2.retry) {
              next = ad3;
            }
          }
          if (next == null) {
            if (hasAD(info[0])) {
              next = info[0];
            }
            else {
              next = activeAD;
            }
          }
        }
      }
      else {
        Log.i("+-------------------------+");
        Log.i("|POLICY:~~~~~~~~~: NULL   |");
        Log.i("+-------------------------+");
      }
      if (next != null && !activeAD.name.equals(next.name)) {
          Log.i("+-------------------------+");
          Log.i("|POLICY:~~~~~~~~~: "+next.name+"   |");
          Log.i("+-------------------------+");
      }
      setAD(next);
      activeAD.wrapper.bringToFront();
      invalidate();
    }
  }

  /**
   * Returns the saved policy when the stored date starts with the current year and month.
   * Otherwise it sends package, version, device id and, on the first ever fetch, OS, model and
   * country as Base64 JSON in a GET request. An empty list or a nameless first entry is replaced
   * by the default before the date and JSON are saved; a null reply or a parse error returns the
   * default without saving, so the next construction tries again.
   */
  public List<HashMap<String, String>> getPolicyEveryDay() {
    String json = "[]";
    List<HashMap<String, String>> policy = null;

    SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    String lastDay = sharedPrefs.getString(PREF_AD_LAST_UPDATE, null);
    String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    if (lastDay != null && lastDay.indexOf(today.substring(0, 6)) == 0) {
      Gson gson = new Gson();
      json = sharedPrefs.getString(PREF_AD_POLICY_JSON, DEFAULT_POLICY_JSON);
      policy = gson.fromJson(json, listType);
    }
    else {
      String country = Locale.getDefault().getCountry();
      // Falls back to the network country ISO when the locale has no country.
      if (country == null || "".equals(country))
        country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
            .getNetworkCountryIso();
      
      String app_ver = "";
      
      try {
        app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
      }
      catch (Exception e){}

      JsonObject params = new JsonObject();
      params.add("pkg", new JsonPrimitive(context.getPackageName()));
      params.add("kind", new JsonPrimitive("A"));
      params.add("ver", new JsonPrimitive(app_ver));
      params.add("ud", new JsonPrimitive(id(context)));
      params.add("utime", new JsonPrimitive(0));
      if (lastDay == null) { // new
        params.add("os", new JsonPrimitive(android.os.Build.VERSION.SDK));
        params.add("model", new JsonPrimitive(android.os.Build.MODEL));
        params.add("country", new JsonPrimitive(country));
      }
      json = new Gson().toJson(params);
      String json64 = Base64.encodeBytes(json.getBytes());
      json = getStringFromUrl("http://ads.example/db2_json_ad.php?sql=web_ad_policy_log&json="+json64);
      if (json != null) {
        // Strips one pair of parentheses wrapping the whole reply so Gson sees a bare JSON array.
        json = json.replaceAll("^\\((.*)\\)$", "$1");
      }
      Log.i("http://ads.example/db2_json_ad.php?sql=web_ad_policy_log&json="+json64);
      try {
        policy = new Gson().fromJson(json, listType);
        Log.i("success: "+json);
        if (policy.size() == 0 || policy.get(0).get("name") == null) {
          json = DEFAULT_POLICY_JSON;
          policy = new Gson().fromJson(json, listType);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREF_AD_LAST_UPDATE, today);
        editor.putString(PREF_AD_POLICY_JSON, json);
        editor.commit();
      }
      catch (Exception e) {
        Log.i("failure  " + json);
        policy = new Gson().fromJson(DEFAULT_POLICY_JSON, listType);
      }
    }
    return policy;
  }

  /**
   * Returns a per-install random UUID kept under "UDID" in the same preferences file; it is
   * created once and reused, and synchronized keeps simultaneous first calls from writing two
   * values.
   */
  public static synchronized String id(Context context) {
    String uniqueID = null;
    SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    uniqueID = sharedPrefs.getString("UDID", null);

    if (uniqueID == null) {
      if (uniqueID == null || uniqueID.length() != 16) {
        uniqueID = UUID.randomUUID().toString();
      }

      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString("UDID", uniqueID);
      editor.commit();
    }
    return uniqueID;
  }

  /**
   * Reads the whole response body as text in 1024-char chunks with the default charset, without
   * checking the status code; any exception returns null, which getPolicyEveryDay treats as
   * failure.
   */
  public String getStringFromUrl(String url)
  {
    StringBuffer html = new StringBuffer();
    try{
      int bufferLength;
      HttpClient httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet(url);

      HttpResponse httpResp = httpclient.execute(httpget);
      HttpEntity httpEntity = httpResp.getEntity();
      InputStream iStm = httpEntity.getContent();

      InputStreamReader br = new InputStreamReader(iStm);
      char[] buffer = new char[1024];

      while( (bufferLength = br.read(buffer, 0, 1024)) > 0){
        html.append(buffer, 0, bufferLength);
      }
      br.close();
    }
    catch(Exception e){
      Log.i("[GET REQUEST] Network exception" + e);
      return null;
    }
    return html.toString();
  }

  /**
   * Both methods have empty bodies, so the Log calls in this class produce no output.
   */
  static class Log {
    public static void i(String s) {
    }

    public static void e(String s) {
    }
  }

}
