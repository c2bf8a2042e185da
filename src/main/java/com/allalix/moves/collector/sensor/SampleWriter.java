/*
 * Encodes accelerometer sample batches into one TrackData byte stream per collection and stores it
 * as a single "MOV" row through the ContentResolver. The first write after a flush or reset
 * creates the buffer, the writer and the row values; later writes append to them. flush or close
 * inserts the bytes and discards that state, and reset discards it without inserting.
 */
package com.allalix.moves.collector.sensor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.hardware.SensorManager;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.collector.MotionSink;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.util.TrackDataWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes SensorSamples to the underlying database.
 *
 * This implementation formats the sample data as TrackData and stores
 * the buffered data as a single blob when flushed.
 */
public class SampleWriter implements MotionSink<SampleBatch> {

	private static final boolean DEBUG = DeepLinks.debugMode;
	private static final String TAG = Logger.tagFor(SampleWriter.class);

	private final ContentResolver resolver;
	private final ContentValues values;
	private TrackDataWriter writer;
	private ByteArrayOutputStream buffer;
	
	public SampleWriter(ContentResolver resolver) {
		this.resolver = resolver;
		this.values = new ContentValues();
	}
	
	@Override public void close() { flush(); }

	public void reset() {
		if (values != null) values.clear();
		writer = null;
		buffer = null;
	}
	
	public boolean isBufferEmpty() {
		return buffer == null;
	}
	
	public void flush() {
		
		if (buffer == null) {
			// Flushing with nothing written only logs a warning, so flushing twice inserts no
			// second row.
			Logger.logWarning(TAG, "buffer is empty, nothing to flush");
		} else {
			
			try {
				values.put("data", buffer.toByteArray());
				resolver.insert(DataUris.CONTENT_URI, values);
				
			} finally {
				// Because this clearing is in finally, a failed insert also drops the buffered
				// bytes, and the next write starts a fresh blob.
				values.clear();
				writer = null;
				buffer = null;
			}
		}
	}
	
	/**
	 * Write the contents of this sample to the buffer.
	 *
	 * Sample data is buffered as one track data blob per collection;
	 * it reaches the database only when flush() is called.
	 */
	public void write(SampleBatch data) throws IOException {
		
		final int eventCount = data != null ? data.samples.size() : 0;
		// A null batch counts as zero samples, so both null and empty input throw
		// IllegalArgumentException.
		if (eventCount == 0) {
			throw new IllegalArgumentException("no motion data to write");
		}
		
		if (DEBUG) Logger.logDebug(TAG, "writing " + eventCount + " motion records");
		
		if (writer == null) {
			values.clear();
			
			buffer = new ByteArrayOutputStream(6000);
			writer = new TrackDataWriter(buffer);
			
			// collection_id is taken from the first batch of a blob; later batches are appended
			// without checking theirs.
			values.put("collection_id", data.collectionId);
			values.put("data_type", "MOV");
		}
		
		// Milliseconds between collection start and batch start; for example, 5000 - 2000 gives
		// 3000 ms.
		final long offsetTimestamp = data.sampleStartTime - data.collectionStartTime;
		
		if (DEBUG) Logger.logDebug(TAG, "samples offset millis to collection: " + offsetTimestamp);
		
		if (offsetTimestamp < 0) {
			throw new IllegalArgumentException("sample base offset cannot be negative:"
					+ ", data.sampleStartTime: " + data.sampleStartTime
					+ ", collectionStartTime: " + data.collectionStartTime);
		}
		
		// A batch whose deviation is at most 0.007 counts as no movement and is stored as one
		// end-time entry instead of its points. With a 3000 ms offset and 1000 ms between the
		// first and last sample, that entry is 4.0 seconds.
		if (data.deviation <= 0.007f) {
			
			if (DEBUG) Logger.logDebug(TAG, "adding placeholder (no movement)");
			
			final SensorSample firstSample = data.samples.get(0);
			final SensorSample lastSample = data.samples.get(data.samples.size() - 1);
	    	
			final double endTimeOffsetSeconds =
				(lastSample.uptimeMillis - firstSample.uptimeMillis
						+ offsetTimestamp) / 1000.0;
			
			if (DEBUG) Logger.logDebug(TAG, "placeholder's end offset seconds: " + endTimeOffsetSeconds);
			
			writer.writeSample(endTimeOffsetSeconds);
			
		} else {
			
			long firstEventTimestamp = -1;
			
			final ArrayList<SensorSample> dataSamples = data.samples;
			for (int i = 0; i < eventCount; i++) {
				final SensorSample event = dataSamples.get(i);
								
				// lay out 3d accelerometer data as g values
				final float x, y, z;
				// Dividing m/s² by standard gravity stores the values in g, so a reading of
				// 9.80665 becomes 1.0.
				x = event.x / SensorManager.GRAVITY_EARTH;
				y = event.y / SensorManager.GRAVITY_EARTH;
				z = event.z / SensorManager.GRAVITY_EARTH;
				
			    // record event offset times as relative to the first event in the sample
				final long dt;
			    if (firstEventTimestamp == -1) {
			    	firstEventTimestamp = event.uptimeMillis;
			    	dt = 0;
			    } else {
				    dt = event.uptimeMillis - firstEventTimestamp;
			    }

			    // Each point's time is its distance from the batch's first sample plus the batch
			    // offset. With a 3000 ms offset, a sample 20 ms after the first is written at 3.02
			    // s.
			    final double offsetSeconds = (dt + offsetTimestamp) / 1000.0;
			    
	    		writer.writePoint(offsetSeconds, x, y, z);
	    		
	    		if (DEBUG && i == 0) {
					Logger.logDebug(TAG, "wrote event: " + event
							+ ", offset seconds: " + offsetSeconds
							+ ", sample: " + data);
				}
			}
		}
	}

}
