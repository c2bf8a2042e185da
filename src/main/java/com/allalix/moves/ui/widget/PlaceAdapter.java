package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.ui.model.PlaceModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * The place options of a place segment, in sections: a row to name a new place, the user's own
 * places near the segment (from the server, plus the home / work / school templates not used yet)
 * and the places of the provider (Facebook) near the segment or found by the search text. The
 * place rows are filtered by the search text. In edit mode the user's own places offer edit and
 * delete actions.
 */
public class PlaceAdapter extends BaseAdapter implements Filterable {

	/**
	 * One row of the list.
	 */
	public static class Entry {
		/**
		 * TYPE_PLACE for a place, TYPE_NEW_PLACE for the row naming a new place, TYPE_HEADER for a
		 * section header.
		 */
		public int type;
		public PlaceModel place;
		/**
		 * The place name, or for the new place row the text entered by the user (null if none).
		 */
		public String title;
		int section;

		Entry(int type, PlaceModel place, String title, int section) {
			this.type = type;
			this.place = place;
			this.title = title;
			this.section = section;
		}
	}

	/**
	 * Told when the user picks an edit action of a row: 1 edit, 2 delete.
	 */
	public interface OnEditActionListener {
		void onActionSelected(int action, int position, PlaceModel model);
	}

	public static final int TYPE_PLACE = 1;
	public static final int TYPE_NEW_PLACE = 2;
	public static final int TYPE_HEADER = 3;

	static final int SECTION_NEW = 0;
	static final int SECTION_NEARBY = 1;
	static final int SECTION_PROVIDER = 2;

	/**
	 * Types of the template places, in the order they are offered.
	 */
	private static final String[] TEMPLATE_TYPES = { "home", "work", "school" };

	private final Context context;
	private final Resources resources;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private final int subtitleStringRes;
	private final Handler handler = new Handler();

	/** The user's places near the segment, as the server returned them. */
	private final ArrayList<Entry> nearbyEntries = new ArrayList<Entry>();
	/** Template places the user has not used yet. */
	private final ArrayList<Entry> templateEntries = new ArrayList<Entry>();
	/** Provider places: search results first, then nearby ones. */
	private final ArrayList<Entry> providerEntries = new ArrayList<Entry>();

	/** The rows shown: the sections above, filtered by filterText. */
	private final ArrayList<Entry> rows = new ArrayList<Entry>();

	private final Entry newPlaceEntry = new Entry(TYPE_NEW_PLACE, null, null, SECTION_NEW);
	private final Entry nearbyHeader = new Entry(TYPE_HEADER, null, null, SECTION_NEARBY);
	private final Entry providerHeader = new Entry(TYPE_HEADER, null, null, SECTION_PROVIDER);

	private boolean nearbyLoading;
	private boolean providerLoading;
	private final Runnable nearbySpinnerStop = new SpinnerStop(SECTION_NEARBY);
	private final Runnable providerSpinnerStop = new SpinnerStop(SECTION_PROVIDER);

	private PlaceModel selectedPlace;
	private String filterText;
	private boolean editMode;
	private OnEditActionListener actionListener;
	private Filter filter;

	public PlaceAdapter(Context context, ImageLoader imageLoader, int subtitleStringRes) {
		this.context = context;
		this.resources = context.getResources();
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.subtitleStringRes = subtitleStringRes;
		nearbyHeader.title = resources.getString(R.string.m_place_names_header_nearby);
		providerHeader.title = resources.getString(R.string.m_place_names_header_provider);
	}

	/**
	 * The place of the segment being named; its row is highlighted.
	 */
	public void setSelectedPlace(PlaceModel place) {
		this.selectedPlace = place;
		notifyDataSetChanged();
	}

	/**
	 * Starts over for a new segment: no places yet (both sections loading), the unused templates,
	 * no search text and no edit mode.
	 */
	public void init() {
		handler.removeCallbacks(nearbySpinnerStop);
		handler.removeCallbacks(providerSpinnerStop);
		nearbyEntries.clear();
		providerEntries.clear();
		templateEntries.clear();

		Set<String> used = ProfileStore.getInstance(context).getSelectedTemplatePlaces();
		for (String type : TEMPLATE_TYPES) {
			if (!used.contains(type)) {
				templateEntries.add(new Entry(TYPE_PLACE, new PlaceModel(type, templateName(type)), templateName(type), SECTION_NEARBY));
			}
		}

		nearbyLoading = true;
		providerLoading = true;
		newPlaceEntry.title = null;
		filterText = null;
		editMode = false;
		rebuild();
	}

	public void setOnActionListener(OnEditActionListener listener) {
		this.actionListener = listener;
	}

	public Entry getEntry(int position) {
		return rows.get(position);
	}

	/**
	 * Index of the row within its section as shown, e.g. 0 for the first provider place.
	 */
	public int getPositionInSection(int position) {
		int section = rows.get(position).section;
		int index = 0;
		for (int i = 0; i < position; i++) {
			Entry entry = rows.get(i);
			if (entry.section == section && entry.type != TYPE_HEADER) {
				index++;
			}
		}
		return index;
	}

