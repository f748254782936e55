/*
 * Lists peaks in one of two modes, switched by a checkbox: the peaks the user has climbed, built
 * from their check-ins, or all peaks that pass the filter bar. Each mode has its own
 * BackgroundTask. The task builds its data off the UI thread into a fragment field, then uses
 * runOnUiThread to put a new adapter on the shared ListView. The filter bar's listener replaces
 * the all-peaks data and refreshes that adapter. In both modes, a row click opens the peak detail
 * screen with the row id, and both adapters return the place id for it.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.VisitedPlaceHolder;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.MapFilterBarListener;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MapFilterBar;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlacesListFragment extends Fragment {

	/**
	 * Adapter for the all-peaks mode; it stays null until loadTask has run once, which is why
	 * filteringComplete checks it before notifying.
	 */
	private Adapter adapter;
	/**
	 * Shared by loadTask, the filter listener and Adapter. Adapter reads this field on every call
	 * instead of holding its own list, so replacing it and calling notifyDataSetChanged is enough
	 * to refresh the rows.
	 */
	private List<Place> places;
	private ListView list;
	private MapFilterBar mapFilterBar;
	private CheckBox cb_visitedList;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.places_list_fragment, container, false);
		
		return v;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		list = (ListView) view.findViewById(R.id.list);
		mapFilterBar = (MapFilterBar) view.findViewById(R.id.filter_bar);
		cb_visitedList = (CheckBox) view.findViewById(R.id.cb_visitedList);
		
		/* --- vytvoreni fitru --- */
		mapFilterBar.setVisibility(View.GONE);
		createFilter();
		/* ---------------------- */			
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Here id is whatever the current adapter's getItemId returned, which in both adapters
			// is the place id, so the detail screen gets the peak id, not the row position.
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				// 120 = detail vrcholu
				((MainActivity) getActivity()).showFragment(MainActivity.PeakDetailFragment_ID, id);
			}
		});
		
		cb_visitedList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click reloads the chosen mode from scratch. The parent activity is set
				// right before execute because both tasks are created with none.
				if(cb_visitedList.isChecked()) { // navstivene vrcholy
					Tools.hideView(mapFilterBar);
					loadTaskVisitedPlaces.setParentActivity(getActivity());
					loadTaskVisitedPlaces.execute();
				}else{
					Tools.showView(mapFilterBar);
					loadTask.setParentActivity(getActivity());
					loadTask.execute();
				}
			}
		});

	}
	@Override
	public void onResume() {
		super.onResume();
		// Every resume runs the visited-places task whatever the checkbox shows, and its result
		// replaces the list's adapter.
		loadTaskVisitedPlaces.setParentActivity(getActivity());
		loadTaskVisitedPlaces.execute();
	}
	
	@Override
	public void onPause() { 
		super.onPause();
		Log.v("PlacesListFragment", "onPause");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.v("PlacesListFragment", "onStop");
		((LovciVrcholu) getActivity().getApplication()).getDataUpdater().cancelLoadTasks();
	}
	
	/* --------------------------------------- */
	/*																				 */
	/*					 		VYTVORI FILTER										 */
	/*																				 */
	/* --------------------------------------- */
	private void createFilter() {
		mapFilterBar.setActivity(getActivity());
		mapFilterBar.setMapFilterBarListener(new MapFilterBarListener() {
			@Override
			public void filteringComplete() { // po dokonceni filtrovani				
				// Search results take precedence over the filter; null from getSearchedPeaks means
				// no search is active, so the filtered peaks are used. The list is sorted by title
				// in place before the adapter is told to redraw.
				places = mapFilterBar.getSearchedPeaks(); // vysledky hledani
				if(places == null)  // vyhledavani nepouzivam
					places = mapFilterBar.getFilteredPeaks();
				if(places != null)
					Tools.sortPlacesByTitle(places);
	
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
		// Hides the bar's visible-places option, which has no use in a plain list.
		mapFilterBar.setVisiblePlacesVisibility(false);
	}
	
	
	/* --------------------------------------- */
	/*																				 */
	/*						Adapter pro seznam vrcholu							 */
	/*																				 */
	/* --------------------------------------- */
	class Adapter extends BaseAdapter {

		private Context mContext;
		
		public Adapter (Context c) {
			mContext = c;
		}
		
		@Override
		public int getCount() {
			// places can be null after a filter run without results; the list is then empty.
			return places == null ? 0 : places.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; callers work with getItemId instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return places.get(position).id;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			// A recycled row is reused as is. The title, height, points, date, rating and count
			// are all rewritten below, so no earlier place's values remain.
			if(v == null)
				v = getLayoutInflater().inflate(R.layout.place_list_item, null);
			
			LinearLayout ll_root = (LinearLayout) v.findViewById(R.id.ll_root);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView date_title = (TextView) v.findViewById(R.id.date_title);
			TextView date = (TextView) v.findViewById(R.id.date);
			RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
			TextView numOfAscends = (TextView) v.findViewById(R.id.numOfAscends);
			AsyncImageView aiv_image_background = (AsyncImageView) v.findViewById(R.id.aiv_image_background);
			
			final TextView tv_height = (TextView) v.findViewById(R.id.height);
			final TextView tv_points = (TextView) v.findViewById(R.id.points);
			

			final Place place = places.get(position);
			title.setText(place.title);
			// The height gets a unit suffix, for example 1603 becomes "1603 m n.m.".
			tv_height.setText(place.height + " m n.m.");
			tv_points.setText(place.points + "");
			
			date_title.setText(getString(R.string.first_accent)); // prvni vystup
			
			// A null overall rating means there is no ascent data for this peak, so the date and
			// rating bar are hidden and the count is cleared.
			OverallRating or = LovciVrcholu.getDatabaseHelper().getOverallRating(place);

			if(or == null) { 
				date.setVisibility(View.GONE);
				ratingBar.setVisibility(View.GONE);
				numOfAscends.setText("");
			} else {
				date.setVisibility(View.VISIBLE);
				numOfAscends.setText("" + or.numOfAscent);
				date.setText(or.firstAscentString); // datum prvniho vystupu
				ratingBar.setVisibility(View.VISIBLE);
				ratingBar.setRating(or.rating); // prumerne hodnoceni
			}
	
			// Only user photos are loaded, and only the first is shown. With no photos, or no
			// ll_root in the layout, the row falls back to the splash drawable.
			List<Image> images = LovciVrcholu.getDatabaseHelper().getAllUserImages(place, null); // nacte jen uzivatelovy fotky
			
			// nastavi fotku			
			if (images != null && images.size() != 0 && ll_root != null) {
				aiv_image_background.setVisibility(View.VISIBLE);
				aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				aiv_image_background.loadImage(getActivity(), place, images.get(0), true); 
				
			}else{ // zadna fotka neni k dispozici
				aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
				aiv_image_background.setImage(getActivity(), R.drawable.splash_image);
			}
		
			return v;
		}
	}
	
	
	/* --------------------------------------- */
	/*																				 */
	/*		INICIALIZACE SEZNAMU PRO VRCHOLY VE KTERYCH JSEM VYSTOUPIL	 */
	/*																				 */
	/* --------------------------------------- */
	private void initListVisited() {
		// Sorts placesVisited in place, then binds a fresh adapter, which replaces any all-peaks
		// adapter the list held.
		Tools.sortVisitedPlaces(placesVisited, false); // seradim pro zobrazeni
		list.setAdapter(new AdapterVisitedPlaces(getContext(), placesVisited));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// 120 = detail vrcholu
				((MainActivity) getActivity()).showFragment(MainActivity.PeakDetailFragment_ID, id);
			}
		});
	}

	// vse co je definovano zde je ulozeno do adapteru a jen to jsou vrcholy ve kterych jsem vystoupil
	private List<VisitedPlaceHolder> placesVisited; 

		
	/*
	 *		TASK NA NACTENI NAVSTIVENYCH VRCHOLU 
	 */
	BackgroundTask loadTaskVisitedPlaces = new BackgroundTask(null) {
		@Override
		public void run() {
			showView(R.id.progressBar);			
			
			// A new list is built on each run, so an adapter from an earlier run keeps its old
			// list until initListVisited binds the new one.
			placesVisited = new ArrayList<VisitedPlaceHolder>();
			
			List<CheckInPoint> checkIns = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven(); // vrati vsechny vystupy na vrcholy
			
			// The "-1," seed lets the ",id," containment test match the first id too, and keeps
			// the IN clause from being empty. For check-ins on peaks 5, 5, 12 the string grows
			// "-1,5," then "-1,5,12,", and trimming gives "-1,5,12".
			String ids = "-1,";
			for(CheckInPoint checkIn : checkIns) {
				if(!ids.contains("," + checkIn.peakID + ","))
					ids += checkIn.peakID + ",";
			}
			
			if(ids.length() > 0) // odstrani posledni carku
				ids = ids.substring(0, ids.length() - 1);
			
			
			// Loads each distinct checked-in peak once through the SQL-style IN condition.
			List<Place> places = LovciVrcholu.getDatabaseHelper().getAllVrcholek("id in (" + ids + ")");
			
			for(Place place : places) {
				VisitedPlaceHolder vph = new VisitedPlaceHolder();
				vph.place = place;
				
				// Every check-in is scanned for each place, so the cost is places times check-ins.
				// lastAscend ends as the largest check-in date above its starting value.
				for(CheckInPoint cip : checkIns) {
					if(place.id == cip.peakID) {
						vph.checkInPoints.add(cip);
						if(cip.date > vph.lastAscend)
							vph.lastAscend = cip.date;
					}
				}
				
				placesVisited.add(vph); // pridam do seznamu			
			}	
			
			hideView(R.id.progressBar);	
			
			/* --- inicializuje seznam vrcholu --- */
			if(PlacesListFragment.this.getActivity() != null)
				PlacesListFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// zobrazi seznam vrcholu ve kterych jsem vystoupil
						 initListVisited();
					}
				});
		}
	};
	
	
	class AdapterVisitedPlaces extends BaseAdapter {
		private Context mContext;
		private List<VisitedPlaceHolder> items;
		/**
		 * Maps each row image view to the download listener started for it. A recycled view can
		 * then cancel the download begun for its previous place before showing a new one.
		 */
		private HashMap<AsyncImageView, VisitedPlaceHolder.NewTaskListener> loading;
		
		public AdapterVisitedPlaces(Context c, List<VisitedPlaceHolder> items) {
			mContext = c;
			this.items = items;
			loading = new HashMap<>();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).place.id;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if(v == null)
				v = getLayoutInflater().inflate(R.layout.visited_list_item, null);
			
			LinearLayout ll_root = (LinearLayout) v.findViewById(R.id.ll_root);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView date = (TextView) v.findViewById(R.id.date);
			TextView ratingText = (TextView) v.findViewById(R.id.ratingText); // muj text
			RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar); // ratingBar
			TextView numOfAscends = (TextView) v.findViewById(R.id.numOfAscends);
			AsyncImageView aiv_image_background = (AsyncImageView) v.findViewById(R.id.aiv_image_background);
			
			VisitedPlaceHolder item = items.get(position);
			// The holder remembers the view that shows it now, so a finished download draws into
			// that view even after recycling has moved the holder to another row.
			item.aiv_image_background = aiv_image_background;
			
			title.setText(item.place.title);
			// Shows the newest ascent, lastAscend, from the visited task.
			date.setText(Tools.formatDate(item.lastAscend));
			
			
			// Without the user's own rating, the bar is hidden and a prompt to add one is shown
			// instead.
			Rating myRating = LovciVrcholu.getDatabaseHelper().getMyRating(item.place);
			
			if(myRating == null) { // neexistuje rating
				ratingBar.setVisibility(View.GONE);
				ratingText.setText(R.string.please_add_rating);
			} else {
				ratingBar.setVisibility(View.VISIBLE);
				ratingText.setText(myRating.text);
				ratingBar.setRating((float) myRating.rating);
			}

			// The ascent count is the number of check-ins gathered for this place.
			numOfAscends.setText("" + item.checkInPoints.size());
			
			// nacte prvni uzivatelovu fotku
			Image point_image = LovciVrcholu.getDatabaseHelper().getFirstUserPlaceImage(item.place, null);

			// nastavi fotku u vrcholu			
			if(point_image !=  null && ll_root != null) {
				// A late download for this view's previous place must not overwrite the local
				// photo, so it is cancelled first.
				cancelDownload(aiv_image_background);
				aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
				aiv_image_background.loadImage(getActivity(), item.place, point_image, true);
			} else {	
				// A download is started at most once per holder, because imagesUpdated is set in
				// the completion callback.
				if(!item.imagesUpdated) // fotky vrcholu zatim nebyly aktualizovany
					downloadImage(item);
				
				aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
				aiv_image_background.setImage(getActivity(), R.drawable.splash_image);
				
			}
			
			return v;
		}	
		
		// ukonci stahovani pro dany AsyncImageView
		private void cancelDownload(AsyncImageView view) {
			// The listener is flagged rather than stopped, and its callback checks canceled before
			// touching the view.
			if(loading.containsKey(view)) {
				loading.get(view).setCanceled(true);
				loading.remove(view);
			}
		}

		/* 
		 * 		stahne fotky vrcholu 
		 * 		zobrazi prvni stazenou fotku 
		 */
		private void downloadImage(final VisitedPlaceHolder item) {
			cancelDownload(item.aiv_image_background);
			
			item.taskListener = new VisitedPlaceHolder.NewTaskListener() {
				
				@Override
				public void taskMessage(Runnable thread, String message) {}
				
				@Override
				public void threadComplete(Runnable thread, int totalVisitors, int places, String error,
						String success, Object result) {
					// Set on completion whether or not an error was reported, so a failed download
					// is not retried for this holder.
					item.imagesUpdated = true;
					
					// canceled is checked before posting and again inside the runnable, because a
					// cancel can happen between the two.
					if(!canceled && getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Image point_image = LovciVrcholu.getDatabaseHelper().getFirstUserPlaceImage(item.place, null);
								
								if(point_image !=  null && !canceled) { // zobrazi prvni fotku = moji
									item.aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
									item.aiv_image_background.loadImage(getActivity(), item.place, point_image, true);	
								} 
							}
						});					
				}
			};
			
			// The download is started first, then the listener is registered so a later
			// cancelDownload on this view can reach it.
			PlaceUpdater.updatePlaceImages(getActivity(), item.taskListener, item.place, false);
			loading.put(item.aiv_image_background, item.taskListener); // listener na ukonceni stahovani
		}
	};
	
	
	/* --------------------------------------- */
	/*																				 */
	/*				NACTE VSECHY DOSTUPNE VRCHOLY	 							 */
	/*																				 */
	/* --------------------------------------- */
	/*
	 * 	Task na nacteni vsech dostupnych vrcholu
	 */
	BackgroundTask loadTask = new BackgroundTask(null) {
		@Override
		public void run() {
			
			showView(R.id.progressBar);			
			// The running flag brackets the work and is cleared only after the progress bar is
			// hidden.
			running = true; // nastavim prubeh na aktivni
			
			// The filter bar's initial data is loaded only on the first run.
			if(!mapFilterBar.isInited())
				mapFilterBar.loadInitialData();
			
			places = mapFilterBar.getFilteredPeaks();
			Tools.sortPlacesByTitle(places);
			
			if(places != null)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new Adapter is made on the UI thread, and it reads places through the
						// field set above.
						adapter = new Adapter(PlacesListFragment.this.getContext());
						list.setAdapter(adapter);
					}	
				});

			hideView(R.id.progressBar);	
			running = false; // nastavim prubeh na neaktivni
		}
	};

}
