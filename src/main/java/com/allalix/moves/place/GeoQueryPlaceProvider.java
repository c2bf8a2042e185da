/*
 * Reverse-geocodes through a geoquery path on the URL built by UrlBuilder, and takes the JSON
 * "name" field as a single place with name type 2. If the request fails in any way, or the name is
 * "--", the lookup falls back to the device Geocoder provider with the same arguments. The
 * fallback is the only place an IOException can come from.
 */
package com.allalix.moves.place;

import android.content.Context;

import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.response.JsonObjectResponseHandler;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.UrlBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GeoQueryPlaceProvider implements PlaceProvider {

    private final static String TAG = Logger.tagFor(GeoQueryPlaceProvider.class);

    private final Context context;
    private HttpClient httpClient;
    private GeocoderPlaceProvider fallbackProvider;

    public GeoQueryPlaceProvider(Context context) {
        this.context = context.getApplicationContext();
        this.httpClient = ApiClientProvider.getInstance(context).
                createHttpClient(context);
        // Built up front so each failover reuses the same Geocoder wrapper.
        fallbackProvider = new GeocoderPlaceProvider(context);
    }

    @Override
    public ArrayList<Place> lookupPlaces(double latitude, double longitude, int maxItems) throws IOException {
        // maxItems is not sent to the service, which yields at most one place. It only reaches the
        // fallback.
        JSONObject json;
        ArrayList<Place> places = new ArrayList<Place>();
        // Every exception in this block is logged and swallowed, including a JSON answer with no
        // "name". Each of them leads to the fallback below.
        try {
            // The geoquery service is reached at the API server (a setting), not a fixed host.
            URI uri = new URI(new UrlBuilder(context).setPath("/geoquery")
                    .addDoubleParam("lat", latitude).addDoubleParam("lon", longitude).toString());
            HttpGet get = new HttpGet(uri);

            final JsonObjectResponseHandler windowFrameHandler = new JsonObjectResponseHandler(200);
            json = httpClient.execute(get, windowFrameHandler);

            // "--" means the service had no name, so the list stays empty and the fallback runs.
            if (!"--".equals(json.getString("name"))) {
                // The place keeps the requested coordinates, not any coordinates from the
                // response.
                places.add(new Place(json.getString("name"), 2, latitude, longitude));
            }
        } catch (Exception e) {
            Logger.logError(TAG, e + "; " + e.getMessage(), e);
        }

        if(places.isEmpty()) {
            // Resolve the place locally instead
            Logger.logDebug(TAG, "Failing over to standard place resolution");
            // The fallback's list replaces the empty one, and may itself be empty.
            places = fallbackProvider.lookupPlaces(latitude, longitude, maxItems);
        }

        return places;
    }
}
