/*
 * Checks SetImageViewUrlWithCache against the 80x40 product image served by ApiServer. Given a
 * width alone, the image is scaled to keep its ratio. Given a width and a height, it is scaled to
 * the height and cropped to the width. Each result is written to a file whose name holds the size
 * asked for and the encoded url. A second test turns the cache preference off and expects the
 * cache directory to stay empty while a page shows its image.
 */
package ch.quaronex.qoqa;

import static ch.quaronex.qoqa.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import ch.quaronex.qoqa.helpers.SetImageViewUrlWithCache;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    // The stand-in serves an 80x40 product placeholder.
    private static final String PRODUCT = "http://static.qoqa.com/img/offer/test.png";

    @Test
    public void imagesAreScaledCachedUnderTheirSizeAndReadBack() throws Exception {
        launch();
        // The suffix shared by all cache names; the size prefix comes before it, "200#x#" for a
        // width and "30#x#20#y#" for a width and a height.
        String key = "img-" + URLEncoder.encode(PRODUCT, "UTF-8");

        // Width 200 alone: 80x40 scaled by 2.5 gives 200x100.
        assertSize(200, 100, load(200, null));
        assertTrue(new File(SetImageViewUrlWithCache.cacheDir, "200#x#" + key).exists());

        // By height: 40x20, then cropped to the width asked for.
        assertSize(30, 20, load(30, 20));
        File cached = new File(SetImageViewUrlWithCache.cacheDir, "30#x#20#y#" + key);
        assertTrue(cached.exists());

        // A later load of the same size reads the cached file, not the server.
        FileOutputStream out = new FileOutputStream(cached);
        // A 7x5 bitmap written over the cached file tells a cache read apart from a server fetch,
        // which would give 30x20.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();
        assertSize(7, 5, load(30, 20));
    }

    @Test
    public void nothingIsWrittenWithTheImageCacheOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_use_cache_img", false).commit();
        final ShopFragment page = showPage(launch(), 0);
        waitFor(() -> hasImage(page, R.id.productImage));
        // cacheDir is set by the activity that launch starts, so list() reads the app's cache
        // directory.
        assertEquals(0, SetImageViewUrlWithCache.cacheDir.list().length);
    }

    /**
     * A null y picks the width-only constructor.
     */
    private static Bitmap load(int x, Integer y) throws Exception {
        final ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        (y == null ? new SetImageViewUrlWithCache(image, x, true) : new SetImageViewUrlWithCache(image, x, y, true)).execute(PRODUCT);
        waitFor(() -> image.getDrawable() != null);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
