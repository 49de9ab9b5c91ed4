/*
 * Creates a widget through WidgetProvider in Robolectric's widget manager, reads back the remote
 * adapter intent the provider set, and asks WidgetService for the row factory behind that intent.
 * After onCreate, the test waits until the factory has six rows and the fifth row has its deal.
 * Shop names and deal titles are then read by applying each row's RemoteViews into a real view. It
 * checks a shop with a deal, a shop whose deal has no product, and a shop with no deal at all,
 * whose deal text stays empty.
 */
package ch.quaronex.qoqa;

import static ch.quaronex.qoqa.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import apiserver.ApiServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetListsTheShopsWithTheirDealsTitles() throws Exception {
        ApiServer.start();
        final Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Applies the provider's views inside a widget host, where a remote adapter may be set.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // The adapter sits in a private field of the host's view and is reached by reflection.
        RemoteViewsAdapter bound = ReflectionHelpers.getField(widgets.getViewFor(widgetId), "mRemoteAdapter");
        Intent intent = bound.getRemoteViewsServiceIntent();
        assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
        // The widget id must travel in the intent so the factory notifies the right widget.
        assertEquals(widgetId, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        final RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        rows.onCreate();
        // Waits for both the shop list and row 4's deal.
        waitFor(() -> rows.getCount() == 6 && !text(rows, app, 4, R.id.widget_deal).isEmpty());
        assertEquals("Comptoir.ch", text(rows, app, 0, R.id.widget_shop));
        assertEquals("Machine à café Duo", text(rows, app, 0, R.id.widget_deal));
        assertEquals("Poêle en fonte", text(rows, app, 2, R.id.widget_deal));
        assertEquals("Atelier.fr", text(rows, app, 4, R.id.widget_shop));
        assertEquals("Surprise", text(rows, app, 4, R.id.widget_deal));
        // Qchef.fr has no deal: its name alone.
        assertEquals("Qchef.fr", text(rows, app, 5, R.id.widget_shop));
        assertEquals("", text(rows, app, 5, R.id.widget_deal));
    }

    private static String text(RemoteViewsService.RemoteViewsFactory rows, Context context, int position, int id) {
        // apply inflates the row with a null parent, so its TextViews can be read like ordinary
        // views.
        View row = rows.getViewAt(position).apply(context, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
