package com.allalix.moves.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Process-wide store of the apps the user has connected, as last read from the server.
 * The list is kept as a JSON array in the "apps" preferences.
 */
public class CollectionStore {

	private static final String KEY_APPS = "apps";

	private static CollectionStore instance = null;

	private final SharedPreferences prefs;

	private CollectionStore(Context context) {
		prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
	}

	public static synchronized CollectionStore getInstance(Context context) {
		if (instance == null)
			instance = new CollectionStore(context.getApplicationContext());
		return instance;
	}

	/**
	 * Replaces the stored list with the given apps.
	 */
	public void storeApps(ArrayList<AppInfo> apps) throws JSONException {
		JSONArray array = new JSONArray();
		for (AppInfo app : apps) {
			array.put(app.toJson());
		}
		prefs.edit().putString(KEY_APPS, array.toString()).commit();
	}
}
