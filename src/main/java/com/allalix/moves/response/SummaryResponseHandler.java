/*
 * Turns the server's reply to a daily summary request into local database changes and reports
 * whether that day's summary should stay dirty. Before handing the handler to the HTTP client, the
 * caller sets the day, whether a local row already exists, the previous dirty state and the last
 * upload window through the setters. handleResponse then routes to processSummary by status code.
 * A 200 writes the summary and segment rows as one batch, a 304 re-checks the stored segments, a
 * 403 records that there is no summary, and any other code writes nothing.
 */
package com.allalix.moves.response;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.BatchOperation;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.OperationBuilders;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a summary response to update the local database of summary and
 * segments.<br>
 * Operations of this class are batched.
 */
public class SummaryResponseHandler extends BaseResponseHandler<Boolean> {
    private static final String tag = Logger.tagFor(SummaryResponseHandler.class);
    private static final boolean debug = DeepLinks.debugMode;

    /**
     * resolver serves single reads and writes, while provider queues the inserts and updates of
     * the 200 path so they run together on execute.
     */
    private ContentResolver resolver;
    private BatchOperation provider;

    private boolean dirty;
    private String date;
    private boolean isUpdate;
    /**
     * With the defaults, a handler used without the setters treats the day as previously clean. An
     * uploadFrom of -1 truncates to 0 seconds in isSyncCompleted, so any segment ending after the
     * epoch counts as covering it.
     */
    private boolean wasDirty = false; // assume not dirty
    private long uploadFrom = -1;
    private long uploadUntil = -1;

