/*
 * Shows a searchable list of peaks and returns the user's choice of one place, several places, or
 * all of them. show() starts loadData, which reads the stored country and mountain settings and
 * fetches the matching places into the places map. Then, on the UI thread, it builds
 * placesFiltered with a leading null "all" row and attaches the adapter and click handlers. Text
 * typed in the filter field starts filterData after a 500 ms pause; filterData rebuilds
 * placesFiltered from places and hands the list to the adapter. Callers read getSelectedPlaces()
 * and isAnythingChanged() once the dialog has been dismissed.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MapPlacesFilterPopup extends BaseDialog
{

	ListView listView;
	/**
	 * Shared by the item click handler and the adapter; both builders put null at position 0 for
	 * the "all" row.
	 */
	List<Place> placesFiltered;
	/**
	 * Keyed by the place title after Tools.stripAccents and lower-casing. Two places whose keys
	 * come out equal keep only the one put last.
	 */
	HashMap<String, Place> places;
	Adapter adapter;
	
	EditText etFilter;
	TextView title;
	ProgressBar progressBar;
	
	String filterString;
	Timer timer;
	Activity activity;
	
	/**
	 * Null until a click or long press creates it, and set back to null when the "all" checkbox is
	 * ticked, so callers must handle null.
	 */
	List<Place> selectedPlaces;
	boolean anythingChanged = false;
	
	public MapPlacesFilterPopup(Activity activity)
	{
		super(activity);
		// Only this constructor stores the activity; with the other two, activity stays null when
		// it is passed to the background tasks' setParentActivity.
		this.activity = activity;
	}

	public MapPlacesFilterPopup(Context context, int theme)
	{
		super(context, theme);
	}

	protected MapPlacesFilterPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	

	 @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState, R.layout.popup_list);
		anythingChanged = false;
		listView = (ListView) findViewById(R.id.content);
		etFilter = (EditText) findViewById(R.id.etFilter);
		title = (TextView) findViewById(R.id.title);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		title.setText(R.string.stat_category_peaks);
	 }
	
	@Override
	public void show()
	{
		super.show();
		Tools.showView(view);
		loadData.setParentActivity(activity);
		loadData.execute();
	}

	@Override
	public void dismiss() 
	{
		Tools.hideView(view);
		super.dismiss();
	}
	 
	/**
	 * Called on the UI thread only after loadData has filled places, and the text watcher is
	 * attached only here, so filterData never runs before places exists. The list order follows
	 * the map's iteration order.
	 */
	private void setupListFilter(){
		//filter; the leading null entry stands for "all"
		placesFiltered = new ArrayList<>(places.values());
		placesFiltered.add(0, null);
		 etFilter.addTextChangedListener(new TextWatcher() {
	            
	            public void onTextChanged(CharSequence s, int start, int before,
	                    int count) {
	            	
	            	filterString = s.toString();
	            	// Each keystroke cancels the pending Timer and schedules a new one. If "abc"
	            	// is typed quickly, only the last change starts a filter run, 500 ms after
	            	// "c".
	            	if(timer != null){timer.cancel();}
	            	
	            	// run the filter only after typing pauses
	            	timer = new Timer();
	            	timer.schedule( new TimerTask(){
	            	    public void run() {
	            	    	
	            	    	filterData.setParentActivity(activity);
	            	    	// If a previous filter pass is still looping, the cancel flag makes it
	            	    	// stop early and skip its adapter update.
	            	    	if(filterData.running){
	            	    		filterData.cancel = true;
	            	    	}
	            	    	
	            	    	filterData.execute();
	            		    

	            	    } 
	            	}, 500); 
	            	
	            	
	            }
	            
	            public void beforeTextChanged(CharSequence s, int start, int count,
	                    int after) {
	                
	            }

	            public void afterTextChanged(Editable s) {
	                
	            }
	        }); 
		
	}
	
	
	private BackgroundTask loadData = new BackgroundTask(getOwnerActivity()) {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable(){
				public void run(){
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			// A missing country setting, or one equal to the localized "all" string, is replaced
			// by country id "1" and stored, so the country query always has a single country.
			CommonSettings cs = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
			if(cs == null || cs.VALUE.compareTo(getContext().getString(R.string.all)) == 0){
				cs = new CommonSettings("tv_countries", "1");
				LovciVrcholu.getDatabaseHelper().insertCommonSettings(cs.KEY, cs.VALUE);
			}
			
			CommonSettings csMountain = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_mountains");
			List<Mountains> mountains = null;
			
			// A missing mountain setting is stored as "all"; mountains stays null and the places
			// are fetched by country.
			if(csMountain == null){
				csMountain = new CommonSettings("tv_mountains", getContext().getString(R.string.all));
				LovciVrcholu.getDatabaseHelper().insertCommonSettings(csMountain.KEY, csMountain.VALUE);
			}else{
				
				// Unlike the country check, this "all" comparison ignores case. Any other value is
				// a comma-separated list of mountain names: "A,,B" gives the tokens A, empty and
				// B, the empty one is skipped, and two lookups follow.
				if(csMountain.VALUE.compareToIgnoreCase(getContext().getString(R.string.all)) != 0){
					
					String[] tokens = null;
					if(csMountain.VALUE.contains(",")){
						tokens = csMountain.VALUE.split(",");
					}else{
						tokens = new String[] {csMountain.VALUE};
					}
					
					mountains = new ArrayList<Mountains>();
					
					for(String token : tokens){
						
						if(token == null || token.isEmpty()){
							continue;
						}
						
						mountains.add( LovciVrcholu.getDatabaseHelper().getPohoriByName(token) );
						
					}
				}
				
			}
			
			
			places = new HashMap<String, Place>();
			List<Place> tmp = new ArrayList<Place>();
			
			Country country = LovciVrcholu.getDatabaseHelper().getCountryById(cs.getLongValue()); 
			
			if(mountains == null){
				tmp = LovciVrcholu.getDatabaseHelper().getAllVrcholekByCountry(country);
			}else{
				tmp = LovciVrcholu.getDatabaseHelper().getAllVrcholekByPohori(mountains);
			}
			
			
			Tools.sortPlacesByTitle(tmp);
			for(Place place : tmp){
				places.put(Tools.stripAccents(place.title).toLowerCase(),place);
			}
			
			// These steps touch views, so they run on the UI thread. setupListFilter goes first so
			// that placesFiltered exists when newAdapter hands it to the adapter.
			runOnUiThread(new Runnable(){
				public void run(){
					setupListFilter();
					newAdapter();
				}
			});
			runOnUiThread(new Runnable(){
				public void run(){
					progressBar.setVisibility(View.GONE);
				}
			});
			
			// Clears any cancel request so it does not carry over to the next run.
			cancel=false;
	        
		}
	};
	
	
	 private void newAdapter(){
		 adapter = new Adapter();
		 adapter.setPlacesFiltered(placesFiltered);
		 adapter.checkBoxVisible = false;
		 listView.setAdapter(adapter);
		 
		 // A long press toggles multi-select mode, in which each row shows its checkbox; returning
		 // false leaves the long press unconsumed.
		 listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			 @Override
			 public boolean onItemLongClick(AdapterView<?> parent, View view,
					 int position, long id) {
				 if(selectedPlaces == null){
					 selectedPlaces = new ArrayList<Place>();
				 }
				 adapter.checkBoxVisible = ! adapter.checkBoxVisible;
				 adapter.notifyDataSetChanged();
				 return false;
			 }
		 });
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// filterData assigns the same list to this field and to the adapter, so the
				// clicked position indexes the row that was shown.
				Place place = (Place) placesFiltered.get(position);
				// The "all" row selects every loaded place, not only the filtered ones. For
				// example, with a filter showing 3 of 50 places, tapping "all" selects all 50.
				if(place == null){
					selectedPlaces = new ArrayList<Place>(places.values());
					anythingChanged = true;
				}else{
					// In single-select mode the tapped place replaces the whole selection. In
					// checkbox mode it is appended only if the list does not already contain it.
					if( ! adapter.checkBoxVisible){
						if(selectedPlaces == null){
							 selectedPlaces = new ArrayList<Place>();
						}
						 selectedPlaces.clear();
						 selectedPlaces.add(place);
						 anythingChanged = true;
					}else if(! selectedPlaces.contains(place)){
						selectedPlaces.add(place);
					}
					anythingChanged = true;
				}
				
				// Every item tap closes the dialog, in multi-select mode as well.
				MapPlacesFilterPopup.this.dismiss();
			}
		});
		 
		 
	 }
	


	/**
	 * The null entry is drawn as "all", with no visited mark and an item id of -1.
	 */
	class Adapter extends BaseAdapter{

		List<Place> placesFiltered; 
		
		public boolean checkBoxVisible = false;
		
		public Adapter(){
		}
		
		
		public void setPlacesFiltered(List<Place> placesFiltered)
		{
			this.placesFiltered = placesFiltered;
		}


		@Override
		public int getCount()
		{
			return placesFiltered.size();
		}


		@Override
		public long getItemId(int position)
		{
			return (placesFiltered.get(position) != null) ? placesFiltered.get(position).id : -1;
		}


		@Override
		public Place getItem(int position)
		{
			return placesFiltered.get(position);
		}


		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			if(row == null){
				row = getLayoutInflater().inflate(R.layout.list_item_map_filter_places, null);
			}
			
			final Place place = getItem(position);

			final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
			TextView tv = (TextView) row.findViewById(R.id.text);
			
			CheckBox cbVisited = (CheckBox) row.findViewById(R.id.cb_visited);
			if(place != null){
	    		tv.setText(place.title);
	    		// Asks the database on every getView call whether the logged-in user has visited
	    		// this place.
	    		boolean visited = LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(), place);
	    		cbVisited.setVisibility(View.VISIBLE);
	    		cbVisited.setChecked(visited);
	    	}else{
	    		tv.setText(getContext().getText(R.string.all));
	    		cbVisited.setVisibility(View.INVISIBLE);
	    		cbVisited.setChecked(false);
	    	}
			
			
			// The tag tells the listener which place this checkbox belongs to, because the row
			// view is reused for other positions.
			checkBox.setTag(place);
			
			checkBox.setVisibility(this.checkBoxVisible ? View.VISIBLE : View.INVISIBLE);
			
			if(this.checkBoxVisible){
				tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checkBox.callOnClick();
					}
				});
			}
			
			// The new listener replaces the recycled row's old one before setChecked below, so the
			// old listener never fires for this place. The programmatic setChecked passes through
			// this listener, and add or remove then leave the selection as it is, because the
			// restored state already matches it.
			checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					final Place place = (Place) buttonView.getTag();
					// Ticking the "all" checkbox leaves multi-select mode, sets the selection to
					// null and dismisses the dialog without setting anythingChanged.
					if(place == null && isChecked){
						adapter.checkBoxVisible = false;
						selectedPlaces = null;
						
						adapter.notifyDataSetChanged();
						Log.v("checkBox", "dismiss");
						MapPlacesFilterPopup.this.dismiss();
					}else{
						if(isChecked){
							addPlaceToSelected(place);
						}else{
							removePlaceFromSelected(place);
						}
					}
			 		
				}
				 
			 });
			
			if(place != null)
	         checkBox.setChecked(isPlaceChecked(getItem(position)));
			
			return row;
		}
		
	 private void addPlaceToSelected(Place place)
	 {
		 // Duplicates are found by title ignoring case, so two places with equal titles but
		 // different ids count as one.
		 if(! isAdded(place))
		 {
			 anythingChanged = true;
			 selectedPlaces.add(place);
		 }
	 }
	 
	 private void removePlaceFromSelected(Place place)
	 {
		// Nothing is removed from a null or empty selection. Removal matches by id and removes
		// only the first match.
		if(! (MapPlacesFilterPopup.this.selectedPlaces != null && MapPlacesFilterPopup.this.selectedPlaces.size() > 0)) {return;}
			
		if(place == null) {return;}
			
		for(int i = 0; i < MapPlacesFilterPopup.this.selectedPlaces.size(); i++)
		{
			if(MapPlacesFilterPopup.this.selectedPlaces.get(i) != null &&
					MapPlacesFilterPopup.this.selectedPlaces.get(i).id == place.id)
			{
				anythingChanged = true;
				MapPlacesFilterPopup.this.selectedPlaces.remove(i);
				break;
			}
		}
			
		
	 }
	 
	 private boolean isAdded(Place place)
	 {
		 if(!( MapPlacesFilterPopup.this.selectedPlaces != null && MapPlacesFilterPopup.this.selectedPlaces.size() > 0)) {return false;}
		 
		 for(Place selected : MapPlacesFilterPopup.this.selectedPlaces)
		 {
			 if(selected != null && selected.title.compareToIgnoreCase(place.title) == 0)
			 {
				 return true;
			 }
		 }
	 
		 return false;
	 }
	 
	 private boolean isPlaceChecked(Place place)
	 {
		 // Uses the same case-insensitive title match as isAdded; the adapter calls it to restore
		 // a row's checkbox state.
		 if(!( MapPlacesFilterPopup.this.selectedPlaces != null && MapPlacesFilterPopup.this.selectedPlaces.size() > 0)) {return false;}
		 
		 for(Place selected : MapPlacesFilterPopup.this.selectedPlaces)
		 {
			 if(place.title.compareToIgnoreCase(selected.title) == 0)
			 {
				 return true;
			 }
		 }
	 
		 return false;
	 }
		
		
	}
	
	private BackgroundTask filterData = new BackgroundTask(getOwnerActivity()) {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable(){
				public void run(){
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			running = true;
			
			// Text shorter than 3 characters, or null, shows the full list: "ab" lists everything,
			// while "abc" keeps only places whose key contains "abc". The query goes through the
			// same stripAccents and lower-casing as the map keys.
			if(filterString == null || filterString.length() < 3){
				placesFiltered = new ArrayList<Place>(places.values());
				placesFiltered.add(0, null);
			}else{
				placesFiltered = new ArrayList<Place>();
				placesFiltered.add(0, null);
				
				for(Map.Entry<String, Place> entry : places.entrySet()){
					// Checked on every entry, so a newer keystroke can stop a long pass partway
					// through.
					if(cancel) break;
		        	if(entry.getKey().contains(Tools.stripAccents(filterString).toLowerCase())){
		        		placesFiltered.add(entry.getValue());
		        	}
		        }
			}
			Log.v("filterData", filterString+" : "+placesFiltered.size());
        	
			if(!cancel){
				runOnUiThread(new Runnable(){
		        	public void run(){
		        		adapter.setPlacesFiltered(placesFiltered);
		        		adapter.notifyDataSetChanged();
		        	}
		        });
			}
			
        	running = false;
        	
			runOnUiThread(new Runnable(){
				public void run(){
					progressBar.setVisibility(View.GONE);
				}
			});
			cancel=false;
		}
	};


	 
	 public boolean isAnythingChanged()
	 {
		 return anythingChanged;
	 }
	 
	 /**
	  * Returns the dialog's own list, which may be null.
	  */
	 public List<Place> getSelectedPlaces()
	 {
		 return this.selectedPlaces;
	 }
}
