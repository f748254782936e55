/*
 * Mutable holder for map filter state: the height range of the loaded places, the distance and
 * height limits chosen for filtering, the selected mountain ranges and country, and the place
 * lists. Callers read and write the public fields directly; toString prints all of them.
 */
package cz.jaldenix.lovcivrcholu.model;

import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;

import java.util.List;

public class MapFilterData {

	public boolean inited = false;
	public int minPlaceHeight;
	public int maxPlaceHeight;
	public int contentHeight = 0;

	//filtered search data
	public int maxDistance = Integer.MAX_VALUE;
	/**
	 * Together with maxHeight, starts at the widest int range, from 0 to Integer.MAX_VALUE.
	 */
	public int minHeight = 0;
	public int maxHeight = Integer.MAX_VALUE;
	public List<Mountains> pohoris;
	public List<Mountains> selectedPohoriList;
	public Country selectedCountry;

	public List<Place> vrcholky;
	public List<Place> searchedPlaces;

	/**
	 * Lists are printed through their own toString, so large place lists make very long output.
	 */
	@Override
	public String toString() {
		return "MapFilterData{" +
				"inited=" + inited +
				", minPlaceHeight=" + minPlaceHeight +
				", maxPlaceHeight=" + maxPlaceHeight +
				", contentHeight=" + contentHeight +
				", maxDistance=" + maxDistance +
				", minHeight=" + minHeight +
				", maxHeight=" + maxHeight +
				", pohoris=" + pohoris +
				", selectedPohoriList=" + selectedPohoriList +
				", selectedCountry=" + selectedCountry +
				", vrcholky=" + vrcholky +
				", searchedPlaces=" + searchedPlaces +
				'}';
	}
}
