/*
 * Maps a country to the "Country" table, reusing the BaseObject columns and adding versionDate. It
 * declares a one-to-many link to Locality rows through COUNTRY_ID. The object converts to and from
 * JSON with Gson, which also handles the inherited fields.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnJoinAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.utils.LatLng;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
@TableClassAnnotation(
        processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS,
        tableName = "Country")
public class Country extends BaseObject{


    /**
     * A join declared by annotation instead of a column: Locality rows whose COUNTRY_ID matches
     * this country make up the list.
     */
    @ColumnJoinAnnotation(
            joinColumn = "COUNTRY_ID",
            joinType =  ColumnJoinAnnotation.JOINTYPE.ONE_TO_MANY,
            joinTable = "Locality")
    public List<Locality> localities;

    /**
     * Starts at 0 for new objects; when Gson parses JSON without this key, the field keeps the
     * value the no-argument constructor gave it.
     */
    @ColumnAnnotation(
            columnName = "versionDate",
            dataType =  ColumnAnnotation.DataType.LONG,
            modificators = {})
    public long versionDate = 0;



    public Country(){}

    /**
     * Only passes the values on to BaseObject; localities stays null and versionDate stays 0.
     */
    public Country(long id, int rev, String lng, String title, String subtitle, LatLng location, String icn)
    {
        super(id, rev, lng, title, subtitle, location, icn);
    }

    /**
     * Gson writes the inherited fields, localities, and also the private location and geoPoint
     * caches once they have been built, because Gson includes private fields that are not
     * transient.
     */
    public String toJsonString()
    {
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    /**
     * Gson creates the object with the no-argument constructor, so missing keys keep their
     * defaults, such as versionDate at 0.
     */
    public static Country fromJson(JSONObject jsonObject)
    {
        Gson gson = new Gson();

        return gson.fromJson(jsonObject.toString(), Country.class);
    }


    /**
     * versionDate is not included in this text, but localities is printed with each element's own
     * toString.
     */
    @Override
    public String toString() {
        return "Country{" +
                "id=" + id +
                ", rev=" + rev +
                ", lng='" + lng + '\'' +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", log=" + log +
                ", lat=" + lat +
                ", icn='" + icn + '\'' +
                ", localities=" + localities +
                '}';
    }

}
