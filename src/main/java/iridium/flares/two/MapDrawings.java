/*
 * Draws a map overlay: on every pass it paints the user's position with an accuracy circle, then
 * each Flare as a marker with an optional line across the map along its direction. The list, the
 * mode flags and the selection are given to the constructor, and setState can change the mode and
 * selection before the next pass. All paints are built once in the constructor, and drawFlare
 * picks the highlighted or plain set for each flare. The flare Vector is locked while it is
 * iterated. An optional listener runs at the end of each pass.
 */
package iridium.flares.two;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Iterator;
import java.util.Vector;

public class MapDrawings extends Overlay {
	/**
	 * Holds the caller's Vector itself, since the constructor assigns the reference. draw
	 * synchronizes on it while iterating, so writers should lock it too. Null is allowed, and then
	 * draw shows no flares.
	 */
	private Vector<Flare> flares;
	
	// **** static constants:
	private static final int FLARE_MARKER_WIDTH_OUTER = 3;
	private static final int FLARE_MARKER_WIDTH_INNER = 3;
	private static final int FLARE_PATH_WIDTH = 1;
	private static final int FLARE_PATH_WIDTH_SEL = 2;

	private static final int FLARE_MARKER_OUTER_COLOR = Color.rgb(255, 0, 0);
	private static final int FLARE_MARKER_INNER_COLOR = Color.rgb(255, 255, 0);
	private static final int FLARE_PATH_COLOR_INNER = Color.rgb(210, 0, 0);

	/**
	 * The selected set differs from the plain set in the inner marker color (green instead of
	 * yellow) and the path, which is brighter and 2 px instead of 1. The outer marker red is the
	 * same in both sets.
	 */
	private static final int FLARE_MARKER_OUTER_COLOR_SEL = Color.rgb(255, 0, 0);
	private static final int FLARE_MARKER_INNER_COLOR_SEL = Color.rgb(0, 255, 0);
	private static final int FLARE_PATH_COLOR_INNER_SEL = Color.rgb(255, 0, 0);

	// ***** instance members:
	Paint flarePathPaintSel;
	Paint flareMarkerPaintOuterSel;
	Paint flareMarkerPaintInnerSel;
	Paint flarePathPaintNoSel;
	Paint flareMarkerPaintOuterNoSel;
	Paint flareMarkerPaintInnerNoSel;
	/**
	 * These are scratch slots: drawFlare points them at either the Sel or the NoSel paints on
	 * every call, so they carry nothing from one flare to the next.
	 */
	Paint flarePathPaint;
	Paint flareMarkerPaintOuter;
	Paint flareMarkerPaintInner;
	
	Paint positionAccuracyOuter;
	Paint positionAccuracyInner;
	
	/**
	 * When true, draw skips every flare in the Vector and shows only the selected one.
	 */
	private boolean originalDetailsMode;
	/**
	 * Highlighted paints are used only when this is true and the flare equals selectedFlare.
	 */
	private boolean detailsMode;
	private Flare selectedFlare;
	private Drawable myPositionMarker;
	private Position myPosition;
	private Runnable onDrawListener;
	
