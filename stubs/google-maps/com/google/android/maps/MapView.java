// Stand-in for the Google Maps add-on (com.google.android.maps) that a phone provides; no registry
// serves it, and no map tiles are drawn. Only the members this app calls: it keeps a centre and a
// span, projects positions linearly onto its size, and draws its overlays.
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
	private static final double METERS_PER_EQUATOR_DEGREE = 111319.49;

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

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = getWidth() / 2 + (int) ((long) (in.getLongitudeE6() - center.getLongitudeE6()) * getWidth() / longitudeSpanE6);
				out.y = getHeight() / 2 - (int) ((long) (in.getLatitudeE6() - center.getLatitudeE6()) * getHeight() / latitudeSpanE6);
				return out;
			}

			public float metersToEquatorPixels(float meters) {
				return (float) (meters / METERS_PER_EQUATOR_DEGREE * 1e6 * getWidth() / longitudeSpanE6);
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
