/*
 * Lets the user filter the map by the mountain ranges of the country saved under tv_countries. A
 * plain click picks one range; checkboxes allow picking several. onCreate resolves the country,
 * loads and sorts its ranges, labels each with cached or freshly computed peak and visited counts,
 * and lists only ranges that have peaks. The text filter rebuilds pohorisFiltered with a null all
 * row first. The adapter renders that list and keeps selectedPohoris and lastFilter in step with
 * the checkboxes. Callers read isAnythingChanged and getSelectedMountains after dismissal.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapMountainsFilterPopup extends BaseDialog {

	Adapter adapter;
	ListView listView;
	Activity activity;
	EditText etFilter;

	List<Mountains> pohoris;
	List<Mountains> pohorisFiltered;
	/**
	 * Ranges picked in this session. It is set to null when the all row is chosen, and
	 * getSelectedMountains returns that null as is.
	 */
	List<Mountains> selectedPohoris;
	HashMap<Long, String> visitedInfo;

	boolean anythingChanged = false;
	/**
	 * Ranges from an earlier filter, passed in by the caller. Rows whose title contains one of
	 * these titles start checked, and unchecking a row drops the matching entries.
	 */
	List<Mountains> lastFilter;

	public MapMountainsFilterPopup(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Only this constructor sets lastFilter. The others leave it null, so no row starts
	 * pre-checked and checkboxes start hidden.
	 */
	public MapMountainsFilterPopup(Context context, List<Mountains> lastFilter) {
		super(context);
		this.lastFilter = lastFilter;
	}

	protected MapMountainsFilterPopup(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.popup_list);
		anythingChanged = false;

		listView = findViewById(R.id.content);
		etFilter = findViewById(R.id.etFilter);

		List<Mountains> pohorisTmp;


		// Uses the same stored country as the country popup. When the setting is missing or holds
		// the all text, it falls back to id 1 and saves it.
		CommonSettings selected = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
		if (selected == null || selected.VALUE.compareTo(getContext().getString(R.string.all))==0) {
			selected = new CommonSettings("tv_countries", "1");
			LovciVrcholu.getDatabaseHelper().insertCommonSettings(selected.KEY, selected.VALUE);
		}
		Country lastSelectedCountry = LovciVrcholu.getDatabaseHelper().getCountryById(selected.getLongValue());


		pohorisTmp = LovciVrcholu.getDatabaseHelper().getAllPohori(lastSelectedCountry);

		Tools.sortMountainsByTitle(pohorisTmp);
		pohoris = new ArrayList<>();
		selectedPohoris = new ArrayList<>();
		visitedInfo = new HashMap<Long, String>();
		for (int i=0;i < pohorisTmp.size();i++) {
			long count = (long) LovciVrcholu.getDatabaseHelper().getDataCache().getCachedNumber(pohorisTmp.get(i).id + "m_peakCount");
			long visited = (long) LovciVrcholu.getDatabaseHelper().getDataCache().getCachedNumber(pohorisTmp.get(i).id + "m_peakVisitedCount");
			// A cached 0 again counts as not cached. Keys here use the m prefix, so range 7 is
			// stored under 7m_peakCount.
			if (count == 0) {
				count = LovciVrcholu.getDatabaseHelper().getCountVrcholekByPohori(pohorisTmp.get(i));
				visited = LovciVrcholu.getDatabaseHelper().getCountVrcholekNavstivenByPohori(pohorisTmp.get(i));

				LovciVrcholu.getDatabaseHelper().getDataCache().cacheNumber(pohorisTmp.get(i).id + "m_peakCount", count);
				LovciVrcholu.getDatabaseHelper().getDataCache().cacheNumber(pohorisTmp.get(i).id + "m_peakVisitedCount", visited);
			}

			visitedInfo.put(pohorisTmp.get(i).id, count + "/" + visited);

			// Ranges without peaks are left out of the list but still get a label.
			if (count != 0) {
				pohoris.add(pohorisTmp.get(i));
			}
		}


		setupListFilter();
		newAdapter();
	}

	@Override
	public void show() {
		super.show();
		Tools.showView(view);
	}


	@Override
	public void dismiss() {
		Tools.hideView(view);
		super.dismiss();
	}

	private void setupListFilter() {
		pohorisFiltered = new ArrayList<Mountains>(pohoris);
		pohorisFiltered.add(0, null);

		etFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering uses the same three-character, accent-free, lower-case substring match
				// as the countries list. Index 0 stays null as the all row.
				if (s.length() >= 3) {
					pohorisFiltered = new ArrayList<>();
					pohorisFiltered.add(0, null);
					for (Mountains model : pohoris) {
						String conv1 = Tools.stripAccents(model.title).toLowerCase();
						String conv2 = Tools.stripAccents(s.toString()).toLowerCase();
						if (conv1.contains(conv2)) {
							pohorisFiltered.add(model);
						}
					}
				} else {
					pohorisFiltered = new ArrayList<Mountains>(pohoris);
					pohorisFiltered.add(0, null);
				}
				adapter.notifyDataSetChanged();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void newAdapter() {
		adapter = new Adapter();
		// Checkbox mode starts on only when the earlier filter held more than one range. A single
		// earlier range opens in single-pick mode.
		if (lastFilter != null && lastFilter.size() > 1) {
			adapter.checkBoxVisible = true;
		} 
		listView.setAdapter(adapter);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A long press toggles between single and checkbox selection. Returning true
				// consumes the long press.
				adapter.checkBoxVisible = !adapter.checkBoxVisible;

				// Redrawing makes every row show or hide its checkbox and rebind its listeners.
				adapter.notifyDataSetChanged();
				return true;
			}
		});


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Mountains model = pohorisFiltered.get(position);
				// The tv_mountains setting gets the clicked title, or the all text for the null
				// row, in either mode.
				LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_mountains", model != null ? model.title : getContext().getString(R.string.all));

				if (model == null) {
					Log.v("MapMountainFilter", "selecting VSE");
					selectedPohoris = null;
					anythingChanged = true;
				} else {
					// In single mode the click replaces the selection. In checkbox mode it adds
					// the range if it is absent, so with A already picked, clicking B yields A and
					// B.
					if (!adapter.checkBoxVisible) {
						selectedPohoris.clear();
						selectedPohoris.add(model);
						anythingChanged = true;
					} else if (!selectedPohoris.contains(model)) {
						selectedPohoris.add(model);
					}

					anythingChanged = true;
				}

				// Every row click closes the dialog, in checkbox mode as well.
				dismiss();
			}
		});

	}

	public boolean isAnythingChanged() {
		return anythingChanged;
	}

	public List<Mountains> getSelectedMountains() {
		return selectedPohoris;
	}

	class Adapter extends BaseAdapter {

		public boolean checkBoxVisible = false;

		public Adapter() {
		}


		@Override
		public int getCount() {
			return pohorisFiltered.size();
		}

		@Override
		public long getItemId(int position) {
			// The all row has no range, so it reports id -1.
			return pohorisFiltered.get(position) != null ? pohorisFiltered.get(position).id : -1;
		}

		@Override
		public Mountains getItem(int position) {
			return pohorisFiltered.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getLayoutInflater();
				view = vi.inflate(R.layout.list_item_map_filter_mountains, null);
			}

			final Mountains model = getItem(position);

			final CheckBox checkBox = view.findViewById(R.id.checkBox);
			final TextView text = view.findViewById(R.id.text);
			TextView nums = view.findViewById(R.id.numbers);
			if (model != null) {
				text.setText(model.title);
				nums.setText(visitedInfo.get(model.id));
			} else {
				text.setText(getContext().getText(R.string.all));
				nums.setText("");
			}

			checkBox.setTag(model);
			checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.INVISIBLE);

			if (checkBoxVisible) {
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkBox.callOnClick();
					}
				});
			}

			// setChecked below runs after this listener is attached. Any state change during
			// binding therefore also goes through the add or remove path.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Mountains model = (Mountains) buttonView.getTag();
					// Checking the all row's checkbox sets the selection to null, returns to
					// single mode and closes the dialog.
					if (model == null && isChecked) {
						adapter.checkBoxVisible = false;
						selectedPohoris = null;

						adapter.notifyDataSetChanged();
						Log.v("checkBox", "dismiss");
						dismiss();
					} else {
						if (isChecked) {
							addMountainsToSelected(model);
						} else {
							removeMountainsFromSelected(model);
							// Unchecking also drops the range from lastFilter, so
							// isMountainChecked stops reporting it as checked on the next redraw.
							dropFromLastFilter(model);
						}
					}
				}
			});

			// The all row's checkbox state is not restored from the selection.
			if (model != null) {
				checkBox.setChecked(isMountainChecked(getItem(position)));
			}

			return view;
		}

		private void addMountainsToSelected(Mountains model) {
			// Duplicates are detected by title, ignoring case. The selection changes only when the
			// range is new.
			if (!isAdded(model)) {
				anythingChanged = true;
				selectedPohoris.add(model);
			}
		}

		private void dropFromLastFilter(Mountains model) {
			if (lastFilter == null || model == null)
				return;
			List<Mountains> rest = new ArrayList<>();
			for (Mountains m : lastFilter) {
				// Entries are dropped when the unchecked title contains theirs. For example,
				// unchecking Low Tatras also drops a saved Tatras entry.
				if (!model.title.contains(m.title)) {
					rest.add(m);
				}
			}
			lastFilter = rest;
		}

		private void removeMountainsFromSelected(Mountains model) {
			// Removal matches by id and removes only the first match. A null or empty selection is
			// left unchanged.
			if (selectedPohoris != null && selectedPohoris.size() > 0) {
				if (model == null)
					return;

				for(int i=0;i < selectedPohoris.size();i++) {
					if (selectedPohoris.get(i) != null && selectedPohoris.get(i).id == model.id) {
						anythingChanged = true;
						selectedPohoris.remove(i);
						return;
					}
				}
			}
		}

        /**
         * Compares titles ignoring case and skips null entries. It returns false for a null or
         * empty selection.
         */
        private boolean isAdded(Mountains model) {
            if (selectedPohoris != null && selectedPohoris.size() > 0) {
                for (Mountains m : selectedPohoris) {
                    if (m != null && m.title.compareToIgnoreCase(model.title) == 0) {
                        return true;
                    }
                }
            }
            return false;
        }

		/**
		 * A row counts as checked when its title contains any title in lastFilter or
		 * selectedPohoris. So Low Tatras shows checked when Tatras was chosen.
		 */
		private boolean isMountainChecked(Mountains model) {
			if (lastFilter != null && lastFilter.size() > 0) {
				for (Mountains m : lastFilter) {
					if (model.title.contains(m.title)) {
						return true;
					}
				}
			}
			if (selectedPohoris != null && selectedPohoris.size() > 0) {
				for (Mountains m : selectedPohoris) {
					if (model.title.contains(m.title)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
