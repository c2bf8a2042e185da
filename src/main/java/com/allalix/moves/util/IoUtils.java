/*
 * Helpers for quiet stream closing, PNG bitmap saving and free-space queries.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IoUtils {

	/**
	 * Null is skipped and any IOException from close is discarded.
	 */
	public static void closeQuietly(final Closeable closeable) {
		
		if ( closeable != null ) {
			
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	public static void saveBitmap(final Bitmap bitmap, final File file, final int quality) throws FileNotFoundException {

		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(file);
			// PNG is lossless, so Android ignores quality here; the stream closes even if compress
			// throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
		} finally {
			closeQuietly(outputStream);
		}
	}

	public static long getAvailableBytes(File path) {

		StatFs stats = new StatFs(path.getPath());
		// blockSize is long, so 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000
		// without int overflow.
		long blockSize = stats.getBlockSize();
		return blockSize * stats.getAvailableBlocks();
	}
}
