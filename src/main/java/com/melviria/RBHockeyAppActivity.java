/*
 * Sets up HockeyApp crash reporting, usage tracking and, for non-store builds, login and update
 * checks. onCreate loads HockeyApp constants and hands the class to native PlatformInitHockeyApp;
 * StartSession_HockeyApp then stores the credentials so each onResume repeats the setup. onPause
 * stops tracking and unregisters the update manager, and onDestroy unregisters it again.
 */
package com.melviria;

import android.os.Bundle;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.LoginManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

public class RBHockeyAppActivity extends RBActivity {

	private RBHockeyAppActivity activity = null;
	/**
	 * Stays empty until StartSession_HockeyApp; onResume repeats the setup only once both app_id
	 * and secret are set.
	 */
	private String app_id = "";
	private String secret = "";
	private boolean for_store = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume because onPause stops tracking and unregisters the update
		// manager.
		if ( !app_id.isEmpty() && !secret.isEmpty() )
			StartSession_HockeyApp( app_id, secret, for_store );
	}

	protected void onCreate( Bundle savedInstanceState ) {
		activity = this;
		super.onCreate( savedInstanceState );
		Constants.loadFromContext( this );
		PlatformInitHockeyApp( getClass() );
	}

	private native void PlatformInitHockeyApp( Class cls );

	private native String GetDumpPath();

	private void checkForCrashes() {
		// Native dump files from the path given by native code are handled first, then Java crash
		// reports are registered to upload without asking the user.
		RBHockeyAppNativeCrashManager.handleDumpFiles( activity, app_id, GetDumpPath() );
		CrashManager.register( activity, app_id, new CrashManagerListener() {
			public boolean shouldAutoUploadCrashes() {
				return true;
			}
		});
	}

	private void unregisterManagers() {
		UpdateManager.unregister();
	}

	@Override
	protected void onPause() {
		super.onPause();
        Tracking.stopUsage( this );
		unregisterManagers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterManagers();
	}

	public void StartSession_HockeyApp( final String app_key, final String secret_key, final boolean store ) {
		// The fields are set on the caller's thread before the runnable, which reads the fields
		// rather than the parameters.
		app_id = app_key;
		secret = secret_key;
		for_store = store;
        runOnUiThread( new Runnable() {
            public void run() {
				// Store builds skip login and update checks; crash handling and usage tracking run
				// in both cases.
				if ( !for_store ) {
					LoginManager.register(activity, app_id, secret, LoginManager.LOGIN_MODE_EMAIL_PASSWORD, activity.getClass() );
					LoginManager.verifyLogin(activity, getIntent());

					UpdateManager.register( activity, app_id );
				}

				checkForCrashes();
                Tracking.startUsage( activity );
            }
        } );
	}

}