	public MapDrawings(Vector<Flare> flares, Position myPosition, boolean originalDetailsMode,
						boolean detailsMode,
						Flare selectedFlare,
						Drawable myPositionMarker) {
		super();
		
		flarePathPaintSel = new Paint();
		flareMarkerPaintOuterSel = new Paint();
		flareMarkerPaintInnerSel = new Paint();
		flarePathPaintNoSel = new Paint();
		flareMarkerPaintOuterNoSel = new Paint();
		flareMarkerPaintInnerNoSel = new Paint();

		positionAccuracyOuter = new Paint();
		positionAccuracyInner = new Paint();
		
		this.flares = flares;
		this.myPositionMarker = myPositionMarker;
		this.myPosition = myPosition;
		this.originalDetailsMode = originalDetailsMode;
		this.detailsMode = detailsMode;
		this.selectedFlare = selectedFlare;

		flarePathPaintSel.setColor(FLARE_PATH_COLOR_INNER_SEL);
		flarePathPaintSel.setStrokeWidth(FLARE_PATH_WIDTH_SEL);
		flarePathPaintSel.setStyle(Paint.Style.STROKE);
		flarePathPaintSel.setAntiAlias(false);

		flareMarkerPaintOuterSel.setColor(FLARE_MARKER_OUTER_COLOR_SEL);
		flareMarkerPaintOuterSel.setStrokeWidth(FLARE_MARKER_WIDTH_OUTER);
		
		flareMarkerPaintInnerSel.setColor(FLARE_MARKER_INNER_COLOR_SEL);
		flareMarkerPaintInnerSel.setStrokeWidth(FLARE_MARKER_WIDTH_INNER);
		
		flarePathPaintNoSel.setColor(FLARE_PATH_COLOR_INNER);
		flarePathPaintNoSel.setStyle(Paint.Style.STROKE);
		flarePathPaintNoSel.setAntiAlias(false);
		flarePathPaintNoSel.setStrokeWidth(FLARE_PATH_WIDTH);

		flareMarkerPaintOuterNoSel.setColor(FLARE_MARKER_OUTER_COLOR);
		flareMarkerPaintOuterNoSel.setStrokeWidth(FLARE_MARKER_WIDTH_OUTER);
		
		flareMarkerPaintInnerNoSel.setColor(FLARE_MARKER_INNER_COLOR);
		flareMarkerPaintInnerNoSel.setStrokeWidth(FLARE_MARKER_WIDTH_INNER);

		positionAccuracyOuter.setColor(Color.rgb(100, 100, 255));
		positionAccuracyOuter.setAntiAlias(true);
		// setAlpha comes after setColor because setColor also sets alpha, and Color.rgb is fully
		// opaque. The ring ends at alpha 0xa8 and the fill at 0x30.
		positionAccuracyOuter.setAlpha(0xa8);
		positionAccuracyOuter.setStrokeWidth(2);
		positionAccuracyOuter.setStyle(Paint.Style.STROKE);
		
		positionAccuracyInner.setColor(Color.rgb(100, 100, 255));
		positionAccuracyInner.setAntiAlias(true);
		positionAccuracyInner.setAlpha(0x30);
		positionAccuracyInner.setStyle(Paint.Style.FILL);
	}

	// **** OVERLAY:
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The position is painted first so that flare lines and marks land on top of it. It is
		// drawn on every pass, with or without flares.
		drawMyPosition(canvas, myPosition, mapView, positionAccuracyOuter, positionAccuracyInner);

		if (flares != null) {
			synchronized(flares) {
				for (Iterator<Flare> iterator = flares.iterator(); iterator.hasNext();) {
					Flare flare = iterator.next();
					// Skipping the selected flare here keeps it from being drawn twice, since it
					// is drawn again below.
					if (!originalDetailsMode && !flare.equals(selectedFlare)) {
						drawFlare(canvas, mapView, flare);
					}
				}
				// the selected flare is drawn last so that it stays on top
				if (selectedFlare != null) {
					// The selected flare is drawn even if it is not in the Vector. When
					// detailsMode is false it gets the plain paints.
					drawFlare(canvas, mapView, selectedFlare);
				}
			}
		}
		
