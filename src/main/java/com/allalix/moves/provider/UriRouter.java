/*
 * Maps content URIs under MovesContract.AUTHORITY to integer route codes that a content provider
 * can switch on. One UriMatcher is built when the class loads, and every call to match() shares
 * it. match() returns the code of the first registered pattern that fits the URI, or
 * UriMatcher.NO_MATCH (-1) when none does.
 */
package com.allalix.moves.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * ContentProvider url router, based on UriMatcher.
 *
 */
public class UriRouter {
	
	
	/**
	 * Codes are grouped by table in hundreds. The x00 code is the whole table and x01 is a single
	 * row; x02, where it exists, is a named sub-route.
	 */
	public static final int table_datas = 100;
	public static final int table_datas_id = 101;
	public static final int table_datas_by_collection = 102;
	public static final int table_collections = 200;
	public static final int table_collections_id = 201;
	public static final int table_collections_open = 202;
	public static final int table_summaries = 300;
	public static final int table_summaries_id = 301;
	public static final int table_summaries_yesterday = 302;
	public static final int table_segments = 400;
	public static final int table_segments_id = 401;
	public static final int table_events = 500;
	public static final int table_events_id = 501;
	public static final int table_places = 600;
	public static final int table_places_id = 601;
	public static final int table_places_location = 602;
	public static final int table_operations = 700;
	public static final int table_operations_id = 701;  
	public static final int table_reports = 800;
	public static final int table_reports_id = 801;
	
	private static final UriMatcher uriMatcher = buildUriMatcher();
	
	
	private static UriMatcher buildUriMatcher() {
		
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		String auth = MovesContract.AUTHORITY;
		
		// generic datas
		matcher.addURI(auth, "datas", table_datas);
		// # matches only a numeric segment, so datas/abc gives NO_MATCH. The * used for
		// collections, segments and others accepts any text.
		matcher.addURI(auth, "datas/#", table_datas_id);		
		
		// collections
		matcher.addURI(auth, "collections", table_collections);
		matcher.addURI(auth, "collections/open", table_collections_open);
		matcher.addURI(auth, "collections/*", table_collections_id);
		
		// datas by collection
		matcher.addURI(auth, "collections/*/datas", table_datas_by_collection);
		
		// daily summaries
		matcher.addURI(auth, "dsummaries", table_summaries);
		matcher.addURI(auth, "dsummaries/yesterday", table_summaries_yesterday);
		matcher.addURI(auth, "dsummaries/*", table_summaries_id);
		
		matcher.addURI(auth, "events", table_events);
		matcher.addURI(auth, "events/#", table_events_id);
		
		matcher.addURI(auth, "segments", table_segments);
		matcher.addURI(auth, "segments/*", table_segments_id);
		
		matcher.addURI(auth, "places", table_places);
		matcher.addURI(auth, "places/#", table_places_id);
		// Requires exactly two free-text segments after location. places/location/x, with one
		// segment, does not match.
		matcher.addURI(auth, "places/location/*/*", table_places_location);
		
		// network operations
		matcher.addURI(auth, "operations", table_operations);
		matcher.addURI(auth, "operations/#", table_operations_id);
		
		// reports
		matcher.addURI(auth, "reports", table_reports);
		matcher.addURI(auth, "reports/*", table_reports_id);
		
		return matcher;
	}
	
	
	public static int match(Uri uri) {
		return uriMatcher.match(uri);
	}
	
}
