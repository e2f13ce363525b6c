/*
 * Full-screen Android activity that hosts a native game from the "game" library and relays
 * lifecycle, input and system queries to it. Each lifecycle callback forwards to a native event,
 * and onStart starts a single worker thread that runs native Run. Key, touch and EditText input
 * are filtered and passed to native Key, Touch and PutChar, and soft-keyboard visibility is
 * reported through KeyboardChanged. Public getters answer device, display, network and ID queries,
 * and showGL builds the drawing view on the UI thread. The static inst field, set in onCreate and
 * cleared in onDestroy, lets callbacks and background threads reach the live activity.
 */
package com.melviria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.UUID;

public class RBActivity extends Activity implements TextWatcher, View.OnKeyListener {

	public static final String	TAG 	 = "rb-app";
	/**
	 * Points to the live activity between onCreate and onDestroy and is null otherwise; the
	 * network receiver, showGL's runnable and the advertising-ID thread reach the activity through
	 * it.
	 */
	public static RBActivity	inst	 = null;//TODO: get rid of hardcode
	
	private EditText 	 edittext = null;
	/**
	 * Set before the EditText is cleared, so the afterTextChanged call that the clearing triggers
	 * is swallowed instead of resending characters.
	 */
	private boolean	 	 skip_next_sym = false;
	/**
	 * Created once in onStart and never cleared; onPause and onResume assume it exists.
	 */
	protected Thread	 worker = null;	// TODO: Do we need more than one thread?

	private RBView			view = null;
	private ViewGroup  parentLayout = null;

	private RBAssets 		 assets = null;
	private BroadcastReceiver net_receiver = null;

	/**
	 * Written by updateADID's background thread; stays null until that finishes, or for good if
	 * the lookup throws.
	 */
	private String m_adid = null;
	
	static {
		// Runs when the class loads, so every native method below is available before onCreate
		// calls NativeInit.
		System.loadLibrary("game");
	}

