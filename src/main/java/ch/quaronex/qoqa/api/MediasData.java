/*
 * Holds four logo and banner strings for a shop so that Android can pass them in a Parcel.
 */
package ch.quaronex.qoqa.api;

import android.os.Parcel;
import android.os.Parcelable;

public class MediasData implements Parcelable {
	public String square_logo ;
	public String header_logo ;
	public String soldout_banner ;
	public String soldout_variation ;
	public MediasData() {}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The strings are written as one array in a fixed order, and the Parcel constructor reads
		// the same four slots back, so the two must change together.
		String[] buff = { square_logo , header_logo , soldout_banner , soldout_variation } ;
		dest.writeStringArray(buff);
	}
	
	private MediasData( Parcel in ){
		String[] buff = new String[4] ;
		in.readStringArray(buff);
		square_logo = buff[0] ;
		header_logo = buff[1] ;
		soldout_banner = buff[2] ;
		soldout_variation = buff[3] ;
	}
	
	public static final Parcelable.Creator<MediasData> CREATOR = new Parcelable.Creator<MediasData>() {
		public MediasData createFromParcel(Parcel in) {
			return new MediasData(in);
		}
		public MediasData[] newArray(int size) { return new MediasData[size]; }
	};

}
