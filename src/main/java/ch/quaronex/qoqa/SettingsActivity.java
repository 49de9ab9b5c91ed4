/*
 * Shows the preference screen built from R.xml.preferences, whose values are kept in the default
 * shared preferences where the tests read them back.
 */
package ch.quaronex.qoqa;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user settings read by ShopFragment and SetImageViewUrlWithCache.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
