/*
 * Uploads stored collections to the server, one worker-thread intent at a time. onHandleIntent
 * checks the network and registers once through ensureRegistered. uploadCollections then walks
 * each collection whose state is 20, in opened_at order. For each one, buildBodyParts turns its
 * stored records into deflate-compressed multipart parts, which are sent through the account API
 * between local begin and end broadcasts. Deletes and summary updates are queued in one
 * BatchOperation and applied after the loop. The containsData field is set while parts are built
 * and read by the loop and the broadcasts, so it describes the collection built last.
 */
package com.allalix.moves.collector.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AccountManager;
import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.error.ApiIOException;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.BatchOperation;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.provider.OperationBuilders;
import com.allalix.moves.util.AbstractStepWriter;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.IoUtils;
import com.allalix.moves.util.MergingStepWriter;
import com.allalix.moves.util.RawStepWriter;
import com.allalix.moves.util.RegistrationTask;
import com.allalix.moves.util.TrackDataWriter;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {

	public static final String uploadBeginAction = AppConfig.actionKey("ACTION_UPLOAD_BEGIN");
	public static final String uploadEndAction = AppConfig.actionKey("ACTION_UPLOAD_END");
	
	public static final String storylineKey = AppConfig.extraKey("STORYLINE");
	
	public static final String extraStartTime = AppConfig.extraKey("EXTRA_START_TIME");
	public static final String extraEndTime = AppConfig.extraKey("EXTRA_END_TIME");
	public static final String extraResult = AppConfig.extraKey("EXTRA_RESULT");
	
	public static final String extraContainsData = AppConfig.extraKey("EXTRA_CONTAINS_DATA");
	
	private static final boolean debug = DeepLinks.debugMode;
	private static final String logTag = Logger.tagFor(SyncService.class);
	
	private ProfileStore settings;
	
	private CollectionManager collectionManager;
	
	private AccountApi registrationClient;
	
	/**
	 * Reset to false at the start of buildBodyParts and set true by the acceleration part or any
	 * non-empty record part other than events. It must be read only after the current collection's
	 * parts are built.
	 */
	private boolean containsData;

	public SyncService() {
		// The log tag is also passed as the name of the IntentService worker thread.
		super(logTag);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		settings = ProfileStore.getInstance(this);
		collectionManager = CollectionManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		collectionManager.release();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (debug) {
			Logger.logDebug(logTag, "onHandleIntent: " + intent);
		}

		// Without a network nothing is tried and the intent is simply consumed. Exceptions from
		// registration or upload are reported and logged here instead of being thrown out of
		// onHandleIntent.
		if (DeviceInfo.isNetworkAvailable(this)) {
			try {
				if (ensureRegistered()) {
					uploadCollections();
				}
			} catch (Exception e) {
				CollectorScheduler.reportException(e);
				Logger.logError(logTag, "error while handling intent: " + intent, e);
			}
		}
	}
	
	/**
	 * Uses the same selection as uploadCollections, so the count matches the rows the next upload
	 * run would walk; the projection and sort order do not change the count.
	 */
	public static int countPendingCollections(Context context) {
		int count = 0;
		
		Cursor cursor = context
				.getContentResolver()
				.query(
						CollectionTable.contentUri,
						new String[] {
								"cid",
								"opened_at",
								"closed_at",
								"first_event"
						},
						"state=?",
						new String[] {
								String.valueOf(20)
						},
						"opened_at ASC");
		
		try {
			count = cursor.getCount();
		} finally {
			DatabaseFiles.closeQuietly(cursor);
		}
		
		return count;
	}
	
	/**
	 * The account client is cached in a field once registration succeeds, so later intents handled
	 * by this instance skip the task. Otherwise the task runs on the serial executor, and this
	 * thread blocks up to 15 seconds for its result. An interruption, a failure inside the task or
	 * a timeout all give false.
	 */
	private boolean ensureRegistered() {
		boolean isRegistered;
		
		if (registrationClient != null) {
			isRegistered = true;
		} else {
			RegistrationTask registrationTask = new RegistrationTask(this);
			
			// NOTE requires Android 3.0+
			registrationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			
			try {
				isRegistered = registrationTask.get(15, TimeUnit.SECONDS);
				
				if (Boolean.TRUE.equals(isRegistered)) {
					registrationClient = ApiClientProvider.getAccountApi(this);
				}
			} catch (InterruptedException e) {
				Logger.logWarning(logTag, "registration failed, need to try later");
				isRegistered = false;
			} catch (ExecutionException e) {
				Logger.logWarning(logTag, "registration failed, need to try later");
				isRegistered = false;
			} catch (TimeoutException e) {
				Logger.logWarning(logTag, "registration failed, need to try later");
				isRegistered = false;
			}
		}
		
		return isRegistered;
	}

	private void uploadCollections() {
		// Read-only developer mode and enabled logging both return before the query, leaving every
		// pending collection in place.
		if (settings.isDeveloperReadOnly()) {
			Logger.logDebug(logTag, "application in read-only mode, not uploading");
			return;
		}
		
		if (AppConfig.DEFAULT.isLoggingEnabled()) {
			Logger.logDebug(logTag, "application in demo data mode, not uploading");
			return;
		}
		
		final ContentResolver resolver = getContentResolver();
		// Deletes and summary updates are collected here and applied together in the finally
		// block, so they take effect even when the loop ends early.
		final BatchOperation batchOper = new BatchOperation(resolver);

		Cursor cursor = resolver.query(
						CollectionTable.contentUri,
						new String[] {
								"cid",
								"opened_at",
								"closed_at",
								"first_event"
						},
						"state=?",
						new String[] {
								String.valueOf(20)
						},
						"opened_at ASC" );

		try {
			if (debug) {
				Logger.logDebug(logTag, "uploading " + cursor.getCount() + " collections");
			}

			// Holds the previous row's opened_at. Rows come sorted ascending, so a smaller start
			// is only recorded as an event and the upload goes on: a previous 5000 followed by
			// 4000 logs the wrong-order message.
			long lastTimeFirst = 0;
			
			while (cursor.moveToNext()) {
				// Column indexes follow the projection order: 0 cid, 1 opened_at, 2 closed_at, 3
				// first_event.
				String cid = cursor.getString(0);
				long end = cursor.getLong(2);
				long start = cursor.getLong(1);
				long dataStart = cursor.getLong(3);
				
				if (debug) {
					Logger.logDebug(logTag, "uploading collection: " + cid);
				}
				
				if (lastTimeFirst > 0 && start < lastTimeFirst) {
					collectionManager.addEvents(
							MovesContract.Event.create(
									"other",
									"collections being sent in wrong order: last startTime: " + lastTimeFirst + " next startTime: " + start + ", next endTime: " + end,
									null
					));
				}
				
				try {
					// Building the parts first also sets containsData for this collection, which
					// the range check and the broadcasts below depend on.
					ArrayList<FormBodyPart> body = buildBodyParts(cid, start, end);

					if (body != null) {
						// A collection with data but a zero or reversed range is reported, not
						// skipped; start 2000 with end 1500 is logged and still uploaded.
						if (containsData && (end <= start || end == 0L || start == 0L || dataStart == 0L)) {
							String logMsg = "bad time range for collection with data, start: " + start + ", end: " + end + ", firstEvent: " + dataStart + ", (" + new Date(start) + ", "  + new Date(end)  + ", "  + new Date(dataStart) + ")"
									+ ", parts: " + body;
							
							Logger.logError(logTag, logMsg);
							collectionManager.addEvents(MovesContract.Event.create("submit", logMsg, null));
						}
						
						broadcastUploadBegin(cid, start, end);
						
						// If uploadSamples throws, the success broadcast and the queued delete
						// below are skipped for this collection, and the catch blocks decide what
						// happens to it.
						JSONObject serverResponse = registrationClient.uploadSamples(body);
						
						broadcastUploadEnd(cid, start, end, true);
						
						if (serverResponse != null) {
							logUploadStatuses(serverResponse);
						}
						
						DailySummaryTable.insertPlaceholder(resolver, new Date(), 0);
						
						batchOper.add(OperationBuilders.deleteCollection(cid));
						
						if (containsData) {
							// The summary upload range starts at first_event rather than opened_at
							// and ends at closed_at.
							batchOper.add(OperationBuilders.updateSummaryUploadRange(dataStart, end, true));
						}
						
						if (debug) {
							Logger.logDebug(
									logTag,
									"collection uploaded, dropping colllection, status was: " + serverResponse
											+ ", contained data: " + containsData + ", start: " + new Date(start)
											+ ", end: " + new Date(end));
						}
					} else {
						Logger.logWarning(logTag, "collection did not contain any parts to upload, dropping");
						// Only the metadata part was built, so the collection is deleted without
						// being sent.
						batchOper.add(OperationBuilders.deleteCollection(cid));
					}
				} catch (OutdatedVersionException e) {
					// logout on account exceptions
					Logger.logError(logTag, "invalid account exception while uploading, signing out");
					// Clears the account and stops the whole run. The finally block still closes
					// the cursor and applies the deletes queued for collections uploaded earlier
					// in this run.
					AccountManager.create(this).clearAccount();
					return;
				} catch (ApiIOException e) {
					broadcastUploadEnd(cid, start, end, false);
					
					String logMsg =
							"server error while uploading collection: " + cid
								+ ", error: " + e.toString();
					
					collectionManager.addEvents(MovesContract.Event.create("network", logMsg, e));
					Logger.logError(logTag, logMsg, e);
					
					// retry on server errors
					int code = e.getError().code;
					// Codes 500-599, 401, 407 and 408 keep the collection for a later run, and any
					// other code queues it for deletion: 400 deletes it, 503 keeps it. The loop
					// then moves on to the next collection either way.
					if ((code >= 500 && code <= 599) || code == 401 || code == 407 || code == 408) {
						Logger.logWarning(logTag, "upload failed with code: " + code + " trying later");
					} else {
						// do not re-send this collection
						batchOper.add(OperationBuilders.deleteCollection(cid));
					}
				} catch (IOException e) {
					// An I/O failure ends the loop, so the current collection and any remaining
					// ones stay pending for a later run.
					broadcastUploadEnd(cid, start, end, false);
					
					String logMsg = "i/o error while uploading collection, batch size: " + cursor.getCount();
					
					collectionManager.addEvents(MovesContract.Event.create("network", logMsg, null));
					Logger.logError(logTag, logMsg, e);
					
					// abort and retry at a later point of time
					break;
				}
				
				// Reached for each collection that did not break or return, including those kept
				// for retry after a server error.
				lastTimeFirst = start;
			}
		} finally {
			DatabaseFiles.closeQuietly(cursor);
			
			batchOper.execute();
		}
	}
	
	private void logUploadStatuses(JSONObject serverResponse) {
		// Only these four names are checked in the response, and other entries under collections
		// are ignored. A missing collections node or a missing status throws JSONException, which
		// is only logged.
		final String[] collectionNames = new String[] {
			"accl",
			"locations",
			"events",
			"hwsteps"
		};
		
		try {
			JSONObject collectionsNode = serverResponse.getJSONObject("collections");
			
			for (String collectionName : collectionNames) {	
				if (collectionsNode.has(collectionName)) {
					JSONObject collectionNode = collectionsNode.getJSONObject(collectionName);
					
					String status = collectionNode.getString("status");
					if (!"OK".equals(status)) {
						collectionManager.addEvents(MovesContract.Event.create("error", collectionNode.toString()));
					}
				}
			}
		} catch (JSONException e) {
			Logger.logError(logTag, "logging upload error statuses failed", e);
		}
	}

	private ArrayList<FormBodyPart> buildBodyParts(String cid, long startTimeMs, long endTimeMs) throws IOException {
		ArrayList<FormBodyPart> body = null;

		// Reset before the builders run; the acceleration builder and the non-event record
		// builders set it true when they find rows.
		containsData = false;
		
		body = new ArrayList<FormBodyPart>();
		
		// Parts join the body in this order. Builders return null for a data type with no rows,
		// and addPart then adds nothing.
		addPart(body, "metadata.json", buildMetadataPart(cid));
		addPart(body, "coll-accl-deflated.bin", buildAccelerationPart(cid, startTimeMs));
		addPart(body, "coll-locations-deflated.json", buildLocationPart(cid));
		addPart(body, "coll-steps-deflated.json", buildStepPart(cid));
		addPart(body, "coll-events-deflated.json", buildEventPart(cid));
		addPart(body, "coll-hwsteps-deflated.json", buildHwStepPart(cid));
		addPart(body, "coll-timezones-deflated.json", buildTimezonePart(cid));
		
		// The metadata part is never null, so a size of 1 means no data type had records; the
		// caller then gets null and drops the collection.
		if (body.size() > 1) {
			long totalSize = totalSize(body);

			if (debug) {
				Logger.logDebug(logTag, "total size of body parts is: " + totalSize);
			}
			
			// The limit is 1 MiB (1 048 576 bytes) of compressed content, so parts totalling 1 200
			// 000 bytes lose their events part. Only that one part is removed, so the body can
			// still be over the limit.
			int MAX_SIZE = 1024 * 1024;

			if (totalSize > MAX_SIZE) {
				collectionManager.addEvents(
						MovesContract.Event.create(
								"submit",
								"upload size too big: " + totalSize + ", dropping events",
								null
				));
				
				removePart(body, "coll-events-deflated.json");
			}
		} else {
			body = null;
		}

		return body;
	}

	private long totalSize(ArrayList<FormBodyPart> body) {
		long size = 0;
		
		for (int i = 0, len = body.size(); i < len; i++) {
			// Each body here is a ByteArrayBody, so its content length is the length of its
			// compressed byte array.
			size += body.get(i).getBody().getContentLength();
		}
		
		return size;
	}

	private void addPart(ArrayList<FormBodyPart> parts, String name, ByteArrayBody data) {
		if (data != null) {
			parts.add(new FormBodyPart(name, data));
		}
	}
	
	/**
	 * Removes at most the first part whose name matches.
	 */
	private void removePart(ArrayList<FormBodyPart> parts, String name) {
		Iterator<FormBodyPart> partIter = parts.iterator();

		while (partIter.hasNext()) {
			if (name.equals(partIter.next().getName())) {
				partIter.remove();
				break;
			}
		}
	}

	private ByteArrayBody buildAccelerationPart(String cid, long startTimeMs) throws IOException {
		// Written into the stream header together with the collection start time.
		final int versionCode = 20121027;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TrackDataWriter trackDataEncoder = new TrackDataWriter(new DeflaterOutputStream(os));
		Cursor cursor = queryRecords(cid, "MOV");
		
		try {
			// With no MOV rows this returns null before any header is written, and the finally
			// block still closes the cursor and the encoder.
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			if (debug) {
				Logger.logDebug(logTag, "number of records to upload: " + cursor.getCount());
			}

			trackDataEncoder.writeHeader(versionCode, startTimeMs);

			// Acceleration rows count as collected data for the range check and the broadcasts.
			containsData = true;

			do {
				// A row whose blob cannot be read is recorded as a service event and skipped, so
				// the rest of the collection is still written.
				try {
					trackDataEncoder.write(cursor.getBlob(0));
				} catch (IllegalStateException e) {
					CollectionManager.getInstance(SyncService.this).addEvents(MovesContract.Event.create("service", "Cannot query a single row in acceleration content", e));
				}
			} while (cursor.moveToNext());
		} finally {
			cursor.close();
			IoUtils.closeQuietly(trackDataEncoder);
		}

		// The buffer is read only after the encoder is closed, so output flushed by the encoder
		// and its deflater on close is included.
		byte[] accelerationBytes = os.toByteArray();

		if (debug) {
			Logger.logDebug(logTag, "total collection acceleration byte size is " + accelerationBytes.length);
		}
		
		return new ByteArrayBody(accelerationBytes, "application/octet-stream", "accl");
	}
	
	private ByteArrayBody buildLocationPart(String cid) throws IOException {
		return buildRecordPart(cid, "LOC", "locations");
	}

	private ByteArrayBody buildEventPart(String cid) throws IOException {
		return buildRecordPart(cid, "EVT", "events");
	}
	
	private ByteArrayBody buildStepPart(String cid) throws IOException {
		return buildRecordPart(cid, "STP", "steps");
	}

	private ByteArrayBody buildHwStepPart(String cid) throws IOException {
		return buildRecordPart(cid, "HWS", "hwsteps", new MergingStepWriter());
	}
	
	private ByteArrayBody buildTimezonePart(String cid) throws IOException {
		return buildRecordPart(cid, "TZ", "timezones");
	}
	
	private ByteArrayBody buildRecordPart(String cid, String dataType, String dataKey) throws IOException {
		// Record parts use RawStepWriter by default; only hardware steps pass MergingStepWriter.
		return buildRecordPart(cid, dataType, dataKey, new RawStepWriter());
	}
	
	private ByteArrayBody buildRecordPart(String cid, String dataType, String dataKey, AbstractStepWriter stepWriter) throws IOException {
		Cursor cursor = queryRecords(cid, dataType);
		
		stepWriter.setCollectionManager(collectionManager);
		
		try {
			int recordCount = cursor.getCount();
			
			// Zero rows returns null, and addPart then leaves this part out of the body.
			if (recordCount == 0) {
				return null;
			}
			
			// events alone do not count as collected data
			if (!"EVT".equals(dataType)) {
				containsData = true;
			}
			
			if (debug) {
				Logger.logDebug(logTag, "building " + dataType + " data content from N records: " + recordCount);
			}
			
			// This is only the starting capacity and the buffer grows as needed: 50 records start
			// at 100 + 50 * 160 = 8100 bytes.
			ByteArrayOutputStream os = new ByteArrayOutputStream(100 + recordCount * 160); // approx 160 bytes per record

			stepWriter.open(new DeflaterOutputStream(os));
			stepWriter.begin(dataKey);
			
			if (cursor.moveToFirst()) {
				do {
					try {
						stepWriter.writeRecord(cursor.getBlob(0));
					} catch (IllegalStateException e) {
						CollectionManager.getInstance(SyncService.this).addEvents(MovesContract.Event.create("service", "Cannot query a single row in collection", e));
					}
				} while (cursor.moveToNext());
			}
			
			// Closing before toByteArray lets the writer and its deflater flush their remaining
			// output into the buffer.
			stepWriter.close();
			
			return new ByteArrayBody(os.toByteArray(), "application/json", "collection-data");
		} finally {
			DatabaseFiles.closeQuietly(cursor);
		}
	}

	private ByteArrayBody buildMetadataPart(String cid) throws IOException {
		ByteArrayOutputStream metadataOs = new ByteArrayOutputStream(100);
		// Produces an object with a device node (type, model, clientVersion, osVersion) and a
		// sessionId equal to cid. Spaces are stripped from the model name, and osVersion is the
		// SDK level as a string.
		JsonGenerator metadata = ActivityJson.serializer.createGenerator(metadataOs);

		try {
			metadata.writeStartObject();

			metadata.writeObjectFieldStart("device");
			{
				metadata.writeStringField("type", "android");
				metadata.writeStringField("model", DeviceInfo.getDeviceName(this).replaceAll(" ", ""));
				metadata.writeStringField("clientVersion", DeviceInfo.getVersionString(this));
				metadata.writeStringField("osVersion", String.valueOf(Build.VERSION.SDK_INT));
			}
			metadata.writeEndObject();

			metadata.writeStringField("sessionId", cid);

			metadata.writeEndObject();
		} finally {
			// Closing the generator flushes its output into metadataOs, which is read only after
			// this point.
			metadata.close();
		}

		byte[] metadataBytes = metadataOs.toByteArray();
		return new ByteArrayBody(metadataBytes, "application/json", "metadata");
	}
	
	private void broadcastUploadBegin(String cid, long start, long end) {
		// Local broadcasts stay within this app's process. The intent carries the collection item
		// URI, its time range and whether it held data.
		Intent startSyncIntent = new Intent(uploadBeginAction);
		
		startSyncIntent.setDataAndType(CollectionTable.buildUri(cid), "vnd.android.cursor.item/vnd.moves.collections");
		startSyncIntent.putExtra(extraStartTime, start);
		startSyncIntent.putExtra(extraEndTime, end);
		startSyncIntent.putExtra(extraContainsData, containsData);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(startSyncIntent);
	}
	
	private void broadcastUploadEnd(String cid, long start, long end, boolean success) {
		Intent endSyncIntent = new Intent(uploadEndAction);
		
		endSyncIntent.setDataAndType(CollectionTable.buildUri(cid), "vnd.android.cursor.item/vnd.moves.collections");
		endSyncIntent.putExtra(extraStartTime, start);
		endSyncIntent.putExtra(extraEndTime, end);
		// success is false when this is called from the catch blocks for server and I/O errors.
		endSyncIntent.putExtra(extraResult, success);
		endSyncIntent.putExtra(extraContainsData, containsData);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(endSyncIntent);
	}

	private Cursor queryRecords(String cid, String dataType) {
		// Returns one collection's rows of a single data type in _id order. Callers read column 0
		// of this projection as the record blob.
		String selection = "collection_id=? AND data_type=?";
		String order = "_id ASC";
		
		String[] args = {
				cid,
				dataType
		};

		return getContentResolver().query(DataUris.CONTENT_URI, DataKeys.KEYS, selection, args, order);
	}
	
}