	public Entry createPlaceEntry(PlaceModel place) {
		return new Entry(TYPE_PLACE, place, place.name, SECTION_NEARBY);
	}

	/**
	 * Replaces the user's nearby places and stops that section's spinner.
	 */
	public void addNearbyPlaces(ArrayList<Entry> entries) {
		nearbyEntries.clear();
		for (Entry entry : entries) {
			entry.section = SECTION_NEARBY;
			nearbyEntries.add(entry);
		}
		handler.removeCallbacks(nearbySpinnerStop);
		nearbyLoading = false;
		rebuild();
	}

	/**
	 * Replaces the provider places.
	 */
	public void addFBPlaces(ArrayList<Entry> entries) {
		addFBPlaces(entries, true);
	}

	/**
	 * Search results replace the provider places; nearby ones are added after them, leaving out
	 * places already listed. Stops that section's spinner.
	 */
	public void addFBPlaces(ArrayList<Entry> entries, boolean isSearch) {
		if (isSearch) {
			providerEntries.clear();
		}
		for (Entry entry : entries) {
			if (isSearch || !containsProviderPlace(entry.place)) {
				entry.section = SECTION_PROVIDER;
				providerEntries.add(entry);
			}
		}
		handler.removeCallbacks(providerSpinnerStop);
		providerLoading = false;
		rebuild();
	}