	@Override protected void onCreate (Bundle savedInstanceState) {
		Thread.currentThread().setName("main");// TODO: Do we really need to rename it?

		inst = this;
		
		NativeInit (this.getClass());
		
		super.onCreate(savedInstanceState);
		// requestFeature must come before any content is added, which happens only later in showGL
		// through addContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		assets = new RBAssets(getApplicationInfo().sourceDir);

		// Registered only in onResume and unregistered in onPause, so connectivity changes reach
		// native NetworkChanged only while in the foreground; the inst check covers a broadcast
		// after onDestroy.
		net_receiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				if (inst != null) inst.NetworkChanged();
			}
		};
		
		Log.i(TAG, "Configuration: " + getResources().getConfiguration().toString());
		
		updateADID();
	}
	

	
	@Override protected void onDestroy  () {
		DestroyEvent();
		super  .onDestroy();
		inst = null;
	}

	@Override public boolean onKeyDown   (int code, KeyEvent key) {
		// Events flagged as having woken the device are dropped; returning false leaves every
		// event unconsumed.
		if((key.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0)
			Key(key);

        // TODO: fixit: "super.onKeyDown (code, key)" Back key is hooked,
        //       key to return to homescreen is missing
        //

        return false;
	}
	@Override public boolean onKeyUp	 (int code, KeyEvent key) {
		if((key.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0)
			Key(key);

        // TODO: fixit: "super.onKeyUp (code, key)" Back key is hooked,
        //       key to return to homescreen is missing
        //

        return false;
	}
	
	@Override public boolean onKey 		(View view, int code, KeyEvent key) {
		//backspace start
		boolean handled = false;
		// Only Enter and Delete are forwarded and consumed here; other keys return false so the
		// EditText turns them into text, which reaches native code through afterTextChanged.
		if((key.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0)
		{
			if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DEL)
			{
				Key(key);
				if (code == KeyEvent.KEYCODE_ENTER) hideKeyboard();
				handled = true;
			}
		}
		return handled;
		//backspace end
	}
	
	
	
	@Override public boolean onTouchEvent    (MotionEvent event) {
		// Touches delivered while another window covers this one are dropped; forwarded touches
		// also rerun the view setup once showGL has created the view.
		if((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == 0)
		{
			Touch(event);
			if (view != null)
			{
				view.SetupViewParams(view.getClass());
			}
		}
        return false;
	}

	@Override protected void onStart    (        ) {
		super.onStart();
		// The guard keeps one long-lived worker running native Run across repeated stop/start
		// cycles.
		if (worker == null)
		{
			worker = new Thread() {
				@Override public void run() {
					Run();				
				}
			};
			worker.start();
		}

	}

	@Override protected void onPause    (      ) {
		PauseEvent();
		// Pairs with the registration in onResume; Android always calls onStart and onResume
		// before onPause, so the receiver and worker exist here.
		unregisterReceiver(net_receiver);
		worker.setPriority(Thread.MIN_PRIORITY);
		super.onPause();
	}

	@Override protected void onResume   (      ) {
		worker.setPriority(Thread.NORM_PRIORITY);
		ResumeEvent();
		registerReceiver(net_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcasts sent while paused were not received, so native code is told to re-check the
		// connection on every resume.
		NetworkChanged();
		super.onResume();
	}
	
	// additional android/app events
	
	@Override public void onLowMemory() {
		LowMemoryEvent();
		super.onLowMemory();
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		FocusEvent(hasFocus);
	    super.onWindowFocusChanged(hasFocus);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "Configuration changed. " + newConfig.toString());
	    
		super.onConfigurationChanged(newConfig);
	}
	
	@Override public void afterTextChanged(Editable text) {
		// setText("") below re-enters this method, and the flag makes that nested call only reset
		// itself. Example: an edit leaving "ab" sends PutChar('a'), PutChar('b'), then clears the
		// field.
		if(skip_next_sym)
			skip_next_sym = false;
		else {
			skip_next_sym = true;
			String code = text.toString();
			if(!code.isEmpty())
			{
				for(int i = 0; i < code.length(); i++)
					PutChar(code.charAt(i));
				edittext.setText("");
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	public void showKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
		// With a null handler the result may arrive on an arbitrary thread; only SHOWN and HIDDEN
		// are reported to native code, other result codes are ignored.
		mgr.showSoftInput 	  (edittext, 0, new ResultReceiver(null) {
			@Override protected void onReceiveResult(int result_code, Bundle result_data) {
				switch (result_code) {
				case  InputMethodManager.RESULT_SHOWN:
					KeyboardChanged (true);
					break;
				case  InputMethodManager.RESULT_HIDDEN:
					KeyboardChanged (false);
					break;
				}
			}
		});
	}
	
	public void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
		// Needs the EditText's window token, so setEditText must have been called first.
		mgr.hideSoftInputFromWindow (edittext.getWindowToken(), 0, new ResultReceiver(null) {
			@Override protected void onReceiveResult(int result_code, Bundle result_data) {
				switch (result_code) {
				case  InputMethodManager.RESULT_SHOWN:
					KeyboardChanged (true);
					break;
				case  InputMethodManager.RESULT_HIDDEN:
					KeyboardChanged (false);
					break;
				}
			}
		});
	}

	public void showGL() {
		Log.i("MelviRia6", "showGL");
		// Posting to the UI thread lets showGL be called from any thread; the null check means
		// only the first call builds the view.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i("MelviRia6", "new thread run");
				if(view == null) {
					Log.i("MelviRia6", "view exists");
					view = new RBView(inst);
					ViewGroup.LayoutParams surfaceViewLayoutParam =
			                new ViewGroup.LayoutParams(
			                        ViewGroup.LayoutParams.MATCH_PARENT, 
			                        ViewGroup.LayoutParams.MATCH_PARENT);
			        view.setLayoutParams(surfaceViewLayoutParam);
			        view.SetupViewParams(view.getClass());
				
					ViewGroup.LayoutParams parentLayoutParam =
			                new ViewGroup.LayoutParams(
			                        ViewGroup.LayoutParams.MATCH_PARENT,
			                        ViewGroup.LayoutParams.MATCH_PARENT);
					// The RBView sits inside a full-size RelativeLayout, which is what
					// getMainLayout returns and stays null until this runs.
					parentLayout = new RelativeLayout(inst);
					parentLayout.addView(view);
					parentLayout.setLayoutParams(parentLayoutParam);
					addContentView(parentLayout,
					        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			};
		});
	}

	public void setEditText(View view) {
		// Only the first call takes effect; later EditTexts are ignored.
		if(edittext == null)
		{
			edittext = (EditText)view;
			edittext.addTextChangedListener (this);
			edittext.setOnKeyListener(this);
			edittext.setImeOptions(edittext.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
	}

	public String  getCmd	   			() { return ""; };

	public double  getPhoneMaxScreenSize() { return 6.5; }; // in inches

	// determines tablet or phone
	public boolean isTablet			() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixels divided by averaged dpi give inches. Example: 1080x1920 at 440 dpi is about 2.45
		// by 4.36 in, a 5.0 in diagonal, so false; 1600x2560 at 320 dpi is 5 by 8 in, about 9.43
		// in, so true.
		double x = (double) metrics.widthPixels / getDpi();
		double y = (double) metrics.heightPixels / getDpi();
		double diagonal = Math.sqrt(x*x + y*y); // diagona in inches
		if (diagonal > getPhoneMaxScreenSize()) return true;
		return false;
	};
	
	public String  getOSVer	   			() { return Build.VERSION.RELEASE;     	}; //string "4.1.2"
	public int     getSDKVer	   		() { return Build.VERSION.SDK_INT;     	}; //int 		16
	public String  getDeviceModel		() { return Build.MODEL; 				}; //string 		"ZZ64"
	public String  getDeviceVendor		() { return Build.MANUFACTURER; 		}; //string 		"ZTE2"
 	
	//TODO: need to think about effecient way to get this data (jni)
	public String  getUUID	   			() { 
		// nameUUIDFromBytes builds a name-based MD5 UUID, so the same model, serial and
		// manufacturer always yield the same string.
		String m_szDevIDShort = Build.MODEL + Build.SERIAL + Build.MANUFACTURER;
		return UUID.nameUUIDFromBytes(m_szDevIDShort.getBytes()).toString();
	}; 


	public String  getUUID2	   			() { 
		String uuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (uuid == null || uuid.isEmpty())
			uuid = "0000000000000000";

		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			
		String mac = wifiMgr.getConnectionInfo().getMacAddress();
		if(mac == null || mac.isEmpty())
			mac = "000000000000";
		else mac = mac.replaceAll(":","");

		uuid += mac;
		return uuid.toLowerCase();
	}; 

	private void updateADID()
	{
		Thread back_task = new Thread() {
			@Override public void run() {
				try {
					// Reflection lets this run without the advertising-ID library present; a
					// missing class or method, or a failed call, is swallowed and leaves m_adid
					// null. It runs on its own thread because getAdvertisingIdInfo blocks.
					Class<?> AdClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Method getAdvertisingIdInfoMethod = AdClass.getMethod("getAdvertisingIdInfo", new Class[]{Context.class});
			    	Object AdvertisingInfoObject = getAdvertisingIdInfoMethod.invoke(null, new Object[]{inst});
			    	
			    	Class AdInfoClass = AdvertisingInfoObject.getClass();
			    	Method getIdMethod = AdInfoClass.getMethod("getId");
			    	
			    	m_adid = (String)getIdMethod.invoke(AdvertisingInfoObject);
				}
				catch(Throwable ex) 
				{
					return;
				}
			}
		};
		back_task.start();		
	}
	
	public String  getADID	   			() 
	{ 
		return  m_adid;
	}; 
	
		public float  getLogicalDensity	() { // 1.5 2.x
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
			return metrics.density;	
		}

		public float  getDpi	() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
			// Averages horizontal and vertical physical dpi, e.g. 400 and 410 give 405.
			return (float)((metrics.xdpi + metrics.ydpi) * 0.5);		
		};//convert pixels (pt) to inches
		public int    getNativeMemory () { return (int)Debug.getNativeHeapAllocatedSize(); };

		public String  getAppVersion    () {
			// Returned unchanged if the package lookup throws.
			String vers = "1.0.0.0";
			PackageInfo info;
			try {
				info = getPackageManager().getPackageInfo(getPackageName(), 0);
			    vers = info.versionName;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return vers;
		}

		public void		openUrl			(String url) {
			Intent browser = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
			// Failures such as no app able to open the URL are only printed, never reported to the
			// caller.
			try {
				startActivity (browser);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void   	addAssetsPack   (String path) {
			// Uses the RBAssets built in onCreate from the APK path, so it must not be called
			// before onCreate.
			assets.add (path);
		}
		
		// 0 - no connection, 1 - mobile, 2 - wifi/wimax/bluetooth/ethernet
		public int  getInternetConnectionState()
		{
			int	connection_state = 0;

			ConnectivityManager   cm   = (ConnectivityManager)   getSystemService (Context.CONNECTIVITY_SERVICE);
			NetworkInfo 		  info = cm.getActiveNetworkInfo();
			// No active network, or a connected type not listed here, leaves the state at 0.
			if (info != null && info.isConnected())
				if (info.getType () == ConnectivityManager.TYPE_WIFI
						|| info.getType () == ConnectivityManager.TYPE_WIMAX
						|| info.getType () == ConnectivityManager.TYPE_ETHERNET
						|| info.getType () == ConnectivityManager.TYPE_BLUETOOTH)
					connection_state = 2;
				else
				if (info.getType () == ConnectivityManager.TYPE_MOBILE)
					connection_state = 1;

			return connection_state;
		}
		
		public ViewGroup getMainLayout() {
			return parentLayout;
		}
		
	//--------------------------------------------------------------------
	//		Native Interface
	//--------------------------------------------------------------------


	private native void NativeInit            (Class cls);
	private native void DestroyEvent          ();
	private native void ResumeEvent           ();
	private native void PauseEvent            ();
	private native void LowMemoryEvent        ();
	private native void FocusEvent            (boolean focus);
	private native void Run                   ();
	private native void KeyboardChanged       (boolean state);
	private native void NetworkChanged        ();
	private native void PutChar       		  (char code);

	private native void Touch     			  (MotionEvent event);
	private native void Key     			  (KeyEvent event);
}
