package com.allalix.moves;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Base of the app's tests: Robolectric hosts the app from the manifest, and the backend stand-in runs on
 * localhost, started once for the test run before any AppConfig is read, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null) {
			backend = BackendServer.start(0);
			System.setProperty("moves.api.url", backend.getUrl());
		}
	}
}
