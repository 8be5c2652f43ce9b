/*
 * Stand-in for Play services maps' GoogleMap: a renderer stand-in, not a map. It keeps the
 * markers, circles, polygons, polylines and the camera the code sets, so tests can read them back
 * (getMarkers, getCameraPosition, ...). Camera updates apply at once (an animation is a move), and
 * the camera-change listener hears of them on the main looper. A marker tap, on the view or through
 * performMarkerClick, goes to the marker-click listener and else opens the info window through the
 * InfoWindowAdapter. Its view draws a plain background with dots and lines. Its nested interfaces
 * are the map's callbacks.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	/**
	 * Told when an animated camera move is done.
	 */
	public interface CancelableCallback {
		void onFinish();
	}

	/**
	 * Makes the view of a marker's info window.
	 */
	public interface InfoWindowAdapter {
		/** The whole window, or null to use getInfoContents in the default frame. */
		View getInfoWindow(Marker marker);

		/** The window's contents, or null for the default title and snippet. */
		View getInfoContents(Marker marker);
	}

	/**
	 * Told the camera position after the camera moved.
	 */
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/**
	 * Told of a tap on a marker.
	 */
	public interface OnMarkerClickListener {
		/** True when the tap is handled, false for the default behaviour. */
		boolean onMarkerClick(Marker marker);
	}

	/** Zoom limits of the map: the whole world, and street level. */
	static final float MIN_ZOOM = 2.0F;
	static final float MAX_ZOOM = 21.0F;
	/** How far from a marker's anchor a tap still hits it, in dp. */
	private static final float TAP_RADIUS_DP = 24.0F;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** What the map fragment shows. */
	final View view;
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
	private boolean cameraChangePosted;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();

	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;

	GoogleMap(Context context) {
		this.context = context;
		this.view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawMap(canvas, getWidth(), getHeight());
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					tap(event.getX(), event.getY());
				}
				return true;
			}
		};
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this, options);
		circles.add(circle);
		redraw();
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		redraw();
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(this, options);
		polygons.add(polygon);
		redraw();
		return polygon;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition next = update.apply(camera, width(), height(), density());
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
		camera = new CameraPosition(next.target, zoom);
		redraw();
		if (!cameraChangePosted) {
			cameraChangePosted = true;
			post(new Runnable() {
				@Override
				public void run() {
					cameraChangePosted = false;
					if (cameraChangeListener != null) {
						cameraChangeListener.onCameraChange(camera);
					}
				}
			});
		}
	}

	/** animateCamera: the stand-in moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * animateCamera with a duration: the stand-in moves at once and then, on the main looper,
	 * tells the callback the move is done.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		animateCamera(update);
		if (callback != null) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** The markers on the map, oldest first. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public List<Polygon> getPolygons() {
		return Collections.unmodifiableList(new ArrayList<Polygon>(polygons));
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The open info window's view, or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	/**
	 * A tap on the marker. The marker-click listener gets it first; unless it returns true, the
	 * camera centers on the marker and its info window opens, as the real map does.
	 *
	 * @return whether the listener handled the tap
	 */
	public boolean performMarkerClick(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return true;
		}
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		showInfoWindow(marker);
		return false;
	}

	/**
	 * Opens the marker's info window, closing any other. The adapter's getInfoWindow gives the whole
	 * window, else its getInfoContents the contents; without either, a window shows the title and
	 * snippet, and a marker with no title gets none.
	 */
	public void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			if (marker.getTitle() == null) {
				return;
			}
			TextView text = new TextView(context);
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.measure(View.MeasureSpec.makeMeasureSpec(width(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height(), View.MeasureSpec.AT_MOST));
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		infoWindowMarker = marker;
		infoWindow = window;
		redraw();
	}

	/** Closes the marker's info window if it is the open one. */
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindow = null;
			redraw();
		}
	}

	/** Takes a marker, circle, polygon or polyline off the map. */
	public void removeShape(Object shape) {
		if (shape instanceof Marker) {
			hideInfoWindow((Marker) shape);
		}
		markers.remove(shape);
		circles.remove(shape);
		polygons.remove(shape);
		polylines.remove(shape);
		redraw();
	}

	/** Asks the view to draw again, from any thread. */
	public void redraw() {
		view.postInvalidate();
	}

	void post(Runnable task) {
		handler.post(task);
	}

	/** The map's width in pixels, or the screen's before the view is laid out. */
	private int width() {
		return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
	}

	private int height() {
		return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
	}

	private float density() {
		return metrics().density;
	}

	private DisplayMetrics metrics() {
		return context.getResources().getDisplayMetrics();
	}

	/** Mercator x of the point, 0 to 1 from west to east. */
	static double x(LatLng point) {
		return point.longitude / 360.0 + 0.5;
	}

	/** Mercator y of the point, 0 to 1 from north to south (clamped near the poles). */
	static double y(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		double y = 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
		return Math.max(0.0, Math.min(1.0, y));
	}

	/** The latitude at Mercator y. */
	static double latitude(double y) {
		return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
	}

	/** Map pixels per unit of the Mercator plane at the current zoom. */
	private double scale() {
		return 256.0 * density() * Math.pow(2.0, camera.zoom);
	}

	/** Screen x of a point in a view w pixels wide. */
	private float screenX(LatLng point, int w) {
		double dx = x(point) - x(camera.target);
		// The shorter way round the world.
		dx = dx - Math.round(dx);
		return (float) (dx * scale() + w / 2.0);
	}

	private float screenY(LatLng point, int h) {
		return (float) ((y(point) - y(camera.target)) * scale() + h / 2.0);
	}

	private void tap(float tx, float ty) {
		Marker hit = null;
		double best = TAP_RADIUS_DP * density();
		for (Marker marker : markers) {
			double d = Math.hypot(screenX(marker.getPosition(), width()) - tx,
					screenY(marker.getPosition(), height()) - ty);
			if (d <= best) {
				best = d;
				hit = marker;
			}
		}
		if (hit != null) {
			performMarkerClick(hit);
		} else if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
	}

	private void drawMap(Canvas canvas, int w, int h) {
		canvas.drawColor(0xFFE9E5DC);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setStyle(Paint.Style.FILL);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		for (Polygon polygon : polygons) {
			Path path = path(polygon.getPoints(), w, h);
			path.close();
			fill.setColor(polygon.getFillColor());
			canvas.drawPath(path, fill);
			stroke.setColor(polygon.getStrokeColor());
			stroke.setStrokeWidth(polygon.getStrokeWidth());
			canvas.drawPath(path, stroke);
		}
		for (Polyline polyline : polylines) {
			stroke.setColor(polyline.getColor());
			stroke.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path(polyline.getPoints(), w, h), stroke);
		}
		for (Circle circle : circles) {
			// Meters per map pixel at the circle's latitude.
			double metersPerPixel = Math.cos(Math.toRadians(circle.getCenter().latitude))
					* 2.0 * Math.PI * 6371009.0 / scale();
			float radius = (float) (circle.getRadius() / metersPerPixel);
			float cx = screenX(circle.getCenter(), w);
			float cy = screenY(circle.getCenter(), h);
			fill.setColor(circle.getFillColor());
			canvas.drawCircle(cx, cy, radius, fill);
			stroke.setColor(circle.getStrokeColor());
			stroke.setStrokeWidth(circle.getStrokeWidth());
			canvas.drawCircle(cx, cy, radius, stroke);
		}
		float dot = 6.0F * density();
		for (Marker marker : markers) {
			float mx = screenX(marker.getPosition(), w);
			float my = screenY(marker.getPosition(), h);
			Bitmap image = marker.getIcon() == null ? null : marker.getIcon().getBitmap(context);
			if (image != null) {
				canvas.drawBitmap(image, mx - marker.getAnchorU() * image.getWidth(),
						my - marker.getAnchorV() * image.getHeight(), null);
			} else {
				float hue = marker.getIcon() == null ? 0.0F : marker.getIcon().getHue();
				fill.setColor(Color.HSVToColor(new float[] { hue, 1.0F, 0.9F }));
				canvas.drawCircle(mx, my - dot, dot, fill);
			}
		}
		if (infoWindow != null) {
			canvas.save();
			canvas.translate(screenX(infoWindowMarker.getPosition(), w) - infoWindow.getWidth() / 2.0F,
					screenY(infoWindowMarker.getPosition(), h) - 3 * dot - infoWindow.getHeight());
			infoWindow.draw(canvas);
			canvas.restore();
		}
	}

	private Path path(List<LatLng> points, int w, int h) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			float px = screenX(points.get(i), w);
			float py = screenY(points.get(i), h);
			if (i == 0) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		return path;
	}
}
