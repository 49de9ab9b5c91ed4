/*
 * Loads the shop list. refreshShops hands the list URL to GetJSON with a callback that parses each
 * shop, appends three fixed shops the response may lack, sorts the list and stores it in
 * shopsCache. Later calls that pass a callback reuse that cache, and refreshAllDeals asks each
 * cached shop for a fresh deal. A JSON error resends the request until the failure count reaches
 * MAX_ECHEC, and then shows a dialog.
 */
package ch.quaronex.qoqa.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import ch.quaronex.qoqa.QoQAppActivity;
import ch.quaronex.qoqa.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Qoqa {

    public static final String version = "v1" ;
    public static final String shop = "www.qoqa.ch" ;

    /**
     * Read by both getApiURL and Shop.getLang, so changing it affects every URL built afterwards.
     */
    public static String lang = "fr";

    public interface QoqaRefreshingShopsCallback {
	public void qoqaRefreshingShopsCallback( ArrayList<Shop> list );
    }


    private static final int MAX_ECHEC = 3 ;
    /**
     * Counts JSON failures across all refreshShops calls on this instance.
     */
    private int echec = 0;
    private ArrayList<Shop> shopsCache ;

    /**
     * Passes acceptCache false, so each shop fetches again even when its deal is still current.
     * With no callback, the result only refills that shop's cache. Does nothing before the first
     * successful refreshShops.
     */
    public void refreshAllDeals() {
	if(shopsCache != null) {
	    for(Shop i : shopsCache) {
		i.getCurrentDeal(null,false);
	    }
	}
    }

    public void refreshShops( final QoqaRefreshingShopsCallback callback , final Activity activity ) {
	// The cache is used only when a callback is given; with a null callback a new request is sent
	// even if the cache is already filled.
	if(shopsCache != null && callback != null) {
	    callback.qoqaRefreshingShopsCallback(shopsCache); 
	}
	else {
	    new GetJSON().execute( new GetJSONParms( getApiURL().toString()+"shops/" , new ActionPostExecute() {

		@Override
		public void Action(String result) {

		    // A null result ends the call with no retry, no cache update and no callback.
		    if( result != null ) {
			try {
			    ArrayList<Shop> shops = new ArrayList<Shop>() ;
			    JSONObject jObject = new JSONObject(result) ;
			    JSONArray jShops = jObject.getJSONArray("data");
			    for (int i=0; i < jShops.length(); i++) {
				JSONObject oneObject = jShops.getJSONObject(i);
				// Pulling items from the array
				int id = oneObject.getInt("id");
				String name = oneObject.getString("name");
				String domain = oneObject.getString("domain");
				MediasData medias = new MediasData() ;
				medias.square_logo = oneObject.getJSONObject("medias").getString("square_logo");
				medias.header_logo = oneObject.getJSONObject("medias").getString("header_logo");
				medias.soldout_banner = oneObject.getJSONObject("medias").getString("soldout_banner");
				medias.soldout_variation = oneObject.getJSONObject("medias").getString("soldout_variation");
				ArrayList<String> langs = new ArrayList<String>();
				JSONArray jLangs = oneObject.getJSONArray("languages") ;
				for( int j = 0 ; j<jLangs.length(); j++) {
				    JSONObject jLang = jLangs.getJSONObject(j);
				    langs.add( jLang.getString("name") );
				}
				shops.add( new Shop(id, name,domain,medias,langs)) ;

			    }
			    
			    // Add QOOKING qu'il n'est pas dans la list dans l'API
			    boolean existe = false;
			    // The same check is repeated for each added shop. It is appended only if no parsed
			    // shop has that domain and the list is not empty, because all its logos except the
			    // header are copied from the first shop.
			    for(Shop i : shops) {
				if(i.domain.equals("www.qooking.ch"))
				    existe = true ;
			    }
			    if(!existe && shops.size() > 0) {
				MediasData media = new MediasData() ;
				media.soldout_banner = shops.get(0).medias.soldout_banner ;
				media.square_logo = shops.get(0).medias.square_logo ;
				media.soldout_variation = shops.get(0).medias.soldout_variation ;
				media.header_logo = "http://static.qoqa.com/frontend3/images/logos/logo_qooking_ch.png" ;
				ArrayList<String> langs = new ArrayList<String>();
				langs.add("fr");
				langs.add("de");
				shops.add( new Shop(10, "Qooking.ch", "www.qooking.ch", media , langs));
			    }

			    // Add QCHEF qu'il n'est pas dans la list dans l'API
			    existe = false;
			    for(Shop i : shops) {
				if(i.domain.equals("www.qchef.fr"))
				    existe = true ;
			    }
			    if(!existe && shops.size() > 0) {
				MediasData media = new MediasData() ;
				media.soldout_banner = shops.get(0).medias.soldout_banner ;
				media.square_logo = shops.get(0).medias.square_logo ;
				media.soldout_variation = shops.get(0).medias.soldout_variation ;
				media.header_logo = "http://static.qoqa.com/frontend3/images/logos/flat/qchef_fr.png" ;
				ArrayList<String> langs = new ArrayList<String>();
				langs.add("fr");
				shops.add( new Shop(11, "Qchef.fr", "www.qchef.fr", media , langs));
			    }

			    // Add QIDS qu'il n'est pas dans la list dans l'API
			    existe = false;
			    for(Shop i : shops) {
				if(i.domain.equals("www.qids.ch"))
				    existe = true ;
			    }
			    if(!existe && shops.size() > 0) {
				MediasData media = new MediasData() ;
				media.soldout_banner = shops.get(0).medias.soldout_banner ;
				media.square_logo = shops.get(0).medias.square_logo ;
				media.soldout_variation = shops.get(0).medias.soldout_variation ;
				media.header_logo = "https://static.qoqa.com/frontend3/images/logos/flat/qids_ch.png" ;
				ArrayList<String> langs = new ArrayList<String>();
				langs.add("fr");
				shops.add( new Shop(9, "Qids.ch", "www.qids.ch", media , langs));
			    }
			    
			    // Sorts with Shop.compareTo, first by the last label of the domain and then by id,
			    // so the added shops land among the others according to their domain ending.
			    Collections.sort(shops);

			    shopsCache = shops ;
			    if(callback != null )
				callback.qoqaRefreshingShopsCallback(shops); 
			} catch (JSONException e) {
			    // The first and second failures resend the request; the third, when echec reaches
			    // 3, shows the dialog instead.
			    echec++ ;
			    if(echec < MAX_ECHEC)
				refreshShops(callback,activity);
			    else {
				// Without an activity the failure stays silent and the callback is never called.
				if(activity != null) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				    builder.setMessage(QoQAppActivity.MainApp.getString(R.string.msg_dialog_problem_network))
				    .setCancelable(false)
				    .setPositiveButton("www.qoqa.ch", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					    String url = "http://www.qoqa.ch" ;
					    Intent i = new Intent(Intent.ACTION_VIEW);
					    i.setData(Uri.parse(url));
					    QoQAppActivity.MainApp.startActivity(i);
					}
					//****************************** I18N ICI ********************************/
				    }).setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					    QoQAppActivity.MainApp.finish();
					}
				    });
				    // A BadTokenException, raised when the activity's window is no longer valid,
				    // is ignored so that showing the dialog cannot crash the app.
				    try{
					AlertDialog alert = builder.create();
					alert.show();
				    }catch(WindowManager.BadTokenException e1){}
				} 
			    }
			}
		    }
		} 
	    }) );

	}
    }

    /**
     * Built from the static host, the API version and the current lang; a MalformedURLException
     * leaves the result null.
     */
    public URL getApiURL() {
	URL url = null ;
	try{
	    url = new URL("http://"+Qoqa.shop+"/api/"+version+"/"+lang+"/") ;
	} catch (MalformedURLException e) { }
	return url ;
    }
}
