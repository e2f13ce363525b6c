/*
 * Wraps Chartboost interstitial and rewarded-video ads for native code. onCreate hands the class
 * to native PlatformInitChartboost, and InitChartboost later starts the SDK on the UI thread,
 * installs a delegate and caches the first ads. Delegate callbacks report back through the native
 * InterstitialFinished and VideoComplete methods. The initialized flag guards every SDK call
 * outside InitChartboost, including lifecycle forwarding and back handling. m_video_complete_view
 * carries the reward from the completion callback to the dismissal, and m_update_in_progress marks
 * a pending rewarded-video cache until it loads, fails or times out.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.Timer;
import java.util.TimerTask;

public class RBChartboostActivity extends RBHockeyAppActivity {

	/**
	 * Set only on the UI thread after the SDK has started, and never cleared, so later
	 * InitChartboost calls do nothing.
	 */
	private boolean initialized = false;
	private RBChartboostActivity activity = null;

	/**
	 * True only between didCompleteRewardedVideo and the next dismissal or PlayVideoChartboost
	 * call, so a video closed before completion reports false.
	 */
	private boolean m_video_complete_view = false;
	/**
	 * Cleared by a successful cache, a load failure or the 10-second timer, whichever comes first.
	 */
	private boolean m_update_in_progress = false;
	private Timer m_timer = new Timer();

	private native void PlatformInitChartboost( Class cls );
	private native void InterstitialFinished( boolean success );
	private native void VideoComplete( boolean success );

	protected void onCreate( Bundle savedInstanceState ) {

		// The InitChartboost runnable passes this field to Chartboost as its activity.
		activity = this;
		super.onCreate( savedInstanceState );

		PlatformInitChartboost( getClass() );
	}

	public void InitChartboost( final String appId, final String appSig ) {
		// The initialized check runs on the UI thread, so two calls queued before the first runs
		// still start the SDK only once.
		runOnUiThread( new Runnable() {
            public void run() {
				if ( !initialized ) {
					Chartboost.startWithAppId( activity, appId, appSig );
					Chartboost.setShouldHideSystemUI( false );
					Chartboost.setDelegate( new ChartboostDelegate() {
						@Override
						public void didCompleteRewardedVideo( String location, int reward ) {
							m_video_complete_view = true;
						}

						@Override
						public void didDismissRewardedVideo( String location ) {
							// Reports whether the reward callback came before dismissal, then
							// resets so the next video starts from false.
							VideoComplete( m_video_complete_view );
							m_video_complete_view = false;
						}

						@Override
						public void didCacheRewardedVideo( String location ) {
							m_update_in_progress = false;
						}

						@Override
						public void didFailToLoadRewardedVideo( String location, CBError.CBImpressionError error ) {
							Log.i( TAG, "Chartboost: didFailToLoadRewardedVideo: " + error.name() );
							m_update_in_progress = false;
						}

						@Override
						public void didFailToLoadInterstitial( String location, CBError.CBImpressionError error ) {
							Log.i( TAG, "Chartboost: didFailToLoadInterstitial: " + error.name() );
						}

						@Override
						public void didDismissInterstitial( String location ) {
							InterstitialFinished( true );
						}
					} );
					// The activity's own onCreate and onStart ran while initialized was false, so
					// they are forwarded here by hand.
					Chartboost.onCreate( activity );
					Chartboost.onStart( activity );
					initialized = true;
					// Caching both ad types right after start lets the Can* checks turn true.
					Chartboost.cacheInterstitial( "Default" );
					UpdateVideoChartboost();
				}
            }
        } );
	}

	public void ShowBannerChartboost() {
		if ( initialized ) {
			Chartboost.showInterstitial( "Default" );
			// Requests the next interstitial immediately after showing one.
			Chartboost.cacheInterstitial( "Default" );
		}
	}

	public boolean CanShowBannerChartboost() {
		if ( initialized ) {
			return Chartboost.hasInterstitial( "Default" );
		}
		return false;
	}

	public void PlayVideoChartboost() {
		if ( CanPlayVideoChartboost() ) {
			m_video_complete_view = false;
			Chartboost.showRewardedVideo( "Default" );
			// Starts caching the next rewarded video while this one plays.
			UpdateVideoChartboost();
		}
	}

	public boolean CanPlayVideoChartboost() {
		if ( initialized ) {
			return Chartboost.hasRewardedVideo( "Default" );
		}
		return false;
	}

	public void UpdateVideoChartboost() {
		if ( initialized ) {
			Chartboost.cacheRewardedVideo( "Default" );
			m_update_in_progress = true;
			// give up waiting for the cache callback after 10 seconds
			m_timer.schedule( new TimerTask() {
				@Override
				public void run() {
					m_update_in_progress = false;
				}
			}, 10000 );
		}
	}

	public boolean UpdateVideoInProgressChartboost() {
		return m_update_in_progress;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if ( initialized ) {
			Chartboost.onStart( this );
			Chartboost.cacheInterstitial( "Default" );
			// Every return to the foreground re-caches both ad types.
			UpdateVideoChartboost();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ( initialized )
			Chartboost.onStop( this );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( initialized )
			Chartboost.onDestroy( this );
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( initialized )
			Chartboost.onPause( this );
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( initialized )
			Chartboost.onResume( this );
	}

	@Override
	public void onBackPressed() {
		// Chartboost gets the back press first once initialized; the default behaviour runs only
		// when it does not consume it.
		if ( !initialized || !Chartboost.onBackPressed() ) {
			super.onBackPressed();
		}
	}

}
