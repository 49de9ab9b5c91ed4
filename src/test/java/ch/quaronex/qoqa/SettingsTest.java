/*
 * Opens the settings through the main screen's menu and turns both preferences off by clicking
 * their rows. It checks each row's title and white text colour along the way. A second launch then
 * reads the new values, and Qids.ch's page must show its product image but not its background
 * image.
 */
package ch.quaronex.qoqa;

import static ch.quaronex.qoqa.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void menuOpensTheSettingsWhichTurnOffTheBackgroundImage() throws Exception {
        QoQAppActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        // The menu is filled directly on a RoboMenu so its single item can be selected by hand.
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Réglages", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Robolectric does not start the activity by itself, so the settings are built from the
        // intent the main activity started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        String[] titles = { "Charger l'image de fond", "Garder les images en cache" };
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(Color.WHITE, title.getCurrentTextColor());
            // Each click flips its row's stored value; both reads below use true as default and
            // must find false.
            shadowOf(list).performItemClick(i);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(preferences.getBoolean("pref_load_background", true));
        assertFalse(preferences.getBoolean("pref_use_cache_img", true));

        // Qids.ch's offer has a background image: it is no longer loaded.
        final ShopFragment page = showPage(launch(), 3);
        waitFor(() -> hasImage(page, R.id.productImage));
        // The sleep and the idle give a background load time to land, so a null drawable means it
        // was never loaded, not that it is still loading.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ImageView) view(page, R.id.productImageBack)).getDrawable());
    }
}
