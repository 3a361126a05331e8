// Stand-in for the Google Maps add-on (com.google.android.maps) that a phone provides; no registry
// serves it. Only the members this app calls.
package com.google.android.maps;

import android.graphics.Point;

/** Turns map positions into the view's pixels. */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	float metersToEquatorPixels(float meters);
}
