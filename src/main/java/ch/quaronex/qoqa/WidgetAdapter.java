/*
 * Shares two pieces of state between the network callbacks and the widget host's calls: the shop
 * list, replaced whole when Qoqa answers, and a map of deals filled one shop at a time. The list
 * is asked for in onCreate, and each shop's deal is asked for only after the list has arrived.
 * getViewAt reads both on each call, so rows built before a deal arrives show empty deal text
 * until the next change notice makes the host ask again.
 */
package ch.quaronex.qoqa;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import ch.quaronex.qoqa.api.Deal;
import ch.quaronex.qoqa.api.Qoqa;
import ch.quaronex.qoqa.api.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The widget's rows: one per shop, in the app's order, with the shop's name and its current deal's
 * title. Each arrival of shops or of a deal tells the widget that its list changed.
 */
public class WidgetAdapter implements RemoteViewsService.RemoteViewsFactory,
        Qoqa.QoqaRefreshingShopsCallback, Shop.CurrentDealReady {

    private final Context mContext;
    private final int mWidgetId;
    private final Qoqa mQoqa = new Qoqa();
    /**
     * Empty until the shops arrive, so getCount is 0 before then.
     */
    private List<Shop> mShops = new ArrayList<Shop>();
    /**
     * Written from deal callbacks and read in getViewAt, so every access goes through the
     * synchronized blocks on the map itself.
     */
    private final Map<Shop, Deal> mDeals = new HashMap<Shop, Deal>();

    public WidgetAdapter(Context context, Intent intent) {
        mContext = context;
        // INVALID_APPWIDGET_ID when the intent carries no id; WidgetProvider puts it there.
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // No activity: a failed shop list shows no dialog.
        mQoqa.refreshShops(this, null);
    }

    @Override
    public void qoqaRefreshingShopsCallback(ArrayList<Shop> list) {
        mShops = list;
        notifyWidget();
        for (Shop shop : list) {
            // true lets the shop answer from its cache; each answer comes back through
            // actionCurrentDealReady.
            shop.getCurrentDeal(this, true);
        }
    }

    @Override
    public void actionCurrentDealReady(Shop shop, Deal deal) {
        synchronized (mDeals) {
            mDeals.put(shop, deal);
        }
        notifyWidget();
    }

    private void notifyWidget() {
        AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(mWidgetId, R.id.widget_list);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Shop shop = mShops.get(position);
        Deal deal;
        synchronized (mDeals) {
            // Null while this shop's deal has not arrived.
            deal = mDeals.get(shop);
        }
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_row);
        row.setTextViewText(R.id.widget_shop, shop.name);
        row.setTextViewText(R.id.widget_deal, deal != null ? deal.title : "");
        return row;
    }

    @Override
    public int getCount() {
        return mShops.size();
    }

    @Override
    public void onDataSetChanged() { }

    @Override
    public void onDestroy() { }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, matching the true from hasStableIds.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
