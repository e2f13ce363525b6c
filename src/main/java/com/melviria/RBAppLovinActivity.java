/*
 * Adds AppLovin interstitial and rewarded-video ads and reports their outcomes to native code.
 * onCreate registers the class with native PlatformInitAppLovin; InitAppLovin then sets up the SDK
 * once on the UI thread and preloads one ad of each kind. The Can methods check readiness,
 * ShowBannerAppLovin and PlayVideoAppLovin display, and each ad's hidden callback fetches the next
 * ad before notifying native code.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class RBAppLovinActivity extends RBFlurryActivity {
	
	private boolean initialized = false;
	private RBAppLovinActivity activity = null;

	private boolean videoCompleteView = false;
	/**
	 * Interstitial that has finished loading; null means none is ready, and it is cleared once the
	 * ad is hidden.
	 */
	private AppLovinAd loadedAd = null;
	
	private AppLovinInterstitialAdDialog interstitialAd = null;
	private AppLovinAdLoadListener interstitialAdLoadListener = null;
	
	private AppLovinIncentivizedInterstitial video = null;
	private AppLovinAdLoadListener videoAdLoadListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;

		super.onCreate(savedInstanceState);
		PlatformInitAppLovin(this.getClass());
	}
	
	private native void PlatformInitAppLovin(Class cls);
	private native void VideoComplete(boolean complete);
	private native void InterstitialFinished(boolean complete);
	
	public void InitAppLovin() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Repeated calls do nothing; initialized is set only at the end, so until then the
				// Show and Can methods act as if nothing were loaded.
				if(!initialized)
				{
					AppLovinSdk.initializeSdk(activity);
					video = AppLovinIncentivizedInterstitial.create(activity);
					video.preload(null);
					
					// Left empty because readiness is read through isAdReadyToDisplay instead.
					videoAdLoadListener = new AppLovinAdLoadListener() {
						@Override
						public void adReceived(AppLovinAd ad) {
						}

						@Override
						public void failedToReceiveAd(int errorCode) {
						}
					};
					
					interstitialAdLoadListener = new AppLovinAdLoadListener() {
						@Override
						public void adReceived(AppLovinAd ad) {
							loadedAd = ad;
						}
						@Override
						public void failedToReceiveAd(int errorCode) {
		            		 Log.w(RBActivity.TAG, "Some errors has been occured when Applovin interstitial was loading");
		            	}
		            };
		            
		            // The listeners must exist before these calls, which pass them to the SDK.
		            DownloadVideo();
		            DownloadInterstitial();

		            interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
		            interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
						@Override
						public void adDisplayed(AppLovinAd ad) {
						}

						@Override
						public void adHidden(AppLovinAd ad) {
							// Always reports true to native code, after starting the next load.
							loadedAd = null;
							DownloadInterstitial();
							InterstitialFinished(true);
						}
		            });
			        
		            initialized = true;
				}			
			}
		});
    }
    
    
    private void DownloadInterstitial()
    {
		AppLovinSdk.getInstance( activity ).getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, interstitialAdLoadListener);
    }
    
	private void DownloadVideo()
    {
    	video.preload(videoAdLoadListener);
    }
	
	public void ShowBannerAppLovin()
	{
		if(initialized)
		{
			// Silently does nothing when no interstitial is loaded.
			if(loadedAd != null)
			{
				interstitialAd.showAndRender(loadedAd);
			}
		}
	}
	public boolean CanShowBannerAppLovin()
	{
		if(initialized)
		{
			if(loadedAd != null)
				return true;
		}
		return false;
	}
	
	public void PlayVideoAppLovin()
	{
		if(CanPlayVideoAppLovin())
		{
			videoCompleteView = false;
			video.show(activity, null, new AppLovinAdVideoPlaybackListener() {
				@Override public void videoPlaybackBegan(AppLovinAd ad) {
					videoCompleteView = false;
				}
				@Override public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed,
				final boolean   fullyWatched) {
					// Read in adHidden, so a video closed before the end reports false to
					// VideoComplete.
					videoCompleteView = fullyWatched;
				}
			},
			new AppLovinAdDisplayListener() {
				@Override
				public void adDisplayed(AppLovinAd ad) {
				}

				@Override
				public void adHidden(AppLovinAd ad) {
					DownloadVideo();
					VideoComplete(videoCompleteView);
				}
            }
			, null);
		}
	}
	
	public boolean CanPlayVideoAppLovin()
	{
		// initialized is checked first, so video is never null when isAdReadyToDisplay runs.
		if(initialized && video.isAdReadyToDisplay())
		{
			return true;
		}
		else
		{
			return false;			
		}
	}
}
