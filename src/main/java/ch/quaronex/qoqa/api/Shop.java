/*
 * Describes one shop and fetches its current deal. getCurrentDeal either serves a cached,
 * unexpired Deal or queues the callback and starts at most one background POST at a time. When
 * that POST ends, onPostExecute stores the result and answers every queued callback under the same
 * lock. Shops also travel in a Parcel and sort by domain ending, then by id.
 */
package ch.quaronex.qoqa.api;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop implements Parcelable , Comparable {
	public final int id ;
	public String domain ;
	public String name ;
	public final ArrayList<String> languages ;
	public final MediasData medias ;
	
	/**
	 * Guards refreshing, cachedDeal and waitingsForDeal, which both getCurrentDeal and
	 * onPostExecute change.
	 */
	private final Object lock = new Object() ; 
	private Boolean refreshing = false ;
	private Deal cachedDeal ;

	private List<CurrentDealReady> waitingsForDeal = new LinkedList<Shop.CurrentDealReady>() ;
	
	
	 public Shop(int id,String name,String domain,MediasData medias,ArrayList<String> languages){
		 this.languages = languages ;
		 this.id = id ;
		 this.name = name;
		 this.domain = domain ;
		 this.medias = medias ;
	 }
	
	// Parcelisation
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { 
		// The Parcel constructor reads in this same order: id, name and domain, medias, the
		// language count, then the languages. The count lets the reader size its array to match.
		dest.writeInt(id);
		dest.writeStringArray(new String[] { name , domain });
		dest.writeParcelable(medias, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(languages.size()) ;
		dest.writeStringArray(this.languages.toArray(new String[languages.size()]));
	}
	
	private Shop( Parcel in ){
		id = in.readInt() ;
		String[] strings = new String[2];
		in.readStringArray(strings);
		name = strings[0] ;
		domain = strings[1] ;
		medias = in.readParcelable(MediasData.class.getClassLoader());
		String[] l = new String[in.readInt()] ;
		in.readStringArray(l);
		languages = new ArrayList<String>() ;
		Collections.addAll(languages, l) ;
	}
	
	public static final Parcelable.Creator<Shop> CREATOR = new Parcelable.Creator<Shop>() {
		public Shop createFromParcel(Parcel in) {
			return new Shop(in);
		}
		public Shop[] newArray(int size) { return new Shop[size]; }
	};
	
	// Interface sur le deal courant caché de la boutique
	public interface CurrentDealReady {
		public void actionCurrentDealReady( Shop shop , Deal deal );
	}
	
	// toString
	public String toString(){
		return name+" ("+id+":"+domain+")";
	}
	
	// Raccourcis
	public String getURL() { return "http://"+domain+"/"+getLang()+"/" ; }
	public String getUrlOrder() { return getURL()+"order/" ; }

	
	// Getter du Deal (si un deal en cache est trouvé, sera renvoyé)
	public void getCurrentDeal(CurrentDealReady callback,boolean acceptCache) {
		synchronized ( lock ) {
			// On a hit the callback runs at once on the caller's thread, while the lock is still
			// held.
			if(acceptCache && cachedDeal != null && !cachedDeal.isExpired()) { // Cache hit
				if(callback != null) callback.actionCurrentDealReady(this,cachedDeal) ;
			} else { // Cache miss
				// Every caller during one fetch is queued and answered by that same fetch, and a
				// null callback still starts a fetch. For example, two calls made while a fetch
				// runs both receive the same Deal.
				if(callback != null ) waitingsForDeal.add(callback);
				if(!refreshing) {
					refreshing = true;
					refreshCurrentDeal();
				}
			}
		}
	}
	
	private void refreshCurrentDeal() {
		new AsyncTask<String, Integer, Deal>(){
			@Override
			protected Deal doInBackground(String... url) {
				// Stays empty when the request fails, which makes the JSONObject constructor below
				// throw, so the task returns null.
				String jsonString = "" ;
				DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
				Log.i("URL DEAL","http://"+domain+"/api/"+Qoqa.version+"/"+getLang()+"/offer");
				HttpPost httppost = new HttpPost("http://"+domain+"/api/"+Qoqa.version+"/"+getLang()+"/offer");
				
				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				try {
				    HttpResponse response = httpclient.execute(httppost);           
				    HttpEntity entity = response.getEntity();

				    inputStream = entity.getContent();
				    // json is UTF-8 by default
				    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				    StringBuilder sb = new StringBuilder();

				    String line = null;
				    while ((line = reader.readLine()) != null)
				    {
				        // Line ends are added back because readLine drops them.
				        sb.append(line + "\n");
				    }
				    jsonString = sb.toString();
				}
				catch (ClientProtocolException e) {
				    e.printStackTrace();
				}
				catch (IOException e) {
				    e.printStackTrace();
				}
				httpclient.getConnectionManager().shutdown();


				Deal res = null ;
				try {
					// A Deal is returned even if its own parsing stopped partway, since Deal logs
					// its errors instead of throwing.
					res = new Deal(new JSONObject(jsonString)) ;
				} catch (JSONException e) {
					Log.e("JSON-Shop deal","",e);
				}
			    
				return res ;
			}
			
			@Override
			protected void onPostExecute(Deal result){
				// A null result is cached too. It counts as a miss, so the next getCurrentDeal
				// starts another fetch.
				synchronized ( lock ) {
					// ajout en cache
					cachedDeal = result ;
					// execute toutes les actions aux prés de l'objet
					List<CurrentDealReady> copy = new LinkedList<Shop.CurrentDealReady>();
					copy.addAll(waitingsForDeal);
					// vide la liste et autorise à executer d'autre tache
					waitingsForDeal.clear();
					refreshing = false ;
					for(CurrentDealReady i : copy) {
						i.actionCurrentDealReady(Shop.this, result );
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Returns Qoqa.lang if the shop offers it, else the shop's first language, else "fr". For
	 * example, languages [fr, de] with lang "it" gives "fr".
	 */
	public String getLang() {
		for( String i : languages ) {
			if(i.equals(Qoqa.lang))
				return i ;
		} 
		return languages.size() > 0 ? languages.get(0) : "fr" ;
	}

	@Override
	public int compareTo(Object o) {
		// A null or non-Shop argument sorts this shop after it.
		int res = 1;
		if( o != null && o instanceof Shop ) {
			Shop s2 = (Shop) o ;
			// Shops are ordered by TLD string, so "ch" comes before "fr", and then by ascending id
			// within the same TLD.
			if(!getTLD().equals(s2.getTLD()))
				res = getTLD().compareTo(s2.getTLD());
			else
				res = this.id - s2.id ;
		}
		return res ;
	}
	
	public String getTLD() {
		// Returns the text after the last dot, or the whole domain if it has no dot.
		String[] domainNameParts = domain.split("\\.");
		return domainNameParts[domainNameParts.length - 1];
	}
}
