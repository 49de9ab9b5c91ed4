package ch.quaronex.qoqa;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for analytics: there is no analytics service here, so each hit is only written to the
 * log.
 */
public class QoQAppApplication extends Application {

    public void trackScreen(String screen) {
        Log.i("QoQAppTracker", "screen: " + screen);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("QoQAppTracker", "event: " + category + " / " + action + " / " + label);
    }
}
