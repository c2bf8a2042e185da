/*
 * Tests ImageLoader2 against the test backend, counting network fetches from the backend's request
 * log. One image is loaded three times: over the network, then from the loader's memory, then by a
 * new loader that shares the same cache directory. A missing image reports failure both times it
 * is asked for, yet is fetched once. Both tests report through one listener that records completed
 * and failed URLs.
 */
package com.allalix.moves.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.allalix.moves.AppTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import backend.BackendServer;

/** Images come once from the network, then from memory or the disk cache; missing ones are not asked for again. */
public class ImageLoader2Test extends AppTestCase {

	private final List<String> done = new ArrayList<String>();
	private final List<String> failed = new ArrayList<String>();
	/**
	 * Records each outcome, and fails on a completed call that brings a null bitmap.
	 */
	private final ImageDownloadListener listener = new ImageDownloadListener() {
		@Override
		public void onImageDownloadCompleted(String url, Bitmap bitmap) {
			assertNotNull(bitmap);
			done.add(url);
		}

		@Override
		public void onImageDownloadFailed(String url) {
			failed.add(url);
		}
	};

	@Test
	public void downloadsOnceThenServesFromMemoryAndDisk() throws Exception {
		String category = "Cat" + System.nanoTime();
		// addVenue returns the venue's _72.png icon URL; the _48.png variant is the one loaded.
		String url = backend.addVenue("fb" + category, "Venue " + category, category, 60.0, 25.0).replace("_72.png", "_48.png");
		File dir = Files.createTempDirectory("images").toFile();
		ImageLoader2 loader = new ImageLoader2();
		assertTrue(loader.setCacheDirectory(dir));

		// false means the image was not available at once and will come through the listener.
		assertTrue(!loader.load(url, listener));
		waitFor("one image", () -> done.size() == 1);
		assertEquals(1, fetches(url));
		// The disk cache holds exactly one file named image.*.png for the download.
		File[] cached = dir.listFiles((d, name) -> name.startsWith("image.") && name.endsWith(".png"));
		assertEquals(1, cached.length);

		// memory: answered at once
		assertTrue(loader.load("icon-view", url, listener));
		assertEquals(2, done.size());

		// a new loader (the app started again) reads the disk file, not the network
		ImageLoader2 restarted = new ImageLoader2();
		restarted.setCacheDirectory(dir);
		restarted.load(url, listener);
		waitFor("three images", () -> done.size() == 3);
		// The restarted loader still leaves a single fetch, so its image came from the cache
		// directory.
		assertEquals(1, fetches(url));
	}

	@Test
	public void aMissingImageIsNotAskedForAgain() throws Exception {
		String url = backend.getUrl() + "/icons/unknown" + System.nanoTime() + "_48.png";
		ImageLoader2 loader = new ImageLoader2();
		loader.load(url, listener);
		waitFor("the failure", () -> failed.size() == 1);
		loader.load(url, listener);
		// The second failure is reported at once, without a wait, and without a second request.
		assertEquals(2, failed.size());
		assertEquals(1, fetches(url));
	}

	private static int fetches(String url) {
		int n = 0;
		for (BackendServer.Request request : backend.getRequests()) {
			// Request paths have no host, so they are matched as the suffix of the full URL.
			n += url.endsWith(request.path) ? 1 : 0;
		}
		return n;
	}
}
