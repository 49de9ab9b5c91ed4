/*
 * Serves the widget's collection views through a WidgetAdapter built from the application context
 * and the request intent.
 */
package ch.quaronex.qoqa;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new WidgetAdapter(getApplicationContext(), intent));
    }
}
