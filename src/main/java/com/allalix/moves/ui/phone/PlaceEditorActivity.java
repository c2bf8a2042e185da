package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.GridView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.allalix.moves.AppConfig;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BitmapLruCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names a new place or edits a known one: its name, and its kind (home, work, school or another
 * place) picked from an icon grid. Returns RESULT_OK with the edited place as JSON in placeExtra,
 * or RESULT_CANCELED.
 */
public class PlaceEditorActivity extends MovesFragmentActivity {

    /** The place as JSON, both in the starting intent and in the result. */
    public static final String placeExtra = AppConfig.extraKey("EXTRA_PLACE");

    static final String TAG = Logger.tagFor(PlaceEditorActivity.class);

    /** Key of the icon grid item of places that are not home, work or school. */
    private static final String otherKey = "user";

    /** Backs the icon grid. */
    IconGridAdapter iconAdapter;

    private PlaceModel place;
    private EditText nameField;
    private RequestQueue requestQueue;

    /** Key of the icon picked in the grid: the place type the place gets on save. */
    private String selectedKey;

    static Intent createIntent(Context context, PlaceModel place) {
        try {
            return new Intent(context, PlaceEditorActivity.class).putExtra(placeExtra, place.toJSON().toString());
        } catch (JSONException e) {
            throw new IllegalStateException("place to json failed", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_place_editor);

        try {
            // A new place may come without a name (toJSON leaves an empty one out); the field then starts empty.
            JSONObject json = new JSONObject(getIntent().getStringExtra(placeExtra));
            place = new PlaceModel(json.put("name", json.optString("name")));
        } catch (JSONException e) {
            throw new IllegalStateException("no place to edit in the intent", e);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(place.hasId() ? R.string.m_place_editor_title_edit : R.string.m_place_editor_title_new);

        nameField = (EditText) findViewById(R.id.m_place_name);
        if (savedInstanceState == null) {
            nameField.setText(place.name);
        }

        requestQueue = Volley.newRequestQueue(this);
        iconAdapter = new IconGridAdapter(this, new ImageLoader(requestQueue, new BitmapLruCache(20)));

        // A provider place keeps its own category icon as the first choice.
        String iconUrl = place.icon(getResources().getDisplayMetrics().densityDpi);
        if ((place.isFB() || place.isFoursquare()) && iconUrl != null) {
            String category = place.extra.optString("category", getString(R.string.m_place_editor_icon_provider));
            iconAdapter.addItems(new IconGridItem(place.type, category, iconUrl));
        }
        iconAdapter.addItems(
                new IconGridItem("home", getString(R.string.m_place_template_home), R.drawable.m_ic_marker_home),
                new IconGridItem("work", getString(R.string.m_place_template_work), R.drawable.m_ic_marker_work),
                new IconGridItem("school", getString(R.string.m_place_template_school), R.drawable.m_ic_marker_school),
                new IconGridItem(otherKey, getString(R.string.m_place_editor_icon_other), R.drawable.m_ic_marker_generic));

        selectedKey = savedInstanceState != null ? savedInstanceState.getString("selectedKey") : initialKey();
        iconAdapter.setSelectedKey(selectedKey, false);

        GridView grid = (GridView) findViewById(R.id.m_icon_grid);
        grid.setAdapter(iconAdapter);
        grid.setOnItemClickListener(new PlaceEditorItemClickListener(this));

        // The listeners are named the other way round: the delete listener saves, the save
        // listener cancels.
        findViewById(R.id.m_button_save).setOnClickListener(new PlaceEditorDeleteClickListener(this));
        findViewById(R.id.m_button_cancel).setOnClickListener(new PlaceEditorSaveClickListener(this));
    }

    /**
     * The grid item of the place's type; types without their own item use the "other" item.
     */
    private String initialKey() {
        for (int i = 0; i < iconAdapter.getCount(); i++) {
            if (((IconGridItem) iconAdapter.getItem(i)).key.equals(place.type)) {
                return place.type;
            }
        }
        return otherKey;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedKey", selectedKey);
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    void selectIcon(IconGridItem item) {
        selectedKey = item.key;
        iconAdapter.setSelectedKey(selectedKey, true);
    }

    /**
     * Returns the place with the entered name and the type of the picked icon.
     */
    void saveAndFinish() {
        String name = nameField.getText().toString().trim();
        place.name = name.length() > 0 ? name : null;
        // The "other" item keeps the type of a place that is not home, work or school.
        if (!otherKey.equals(selectedKey) || "home".equals(place.type) || "work".equals(place.type)
                || "school".equals(place.type)) {
            place.type = selectedKey;
        }

        try {
            setResult(RESULT_OK, new Intent().putExtra(placeExtra, place.toJSON().toString()));
        } catch (JSONException e) {
            Logger.logError(TAG, "place to json failed: " + place, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
