/*
 * A stored mountains record that adds country and locality ids and a version date to the
 * BaseObject fields. It has two constructors, one taking a LatLng and one taking separate
 * coordinates, plus Gson-based JSON conversion and a readable toString.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.utils.LatLng;

import org.json.JSONObject;

@TableClassAnnotation(tableName = "MOUNTAINS", processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS)
public class Mountains extends BaseObject {

    @ColumnAnnotation(columnName = "COUNTRY_ID", dataType = ColumnAnnotation.DataType.LONG)
    public long countryId;

    /**
     * Private, with no setter and no constructor parameter here, so only reflective filling such
     * as Gson's fromJson gives it a value; otherwise it stays 0.
     */
    @ColumnAnnotation(columnName = "LOCALITY_ID", dataType = ColumnAnnotation.DataType.LONG)
    private long localityId;

    @ColumnAnnotation(columnName = "versionDate", dataType = ColumnAnnotation.DataType.LONG)
    public long versionDate;

    public Mountains() {
    }

    /**
     * Both constructors set only countryId themselves; the point is handed on to BaseObject, as a
     * LatLng here and as two doubles below.
     */
    public Mountains(long id, int rev, String lng, String title, String subtitle, LatLng latLng, String icn, long countryId) {
        super(id, rev, lng, title, subtitle, latLng, icn);
        this.countryId = countryId;
    }

    public Mountains(long id, int rev, String lng, String title, String subtitle, double log, double lat, String icn, long countryId) {
        super(id, rev, lng, title, subtitle, log, lat, icn);
        this.countryId = countryId;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Mountains fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), Mountains.class);
    }

    /**
     * Lists the identity, position and id fields but leaves out versionDate.
     */
    @Override
    public String toString() {
        return "Mountains{" +
                "id=" + id +
                ", rev=" + rev +
                ", lng='" + lng + '\'' +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", log=" + log +
                ", lat=" + lat +
                ", icn='" + icn + '\'' +
                ", countryId=" + countryId +
                ", localityId=" + localityId +
                '}';
    }
}
