/*
 * Integrates IronSource interstitials and rewarded videos and reports their results to native
 * code. onCreate hands the class to PlatformInitSupersonic; InitSupersonic then fetches the
 * advertising id on a background thread and, on the UI thread, installs listeners, initialises
 * both ad units, loads the first interstitial, sets the id as user id and only then sets
 * initialized. If the id lookup throws, the error is logged and initialized stays false, so the
 * Show and Play methods do nothing and the Can* methods return false. The listeners turn reward,
 * close and show-failure events into VideoComplete and InterstitialFinished calls.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class RBSupersonicActivity extends RBAppLovinActivity {

	private final String TAG = "Supersonic";
	/**
	 * Set only at the end of the UI-thread setup, after the listeners and both ad units are
	 * initialised.
	 */
	private boolean initialized = false;
	private RBSupersonicActivity activity = null;

	/**
	 * Set by onRewardedVideoAdRewarded and read when the video closes.
	 */
	private boolean m_video_complete_view = false;

	private native void PlatformInitSupersonic( Class cls );
	private native void InterstitialFinished( boolean success );
    private native void VideoComplete( boolean success );

	protected void onCreate( Bundle savedInstanceState ) {
		activity = this;
		super.onCreate( savedInstanceState );

		PlatformInitSupersonic( getClass() );
	}

	public void InitSupersonic( final String appKey ) {
		if ( !initialized ) {
			// the advertising id must be fetched off the main thread
			Thread initializer = new Thread() {
				public void run() {
					try {
						AdvertisingIdClient.Info idinfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
						// This id becomes the IronSource user id once the UI-thread setup runs.
						final String user_id = idinfo.getId();
						Log.d(TAG, "Supersonic AdvertisingIdClient.Info.getId: " + user_id);
						activity.runOnUiThread( new Runnable() {
							public void run() {
								IronSource.setRewardedVideoListener(new RewardedVideoListener() {

									@Override
									public void onRewardedVideoAvailabilityChanged(boolean b) {

									}

									@Override
									public void onRewardedVideoAdOpened() {

									}

									@Override
									public void onRewardedVideoAdStarted() {

									}

									@Override
									public void onRewardedVideoAdEnded() {

									}

									@Override
									public void onRewardedVideoAdRewarded(Placement placement) {
										// Records the reward so the close callback can report
										// success.
										m_video_complete_view = true;
									}

									@Override
									public void onRewardedVideoAdShowFailed(IronSourceError error) {
										Log.i( TAG, "Supersonic: onRewardedVideoAdShowFailed " + error );
										// A failed show reports false at once and leaves the flag
										// cleared.
										m_video_complete_view = false;
										VideoComplete( m_video_complete_view );
									}

									@Override
									public void onRewardedVideoAdClicked(Placement placement) {

									}

									@Override
									public void onRewardedVideoAdClosed() {
										// A close without a prior reward reports false; the flag
										// is then reset for the next video.
										VideoComplete(m_video_complete_view);
										m_video_complete_view = false;
									}
								});

								IronSource.setInterstitialListener(new InterstitialListener() {
									@Override
									public void onInterstitialAdReady() {

									}
									@Override
									public void onInterstitialAdLoadFailed(IronSourceError error) {

									}
									@Override
									public void onInterstitialAdOpened() {

									}
									@Override
									public void onInterstitialAdClosed() {
										// Closing an interstitial reports true; only a show
										// failure reports false.
										InterstitialFinished( true );
									}
									@Override
									public void onInterstitialAdShowSucceeded() {

									}

									@Override
									public void onInterstitialAdShowFailed(IronSourceError error) {
										Log.i( TAG, "Supersonic: onInterstitialAdShowFailed " + error );
										InterstitialFinished( false );
									}
									@Override
									public void onInterstitialAdClicked() {

									}
								});

								// Each ad unit is initialised by its own call with the same key.
								IronSource.init( activity, appKey, IronSource.AD_UNIT.INTERSTITIAL );
								IronSource.init( activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO );
								IronSource.shouldTrackNetworkState( activity, true );
								// The activity's onResume ran while initialized was false, so
								// IronSource is resumed by hand here.
								IronSource.onResume( activity );
								// Loads the first interstitial so CanShowBannerSupersonic can
								// become true.
								IronSource.loadInterstitial();
								IronSource.setUserId( user_id );
								initialized = true;
							}
						} );
					}
					catch ( Exception exc ) {
						// Logs any exception from the id lookup; initialized stays false and the
						// ad methods stay inactive.
						Log.e( TAG, "Supersonic: InitSupersonic failed", exc );
					}
				}
			};
			initializer.start();
		}
	}

	public void ShowBannerSupersonic() {
		if ( initialized ) {
			// Shows with no placement name, then requests the next interstitial straight away.
			IronSource.showInterstitial( null );
			IronSource.loadInterstitial();
		}
	}

	public boolean CanShowBannerSupersonic() {
		Log.d( TAG, "Supersonic CanShowBannerSupersonic: " + ( IronSource.isInterstitialReady() ? "Interstitial is Ready" : "Interstitial is not Ready" ) );
		return ( initialized && IronSource.isInterstitialReady() );
	}

	public void PlayVideoSupersonic() {
		if ( CanPlayVideoSupersonic() ) {
			// Clears any earlier reward so only this video's reward callback can make the close
			// report true.
			m_video_complete_view = false;
			IronSource.showRewardedVideo( null );
		}
	}

	public boolean CanPlayVideoSupersonic() {
		Log.d( TAG, "Supersonic CanPlayVideoSupersonic: " + ( IronSource.isRewardedVideoAvailable() ? "RewardedVideo is Ready" : "RewardedVideo is not Ready" ) );
		return ( initialized && IronSource.isRewardedVideoAvailable() );
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( initialized )
			IronSource.onPause( activity );
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( initialized ) {
			IronSource.onResume( activity );
			// Every resume after setup also requests a fresh interstitial.
			IronSource.loadInterstitial();
		}
	}

}