    public SummaryResponseHandler(ContentResolver resolver, String date) {
        // -1 is the wild card in BaseResponseHandler.checkResponse, so every status except 401
        // reaches processSummary.
        super(-1); // takes care of status codes on its own
        this.resolver = resolver;
        this.provider = new BatchOperation(resolver);
        this.date = date;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void setWasDirty(boolean wasDirty) {
        this.wasDirty = wasDirty;
    }

    public void setUploadRange(long from, long until) {
        uploadFrom = from;
        uploadUntil = until;
    }

    @Override
    protected Boolean parseResponse(HttpEntity entity, HttpResponse response) throws IOException {
        return processSummary(entity, response);
    }

    /**
     * Process the response to determine the success or failure of the summary
     * sync and handle the data.
     * 
     * @param entity
     * @param response
     * @return true if summary is still dirty, false otherwise.
     */
    protected Boolean processSummary(HttpEntity entity, HttpResponse response) throws IOException {
        // Starting from the previous state means that statuses other than 304, 403 and 200 report
        // the day exactly as dirty as it was, without touching the database.
        dirty = wasDirty;
        try {
            if (statusCode == 304) {
                // Not modified: the stored segments are checked against the upload window. Missing
                // local segments count as incomplete, so the day stays dirty.
                dirty = hasCompleteSegments(readLocalSegments()) ? false : true;
                if (wasDirty && !dirty) {
                    DailySummaryTable.setDirty(resolver, DailySummaryTable.buildUri(date), false); // clear
                }
            } else if (statusCode == 403) {
                dirty = false;
                // With no local row, a placeholder is inserted so the day exists locally. With an
                // existing row, only a previously set dirty flag is cleared.
                if (!isUpdate) {
                    // insert empty summary placeholder
                    DailySummaryTable.insertPlaceholder(resolver, date,
                            System.currentTimeMillis());
                } else {
                    if (wasDirty) {
                        // clear dirty flag
                        DailySummaryTable.setDirty(resolver, DailySummaryTable.buildUri(date), false);
                    }
                }
            } else if (statusCode == 200) {
                provider.clear(); // make sure batch is new and clean
                Header eTag = response.getFirstHeader("ETag");
                String eTagValue = eTag != null ? eTag.getValue() : null;

                String jsonString = EntityUtils.toString(entity, Charset.forName("UTF-8"));
                JSONObject json = new JSONObject(jsonString);

                String summary = json.getJSONObject("summary").toString();
                JSONArray segments = json.getJSONArray("segments");

                ContentProviderOperation.Builder summaryBuilder = null;
                // An existing row is updated in place. Its dirty column is written only when it
                // was dirty before, and it then stays dirty unless the returned segments reach the
                // upload start.
                if (isUpdate) {
                    summaryBuilder = OperationBuilders.updateBuilder(DailySummaryTable.buildUri(date));
                    if (wasDirty) {
                        dirty = isSyncCompleted(segments) ? false : true;
                        summaryBuilder.withValue("dirty", dirty ? 1 : 0);
                    }
                } else {
                    dirty = false; // a new summary is clean
                    summaryBuilder = OperationBuilders.insertBuilder(DailySummaryTable.contentUri);
                    summaryBuilder.withValue("sdate", date);
                    summaryBuilder.withValue("dirty", dirty ? 1 : 0);
                }
                summaryBuilder.withValue("data", summary);
                summaryBuilder.withValue("etag", eTagValue);
                provider.add(summaryBuilder.build());

                // Segments always go in as a new row, stamped with the same ETag and with the
                // current time as the last successful sync.
                ContentProviderOperation.Builder placesBuilder = OperationBuilders.insertBuilder(
                        SegmentTable.contentUri);
                placesBuilder.withValue("sdate", date);
                placesBuilder.withValue("etag", eTagValue);
                placesBuilder.withValue("last_sync_success", System.currentTimeMillis());
                placesBuilder.withValue("data", segments.toString());
                provider.add(placesBuilder.build());

                provider.execute(); // perform all the above at once
            }
        } catch (JSONException e) {
            throw new IOException("parsing summary json failed", e);
        }
        if (debug) {
            Logger.logDebug(tag, "process summary response done, "
                    + "statusCode: " + statusCode
                    + ", mWasDirty: " + wasDirty
                    + ", mLastUploadFrom: " + uploadFrom
                    + ", mLastUploadUntil: " + uploadUntil
                    + ", mDate: " + date
                    + ", mIsUpdate: " + isUpdate
                    + ", mIsDirty: " + dirty);
        }
        return dirty;
    }

    private boolean hasCompleteSegments(String data) throws JSONException {
        return data == null ? false : isSyncCompleted(new JSONArray(data));
    }

    /**
     * Returns the data column of the first row stored for this date, or null when there is none or
     * the read fails; the cursor is closed either way.
     */
    private String readLocalSegments() {
        String result = null;
        Cursor segment = resolver.query(SegmentTable.buildUri(date), new String[] {
                "data"
        }, null, null, null);
        try {
            if (segment.moveToFirst()) {
                result = segment.getString(0);
            }
        } catch (Exception e) {
            Logger.logError(tag, "could not read local segments", e);
        } finally {
            DatabaseFiles.closeQuietly(segment);
        }
        return result;
    }

    /**
     * Decides coverage from the last segment only, comparing whole seconds. For example, an
     * endTime of 10:00:00.400 and an uploadFrom of 10:00:00.900 truncate to the same second, so
     * the sync counts as completed. An empty or null array is never complete, while an uploadFrom
     * of 0 is always complete.
     */
    private boolean isSyncCompleted(JSONArray data) throws JSONException {
        boolean completed = false;
        int count = data == null ? 0 : data.length();
        if (count == 0) {
            // no segments, sync cannot be confirmed
            Logger.logWarning(tag, "empty segments, sync not completed");
        } else if (uploadFrom == 0) {
            // no upload times, nothing to check, consider it a success
            Logger.logWarning(tag, "zero upload timestamps, from: " + uploadFrom
                    + ", until: " + uploadUntil);
            completed = true;
        } else {
            // check last segment's end time to validate sync completion
            JSONObject segment = data.getJSONObject(count - 1);
            Date segmentUntil = DateHelper.parseDate(segment.getString("endTime"));
            long segmentDate = segmentUntil.getTime();
            if (segmentDate / 1000 >= uploadFrom / 1000) {
                if (debug) {
                    Logger.logDebug(tag, "sync is completed, lastSegment.end: " + new Date(segmentDate)
                            + ", collection.from: " + new Date(uploadFrom)
                            + ", collection.until: " + new Date(uploadUntil));
                }
                completed = true;
            } else if (debug) {
                Logger.logDebug(tag, "returned data did not cover upload: "
                        + ", segment type: " + segment.getString("type")
                        + ", lastSegment.end: " + new Date(segmentDate)
                        + ", collection.start: " + new Date(uploadFrom)
                        + ", collection.end: " + new Date(uploadUntil));
            }
        }
        return completed;
    }

}
