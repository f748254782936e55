/*
 * Parses GeoJSON-style geometry collections from a JSONObject's text with Gson; each geometry
 * keeps its type string and coordinates nested four list levels deep, ending in numbers.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

public class GeometryCollection {
    public String type;

    public ArrayList<Geometry> geometries;

    public static GeometryCollection fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), GeometryCollection.class);
    }

    public class Geometry {
        public String type;
        public ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> coordinates;
    }
}
