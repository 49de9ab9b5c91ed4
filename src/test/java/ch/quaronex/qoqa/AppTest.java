package ch.quaronex.qoqa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import apiserver.ApiServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Runs the app as it is joined: the API stand-in in this JVM, the main activity launched, and the
 * main looper idled until what is awaited shows.
 */
public final class AppTest {

    static QoQAppActivity launch() throws Exception {
        ApiServer.start();
        final QoQAppActivity activity = Robolectric.buildActivity(QoQAppActivity.class).setup().get();
        waitFor(() -> pager(activity).getAdapter() != null);
        return activity;
    }

    static ViewPager pager(QoQAppActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** Shows the page at position and returns its fragment once its deal's buy button is filled. */
    static ShopFragment showPage(QoQAppActivity activity, int position) throws Exception {
        ViewPager pager = pager(activity);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        final ShopFragment fragment = (ShopFragment) pager.getAdapter().instantiateItem(pager, position);
        waitFor(() -> !text(fragment, R.id.buttonAcheter).equals(fragment.getString(R.string.acheter)));
        return fragment;
    }

    static String text(ShopFragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    static boolean hasImage(ShopFragment fragment, int id) {
        return ((ImageView) view(fragment, id)).getDrawable() != null;
    }

    static View view(ShopFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
