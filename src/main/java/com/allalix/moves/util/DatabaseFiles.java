/*
 * Manages the app's "moves.db" database file: copying it to the root of external storage as a
 * backup, seeding it from a bundled asset, checking that it exists, and closing cursors without
 * throwing.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.allalix.moves.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseFiles {

	private static final String TAG = Logger.tag("DatabaseUtils");

	/**
	 * A null cursor is skipped, and any Throwable from close is logged as a warning instead of
	 * propagating.
	 */
	public static void closeQuietly(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (final Throwable t) {
				Logger.logWarning(TAG, "closing cursor threw exception", t);
			}
		}
	}

	/**
	 * Overwrites any existing "moves.db" on external storage; open or copy errors reach the caller
	 * as IOException, and both streams are still closed.
	 */
	public static void backupDatabase(final Context context) throws IOException {

		OutputStream outputStream= null;
		InputStream inputStream= null;

		File dbFile = context.getDatabasePath("moves.db");
        File outFile = new File(Environment.getExternalStorageDirectory(), "moves.db");

		try {

			outputStream = new FileOutputStream(outFile);
			inputStream = new FileInputStream(dbFile);

			byte[] buffer = new byte[1024];
			int count;

			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}

		} finally {
			IoUtils.closeQuietly(inputStream);
			IoUtils.closeQuietly(outputStream);
		}

	}

	/**
	 * Returns true only when the whole asset was copied; an IOException is logged and gives false.
	 */
	public static boolean copyDatabaseFromAssets(final Context context, final String databaseAssetPath) {
		
		boolean success = false;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			inputStream = context.getAssets().open(databaseAssetPath);
			final File parent = getDatabaseFile(context).getParentFile();

			// The database directory may not exist yet, and FileOutputStream does not create
			// missing parent directories.
			if ( !parent.exists() ) {
				parent.mkdirs();
			}

			outputStream = new FileOutputStream(getDatabaseFile(context));

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// copy the file content in bytes 
			while ((length = inputStream.read(buffer)) != -1){
				outputStream.write(buffer, 0, length);
			}
			
			success = true;
			
		} catch(IOException e) {
			Logger.logError(TAG, "error copying database", e);
		} finally {
			IoUtils.closeQuietly(inputStream);
			IoUtils.closeQuietly(outputStream);
		}
		
		return success;
	}
		
	public static boolean databaseExists(final Context context) {
		return getDatabaseFile(context).exists();
	}
	
	public static File getDatabaseFile(final Context context) {
		return context.getDatabasePath("moves.db");
	}
}