		if (onDrawListener != null) {
			// Runs on the drawing thread after every pass, including passes where flares is null.
			onDrawListener.run();
		}
	}

	private void drawFlare(Canvas canvas, MapView mapView, Flare flare) {
		boolean isSelected = (detailsMode && flare.equals(selectedFlare));
		if (isSelected) {
			flarePathPaint = flarePathPaintSel;
			flareMarkerPaintOuter = flareMarkerPaintOuterSel;
			flareMarkerPaintInner = flareMarkerPaintInnerSel;
		}
		else {
			flarePathPaint = flarePathPaintNoSel;
			flareMarkerPaintOuter = flareMarkerPaintOuterNoSel;
			flareMarkerPaintInner = flareMarkerPaintInnerNoSel;
		}
		Flare flareAtCenter = flare.getFlareAtCenter();
		
		Point canvasCoordinates = Global.getCanvasCoordinates(mapView, flare);
		// Nothing is drawn unless all three hold. A null point from Global.getCanvasCoordinates
		// means the flare is skipped.
		if (flare.isDetailed() && flareAtCenter != null && canvasCoordinates != null) {
			double azimuth = flareAtCenter.getFlarePathDirection();
			// An azimuth outside [0, 2π), such as a negative one, drops only the path line; the
			// location mark is still drawn.
			if (azimuth >= 0.0 && azimuth < 2 * Math.PI) {
				drawFlarePath(canvas, canvasCoordinates, azimuth, flarePathPaint);
			}
			drawLocationMark(canvas, canvasCoordinates, flareMarkerPaintInner, flareMarkerPaintOuter);
		}
	}

	/**
	 * Only stores the values for the next draw pass; originalDetailsMode is left unchanged.
	 */
	public void setState(boolean detailsMode, Flare touchedFlare) {
		this.detailsMode = detailsMode;
		selectedFlare = touchedFlare;
	}

	public void setOnDrawListener(Runnable onDrawListener) {
		this.onDrawListener = onDrawListener;
	}

	public void drawMyPosition(Canvas canvas, Position myPosition, MapView mapView, Paint positionAccuracyOuter, Paint positionAccuracyInner) {
		Point canvasCoordinates = Global.getCanvasCoordinates(mapView, myPosition);
		// The accuracy, in meters, becomes the pixel radius of the circle at the current zoom and
		// latitude.
		float accu = pixelsFromMeters(mapView, myPosition.getLatitude(), myPosition.getAccuracy());
		// The translucent fill goes down first and the ring over it, so the edge stays visible.
		canvas.drawCircle(canvasCoordinates.x, canvasCoordinates.y, accu, positionAccuracyInner);
		canvas.drawCircle(canvasCoordinates.x, canvasCoordinates.y, accu, positionAccuracyOuter);
		// The marker is a fixed 30×30 px square centered on the point, so unlike the accuracy
		// circle it does not scale with zoom.
		myPositionMarker.setBounds(canvasCoordinates.x - 15,
									canvasCoordinates.y - 15,
									canvasCoordinates.x + 15,
									canvasCoordinates.y + 15);
		myPositionMarker.draw(canvas);
	}

	// the distance is converted at the equator scale, then widened by 1/cos(latitude) as Mercator is
	public float pixelsFromMeters(MapView mapView, double lat, double meters){
		// Worked case: at latitude 60° the cosine is 0.5, so a distance worth 10 px at the equator
		// becomes 20 px. Near the poles the cosine nears 0 and the radius grows very large.
		float pixels = (float) (mapView.getProjection().metersToEquatorPixels((float) meters) / Math.cos(Math.toRadians(lat)));
		return pixels;
	}

	public void drawLocationMark(Canvas canvas, Point canvasCoordinates, Paint paintInner, Paint paintOuter) {
		// These paints never set a style, so they keep Paint's default FILL. The result is a 6 px
		// disc with a 3 px disc drawn over it.
		canvas.drawCircle(canvasCoordinates.x, canvasCoordinates.y, 6, paintOuter);
		canvas.drawCircle(canvasCoordinates.x, canvasCoordinates.y, 3, paintInner);
	}
	
	// draws a line through the given point in the azimuth direction, long enough to cross the whole canvas
	public void drawFlarePath(Canvas canvas, Point canvasCoordinates, double azimuth, Paint paint) {
		// Folds the angle into [0, π]. The sign lost in folding is put back on deltaY below.
		double correctedAzimuth = (azimuth > Math.PI ? 2 * Math.PI - azimuth : azimuth);
		double deltaX = Math.cos(correctedAzimuth);
		// deltaY is the sine of the folded angle and so is never negative. After the sign fix,
		// (deltaX, deltaY) equals (cos azimuth, sin azimuth).
		double deltaY = Math.sqrt(1 - Math.pow(deltaX, 2));
		if (azimuth > Math.PI) {
			deltaY = -deltaY;
		}
		double diagonal = Math.sqrt(Math.pow(canvas.getWidth(), 2) + Math.pow(canvas.getHeight(), 2));

		double startX = canvasCoordinates.x;
		double startY = canvasCoordinates.y;
		double deltaX2;
		double deltaY2;
		// The larger component is scaled to exactly diagonal, so each half of the line is at least
		// that long. Dividing by the larger component also avoids dividing by a value near zero.
		if (Math.abs(deltaY) > Math.abs(deltaX)) {
			deltaX2 = diagonal * Math.signum(deltaY);
			deltaY2 = diagonal * deltaX / Math.abs(deltaY);
		}
		else {
			deltaX2 = diagonal * deltaY / Math.abs(deltaX);
			deltaY2 = diagonal * Math.signum(deltaX);
		}
		// The screen offset is (deltaX2, -deltaY2), which lies along (sin azimuth, -cos azimuth)
		// with y growing downward. Trace π/2: deltaX ≈ 0 and deltaY = 1, so deltaX2 = diagonal and
		// deltaY2 ≈ 0, giving a horizontal line. Azimuth 0 gives a vertical one.
		double lineStartX = startX + deltaX2;
		double lineStartY = startY - deltaY2;
		
		// The stop point mirrors the start through the given point, so the line is centered on it.
		double stopX = startX - deltaX2;
		double stopY = startY - (-deltaY2);
		
		canvas.drawLine((float) lineStartX, (float) lineStartY, (float) stopX, (float) stopY, paint);
	}

}
