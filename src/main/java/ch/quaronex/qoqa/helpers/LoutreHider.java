/*
 * Handles a press on a view by moving it right by half its width and logging an analytics event.
 * About three seconds later it moves the view back by the same amount. Only ACTION_DOWN triggers
 * this, but every touch event is reported as consumed.
 */
package ch.quaronex.qoqa.helpers;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import ch.quaronex.qoqa.QoQAppApplication;

import java.util.Timer;
import java.util.TimerTask;

public class LoutreHider implements View.OnTouchListener {
    private QoQAppApplication mApplication;
    public LoutreHider(QoQAppApplication app) {
        mApplication = app;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mApplication.trackEvent("Useless", "Press on loutre", null);
            v.setX(v.getX() + v.getWidth() - (v.getWidth() / 2));
            final Runnable myRunnable = new Runnable() {
                public void run() {
                    v.setX(v.getX() - v.getWidth() + (v.getWidth() / 2));
                }
            };
            // The Handler binds to the touching thread's Looper, so the runnable runs there rather
            // than on the Timer thread.
            final Handler myHandler = new Handler();
            // A daemon timer thread does not keep the process alive.
            final Timer myTimer = new Timer(true); //Daemon timer

            myTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    myHandler.post(myRunnable);
                    //Run only once: cancel the timer, which ends its thread
                    myTimer.cancel();
                }

            }

            //Set how long before to start calling the TimerTask (in milliseconds)
                    , 3000);

        }
        // Returning true consumes every touch event, not just the press.
        return true;
    }
}
