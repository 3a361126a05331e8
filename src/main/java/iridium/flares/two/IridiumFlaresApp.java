/*
 * Application object shared by all screens. It owns the FlaresData that does the downloading, the
 * user's last position, and three fields used to hand a flare list, a selected flare and a mode to
 * the next screen. Download requests are passed straight to FlaresData. The flare path direction
 * is found by projecting the user and the flare centre to map pixels and taking the azimuth of
 * their offset. Save and restore write into a Bundle with numbered key suffixes that are handed on
 * from FlaresData to Position, so both must visit the parts in the same order.
 */
package iridium.flares.two;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.MapView;

import java.util.Vector;

public class IridiumFlaresApp extends Application {

	private FlaresData flaresData;
	private Position myPosition;
    /**
     * Created lazily by addLocationListener. It stays null until the first listener is added.
     */
    public LocationManager locationManager;
    
    // Intent parameters.
	private Flare intentSelectedFlare;
	private Vector<Flare> intentFlares;
	private boolean intentDetailsMode;
	
	// The onCreate method initialises the flares data.	
	@Override
    public void onCreate() {
        super.onCreate();
        Global.log("--- ----------");
        Global.log(" -> " + Global.getCurrentMethod());

        // Every other method dereferences flaresData, so they depend on this running first. The
        // platform calls Application.onCreate before any activity starts.
        flaresData = new FlaresData();
        Global.log("<-  " + Global.getCurrentMethod());
    	}
    
	// The onTerminate method cancels pending downloads.
    @Override
    public void onTerminate() {
    	Global.log(" -> " + Global.getCurrentMethod());
    	flaresData.cancelDownloads();
    	super.onTerminate();
        Global.log("<-  " + Global.getCurrentMethod());
    	}
    
    // Restores the application.
    protected int onRestoreInstanceState(Bundle state, int suffix) {
    	Global.log(" -> " + Global.getCurrentMethod());
    	
    	int newSuffix = flaresData.onRestoreInstanceState(state, suffix + 1);

        // A missing key reads as false, and then myPosition keeps whatever value it already held.
        if (state.getBoolean("myPositionExists" + suffix)) {
    		myPosition = new Position();
    		newSuffix = myPosition.onRestoreInstanceState(state, newSuffix);
        	}
    
    	Global.log("<-  " + Global.getCurrentMethod());
    	return newSuffix;
    	}
    
    // Saves the application.
    protected int onSaveInstanceState(Bundle state, int suffix) {
    	Global.log(" -> " + Global.getCurrentMethod());
    	
    	// The returned suffix is passed on to Position, so its keys follow those of FlaresData
    	// without overlap.
    	int newSuffix = flaresData.onSaveInstanceState(state, suffix + 1);
        if (this.myPosition != null) {
        	state.putBoolean("myPositionExists" + suffix, true);
    		newSuffix = myPosition.onSaveInstanceState(state, newSuffix);
        	} else {state.putBoolean("myPositionExists" + suffix, false);}
    
    	Global.log("<-  " + Global.getCurrentMethod());
    	return newSuffix;
    	}
    
