/*
 * Holds a geographic point with altitude and accuracy. It can be copied from an Android Location,
 * saved to and restored from a Bundle under numbered keys, and read from or inserted into a
 * content provider table. The column-name constants double as Bundle key prefixes. It serves as
 * its own Positionable, and it formats itself either as raw numbers or with hemisphere letters.
 */
package iridium.flares.two;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

public class Position implements Positionable, BaseColumns {
	// ****************************************
	// ** Contant declaration for Content Provider
    public static final String AUTHORITY = "iridium.flare.pro.IridiumFlares";
    public static final String TABLE_NAME = "positions";
    public static final String DEFAULT_SORT_ORDER = "_id";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.position";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.position";

    /**
     * The same strings prefix the Bundle keys, for example "latitude3" for instance number 3.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ALTITUDE = "altitude";
    public static final String ACCURACY = "accuracy";
    // end
    // ****************************************
	
	double latitude;
	double longitude;
	double altitude;
	double accuracy;
	
	/**
	 * All four fields stay 0.0.
	 */
	public Position() {
		super();
	}
	
	public Position(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Position(double latitude, double longitude, double altitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public Position(double latitude, double longitude, double altitude,
			double accuracy) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
	}

	public Position(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		accuracy = location.getAccuracy();
	}

	// the keys carry the given suffix; the next free suffix is returned
	public int onRestoreInstanceState(Bundle savedInstanceState, int instanceNumber) {
		// Use the same instanceNumber as the matching save. A missing key reads as 0.0, Bundle's
		// default for getDouble.
		latitude = savedInstanceState.getDouble(LATITUDE + instanceNumber);
		longitude = savedInstanceState.getDouble(LONGITUDE + instanceNumber);
		altitude = savedInstanceState.getDouble(ALTITUDE + instanceNumber);
		accuracy = savedInstanceState.getDouble(ACCURACY + instanceNumber);
		return instanceNumber + 1;
	}

	/**
	 * Returns instanceNumber + 1 so several objects can be stored in one Bundle in turn, each under
	 * its own suffix.
	 */
	public int onSaveInstanceState(Bundle outState, int instanceNumber) {
		// Example: suffix 0 writes latitude0 through accuracy0 and returns 1, so the next object
		// saved uses latitude1.
		outState.putDouble(LATITUDE + instanceNumber, latitude);
		outState.putDouble(LONGITUDE + instanceNumber, longitude);
		outState.putDouble(ALTITUDE + instanceNumber, altitude);
		outState.putDouble(ACCURACY + instanceNumber, accuracy);
		return instanceNumber + 1;
	}

	public Position readFromContentProvider(ContentResolver resolver, int locId) {
	    Uri uri = ContentUris.withAppendedId(Position.CONTENT_URI, locId);
	    Cursor c = resolver.query(uri, null, null, null, null);
	    // With a null cursor or no row, the fields keep their old values and this is still
	    // returned, so the return value does not show whether a row was found.
	    if (c != null) {
	    	if (c.moveToFirst()) {
			    latitude = c.getDouble(c.getColumnIndex(Position.LATITUDE));
			    longitude = c.getDouble(c.getColumnIndex(Position.LONGITUDE));
			    altitude = c.getDouble(c.getColumnIndex(Position.ALTITUDE));
			    accuracy = c.getDouble(c.getColumnIndex(Position.ACCURACY));
	    	}
	    	// The cursor is closed whether or not a row was read.
	    	c.close();
	    }
	    return this;
	}

	public int writeToContentProvider(ContentResolver resolver) {
		ContentValues values = new ContentValues();
		values.put(Position.LATITUDE, latitude);
		values.put(Position.LONGITUDE, longitude);
		values.put(Position.ALTITUDE, altitude);
		values.put(Position.ACCURACY, accuracy);
		// Every call inserts a new row; no existing row is updated.
		Uri uri = resolver.insert(CONTENT_URI, values);
		int id = Integer.parseInt(uri.getPathSegments().get(1));
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	@Override
	public Position getPosition() {
		return this;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public String toString() {
		// Raw doubles with no rounding; altitude and accuracy are both printed with a "km" label.
		return latitude + "\u00b0, " + longitude + "\u00b0, " + altitude + " km, " + accuracy + " km";
	}
	
	public String toStringId() {
		String result = Global.decimalFormat.format(latitude) + "\u00b0";
		// The hemisphere is read from the sign of the formatted text. If the format yields
		// "-33.5°", the minus is dropped and "33.5° S" results; zero or a positive value gets N.
		if (result.charAt(0) == '-') {
			result = result.substring(1) + " S";
		}
		else {
			result += " N";
		}
		String s = Global.decimalFormat.format(longitude) + "\u00b0";
		if (s.charAt(0) == '-') {
			// Longitude follows the same rule with W and E, giving for example "33.5° S, 151.2°
			// E".
			result += ", " + s.substring(1) + " W";
		}
		else {
			result += ", " + s + " E";
		}
		return result;
	}

}
