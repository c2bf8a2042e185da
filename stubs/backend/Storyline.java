/*
 * Stand-in for the app's backend (part of BackendServer): turns the samples a user uploaded into
 * the daily summary and storyline segments that GET /user/summary/daily/{day} answers with.
 * Stays are found in the uploaded locations (within 100 m for at least 5 minutes), the parts in
 * between are moves whose activity follows from their speed; places and activity corrections the
 * app sent through its operations are applied on top.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Storyline {

	/** A stay keeps within this many metres of its first location. */
	static final double STAY_RADIUS = 100;
	/** A stay lasts at least this long. */
	static final long STAY_MILLIS = 5 * 60 * 1000L;

	/** The app's date-times (Joda basic ISO): 20140315T142030+0200, or ...Z in UTC. */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssXX");
	static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

	static final class Point {
		final long time;
		final double lat;
		final double lon;
		final double hacc;

		Point(long time, double lat, double lon, double hacc) {
			this.time = time;
			this.lat = lat;
			this.lon = lon;
			this.hacc = hacc;
		}
	}

	static final class Steps {
		final long from;
		final long to;
		final long count;

		Steps(long from, long to, long count) {
			this.from = from;
			this.to = to;
			this.count = count;
		}
	}

	/** A place the app created, with the JSON it last sent for it (id added). */
	static final class Place {
		final long id;
		JsonObject json;

		Place(long id, JsonObject json) {
			this.id = id;
			this.json = json;
		}

		boolean isExpired() {
			return json.has("expired") && !json.get("expired").isJsonNull();
		}

		double[] location() {
			if (!json.has("location") || !json.get("location").isJsonObject()) {
				return null;
			}
			JsonObject location = json.getAsJsonObject("location");
			return new double[] { location.get("lat").getAsDouble(), location.get("lon").getAsDouble() };
		}
	}

	/** A segment the app set a place for. */
	static final class Assignment {
		final long start;
		final long end;
		final long placeId;

		Assignment(long start, long end, long placeId) {
			this.start = start;
			this.end = end;
			this.placeId = placeId;
		}
	}

	/** An activity the app corrected, keyed by the activity's start. */
	static final class Correction {
		final long start;
		final String newActivity;

		Correction(long start, String newActivity) {
			this.start = start;
			this.newActivity = newActivity;
		}
	}

	private Storyline() {
	}

	/**
	 * The answer for one day: {summary, segments}, or null when nothing was uploaded for it.
	 */
	static JsonObject day(List<Point> allPoints, List<Steps> steps, List<Steps> hwsteps, Map<Long, Place> places,
			List<Assignment> assignments, List<Correction> corrections, ZoneId zone, LocalDate day) {
		final long from = day.atStartOfDay(zone).toInstant().toEpochMilli();
		final long until = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();

		List<Point> points = new ArrayList<Point>();
		for (Point p : allPoints) {
			if (p.time >= from && p.time < until) {
				points.add(p);
			}
		}
		points.sort(Comparator.comparingLong(p -> p.time));
		// hardware counts are preferred where the phone has a step counter
		List<Steps> daySteps = count(hwsteps, from, until) > 0 ? hwsteps : steps;
		final long totalSteps = count(daySteps, from, until);
		if (points.isEmpty() && totalSteps == 0) {
			return null;
		}

		JsonArray segments = new JsonArray();
		List<int[]> stays = findStays(points);
		int previousEnd = -1;
		for (int[] stay : stays) {
			addMove(segments, points, Math.max(previousEnd, 0), stay[0], daySteps, corrections, zone);
			segments.add(placeSegment(points, stay, places, assignments, zone));
			previousEnd = stay[1];
		}
		addMove(segments, points, Math.max(previousEnd, 0), points.size() - 1, daySteps, corrections, zone);

		// the summary is what the day's moves add up to, by activity: duration, distance, steps
		Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
		totals.put("wlk", new double[3]);
		for (JsonElement segment : segments) {
			JsonArray moves = segment.getAsJsonObject().getAsJsonArray("activities");
			for (int k = 0; moves != null && k < moves.size(); k++) {
				JsonObject move = moves.get(k).getAsJsonObject();
				double[] total = totals.computeIfAbsent(move.get("activity").getAsString(), type -> new double[3]);
				total[0] += move.get("totalTime").getAsDouble();
				total[1] += move.get("totalDistance").getAsDouble();
				total[2] += move.get("steps").getAsDouble();
			}
		}
		JsonArray activities = new JsonArray();
		for (Map.Entry<String, double[]> entry : totals.entrySet()) {
			JsonObject activity = new JsonObject();
			activity.addProperty("activity", entry.getKey());
			activity.addProperty("duration", entry.getValue()[0]);
			activity.addProperty("distance", entry.getValue()[1]);
			activity.addProperty("steps", (long) entry.getValue()[2]);
			activities.add(activity);
		}
		JsonObject summary = new JsonObject();
		summary.addProperty("date", DAY.format(day));
		summary.add("activities", activities);

		JsonObject answer = new JsonObject();
		answer.add("summary", summary);
		answer.add("segments", segments);
		return answer;
	}

	static String format(long millis, ZoneId zone) {
		return TIME.format(Instant.ofEpochMilli(millis).atZone(zone));
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Index ranges [first, last] of the stays, in time order. */
	private static List<int[]> findStays(List<Point> points) {
		List<int[]> stays = new ArrayList<int[]>();
		int n = points.size();
		int i = 0;
		while (i < n) {
			int j = i;
			while (j + 1 < n && distance(points.get(i), points.get(j + 1)) <= STAY_RADIUS) {
				j++;
			}
			if (points.get(j).time - points.get(i).time >= STAY_MILLIS) {
				stays.add(new int[] { i, j });
				i = j + 1;
			} else {
				i++;
			}
		}
		// too little data for a stay, but it all lies in one spot: that is where the user is
		if (stays.isEmpty() && n > 0 && distance(points.get(0), points.get(n - 1)) <= STAY_RADIUS) {
			boolean near = true;
			for (Point p : points) {
				near &= distance(points.get(0), p) <= STAY_RADIUS;
			}
			if (near) {
				stays.add(new int[] { 0, n - 1 });
			}
		}
		return stays;
	}

	private static double distance(Point a, Point b) {
		return distance(a.lat, a.lon, b.lat, b.lon);
	}

	private static JsonObject placeSegment(List<Point> points, int[] stay, Map<Long, Place> places,
			List<Assignment> assignments, ZoneId zone) {
		double lat = 0;
		double lon = 0;
		for (int k = stay[0]; k <= stay[1]; k++) {
			lat += points.get(k).lat;
			lon += points.get(k).lon;
		}
		int count = stay[1] - stay[0] + 1;
		lat /= count;
		lon /= count;
		long start = points.get(stay[0]).time;
		long end = points.get(stay[1]).time;

		JsonObject location = new JsonObject();
		location.addProperty("lat", lat);
		location.addProperty("lon", lon);

		JsonObject place = null;
		// the latest place the app set for this segment wins
		for (Assignment assignment : assignments) {
			Place assigned = places.get(assignment.placeId);
			if (assigned != null && !assigned.isExpired() && assignment.start <= end && assignment.end >= start) {
				place = assigned.json.deepCopy();
			}
		}
		if (place == null) {
			place = nearest(places.values(), lat, lon, STAY_RADIUS);
		}
		if (place == null) {
			place = new JsonObject();
			place.addProperty("type", "unknown");
			place.add("location", location.deepCopy());
		}

		JsonObject segment = new JsonObject();
		segment.addProperty("type", "place");
		segment.addProperty("startTime", format(start, zone));
		segment.addProperty("endTime", format(end, zone));
		segment.add("place", place);
		segment.add("location", location);
		return segment;
	}

	/** The JSON of the nearest place that is not expired within the radius, or null. */
	static JsonObject nearest(Collection<Place> places, double lat, double lon, double radius) {
		Place best = null;
		double bestDistance = radius;
		for (Place place : places) {
			double[] at = place.location();
			if (at == null || place.isExpired()) {
				continue;
			}
			double d = distance(lat, lon, at[0], at[1]);
			if (d <= bestDistance) {
				best = place;
				bestDistance = d;
			}
		}
		return best != null ? best.json.deepCopy() : null;
	}

	/**
	 * Adds the move over points[first..last] when it covers some time.
	 */
	private static void addMove(JsonArray segments, List<Point> points, int first, int last, List<Steps> steps,
			List<Correction> corrections, ZoneId zone) {
		if (last <= first || last >= points.size()) {
			return;
		}
		long start = points.get(first).time;
		long end = points.get(last).time;
		if (end <= start) {
			return;
		}
		double meters = 0;
		JsonArray track = new JsonArray();
		for (int k = first; k <= last; k++) {
			Point p = points.get(k);
			if (k > first) {
				meters += distance(points.get(k - 1), p);
			}
			JsonObject trackPoint = new JsonObject();
			trackPoint.addProperty("lat", p.lat);
			trackPoint.addProperty("lon", p.lon);
			trackPoint.addProperty("hacc", p.hacc);
			trackPoint.addProperty("time", format(p.time, zone));
			track.add(trackPoint);
		}
		int seconds = (int) ((end - start) / 1000);
		double speed = meters / Math.max(1, seconds);
		String type = speed <= 2.2 ? "wlk" : speed <= 4.5 ? "run" : speed <= 9 ? "cyc" : "trp";
		for (Correction correction : corrections) {
			if (correction.start / 1000 == start / 1000) {
				type = correction.newActivity;
			}
		}
		long moveSteps = ("wlk".equals(type) || "run".equals(type)) ? count(steps, start, end) : 0;

		JsonObject activity = new JsonObject();
		activity.addProperty("activity", type);
		activity.addProperty("startTime", format(start, zone));
		activity.addProperty("endTime", format(end, zone));
		activity.addProperty("totalTime", seconds);
		activity.addProperty("totalDistance", meters);
		activity.addProperty("steps", moveSteps);
		activity.add("trackPoints", track);
		JsonArray activities = new JsonArray();
		activities.add(activity);

		JsonObject segment = new JsonObject();
		segment.addProperty("type", "move");
		segment.addProperty("startTime", format(start, zone));
		segment.addProperty("endTime", format(end, zone));
		segment.add("activities", activities);
		segments.add(segment);
	}

	/** Steps taken in [from, until), records that straddle the ends counted in proportion. */
	static long count(List<Steps> steps, long from, long until) {
		double total = 0;
		for (Steps s : steps) {
			if (s.to <= s.from) {
				if (s.from >= from && s.from < until) {
					total += s.count;
				}
				continue;
			}
			long overlap = Math.min(s.to, until) - Math.max(s.from, from);
			if (overlap > 0) {
				total += s.count * (double) overlap / (s.to - s.from);
			}
		}
		return Math.round(total);
	}
}
