/*
 * Models a route as a feature collection whose first feature carries the properties (a summary
 * plus segments of steps) and the geometry. Route points are built lazily from that geometry and
 * cached, unless a list was already supplied through setGeoPoints. The altitude check and the
 * total ascent and descent all walk these cached points, and the two totals are cached once
 * computed.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import cz.jaldenix.lovcivrcholu.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class Direction {
    public class Feature{
        public String type;
        public Properties properties;
        public Geometry geometry;
        public List<Double> bbox;
    }
    public class Step{
        public int type;
        public double distance;
        public double duration;
        public String instruction;
        public String name;
        public List<Integer> way_points;
    }
    public class Properties{
        public Summary summary;
        public List<Segment> segments;
        public List<Integer> way_points;
    }
    public class Geometry{
        public String type;
        public List<Double[]> coordinates;
        public List<SimpleGeoPoint> geoPoints;
    }
    public class Metadata{
        public String attribution;
        public String service;
        public long timestamp;
        public Query query;
        public Engine engine;
    }
    public class Query{
        public List<List<Double>> coordinates;
        public String format;
        public String profile;
    }
    public class Segment{
        public double distance;
        public double duration;
        public List<Step> steps;
    }
    public class Summary{
        public double distance;
        public double duration;
    }
    public class Engine{
        public String version;
        public String build_date;
        public String graph_date;
    }

    /**
     * Only the first feature is read; null comes back when features is null or empty.
     */
    public Properties getProperties(){
        if(features != null && features.size() != 0) {
            return features.get(0).properties;
        }
        return null;
    }
    public Geometry getGeometry(){
        if(features != null && features.size() != 0) {
            return features.get(0).geometry;
        }
        return null;
    }

    public String type;
    public List<Feature> features;
    public List<Double> bbox;
    public Metadata metadata;
    public BaseObject place;

    /**
     * Package-private cache; a non-empty list set here is returned as-is by getRouteGeopoints,
     * bypassing the geometry.
     */
    List<GeoPoint> geoPoints;
    public void setGeoPoints(List<GeoPoint> geoPoints){
        this.geoPoints = geoPoints;
    }
    public List<GeoPoint> getRouteGeopoints() {
        if(geoPoints == null || geoPoints.isEmpty()){
            // Rebuilt whenever null or empty, so if the geometry has neither source the empty list
            // is rebuilt on each call. Raw coordinates win over geoPoints, and those points are
            // made from latitude and longitude only, with no altitude passed.
            this.geoPoints = new ArrayList<>();
            // coordinates are stored as [longitude, latitude]
            if(getGeometry() != null && getGeometry().coordinates != null)
                for (int i = 0; i < getGeometry().coordinates.size(); i++)
                    this.geoPoints.add(new GeoPoint(getGeometry().coordinates.get(i)[1], getGeometry().coordinates.get(i)[0]));
            else if(getGeometry() != null && getGeometry().geoPoints != null)
                for (int i = 0; i < getGeometry().geoPoints.size(); i++)
                    this.geoPoints.add(new GeoPoint(getGeometry().geoPoints.get(i).getLatitude(), getGeometry().geoPoints.get(i).getLongitude(), getGeometry().geoPoints.get(i).getAltitude()));
        }
        return geoPoints;
    }
    /**
     * A point whose altitude is exactly 0 counts as missing; an empty route yields true.
     */
    public boolean hasAltitudeOk(){
        int countAltKO = 0;
        for(GeoPoint geoPoint : getRouteGeopoints()){
            if(geoPoint.getAltitude() == 0)
                countAltKO++;
        }
        Log.v("hasAltitudeOk","countAltKO:"+countAltKO);
        return countAltKO == 0;
    }
    // cached totals, 0 means not computed yet
    double descentTotal = 0.;
    double pitchTotal = 0.;
    public double getTotalPitch(){
        // A route with no climb sums to 0, so it is recomputed on every call; a cached total is
        // not reset by a later setGeoPoints.
        if(pitchTotal != 0.)return pitchTotal;
        // -1 means no previous point, so a real altitude of exactly -1 also skips the next
        // difference. Example: altitudes 100, 120, 110, 130 give 20 + 0 + 20 = 40.
        double altitudePrevious = -1.;
        for(GeoPoint geoPoint : getRouteGeopoints()){
            if(altitudePrevious != -1.){
                double diffDelta = geoPoint.getAltitude() - altitudePrevious;
                pitchTotal += (diffDelta > 0)? diffDelta:0.;
            }
            altitudePrevious = geoPoint.getAltitude();
        }
        return pitchTotal;
    }
    public double getTotalDescent(){
        if(descentTotal != 0.)return descentTotal;
        double altitudePrevious = -1.;
        for(GeoPoint geoPoint : getRouteGeopoints()){
            if(altitudePrevious != -1.){
                // The difference is reversed so drops count as positive; the same altitudes 100,
                // 120, 110, 130 give a descent of 10.
                double diffDelta = altitudePrevious - geoPoint.getAltitude();
                descentTotal += (diffDelta > 0)? diffDelta:0.;
            }
            altitudePrevious = geoPoint.getAltitude();
        }
        return descentTotal;
    }
}
