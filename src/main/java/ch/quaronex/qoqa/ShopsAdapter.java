/*
 * Supplies a view pager with one ShopFragment per shop, in list order, and uses each shop's name
 * as its page title. The list is kept by reference, so its current size sets the page count.
 */
package ch.quaronex.qoqa;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ch.quaronex.qoqa.api.Shop;

import java.util.List;

public class ShopsAdapter extends FragmentStatePagerAdapter {

    private List<Shop> mShops;

    public ShopsAdapter(FragmentManager fm, List<Shop> shops) {
        super(fm);
        mShops = shops;
    }

    @Override
    public Fragment getItem(int index) {
        // Each call builds a new fragment. The state adapter may then keep or drop it as pages
        // move.
        return ShopFragment.newInstance(mShops.get(index));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mShops.get(position).name;
    }

    @Override
    public int getCount() {
        return mShops.size();
    }
}
