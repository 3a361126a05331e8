// Stand-in for the Google Maps add-on (com.google.android.maps) that a phone provides; no registry
// serves it. Only the members this app calls.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn on top of the map; MapView calls draw each time it is drawn. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
