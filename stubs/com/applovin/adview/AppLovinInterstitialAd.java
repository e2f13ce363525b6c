// Stand-in for AppLovin's SDK, an ad service that is not served here.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {

	public static AppLovinInterstitialAdDialog create( AppLovinSdk sdk, Context context ) {
		return new AppLovinInterstitialAdDialog();
	}
}
