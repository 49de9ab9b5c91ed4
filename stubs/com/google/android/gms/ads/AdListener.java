// Stand-in for the ad service's AdListener: there is no ad service here.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() { }
}
