/*
 * Loads one image URL into a Bitmap on an executor thread, reading the loader's disk cache first
 * and otherwise the network, then writing freshly downloaded bytes back to the cache. DownloadTask
 * runs it as its Callable. Failures are logged and give null instead of throwing, and malformed or
 * missing URLs go into the loader's ignored set.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.allalix.moves.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

class BitmapFetcher implements Callable {

	final ImageLoader2 loader;
	/**
	 * Set by cancel when the wrapping task is cancelled; it only changes how a later IOException
	 * is logged.
	 */
	private boolean cancelled;
	private String url;

	public BitmapFetcher(ImageLoader2 loader, String url) {

		this.loader = loader;
		this.url = url;

		this.cancelled = false;
	}

    @Override
    public Object call() throws Exception {
        return fetchBitmap();
    }

    public Bitmap fetchBitmap() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		InputStream cacheInput = null;
		InputStream dataInput = null;
		OutputStream cacheOutput = null;
		Bitmap result = null;
		
		try {
			
			// The cache name is the URL's hash in hex, so a hash of 255 gives "image.ff.png"; a
			// negative hash prints in two's-complement form.
			String name = String.format("image.%x.png", url.hashCode());
			
			File cacheFile = null;
			if ( loader.cacheDir != null ) {
				cacheFile = new File(loader.cacheDir, name);
			}

			// With no cache directory, or a file that cannot be opened, the code falls through to
			// a network fetch.
			if ( cacheFile != null && ( cacheFile.exists() && cacheFile.canRead() ) ) {
			
				
				try {
					if ( ImageLoader2.DEBUG ) Logger.logDebug(ImageLoader2.TAG, "disk cache hit for url: " + url +
							", filename: " + name);

					cacheInput = new FileInputStream(cacheFile);
				} catch (Exception e) {
					Logger.logError(ImageLoader2.TAG, "opening cache file failed, file: " + cacheFile, e);
				}
			}
				
			int size;
			if ( cacheInput == null ) {
				// not in the disk cache, fetch from the network
				
				final URL imageUrl = new URL(url);
				final URLConnection connection = imageUrl.openConnection();
				dataInput = connection.getInputStream();
				// This is -1 when the server reports no length, the same value used for the cache
				// path below.
				size = connection.getContentLength();
				
			} else {
				
				// read from the disk cache
				size = -1;
				dataInput = cacheInput;
			}

			// A known length presizes the buffer exactly; otherwise it starts at 8192 bytes and
			// grows.
			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(size == -1 ? 8192 : size);
			// TODO: look into this magic number
			final byte[] buffer = new byte[1024];
			int read;
			// copy the bytes to our internal memory
			while ((read = dataInput.read(buffer)) != -1) {
				byteOut.write(buffer, 0, read);
			}
			
			// build our bitmap from the stored bytes
			final byte[] bytes = byteOut.toByteArray();				
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

			// Only network bytes that decoded to a bitmap are cached, so an undecodable response
			// is never stored.
			if ( cacheInput == null && cacheFile != null && result != null ) {
				// store in cache
				try {
					cacheOutput = new FileOutputStream(cacheFile);
					// write bytes
					cacheOutput.write(byteOut.toByteArray());
				} catch(Exception e) {

					Logger.logError(ImageLoader2.TAG, "error while writing to disk cache, size" + byteOut.size() +
							" cache filename" + name + ", url: " + url, e);
				}
			}

		} catch (MalformedURLException e) {
			
			Logger.logWarning(ImageLoader2.TAG, "ignoring url because if was malformed: " + url);
			
			// Once recorded, ImageLoader2.load reports failure for this URL without downloading
			// again.
			loader.ignoredUrls.add(url);

		} catch (FileNotFoundException e) {
			
			Logger.logWarning(ImageLoader2.TAG, "ignoring url because if was not found???; " + url);
			
			loader.ignoredUrls.add(url);
			
		} catch (IOException e) {
			
			if ( !cancelled ) { 
			    Logger.logWarning(ImageLoader2.TAG, "could not load image " + url, e);
			} else {
			    Logger.logDebug(ImageLoader2.TAG, "loading canceled: " + url);    
			}
			
		} catch (OutOfMemoryError e){    
			
			Logger.logWarning(ImageLoader2.TAG, "could not  load image, ran out of memory: " + url);
		
		} catch (Exception e){
			
			Logger.logWarning(ImageLoader2.TAG, "unknown exception while loading image: " + url);
	    
		} finally {
			
			// On a cache hit dataInput and cacheInput are the same stream, closed twice;
			// closeQuietly discards any error.
			IoUtils.closeQuietly(dataInput);
			IoUtils.closeQuietly(cacheInput);
			IoUtils.closeQuietly(cacheOutput);
		}
		
		return result;
	}

	public String getUrl() {
		return url;
	}

	public void cancel(){
		
		cancelled = true;
	}
}
