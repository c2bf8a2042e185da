package com.allalix.moves.ui.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One storyline row: a place, an off period, or a single activity of a move segment.
 */
public class StorylineItemModel {
	private static final String TAG = Logger.tagFor(StorylineItemModel.class);
	private static final boolean LOCAL_LOGD = DeepLinks.debugMode;

	public PlaceModel place;
	public LocationModel location;
	public String segmentType;
	public String activityType; // transportation mode
	public Date startTime;
	public Date endTime;
	public int totalSeconds;

	public boolean showStartTime;
	public boolean showEndTime;

	public boolean showStartAMPM;
	public boolean showEndAMPM;

	public boolean first;
	public boolean last;

	public long steps;
	public double totalDistance;

	public ArrayList<TrackPointModel> track; // rendered as a polyline

	/**
	 * ActivityModel is only used by places.
	 */
	public ActivityModel[] inPlaceActivities;

	/**
	 * Duration in milliseconds. Both times must be set.
	 */
	public long getDuration() {
		return endTime.getTime() - startTime.getTime();
	}

	@Override
	public String toString() {
		return "StorylineItemModel{" +
				"place=" + place +
				", segmentType=" + segmentType +
				", activityType=" + activityType +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", totalTime=" + totalSeconds +
				", showStartTime=" + showStartTime +
				", showEndTime=" + showEndTime +
				", first=" + first +
				", last=" + last +
				", steps=" + steps +
				", totalDistance=" + totalDistance +
				'}';
	}

