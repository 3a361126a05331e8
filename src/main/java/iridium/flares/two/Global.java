/*
 * Holds the app-wide constants (debug flags, storage paths, number and date formats, menu ids,
 * asset pages) and a few static helpers. The helpers log only when LOG_MODE is set, report the
 * caller's name for those log lines, derive an alarm id from a time, compute an azimuth from two
 * positions and project a position onto map pixels. Callers build their log text with
 * getCurrentMethod before log checks LOG_MODE, so the stack walk runs even when nothing is
 * printed.
 */
package iridium.flares.two;

import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class Global
{   
	// Debugging modes.
	public static final String TAG = "IRIDIUM";
	/**
	 * DEBUG_MODE and LOG_MODE are compile-time constants, so code guarded by them is removed from
	 * the build when they are false.
	 */
	public static final boolean DEBUG_MODE = false;     // false for release.
	public static final boolean LOG_MODE = false;       // false for release.
	public static final boolean USE_TEST_DATA = false;  // Using local files instead of getting from the web.
	/**
	 * TEST_SIMULATE_DELAY and the TEST_DATA_* values are only meaningful together with
	 * USE_TEST_DATA.
	 */
	public static final boolean TEST_SIMULATE_DELAY = false;

    public static final String TEST_DATA_TIME = "17:47:05";
    public static final String TEST_DATA_DATE_LONG ="Monday, 16 March, 2009"; 
    public static final String TEST_DATA_DATE_SHORT ="16 Mar";
    	     	
	/**
	 * Every data file path below is built by joining its name onto MAIN_DIRECTORY, so that
	 * directory must exist and be writable before any of them is written.
	 */
	public static final String MAIN_DIRECTORY = "/sdcard/IridiumFlares/";
	public static final String SDCARD_DIRECTORY = "/sdcard/";
    public final static String MAIN_URL = "http://www.heavens-above.com/";

	private final static String MAIN_DATA_HTML_FILE_NAME = "data_main_html.html";
	private final static String MAIN_DATA_HTML_TABLE_FILE_NAME = "data_main_html_table.html";

	public static final String MAIN_DATA_HTML_FILE = MAIN_DIRECTORY + MAIN_DATA_HTML_FILE_NAME;
	public static final String MAIN_DATA_HTML_TABLE_FILE = MAIN_DIRECTORY + MAIN_DATA_HTML_TABLE_FILE_NAME;
	public static final String MAIN_DATA_HTML_TEST_FILE = MAIN_DIRECTORY + MAIN_DATA_HTML_FILE_NAME;
	public static final String MAIN_DATA_XML_FILE = MAIN_DIRECTORY + "data_main_xml.xml";

    private final static String FLARE_DATA_HTML_FILE_PREFIX_NAME = "data_flare_html";
    private final static String FLARE_DATA_HTML_FILE_SUFFIX_NAME = ".html";
    /**
     * The prefix carries the full directory, while the suffix is only the extension.
     */
    public static final String FLARE_DATA_HTML_FILE_PREFIX = MAIN_DIRECTORY + FLARE_DATA_HTML_FILE_PREFIX_NAME;
    public static final String FLARE_DATA_HTML_FILE_SUFFIX = FLARE_DATA_HTML_FILE_SUFFIX_NAME;

    private final static String SATELLITE_DATA_HTML_FILE_PREFIX_NAME = "data_satellite_html";
    private final static String SATELLITE_DATA_HTML_FILE_SUFFIX_NAME = ".html";
    public static final String SATELLITE_DATA_HTML_FILE_PREFIX = MAIN_DIRECTORY + SATELLITE_DATA_HTML_FILE_PREFIX_NAME;
    public static final String SATELLITE_DATA_HTML_FILE_SUFFIX = SATELLITE_DATA_HTML_FILE_SUFFIX_NAME;
	
	// Decimal formats.
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.####");
	/**
	 * Always prints exactly one decimal: 12 becomes "12.0" and 3.46 becomes "3.5".
	 */
	public static final DecimalFormat decimalFormatDistance = new DecimalFormat("0.0");
	
	// Date formats.
	public static final SimpleDateFormat dateTimeFormatInputShort = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
	public static final SimpleDateFormat dateTimeFormatInputLong = new SimpleDateFormat("EEEEEEEEE, d MMM, yyyy HH:mm:ss");
	public static final SimpleDateFormat dateTimeFormatOutput = new SimpleDateFormat("MMM d HH:mm:ss");
	/**
	 * Uses only numeric two-digit day and month, so text written with it reads back without
	 * depending on locale month names.
	 */
	public static final SimpleDateFormat dateTimeFormatParcel = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
	public static final SimpleDateFormat dateFormatOutput = new SimpleDateFormat("MMM d");
	public static final SimpleDateFormat timeFormatOutput = new SimpleDateFormat("HH:mm:ss");
	
	// Menu items.
	public static final int MENU_ABOUT = 10;
	public static final int MENU_BACK = 11;
	public static final int MENU_OTHER_APPS = 13;
	public static final int MENU_ALARM = 12;
    public final static int REQUEST_SET_ALARM = 239;
    
    // Android html files.
    public static final String ABOUT_TEXT = "file:///android_asset/about.htm";
	public static final String AD_TEXT = "file:///android_asset/ad.htm";
	
	public final static boolean IS_PAID_VERSION = false;


// Basic global methods.
public static String getCurrentMethod() {
	
	// Index 3 is taken to be the frame of the method that called getCurrentMethod. Any extra call
	// layer between that caller and this method shifts the name it reports.
	String methodName = Thread.currentThread().getStackTrace()[3].getClassName();
	int lastIndex = methodName.lastIndexOf('.');
	// An empty name is used when the class name ends in a dot. Otherwise the package is stripped,
	// so "iridium.flares.two.Global" becomes "Global", and a name with no dot is kept whole.
	if (lastIndex >= methodName.length()-1) {
		methodName = "";
	} else if (lastIndex >= 0) {
		methodName = methodName.substring(lastIndex+1);
	}
	// A caller getAzimuth in Global yields "Global.getAzimuth()".
	methodName += "." + Thread.currentThread().getStackTrace()[3].getMethodName() + "()";
	return methodName;	
}
public static void log(String message) {
	if (LOG_MODE) {Log.d(Global.TAG, message);}
}
public static void log(String tag, String message) {
	if (LOG_MODE) {Log.d(tag, message);}
}
/**
 * Example: 0x100000005L gives 5. Times that differ by a multiple of 2^31 ms map to the same id.
 */
public static int getAlarmTimeId(long timeInMilliseconds) {
	
	Global.log(" -> " + Global.getCurrentMethod());
	// Masked to the lowest 31 bits, so the id is a non-negative int.
	int alarmTimeId = (int)(timeInMilliseconds & 0x7fffffffL);
	Global.log("<-  " + Global.getCurrentMethod());
	return alarmTimeId;
}
/**
 * Uses only the first two elements, so the vector needs at least two. It returns radians in [0,
 * 2π). For (0,0) to (1,0): dx=1, dy=0, acos(0)=π/2. For (0,0) to (0,-1): y2=1, so dy=1 and the
 * result is 0. For (0,0) to (-1,0): dx<0, so the result is 2π−π/2=3π/2. Two equal points make dz
 * zero and the result NaN.
 */
public static double getAzimuth(Vector<Position> positions) {

	Global.log(" -> " + Global.getCurrentMethod());
	double azimuth = 0;
	
	double x1 = positions.elementAt(0).getLatitude();
	double y1 = -positions.elementAt(0).getLongitude();
	double x2 = positions.elementAt(1).getLatitude();
	double y2 = -positions.elementAt(1).getLongitude();
	
	double dx = x2 - x1;
	double dy = y2 - y1;
	double dz = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

	// Normalising makes (dx, dy) a unit vector, so acos(dy) is defined and gives the angle from
	// the +y axis.
	dx /= dz;
    dy /= dz;
    azimuth = Math.acos(dy);
    // acos only covers 0..π, so vectors with negative x are mirrored into the π..2π half.
    if (dx < 0.0) {azimuth = Math.PI * 2 - azimuth;}
    
	Global.log("<-  " + Global.getCurrentMethod());
	return azimuth;
}
/**
 * Returns null when positionable or its position is null. Otherwise the pixel point comes from the
 * map's current projection, so the result changes as the map pans or zooms.
 */
public static Point getCanvasCoordinates(MapView mapView, Positionable positionable) {
	
	Point canvasPoint = null;
	Position position = null;
	if (positionable != null) {position = positionable.getPosition();}
	if (position != null) {
		// GeoPoint takes microdegrees. The cast truncates toward zero, so 51.5000009° becomes
		// 51500000.
		GeoPoint geoPoint = new GeoPoint((int)(position.getLatitude() * 1E6),(int)(position.getLongitude() * 1E6));		
		Projection projection = mapView.getProjection();
		canvasPoint = projection.toPixels(geoPoint, null);		
	}
	
	return canvasPoint;
}


}
