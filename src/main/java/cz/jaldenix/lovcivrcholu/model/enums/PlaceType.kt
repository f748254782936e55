/*
 * Kinds of places: peaks, lookout towers and navigation points.
 */
package cz.jaldenix.lovcivrcholu.model.enums

enum class PlaceType { PEAK, LOOKOUT_TOWER, NAVIGATION_POINT }
