// Stand-in for the Google Maps add-on (com.google.android.maps) that a phone provides; no registry
// serves it. Only the members this app calls.
package com.google.android.maps;

/** Moves the map: sets the centre and the span that its MapView shows. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		mapView.latitudeSpanE6 = Math.max(latitudeSpanE6, 1);
		mapView.longitudeSpanE6 = Math.max(longitudeSpanE6, 1);
		mapView.invalidate();
	}
}
