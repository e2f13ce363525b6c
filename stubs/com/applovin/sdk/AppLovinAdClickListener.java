// Stand-in for AppLovin's SDK, an ad service that is not served here.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
}
