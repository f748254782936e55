/*
 * Keeps per-instance state in memory only: three key-value maps for objects, numbers and flags,
 * plus the last nearest place, the IDs of visited peaks, the chosen theme, a map-screen cache and
 * weather alerts. Nothing here is saved. When a key is missing, the getters return null, zero or a
 * default that the caller supplies. Visited peak IDs are either set directly or rebuilt from
 * check-in points, and isPeakVisited then checks against them.
 */
package cz.jaldenix.lovcivrcholu.model;

import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherAlert;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCache {

	private HashMap<String, Object> cachedObjects = new HashMap<String, Object>();
	private HashMap<String, Double> cachedNumbers = new HashMap<String, Double>();
	private HashMap<String, Boolean> cachedBoolean = new HashMap<String, Boolean>();
	private Place lastNearestPlace;
	private ArrayList<Long> visitedPeaks = new ArrayList<Long>();
	private AppTheme selectedAppTheme;

	/**
	 * TODO stara se o tymcasove ulozeni objektu do pameti,
	 * kdyz potrebujem, nesahat na data z activitiesInput predavanych do dalsiho intentu ve staticke promene
	 */
	public void cacheObject(String key, Object object) {
		cachedObjects.put(key, object);
	}

	public Object getCachedObject(String key) {
		if (cachedObjects.containsKey(key)) {
			return cachedObjects.get(key);
		} else {
			return null;
		}
	}

	public void cacheNumber(String key, double number) {
		cachedNumbers.put(key, number);
	}

	/**
	 * A missing key returns 0, so a stored 0 and an absent key cannot be told apart.
	 */
	public double getCachedNumber(String key) {
		if (cachedNumbers.containsKey(key)) {
			return cachedNumbers.get(key);
		} else {
			return 0;
		}
	}

	public void cacheBoolean(String key, boolean bol) {
		cachedBoolean.put(key, bol);
	}

	/**
	 * Returns the stored value if the key is present, otherwise the caller's default boxed as a
	 * Boolean.
	 */
	public Boolean getCachedBoolean(String key, boolean defaultValue) {
		if (cachedBoolean.containsKey(key)) {
			return cachedBoolean.get(key);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Removes every number whose key contains the given text anywhere, e.g. "peak" removes both
	 * "peak_12" and "lastpeak". The loop runs over a copy of the map, so removing from the live
	 * map does not throw ConcurrentModificationException.
	 */
	public void removeCachedNumberLike(String key) {
		for (Map.Entry<String, Double> entry : new HashMap<>(cachedNumbers).entrySet()) {
			if (entry.getKey().contains(key)) {
				cachedNumbers.remove(entry.getKey());
			}
		}
	}

	public Place getLastNearestPlace() {
		return lastNearestPlace;
	}

	public void setLastNearestPlace(Place lastNearestPlace) {
		this.lastNearestPlace = lastNearestPlace;
	}

	/**
	 * Scans the list linearly; each Long is unboxed for the == comparison. A null list, possible
	 * after setVisitedPeaks(null), means no peak counts as visited.
	 */
	public boolean isPeakVisited(long mPlaceID) {
		if (visitedPeaks == null) {
			return false;
		}
		for (Long visitedPeak : visitedPeaks) {
			if (visitedPeak == mPlaceID) {
				return true;
			}
		}
		return false;
	}

	public String currentPhotoPath;

	/**
	 * Replaces a null list with an empty one, so callers always get a list. The returned list is
	 * the cached one itself, so adding to it changes the cache.
	 */
	public ArrayList<Long> getVisitedPeaks() {
		if (visitedPeaks == null) {
			visitedPeaks = new ArrayList<Long>();
		}
		return visitedPeaks;
	}

	public void setVisitedPeaks(ArrayList<Long> visitedPeaks) {
		this.visitedPeaks = visitedPeaks;
	}

	/**
	 * Replaces the whole list with the peakID of each check-in, in order; duplicate IDs are kept.
	 */
	public void setVisitedPeaks2(List<CheckInPoint> checkedInPoints) {
		visitedPeaks = new ArrayList<Long>();
		for (CheckInPoint checkInPoint : checkedInPoints) {
			visitedPeaks.add(checkInPoint.peakID);
		}
	}

	public AppTheme getSelectedAppTheme() {
		return selectedAppTheme;
	}

	public void setSelectedAppTheme(AppTheme selectedAppTheme) {
		this.selectedAppTheme = selectedAppTheme;
	}

	//map cache
	public MapFragmentDataCache mapFragmentDataCache = new MapFragmentDataCache();

	private HashMap<String, WeatherAlert> weatherAlerts = new HashMap<>();

	/**
	 * The key joins location and date with a hyphen, e.g. "A" and "B" give "A-B". Returns null
	 * when nothing is stored under that key.
	 */
	public WeatherAlert getWeatherAlerts(String location, String date) {
		return weatherAlerts.get(location+"-"+date);
	}
	public void setWeatherAlerts(WeatherAlert weatherAlert, String location, String date) {
		weatherAlerts.put(location+"-"+date, weatherAlert);
	}
}
