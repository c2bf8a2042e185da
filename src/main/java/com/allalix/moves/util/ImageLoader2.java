package com.allalix.moves.util;

import android.graphics.Bitmap;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader2 {

	static final String TAG = Logger.tagFor(ImageLoader2.class);
	static final boolean DEBUG = DeepLinks.debugMode;

	/**
	 * In memory cache of all recently used images
	 */
	private ConcurrentHashMap<String, Bitmap> memoryCache;

	/**
	 * Stores the filesystem caching directory if one is set
	 */
	File cacheDir;

	/**
	 * Keep track of all pending images to prevent from fetching one
	 * twice from the network. 
	 */
	ConcurrentHashMap<String, DownloadTask> pendingDownloads;

	ConcurrentHashMap<String, DownloadTask> activeRequests;

	Set<String> ignoredUrls;

	private ThreadPoolExecutor executor;
	DownloadHandler handler;



	ImageLoader2() {

		memoryCache = new ConcurrentHashMap<String, Bitmap>();

		pendingDownloads = new ConcurrentHashMap<String, DownloadTask>();
		activeRequests = new ConcurrentHashMap<String, DownloadTask>();

		ignoredUrls = new HashSet<String>();

		executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
		handler = new DownloadHandler(this);

	}

	public static ImageLoader2 getInstance() {
		return InstanceHolder.instance;
	}

	/***
	 * @return the cache directory, or null if no cache directory has been set
	 */
	public File getCacheDirectory(){
		return cacheDir;
	}

	/**
	 * Set the cache directory where this image loader should store it's images. 
	 * All images fetched with this loader will be written into the given directory.
	 * @param dir the caching directory
	 * @return true if directory was created or already existed, false otherwise
	 */
	public boolean setCacheDirectory(final File dir) {
		
		boolean success = false;
		if ( dir != null && ( dir.mkdirs() || dir.isDirectory() ) ) {
			
			cacheDir = dir;
			success = true;
		}
		
		return success;
	}

    public void putBitmap(final String url, final Bitmap bitmap) {
    	memoryCache.put(url, bitmap);
    }

	/**
	 * Cancel the load request made with the given container id
	 * @param url
	 */
	public void cancel(String url) {

		if (activeRequests.containsKey(url) ){

			DownloadTask downloadTask = activeRequests.get(url);

			downloadTask.listeners.remove(url);

			activeRequests.remove(url);
		}
	}

	public boolean containsBitmap(String url){
		return memoryCache.containsKey(url) ;
	}

	public Bitmap getBitmap(String url){
		return memoryCache.get(url);
	}

	public boolean load(String tag, ImageDownloadListener listener){
		return load(tag, tag, listener);
	}


	/**
	 * Request loading an image from a URL. If the image is already loaded in memory,
	 * the listener will be immediately called and no actual download will occur.
	 * If bitmap is not found in the cache, an asynchronous load request will be made.
	 *
	 * @param containerId the id of the container this image will be used in. This is not used for
	 *                    the network request but to uniquely identify this load request
	 * @param url the url of the image to load
	 * @param listener a listener to get notified once the download is complete (success or failure).
	 * @return if already in cache, returns true and  the listener will have been called and the actual download completed.
	 * If the actual image download was initiated, the attempt will not have been completed yet and returns false.
	 */
	public boolean load(String containerId, String url, ImageDownloadListener listener) {

		cancel(containerId);
		
		if ( !containsBitmap(url)) {
			if (!ignoredUrls.contains(url)) {
				
				// check it's not getting asynchronously fetched
				DownloadTask task;

				if (pendingDownloads.containsKey(url)) {
					task = pendingDownloads.get(url);
					if (DEBUG) Logger.logDebug(TAG, "image already begin loaded: " + url);
					
				} else {
					
    				if (DEBUG) Logger.logDebug(TAG, "submitting new network task for url: " + url);

					task = new DownloadTask(this, url);
					pendingDownloads.put(url, task);
					executor.execute(task);
				}

				task.addListener(containerId, listener);

				activeRequests.put(containerId, task);

				return false;
				
			} else {
				
				Logger.logWarning(TAG, "this url has been ignored since it was previously not found: " + url);
				
				listener.onImageDownloadFailed(url);
				return false;
			}
		} else { // no need to load this image

			if ( DEBUG ) Logger.logDebug(TAG, "in-memory cache hit for url: " + url);

			listener.onImageDownloadCompleted(url, getBitmap(url));
			return true;
		}
	}
}
