/*
 * Wraps one BitmapFetcher as a FutureTask for ImageLoader2's executor, holding listeners per
 * container id while it runs. When finished, done posts the task to the loader's handler as
 * message 1, or message 2 after cancellation.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;

import com.allalix.moves.log.Logger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class DownloadTask extends FutureTask<Bitmap> implements Comparable {

	final ImageLoader2 loader;
	public final BitmapFetcher fetcher;
	public ConcurrentHashMap<String, ImageDownloadListener> listeners;
	public final long startTime;
	public Bitmap result;

	private DownloadTask(ImageLoader2 loader, BitmapFetcher fetcher) {
		super(fetcher);
		this.loader = loader;
		this.fetcher = fetcher;
		this.listeners = new ConcurrentHashMap<String, ImageDownloadListener>();
		this.startTime = System.currentTimeMillis();
	}
	
	public DownloadTask(ImageLoader2 loader, String url) {
		this(loader, new BitmapFetcher(loader, url));
	}

    public void addListener(final String containerId, final ImageDownloadListener listener) {
		// A listener added after completion is answered at once, from the memory cache or else the
		// task's own result, instead of being stored.
		if ( isDone() ) {
			String url =  fetcher.getUrl();
			Bitmap bitmap = loader.getBitmap(url);
			if ( bitmap == null ){
				try {
					bitmap = get();
				} catch (Exception e) {
					// download failed or was canceled
				}
			}
			if ( bitmap == null ){
				listener.onImageDownloadFailed(url);
			} else {
				listener.onImageDownloadCompleted(url, bitmap);
			}
			return;
		}
		// Keying by container id means a repeat request from the same container replaces its
		// earlier listener.
		listeners.put(containerId, listener);
	}	
	
	@Override
	protected void done() {
		try {
			result = get();
			
			// 1: download completed
			loader.handler.obtainMessage(
					1, DownloadTask.this).sendToTarget();
			
		} catch (InterruptedException e) {
			
			Logger.logWarning(ImageLoader2.TAG,"image download interrupted", e);
			
		} catch (ExecutionException e) {
			
			throw new RuntimeException("error while downloading image", e);
			
		} catch (CancellationException e) {

			// Marks the fetcher so an IOException it hits afterward is logged at debug level.
			fetcher.cancel();
			
			// 2: download canceled
			loader.handler.obtainMessage(
					2, DownloadTask.this).sendToTarget();
			
		} catch (Throwable t) {
			
			throw new RuntimeException("error occured while downloading image", t);
		}
	}

	@Override
	public int compareTo(Object another) {
		
		return compareStartTime((DownloadTask) another);
	}
	
	public int compareStartTime(DownloadTask otherTask){
		
		int comparison = 0;
		
		// A later start time compares as smaller, and the executor's PriorityBlockingQueue takes
		// the smallest first, so the newest request runs first; equal times give 0.
		if ( startTime > otherTask.startTime ){
			comparison = -1;
		} else if ( startTime < otherTask.startTime ){
			comparison = 1;
		}
		
		return comparison;
	}

	public String getUrl() {
		return fetcher.getUrl();
	}
}
