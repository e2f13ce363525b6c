/*
 * Adds AppsFlyer tracking: onCreate registers the class with native PlatformInitStatistics,
 * StartSession_AppsFlyer starts the SDK with a key, and the event methods send in-app and purchase
 * events. Custom parameters arrive as one ";;"-delimited string that convertParams turns into a
 * map.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class RBAppsFlyerActivity extends RBSupersonicActivity {
	private final String TAG = "AppsFlyerLib";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		PlatformInitStatistics(this.getClass());
	}
	
	// "key;;value;;key;;value..." -> map
	private Map<String, String> convertParams(String _params) {
		// Example: "level;;3;;mode;;hard" gives four fields and the map {level=3, mode=hard}; an
		// odd count such as "a;;b;;c" gives an empty map. split drops trailing empty fields, so
		// "a;;" is odd, and a repeated key keeps its last value.
		Map<String, String> ret = new HashMap<String, String>();
		String[] fields = _params.split(";;");
		int sz = fields.length;
		if(sz%2 == 0)
		{
			int idx=0;
			while (idx < sz)
			{
				// Java evaluates arguments left to right, so the first idx++ is the key and the
				// second its value.
				ret.put(fields[idx++], fields[idx++]);
			}
		}
		return ret;
	}
	private final String EVENT_TIME = "event_time"; 

	protected void StartSession_AppsFlyer(String _key) {
	    AppsFlyerLib.getInstance().init(_key, new AppsFlyerConversionListener() {

		    @Override
		    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
		        for (String attrName : conversionData.keySet()) {
		            Log.d("AppsFlyer_4.8.11", "AppsFlyerLib attribute: " + attrName + " = " + conversionData.get(attrName));
		        }
		    }

		    @Override
		    public void onInstallConversionFailure(String errorMessage) {
		        Log.d("AppsFlyer_4.8.11", "AppsFlyerLib error getting conversion data: " + errorMessage);
		    }

		    @Override
		    public void onAppOpenAttribution(Map<String, String> conversionData) {

		    }

		    @Override
		    public void onAttributionFailure(String errorMessage) {
		        Log.d("AppsFlyer_4.8.11", "AppsFlyerLib error onAttributionFailure : " + errorMessage);
		    }
	    }, this.getApplicationContext());
	    // Tracking starts only after init has registered the key and conversion listener.
	    AppsFlyerLib.getInstance().startTracking(this.getApplication());
	}
	
	protected void StartEvent_AppsFlyer(String _name, String _params, boolean _timed) {
		
		Map<String, Object> eventValues = new HashMap<String, Object>();
		// Parameters are added after this entry, so one named event_time replaces the _timed flag.
		eventValues.put(EVENT_TIME, _timed);
		if(_params != null)
		{
			eventValues.putAll(convertParams(_params));
		}
		AppsFlyerLib.getInstance().trackEvent(this.getApplicationContext(), _name, eventValues);
	}
	protected void StartPurchaseEvent_AppsFlyer(float _price, String _currency) {
		Map<String, Object> eventValues = new HashMap<String, Object>();
		eventValues.put(AFInAppEventParameterName.REVENUE, _price);
		eventValues.put(AFInAppEventParameterName.CURRENCY, _currency);
		AppsFlyerLib.getInstance().trackEvent(this.getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);
	}
	
	
	
	private native void PlatformInitStatistics(Class cls);
	
}
