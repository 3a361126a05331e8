/*
 * Main list screen. On first creation it builds the layout, shows a spinner and registers for
 * network location. The first position fix unregisters the listener, stores the position on the
 * application object and requests the main flare details with a PrimCallback. That callback binds
 * the list through the handler, requests the additional details and hides the spinner. After
 * recreation, saved state is restored and work resumes from whichever step had been reached. The
 * map button and list clicks pass flares to the flare screen through the application's intent
 * fields.
 */
package iridium.flares.two;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Vector;

public class IridiumFlaresTwoActivity extends ListActivity implements LocationListener, Resettable
	{
	/**
	 * The first suffix for keys written into the saved-state Bundle. The application object
	 * derives all further suffixes from it.
	 */
	public static final int START_SUFFIX = 0;

	/**
	 * Created while the activity is constructed on the UI thread, so posted runnables run there
	 * even when callbacks arrive on other threads.
	 */
	public Handler myHandler = new Handler();
    private boolean firstRun;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
	Global.log(" -> " + Global.getCurrentMethod());
	super.onCreate(savedInstanceState);

	// Must come before setContentView, which initGui calls. The window feature cannot be requested
	// after content is set.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    // Only a fresh start runs init. A recreated activity rebuilds its screen in
    // onRestoreInstanceState instead.
    firstRun = savedInstanceState == null;
    if (firstRun) {init();}
	
	Global.log("<-  " + Global.getCurrentMethod());
	}

	@Override
	public void onDestroy() {
	
	Global.log(" -> " + Global.getCurrentMethod());
	super.onDestroy();
	((IridiumFlaresApp)getApplication()).removeLocationListener(this);

	Global.log("<-  " + Global.getCurrentMethod());
	}
	
	// Restores the application state and resumes loading the flares.
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	
		Global.log(" -> " + Global.getCurrentMethod());
		super.onRestoreInstanceState(savedInstanceState);
		((IridiumFlaresApp)this.getApplication()).onRestoreInstanceState(savedInstanceState, START_SUFFIX);
		
		// Three cases: with no saved position, location is requested again. With a position but no
		// flares, the download restarts from that position. With both, the saved flares are bound
		// directly.
		if (!firstRun) {
			this.initGui();
			setProgressBarIndeterminateVisibility(true);
			
			Position myPosition = ((IridiumFlaresApp)this.getApplication()).getMyPosition();
			if (myPosition == null)
				{this.setMyPosition();}
			else {
				Vector<Flare> flares = ((IridiumFlaresApp)this.getApplication()).getFlares();
				if (flares == null) {
					this.onLocationChanged(myPosition);
					} else {
						PrimaryCallback primCallback = new PrimCallback();
						primCallback.processFlares(flares);
						}
				}
		}
		Global.log("<-  " + Global.getCurrentMethod());
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Global.log(" -> " + Global.getCurrentMethod());
	    super.onSaveInstanceState(savedInstanceState);
		((IridiumFlaresApp)this.getApplication()).onSaveInstanceState(savedInstanceState, START_SUFFIX);
		Global.log("<-  " + Global.getCurrentMethod());
		}

	public boolean onCreateOptionsMenu(Menu menu) {
		Global.log(" -> " + Global.getCurrentMethod());
		// Each item gets its own group and order 0, so they appear in the order added.
		menu.add(0, Global.MENU_BACK, 0, R.string.menu_back);
		menu.add(1, Global.MENU_ABOUT, 0, R.string.menu_about);
		menu.add(2, Global.MENU_OTHER_APPS, 0, R.string.menu_other_apps);
		Global.log("<-  " + Global.getCurrentMethod());
	    return super.onCreateOptionsMenu(menu);
		}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Global.log(" -> " + Global.getCurrentMethod());
		boolean result = true;
		// Ids not handled here fall through to the superclass, whose result is returned.
		if (item.getItemId() == Global.MENU_ABOUT) {
			this.showAboutScreen();
			} else if (item.getItemId() == Global.MENU_BACK) {
				this.finish();
			} else if (item.getItemId() == Global.MENU_OTHER_APPS) {
				Intent myIntent = new Intent();
   			 	myIntent.setAction(Intent.ACTION_VIEW);
  			 	myIntent.setData(Uri.parse(this.getResources().getString(R.string.uri_other_apps)));
   			 	this.startActivity(myIntent);				
			} else {
				result = super.onOptionsItemSelected(item);		
				}
		Global.log("<-  " + Global.getCurrentMethod());
		return result;
		}
	
	public void init() {
		
		Global.log(" -> " + Global.getCurrentMethod());

	    this.initGui();
		setProgressBarIndeterminateVisibility(true);

		this.setMyPosition();
		Global.log("<-  " + Global.getCurrentMethod());
		}

    /**
     * Only registers the listener and shows a toast. The position itself arrives later in
     * onLocationChanged.
     */
    public void setMyPosition() {
    	((IridiumFlaresApp)this.getApplication()).addLocationListener(this);
    	CharSequence message = "Determining your location...";     	
 		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
   }

	public void initGui() {
		// The layout must be set before findViewById, or the buttons are not found.
		this.setContentView(R.layout.main);
	
		Button mapButton = (Button)findViewById(R.id.mapButton);
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.log(" -> " + Global.getCurrentMethod());
				// Passes whatever list the application holds at click time, which may still be
				// null before a download finishes, with details off and no selected flare.
				showFlaresScreen(((IridiumFlaresApp)getApplication()).getFlares(), false, null);
				Global.log("<-  " + Global.getCurrentMethod());
				}
			});

		Button helpButton = (Button)findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.log(" -> " + Global.getCurrentMethod());
				showAboutScreen();
				Global.log("<-  " + Global.getCurrentMethod());
				}
			});

		}


	/**
	 * The intent carries only the target class. The flares, mode and selected flare travel through
	 * the application object, set before the activity is started.
	 */
	public void showFlaresScreen(Vector<Flare> flares, boolean details, Flare flare) {
		Global.log(" -> " + Global.getCurrentMethod());
        Intent i = new Intent();
        i.setClassName("iridium.flares.two", "iridium.flares.two.FlareActivity");
        ((IridiumFlaresApp)this.getApplication()).setIntentDetailsMode(details);
        ((IridiumFlaresApp)this.getApplication()).setIntentFlares(flares);
        ((IridiumFlaresApp)this.getApplication()).setIntentSelectedFlare(flare);
        this.startActivity(i);
		Global.log("<-  " + Global.getCurrentMethod());
		}
	
	public void showAboutScreen() {
		Global.log(" -> " + Global.getCurrentMethod());
        Intent i = new Intent();
        i.setClassName("iridium.flares.two", "iridium.flares.two.AboutActivity");
        this.startActivity(i);
		Global.log("<-  " + Global.getCurrentMethod());
		}

	// Init and clean.
    public void cleanUp() {
    	Global.log(" -> " + Global.getCurrentMethod());
    	((IridiumFlaresApp)this.getApplication()).cleanUp();
    	Global.log("<-  " + Global.getCurrentMethod());
    	}
    
    public void reInitialize() {
    	Global.log(" -> " + Global.getCurrentMethod());
    	((IridiumFlaresApp)this.getApplication()).reInitialize();
    	Global.log("<-  " + Global.getCurrentMethod());
    	}
    
    // Location methods.
	public void onLocationChanged(Location location) {
		Global.log(" -> " + Global.getCurrentMethod());
		
		if (location != null) {
			Position myPosition = new Position(location);
			this.onLocationChanged(myPosition);			
			} 
		Global.log("<-  " + Global.getCurrentMethod());
		}
	
	/**
	 * Also called directly from onRestoreInstanceState with a saved position. The listener is
	 * removed first, so only one fix starts a download. Each call with a non-null position starts
	 * a new download.
	 */
	public void onLocationChanged(Position myPosition) {
		Global.log(" -> " + Global.getCurrentMethod());
		
		if (myPosition != null) {

			((IridiumFlaresApp)this.getApplication()).removeLocationListener(this);
	
			CharSequence message = "Your location is " + myPosition.toStringId();     	
    		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

			Global.log("    New location: " + myPosition + ". Accuracy: " + myPosition.getAccuracy());	
			((IridiumFlaresApp)this.getApplication()).setMyPosition(myPosition);

			// Starting the Iridium Flares search.
			message = "Downloading flares...";     	
    		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
 
			this.setProgressBarIndeterminateVisibility(true);
			
			Vector<PrimaryCallback> primCallbacks = new Vector<PrimaryCallback>();
			PrimaryCallback primCallback = new PrimCallback();
			primCallbacks.add(primCallback);
    	  	// The error handler gets this activity's handler, so errors found on other threads can
    	  	// be reported on the UI thread.
    	  	ErrorHandler errorHandler = new ErrorHandler(this, myHandler);
        	((IridiumFlaresApp)this.getApplication()).getMainDetails(myPosition, primCallbacks, errorHandler);
		
    }
		Global.log("<-  " + Global.getCurrentMethod());
	}


	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    /**
     * Receives the main flare list. It is also called directly from onRestoreInstanceState with
     * flares already held.
     */
    public class PrimCallback implements PrimaryCallback {

        public PrimCallback() {
        	Global.log(" -> " + Global.getCurrentMethod());
        	Global.log("<-  " + Global.getCurrentMethod());
        };
        
		public void processFlares(final Vector<Flare> flares) {

	        Global.log(" -> " + Global.getCurrentMethod());

			// A null list skips binding and the secondary request, but the spinner is still hidden
			// below.
			if (flares != null) {
            
				// Binding Flares to the list.
				myHandler.post(new Runnable() {
					public void run() {

						Global.log(" -> " + Global.getCurrentMethod());
						FlareListAdapter listAdapter = new FlareListAdapter(IridiumFlaresTwoActivity.this, flares);			
						IridiumFlaresTwoActivity.this.setListAdapter(listAdapter);
						IridiumFlaresTwoActivity.this.getListView().setTextFilterEnabled(false);
						Global.log("<-  " + Global.getCurrentMethod());
						}});
				
				Vector<SecondaryCallback> secCallbacks = new Vector<SecondaryCallback>();
			    ErrorHandler errorHandler = new ErrorHandler(IridiumFlaresTwoActivity.this, myHandler);
			    ((IridiumFlaresApp)IridiumFlaresTwoActivity.this.getApplication()).getAdditionalDetails(
			    		flares, secCallbacks, null, errorHandler);
			    }
			// Posted in every case, so the spinner stops whether or not flares arrived.
			myHandler.post(new Runnable() {public void run() {
				IridiumFlaresTwoActivity.this.setProgressBarIndeterminateVisibility(false); // Processing finished.
	        	}});
            Global.log("<-  " + Global.getCurrentMethod());
			}
		}
	
   
	@Override
	protected void onListItemClick( ListView listView, View item, int position, long id) {
		Global.log(" -> " + Global.getCurrentMethod());
        super.onListItemClick(listView, item, position, id);
        // Position 0 is the header and never opens details. The list must be a FlareListView, and
        // each row's tag must be ListItemParts.
        if (position > 0) 
        	{
            // The row tag holds the parts of that row, whose flare is shown selected among the
            // list view's full flare list.
            ListItemParts listItemParts = (ListItemParts)item.getTag();
            Vector<Flare> flares = ((FlareListView)listView).getFlares();
            Flare flare = listItemParts.flare;
            this.showFlaresScreen(flares, true, flare);
        	}
		Global.log("<-  " + Global.getCurrentMethod());
	}
	
}
