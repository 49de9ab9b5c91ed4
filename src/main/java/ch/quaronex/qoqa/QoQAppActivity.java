/*
 * The main screen publishes itself in MainApp, points the image cache at the app's cache
 * directory, gives the otter its touch handler, and only then asks Qoqa for the shops, with itself
 * as both callback and activity. The pager has no adapter until the list arrives in
 * qoqaRefreshingShopsCallback, which builds a ShopsAdapter over it. The options menu holds one
 * item, and selecting any item opens SettingsActivity.
 */
package ch.quaronex.qoqa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.quaronex.qoqa.api.Qoqa;
import ch.quaronex.qoqa.api.Shop;
import ch.quaronex.qoqa.helpers.LoutreHider;
import ch.quaronex.qoqa.helpers.SetImageViewUrlWithCache;

import java.util.ArrayList;

/**
 * Main screen: one ShopFragment page per shop, in the order Qoqa gives.
 */
public class QoQAppActivity extends FragmentActivity implements Qoqa.QoqaRefreshingShopsCallback {
    /**
     * Reassigned on each onCreate, so it refers to the latest main activity created.
     */
    public static QoQAppActivity MainApp;

    private final Qoqa mQoqa = new Qoqa();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApp = this;
        setContentView(R.layout.activity_qoqapp);
        // Set before the shop list is asked for, so any image a page loads later already finds its
        // cache directory.
        SetImageViewUrlWithCache.cacheDir = getCacheDir();
        findViewById(R.id.loutre).setOnTouchListener(new LoutreHider((QoQAppApplication) getApplication()));
        mQoqa.refreshShops(this, this);
    }

    @Override
    public void qoqaRefreshingShopsCallback(ArrayList<Shop> list) {
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new ShopsAdapter(getSupportFragmentManager(), list));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item opens the settings, since onCreateOptionsMenu adds only the one.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    public void ToastThis(String texte) {
        Toast.makeText(this, texte, Toast.LENGTH_LONG).show();
    }
}
