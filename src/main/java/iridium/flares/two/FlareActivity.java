package iridium.flares.two;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Iterator;
import java.util.Vector;

/**
 * Map screen for flares around the user's position. It listens for a single location fix, then
 * requests flare data and frames the map.
 */
public class FlareActivity extends MapActivity implements LocationListener
{
	/**
	 * 300000 ms, the lead time between an alarm and its flare.
	 */
	public final static long FIVE_MINUTES = 1000 * 60 * 5;

	private MapDrawings mapOverlay;
	private Vector<Flare> flares;
	
	private Flare selectedFlare;			// only used when detailsMode is true
	private boolean detailsMode;			// If no flare is selected don't show details box
	private boolean originalDetailsMode;	// Keep a copy to tell difference between showing details box and alarms set this to true
											// coming from the list of flares display details box and position map around flare 
											// plus position of the person, coming from the map only display details box
	private boolean alarmMode;				// alarm pointer set and using alarm data
	
	/**
	 * Created during construction on the UI thread. Callbacks post their view work through it.
	 */
	public Handler myHandler = new Handler();
	
	// ================================================== Initialization ===================================================

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		Global.log(" -> " + Global.getCurrentMethod());
        super.onCreate(savedInstanceState);
		init();
		Global.log("<-  " + Global.getCurrentMethod());
    }
	
	// Called when activity is dying or when app quits
	@Override
	public void onDestroy()
	{
		Global.log(" -> " + Global.getCurrentMethod());
		super.onDestroy();
		
        // If we are still waiting for data, remove the location listener so we don't hold onto a reference
     	((IridiumFlaresApp) getApplication()).removeLocationListener(this);

		Global.log("<-  " + Global.getCurrentMethod());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		super.onRestoreInstanceState(savedInstanceState);
		// The saved index is a position in the flares vector that init rebuilt in onCreate, so it
		// points at the right flare only if the vector comes back in the same order. -1 means no
		// selection.
		boolean b = savedInstanceState.getBoolean("detailsMode");
		int i = savedInstanceState.getInt("selectedFlareIndex");
		if( i >= 0 )
		{
			selectedFlare = flares.elementAt(i);
		}
		else
		{
			selectedFlare = null;
		}
		MapView mapView = (MapView) findViewById( R.id.theMap );
		setState(b, selectedFlare, mapView);
		Global.log("<-  " + Global.getCurrentMethod());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		super.onSaveInstanceState(outState);
		outState.putBoolean("detailsMode", detailsMode);
		if( selectedFlare != null )
		{
			// indexOf also gives -1 when the selected flare is no longer in the vector, which
			// restores as no selection.
			outState.putInt("selectedFlareIndex", flares.indexOf(selectedFlare) );	
		}
		else
		{
			outState.putInt("selectedFlareIndex", -1 );
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		menu.add( 0, Global.MENU_ALARM, 0, R.string.menu_alarm );
		menu.add( 1, Global.MENU_BACK, 0, R.string.menu_back );
		menu.add( 2, Global.MENU_ABOUT, 0, R.string.menu_about );
		menu.add( 3, Global.MENU_OTHER_APPS, 0, R.string.menu_other_apps );
		Global.log("<-  " + Global.getCurrentMethod());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The alarm item is hidden every time the menu is prepared.
		MenuItem mi = menu.findItem(Global.MENU_ALARM);
		mi.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		boolean b = true;
		if( item.getItemId() == Global.MENU_ABOUT )
		{
			showAboutScreen();
		}
		else if( item.getItemId() == Global.MENU_BACK )
		{
			// When the map was opened directly and the user then picked a flare, Back clears the
			// selection instead of closing the activity.
			if( !originalDetailsMode && detailsMode )
			{
				// if a flare is selected unselect it and return to the list of flares to select from
				MapView mapView = (MapView) findViewById( R.id.theMap );
				setState(false, null, mapView);
			}
			else
			{
				finish();
			}
		}
		else if( item.getItemId() == Global.MENU_ALARM )
		{
			// The alarm fires five minutes before the flare. A flare at 20:05:00 rings at
			// 20:00:00. selectedFlare must be set here.
			if( selectedFlare.isDetailed() )
			{
				try
				{
					long dateTimeInMilliseconds = selectedFlare.getDateTimeMilliseconds()-FIVE_MINUTES;
					Position myPosition = ((IridiumFlaresApp) getApplication()).getMyPosition();
					// The flare is stored first because the id returned by the content provider
					// becomes the alarm id.
					int alarmId = writeAlarmToContentProvider(selectedFlare,myPosition);
					FlareAlarm.setAlarm(getApplicationContext(), dateTimeInMilliseconds,selectedFlare,myPosition,alarmId);
					String text = "Alarm set for five minutes before the flare.";
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
				catch( IridiumException e )
				{
					new ErrorHandler(this,myHandler).processError(e);
				}
			}
			else
			{
				IridiumException e = new IridiumException("Cannot set the alarm. The flare details have not downloaded yet.");
				new ErrorHandler(this,myHandler).processError(e);
			}
		}
		else if( item.getItemId() == Global.MENU_OTHER_APPS )
		{
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(getResources().getString(R.string.uri_other_apps)));
			startActivity(i);
		}
		else
		{
			b = super.onOptionsItemSelected(item);
		}
		Global.log("<-  " + Global.getCurrentMethod());
		return b;
	}

	// Stores the flare in the content provider and returns its id, used as the alarm id
	public int writeAlarmToContentProvider(Flare f,Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		int alarmId = f.writeToContentProvider(getContentResolver(),myPosition);
		Global.log("<-  " + Global.getCurrentMethod());
		return( alarmId );
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		Global.log(" -> " + Global.getCurrentMethod() + "key code: " + keyCode);
		boolean b = false;
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Same rule as the Back menu item: clear a selection made on the map before leaving.
			if( !originalDetailsMode && detailsMode )
			{
				// if a flare is selected unselect it and return to the list of flares to select from
				MapView mapView = (MapView) findViewById( R.id.theMap );
				setState(false, null, mapView);
				b = true;
			}
			else
			{
				b = super.onKeyDown(keyCode, keyEvent);
			}
		}
		else
		{
			b = super.onKeyDown(keyCode, keyEvent);
		}
		Global.log("<-  " + Global.getCurrentMethod());
		return b;
	}
	
	// ================================================== Initialization ===================================================
	
	public void init()
	{
		Global.log(" -> " + Global.getCurrentMethod());
		
		// get the intent that was used to create this activity. If this is alarm, then populate these variables from the intent extras
		Intent intent = null;

		alarmMode = getIntentAlarmMode();
		Position myPosition = null;
		if( alarmMode )
		{
			int i=0;
			detailsMode = true;
			originalDetailsMode = detailsMode;
			// The alarm extras are read by index: flare at 0, then position at 1. This order has
			// to match the order in which they were written into the intent.
			selectedFlare = getIntentAlarmFlare(i++);
			flares = new Vector<Flare>();
			flares.add( selectedFlare );
			myPosition = getIntentAlarmMyPosition(i++);
			int notifyId = i++;
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			intent = this.getIntent(); 
			Bundle extras = intent.getExtras();
			if(extras != null)
			{
				// delete the notification the user clicked on from the notification manager list
				long alarmTime = extras.getLong("alarmTime");
				// The notification is cancelled by an id derived from the alarm time, so it has to
				// match the id used when the notification was posted.
				nm.cancel(Global.getAlarmTimeId(alarmTime));
			}
		}
		else
		{
			// if we aren't in alarm mode, then get the variables passed to this activity by reference without having to store them in the preferences
			detailsMode = ((IridiumFlaresApp) getApplication()).getIntentDetailsMode();
			originalDetailsMode = detailsMode;
			flares = ((IridiumFlaresApp) getApplication()).getIntentFlares();
			selectedFlare = ((IridiumFlaresApp) getApplication()).getIntentSelectedFlare();
			myPosition = ((IridiumFlaresApp) getApplication()).getMyPosition();
		}
		
		// Window features have to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.flare);
		// The spinner stays visible until ProgressCallback hides it after the additional details
		// request.
		setProgressBarIndeterminateVisibility(true);
		
		MapView mapView = (MapView) findViewById( R.id.theMap );
		
		LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.zoomControls);  
		zoomLayout.addView(mapView.getZoomControls());
		
		// Wait for a location if we don't have one yet, otherwise use the known one
		if( myPosition == null )
		{
			((IridiumFlaresApp) getApplication()).addLocationListener(this);
		}
		else
		{
			// A position that is already known is handled at once, as if a fix had just arrived.
			onLocationChanged(myPosition);
		}
		
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public boolean getIntentAlarmMode()
	{
		boolean b = false;
		
		// If we got a bundle from the intent, then get all the sets from that. 
		Intent intent = this.getIntent(); 
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			b = extras.getBoolean("alarmMode");
		}

		return( b );
	}
	
	public Flare getIntentAlarmFlare(int i)
	{
		Flare f = new Flare();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			f.onRestoreInstanceState(extras,i);
		}
		return( f );
	}

	public Position getIntentAlarmMyPosition(int i)
	{
		Position myPosition = new Position();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			myPosition.onRestoreInstanceState(extras,i);
		}
		return( myPosition );
	}
	
	/** Required function to satisfy the interface */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**
	 * Called when the provider is enabled by the user
	 */
	@Override
	public void onProviderEnabled(String provider)
	{
	}

	/**
	 * Called when the provider is disabled by the user.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
	}

	/**
	 * Called when the location has changed.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		if( location != null )
		{
			Position myPosition = new Position(location);
			onLocationChanged(myPosition);
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public void onLocationChanged(Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		if( myPosition != null )
		{
			// remove the listener, we only need to get a location, not try and constantly update the location
			((IridiumFlaresApp) getApplication()).removeLocationListener(this);
			
			Global.log("    New location: " + myPosition + ". Accuracy: " + myPosition.getAccuracy());
			((IridiumFlaresApp) getApplication()).setMyPosition(myPosition);
		
			Resources res = getApplicationContext().getResources();
			Drawable myPositionDrawable = res.getDrawable(R.drawable.my_position);
			// The overlay is rebuilt with the current mode and selection, so it reflects any state
			// changed before the fix.
			mapOverlay = new MapDrawings(this.flares,myPosition,originalDetailsMode,detailsMode,selectedFlare,myPositionDrawable);
			MapView mapView = (MapView) findViewById( R.id.theMap );
			mapView.setOnTouchListener( new MapViewTouchListener() );
		
			// The overlay list is cleared before adding, so exactly one MapDrawings is on the map.
			mapView.getOverlays().clear();
			mapView.getOverlays().add(mapOverlay);

			// In list mode, the first fix fetches the flare vector and a later one fetches extra
			// data for it. In details mode, only the selected flare's extra data is fetched.
			if( !detailsMode )
			{
				if( flares == null )
				{
					// make the first request for the vector of flares
					getPrimaryData(myPosition);
				}
				else
				{
					// request additional data (frequency and exact time) for this vector of flares. 
					// This data may cause the flares to move around a little on the screen. It is small, and is really secondary to our primary task of showing you what flares you can see
					getSecondaryData(flares);
				}
			}
			else
			{
				getSecondaryData(selectedFlare);
			}
			
			// position the map around the flares and the person's position
			positionTheMap(flares);
			
			// redraw because a flare has been updated and there is new data
			mapView.invalidate();
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public class MapViewTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Global.log(" -> " + Global.getCurrentMethod());
			MapView mapView = (MapView) v;
			// Only the initial press selects a flare. Returning false lets the map still pan and
			// zoom on the same gesture.
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				Flare f = getClosestFlare( event, mapView );
				// In details mode, a tap away from every flare keeps the current selection. A tap
				// on the already selected flare skips setState and its redraw.
				if( detailsMode )
				{
					if( f == null )
					{
						f = selectedFlare;
					}
					// Don't keep repainting things that are the same object, takes too much cpu away from other important tasks
					if( f != null && f != selectedFlare )
					{
						detailsMode = true;
						selectedFlare = f;
						setState(detailsMode, selectedFlare, mapView);
					}
				}
				else
				{
					if( f != null )
					{
						detailsMode = true;
						selectedFlare = f;
						setState(detailsMode, selectedFlare, mapView);
					}
				}
			}				
			Global.log("<-  " + Global.getCurrentMethod());
			return false;
		}

		public Flare getClosestFlare( MotionEvent event, MapView mapView )
		{
			// go through all the flares and find out which one we are closest to
			Flare closestFlare = null;
			// Starts at MAX_VALUE so that a null or empty vector fails the 40-pixel test and
			// yields null.
			double closestDistance = Double.MAX_VALUE;
			
			if( flares != null )
			{
				// Vector methods lock on the vector itself, so holding that lock keeps other
				// threads from changing it during iteration.
				synchronized( flares )
				{
					for( Iterator<Flare> fI = flares.iterator(); fI.hasNext(); )
					{
						Flare f = fI.next();
						Point p = Global.getCanvasCoordinates( mapView, f );
						if( closestFlare == null )
						{
							closestFlare = f;
							closestDistance = getMapPixelDistance(event.getX(),event.getY(),p.x,p.y);
						}
						else
						{
							double distance = getMapPixelDistance(event.getX(),event.getY(),p.x,p.y);
							if( distance < closestDistance )
							{
								closestFlare = f;
								closestDistance = distance;
							}
						}
					}
				}
			}
			
			// if we are close to the flare, return it, otherwise return null
			if( closestDistance < 40.0 )
			{
				return( closestFlare );
			}
			return( null );
		}
		
		public double getMapPixelDistance(float x0, float y0, float x1, float y1)
		{
			float x = x1 - x0;
			float y = y1 - y0;
			// Straight-line pixel distance. For example, dx 3 and dy 4 gives 5.
			return( Math.sqrt( x * x + y * y ) );
		}
	}

	public void getPrimaryData(Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		Vector<PrimaryCallback> callbackHandler = new Vector<PrimaryCallback>();
		PrimaryCallback pCb = new PrimCallback();
		callbackHandler.add(pCb);
		ErrorHandler eH = new ErrorHandler(this,myHandler);
		((IridiumFlaresApp) getApplication()).getMainDetails(myPosition,callbackHandler,eH);
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public class PrimCallback implements PrimaryCallback
	{
		public PrimCallback()
		{
			Global.log(" -> " + Global.getCurrentMethod());
			Global.log("<-  " + Global.getCurrentMethod());
		}

		@Override
		public void processFlares(Vector<Flare> f)
		{
			Global.log(" -> " + Global.getCurrentMethod());
			// A null result is ignored and the previous flares stay on the map.
			if( f != null )
			{
				MapView mapView = (MapView) findViewById( R.id.theMap );
				// The new vector replaces the old one. The overlay is rebuilt around it before its
				// additional details are requested.
				flares = f;				
				mapView.getOverlays().clear();
				Position myPosition = ((IridiumFlaresApp) getApplication()).getMyPosition();
				Resources res = getApplicationContext().getResources();
				Drawable myPositionDrawable = res.getDrawable(R.drawable.my_position);
				mapOverlay = new MapDrawings(flares,myPosition,originalDetailsMode,detailsMode,selectedFlare,myPositionDrawable);
				mapView.getOverlays().add(mapOverlay);
				getSecondaryData(f);
			}
			Global.log("<-  " + Global.getCurrentMethod());
		}
	}

	/** Requests the additional details for these flares; the callbacks pass them along to the map drawing */
	public void getSecondaryData(Vector<Flare> f)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		Vector<SecondaryCallback> callbackHandler = new Vector<SecondaryCallback>();
		SecondaryCallback sCb = new SecCallback();
		callbackHandler.add(sCb);
		ProgressCallback pleaseWait = new ProgressCallback();
		ErrorHandler eH = new ErrorHandler(this,myHandler);
		((IridiumFlaresApp) getApplication()).getAdditionalDetails(f,callbackHandler,pleaseWait,eH);
		
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public void getSecondaryData(Flare f)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		Vector<Flare> vF = new Vector<Flare>();
		vF.add(f);
		getSecondaryData(vF);
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public class ProgressCallback implements Runnable
	{
		public void run()
		{
			Global.log(" -> " + Global.getCurrentMethod());
			// run may be called off the UI thread, so hiding the spinner is posted to myHandler.
			myHandler.post( new Runnable() 
			{
				public void run()
				{
					Global.log(" -> " + Global.getCurrentMethod());
					setProgressBarIndeterminateVisibility(false);
					Global.log("<-  " + Global.getCurrentMethod());
				}
			});
			Global.log("<-  " + Global.getCurrentMethod());
		}
	}
	
	public class SecCallback implements SecondaryCallback
	{
		public SecCallback()
		{
			Global.log(" -> " + Global.getCurrentMethod());
			Global.log("<-  " + Global.getCurrentMethod());
		}

		@Override
		public void processFlare(final Flare f)
		{
			Global.log(" -> " + Global.getCurrentMethod());
			
			ErrorHandler eH = new ErrorHandler(FlareActivity.this, myHandler);
			
			Position myPosition = ((IridiumFlaresApp) getApplication()).getMyPosition();
			
			final MapView mapView = (MapView) findViewById(R.id.theMap);
			((IridiumFlaresApp) getApplication()).processFlarePathDirection(f,mapView,myPosition,eH);

			// Update the display on the UI thread
			myHandler.post( new Runnable() 
			{
				public void run()
				{
					// View updates from this callback go through myHandler so they run on the UI
					// thread.
					mapView.invalidate();
					// When opened for one flare, show its box and frame it. Otherwise reframe all
					// flares as each one gains detail.
					if( originalDetailsMode )
					{
						showDetailsBox(f);
					}
					else
					{
						positionTheMap(flares);
					}
				}
			});
			Global.log("<-  " + Global.getCurrentMethod());
		}
	}
	
	public void showAboutScreen()
	{
		Global.log(" -> " + Global.getCurrentMethod());
        Intent i = new Intent();
		// The explicit class name has to match the AboutActivity package and class.
		i.setClassName("iridium.flares.two","iridium.flares.two.AboutActivity");
		startActivity(i);
		Global.log("<-  " + Global.getCurrentMethod());
	}

	/**
	 * Required by MapActivity. No route is drawn on this map.
	 */
	protected boolean isRouteDisplayed()
	{
		return( false );
	}

	public void positionTheMap(Vector<Flare> flares)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		MapView mapView = (MapView) findViewById(R.id.theMap);
		Position myPosition = ((IridiumFlaresApp) getApplication()).getMyPosition();
		positionTheMap(mapView,flares,myPosition);
		Global.log("<-  " + Global.getCurrentMethod());
	}

	public static void positionTheMap(MapView mapView, Vector<Flare> flares, Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		double minLatitude = getMinLatitude(flares,myPosition);
		double maxLatitude = getMaxLatitude(flares,myPosition);
		double minLongitude = getMinLongitude(flares,myPosition);
		double maxLongitude = getMaxLongitude(flares,myPosition);
		double latitudeSpan = maxLatitude-minLatitude;
		double longitudeSpan = maxLongitude-minLongitude;
		// If all counted points coincide, for example when only the user's position is counted,
		// fall back to a 0.25 degree box centred on the user. At latitude 51.5 that box runs from
		// 51.375 to 51.625.
		if( latitudeSpan < 0.000001 && longitudeSpan < 0.000001 )
		{
			// no flares to display right now, so display at a default zoom level
			latitudeSpan = 0.25;
			longitudeSpan = 0.25;
			minLatitude = myPosition.getLatitude()-latitudeSpan/2.0;
			maxLatitude = minLatitude+latitudeSpan;
			minLongitude = myPosition.getLongitude()-longitudeSpan/2.0;
			maxLongitude = minLongitude+longitudeSpan;
		}

		// GeoPoint takes microdegrees, so 51.5 degrees becomes 51500000.
		GeoPoint center = new GeoPoint((int) ((minLatitude+latitudeSpan/2.0) * 1e6),(int) ((minLongitude+longitudeSpan/2.0) * 1e6));
		MapController mapController = mapView.getController();
		mapController.animateTo(center);
		// The span is enlarged by 20% so points on the edge stay visible. A 0.25 degree span
		// requests 300000 microdegrees.
		mapController.zoomToSpan((int)(1.2*latitudeSpan*1e6),(int)(1.2*longitudeSpan*1e6));
		Global.log("<-  " + Global.getCurrentMethod());
	}
		
	public static double getMinLatitude(Vector<Flare> flares, Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		// The start values lie outside every real latitude (±90) and longitude (±180). The user's
		// position is always compared afterwards, so the result is never the start value.
		// myPosition must not be null.
		double min = 100.0;
		if( flares != null )
		{
			synchronized( flares )
			{
				for( Iterator<Flare> fI = flares.iterator(); fI.hasNext(); )
				{
					Flare f = fI.next();
					// Only detailed flares whose centre flare has a location count toward the
					// bounds. Other flares are left out of the map framing.
					Flare f2 = f.getFlareAtCenter();
					if( f.isDetailed() && f2 != null )
					{
						Position p = f2.getLocation();
						if( p != null )
						{
							double lat = p.getLatitude();
							if( lat < min )
							{
								min = lat;
							}
						}
					}
				}
			}
		}
		if( myPosition.getLatitude() < min )
		{
			min = myPosition.getLatitude();
		}
		Global.log("<-  " + Global.getCurrentMethod());
		return( min );
	}

	public static double getMaxLatitude(Vector<Flare> flares, Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		double max = -100.0;
		if( flares != null )
		{
			synchronized( flares )
			{
				for( Iterator<Flare> fI = flares.iterator(); fI.hasNext(); )
				{
					Flare f = fI.next();
					Flare f2 = f.getFlareAtCenter();
					if( f.isDetailed() && f2 != null )
					{
						Position p = f2.getLocation();
						if( p != null )
						{
							double lat = p.getLatitude();
							if( lat > max )
							{
								max = lat;
							}
						}
					}
				}
			}
		}
		if( myPosition.getLatitude() > max )
		{
			max = myPosition.getLatitude();
		}
		Global.log("<-  " + Global.getCurrentMethod());
		return( max );
	}

	public static double getMinLongitude(Vector<Flare> flares, Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		double min = 1000.0;
		if( flares != null )
		{
			synchronized( flares )
			{
				for( Iterator<Flare> fI = flares.iterator(); fI.hasNext(); )
				{
					Flare f = fI.next();
					Flare f2 = f.getFlareAtCenter();
					if( f.isDetailed() && f2 != null )
					{
						Position p = f2.getLocation();
						if( p != null )
						{
							double lon = p.getLongitude();
							if( lon < min )
							{
								min = lon;
							}
						}
					}
				}
			}
		}
		if( myPosition.getLongitude() < min )
		{
			min = myPosition.getLongitude();
		}
		Global.log("<-  " + Global.getCurrentMethod());
		return( min );
	}

	public static double getMaxLongitude(Vector<Flare> flares, Position myPosition)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		double max = -1000.0;
		if( flares != null )
		{
			synchronized( flares )
			{
				for( Iterator<Flare> fI = flares.iterator(); fI.hasNext(); )
				{
					Flare f = fI.next();
					Flare f2 = f.getFlareAtCenter();
					if( f.isDetailed() && f2 != null )
					{
						Position p = f2.getLocation();
						if( p != null )
						{
							double lon = p.getLongitude();
							if( lon > max )
							{
								max = lon;
							}
						}
					}
				}
			}
		}
		if( myPosition.getLongitude() > max )
		{
			max = myPosition.getLongitude();
		}
		Global.log("<-  " + Global.getCurrentMethod());
		return( max );
	}

	/** Fills the details box with the data of the given flare */
	public void displayFlareDetailsCommon(Flare f)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		try
		{
			// show the details box of the selected flare
			findViewById(R.id.flareDetails).setVisibility(View.VISIBLE);

			String text = f.getSatelliteName();
			((TextView)findViewById(R.id.satelliteName)).setText(text);

			Flare f2 = f.getFlareAtCenter();
			// The centre flare and its location must be present. A negative formatted value loses
			// its minus sign and gets S, otherwise N, and longitude likewise gets W or E.
			text = (Global.decimalFormat.format(f2.getLocation().getLatitude())) + "\u00B0";
			if( text.charAt(0) == '-' )
			{
				text = text.substring(1)+" S";
			}
			else
			{
				text = text+" N";
			}
			((TextView)findViewById(R.id.latitude)).setText(text);

			text = (Global.decimalFormat.format(f2.getLocation().getLongitude())) + "\u00B0";
			if( text.charAt(0) == '-' )
			{
				text = text.substring(1)+" W";
			}
			else
			{
				text = text+" E";
			}
			((TextView)findViewById(R.id.longitude)).setText(text);

			// Distance is shown in km and then in miles. 10 km becomes 6.21371192 mi before
			// formatting.
			text = (Global.decimalFormatDistance.format(f.getDistanceToCenter()))+" km";
			((TextView)findViewById(R.id.distanceKm)).setText(text);

			// kilometres to miles
			text = (Global.decimalFormatDistance.format(f.getDistanceToCenter()*0.621371192))+" mi";
			((TextView)findViewById(R.id.distanceMi)).setText(text);

			// The "You" fields come from the flare seen at the user's position, the "Center"
			// fields from the flare at its centre.
			text = f.getDate();
			((TextView)findViewById(R.id.dateYou)).setText(text);
			text = f.getFlareAtCenter().getDate();
			((TextView)findViewById(R.id.dateCenter)).setText(text);

			text = f.getTime();
			((TextView)findViewById(R.id.timeYou)).setText(text);
			text = f.getFlareAtCenter().getTime();
			((TextView)findViewById(R.id.timeCenter)).setText(text);

			text = Global.decimalFormat.format(f.getMagnitude());
			((TextView)findViewById(R.id.magnitudeYou)).setText(text);
			text = Global.decimalFormat.format(f.getFlareAtCenter().getMagnitude());
			((TextView)findViewById(R.id.magnitudeCenter)).setText(text);

			text = Global.decimalFormat.format(f.getAzimuth());
			((TextView)findViewById(R.id.azimuthYou)).setText(text);
			text = Global.decimalFormat.format(f.getFlareAtCenter().getAzimuth());
			((TextView)findViewById(R.id.azimuthCenter)).setText(text);

			text = Global.decimalFormat.format(f.getElevation());
			((TextView)findViewById(R.id.elevationYou)).setText(text);
			text = Global.decimalFormat.format(f.getFlareAtCenter().getElevation());
			((TextView)findViewById(R.id.elevationCenter)).setText(text);

		}
		catch( IridiumException e )
		{
			new ErrorHandler(this,myHandler).processError(e);
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}
	
	private void removeDetailsBox()
	{
		Global.log(" -> " + Global.getCurrentMethod());
		View v = findViewById(R.id.flareDetails);
		if( v != null )
		{
			v.setVisibility(View.GONE);
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}

	private void showDetailsBox(Flare f)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		displayFlareDetailsCommon(f);
		// Only when opened for a single flare does the map recentre on it. A flare picked on the
		// map leaves the view where it is.
		if( originalDetailsMode )
		{
			Vector<Flare> vF = new Vector<Flare>();
			vF.add(f);
			positionTheMap(vF);
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}

	/**
	 * Sets the selection and mode, shows or hides the box, and passes both to the overlay. Before
	 * the first position there is no overlay yet; the one built then takes this mode and selection.
	 */
	public void setState(boolean b, Flare f, MapView v)
	{
		selectedFlare = f;
		detailsMode = b;
		if( !detailsMode )
		{
			removeDetailsBox();	
		}
		else
		{
			showDetailsBox(f);
		}
		if( mapOverlay != null )
		{
			mapOverlay.setState(detailsMode, selectedFlare);
		}
		v.invalidate();		
	}
	
}
