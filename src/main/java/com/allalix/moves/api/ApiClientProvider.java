/*
 * Lazily builds one shared provider holding an HttpAccountApi wired to an HTTP client, the profile
 * store and the app's package info. getInstance and reset share one lock; reset first clears the
 * current API session, so the next getInstance creates a fresh client and API object.
 */
package com.allalix.moves.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import b.a.a.h.c.n;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ApiClientProvider {

	private final static boolean DEBUG = DeepLinks.debugMode;
	private final static String TAG = Logger.tagFor(ApiClientProvider.class);
	
	private final static Object lock = new Object();
	private static ApiClientProvider instance;
	
	private final AccountApi api;
	
	private ApiClientProvider(Context context) {
		// The store and the client get the application context, not the caller's.
		final Context app = context.getApplicationContext();
		final ProfileStore store = ProfileStore.getInstance(app);
		final HttpClient client = createHttpClient(app);
		// A NameNotFoundException is swallowed, leaving packageInfo null and passing it on as is.
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
		api = new HttpAccountApi(client, store, packageInfo);
	}
	
	/**
	 * Fills in the version code, version name, SDK level and release; without package info all
	 * four slots become 0.
	 */
	static String userAgent(PackageInfo packageInfo) {
	    if (packageInfo != null) {
	        return String.format("MovesAndroid/%1$s-%2$s (SDK %3$s-%4$s)",
	                packageInfo.versionCode, packageInfo.versionName, Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
	    } else {
	    	return String.format("MovesAndroid/%1$s-%2$s (SDK %3$s-%4$s)", 0, 0, 0, 0);
	    }
    }
	
	public final HttpClient createHttpClient(Context context) {
		
		// Connect and socket timeouts are 30000 ms, the socket buffer is 8192 bytes, stale
		// connections are checked before reuse and redirects are not followed.
		final BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
        HttpClientParams.setRedirecting(params, false);
		final b.a.a.h.b.i httpClient = new b.a.a.h.b.i(new n(), params);
        httpClient.addRequestInterceptor(new RequestInterceptor(this));
        httpClient.addResponseInterceptor(new ResponseInterceptor(this));
		return httpClient;
	}
	
	public static ApiClientProvider getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new ApiClientProvider(context);
			}
			return instance;
		}
	}
	
	/**
	 * Clears the api session and the singleton.
	 */
	public static void reset() {
		synchronized (lock) {
			if (instance != null && instance.api != null) {
				instance.api.clearSession();
			}
			instance = null;
		}
	}
	
	public AccountApi getApi() {
		return api;
	}
	
	/**
	 * Creates the singleton on first use and returns its API.
	 */
	public static AccountApi getAccountApi(Context context) {
		return ApiClientProvider.getInstance(context).getApi();
	}
        
}
