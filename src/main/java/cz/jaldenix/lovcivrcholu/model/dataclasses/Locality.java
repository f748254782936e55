/*
 * A stored locality record that adds a country id and a version date to the shared BaseObject
 * fields, with JSON conversion through Gson.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.utils.LatLng;

import org.json.JSONObject;

@TableClassAnnotation(tableName = "Locality", processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS)
public class Locality extends BaseObject {

    /**
     * The column is declared as INTEGER while the field is a long.
     */
    @ColumnAnnotation(columnName = "COUNTRY_ID", dataType = ColumnAnnotation.DataType.INTEGER)
    public long countryID;

    @ColumnAnnotation(columnName = "versionDate", dataType = ColumnAnnotation.DataType.LONG)
    public long versionDate;

    public Locality(){ }

    /**
     * Copies only the id from the given Country, so country must not be null.
     */
    public Locality(long id, int rev, String lng, String title, String subtitle, LatLng latLng, String icn, Country country) {
        super(id, rev, lng, title, subtitle, latLng, icn);
        this.countryID = country.id;
    }

    public Locality(long id, int rev, String lng, String title, String subtitle, LatLng latLng, String icn, long countryID) {
        super(id, rev, lng, title, subtitle, latLng, icn);
        this.countryID = countryID;
    }

    /**
     * Gson also writes the fields inherited from BaseObject, since it walks the class hierarchy.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Locality fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), Locality.class);
    }
}
