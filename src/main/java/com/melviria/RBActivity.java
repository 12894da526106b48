/*
 * Hosts a native game engine. The static initializer loads the "game" library, and onCreate
 * registers the activity class with it. The pause, resume, destroy, focus, low-memory, network,
 * touch and key callbacks forward to native methods. onStart launches one worker thread that runs
 * the native Run loop. Typed text passes through a hidden edit text whose first character is
 * forwarded and then cleared. Public methods such as showGL, showKeyboard and showGDPRDialog post
 * their UI work with runOnUiThread, so other threads can call them. showGL needs onCreate to have
 * run first, because it moves the edit text created there.
 */
package com.melviria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class RBActivity extends Activity implements TextWatcher, View.OnKeyListener
{
  /**
   * Set in onCreate and cleared in onDestroy, so it is null before creation and after destruction;
   * the network receiver checks for that before forwarding.
   */
  static public RBActivity inst = null;
  private RBEditText edittext = null;
  /**
   * Set just before the edit text is cleared, so the afterTextChanged call caused by that clear is
   * swallowed instead of forwarded.
   */
  private boolean skip_next_sym = false;

  /**
   * Created once in onStart; onPause and onResume only change its priority, which relies on
   * onStart having run before them.
   */
  protected Thread worker = null;
  /**
   * view and parentLayout stay null until showGL builds them, which is why touch handling and
   * setSurfaceParam check view first.
   */
  private RBView view = null;
  private ViewGroup parentLayout = null;
  private RBAssets assets = null; 

  private native void NativeInit(Class<?> actclass);
  private native void PauseEvent();
  private native void ResumeEvent();
  private native void FocusEvent(boolean hasFocus);
  private native void LowMemoryEvent();
  private native void NetworkChanged();
  private native void KeyboardChanged(boolean state);
  private native void TermsAccepted();

  private native void Touch(MotionEvent e);
  private native void Key(KeyEvent e);
  private native void PutChar(char c);
  private native void Run();
  private native void DestroyEvent();

  private BroadcastReceiver net_receiver = null;

  public final static String TAG = "rb-app";

  /**
   * Written by the thread that updateADID starts; it stays null until that lookup succeeds, so
   * getADID can return null.
   */
  private String m_adid = null;

  static 
  {
    // Runs when the class is first initialized, so the library is loaded before any native method
    // below can be called.
    System.loadLibrary("game");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    Thread.currentThread().setName("main");
    // inst is assigned before NativeInit, and both happen before super.onCreate, so the static
    // handle is already set while native initialization runs.
    inst = this;
    NativeInit(getClass());
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
    {
      // On API 28 and later the window may draw into the short-edge display cutout and extend past
      // the screen limits.
      getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    // The edit text starts in a layout of its own; showGL moves it beside the engine's view.
    RelativeLayout layout = new RelativeLayout(this);
    RBEditText text_field = new RBEditText(this);
    layout.addView(text_field);
    setContentView(layout);
    setEditText(text_field);
    // Starts from the APK path; addAssetsPack adds further packs later.
    assets = new RBAssets(getApplicationInfo().sourceDir);

    // Only registered in onResume and unregistered in onPause, so network changes reach native
    // code only while the activity is resumed.
    net_receiver = new BroadcastReceiver() 
    {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
        if ( RBActivity.inst != null )
          RBActivity.inst.NetworkChanged();
      }
    };

    Log.i(TAG, "Configuration: " + getResources().getConfiguration().toString());

    updateADID();
  }

  @Override
  protected void onDestroy() 
  {
    // Native teardown runs before the framework's onDestroy, and inst is cleared last so it stays
    // valid during DestroyEvent.
    this.DestroyEvent();
    super.onDestroy();
    inst = null;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Events flagged FLAG_WOKE_HERE are not forwarded. Returning false leaves every event
    // to the default handling.
    if ( (event.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0 )
      Key(event);
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) 
  {
    if ( (event.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0 )
      Key(event);
    return false;
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) 
  {
    // Enter and Delete are forwarded on both down and up, and Enter also hides the keyboard. Back
    // key-down hides the keyboard and is consumed. Any other key returns false, so the edit text
    // handles it and its characters arrive through afterTextChanged.
    boolean retval = true;
    if ( (event.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0 && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL) )
    {
      Key(event);
      if (keyCode == KeyEvent.KEYCODE_ENTER) 
        hideKeyboard();
    } 
    else 
    {
      // on back pressed
      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) 
        hideKeyboard();
      else
        retval = false;
    }
    return retval;
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) 
  {
    // Touches delivered while another window covers this one are ignored; the others also re-apply
    // the view parameters.
    if ( (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == 0 )
    {
      Touch(event);
      if (view != null)
      {
        view.SetupViewParams( view.getClass() );
      }
    }
    return false;
  }

  @Override
  protected void onStart() 
  {
    super.onStart();
    // The null check keeps a restart from launching a second Run loop.
    if (worker == null) 
    {
      worker = new Thread() 
      {
        public void run() {
          Run();
        }
      };
      worker.start();
    }
  }

  @Override
  protected void onPause() 
  {
    PauseEvent();
    unregisterReceiver(net_receiver);
    worker.setPriority(Thread.MIN_PRIORITY);
    super.onPause();
  }

  @Override
  protected void onResume() 
  {
    // NetworkChanged is called right after registering, so native code learns the current state
    // even if it changed while paused.
    worker.setPriority(Thread.NORM_PRIORITY);
    ResumeEvent();
    registerReceiver(net_receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    NetworkChanged();
    super.onResume();
  }

  @Override
  public void onLowMemory() 
  {
    LowMemoryEvent();
    super.onLowMemory();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) 
  {
    FocusEvent(hasFocus);
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    Log.i(TAG, "Configuration changed. " + newConfig.toString());
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void afterTextChanged(Editable s) 
  {
    // Example: typing "a" makes the text "a", so skip_next_sym is set, 'a' goes to PutChar, and
    // setText("") triggers this method again with "", which only resets the flag. If "abc" arrives
    // at once, only 'a' is forwarded.
    if (skip_next_sym) 
    {
      skip_next_sym = false;
    } 
    else 
    {
      String sym = s.toString();
      if (!sym.isEmpty()) 
      {
        skip_next_sym = true;
        PutChar(sym.charAt(0));
        edittext.setText("");
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) 
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) 
  {
  }

  public void showKeyboard() 
  {
    runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        // The field is enabled and focused first, because showSoftInput acts on the focused view.
        edittext.setEnabled(true);
        edittext.requestFocus();
        edittext.requestFocusFromTouch();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(edittext, 0, new ResultReceiver(null) 
        {
          protected void onReceiveResult(int resultCode, Bundle resultData) 
          {
            // Only the hidden and shown results are reported; the unchanged result codes send
            // nothing to native code.
            switch (resultCode) 
            {
              case InputMethodManager.RESULT_HIDDEN:
                Log.i(TAG, "Result code RESULT_HIDDEN");
                KeyboardChanged(false);
                break;
              case InputMethodManager.RESULT_SHOWN:
                Log.i(TAG, "Result code RESULT_SHOWN");
                KeyboardChanged(true);
                break;
            }
          }
        });
      }
    });
  }

  public void hideKeyboard() 
  {
    runOnUiThread(new Runnable() 
    {
      @Override
      public void run() 
      {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(edittext.getWindowToken(), 0, new ResultReceiver(null) 
        {
          protected void onReceiveResult(int resultCode, Bundle resultData) 
          {
            switch (resultCode) 
            {
              case InputMethodManager.RESULT_HIDDEN:
                KeyboardChanged(false);
                break;
              case InputMethodManager.RESULT_SHOWN:
                KeyboardChanged(true);
                break;
            }
          }
        });
        // Disabled after the hide request, so the field cannot take focus again until showKeyboard
        // enables it.
        edittext.setEnabled(false);
      }
    });
  }

  public void setSurfaceParam() 
  {
    runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        if(view != null)
        {
          // Keeps the engine view in low-profile fullscreen mode.
          view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
          view.SetupViewParams(view.getClass());
        }
      }
    });
  }

  public void showGL() 
  {
    Log.i(TAG, "showGL");

    runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        Log.i(TAG, "new thread run");
        // Builds the view only on the first call; once view is set, later calls do nothing.
        if (view == null) {
          Log.i(TAG, "view exists");
          view = new RBView(inst);
          ViewGroup.LayoutParams surfaceViewLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          view.setLayoutParams(surfaceViewLayoutParam);
          view.SetupViewParams(view.getClass());
          ViewGroup.LayoutParams parentLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          parentLayout = new RelativeLayout(inst);
          parentLayout.addView(view);
          parentLayout.setLayoutParams(parentLayoutParam);
          addContentView(parentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          ((ViewGroup) edittext.getParent()).removeView(edittext);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
          params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          parentLayout.addView(edittext, params);
        }
      }
    });
    // Logged as soon as the task is posted, which may be before it runs.
    Log.i(TAG, "showGL threat was started.");
  }

  public void setEditText(View view) 
  {
    // Only the first call takes effect. The cast throws if the view is not an RBEditText.
    if (edittext == null) 
    {
      edittext = (RBEditText) view;
      // On API 23 and below, accessibility set-text actions are cut to the LengthFilter limit, and
      // the action is reported as handled without calling super. With a limit of 1, "hello"
      // becomes "h". With no LengthFilter, maxLength stays 0 and the text becomes empty.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) 
      {
        edittext.setAccessibilityDelegate(new View.AccessibilityDelegate() 
        {
          @Override
          public boolean performAccessibilityAction(View host, int action, Bundle arguments) 
          {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) 
            {
              // parse  Filters
              int maxLength = 0;
              for (InputFilter f : edittext.getFilters()) 
              {
                if (f instanceof InputFilter.LengthFilter) 
                  maxLength = ((InputFilter.LengthFilter) f).getMax();
              }

              Set<String> keys = arguments.keySet();
              for (String key : keys) 
              {
                if (arguments.get(key) instanceof CharSequence && arguments.get(key) != null) 
                {
                  arguments.putCharSequence(key,((CharSequence) arguments.get(key)).subSequence(0, Math.min(maxLength, ((CharSequence) arguments.get(key)).length())));
                  edittext.setText(arguments.getCharSequence(key));
                }
              }
            }
            return action == AccessibilityNodeInfo.ACTION_SET_TEXT || super.performAccessibilityAction(host, action, arguments);
          }
        });
      }
      edittext.addTextChangedListener(this);
      edittext.setOnKeyListener(this);
      // Stops the keyboard from opening the fullscreen extract editor, for example in landscape.
      edittext.setImeOptions(edittext.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
  }

  public String getCmd() 
  {
    return "";
  }

  public double getPhoneMaxScreenSize() 
  {
    // The diagonal in inches above which isTablet reports a tablet.
    return 6.5;
  }

  public boolean isTablet() 
  {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Example: 1080x1920 pixels at 400 dpi gives 2.7 by 4.8 inches, a diagonal of about 5.51,
    // which is not above 6.5, so the device is not a tablet.
    double width_inches = (double) metrics.widthPixels / getDpi();
    double height_inches = (double) metrics.heightPixels / getDpi();
    double diagonal_inches = Math.sqrt(width_inches * width_inches + height_inches * height_inches);

    return diagonal_inches > getPhoneMaxScreenSize();
  }

  public String getOSVer() 
  {
    return Build.VERSION.RELEASE;
  }

  public int getSDKVer() 
  {
    return Build.VERSION.SDK_INT;
  }

  public String getDeviceModel() 
  {
    return Build.MODEL;
  }

  public String getDeviceVendor() 
  {
    return Build.MANUFACTURER;
  }

  public String getUUID() 
  {
    String device_id = Build.MODEL + Build.SERIAL + Build.MANUFACTURER;
    // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same model, serial and manufacturer
    // always yield the same string.
    UUID uuid = UUID.nameUUIDFromBytes(device_id.getBytes());
    return uuid.toString();
  }

  public String getUUID2() 
  {
    // Joins ANDROID_ID (or a zero string if empty) with the Wi-Fi MAC stripped of colons (or a
    // zero string if empty), then lowercases the result. Example: MAC "AA:BB:CC:DD:EE:FF"
    // contributes "aabbccddeeff".
    String new_uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    if (new_uuid.isEmpty())
      new_uuid = "0000000000000000";
    WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    String mac = wifiMan.getConnectionInfo().getMacAddress();
    if(mac.isEmpty())
      mac = "000000000000";
    else
      mac = mac.replaceAll(":","");
    new_uuid += mac;
    new_uuid = new_uuid.toLowerCase();
    return new_uuid;
  }

  private void updateADID()
  {
    // Runs on its own thread because the advertising-id lookup blocks. Reflection lets the app run
    // without the Play services ads library. Any failure, including a missing class, is caught.
    Thread back_task = new Thread() 
    {
      public void run() 
      {
        try 
        {
          Class<?> AdClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
          Method getAdvertisingIdInfoMethod = AdClass.getMethod( "getAdvertisingIdInfo", Context.class);
          Object AdvertisingInfoObject = getAdvertisingIdInfoMethod.invoke(null, RBActivity.inst);
          Class AdInfoClass = AdvertisingInfoObject.getClass();
          Method isLimitAdTrackingEnabledMethod = AdInfoClass.getMethod("isLimitAdTrackingEnabled");
          Method getIdMethod = AdInfoClass.getMethod( "getId");
          isLimitAdTrackingEnabledMethod.invoke(AdvertisingInfoObject);
          m_adid = (String)getIdMethod.invoke(AdvertisingInfoObject);
        } 
        catch (Throwable t) 
        {
          // advertising id is not available; m_adid stays unchanged
        }
      }
    };
    back_task.start();
  }

  public String getADID() 
  {
    return m_adid;
  }

  public float getLogicalDensity() 
  {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.density;
  }

  public float getDpi() 
  {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Averages the horizontal and vertical densities; xdpi 400 and ydpi 420 give 410.
    return (float) (0.5 * (metrics.xdpi + metrics.ydpi));
  }

  public int getNativeMemory() 
  {
    // The long byte count is narrowed to int, so values above Integer.MAX_VALUE wrap.
    return (int) Debug.getNativeHeapAllocatedSize();
  }

  public String getAppVersion() 
  {
    PackageInfo pinfo;
    String version;
    try 
    {
      pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pinfo.versionName;
    } 
    catch (Exception ex) 
    {
      ex.printStackTrace();
      // Used when the package lookup throws.
      version = "1.0.0.0";
    }
    return version;
  }

  public void openUrl(String url) {
    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    try {
      // Failures such as no app able to open the URL are caught and printed, not thrown.
      startActivity(browser);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Kept so the terms button can show the same dialog again.
   */
  private String title;
  private String text;
  private String accept;
  private String terms;
  private String url;

  public void showGDPRDialog(String title, String text, String accept, String terms, String url) {
    this.title = title;
    this.text = text;
    this.accept = accept;
    this.terms = terms;
    this.url = url;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(inst);
        // The dialog cannot be cancelled, and the terms button opens the URL and then shows it
        // again. It therefore goes away for good only through accept, which calls TermsAccepted.
        // It reads the strings from inst, which is this activity while it is current.
        builder
          .setCancelable(false)
          .setTitle(inst.title)
          .setMessage(inst.text)
          .setPositiveButton(inst.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              TermsAccepted();
            }})
          .setNegativeButton(inst.terms, new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialog, int id) 
            {
              openUrl(inst.url);
              dialog.dismiss();
              showGDPRDialog(inst.title, inst.text, inst.accept, inst.terms, inst.url);
            }
          });
        builder.show();
      }
    });

  }

  public void addAssetsPack(String _path) {
    assets.add(_path);
  }

  public int getInternetConnectionState() {
    // Returns 0 for none, 1 for mobile, and 2 for Wi-Fi, WiMAX, Ethernet or Bluetooth. A connected
    // network of any other type also yields 0.
    int connection_state = 0; // no internet
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    if (info != null && info.isConnected()) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI ||
        info.getType() == ConnectivityManager.TYPE_WIMAX ||
        info.getType() == ConnectivityManager.TYPE_ETHERNET ||
        info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
          connection_state = 2;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
          connection_state = 1;
        }
    }
    return connection_state;
  }

  public ViewGroup getMainLayout() {
    // Null until showGL has run.
    return parentLayout;
  }
}
