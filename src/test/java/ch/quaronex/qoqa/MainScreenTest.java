/*
 * Drives the main screen under Robolectric against the data ApiServer serves and checks what the
 * user sees and what taps lead to. This covers page order and titles, the formatted deal, the
 * buttons, gestures, the countdown's lifetime, toasts, dialogs, the ad padding, the sold-out state
 * and the otter. Most tests start with launch, which waits for the pager's adapter, and with
 * showPage, which waits until the buy button's text differs from its default. Pages are addressed
 * by position in the order asserted by the first test, so a change to that order moves every later
 * position.
 */
package ch.quaronex.qoqa;

import static ch.quaronex.qoqa.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.quaronex.qoqa.api.Deal;
import ch.quaronex.qoqa.api.Qoqa;
import ch.quaronex.qoqa.api.Shop;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void showsOneTitledPagePerShopInTheAppsOrder() throws Exception {
        ViewPager pager = pager(launch());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(';');
        }
        // By TLD then id; www.qooking.ch is in the list (as Cuisine.ch), so only Qids and Qchef are added.
        assertEquals("Comptoir.ch;Cave.ch;Cuisine.ch;Qids.ch;Atelier.fr;Qchef.fr;", titles.toString());
        // The pager's first child is taken as its title strip, whose second child is expected to
        // hold the current page's title.
        ViewGroup strip = (ViewGroup) pager.getChildAt(0);
        assertEquals("Comptoir.ch", ((TextView) strip.getChildAt(1)).getText().toString());
    }

    @Test
    public void showsTheShopsDealAsFormatted() throws Exception {
        QoQAppActivity activity = launch();
        ShopFragment page = showPage(activity, 0);
        // Moving the clock past a second lets the countdown tick, so tempsRestant holds a
        // formatted time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Cafetto", text(page, R.id.brandAndName));
        assertEquals("Duo Barista 2", text(page, R.id.modelProduct));
        // Amounts use an apostrophe between thousands and ".-" for whole francs, as in "1'299.-
        // CHF".
        assertEquals("1'299.- CHF", text(page, R.id.price));
        assertEquals("1'990.- CHF", text(page, R.id.priceConseille));
        assertEquals("+9.- CHF de port", text(page, R.id.pricePort));
        assertTrue(text(page, R.id.tempsRestant).matches("\\d\\d:[0-5]\\d:[0-5]\\d"));
        assertEquals("63% restant", text(page, R.id.textStockRestant));
        LinearLayout highlights = (LinearLayout) view(page, R.id.layout_highlights);
        assertEquals(3, highlights.getChildCount());
        assertEquals("Buse à vapeur", ((TextView) highlights.getChildAt(1)).getText().toString());
        assertEquals("Je craque !", text(page, R.id.buttonAcheter));
        assertEquals("Visiter Comptoir.ch", text(page, R.id.buttonSite));
        // The shown deal's id, 101, is expected in the default preferences under LAST_DEAL_ID_1.
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(activity).getInt("LAST_DEAL_ID_1", 0));

        // No regular price, free shipping, and a background image behind the product.
        final ShopFragment free = showPage(activity, 3);
        assertEquals(View.GONE, view(free, R.id.priceConseille).getVisibility());
        assertEquals(View.GONE, view(free, R.id.lineView).getVisibility());
        assertEquals("Frais de port offerts", text(free, R.id.pricePort));
        waitFor(() -> hasImage(free, R.id.productImageBack));
    }

    @Test
    public void buyAndSiteButtonsOpenTheShopsUrls() throws Exception {
        QoQAppActivity activity = launch();
        ShopFragment page = showPage(activity, 0);
        view(page, R.id.buttonAcheter).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://www.comptoir-demo.ch/fr/order/", buy.getDataString());
        view(page, R.id.buttonSite).performClick();
        assertEquals("http://www.comptoir-demo.ch/fr/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void doubleTapShowsTheDealAgainAndTheCountdownStopsWithThePage() throws Exception {
        QoQAppActivity activity = launch();
        ShopFragment page = showPage(activity, 0);
        ((TextView) view(page, R.id.price)).setText("");
        View scroll = view(page, R.id.scrollviewshop);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down followed by an up 10 ms later, make the double tap.
        for (long at : new long[] { t, t + 100 }) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertEquals("1'299.- CHF", text(page, R.id.price));

        TextView time = (TextView) view(page, R.id.tempsRestant);
        pager(activity).setCurrentItem(5, false); // page 0 leaves the pager and is destroyed
        shadowOf(Looper.getMainLooper()).idle();
        // Read after the page is gone; three more seconds of clock must leave it unchanged, which
        // shows the countdown stopped.
        String left = time.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, time.getText().toString());
    }

    @Test
    public void noDealAndOfferWithoutProductShowTheNoOfferToast() throws Exception {
        QoQAppActivity activity = launch();
        String noOffer = activity.getString(R.string.noOffer);
        ViewPager pager = pager(activity);
        // Showing position 4 makes pages 4 and 5 load, so each shows the no-offer toast once.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ShadowToast.shownToastCount() >= 2); // both pages loaded
        for (int position : new int[] { 4, 5 }) { // Atelier.fr: no product; Qchef.fr: no deal
            ShadowToast.reset();
            ((ShopFragment) pager.getAdapter().instantiateItem(pager, position)).refresh();
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(noOffer, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        ShopFragment page = showPage(activity, 0);
        Shop shop = page.getArguments().getParcelable(ShopFragment.BUNDLE_SHOP);
        // A deal with an empty offer list is handed straight to the page, and the toast is checked
        // without waiting, so the page shows it within the call.
        page.actionCurrentDealReady(shop, new Deal(new JSONObject("{\"data\":{\"offers\":[]}}")));
        assertEquals(noOffer, ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void failedShopListIsAskedAgainThenTheNetworkDialogShows() throws Exception {
        Qoqa.lang = "it"; // a language the API does not offer: its answer is no list
        try {
            QoQAppActivity activity = Robolectric.buildActivity(QoQAppActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // No list came, so the pager never got an adapter.
            assertNull(pager(activity).getAdapter());
            // The positive button is expected to open the main site and the negative one to finish
            // the activity.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://www.qoqa.ch", shadowOf(activity).getNextStartedActivity().getDataString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            // Qoqa.lang is static, so it is restored in finally for the later tests in the same
            // JVM.
            Qoqa.lang = "fr";
        }
    }

    @Test
    public void adBannerLoadsAndTheBottomPaddingFollowsItsHeight() throws Exception {
        final ShopFragment page = showPage(launch(), 0);
        // The padding turns positive once the banner has a height, so this waits for the ad to
        // load.
        waitFor(() -> view(page, R.id.scrollviewshop).getPaddingBottom() > 0);
        TextView ad = (TextView) view(page, R.id.adView);
        assertEquals("Publicité", ad.getText().toString());
        assertEquals(ad.getHeight(), view(page, R.id.scrollviewshop).getPaddingBottom());
    }

    @Test
    public void soldOutOfferShowsTheBannerAndStopsBuyingUntilALaterDeal() throws Exception {
        QoQAppActivity activity = launch();
        // Position 2, Cuisine.ch, serves an offer that is sold out.
        final ShopFragment page = showPage(activity, 2);
        final View banner = view(page, R.id.imgStockOut);
        waitFor(() -> hasImage(page, R.id.imgStockOut));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(view(page, R.id.buttonAcheter).isEnabled());

        Shop qids = showPage(activity, 3).getArguments().getParcelable(ShopFragment.BUNDLE_SHOP);
        // Qids.ch's deal, which is not sold out, is handed to the sold-out page as its later deal;
        // the banner must hide and buying must be enabled again.
        qids.getCurrentDeal((shop, later) -> page.actionCurrentDealReady(qids, later), true);
        waitFor(() -> banner.getVisibility() == View.INVISIBLE && view(page, R.id.buttonAcheter).isEnabled());
    }

    @Test
    public void otterMovesAsideOnAPressIsTrackedAndComesBack() throws Exception {
        QoQAppActivity activity = launch();
        final View otter = activity.findViewById(R.id.loutre);
        final float x = otter.getX();
        otter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The press moves the otter right by width - width/2; with a width of 101 that is 51, the
        // rounded-up half.
        assertEquals(x + otter.getWidth() - otter.getWidth() / 2, otter.getX(), 0.01);
        assertTrue(otter.getWidth() > 0);
        List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("QoQAppTracker");
        // The label is null, so string concatenation in trackEvent ends the line in "null".
        assertEquals("event: Useless / Press on loutre / null", tracked.get(tracked.size() - 1).msg);
        // The otter returns to its first x by itself while waitFor idles the main looper.
        waitFor(() -> otter.getX() == x);
    }
}
