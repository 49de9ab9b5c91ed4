/*
 * Loads an image from a URL on a background thread and shows it in an ImageView, with an optional
 * disk cache. Cache entries are keyed by the requested width x, the optional height y and the
 * encoded URL. doInBackground first tries the static cacheDir. On a miss it downloads the image,
 * resizes it to the requested size and may write it back as PNG. Nothing is read from or written
 * to disk unless cacheDir has been set beforehand.
 */
package ch.quaronex.qoqa.helpers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import ch.quaronex.qoqa.QoQAppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Set an url, but only load it one time and cache it automatically
 */
public class SetImageViewUrlWithCache extends AsyncTask<String, Integer, Bitmap> {
    /**
     * Only controls writing; a cache read is attempted whenever cacheDir is set.
     */
    boolean cacheInFile = false; // put img in cache dir ?
    protected ImageView bmImage;
    /**
     * x is the target width and y an optional target height. After a cache hit, both are replaced
     * by the stored bitmap's real size.
     */
    public Integer x, y;
    /**
     * Shared by all instances and used as the lock, so file reads and writes on it never
     * interleave.
     */
    public static File cacheDir;

    public SetImageViewUrlWithCache(ImageView bmImage, int x, boolean cacheInFile) {
        this.bmImage = bmImage;
        this.x = x;
        this.cacheInFile = cacheInFile;
    }

    public SetImageViewUrlWithCache(ImageView bmImage, int x) {
        this(bmImage, x, false);
    }

    public SetImageViewUrlWithCache(ImageView bmImage, int x, int y, boolean cacheInFile) {
        this(bmImage, x, cacheInFile);
        this.y = y;
        this.cacheInFile = cacheInFile;
    }
    public SetImageViewUrlWithCache(ImageView bmImage, int x, int y) {
        this(bmImage, x, y, false);
    }

    /**
     * Add bitmap in cache, will overwrite it
     * @param key    unique key
     * @param bitmap bitmap to store
     */
    private static void addBitmapToDiskCache(String key, Bitmap bitmap, boolean inFile) {
        SharedPreferences pref = null;
        if (QoQAppActivity.MainApp != null) {
            pref = PreferenceManager.getDefaultSharedPreferences((QoQAppActivity.MainApp));
        }
        // Writes only when requested, when an app context exists, when the "pref_use_cache_img"
        // preference is on (true if unset) and when a cache directory is set.
        if (inFile && pref != null && pref.getBoolean("pref_use_cache_img", true) && cacheDir != null) {
            synchronized (cacheDir) {
                File f = new File(cacheDir, key);
                try {
                    // FileOutputStream truncates an existing file, so an old entry is overwritten.
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {

                } catch (NullPointerException e) {

                }
            }
        }
    }

    /**
     * Get bitmap in cache, return null in case of error or if it not in cache
     * @param key unique key
     * @return Bitmap if exist in cache null in other case
     */
    private static Bitmap getBitmapFromDiskCache(String key) {
        Bitmap r = null;
        if (cacheDir != null) {
            synchronized (cacheDir) {
                File f = new File(cacheDir, key);
                if (f.exists()) {
                    r = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // Each hit stamps the file with the current time, recording its last use.
                    f.setLastModified(new Date().getTime());
                }
            }
        }
        return r;
    }


    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bmp = null;
        try {
            if (!urldisplay.startsWith("http://") && !urldisplay.startsWith("https://")) urldisplay = "http://" + urldisplay;
            String filename = "";
            try {
                // Encoding turns the whole URL into one file name with no path separators.
                filename = "img-" + URLEncoder.encode(urldisplay, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {

            }
            // With x=200 and y=100 the key is "200#x#100#y#img-…"; without y it is "200#x#img-…".
            // The same URL at different sizes gets separate entries.
            String nameInCache = (x) + "#x#" + (y != null ? y + "#y#" : ""/*we not add y if not set*/) + filename;
            Bitmap cache = getBitmapFromDiskCache(nameInCache);
            if (cache != null) {
                bmp = cache;
                this.x = bmp.getWidth();
                this.y = bmp.getHeight();
            } else {
                Bitmap bitDL = null;
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    bitDL = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    Log.e("", "", e);
                }
                if (bitDL == null) {
                    bmp = null;
                } else {
                    if (y != null) {
                        // Scales to height y, keeping the aspect ratio: 800x600 with y=300 gives
                        // 400x300. If that is wider than x (say 300), the center is cropped from
                        // left offset (400-300)/2=50.
                        bitDL = Bitmap.createScaledBitmap(bitDL, (int) (bitDL.getWidth() / ((float) bitDL.getHeight() / y)), y, true);
                        if (bitDL.getWidth() > x) {
                            bitDL = Bitmap.createBitmap(bitDL, (bitDL.getWidth() - x) / 2, 0, x, y);
                        }
                    } else {
                        // With no y and x not positive, the download keeps its original size.
                        if (x > 0) {
                            // Height follows the aspect ratio: 800x600 with x=200 gives
                            // 600/800*200=150.
                            y = (int) ((float) bitDL.getHeight() / bitDL.getWidth() * x);
                            bitDL = Bitmap.createScaledBitmap(bitDL, x, y, true);
                        }
                    }

                    // The resized bitmap is what gets cached, so a later hit needs no scaling.
                    addBitmapToDiskCache(nameInCache, bitDL, cacheInFile);

                    bmp = bitDL;
                }
            }
        } catch (OutOfMemoryError exc) {
            // A bitmap too large for memory yields no image instead of crashing the task.
            Log.e("", "OOM", exc);
            bmp = null;
        }
        return bmp;
    }

    protected void onPostExecute(Bitmap result) {
        // A null result leaves the ImageView's current image unchanged.
        if (result != null)
            bmImage.setImageBitmap(result);
    }
}
