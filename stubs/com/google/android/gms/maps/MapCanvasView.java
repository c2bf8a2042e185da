// Part of the Google Maps stand-in (play-services-maps draws with its own renderer and tiles instead): the view of
// SupportMapFragment, a FrameLayout (callers add views over the map) that draws the GoogleMap's polylines and
// markers on a plain background through the stand-in's flat Projection, shows the open info window as a child
// view above its marker, and turns a tap into a marker, info-window or map click and a drag into a camera move.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

final class MapCanvasView extends FrameLayout {

	private static final int BACKGROUND_COLOR = 0xFFE9E5DC;
	private static final int DEFAULT_MARKER_COLOR = 0xFFE53935;
	/** Size of the default marker (no icon), in dp. */
	private static final float DEFAULT_MARKER_WIDTH_DP = 20.0f;
	private static final float DEFAULT_MARKER_HEIGHT_DP = 30.0f;

	private final GoogleMap map;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private View infoWindow;
	private float downX;
	private float downY;
	private boolean dragging;

	MapCanvasView(Context context) {
		super(context);
		map = new GoogleMap(this);
		setWillNotDraw(false);
		setBackgroundColor(BACKGROUND_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		markerPaint.setColor(DEFAULT_MARKER_COLOR);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if ((oldWidth == 0 || oldHeight == 0) && width > 0 && height > 0) {
			// The map is "loaded" once it has a size; the real map reports its first camera then. Posted, so the
			// listener may change the view tree outside of layout.
			post(new Runnable() {
				@Override
				public void run() {
					map.cameraChanged();
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		positionInfoWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		for (Polyline polyline : map.polylines()) {
			List<LatLng> points = polyline.getPoints();
			if (points.isEmpty()) {
				continue;
			}
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				Point p = projection.toScreenLocation(points.get(i));
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			linePaint.setColor(polyline.getColor());
			linePaint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, linePaint);
		}
		for (Marker marker : map.markers()) {
			RectF bounds = markerBounds(marker, projection);
			Bitmap icon = marker.getIcon() != null ? marker.getIcon().toBitmap(getResources()) : null;
			if (icon != null) {
				canvas.drawBitmap(icon, null, bounds, null);
			} else {
				// default marker: a round head over a stem ending at the position
				float radius = bounds.width() / 2.0f;
				canvas.drawCircle(bounds.centerX(), bounds.top + radius, radius, markerPaint);
				canvas.drawRect(bounds.centerX() - radius / 4.0f, bounds.top + radius, bounds.centerX() + radius / 4.0f,
						bounds.bottom, markerPaint);
			}
		}
	}

	/** The screen area of the marker's image, placed by its anchor. */
	private RectF markerBounds(Marker marker, Projection projection) {
		Point p = projection.toScreenLocation(marker.getPosition());
		Bitmap icon = marker.getIcon() != null ? marker.getIcon().toBitmap(getResources()) : null;
		float density = getResources().getDisplayMetrics().density;
		float width = icon != null ? icon.getWidth() : DEFAULT_MARKER_WIDTH_DP * density;
		float height = icon != null ? icon.getHeight() : DEFAULT_MARKER_HEIGHT_DP * density;
		float left = p.x - marker.getAnchorU() * width;
		float top = p.y - marker.getAnchorV() * height;
		return new RectF(left, top, left + width, top + height);
	}

	/** The topmost marker whose image covers the pixel, or null. */
	Marker markerAt(int x, int y) {
		Projection projection = map.getProjection();
		List<Marker> markers = map.markers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			if (markerBounds(markers.get(i), projection).contains(x, y)) {
				return markers.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				map.drag(event.getX() - downX, event.getY() - downY, false);
				downX = event.getX();
				downY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				map.drag(event.getX() - downX, event.getY() - downY, true);
			} else {
				map.tap(Math.round(event.getX()), Math.round(event.getY()));
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				map.drag(0, 0, true);
			}
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/** Shows the info window view (replacing any other), or none for null. */
	void setInfoWindow(View window) {
		if (infoWindow != null) {
			removeView(infoWindow);
		}
		infoWindow = window;
		if (window != null) {
			addView(window, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.LEFT));
		}
	}

	/** Keeps the open info window centred above the top of its marker's image. */
	void positionInfoWindow() {
		Marker marker = map.infoWindowMarker();
		if (infoWindow == null || marker == null) {
			return;
		}
		RectF bounds = markerBounds(marker, map.getProjection());
		infoWindow.setTranslationX(bounds.centerX() - infoWindow.getMeasuredWidth() / 2.0f);
		infoWindow.setTranslationY(bounds.top - infoWindow.getMeasuredHeight());
	}

	/** The default info window frame: a white rounded box around the contents. */
	View frameInfoContents(View contents) {
		float density = getResources().getDisplayMetrics().density;
		FrameLayout frame = new FrameLayout(getContext());
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(4 * density);
		background.setStroke(Math.max(1, Math.round(density)), 0xFFBDBDBD);
		frame.setBackgroundDrawable(background);
		int padding = Math.round(8 * density);
		frame.setPadding(padding, padding, padding, padding);
		frame.addView(contents);
		frame.setClickable(true);
		return frame;
	}

	/** The default info window contents: the title in bold over the snippet. */
	View defaultInfoContents(Marker marker) {
		LinearLayout contents = new LinearLayout(getContext());
		contents.setOrientation(LinearLayout.VERTICAL);
		if (marker.getTitle() != null) {
			TextView title = new TextView(getContext());
			title.setText(marker.getTitle());
			title.setTextColor(Color.BLACK);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			contents.addView(title);
		}
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(getContext());
			snippet.setText(marker.getSnippet());
			snippet.setTextColor(Color.DKGRAY);
			contents.addView(snippet);
		}
		return contents;
	}
}
