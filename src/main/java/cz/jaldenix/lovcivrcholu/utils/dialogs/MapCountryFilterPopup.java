/*
 * Lets the user pick one country for the map from a searchable list whose first row stands for all
 * countries. On creation it resolves the tv_countries setting and loads all countries sorted by
 * title. It then builds a count/visited label for each country, taking the numbers from the data
 * cache, or computing and caching them when the cached peak count is 0. Typing in the filter
 * rebuilds countriesFiltered, which the inner adapter renders. A row click stores the chosen entry
 * and dismisses, after which callers read isAnythingChanged and getSelectedCountry.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapCountryFilterPopup extends BaseDialog {

	Adapter adapter;
	ListView listView;
	Activity activity;
	EditText etFilter;
	TextView title;
	LinearLayout downloadModeData;

	List<Country> countries;
	/**
	 * Rows shown by the adapter. Index 0 is always null and means all countries; the matches
	 * follow. Each filter pass replaces the whole list.
	 */
	List<Country> countriesFiltered;
	/**
	 * Maps a country id to its label, total peaks then visited peaks, e.g. 120 and 35 give 120/35.
	 */
	HashMap<Long, String> visitedInfo;

	/**
	 * Becomes true only when a row is clicked. It stays false when the dialog is closed any other
	 * way.
	 */
	boolean anythingChanged = false;

	/**
	 * Starts as the country from the stored setting. A row click replaces it, and the all row
	 * replaces it with null.
	 */
	Country selectedCountry;

	public MapCountryFilterPopup(Context context) {
		super(context);
	}

	public MapCountryFilterPopup(Context context, int theme) {
		super(context, theme);
	}

	protected MapCountryFilterPopup(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.map_country_filter_popup);
		anythingChanged = false;

		listView = findViewById(R.id.content);
		etFilter = findViewById(R.id.etFilter);
		title = findViewById(R.id.title);
		downloadModeData = findViewById(R.id.downloadModeData);

		title.setText(R.string.states);		
		List<Country> countriesTmp2;

		CommonSettings selected = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
		// A missing setting, or one holding the localized all text, is replaced by id 1 and saved.
		// This way the lookup below receives 1 instead of the all text.
		if (selected == null || selected.VALUE.compareTo(getContext().getString(R.string.all))==0) {
			selected = new CommonSettings("tv_countries", "1");
			LovciVrcholu.getDatabaseHelper().insertCommonSettings(selected.KEY, selected.VALUE);
		}
		selectedCountry = LovciVrcholu.getDatabaseHelper().getCountryById(selected.getLongValue());

		countriesTmp2 = LovciVrcholu.getDatabaseHelper().getAllCountries();
		countries = new ArrayList<Country>();

		Tools.sortCounriesByTitle(countriesTmp2);
		visitedInfo = new HashMap<Long, String>();
		for (int i=0;i < countriesTmp2.size();i++) {
			long count = (long) LovciVrcholu.getDatabaseHelper().getDataCache().getCachedNumber(countriesTmp2.get(i).id + "c_peakCount");
			long visited = (long) LovciVrcholu.getDatabaseHelper().getDataCache().getCachedNumber(countriesTmp2.get(i).id + "c_peakVisitedCount");
			// A cached peak count of 0 is treated as not cached, so both numbers are recomputed
			// and cached again. Countries with no peaks are therefore queried on every open.
			if (count == 0) {
				count = LovciVrcholu.getDatabaseHelper().getCountVrcholekByCountry(countriesTmp2.get(i));

				// comma-separated mountain ids of the country for the visited count query
				List<Mountains> mountains = LovciVrcholu.getDatabaseHelper().getAllPohori(countriesTmp2.get(i));
				// Starting with -1 keeps the id list non-empty even for a country without
				// mountains. For example, mountains 4 and 9 give -1,4,9.
				String mountainS = "-1";
				for (Mountains m : mountains) {
					mountainS += "," + m.id;
				}

				visited = LovciVrcholu.getDatabaseHelper().getCountVrcholekNavstivenByPohoris(mountainS);

				LovciVrcholu.getDatabaseHelper().getDataCache().cacheNumber(countriesTmp2.get(i).id + "c_peakCount", count);
				LovciVrcholu.getDatabaseHelper().getDataCache().cacheNumber(countriesTmp2.get(i).id + "c_peakVisitedCount", visited);
			}

			visitedInfo.put(countriesTmp2.get(i).id, count + "/" + visited);

			// Only countries with a nonzero peak count are listed, but every country still gets a
			// label in visitedInfo.
			if (count == -1 || count != 0) {
				countries.add(countriesTmp2.get(i));
			}
		} 


		// setupListFilter must run before newAdapter, so that countriesFiltered exists when
		// setAdapter first asks for the count.
		setupListFilter();
		newAdapter();


	}

	private void setupListFilter() {
		countriesFiltered = new ArrayList<Country>(countries);
		countriesFiltered.add(0, null);
		etFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Below three characters the full list is shown. From three characters on, titles
				// are matched as accent-free, lower-case substrings, so typing ces matches Česko,
				// which is stripped to cesko.
				if (s.length() >= 3) {
					countriesFiltered = new ArrayList<Country>();
					countriesFiltered.add(0, null);
					
					for (Country model : countries) {
						String conv1 = Tools.stripAccents(model.title).toLowerCase();
						String conv2 = Tools.stripAccents(s.toString()).toLowerCase();
						if (conv1.contains(conv2)) {
							countriesFiltered.add(model);
						}
					}
				} else {
					countriesFiltered = new ArrayList<Country>(countries);
					countriesFiltered.add(0, null);
				}
				// The adapter reads countriesFiltered on each call, so replacing the list and
				// notifying is enough to refresh the rows.
				adapter.notifyDataSetChanged();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void newAdapter() {
		adapter = new Adapter();
		// Checkboxes stay hidden here because each click picks exactly one entry.
		adapter.checkBoxVisible = false;

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes countriesFiltered directly, so position 0 yields null for
				// the all row.
				selectedCountry = countriesFiltered.get(position);
				anythingChanged = true;

				dismiss();
			}
		});

	}

	public boolean isAnythingChanged() {
		return anythingChanged;
	}

	public Country getSelectedCountry() {
		return selectedCountry;
	}

	class Adapter extends BaseAdapter {

		public boolean checkBoxVisible = false;

		public Adapter() {
		}


		@Override
		public int getCount() {
			return countriesFiltered.size();
		}

		@Override
		public long getItemId(int position) {
			// The all row has no country, so it reports id -1.
			return countriesFiltered.get(position) != null ? countriesFiltered.get(position).id : -1;
		}

		@Override
		public Country getItem(int position) {
			return countriesFiltered.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getLayoutInflater();
				view = vi.inflate(R.layout.list_item_map_filter_mountains, null);
			}

			Country model = getItem(position);

			CheckBox checkBox = view.findViewById(R.id.checkBox);
			TextView text = view.findViewById(R.id.text);
			TextView nums = view.findViewById(R.id.numbers);
			// A null model is the all row. It shows the localized all text and an empty numbers
			// field.
			if (model != null) {
				text.setText(model.title);
				nums.setText(visitedInfo.get(model.id));
			} else {
				text.setText(getContext().getText(R.string.all));
				nums.setText("");
			}

			checkBox.setTag(model);
			checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.INVISIBLE);

			return view;
		}
	}
}