    // Location methods.
	public void addLocationListener(LocationListener listener) {	
		if (this.locationManager == null)
		{this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);}
		if (this.locationManager != null) {	
		// Updates come from the network provider at most every 1000 ms and only after 500 m of
		// movement. Each call registers the listener again.
		this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, listener);
		}
	}
    
	/**
	 * Does nothing if no listener was ever added, because the manager is still null.
	 */
	public void removeLocationListener(LocationListener listener) {
		if (this.locationManager != null) {
            this.locationManager.removeUpdates(listener);
        }
	}

	// Flare methods.
    public Vector<Flare> getFlares() {
    	Global.log(" -> " + Global.getCurrentMethod());
    	Global.log("<-  " + Global.getCurrentMethod());
        return flaresData.getFlares();
    }
 
    public Position getMyPosition() {
        return this.myPosition;
    }
    
    public void setMyPosition(Position position) {
    	Global.log(" -> " + Global.getCurrentMethod());
        this.myPosition = position;
    	Global.log("<-  " + Global.getCurrentMethod());
    }

    // External data interface.
    public void getMainDetails(Position position, Vector<PrimaryCallback> listReceivers, ErrorHandler errorHandler) {
    	Global.log(" -> " + Global.getCurrentMethod());
        flaresData.getMainDetails(position, listReceivers, errorHandler);
    	Global.log("<-  " + Global.getCurrentMethod());
    }
    
    public void getAdditionalDetails(Vector<Flare> origList, Vector<SecondaryCallback> listReceiver, Runnable updateGuiCommand, ErrorHandler errorHandler) {
    	Global.log(" -> " + Global.getCurrentMethod());
        flaresData.getAdditionalDetails(origList, listReceiver, updateGuiCommand, errorHandler);
    	Global.log("<-  " + Global.getCurrentMethod());
    }
    
    /**
     * Writes the same direction onto both the flare and its at-centre flare and returns the same
     * object. On IridiumException the error goes to errorHandler and the flare is returned
     * unchanged.
     */
    public Flare processFlarePathDirection(Flare flare, MapView mapView, Position myPosition, ErrorHandler errorHandler) {
    
    	Global.log(" -> " + Global.getCurrentMethod());
    	
    	try {
    		double flareDirection = this.getFlarePathDirection(flare, mapView, myPosition);
    		flare.getFlareAtCenter().setFlarePathDirection(flareDirection);
    		flare.setFlarePathDirection(flareDirection);
    		} catch (IridiumException e) {
    			errorHandler.processError(e);
    			}
 
    	Global.log("<-  " + Global.getCurrentMethod());
		return flare;
    	}

    public double getFlarePathDirection(Flare flare, MapView mapView, Position myPosition) throws IridiumException {
    	Global.log(" -> " + Global.getCurrentMethod());
		
    	Vector<Position> endPoints = this.getEndPoints(mapView, myPosition, flare);
    	double azimuth = Global.getAzimuth(endPoints);
    	
    	Global.log("<-  " + Global.getCurrentMethod());
		return azimuth;
    	}
    
    /**
     * Builds the two points getAzimuth expects: an origin, and the pixel offset from the user to
     * the flare centre stored as Position(-dy, dx). Screen y grows downward, hence the negation.
     * Neither myPosition nor the centre location may be null, since a null gives a null Point
     * whose x is then read.
     */
    public Vector<Position> getEndPoints(MapView mapView, Position myPosition, Flare flare) throws IridiumException {
    	
    	Global.log(" -> " + Global.getCurrentMethod());
        Vector<Position> positions = new Vector<Position>();

        Point myPoint = Global.getCanvasCoordinates(mapView, myPosition);
        Position flareCenterPosition = flare.getFlareAtCenter().getLocation();
		Point flareCenterPoint = Global.getCanvasCoordinates(mapView, flareCenterPosition);
		
        Point point2D = new Point(flareCenterPoint.x - myPoint.x, flareCenterPoint.y - myPoint.y);
		Position point = new Position(-point2D.y, point2D.x);
        
		positions.add(new Position(0.0, 0.0));
	    positions.add(point);
       
	    Global.log("<-  " + Global.getCurrentMethod());
	    return positions;
    	}
    
    /**
     * The intent fields are set by the list screen just before it starts the flare screen, and
     * stay set until overwritten.
     */
    public Flare getIntentSelectedFlare() {
        return this.intentSelectedFlare;
    	}
    
    public void setIntentSelectedFlare(Flare flare) {
        this.intentSelectedFlare = flare;
    	}
    
    public Vector<Flare> getIntentFlares() {
        return this.intentFlares;
    	}
    
    public void setIntentFlares(Vector<Flare> flares) {
        this.intentFlares = flares;
    	}
    
    public boolean getIntentDetailsMode() {
        return this.intentDetailsMode;
    	}
    
    public void setIntentDetailsMode(boolean detailsMode) {
        this.intentDetailsMode = detailsMode;
    	}
    
	// Utility methods.
    public void cleanUp() {
        flaresData.cleanUp();
        myPosition = null;
        }
    
    public void reInitialize() {
        flaresData.reInitialize();
        myPosition = null;
        }
    
}
