/*
 * Callback for a navigate request, given either a map POI or a place.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners;

import cz.jaldenix.lovcivrcholu.model.dataclasses.MapPOI;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;

public interface OnDirectionCIWClickListener {
    void onNavigate(MapPOI mapPOI);
    void onNavigate(Place place);
}
