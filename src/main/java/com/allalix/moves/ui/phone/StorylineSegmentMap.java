/*
 * Turns one storyline segment into a Google Maps overlay and builds the texts shown for it. A
 * segment whose segmentType is "place" becomes a marker; one of type "move" becomes a colored
 * polyline, plus a marker at the track midpoint that carries its info window. Options are built
 * lazily and cached. The map objects made from them are kept so they can be recolored, toggled,
 * removed or rebuilt, and bounds grow as points are built. setInfoWindowShown on a move needs
 * addToMap first, and removeFromMap clears the live objects so the segment can be added again.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.util.BitmapUtils;

public class StorylineSegmentMap {

	private static final String	TAG = Logger.tagFor(StorylineSegmentMap.class);
	/**
	 * Copied once, when the class is loaded.
	 */
	private static final boolean debugEnabled = DeepLinks.debugMode;
	
	private	Context context;
	private	Resources resources;
	private	ProfileStore settings;
	
	private	StorylineItemModel segment;
	/**
	 * The live Marker (place) or Polyline (move) on the map; null when not added.
	 */
	private	Object	mapObject;
	/**
	 * Moves only: the marker at the track midpoint that shows the polyline's info window.
	 */
	private Marker activityMarker;
	/**
	 * Lazily built MarkerOptions or PolylineOptions; refreshOnMap clears it so the options are
	 * rebuilt.
	 */
	private	Object	cachedMapObject;
	/**
	 * Stays null until options are built; each build extends it with the segment's points.
	 */
	private	LatLngBounds bounds;
	private	BitmapDescriptor icon;
	private	boolean infoWindowShown;
	private	String startLabel;
	private	String endLabel;
	private MarkerOptions activityMarkerOptions;
	
	/**
	 * Formats start and end as time-of-day labels for the place snippet; a missing time leaves
	 * that label null and only logs a warning.
	 */
	public	StorylineSegmentMap(Context context, Resources resources, StorylineItemModel segment, boolean infoWindowShown) {
		this.segment = segment;
		this.context = context;
		this.resources = resources;
		this.settings = ProfileStore.getInstance(context);
		this.infoWindowShown = infoWindowShown;

		if (this.segment.startTime != null) {
			startLabel = DateUtils.formatDateTime(this.context, this.segment.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
		} else {
			Logger.logWarning(TAG, "no start time for " + this.segment );
		}
		if (this.segment.endTime != null) {
			endLabel = DateUtils.formatDateTime(this.context, this.segment.endTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
		} else {
			Logger.logWarning(TAG, "no end time for " + this.segment + " starting at " + this.startLabel );
		}
	}
	
	/**
	 * Returns null for any other segment type; getMapObject does not keep a null, so it retries on
	 * each call.
	 */
	private Object createMapObject() {
		Object options = null;
		if (this.isPlace()) {
			options = createPlaceMarkerOptions();
		} else if (this.isMove()) {
			options = createActivityPolylineOptions();
		} else {
			Logger.logWarning(TAG, "Unknown map object: " + this.segment);
		}
		return options;
	}

	/**
	 * Builds the track polyline, colored by activity type.
	 */
	private PolylineOptions createPolylineOptions() {
		String activityType = this.segment.activityType;
		int color = 0;
		PolylineOptions options = new PolylineOptions();
		// Every track point goes into both the line and bounds.
		for (int i = 0; i < this.segment.track.size(); ++i) {
			LatLng point = this.segment.track.get(i).coordinate;
			options.add(point);
			this.bounds = this.extendBounds(this.bounds, point);
		}
		if ("wlk".equals(activityType)) {
			color = resources.getColor(R.color.m_activity_wlk_color);
		} else if ("run".equals(activityType)) {
			color = resources.getColor(R.color.m_activity_run_color);
		} else if ("cyc".equals(activityType)) {
			color = resources.getColor(R.color.m_activity_cyc_color);
		} else if ("trp".equals(activityType)) {
			color = resources.getColor(R.color.m_activity_trp_color);
		} else if ("062".equals(activityType)) {
			color = resources.getColor(R.color.m_activity_trp_color);
		}
		// Keeps the RGB and replaces the alpha: 0xC0 (192 of 255) when the info window is shown,
		// 0x50 (80) otherwise; e.g. 0xFF2196F3 becomes 0xC02196F3 or 0x502196F3.
		if (this.infoWindowShown) {
			color = (color & 0xffffff) | 0xC0000000;
		} else {
			color = (color & 0xffffff) | 0x50000000;
		}
		options.color(color);
		options.width(25.0f);
		return options;
	}

	private	PolylineOptions createActivityPolylineOptions() {
		String activityType = this.segment.activityType;
		PolylineOptions options = null;
		// Only the five listed types get a polyline; a null or other type returns null, which
		// addToMap treats as nothing to draw.
		if (activityType == null) {
			Log.w(TAG, "no activity type in " + this.segment);
		} else if ("wlk".equals(activityType) ||
				   "run".equals(activityType) ||
				   "cyc".equals(activityType) ||
				   "trp".equals(activityType) ||
				   "062".equals(activityType)) {
			options = createPolylineOptions();
		} else {
			if (debugEnabled) {
				Logger.logDebug(TAG, "activity " + activityType + " ignored");
			}
		}
		return options;
	}

	private	MarkerOptions createPlaceMarkerOptions() {
		PlaceModel place = this.segment.place;
		String title = place.name;
		int markerId;
		int typeMarkerId = 0;
		LatLng position = new LatLng(place.location.latitude, place.location.longitude);
		BitmapDescriptor icon = null;
		MarkerOptions options = null;
		if (TextUtils.isEmpty(title)) {
			title = this.resources.getString(R.string.m_segment_unknown_place);
		}
		
		if ("unknown".equals(this.segment.place.type) ||
		    "user".equals(this.segment.place.type) ||
		    this.segment.place.isFB()) {
			markerId = R.drawable.m_map_marker_noicon;
		} else {
			markerId = R.drawable.m_map_marker_icon;
		}
		
		// Extending bounds here makes getBounds cover the place once its options are built.
		this.bounds = this.extendBounds(this.bounds, position);
		if ("home".equals(this.segment.place.type)) {
			typeMarkerId = R.drawable.m_ic_marker_home;
		} else if ("work".equals(this.segment.place.type)) {
			typeMarkerId = R.drawable.m_ic_marker_work;
		} else if ("school".equals(this.segment.place.type)) {
			typeMarkerId = R.drawable.m_ic_marker_school;
		}
		// For a home, work or school type, the type icon is drawn over the marker body, centered
		// horizontally and raised by an eighth of the body's height; e.g. a body of 80x100 and an
		// icon of 40x40 give yOffset -12, x 20 and y 18.
		if (typeMarkerId != 0) {
			Bitmap typeMarker = BitmapFactory.decodeResource(resources, typeMarkerId);
			Bitmap markerMarker = BitmapFactory.decodeResource(resources, markerId);
			int yOffset = Math.round(-0.125f * markerMarker.getHeight());
			int x = (markerMarker.getWidth() - typeMarker.getWidth()) / 2;
			int y = yOffset + (markerMarker.getHeight() - typeMarker.getHeight()) / 2;
			icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.drawOverlay(resources, markerMarker, typeMarker, x, y, typeMarker.getWidth(), typeMarker.getHeight()));		
			// Anchor (0.5, 0.9) pins the position to the horizontal center, 90% down the image;
			// the snippet joins the start and end labels.
			options = new MarkerOptions().position(position).title(title).snippet(this.startLabel + " - " + this.endLabel).icon(icon).anchor(0.5f, 0.9f);			
		} else {
			icon = BitmapDescriptorFactory.fromResource(markerId);
			options = new MarkerOptions().position(position).title(title).snippet(this.startLabel + " - " + this.endLabel).icon(icon).anchor(0.5f, 0.9f);
		}

		return options;
	}

	/**
	 * A null bounds starts as a zero-size box at the point; otherwise including returns a box
	 * grown to contain it.
	 */
	private	LatLngBounds extendBounds(LatLngBounds bounds, LatLng newBound) {
		if (bounds == null) {
			bounds = new LatLngBounds(newBound, newBound);
		} else {
			bounds = bounds.including(newBound);
		}
		return bounds;
	}
	
	private	String formatDuration() {
		// Times are in milliseconds, so totalSeconds (in seconds) is scaled by 1000 and one divide
		// then serves both cases; e.g. 3900 s gives 1 hour 5 minutes, while 2040 s gives 0 hours
		// and uses the minutes-only string.
		long totalSeconds = 0;
		if (this.segment.startTime != null && this.segment.endTime != null) {
			totalSeconds = this.segment.endTime.getTime() - this.segment.startTime.getTime();
		} else {
			totalSeconds = this.segment.totalSeconds * 1000;
		}
		totalSeconds /= 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds - hours * 3600) / 60;
		String formatted = null;
		if (hours > 0) {
			formatted = String.format(resources.getString(R.string.m_general_duration_hours_and_minutes), hours, minutes);
		} else {
			formatted = String.format(resources.getString(R.string.m_general_duration_minutes), minutes);
		}
		return formatted;
	}
	
	/**
	 * Uses the same duration rule as formatDuration, then appends totalDistance divided by 1000
	 * for km or by 1609.344 for miles, depending on the metric setting.
	 */
	private	String formatDurationAndDistance() {
		long totalSeconds = 0;
		if (this.segment.startTime != null && this.segment.endTime != null) {
			totalSeconds = this.segment.endTime.getTime() - this.segment.startTime.getTime();
		} else {
			totalSeconds = this.segment.totalSeconds * 1000;
		}
		totalSeconds /= 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds - hours * 3600) / 60;
		String formattedDuration;
		if (hours > 0) {
			formattedDuration = String.format(resources.getString(R.string.m_general_duration_hours_and_minutes), hours, minutes);
		} else {
			formattedDuration = String.format(resources.getString(R.string.m_general_duration_minutes), minutes);
		}
		
		double distanceK;
		String distanceUnit;
		double distance;
		if (settings.getMetricSystem()) {
			distanceK = 1000d;
			distanceUnit = resources.getString(R.string.m_activity_unit_distance_km);
		} else {
			distanceK = 1609.344d;
			distanceUnit = resources.getString(R.string.m_activity_unit_distance_mile);
		}
		distance = this.segment.totalDistance / distanceK;
		String formattedDistance;
		// Below 100 units %.02g keeps two significant digits (3.14 km shows as 3.1); from 100 on
		// the value is rounded to a whole number.
		if (distance < 100) {
			formattedDistance = String.format("%s / %.02g %s", formattedDuration, distance, distanceUnit);
		} else {
			formattedDistance = String.format("%s / %d %s", formattedDuration, (int) Math.round(distance), distanceUnit);
		}
		return formattedDistance;
	}
	
	private	String formatSpeed() {
		String formatted = null;
		double speedUnitFactor;
		String speedUnit;
		double speed;
		long totalSeconds = 0;
		if (this.segment.startTime != null && this.segment.endTime != null) {
			totalSeconds = this.segment.endTime.getTime() - this.segment.startTime.getTime();
		} else {
			totalSeconds = this.segment.totalSeconds * 1000;
		}
		
		// totalSeconds holds milliseconds here, so it is divided by 1000 and by 3600 to get hours;
		// e.g. 3140 m over 2040 s gives 3.14 km / 0.567 h, about 5.5 km/h.
		double hours = totalSeconds / 1000f / 3600d;
		if (settings.getMetricSystem()) {
			speedUnitFactor = 1000.0d;
			speedUnit = resources.getString(R.string.m_activity_speed_kmh);
		} else {
			speedUnitFactor = 1609.344d;
			speedUnit = resources.getString(R.string.m_activity_speed_mph);
		}
		// Zero elapsed time gives speed 0 instead of dividing by zero.
		speed = hours != 0 ? this.segment.totalDistance / speedUnitFactor / hours : 0d;
		String activityType = this.segment.activityType;
		String strSteps = "";
		if (activityType != null) {
			// Only "wlk" and "run" append the step count after a bullet.
			if ("wlk".equals(activityType) ||
				"run".equals(activityType)) {
				strSteps = String.format(" • %s", 
							   			 resources.getString(R.string.m_activity_title_steps_format, this.segment.steps));
			}
		}
		// Below 100 one decimal is shown; otherwise the speed is rounded to an integer.
		if (speed < 100) {
			formatted = String.format("%.1f %s%s", speed, speedUnit, strSteps);
		} else {
			formatted = String.format("%d %s%s", (int) Math.round(speed), speedUnit, strSteps);
		}
		return formatted;
	}

	/**
	 * Places show duration only, moves show duration and distance, and any other type gets a fixed
	 * unknown title.
	 */
	public String getTitle() {
		String title = null;
		if (isPlace()) {
			title = formatDuration();
		} else if (isMove()) {
			title = formatDurationAndDistance();
		} else {
			title = this.resources.getString(R.string.m_segment_unknown_title);
		}
		return title;
	}
	
	/**
	 * Only moves have a subtitle; every other type returns null.
	 */
	public String getSubtitle() {
		String subtitle = null;
		
		if (isMove()) {
			subtitle = formatSpeed();
		}
		return subtitle;
	}

	/**
	 * Builds the options once and reuses them; setIcon and setColor change this cached object in
	 * place.
	 */
	public Object getMapObject() {
		if (this.cachedMapObject == null) {
			this.cachedMapObject = createMapObject();
		}
		return this.cachedMapObject;
	}
	
	/**
	 * The live Marker or Polyline, or null when the segment is not on the map.
	 */
	public Object getAddedObject() {
		return this.mapObject;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		if (this.isPlace()) {
			// Updates only the cached options, building them first if needed; a marker already on
			// the map is not changed.
			this.cachedMapObject = ((MarkerOptions)getMapObject()).icon(this.icon);
		}
	}
	
	/**
	 * Moves only: updates the cached options and, when drawn, the live polyline; the call does
	 * nothing for places.
	 */
	public void setColor(int color) {
		if (isMove()) {
			this.cachedMapObject = ((PolylineOptions)(getMapObject())).color(color);
			if (this.mapObject != null) {
				((Polyline)(this.mapObject)).setColor(color);
			}
		}
	}
	
	public void setInfoWindowShown(boolean show) {
		this.infoWindowShown = show;
		// For a move the alpha switches as in createPolylineOptions while keeping the current RGB;
		// activityMarker is dereferenced, so a move must already be on the map. A place toggles
		// its window only when added.
		if (isMove()) {
			PolylineOptions options = (PolylineOptions)getMapObject();
			if (this.infoWindowShown) {
				this.setColor((options.getColor() & 0xffffff) | 0xC0000000);
				this.activityMarker.showInfoWindow();
			} else {
				this.setColor((options.getColor() & 0xffffff) | 0x50000000);
				this.activityMarker.hideInfoWindow();
			}
		} else if (isPlace()) {
			if (this.mapObject != null) {
				if (this.infoWindowShown) {
					((Marker)this.mapObject).showInfoWindow();
				} else {
					((Marker)this.mapObject).hideInfoWindow();
				}
			}
		}
	}
		
	/**
	 * Does nothing unless something was removed. It then drops the cached options so they are
	 * rebuilt from the current segment and settings, re-adds them, and redraws an open place info
	 * window.
	 */
	public void refreshOnMap(GoogleMap map) {
		if (this.removeFromMap()) {
			this.cachedMapObject = null;
			this.activityMarkerOptions = null;
			this.addToMap(map);
			this.refreshInfoWindow();		
		}
	}

	/**
	 * Hiding and then showing forces an open window to redraw with the current title and snippet;
	 * closed windows and polylines are left alone.
	 */
	public void refreshInfoWindow() {
		if (this.mapObject instanceof Marker) {
			Marker marker = (Marker)this.mapObject;
			if (marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}
		}		
	}
	
	/**
	 * Returns false if this segment is already on the map, is neither place nor move, or is a move
	 * of an unlisted activity type.
	 */
	public boolean addToMap(GoogleMap map) {
		boolean success = false;
		if (debugEnabled) {
			Logger.logDebug(TAG, "adding to map, this: " + this);
		}
		if (this.mapObject == null) {
			if (this.isPlace()) {
				this.mapObject = map.addMarker(this.getMarkerOptions());
				if (this.infoWindowShown) {
					((Marker)this.mapObject).showInfoWindow();
				}
				success = (this.mapObject != null);
			} else if (this.isMove() && this.getPolylineOptions() != null) {
				// An unlisted activity type has no polyline options; the segment is then not drawn.
				this.mapObject = map.addPolyline(this.getPolylineOptions());
				// The activity marker sits at the track midpoint with the m_pixel icon and carries
				// the move's info window.
				this.activityMarker = map.addMarker(this.getActivityMarkerOptions());
				if (this.infoWindowShown) {
					this.activityMarker.showInfoWindow();
				}
				success = true;
			}
		}
		return success;
	}

	/**
	 * Returns true only when a Marker or Polyline was removed, and a move also removes its
	 * activity marker. Both references are cleared in every case, so addToMap can add the segment
	 * again.
	 */
	public boolean removeFromMap() {
		boolean success = false;
		if (this.mapObject != null) {
			if (this.mapObject instanceof Marker) {
				((Marker)this.mapObject).remove();
				success = true;
			} else if (this.mapObject instanceof Polyline) {
				((Polyline)this.mapObject).remove();
				this.activityMarker.remove();
				success = true;
			}
			this.mapObject = null;
			this.activityMarker = null;
		}
		return success;
	}	
	
	public	LatLngBounds getBounds() {
		return this.bounds;
	}
	
	public	boolean isPlace() {
		return segment.segmentType.equals("place");
	}
	
	public	boolean isMove() {
		return segment.segmentType.equals("move");
	}

	/**
	 * Places compare their own marker's id; moves compare the activity marker's id.
	 */
	public	boolean isMarkerOf(Marker marker) {
		boolean isMine = false;
		if (this.mapObject != null) {
			String id = null;
			if (this.mapObject instanceof Marker) {
				id = ((Marker)this.mapObject).getId();
			} else {
				id = this.activityMarker.getId();
			}
			isMine = (id != null) && id.equals(marker.getId());
		}
		return isMine;
	}
	
	public	StorylineItemModel getSegment() {
		return this.segment;
	}

	private	MarkerOptions getMarkerOptions() {
		return (MarkerOptions)getMapObject();
	}

	private	PolylineOptions getPolylineOptions() {
		return (PolylineOptions)getMapObject();
	}

	/**
	 * Built once and cached. The marker goes at the middle track point, e.g. a size of 5 gives
	 * index 2; an empty track logs an error and uses (0, 0).
	 */
	private	MarkerOptions getActivityMarkerOptions() {
		if (this.activityMarkerOptions == null) {
			LatLng position;
			if (this.segment.track.isEmpty()) {
				Logger.logError(TAG, "track is empty, cannot create position for activity marker");
				position = new LatLng(0.0, 0.0);
			} else {
				int mid = this.segment.track.size() / 2;
				position = this.segment.track.get(mid).coordinate;
			}
			this.activityMarkerOptions = new MarkerOptions().position(position).title(this.getActivityTitle(this.segment.activityType)).icon(BitmapDescriptorFactory.fromResource(R.drawable.m_pixel));
		}
		return this.activityMarkerOptions;
	}
	
	/**
	 * Moves return their activity marker and places their own marker; the result is null when
	 * nothing is on the map.
	 */
	public	Marker getInfoMarker() {
		return this.activityMarker != null ? this.activityMarker : (Marker)this.mapObject;
	}

	/**
	 * Returns null for types other than the four listed, including "062", so such a marker has no
	 * title.
	 */
	private	String getActivityTitle(String activity) {
		String title = null;
		if (debugEnabled) {
			Logger.logDebug(TAG, "creating activity marker title from activityType: " + activity);
		}
		if ("wlk".equals(activity)) {
			title = this.resources.getString(R.string.m_activity_title_walking_long);
		} else if ("cyc".equals(activity)) {
			title = this.resources.getString(R.string.m_activity_title_cycling_long);
		} else if ("run".equals(activity)) {
			title = this.resources.getString(R.string.m_activity_title_running_long);
		} else if ("trp".equals(activity)) {
			title = this.resources.getString(R.string.m_activity_title_transport_long);
		} 
		return title;
	}
}
