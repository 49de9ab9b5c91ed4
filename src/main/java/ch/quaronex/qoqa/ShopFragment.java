/*
 * Shows one shop's current deal as a scrollable page. When the view is created, it clears old
 * content, shows the loading state and asks the Shop for its current deal, which comes back
 * through actionCurrentDealReady. That callback fills in prices, the countdown, highlights,
 * buttons, images and a stock animation, then fades the content in. A double tap, or the countdown
 * reaching zero, asks for the deal again. The shop travels in the fragment arguments, the host
 * activity is kept from onAttach, and the views are bound in onCreateView, so the callback relies
 * on all three being set.
 */
package ch.quaronex.qoqa;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import ch.quaronex.qoqa.api.Deal;
import ch.quaronex.qoqa.api.Shop;
import ch.quaronex.qoqa.helpers.ObservableScrollView;
import ch.quaronex.qoqa.helpers.SetImageViewUrlWithCache;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing Shop.CurrentDealReady lets refresh pass this fragment to the Shop, which reports
 * the result to actionCurrentDealReady.
 */
public class ShopFragment extends Fragment implements Shop.CurrentDealReady{
    public static final String BUNDLE_SHOP = "SHOP";

    /**
     * Set in onAttach, and used for the application, notifications, preferences, strings and
     * inflation. The code reads it without null checks, so those paths expect the fragment to be
     * attached.
     */
    public Activity context;
    @InjectView(R.id.productImage) ImageView mProductImage;
    @InjectView(R.id.productImageBack) ImageView mProductImageBack;
    @InjectView(R.id.stockRestant) ProgressBar mStockRestant;
    @InjectView(R.id.textStockRestant) TextView mTextStockRestant;
    @InjectView(R.id.tempsRestant) TextView mTempsRestant;
    @InjectView(R.id.scrollviewshop) ObservableScrollView mScrollView;
    @InjectView(R.id.layoutProductImage) RelativeLayout mLayoutImageProduct;
    /**
     * Read back from the arguments in onCreate. While it is null, refresh does nothing and
     * showShop skips tracking and the notification cancel.
     */
    private Shop mShop = null;

    /**
     * Tracks whether the loading state is shown. It starts false, so the first
     * setProgressVisible(true) from showShop takes effect.
     */
    private boolean mVisible = false;

    /**
     * Inflated once and kept; onCreateView hands this same view back on later calls.
     */
    private View mainView;
    private GestureDetector mDetector;
    private AdView adView;
    /**
     * At most one countdown runs: a new deal cancels the old one, and onDestroy cancels the last
     * one so its onFinish cannot call refresh afterwards.
     */
    private CountDownTimer mCountDown;

    /**
     * The shop goes into the arguments Bundle as a Parcelable, so onCreate can read it back even
     * when the framework re-creates the fragment from its saved state.
     */
    public static ShopFragment newInstance(Shop shop) {
        ShopFragment fragment = new ShopFragment();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_SHOP,shop);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, and the state comes
     * back from the arguments, not from constructor parameters.
     */
    public ShopFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance; without arguments, getArguments() returns
        // null and this line throws.
        mShop = getArguments().getParcelable(BUNDLE_SHOP);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A second call returns the view already built, so ButterKnife binding, the listeners and
        // showShop run only once per fragment instance.
        if (mainView != null) {
            return mainView;
        } else {
            mainView = inflater.inflate(R.layout.activity_shop_viewer, container, false);
        }

        ButterKnife.inject(this, mainView);

        mDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                refresh();
                return true;
            }
        });

        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // The gesture detector only watches the touches for a double tap. Returning false
                // leaves scrolling to the scroll view as usual.
                mDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        mScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Parallax: the image block's top follows half the scroll offset. For example, y =
                // 300 puts its top at 150, so the image moves at half the content's speed.
                mLayoutImageProduct.setTop(y / 2);
            }
        });

        showShop();

        return mainView;
    }

    /**
     * Loads a banner tagged with the shop URL as content and with the given keywords. It runs on
     * every deal that has a product, so a refresh loads the banner again.
     */
    protected void initAd(final String[] keywords) {

        try{
            adView = (AdView) mainView.findViewById(R.id.adView);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .setContentUrl(mShop.getURL());

            for(String keyword : keywords )
                adRequestBuilder.addKeyword(keyword);

            final AdRequest adRequest = adRequestBuilder.build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Once an ad has loaded, the scroll view gets bottom padding equal to the
                    // banner's height, giving its content that much room at the end.
                    mScrollView.setPadding(0,0,0, adView.getHeight());
                }
            });

            adView.loadAd(adRequest);
        }
        catch (OutOfMemoryError | NoClassDefFoundError err)
        {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is set only once initAd has run, so before the first deal arrives there is
        // nothing to resume. The same holds for pause and destroy.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        if (mCountDown != null) {
            mCountDown.cancel();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for use after attach. showShop runs from onCreateView, which comes after onAttach,
        // so context is set by then.
        context = activity;
    }

    private synchronized void showShop()
    {
        if (mShop != null) {
            // Screen tracking happens only when the application object is QoQAppApplication;
            // otherwise it is skipped without error.
            Application application = context.getApplication();
            if (application instanceof QoQAppApplication) {
                QoQAppApplication qoQAppApplication = (QoQAppApplication) application;
                qoQAppApplication.trackScreen("Shop: " + mShop.name);
            }

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening the shop's page removes any notification posted under the shop's id.
            mNotificationManager.cancel(mShop.id);
        }

        // Clears the previous deal's images and sold-out banner before loading, so stale content
        // is not seen while the request runs.
        mProductImage.setImageDrawable(null);
        mProductImageBack.setImageDrawable(null);
        mainView.findViewById(R.id.imgStockOut).setVisibility(View.INVISIBLE);

        setProgressVisible(true);
        mainView.setVisibility(View.VISIBLE);

        refresh();
    }

    public void refresh() {


        // With no shop, nothing is requested and the loading state is left as it is.
        if (mShop != null) {
            Log.i("refresh", "refresh" );
            setProgressVisible(true);
            // The answer arrives later in actionCurrentDealReady, which ends the loading state
            // once it has a product to show.
            mShop.getCurrentDeal(this, true);
        }

    }

    private synchronized void setProgressVisible(boolean value) {

        // Only a change of state does anything, so repeated calls with the same value neither
        // reset alphas nor restart animations.
        if (mVisible != value ) {
            Log.i("setProgressVisible", "setProgressVisible("+value+")");


            final View vLoading = mainView.findViewById(R.id.progressBarShop);
            final View vContent = mainView.findViewById(R.id.productInfos);

            if (value) {
                // Showing the loading state is instant: the loader is set fully opaque and the
                // product info fully transparent.
                vLoading.setAlpha(1f);
                vContent.setAlpha(0f);
            } else {

                // Hiding it is gradual: the content fades in while the loader fades out, both over
                // one second. Passing null clears any listener left on these views' animators.
                vContent.animate()
                        .alpha(1f)
                    .setDuration(1000)
                    .setListener(null);

                vLoading.animate()
                        .alpha(0f)
                        .setDuration(1000)
                        .setListener(null);
            }

            mVisible = value;
        }
    }

    @Override
    public synchronized void actionCurrentDealReady(final Shop returnShop, final Deal deal) {

        Log.i("actionCurrentDealReady", "actionCurrentDealReady("+deal+")");

        // A missing deal gets a toast through the main activity and leaves the page in its loading
        // state.
        if (deal == null) {
            QoQAppActivity.MainApp.ToastThis(context.getResources().getString(R.string.noOffer));
            return;
        }

        // A detached fragment has no usable views or resources, so the result is dropped here.
        if (isDetached())
            return;

        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);

        if(mPref != null)
            mPref.edit().putInt("LAST_DEAL_ID_" + returnShop.id, deal.id).apply();

        final Deal.Offer offer;
        // Only the first offer of a deal is shown. An empty list leaves offer null, which leads to
        // the no-offer toast further down.
        if(deal.offers.size() > 0)
            offer = deal.offers.get(0);
        else
            offer = null;

        // The image sizes below all derive from this width, so it must come from a laid-out view.
        final int screenWidth = mainView.getWidth();

        if (screenWidth == 0) {
            // layout not measured yet: retry shortly on the UI thread
            final Timer t = new Timer();
            // The one-shot timer cancels itself after its single run, which ends its background
            // thread. The retry then calls this method again on the UI thread, with the same shop
            // and deal.
            t.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               t.cancel();
                               try{
                                   getActivity().runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           actionCurrentDealReady(returnShop, deal);
                                       }
                                   });
                               } catch (NullPointerException ignored) { }
                           }
                       }
                    , 200);
            return;
        }

        try{
            setProgressVisible(true);
            // The bar starts full here, because the stock animation further down runs from 100
            // down to the offer's stock.
            mStockRestant.setProgress(100);
            mTextStockRestant.setText("");

            // The shop's header logo loads at half the view's width. It fades in over 300 ms only
            // when a bitmap arrives; on a null result, nothing is shown.
            new SetImageViewUrlWithCache((ImageView) mainView.findViewById(R.id.headerShopImage), screenWidth / 2, true) {
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        super.onPostExecute(result);
                        // fade in animation
                        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(this.bmImage, "alpha", 0f, 1f);
                        AnimatorSet fadeIn = new AnimatorSet();
                        fadeIn.setDuration(300);
                        fadeIn.play(animAlpha);
                        fadeIn.start();
                    }
                }
            }.execute(mShop.medias.header_logo);

            if (offer != null)
            {
                Deal.Offer.Product product = null;
                if(offer.products.size()>0) {
                    product = offer.products.get(0);
                }

                if (product != null)
                {
                    // Ad keywords are the words of the product name. For example, "Red Wool Scarf"
                    // gives three keywords.
                    initAd(product.name.split(" "));
                }

                if (product != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "["+mShop.name+"] "+ product.brand + " - " + product.name);
                    sendIntent.putExtra(Intent.EXTRA_TEXT,    mShop.getURL()+"offer/"+deal.id);
                    sendIntent.setType("text/plain");

                    ((TextView) mainView.findViewById(R.id.brandAndName)).setText(product.brand);
                    ((TextView) mainView.findViewById(R.id.modelProduct)).setText(product.name);

                    // Prices are whole numbers divided by 100, with an apostrophe as the thousands
                    // separator. For example, 129900 formats as "1'299.00", which becomes
                    // "1'299.-".
                    DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
                    otherSymbols.setGroupingSeparator('\'');
                    DecimalFormat myFormatter = new DecimalFormat("#,###,###,##0.00", otherSymbols);
                    String output = myFormatter.format((float) offer.unit_price/100.0);
                    if (output.endsWith(".00"))
                        output = output.replace(".00",".-");
                    ((TextView) mainView.findViewById(R.id.price)).setText(output + " " + offer.currency);

                    // A regular price of 0 means there is none, so the comparison price, its label
                    // and the line view are hidden instead of showing a zero.
                    if(offer.regular_price != 0) {
                        output = myFormatter.format((float) offer.regular_price / 100.0);
                        if (output.endsWith(".00"))
                            output = output.replace(".00", ".-");
                        ((TextView) mainView.findViewById(R.id.priceConseille)).setText(output + " " + offer.currency);
                        mainView.findViewById(R.id.lineView).setVisibility(View.VISIBLE);

                        mainView.findViewById(R.id.priceConseilleText).setVisibility(View.VISIBLE);
                        mainView.findViewById(R.id.priceConseille).setVisibility(View.VISIBLE);
                    } else {
                        mainView.findViewById(R.id.lineView).setVisibility(View.GONE);
                        mainView.findViewById(R.id.priceConseilleText).setVisibility(View.GONE);
                        mainView.findViewById(R.id.priceConseille).setVisibility(View.GONE);
                    }


                    Log.i("CountDownTimer", "go!");
                    // Counts down to the end of the deal and updates every second as HH:MM:SS.
                    // When it finishes, it fetches the next deal. For example, 3725000 ms gives
                    // 3725 s, which shows as "01:02:05". It replaces the countdown of a deal shown
                    // before.
                    if (mCountDown != null) mCountDown.cancel();
                    mCountDown = new CountDownTimer(deal.getRemainingTime(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long secondes = (millisUntilFinished / 1000);
                            int heuresRestantes = (int) (secondes / 3600);
                            long secondesRestantes = secondes - (heuresRestantes * 3600);
                            int minutesRestantes = (int) (secondesRestantes / 60);
                            secondesRestantes = secondesRestantes - (minutesRestantes * 60);

                            mTempsRestant.setText(
                                    (heuresRestantes < 10 ? "0" : "") + String.valueOf(heuresRestantes)
                                            + ":" + (minutesRestantes < 10 ? "0" : "") + String.valueOf(minutesRestantes)
                                            + ":" + (secondesRestantes < 10 ? "0" : "") + String.valueOf(secondesRestantes)
                            );
                        }

                        @Override
                        public void onFinish() {
                            refresh();
                        }
                    }.start();

                    // The shipping cost comes from the first shipper rate. A positive value shows
                    // as "+" plus the amount, the currency and the port text; zero shows the
                    // free-shipping text; no rates hide the field but keep its space.
                    if (deal.shipper_rate_prices.size() > 0) {

                        mainView.findViewById(R.id.pricePort).setVisibility(View.VISIBLE);
                        output = myFormatter.format((float) deal.shipper_rate_prices.get(0)/100.0);
                        if (output.endsWith(".00"))
                            output = output.replace(".00", ".-");
                        ((TextView) mainView.findViewById(R.id.pricePort)).setText(deal.shipper_rate_prices.size() > 0 && deal.shipper_rate_prices.get(0) > 0 ? "+" + output + " " + offer.currency + " " + getString(R.string.port) : getString(R.string.portOffert));
                    } else {
                        mainView.findViewById(R.id.pricePort).setVisibility(View.INVISIBLE);
                    }

                    // One highlight row is made per line of the trimmed text. The list is emptied
                    // first, so a refresh replaces the previous rows instead of adding to them.
                    String[] highs = product.highlights.trim().split("\n");

                    ((LinearLayout) mainView.findViewById(R.id.layout_highlights)).removeAllViews();
                    LinearLayout list = (LinearLayout) mainView.findViewById(R.id.layout_highlights);

                    for (String text : highs) {
                        // Rows are inflated through the application context's inflater. If that
                        // context is null, no rows are added.
                        if (context.getApplicationContext() != null) {
                            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View itemLayout = inflater.inflate(R.layout.list_high_item, list, false);
                            if (itemLayout != null) {
                                TextView myTextView = (TextView) itemLayout.findViewById(R.id.text_item_high);
                                myTextView.setText(text);
                                list.addView(itemLayout);
                            }
                        }
                    }

                    ((Button) mainView.findViewById(R.id.buttonAcheter)).setText(offer.buyPhrases.get(0));
                    // Both buttons open the shop's pages in a browser: the order URL here, and the
                    // shop URL for the site button.
                    mainView.findViewById(R.id.buttonAcheter).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mShop.getUrlOrder()));
                            startActivity(browserIntent);
                        }
                    });

                    ((Button) mainView.findViewById(R.id.buttonSite)).setText(getResources().getText(R.string.textSite) + " " + mShop.name);
                    mainView.findViewById(R.id.buttonSite).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mShop.getURL()));
                            startActivity(browserIntent);
                        }
                    });

                    // The image height keeps a 768:350 ratio to the width. For example, 1080 px
                    // gives 1080 / 768 × 350 ≈ 492 px. The same height is passed to the image task
                    // below.
                    mProductImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth / 768. * 350.)));
                    // The content fades in at this point, before the images and the stock
                    // animation have finished.
                    setProgressVisible(false);

                    // The bar animates over one second from 100 down to offer.stock, and the label
                    // shows each animated value followed by "%". For example, stock 40 ends at
                    // "40% " and the remaining-stock text.
                    ObjectAnimator animation = ObjectAnimator.ofInt(mStockRestant, "progress", 100, offer.stock); // see this max value coming back here, we animale towards that value
                    animation.setDuration(1000);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            mTextStockRestant.setText(animation.getAnimatedValue() + "% " + context.getString(R.string.restant));
                        }
                    });
                    animation.start();

                    if (offer.images.size() > 0) {
                        // The product image loads first. Its completion then decides the optional
                        // background image (at half size) and the sold-out state.
                        SetImageViewUrlWithCache productImageTask = new SetImageViewUrlWithCache(mProductImage, screenWidth, (int) (screenWidth / 768. * 350.), true) {
                            protected void onPostExecute(Bitmap result) {
                                super.onPostExecute(result);
                                // The background image loads only when the "pref_load_background"
                                // setting is on (on by default) and the offer has a background
                                // image.
                                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_load_background", true) && offer.background.size() > 0) {
                                    new SetImageViewUrlWithCache(mProductImageBack, screenWidth / 2, (int) (screenWidth / 768. * 350.) / 2, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offer.background.get(0));
                                }
                                // A sold-out offer shows the shop's sold-out banner at full width
                                // and disables the buy button. Otherwise the banner is hidden and
                                // the button enabled, which undoes a sold-out state left from an
                                // earlier deal.
                                if(offer.isSoldOut()){
                                    mainView.findViewById(R.id.imgStockOut).setVisibility(View.VISIBLE);
                                    new SetImageViewUrlWithCache((ImageView) mainView.findViewById(R.id.imgStockOut), screenWidth, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mShop.medias.soldout_banner);
                                    mainView.findViewById(R.id.buttonAcheter).setEnabled(false);
                                } else  {
                                    mainView.findViewById(R.id.imgStockOut).setVisibility(View.INVISIBLE);
                                    mainView.findViewById(R.id.buttonAcheter).setEnabled(true);
                                }
                            }
                        };

                        // The width is appended to the image URL as "&w=" plus the pixel width.
                        // For example, 1080 gives "…&w=1080".
                        productImageTask.execute(offer.images.get(0) + "&w=" + screenWidth);
                    }
                    else if (deal.images.size() > 0) {
                        SetImageViewUrlWithCache productImageTask = new SetImageViewUrlWithCache(mProductImage, screenWidth, true);
                        productImageTask.execute(deal.images.get(0) + "&w=" + screenWidth);
                    }
                }
                else
                {
                    // An offer without products only gets the no-offer toast, over the page.
                    setProgressVisible(false);
                    ToastThis(getResources().getString(R.string.noOffer));
                }
            }
            else {
                // A deal with no offers ends the loading state and shows the no-offer toast.
                setProgressVisible(false);
                ToastThis(getResources().getString(R.string.noOffer));
            }
        }
        catch (IllegalStateException e) {
            // getResources and getString throw IllegalStateException when the fragment is no
            // longer attached; in that case the update stops and only a warning is logged.
            Log.w("Fragment détaché","Le fragment a été détaché pendant l'opération...");
        }
    }

    public void ToastThis(String texte)
    {
        // No toast is shown when the fragment has no activity or the application context is
        // missing.
        if(this.getActivity() != null)
            if(this.getActivity().getApplicationContext() != null)
                Toast.makeText(this.getActivity().getApplicationContext(), texte, Toast.LENGTH_LONG).show();
    }


}