	private boolean containsProviderPlace(PlaceModel place) {
		String fbId = place.fbPlaceId();
		for (Entry entry : providerEntries) {
			if (fbId != null ? fbId.equals(entry.place.fbPlaceId()) : place.equals(entry.place)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PlaceNameFilter();
		}
		return filter;
	}

	/**
	 * The user's own place (one with an id) that is the same Facebook / Foursquare place as the
	 * given one, or null.
	 */
	public PlaceModel matchFirst(PlaceModel place) {
		for (Entry entry : nearbyEntries) {
			if (entry.place.hasId() && place.isSame(entry.place)) {
				return entry.place;
			}
		}
		return null;
	}

	/**
	 * Takes the edited fields of a place into its row.
	 */
	public void updatePlace(PlaceModel place) {
		for (Entry entry : nearbyEntries) {
			if (place.hasId() && entry.place.id == place.id) {
				entry.place.updateFrom(place);
				entry.title = place.name;
			}
		}
		rebuild();
	}

	public void setEditMode(boolean editMode) {
		if (this.editMode != editMode) {
			this.editMode = editMode;
			notifyDataSetChanged();
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public boolean toggleEditMode() {
		setEditMode(!editMode);
		return editMode;
	}

	/**
	 * Number of the user's places the server returned near the segment.
	 */
	public int getCountNearbyPlaces() {
		return nearbyEntries.size();
	}

	/**
	 * Removes the user's place (by id, or a template by type). The list shows the change at once
	 * only if notify is set.
	 */
	public boolean removePlace(PlaceModel place, boolean notify) {
		boolean removed = removeFrom(place.hasId() ? nearbyEntries : templateEntries, place);
		if (removed && notify) {
			rebuild();
		}
		return removed;
	}

	private boolean removeFrom(ArrayList<Entry> entries, PlaceModel place) {
		for (int i = 0; i < entries.size(); i++) {
			PlaceModel candidate = entries.get(i).place;
			if (place.hasId() ? candidate.id == place.id : place.type.equals(candidate.type)) {
				entries.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * The text the new place row offers as the new place's name; null or empty for none.
	 */
	public void setUserTextEntry(String text) {
		newPlaceEntry.title = TextUtils.isEmpty(text) ? null : text;
		notifyDataSetChanged();
	}

	public void stopNearbySpinner(long delayMs) {
		handler.postDelayed(nearbySpinnerStop, delayMs);
	}

	public void stopFoursquareSpinner(long delayMs) {
		handler.postDelayed(providerSpinnerStop, delayMs);
	}

	/**
	 * Builds the shown rows from the sections and the filter text.
	 */
	void rebuild() {
		rows.clear();
		rows.add(newPlaceEntry);
		rows.add(nearbyHeader);
		for (Entry entry : nearbyEntries) {
			addIfMatches(entry);
		}
		for (Entry entry : templateEntries) {
			// A template is left out once the user has a place of its type nearby.
			if (!hasNearbyOfType(entry.place.type)) {
				addIfMatches(entry);
			}
		}
		rows.add(providerHeader);
		for (Entry entry : providerEntries) {
			addIfMatches(entry);
		}
		notifyDataSetChanged();
	}

	private boolean hasNearbyOfType(String type) {
		for (Entry entry : nearbyEntries) {
			if (type.equals(entry.place.type)) {
				return true;
			}
		}
		return false;
	}

	private void addIfMatches(Entry entry) {
		if (TextUtils.isEmpty(filterText)
				|| (entry.title != null && entry.title.toLowerCase(Locale.getDefault()).contains(filterText.toLowerCase(Locale.getDefault())))) {
			rows.add(entry);
		}
	}

	private String templateName(String type) {
		if ("home".equals(type)) {
			return resources.getString(R.string.m_place_template_home);
		} else if ("work".equals(type)) {
			return resources.getString(R.string.m_place_template_work);
		}
		return resources.getString(R.string.m_place_template_school);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).type == TYPE_HEADER ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return rows.get(position).type != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Entry entry = rows.get(position);
		if (entry.type == TYPE_HEADER) {
			if (view == null) {
				view = inflater.inflate(R.layout.m_snippet_place_list_header, parent, false);
			}
			bindHeader(entry, view);
		} else {
			if (view == null) {
				view = inflater.inflate(R.layout.m_snippet_place_list_item, parent, false);
			}
			bindPlace(position, entry, view);
		}
		return view;
	}

	private void bindHeader(Entry entry, View view) {
		((TextView) view.findViewById(R.id.m_title)).setText(entry.title);
		TextView subtitle = (TextView) view.findViewById(R.id.m_subtitle);
		boolean provider = entry.section == SECTION_PROVIDER;
		subtitle.setVisibility(provider ? View.VISIBLE : View.GONE);
		if (provider) {
			subtitle.setText(subtitleStringRes);
		}
		boolean loading = provider ? providerLoading : nearbyLoading;
		view.findViewById(R.id.m_spinner).setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void bindPlace(int position, Entry entry, View view) {
		TextView title = (TextView) view.findViewById(R.id.m_title);
		TextView subtitle = (TextView) view.findViewById(R.id.m_subtitle);
		VolleyImageView icon = (VolleyImageView) view.findViewById(R.id.m_icon);
		View edit = view.findViewById(R.id.m_edit);
		View delete = view.findViewById(R.id.m_delete);

		String category = null;
		String iconUrl = null;
		int iconRes;
		boolean own = false;

		if (entry.type == TYPE_NEW_PLACE) {
			title.setText(entry.title == null ? resources.getString(R.string.m_place_names_new_place)
					: resources.getString(R.string.m_place_names_new_place_named, entry.title));
			iconRes = R.drawable.m_ic_marker_placeholder_dark;
		} else {
			PlaceModel place = entry.place;
			title.setText(entry.title);
			own = entry.section == SECTION_NEARBY;
			if (place.extra != null) {
				category = place.extra.optString("category", null);
			}
			iconUrl = place.icon(resources.getDisplayMetrics().densityDpi);
			if ("home".equals(place.type)) {
				iconRes = R.drawable.m_ic_marker_home;
			} else if ("work".equals(place.type)) {
				iconRes = R.drawable.m_ic_marker_work;
			} else if ("school".equals(place.type)) {
				iconRes = R.drawable.m_ic_marker_school;
			} else {
				iconRes = R.drawable.m_ic_marker_generic;
			}
		}

		subtitle.setVisibility(category == null ? View.GONE : View.VISIBLE);
		subtitle.setText(category);

		// Shown until (or instead of) a downloaded icon.
		icon.setDefaultImageResId(iconRes);
		icon.setIconsSizeDip(32);
		icon.setImageUrl(iconUrl, imageLoader);

		boolean selected = entry.place != null && isSelected(entry.place);
		view.setBackgroundResource(selected ? R.drawable.m_grid_selector_background_pressed : 0);

		// Edit mode: the user's own places can be edited (stored ones) and deleted.
		boolean canEdit = editMode && own && entry.place.hasId();
		boolean canDelete = editMode && own && (entry.place.hasId() || entry.place.isTemplate());
		edit.setVisibility(canEdit ? View.VISIBLE : View.GONE);
		delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		edit.setOnClickListener(canEdit ? new EditActionClickListener(1, position, entry.place) : null);
		delete.setOnClickListener(canDelete ? new EditActionClickListener(2, position, entry.place) : null);
	}

	/**
	 * Whether the place is the segment's place: the same stored place, or the same Facebook place.
	 */
	private boolean isSelected(PlaceModel place) {
		if (selectedPlace == null) {
			return false;
		} else if (selectedPlace.hasId()) {
			return place.id == selectedPlace.id;
		}
		String fbId = selectedPlace.fbPlaceId();
		return fbId != null && fbId.equals(place.fbPlaceId());
	}

	/**
	 * Passes an edit action button of a row to the listener.
	 */
	private class EditActionClickListener implements View.OnClickListener {

		final int action;
		final int position;
		final PlaceModel place;

		EditActionClickListener(int action, int position, PlaceModel place) {
			this.action = action;
			this.position = position;
			this.place = place;
		}

		@Override
		public void onClick(View view) {
			if (actionListener != null) {
				actionListener.onActionSelected(action, position, place);
			}
		}
	}

	/**
	 * Hides the loading spinner of a section.
	 */
	private class SpinnerStop implements Runnable {

		final int section;

		SpinnerStop(int section) {
			this.section = section;
		}

		@Override
		public void run() {
			if (section == SECTION_NEARBY) {
				nearbyLoading = false;
			} else {
				providerLoading = false;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the place rows whose name contains the text, ignoring case; the new place row and the
	 * headers always stay. The rows change on the main thread.
	 */
	private class PlaceNameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			results.values = constraint == null ? null : constraint.toString().trim();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filterText = (String) results.values;
			rebuild();
		}
	}

}
