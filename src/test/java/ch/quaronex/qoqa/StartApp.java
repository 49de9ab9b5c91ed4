package ch.quaronex.qoqa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: it asserts nothing and the test command leaves it out.
 * It starts the API stand-in, launches the main screen under Robolectric, waits for the shops and
 * the shown page's deal, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        QoQAppActivity activity = AppTest.launch();
        ViewPager pager = AppTest.pager(activity);
        System.out.println("Pages:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("  " + pager.getAdapter().getPageTitle(i));
        }
        int shown = pager.getCurrentItem();
        try {
            AppTest.showPage(activity, shown);
        } catch (AssertionError timedOut) {
            System.out.println("(no deal came)");
        }
        // Lets the stock bar's animation and the countdown run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Page shown: " + pager.getAdapter().getPageTitle(shown));
        print(((ShopFragment) pager.getAdapter().instantiateItem(pager, shown)).getView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
