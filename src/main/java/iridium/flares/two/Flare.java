/*
 * Models one predicted satellite flare and persists it three ways: as indexed Bundle entries for
 * activity state, as content provider rows, and as formatted strings for display and equality. A
 * main flare (mainData true) owns a companion flare held in flareAtCenter, and each flare owns a
 * Position. Both saving paths recurse into these children in a fixed order, and the matching
 * restore or read must follow the same order. Dates are parsed and formatted with shared
 * SimpleDateFormat instances from Global. The date getters and the setters that parse a date throw
 * IridiumException when there is no date or parsing fails.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Flare implements Positionable, BaseColumns {
	
	// Constants

	public static final Uri CONTENT_URI = Uri.parse("content://" + Flare.AUTHORITY + "/" + Flare.TABLE_NAME);
	/** The MIME type of {@link #CONTENT_URI} providing a directory of flares. */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.iridium.flare";
	/** The MIME type of a {@link #CONTENT_URI} sub-directory of a single flare. */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.iridium.flare";
	/** The default sort order for this table */
	public static final String DEFAULT_SORT_ORDER = "_id";

	/**
	 * These are compile-time constants, so CONTENT_URI can use them even though they are declared
	 * further down.
	 */
	public static final String AUTHORITY = "iridium.flare.pro.IridiumFlares";
	public static final String TABLE_NAME = "flares";
	/**
	 * Column names double as Bundle key prefixes; onSaveInstanceState appends the flare's index,
	 * so a flare at index 3 stores its magnitude under magnitude3.
	 */
	public static final String FLARE_AT_CENTER_ID = "flareAtCenterId";
	public static final String POSITION_ID = "positionId";
	public static final String DATE_TIME = "dateTime";
	public static final String FLARE_DETAILS_HREF = "flareDetailsHref";
	public static final String MAGNITUDE = "magnitude";
	public static final String AZIMUTH = "azimuth";
	public static final String ELEVATION = "elevation";
	public static final String DISTANCE_TO_CENTER = "distanceToCenter";
	public static final String SATELLITE_NAME = "satelliteName";
	public static final String SATELLITE_DETAILS_HREF = "satelliteDetailsHref";
	public static final String FLARE_PATH_DIRECTION = "flarePathDirection";
	public static final String DETAILED = "detailed"; // 1 - yes, 0 - no
	public static final String MAIN_DATA = "mainData"; // 1 - yes, 0 - no
	

	// Fields
	
	private Date dateTime;
	
	/**
	 * True for a flare in its own right, false for the companion held in flareAtCenter. It decides
	 * which position writeToContentProvider stores and whether that method recurses.
	 */
	private boolean mainData;
	
	private Position location;
	
	private String flareDetailsHref;
	private int magnitude;
	private int azimuth;
	private int elevation;
	private String satelliteName;
	private String satelliteDetailsHref;
	private double distanceToCenter;
	/**
	 * Starts at -1.0 and keeps that value until it is set, loaded or restored.
	 */
	private double flarePathDirection = -1.0;
	private Flare flareAtCenter;
	private boolean detailed = false;

	
	// Constructors
	
	private Flare(boolean mainData) {
		// The companion is built with false, so it creates no companion of its own and the nesting
		// stops at one level.
		this.mainData = mainData;
		
		location = new Position();
		if (mainData) {
			flareAtCenter = new Flare(false);
		}
	}
	
	public Flare() {
		this(true);
	}
	
	// Methods
	
	public int onRestoreInstanceState(Bundle inState, int index) {
		// Indices are handed out depth-first: this flare uses index, its Position starts at index
		// + 1, and its companion starts at whatever index the Position call returned. The final
		// value is returned so the caller can restore the next flare from there.
		int newIndex = index + 1;
		// If the stored date does not parse, the error is dropped and dateTime keeps its prior
		// value.
		try {
			setDateTimeParcel(inState.getString(Flare.DATE_TIME + index));
		} catch (IridiumException e) {
			// eat this exception
		}
		flareDetailsHref = inState.getString(Flare.FLARE_DETAILS_HREF + index);
		magnitude = inState.getInt(Flare.MAGNITUDE + index);
		azimuth = inState.getInt(Flare.AZIMUTH + index);
		elevation = inState.getInt(Flare.ELEVATION + index);
		distanceToCenter = inState.getDouble(Flare.DISTANCE_TO_CENTER + index);
		satelliteName = inState.getString(Flare.SATELLITE_NAME + index);
		satelliteDetailsHref = inState.getString(Flare.SATELLITE_DETAILS_HREF + index);
		
		// When no location was saved, the Position made by the constructor stays in place rather
		// than becoming null.
		boolean locationExists = inState.getBoolean("locationExists" + index);
		if (locationExists) {
			location = new Position();
			newIndex = location.onRestoreInstanceState(inState, newIndex);
		}
		
		boolean flareAtCenterExists = inState.getBoolean("flareAtCenterExists" + index);
		// The companion is restored after the location, matching the order in which
		// onSaveInstanceState advanced the index.
		if (flareAtCenterExists) {
			flareAtCenter = new Flare();
			newIndex = flareAtCenter.onRestoreInstanceState(inState, newIndex);
		}
		flarePathDirection = inState.getDouble(Flare.FLARE_PATH_DIRECTION + index);
		detailed = inState.getBoolean(Flare.DETAILED + index);
		// mainData is read last and overwrites the true that new Flare() gave the restored
		// companion.
		mainData = inState.getBoolean(Flare.MAIN_DATA + index);
		
		return newIndex;
	}
	
	public int onSaveInstanceState(Bundle outState, int index) {
		int newIndex = index + 1;
		try {
			outState.putString(Flare.DATE_TIME + index, getDateTimeParcel());
		} catch (IridiumException e1) {
			// With no date, an empty string is stored so that the key still exists for the
			// restore.
			outState.putString(Flare.DATE_TIME + index, "");
		}
		outState.putString(Flare.FLARE_DETAILS_HREF + index, flareDetailsHref);
		outState.putInt(Flare.MAGNITUDE + index, magnitude);
		outState.putInt(Flare.AZIMUTH + index, azimuth);
		outState.putInt(Flare.ELEVATION + index, elevation);
		outState.putDouble(Flare.DISTANCE_TO_CENTER + index, distanceToCenter);
		outState.putString(Flare.SATELLITE_NAME + index, satelliteName);
		outState.putString(Flare.SATELLITE_DETAILS_HREF + index, satelliteDetailsHref);
		
		// These existence flags tell onRestoreInstanceState whether to use up indices for a child.
		// Writing one here but not reading it there would shift every later flare.
		if (location != null) {
			outState.putBoolean("locationExists" + index, true);
			newIndex = location.onSaveInstanceState(outState, newIndex);
		} else {
			outState.putBoolean("locationExists" + index, false);
		}
		
		if (flareAtCenter != null) {
			outState.putBoolean("flareAtCenterExists" + index, true);
			newIndex = flareAtCenter.onSaveInstanceState(outState, newIndex);
		} else {
			outState.putBoolean("flareAtCenterExists" + index, false);
		}
		outState.putDouble(Flare.FLARE_PATH_DIRECTION + index, flarePathDirection);
		outState.putBoolean(Flare.DETAILED + index, detailed);
		outState.putBoolean(Flare.MAIN_DATA + index, mainData);
		
		return newIndex;
	}
	
	public Flare readFromContentProvider(ContentResolver contentResolver, int id) {
		Cursor flaresCursor = contentResolver.query(ContentUris.withAppendedId(CONTENT_URI, id), null, null, null, null);
		// Returns this in every case; when no row matches, the fields keep whatever they held
		// before.
		if (flaresCursor != null && flaresCursor.moveToFirst()) {
			// The date is stored as milliseconds since the epoch, as written by
			// writeToContentProvider.
			long dateTimeMilliseconds = flaresCursor.getLong(flaresCursor.getColumnIndex(Flare.DATE_TIME));
			dateTime = new Date();
			dateTime.setTime(dateTimeMilliseconds);
			try {
				// These lines only log; a formatting failure is ignored.
				Global.log("Read date and time    " + dateTimeMilliseconds / 1000 + " for flare id # " + id);
				Global.log("Set  date and time to " + dateTime.getTime() / 1000 + " for flare id # " + id);
				Global.log("Set  date and time to " + getDate() + " " + getTime() + " for flare id # " + id);
			} catch (IridiumException e) {
				// eat this exception
			}
			flareDetailsHref = flaresCursor.getString(flaresCursor.getColumnIndex(Flare.FLARE_DETAILS_HREF));
			magnitude = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.MAGNITUDE));
			azimuth = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.AZIMUTH));
			elevation = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.ELEVATION));
			distanceToCenter = flaresCursor.getDouble(flaresCursor.getColumnIndex(Flare.DISTANCE_TO_CENTER));
			satelliteName = flaresCursor.getString(flaresCursor.getColumnIndex(Flare.SATELLITE_NAME));
			satelliteDetailsHref = flaresCursor.getString(flaresCursor.getColumnIndex(Flare.SATELLITE_DETAILS_HREF));
			flarePathDirection = flaresCursor.getDouble(flaresCursor.getColumnIndex(Flare.FLARE_PATH_DIRECTION));
			// A flag reads back as true only when its column holds exactly 1.
			detailed = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.DETAILED)) == 1;
			mainData = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.MAIN_DATA)) == 1;
			// Only a main flare follows a companion link; a companion row stores -1 there, and
			// that value is never followed.
			if (mainData) {
				int flareAtCenterId = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.FLARE_AT_CENTER_ID));
				flareAtCenter = new Flare().readFromContentProvider(contentResolver, flareAtCenterId);
			}
			int positionId = flaresCursor.getInt(flaresCursor.getColumnIndex(Flare.POSITION_ID));
			location = new Position().readFromContentProvider(contentResolver, positionId);
		}
		// The cursor is closed whether or not a row was found.
		if (flaresCursor != null) {
			flaresCursor.close();
		}
		
		return this;
	}
	
	public int writeToContentProvider(ContentResolver contentResolver, Position myPosition) {
		// -1 marks a companion row that refers to no further flare.
		int flareAtCenterId = -1;
		// The companion is inserted first because this row needs its generated id. A main flare
		// must have a non-null flareAtCenter and needs a non-null myPosition; a companion may be
		// passed null.
		if (mainData) {
			flareAtCenterId = flareAtCenter.writeToContentProvider(contentResolver, null);
		}
		int positionId;
		// A main flare is stored with the observer position passed in, not its own location field;
		// a companion stores its own location.
		if (mainData) {
			// save the actual location in the database
			positionId = myPosition.writeToContentProvider(contentResolver);
		} else {
			positionId = location.writeToContentProvider(contentResolver);
		}
		
		ContentValues values = new ContentValues();
		values.put(Flare.FLARE_AT_CENTER_ID, flareAtCenterId);
		values.put(Flare.POSITION_ID, positionId);
		values.put(Flare.DATE_TIME, dateTime.getTime());
		values.put(Flare.FLARE_DETAILS_HREF, flareDetailsHref);
		values.put(Flare.MAGNITUDE, magnitude);
		values.put(Flare.AZIMUTH, azimuth);
		values.put(Flare.ELEVATION, elevation);
		values.put(Flare.DISTANCE_TO_CENTER, distanceToCenter);
		values.put(Flare.SATELLITE_NAME, satelliteName);
		values.put(Flare.SATELLITE_DETAILS_HREF, satelliteDetailsHref);
		values.put(Flare.FLARE_PATH_DIRECTION, flarePathDirection);
		values.put(Flare.DETAILED, detailed);
		values.put(Flare.MAIN_DATA, mainData);
		Uri uri = contentResolver.insert(Flare.CONTENT_URI, values);
		// The id comes from the second path segment of the inserted row's URI. A returned path of
		// /flares/42 has the segments flares and 42, so 42 is returned.
		String idString = uri.getPathSegments().get(1);
		
		try {
			Global.log("Writing date and time " + dateTime.getTime() / 1000 + " for flare id # " + idString);
			Global.log("Writing date and time " + getDate() + " " + getTime() + " for flare id # " + idString);
		} catch (IridiumException e) {
			// eat this exception
		}
		
		return Integer.parseInt(idString);
	}
	
	public void setFlareAtCenter(Flare flareAtCenter) {
		this.flareAtCenter = flareAtCenter;
		// Marking the companion as secondary makes it store its own location and stops the write
		// recursion.
		this.flareAtCenter.mainData = false;
	}

	public double getDistanceToCenter() {
		return distanceToCenter;
	}

	public void setDistanceToCenter(double distance) {
		this.distanceToCenter = distance;
	}

	public Position getLocation() {
		return location;
	}

	public void setLocation(Position location) {
		this.location = location;
	}

	public void setLocation(Location location) {
		// Copies latitude, longitude and altitude into a new Position; other Location data such as
		// accuracy is dropped.
		this.location = new Position(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	public Flare getFlareAtCenter() {
		return flareAtCenter;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean isDetailed) {
		this.detailed = isDetailed;
	}

	public String getFlareDetailsHref() {
		return flareDetailsHref;
	}

	public void setFlareDetailsHref(String flareHref) {
		this.flareDetailsHref = flareHref;
	}

	public String getSatelliteDetailsHref() {
		return satelliteDetailsHref;
	}

	public void setSatelliteDetailsHref(String satelliteHref) {
		this.satelliteDetailsHref = satelliteHref;
	}
	
	public String getDateTime(SimpleDateFormat dateFormat) throws IridiumException {
		// Every formatting getter goes through here, so each of them throws when no date has been
		// set.
		if (dateTime == null) {
			throw new IridiumException("Cannot get the date and time. It is empty.");
		}
		
		String result = dateFormat.format(dateTime);
		if (result == null) {
			throw new IridiumException("Cannot get the date and time: " + dateTime);
		}
		
		return result;
	}
	
	public void setDateTime(SimpleDateFormat dateFormat, String dateTimeInitializer) throws IridiumException {
		// The formats are shared by the detail download threads, and SimpleDateFormat is not
		// thread-safe.
		try {
			synchronized (dateFormat) {
				dateTime = dateFormat.parse(dateTimeInitializer);
			}
		} catch (ParseException e) {
			throw new IridiumException("Cannot set the date and time: " + dateTimeInitializer);
		}
	}
	
	public void setDateTimeLong(String dateTimeInitializer) throws IridiumException {
		setDateTime(Global.dateTimeFormatInputLong, dateTimeInitializer);
	}

	public void setDateTimeShort(String dateInitializer, String timeInitializer) throws IridiumException {
		try {
			// The input has no year, so it is first parsed with the current year and then compared
			// with midnight today.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			String dateTimeString = dateInitializer + " " + cal.get(Calendar.YEAR) + " " + timeInitializer;
			dateTime = Global.dateTimeFormatInputShort.parse(dateTimeString);
			// A date that has already passed this year, such as an early-January flare read in
			// late December, is parsed again with next year. The result therefore falls at or
			// after midnight today.
			if (dateTime.before(cal.getTime())) {
				dateTimeString = dateInitializer + " " + (cal.get(Calendar.YEAR) + 1) + " " + timeInitializer;
				dateTime = Global.dateTimeFormatInputShort.parse(dateTimeString);
			}
		} catch (ParseException e) {
			throw new IridiumException("Cannot set the date and time: " + dateInitializer);
		}
	}
	
	public long getDateTimeMilliseconds() throws IridiumException {
		if (dateTime == null) {
			throw new IridiumException("Cannot get the date and time. It is empty.");
		}
		
		return dateTime.getTime();
	}
	
	public String getDateTimeParcel() throws IridiumException {
		return getDateTime(Global.dateTimeFormatParcel);
	}
	
	public void setDateTimeParcel(String dateTimeInitializer) throws IridiumException {
		setDateTime(Global.dateTimeFormatParcel, dateTimeInitializer);
	}

	public String getDate() throws IridiumException {
		return getDateTime(Global.dateFormatOutput);
	}

	public String getTime() throws IridiumException {
		return getDateTime(Global.timeFormatOutput);
	}

	public int getMagnitude() {
		return magnitude;
	}

	public void setMagnitude(int magnitude) {
		this.magnitude = magnitude;
	}

	public int getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(int azimuth) {
		this.azimuth = azimuth;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public String getSatelliteName() {
		return satelliteName;
	}

	public void setSatelliteName(String satelliteName) {
		this.satelliteName = satelliteName;
	}

	public double getFlarePathDirection() {
		return flarePathDirection;
	}

	public void setFlarePathDirection(double flarePathDirection) {
		this.flarePathDirection = flarePathDirection;
	}
	
	@Override
	public String toString() {
		// A missing date or time is written as a placeholder instead of raising an exception, so
		// logging a flare without a date does not fail.
		StringBuilder result = new StringBuilder();
		try {
			result.append(getDate());
		} catch (IridiumException e) {
			result.append("<no date>");
		}
		result.append(" ");
		try {
			result.append(getTime());
		} catch (IridiumException e) {
			result.append("<no time>");
		}
		result.append(" ");
		result.append(magnitude);
		result.append(" ");
		result.append(azimuth);
		result.append(" ");
		result.append(elevation);
		result.append(" ");
		result.append(distanceToCenter);
		result.append(" ");
		result.append(satelliteName);
		return result.toString();
	}
	
	/**
	 * Gives a short label built from the satellite, date and time, with the same placeholders as
	 * toString.
	 */
	public String toStringId() {
		StringBuilder result = new StringBuilder();
		result.append(satelliteName);
		result.append(" on ");
		try {
			result.append(getDate());
		} catch (IridiumException e) {
			result.append("<no date>");
		}
		result.append(" at ");
		try {
			result.append(getTime());
		} catch (IridiumException e) {
			result.append("<no time>");
		}
		return result.toString();
	}
	
	public String toStringForList() {
		StringBuilder result = new StringBuilder();
		try {
			result.append(getDate());
		} catch (IridiumException e) {
			result.append("<no date>");
		}
		result.append(" ");
		try {
			result.append(getTime());
		} catch (IridiumException e) {
			result.append("<no time>");
		}
		result.append(" ");
		result.append(magnitude);
		result.append(" ");
		result.append(elevation);
		result.append(" ");
		result.append(azimuth);
		result.append(" ");
		// Shortens names for the list, so Iridium 45 becomes Ir. 45; unlike toString, elevation
		// comes before azimuth here.
		result.append(satelliteName.replaceAll("Iridium", "Ir."));
		return result.toString();
	}

	@Override
	public Position getPosition() {
		// The position reported for this flare is its companion's location, or null when there is
		// no companion.
		Position result = null;
		if (flareAtCenter != null) {
			result = flareAtCenter.getLocation();
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			result = false;
		} else if (this == obj) {
			result = true;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			Flare anotherFlare = (Flare)obj;
			// Flares match on the formatted output date and time plus a non-null satellite name.
			// Times that differ only below the precision of those formats count as equal, and a
			// missing date on either side throws and leaves the result false.
			try {
				String satelliteName = getSatelliteName();
				if (getDate().equals(anotherFlare.getDate()) && getTime().equals(anotherFlare.getTime()) && (satelliteName != null && satelliteName.equals(anotherFlare.getSatelliteName()))) {
					result = true;
				}
			} catch (IridiumException e) {
				// eat this exception
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three strings that equals compares, so equal flares hash alike. A
		// missing date or time adds 0, and (time*30 + date)*30 + name may wrap on int overflow.
		int result = 0;
		try {
			result += getTime().hashCode();
		} catch (IridiumException e) {
			// eat this exception
		}
		result *= 30;
		try {
			result += getDate().hashCode();
		} catch (IridiumException e) {
			// eat this exception
		}
		result *= 30;
		result += getSatelliteName() == null ? 0 : getSatelliteName().hashCode();
		return result;
	}
}
