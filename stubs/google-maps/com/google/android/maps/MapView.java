// Stand-in for the Google Maps add-on (com.google.android.maps) that a phone provides; no registry
// serves it, and no map tiles are drawn. Only the members this app calls: it keeps a centre and a
// span, projects positions (Mercator) so that the span fits its size, and draws its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final double EARTH_RADIUS_METERS = 6378137;

	GeoPoint center = new GeoPoint(0, 0);
	int latitudeSpanE6 = 1000000;
	int longitudeSpanE6 = 1000000;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
		}
		return zoomControls;
	}

	/** Mercator's northing of a latitude given in microdegrees. */
	private static double northing(double latitudeE6) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitudeE6 / 1e6) / 2));
	}

	/**
	 * Pixels per radian of longitude, such that the span fits the view (or the screen, before the
	 * view is laid out).
	 */
	private double scale() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		double spanNorthing = northing(center.getLatitudeE6() + latitudeSpanE6 / 2.0) - northing(center.getLatitudeE6() - latitudeSpanE6 / 2.0);
		return Math.min(width / Math.toRadians(longitudeSpanE6 / 1e6), height / spanNorthing);
	}

	public Projection getProjection() {
		final double scale = scale();
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = getWidth() / 2 + (int) Math.round(Math.toRadians((in.getLongitudeE6() - center.getLongitudeE6()) / 1e6) * scale);
				out.y = getHeight() / 2 - (int) Math.round((northing(in.getLatitudeE6()) - northing(center.getLatitudeE6())) * scale);
				return out;
			}

			public float metersToEquatorPixels(float meters) {
				return (float) (meters / EARTH_RADIUS_METERS * scale);
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}
}
