/*
 * Models a place: a numeric id, where NO_ID means not yet stored, a type string such as home,
 * foursquare or facebook, a name, and an optional location, expiry stamp and extra JSON. Instances
 * come from the constructors, including parsing a JSON object, and go back out through toJSON,
 * which omits unset values. updateFrom and the copy constructor move data between instances,
 * isSame decides whether two places refer to the same place, and icon and fbPlaceId read provider
 * fields from extra.
 */
package com.allalix.moves.ui.model;

import android.text.TextUtils;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.BackgroundSizeMapper;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.IconSizeMapper;
import com.allalix.moves.util.StringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceModel {

    private static final String TAG = Logger.tagFor(PlaceModel.class);
    private static final boolean LOCAL_LOGD = DeepLinks.debugMode;

    /**
     * Marks a place without a stored id; hasId, isTemplate, toJSON and isSame test against it.
     */
    public static final long NO_ID = -1;

    public long id = NO_ID;
    public String type;
    public String name;

    public LocationModel location;
    public String expired;
    /**
     * Provider data: its id key identifies Foursquare and Facebook places in isSame and fbPlaceId,
     * and its icon key feeds icon.
     */
    public JSONObject extra;

    public PlaceModel() {
    }

    public PlaceModel(PlaceModel place) {
        this.id = place.id;
        this.type = place.type;
        this.name = place.name;
        this.expired = place.expired;
        if (place.location != null) {
            // Location and extra are deep copies, extra through a round trip of its JSON text, so
            // the copy can change without touching the source.
            this.location = new LocationModel(place.location);
        }
        if (place.extra != null) {
            try {
                this.extra = new JSONObject(place.extra.toString());
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown unchecked to keep this constructor
                // free of a throws clause.
                throw new IllegalStateException("copying extra data failed", e);
            }
        }
    }

    public PlaceModel(String type, String name) {
        this(NO_ID, type, name);
    }

    public PlaceModel(String type, String name, LocationModel loc) {
        this(NO_ID, type, name);
        // The given location is stored by reference, not copied.
        this.location = loc;
    }

    public PlaceModel(long id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = StringUtils.nullIfEmpty(name);
    }

    public PlaceModel(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public PlaceModel(JSONObject json) throws JSONException {
        // id defaults to NO_ID and expired to null when absent; type and name are required, since
        // getString throws JSONException without them, and extra becomes null when absent or not
        // an object.
        this.id = json.optLong("id", NO_ID);
        this.type = json.getString("type");
        this.name = StringUtils.nullIfEmpty(json.getString("name"));
        this.expired = json.optString("expired", null);
        this.extra = json.optJSONObject("extra");
        // location is parsed only when present, and then needs both lat and lon.
        if (json.has("location")) {
            this.location = new LocationModel(json.getJSONObject("location"));
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Unset values are left out: no id when NO_ID, no name when empty, no extra when null or
        // empty.
        if (id != NO_ID) {
            json.put("id", id);
        }
        json.put("type", type);
        if (!TextUtils.isEmpty(name)) {
            json.put("name", name);
        }
        if (location != null) {
            json.put("location", location.toJSON());
        }
        if (expired != null) {
            json.put("expired", expired);
        }
        if (extra != null && extra.length() > 0) {
            json.put("extra", ActivityJson.copyJson(extra));
        }
        return json;
    }

    /**
     * type and name are always overwritten, even with null; extra and location only when the
     * source has them, and then as copies. id and expired are kept.
     */
    public void updateFrom(PlaceModel source) {
        this.type = source.type;
        this.name = source.name;
        if (source.extra != null) {
            this.extra = ActivityJson.copyJson(source.extra);
        }
        if (source.location != null) {
            this.location = new LocationModel(source.location);
        }
    }

    public boolean isTemplate() {
        // A template is an unsaved home, school or work place; a stored place of those types is
        // not one.
        return !hasId() && ("home".equals(this.type) || "school".equals(this.type) || "work".equals(this.type));
    }

    public boolean isFoursquare() {
        return "foursquare".equals(type);
    }

    public boolean isFB() {
        return ("facebook".equals(type) || "fb".equals(type));
    }

    /**
     * @param size requested icon size
     * @return the icon of the place for the given size, or {@code null} if
     *         the place has no icon.
     */
    public String icon(int size) {
        if (extra != null && extra.has("icon")) {
            String icon = extra.optString("icon");
            // Facebook icons are resized by IconSizeMapper and others by BackgroundSizeMapper;
            // without extra or an icon key the result is null.
            if (isFB()) {
                return IconSizeMapper.replaceIconSize(icon, size);
            } else if (icon != null) {
                return BackgroundSizeMapper.replaceBackgroundSize(icon, size);
            }
        }
        return null;
    }

    public String fbPlaceId() {
        if (isFB() && extra != null) {
            // optString returns an empty string when extra has no id.
            return extra.optString("id");
        } else {
            return null;
        }
    }

    public void markExpired() {
        // Stamps the current time in DateHelper's format; toJSON then writes it under expired.
        expired = DateHelper.formatDate(new Date());
    }

    public boolean isSame(PlaceModel place) {
        if (place == null) {
            return false;
        }
        if (place == this) {
            return true;
        }
        // When this place is stored, ids alone decide; two unsaved places match by type alone.
        if (id != NO_ID) {
            return id == place.id;
        } else if (place.id == NO_ID) {
            return type.equals(place.type);
        }

        // Reached only when this place is unsaved and the other is stored: Foursquare or Facebook
        // places then match by extra id. Example: an unsaved foursquare place with extra id abc
        // against stored place 7 whose extra id is abc gives true; with no own id the check falls
        // through to false.
        if (isFoursquare()) {
            if (extra != null && place.extra != null) {
                String myId = extra.optString("id", null);
                String placeId = place.extra.optString("id", null);
                if (myId != null) {
                    return myId.equals(placeId);
                }
            }
        }

        if (isFB()) {
            if (extra != null && place.extra != null) {
                String myId = extra.optString("id", null);
                String placeId = place.extra.optString("id", null);
                if (myId != null) {
                    return myId.equals(placeId);
                }
            }
        }

        return false;
    }

    public boolean hasId() {
        return id != NO_ID;
    }

    public boolean isUnknown() {
        return "unknown".equals(type);
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append("PlaceModel").
                append('{').
                append("id").
                append('=').
                append(id).
                append(", ").
                append("type").
                append('=').
                append(type).
                append(", ").
                append("name").
                append('=').
                append(name).
                append(", ").
                append("location").
                append('=').
                append(location).
                append(", ").
                append("expired").
                append('=').
                append(expired).
                append(", ").
                append("extra").
                append('=').
                append(extra).
                append('}').
                toString();
    }

    @Override
    public int hashCode() {
        int result = 5;
        // Only id and type are hashed; equals compares both, so equal places always share a hash
        // code.
        result = result * 29 + (int) (id ^ (id >>> 32));
        result = result * 29 + ((this.type != null) ? this.type.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (object != null) {
            if (getClass() == object.getClass()) {
                PlaceModel place = (PlaceModel) object;
                // extra is not compared, so places differing only in extra are equal.
                equals = ((id == place.id)
                        && (this.type == null ? place.type == null : this.type.equals(place.type))
                        && (this.name == null ? place.name == null : this.name.equals(place.name))
                        && ((this.location == place.location) || ((this.location != null) && this.location.equals(place.location)))
                        && (this.expired == null ? place.expired == null : this.expired.equals(place.expired)));
            }
        }
        return equals;
    }
}
