/*
 * Holds the six text views of one list row plus the flare that row shows. getViewList returns the
 * views in a fixed order, and VIEW_COUNT equals that count, so both must change together.
 */
package iridium.flares.two;

import android.view.View;
import android.widget.TextView;

import java.util.Vector;

public class ListItemParts {
	
	public static int VIEW_COUNT = 6;
	
	public TextView date;
	public TextView time;
	public TextView magnitude;
  	public TextView elevation;
  	public TextView azimuth;
  	public TextView satelliteName;
  			
	public Flare flare;
	
    public Vector<View> getViewList() {
    	
    	Vector<View> views = new Vector<View>();

    	views.add(this.date);
    	views.add(this.time);
    	views.add(this.magnitude);
    	views.add(this.elevation);
    	views.add(this.azimuth);
    	views.add(this.satelliteName);
    	
    	return views;
    	}
    
	}
