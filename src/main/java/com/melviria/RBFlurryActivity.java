/*
 * Adds Flurry analytics on top of the Chartboost activity. onCreate hands the class to native
 * PlatformInitStatistics, and StartSession later stores the key and builds the agent on the UI
 * thread. A non-null apiKey marks that a session was set up and guards the session calls in
 * onPause, onStop and onResume. StartEvent and EndEvent log events, decoding optional parameters
 * with convertParams. The banner pair shows nothing and always reports false.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class RBFlurryActivity extends RBChartboostActivity {

    /**
     * Null until the StartSession runnable runs; the lifecycle hooks skip Flurry while it is null.
     */
    private String apiKey = null;

	private native void PlatformInitStatistics(Class cls);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformInitStatistics(getClass());
    }

    @Override
    protected void onStop() {
        if(apiKey!=null) {
            FlurryAgent.onEndSession(this);
        }
        super.onStop();
    }

    protected void StartSession( final String _key ) {
        final RBFlurryActivity activity = this;
        runOnUiThread( new Runnable() {
            public void run() {
                // Assigned inside the runnable, so the key becomes non-null on the UI thread
                // together with building the agent.
                apiKey = _key;
                // Builds the agent with verbose logging, capture of uncaught exceptions and a 10
                // ms continue-session window.
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10)
                        .withLogLevel(Log.VERBOSE)
                        .build(activity, apiKey);
            }
        } );
    }

    @Override
    protected void onPause() {
        if(apiKey!=null) {
            FlurryAgent.onEndSession(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(apiKey!=null) {
            FlurryAgent.onStartSession(this);
        }
    }

    protected void StartEvent( String _name, String _params, boolean _timed ) {
        // A null _params logs the event without parameters; otherwise the string is decoded by
        // convertParams.
        if(_params==null)
            FlurryAgent.logEvent(_name,_timed);
        else
            FlurryAgent.logEvent(_name,convertParams(_params),_timed);
    }

    protected void EndEvent( String _name, String _params ) {
        if(_params==null)
            FlurryAgent.logEvent(_name);
        else
            FlurryAgent.logEvent(_name,convertParams(_params));
    }

    // params come as "key;;value;;key;;value..."
    private Map<String, String> convertParams(String _params) {
        // Example: "a;;1;;b;;2" splits into four fields and yields a->1 and b->2, while "a;;1;;b"
        // gives three fields and an empty map.
        Map<String,String> ret = new HashMap<String,String>();
        String[] fields = _params.split(";;");
        int sz = fields.length;
        // Any odd field count drops every pair and returns an empty map.
        if(sz%2==0) {
            for(int idx = 0; idx < sz; ++idx) {
                // idx advances twice per pass, once here and once in the loop header.
                String key = fields[idx++];
                String val = fields[idx];
                ret.put(key,val);
            }
        }
        return ret;
    }

    public void ShowBannerFlurry() {
    }

    public boolean CanShowBannerFlurry() {
        return false;
    }

}
