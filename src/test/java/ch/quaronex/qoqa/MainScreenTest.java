package ch.quaronex.qoqa;

import static ch.quaronex.qoqa.AppTest.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void showsOneTitledPagePerShopInTheAppsOrder() throws Exception {
        QoQAppActivity activity = launch();
        ViewPager pager = pager(activity);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(';');
        }
        assertEquals("Comptoir.ch;Cave.ch;Cuisine.ch;Qids.ch;Atelier.fr;Qchef.fr;", titles.toString());
        ShopFragment fragment = showPage(activity, 0);
        assertEquals("Cafetto", text(fragment, R.id.brandAndName));
    }
}
