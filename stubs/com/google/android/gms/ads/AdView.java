// Stand-in for the ad service's AdView: there is no ad service here. loadAd shows a plain banner
// placeholder of a fixed height, then tells the listener that the ad loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final int BANNER_HEIGHT_DP = 50;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        setText("Publicité");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        getLayoutParams().height = (int) (BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        requestLayout();
        // Posted, so that the listener runs once the banner has been laid out at its height.
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() { }
}
