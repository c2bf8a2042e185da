package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

/**
 * Contract of MovesProvider: its authority and base URI (the tables append their paths to it, and
 * UriRouter matches those paths), wiping of the stored data, and the value types the collector
 * records: events and step counts.
 */
public final class MovesContract {

	public static final String TAG = Logger.tag("MovesContract");
	public static final boolean DEBUG = DeepLinks.debugMode;

	/** Authority of MovesProvider; the manifest declares the provider under the same name. */
	public static final String AUTHORITY = "com.allalix.moves.provider";

	/** content://AUTHORITY with no path. */
	public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);

	private MovesContract() {
	}

	/**
	 * Wipes the collected data: every collection, and with them their data rows.
	 */
	public static void clearData(Context context) {
		deleteCollections(context.getContentResolver());
	}

	/**
	 * Wipes all the data the provider holds: collections and their data, daily summaries,
	 * segments, events, places, queued network operations and reports.
	 */
	public static void deleteAllData(ContentResolver resolver) {
		deleteCollections(resolver);
		resolver.delete(DailySummaryTable.contentUri, null, null);
		resolver.delete(SegmentTable.contentUri, null, null);
		resolver.delete(EventTable.contentUri, null, null);
		resolver.delete(PlaceTable.contentUri, null, null);
		resolver.delete(OperationTable.contentUri, null, null);
		resolver.delete(ReportTable.contentUri, null, null);
	}

	private static void deleteCollections(ContentResolver resolver) {
		int count = resolver.delete(CollectionTable.contentUri, null, null);
		// Data rows have no delete path of their own; the provider drops those whose collection
		// is gone.
		resolver.call(CONTENT_URI, "deleteOrphanData", null, null);
		if (DEBUG) Logger.logDebug(TAG, "deleted collections and their data: " + count);
	}

	/**
	 * One recorded event: when it happened, its category and name, optional details, and the
	 * app session it belongs to. Uploaded with the collection it is recorded into.
	 */
	public static final class Event implements Parcelable {

		public static final Parcelable.Creator<Event> CREATOR = new EventCreator();

		/** Wall-clock time of the event in ms. */
		public final long timestamp;
		public final String category;
		public final String name;
		/** null, String, String[] or String[][] (key-value pairs). */
		public final Object details;
		/** The app session the event belongs to, or null. */
		public String sessionId;

		Event(String category, String name, Object details) {
			this.timestamp = System.currentTimeMillis();
			this.category = category;
			this.name = name;
			this.details = details;
		}

		Event(Parcel in) {
			timestamp = in.readLong();
			category = in.readString();
			name = in.readString();
			sessionId = in.readString();
			switch (in.readInt()) {
				case 1:
					details = in.readString();
					break;
				case 2:
					details = in.createStringArray();
					break;
				case 3:
					String[][] pairs = new String[in.readInt()][];
					for (int i = 0; i < pairs.length; i++) {
						pairs[i] = in.createStringArray();
					}
					details = pairs;
					break;
				default:
					details = null;
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(timestamp);
			out.writeString(category);
			out.writeString(name);
			out.writeString(sessionId);
			if (details instanceof String) {
				out.writeInt(1);
				out.writeString((String) details);
			} else if (details instanceof String[]) {
				out.writeInt(2);
				out.writeStringArray((String[]) details);
			} else if (details instanceof String[][]) {
				String[][] pairs = (String[][]) details;
				out.writeInt(3);
				out.writeInt(pairs.length);
				for (String[] pair : pairs) {
					out.writeStringArray(pair);
				}
			} else {
				out.writeInt(0);
			}
		}

		/**
		 * Marks the event as part of the given app session; returns this event.
		 */
		public Event withSession(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		@Override
		public String toString() {
			return "{timestamp: " + timestamp + ", category: " + category + ", name: " + name
					+ ", sid: " + sessionId + ", details: " + detailsString() + "}";
		}

		private String detailsString() {
			if (details instanceof String[]) {
				return java.util.Arrays.toString((String[]) details);
			} else if (details instanceof String[][]) {
				return java.util.Arrays.deepToString((String[][]) details);
			}
			return String.valueOf(details);
		}

		/**
		 * An application event, such as the session events "open", "resume" and "close".
		 */
		public static Event create(String name, String details) {
			return new Event("app", name, details);
		}

		/**
		 * A failure in the given category ("service", "network", "other"...): the message, and the
		 * throwable's class and message when there is one.
		 */
		public static Event create(String category, String message, Throwable error) {
			return new Event(category, "error", errorDetails(message, error));
		}

		/**
		 * The same failure event as create(category, message, error); the throwable may be left out.
		 */
		public static Event error(String category, String message, Throwable... error) {
			return create(category, message, error != null && error.length > 0 ? error[0] : null);
		}

		/**
		 * A failure in the catch-all category "other".
		 */
		public static Event error(String message, Throwable error) {
			return create("other", message, error);
		}

		/**
		 * An event with all its parts given, details as text (e.g. JSON).
		 */
		public static Event createEvent(String category, String name, String details) {
			return new Event(category, name, details);
		}

		/**
		 * A log line from a component.
		 */
		public static Event createLog(String source, String message) {
			return new Event("log", source, message);
		}

		public static Event trace(String name, String message) {
			return new Event("trace", name, message);
		}

		/**
		 * The collector was stopped.
		 */
		public static Event stop() {
			return create("stop", null);
		}

		public static Event motion(String name, String details) {
			return new Event("motion", name, details);
		}

		/**
		 * Motion (step) tracking switched on or off.
		 */
		public static Event motion(boolean on) {
			return motion(on ? "on" : "off", null);
		}

		public static Event location(String name, String details) {
			return new Event("location", name, details);
		}

		/**
		 * The collector state machine entered the named state.
		 */
		public static Event stateEvent(String state) {
			return new Event("state", state, null);
		}

		public static Event activityEvent(String name, String details) {
			return new Event("activity", name, details);
		}

		/**
		 * A note from the hardware step counter.
		 */
		public static Event stepEvent(String message) {
			return new Event("steps", "counter", message);
		}

		/**
		 * A collector component in use, e.g. ("stepDetector", type).
		 */
		public static Event component(String component, String details) {
			return new Event("component", component, details);
		}

		/**
		 * Network connectivity changed to label ("wifi", "wwan", "none"...), with its detail (the
		 * network fingerprint or operator) and the failure, if any, that came with it.
		 */
		public static Event connectivity(String label, String detail, Throwable error) {
			return new Event("connectivity", label, (error != null) ? errorDetails(detail, error) : detail);
		}

		public static Event systemState(String name, String details) {
			return new Event("system", name, details);
		}

		public static Event battery(String name, String details) {
			return new Event("battery", name, details);
		}

		/**
		 * A connected app was authorized; details are its client id or PIN.
		 */
		public static Event appAuthorized(String client) {
			return new Event("apps", "authorized", client);
		}

		/**
		 * The events in a parcelable array extra, in order.
		 */
		public static Event[] fromParcelables(Parcelable[] parcels) {
			if (parcels == null) {
				return new Event[0];
			}
			Event[] events = new Event[parcels.length];
			for (int i = 0; i < parcels.length; i++) {
				events[i] = (Event) parcels[i];
			}
			return events;
		}

		private static Object errorDetails(String message, Throwable error) {
			if (error == null) {
				return message;
			}
			return new String[] { message, error.toString() };
		}

	}

	/**
	 * Steps counted between two wall-clock times (ms) by one source: the hardware counter ("HW") or
	 * a step detector (its type).
	 */
	public static final class StepData implements Parcelable {

		public static final Parcelable.Creator<StepData> CREATOR = new StepDataCreator();

		public final String source;
		public final long fromTime;
		public final long toTime;
		public final int count;
		public final int filteredCount;

		public StepData(String source, long fromTime, long toTime, int count, int filteredCount) {
			this.source = source;
			this.fromTime = fromTime;
			this.toTime = toTime;
			this.count = count;
			this.filteredCount = filteredCount;
		}

		StepData(Parcel in) {
			source = in.readString();
			fromTime = in.readLong();
			toTime = in.readLong();
			count = in.readInt();
			filteredCount = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(source);
			out.writeLong(fromTime);
			out.writeLong(toTime);
			out.writeInt(count);
			out.writeInt(filteredCount);
		}

		@Override
		public String toString() {
			return "{source: " + source + ", from: " + fromTime + ", to: " + toTime + ", n: " + count
					+ ", filtered_n: " + filteredCount + "}";
		}

	}

}
