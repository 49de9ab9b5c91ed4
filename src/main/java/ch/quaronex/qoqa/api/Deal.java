/*
 * Turns one offer response into plain objects: the constructor reads the "data" member, fills the
 * deal's fields, then builds one Offer per entry of "offers", and each Offer builds its Products.
 * Parse errors are logged instead of thrown, so an object can come back with only the fields read
 * before the failing key.
 */
package ch.quaronex.qoqa.api;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") public class Deal {
	public int id ;
	public String title ;
	public String content ;
	public Date start_at ;
	public Date stop_at ;
	/**
	 * Read from the response, but getRemainingTime does not use it and recomputes from stop_at
	 * instead.
	 */
	private int remaining_time ;
	public String currency ;
	public int comments_count ;
	public List<Integer> shipper_rate_prices = new ArrayList<Integer>() ;
	public List<Offer> offers = new ArrayList<Offer>() ;
	public List<String> images = new ArrayList<String>() ;

	/**
	 * Gives the milliseconds between stop_at and now, which turn negative once the deal has ended;
	 * for example, a stop_at 90 seconds ahead gives 90000.
	 */
	public int getRemainingTime(){
		return (int) (stop_at.getTime()-new Date().getTime());
	}
	
	/**
	 * A null stop_at counts as expired. It is left null when the constructor failed before parsing
	 * it, so Shop's cache treats such a deal as stale.
	 */
	public boolean isExpired() {
	    if(stop_at == null) {
		return true ;
	    } else {
		return stop_at.before(new Date());
	    }
	}
	
	public Deal(JSONObject jObject) {
		try {
			jObject = jObject.getJSONObject("data") ;
			// remove both takes the offers array out of the data object and returns it for the
			// loop below.
			JSONArray jOffers = (JSONArray) jObject.remove("offers") ;
			id = jObject.getInt("id") ;
			title = jObject.getString("title") ;
			content = jObject.getString("content") ;
			// No time zone is set on the format, so the date is read in the device's default zone.
			start_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jObject.getString("start_at")) ;
			stop_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jObject.getString("stop_at")) ;
			remaining_time = jObject.getInt("remaining_time") ;
			currency = jObject.getString("currency") ;
			comments_count = jObject.getInt("comments_count") ;
			offers.clear();
			for(int i=0;i<jOffers.length();i++) {
				JSONObject jOffer = jOffers.getJSONObject(i);
				offers.add(new Offer(jOffer));
			}
			JSONArray jShipperRates = jObject.getJSONObject("shipper_rates").getJSONArray("shipper_rate_prices");
			shipper_rate_prices.clear();
			for(int i=0;i<jShipperRates.length();i++) {
				shipper_rate_prices.add(jShipperRates.getJSONObject(i).getInt("price")) ;
			}
			// Images come from the optional "post" member; without it the list stays empty.
			if (jObject.has("post")) {
				JSONArray jImages = jObject.getJSONObject("post").getJSONArray("images");
				images.clear();
				for(int i=0;i<jImages.length();i++) {
					images.add(jImages.getJSONObject(i).getString("various_width"));
				}
			}
		} catch (JSONException e) {
			// Parsing stops at the failing key, fields not yet reached keep their defaults, and no
			// exception reaches the caller.
			Log.e("JSON_EXCEPTION","", e) ;
		} catch (ParseException e) {
			Log.e("PARSE_EXCEPTION", "", e) ;
		}
	}
	
	public class Offer {
		public int id ;
		public int stock ;
		public String currency ;
		public float vat ;
		public String status ;
		public int unit_price ;
		public int regular_price ;
		public String regular_price_type ;
		public int lot_size ;
		public Date delivery_at ;
		public List<String> images = new ArrayList<String>() ;
		public List<String> background = new ArrayList<String>() ;
		public int installment_price ;
		public int max_sellable ;
		public List<Product> products = new ArrayList<Deal.Offer.Product>() ;
		public List<String> buyPhrases = new ArrayList<String>() ;
		
		
		/**
		 * Reads one entry of the offers array. A JSON error stops at the failing key and leaves
		 * the rest of the offer at its defaults.
		 */
		public Offer(JSONObject jOffer) {
			try {
				id = jOffer.getInt("id");
				stock = jOffer.getInt("stock");
				currency = jOffer.getString("currency");
				vat = (float) jOffer.getDouble("vat");
				status = jOffer.getString("status");
				unit_price = jOffer.getInt("unit_price");
				regular_price = jOffer.getInt("regular_price");
				regular_price_type = jOffer.getString("regular_price_type");
				lot_size = jOffer.getInt("lot_size");
				// An unparsable delivery date leaves delivery_at null but lets the rest of the
				// offer parse; a missing key still goes to the outer handler.
				try {
					delivery_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jOffer.getString("delivery_at"));
				} catch (ParseException e) {
					 delivery_at = null ;
				}
				JSONArray jImages = jOffer.getJSONArray("images");
				for(int i=0;i<jImages.length();i++) {
					images.add(jImages.getJSONObject(i).getJSONObject("offer").getString("various_width"));
					// background only gets entries for images that have one, so its indexes need
					// not line up with those of images.
					if(jImages.getJSONObject(i).has("background")){
						background.add(jImages.getJSONObject(i).getJSONObject("background").getString("o"));
					}
				}
				JSONArray jProducts = jOffer.getJSONArray("products");
				for(int i=0;i<jProducts.length();i++) {
					products.add(new Product(jProducts.getJSONObject(i)));
				}
				// Only the "text" of the single buyphrase object is kept, so buyPhrases holds at
				// most one entry.
				JSONObject jBuyPhrases = jOffer.getJSONObject("buyphrase");
				buyPhrases.add(jBuyPhrases.getString("text"));
			} catch (JSONException e) {
				Log.e("","JSON error!", e);
			}
		}
		
		public boolean isSoldOut(){
			return status.equals("soldout") ;
		}
		
		public class Product {
			public int id ;
			public String name ;
			public String brand ;
			public String description ;
			public String highlights ; 
			
			/**
			 * Reads the text fields in order; a JSON error stops at the failing key and is printed
			 * instead of thrown.
			 */
			public Product(JSONObject jProduct) {
				try {
					brand = jProduct.getString("brand");
					name = jProduct.getString("name");
					description = jProduct.getString("description");
					highlights = jProduct.getString("highlights");
				} catch (JSONException e) {
					e.printStackTrace() ;
				}
			}
			
		}
	}
}
