// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API v2, play-services-maps), with its
// listener interfaces, InfoWindowAdapter and CancelableCallback. There is no map renderer or tile data without
// Play services: the stand-in keeps the markers, polylines, camera, listeners and info-window adapter in memory,
// and its view (MapCanvasView, the SupportMapFragment's view) draws the polylines and markers on a plain
// background and turns taps into marker, info-window and map clicks as the real map does. Must be used on the
// main thread, like the real map.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** True when the listener handled the click; false lets the map centre the marker and open its info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		/** The whole info window, or null to have the map frame getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The contents of the default frame, or null for the default contents (title and snippet). */
		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/** Duration of animateCamera without one, in milliseconds. */
	static final int DEFAULT_ANIMATION_MS = 1000;

	private final MapCanvasView view;
	private final Owner owner = new Owner();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int markerCount;
	private int polylineCount;
	private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), CameraUpdateFactory.MIN_ZOOM, 0.0f, 0.0f);

	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private Marker infoWindowMarker;
	private ValueAnimator cameraAnimator;
	private CancelableCallback animationCallback;

	GoogleMap(MapCanvasView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, owner, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline("pl" + polylineCount++, owner, options);
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		closeInfoWindow();
		markers.clear();
		polylines.clear();
		view.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** A projection for the current camera; it does not follow later camera moves. */
	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), density());
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition target = resolve(update);
		stopAnimation();
		camera = target;
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, DEFAULT_ANIMATION_MS, null);
	}

	/**
	 * Moves the camera in steps over durationMs; the camera change listener and callback.onFinish are called when
	 * it arrives. A later move or animation cancels this one (callback.onCancel).
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		if (durationMs <= 0) {
			throw new IllegalArgumentException("durationMs must be positive");
		}
		final CameraPosition from = camera;
		final CameraPosition to = resolve(update);
		stopAnimation();
		final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				camera = between(from, to, animation.getAnimatedFraction());
				view.invalidate();
				view.positionInfoWindow();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (cameraAnimator != animator) {
					return;
				}
				cameraAnimator = null;
				animationCallback = null;
				camera = to;
				cameraChanged();
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
		cameraAnimator = animator;
		animationCallback = callback;
		animator.start();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	// ---- used by MapCanvasView

	List<Marker> markers() {
		return markers;
	}

	List<Polyline> polylines() {
		return polylines;
	}

	Marker infoWindowMarker() {
		return infoWindowMarker;
	}

	float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	/** Tells the listener where the camera now is; also sent once the view first has a size. */
	void cameraChanged() {
		view.invalidate();
		view.positionInfoWindow();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** A tap at view pixel (x, y): on a marker, else on the map. */
	void tap(int x, int y) {
		Marker marker = view.markerAt(x, y);
		if (marker != null) {
			boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
			if (!handled && markers.contains(marker)) {
				owner.showInfoWindow(marker);
				animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			}
		} else {
			closeInfoWindow();
			if (mapClickListener != null) {
				mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
			}
		}
	}

	/** Moves the camera by a drag of (dx, dy) view pixels; the listener hears of it when the drag ends. */
	void drag(float dx, float dy, boolean finished) {
		stopAnimation();
		Point center = new Point(Math.round(view.getWidth() / 2.0f - dx), Math.round(view.getHeight() / 2.0f - dy));
		camera = new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing);
		if (finished) {
			cameraChanged();
		} else {
			view.invalidate();
			view.positionInfoWindow();
		}
	}

	void infoWindowClicked(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	private CameraPosition resolve(CameraUpdate update) {
		return update.apply(camera, view.getWidth(), view.getHeight(), density());
	}

	private void stopAnimation() {
		ValueAnimator animator = cameraAnimator;
		CancelableCallback callback = animationCallback;
		cameraAnimator = null;
		animationCallback = null;
		if (animator != null) {
			animator.cancel();
			if (callback != null) {
				callback.onCancel();
			}
		}
	}

	private static CameraPosition between(CameraPosition from, CameraPosition to, float fraction) {
		double dLongitude = to.target.longitude - from.target.longitude;
		if (dLongitude >= 180.0) {
			dLongitude -= 360.0;
		} else if (dLongitude < -180.0) {
			dLongitude += 360.0;
		}
		LatLng target = new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * fraction,
				from.target.longitude + dLongitude * fraction);
		return new CameraPosition(target, from.zoom + (to.zoom - from.zoom) * fraction,
				from.tilt + (to.tilt - from.tilt) * fraction, from.bearing + (to.bearing - from.bearing) * fraction);
	}

	private void closeInfoWindow() {
		if (infoWindowMarker != null) {
			infoWindowMarker = null;
			view.setInfoWindow(null);
		}
	}

	/** What markers and polylines ask of the map. */
	private final class Owner implements MapObjectOwner {

		@Override
		public void remove(Object mapObject) {
			if (mapObject.equals(infoWindowMarker)) {
				closeInfoWindow();
			}
			markers.remove(mapObject);
			polylines.remove(mapObject);
			view.invalidate();
		}

		/** Opens the marker's info window, closing any other: the adapter's view, else the default one. */
		@Override
		public void showInfoWindow(final Marker marker) {
			if (!markers.contains(marker)) {
				return;
			}
			View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
			if (window == null) {
				View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
				if (contents == null && marker.getTitle() == null && marker.getSnippet() == null) {
					// nothing to show, as on the real map
					return;
				}
				window = view.frameInfoContents(contents != null ? contents : view.defaultInfoContents(marker));
			}
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					infoWindowClicked(marker);
				}
			});
			infoWindowMarker = marker;
			view.setInfoWindow(window);
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker.equals(infoWindowMarker)) {
				closeInfoWindow();
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker.equals(infoWindowMarker);
		}

		@Override
		public void changed(Object mapObject) {
			view.invalidate();
			if (mapObject.equals(infoWindowMarker)) {
				view.positionInfoWindow();
			}
		}
	}
}