	/**
	 * Parses the given segments array into a list of {@link StorylineItemModel storyline items},
	 * leaving out all the non recognized segments.
	 *
	 * @param context           the execution context
	 * @param segments          the segment array to parse
	 * @param cutOffDate        the date at which the segments gets truncated
	 * @param parseTracks       set to true to parse also the arrays of {@link TrackPointModel} that
	 *                          need to be rendered as a {@link com.google.android.gms.maps.model.Polyline
	 *                          polyline}, false to skip to reduce processing
	 * @return an List<StorylineItemModel> of {@link StorylineItemModel storyline items}, or null if
	 *         the given array is empty
	 * @throws JSONException if the given array can not be fully parsed
	 */
	public static ArrayList<StorylineItemModel> parseSegments(Context context, JSONArray segments, Date cutOffDate, boolean parseTracks) throws JSONException {
		final int size = segments.length();
		if (size == 0) {
			return null;
		}
		final HashMap<String, ActivityModel> integration = new HashMap<String, ActivityModel>();
		final ArrayList<StorylineItemModel> items = new ArrayList<StorylineItemModel>(size);
		StorylineItemModel previous = null;
		StorylineItemModel target = null;
		boolean needsAMPM = false;

		Date now = new Date();
		// Every hold-time check uses this one instant, so all segments are judged against the same
		// "now".
		long endStopper = now.getTime(); // millis since 1970/01/01
		boolean clock12hours = !DateFormat.is24HourFormat(context);
		boolean holdTimeMode = AppConfig.DEFAULT.isLoggingEnabled();

		for (int k = 0; k < size; k++) {
			JSONObject json = segments.getJSONObject(k);
			String type = json.getString("type");
			Date startDate = DateHelper.parseDate(json.getString("startTime"));
			Date endDate = DateHelper.parseDate(json.getString("endTime"));

			/////////////////////////////////////  HOLD TIME ///////////////

			// only hold time when enabled in the configuration
			if (holdTimeMode) {
				// Segments are taken as chronological: the first one starting after now ends
				// parsing of all later segments.
				if (endStopper < startDate.getTime()) {
					// ignore the rest of the entries if start date is in the future
					if (LOCAL_LOGD)
						Logger.logDebug(TAG, "Start date in future, ignoring the rest of the segments");
					break;

				} else if (endStopper < endDate.getTime()) {
					// segments ending in the future are kept as they are
				}
			}
			/////////////////////////////////////  HOLD TIME ///////////////

			if ("place".equals(type)) {
				target = new StorylineItemModel();
				target.segmentType = type;
				target.startTime = startDate;
				target.endTime = endDate;
				// parse the place
				target.place = JsonObjectFactory
						.place(json.optJSONObject("place"), null, true);

				// parse the location
				target.location = new LocationModel(json.getJSONObject("location"));

				// parse list of activities
				if (json.has("activities")) {
					parseInPlaceActivities(json, target, integration);
				}

				target.showEndTime = false;
				target.showStartTime = false;
				// Adjacent rows share one time label. After an off row, the place shows its own
				// start; otherwise the previous row shows its end.
				if (previous != null) {
					if ("off".equals(previous.segmentType)) {
						target.showStartTime = true;
					} else {
						previous.showEndTime = true;
					}
				}

				// Has an effect only when cutOffDate is non-null, and only for the first and last
				// segment.
				configFirstAndLast(target, cutOffDate, k, size);

				// A pending AM/PM marker is passed on until a row shows a time that can carry it.
				needsAMPM = configAMPM(clock12hours, k, target, previous, needsAMPM);

				items.add(target);

			} else if ("off".equals(type)) {
				target = new StorylineItemModel();
				target.segmentType = type;
				target.startTime = startDate;
				target.endTime = endDate;

				// if there is a cut off date set
				if (DateHelper.compareDates(target.startTime, cutOffDate) < 0) {
					// shorten the first period to the cut off date
					target.startTime = cutOffDate;
				}
				if (DateHelper.compareDates(target.endTime, cutOffDate) > 0) {
					// shorten the last period
					target.endTime = new Date(DateHelper.startOfDayMillis(target.endTime.getTime()));
				}

				target.showEndTime = false;
				target.showStartTime = false;
				if (previous != null) {
					previous.showEndTime = true;
				}

				configFirstAndLast(target, cutOffDate, k, size);

				needsAMPM = configAMPM(clock12hours, k, target, previous, needsAMPM);

				items.add(target);

			} else if ("move".equals(type)) {

				JSONArray activities = json.getJSONArray("activities");

				for (int i = 0, length = activities.length(); i < length; i++) {

					json = activities.getJSONObject(i);

					target = new StorylineItemModel(); // create for every item
					startDate = DateHelper.parseDate(json.getString("startTime"));
					endDate = null;
					int totalSeconds = json.getInt("totalTime");

					// the end date follows from the start date and the total time
					if (endDate == null) {
						endDate = new Date();
						// For example, start 10:00:00 with totalTime 900 gives an end of 10:15:00.
						endDate.setTime(startDate.getTime() + (totalSeconds * 1000));
					}

					/////////////////////////////////////  HOLD TIME ///////////////

					if (holdTimeMode) {
						// holds this activity if start date is in the future
						if (endStopper < startDate.getTime()) {
							if (LOCAL_LOGD)
								Logger.logDebug(TAG, "Start date in future, ignoring segment");
							// Exits only this move's activities loop. The outer loop still
							// examines the following segments.
							break;

						} else if (endStopper < endDate.getTime()) {
							// trim the end date down to the current time
							endDate = now;
						}
					}
					/////////////////////////////////////  HOLD TIME ///////////////

					// fill
					target.segmentType = type;
					target.activityType = json.getString("activity");

					// drop "non" activity
					if ("non".equals(target.activityType)) {
						// previous is not advanced, so a skipped "non" activity has no effect on
						// time labels or AM/PM markers.
						continue;
					}

					target.totalSeconds = totalSeconds;
					target.startTime = startDate;
					target.endTime = endDate;

					// showEndTime stays false here and is set only when a following place or off
					// row turns it on.
					target.showStartTime = true; // always

					target.steps = json.optLong("steps", 0L);
					target.totalDistance = json.optDouble("totalDistance", 0d);

					// These flags come from both positions. If the first or last activity is
					// skipped, no row gets that flag.
					target.first = (i == 0 && k == 0);
					target.last = ((i == (length - 1) && k == size - 1));

					if (parseTracks) {
						// parse the array of trackpoints
						JSONArray tracks = json.getJSONArray("trackPoints");

						// extract the list of track points, attach it to the segment
						ArrayList<TrackPointModel> points = new ArrayList<TrackPointModel>();
						for (int j = 0, len = tracks.length(); j < len; j++) {
							JSONObject trackpoint = tracks.getJSONObject(j);
							points.add(new TrackPointModel(
									new LatLng(trackpoint.getDouble("lat"), trackpoint.getDouble("lon")),
									trackpoint.getDouble("hacc")));
						}
						target.track = points;
					}

					needsAMPM = configAMPM(clock12hours, k, target, previous, needsAMPM);

					items.add(target);
					previous = target;
				} // end inner activities array loop

			} // end move type

			// set previous if we detect any valid storyline item type (move items are set above)
			if ("place".equals(type) || "off".equals(type)) {
				// Move rows set previous inside their own loop.
				previous = target;
			}

		} // end move segments

		// The list can be empty when every segment is skipped. Empty input returns null instead.
		return items;
	}

	/**
	 * Parses the given JSONObject for in-place activities. Activities are first compiled into a
	 * map of {@link ActivityModel} and after converted into an array set to the given
	 * {@code target}.
	 *
	 * @param json        the object to parse
	 * @param target      the item the parsed activities are set on
	 * @param integration map used to aggregate the activities, cleared before use
	 * @throws JSONException if parsing fails
	 */
	private static void parseInPlaceActivities(JSONObject json, StorylineItemModel target, HashMap<String, ActivityModel> integration) throws JSONException {

		// The map is shared across places and cleared here, so totals from an earlier place do not
		// carry over.
		integration.clear();

		// parse list of activities
		JSONArray activities = json.getJSONArray("activities");
		if (activities.length() > 0) {

			// aggregate the total time into one object per activity
			for (int i = 0, length = activities.length(); i < length; i++) {
				JSONObject in = activities.getJSONObject(i);
				String activity = in.getString("activity");
				int time = in.getInt("totalTime");

				// some activities are repeated, merge them if already exist
				ActivityModel act = integration.get(activity);
				if (null == act) {
					// Repeated activities are summed: two "wlk" entries of 300 and 120 give one
					// entry of 420. The array follows HashMap order, not input order.
					integration.put(activity, new ActivityModel(activity, time));
				} else {
					act.totalTime += time;
				}
			}
			target.inPlaceActivities = integration.values()
					.toArray(new ActivityModel[integration.size()]);
		}
	}

	// -- internal -------------------------------------------------------------------------------

	private static StorylineItemModel configFirstAndLast(StorylineItemModel target, Date cutOffDate, int k, int size) {
		// With a null cutOffDate, the item is returned unchanged.
		if (cutOffDate != null) {
			if (k == 0) {
				if (DateHelper.compareDates(target.startTime, cutOffDate) < 0) {
					// the first entry starts before the cut off date, hide its start time
					target.showStartTime = false;
					if (size > 0) {
						// also hide the end time
						target.showEndTime = false;
					}

				} else if (size > 0 && !"place".equals(target.segmentType)
						&& !"off".equals(target.segmentType)) {
					// show the end time on a first entry that is neither place nor off
					target.showEndTime = true;
				}
				target.first = true;
			}
			if (k == size - 1) {
				// A last row that ends after the cut-off hides its end time.
				if (DateHelper.compareDates(target.endTime, cutOffDate) > 0) {
					if (LOCAL_LOGD) {
					}
					target.showEndTime = false;
				} else {
					if (LOCAL_LOGD) {
					}
					target.showEndTime = true;
				}
				target.last = true;
			}
		}
		return target;
	}

	/**
	 * Returns true when this row needs an AM/PM marker but shows no time to put it on, so the next
	 * row takes it. Rows from segment index 0, including every activity of a first move, never get
	 * a marker.
	 */
	private static boolean configAMPM(boolean clock12hours, int k, StorylineItemModel target, StorylineItemModel previous, boolean nextHasAmpm) {
		boolean nextHasAmpmResult = false;
		// only enable if the clock is 12h mode and this is not the first item
		if (clock12hours && k != 0) {
			// first check for indirect force set
			if (nextHasAmpm
					|| (previous != null && DateHelper.crossesNoonOrDay(previous.endTime, target.startTime))) {
				// A pending or noon-crossing marker goes on this row's first shown time.
				if (target.showStartTime) {
					target.showStartAMPM = true;
				} else if (target.showEndTime) {
					target.showEndAMPM = true;
				} else {
					nextHasAmpmResult = true;
				}
			}
			// check if target crosses AM / PM
			if (DateHelper.crossesNoonOrDay(target.startTime, target.endTime)) {
				if (target.showEndTime) {
					target.showEndAMPM = true;
				} else {
					nextHasAmpmResult = true;
				}
			}
		}
		return nextHasAmpmResult;
	}
}
