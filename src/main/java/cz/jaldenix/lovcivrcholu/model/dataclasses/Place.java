/*
 * Describes one place record stored in the PEAK table. The annotations give each persistent field
 * its column name and type. The inherited fields (id, rev, lng, title, subtitle, log, lat, icn)
 * come from BaseObject through the super constructor. Instances are built by one of the two full
 * constructors, or by the no-argument constructor followed by direct field writes. They convert to
 * and from JSON with Gson, which reads and writes fields by reflection, so adding a field here
 * changes the JSON shape at once.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;

import org.json.JSONObject;

@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = Place.TABLENAME)
public class Place extends BaseObject {
    /**
     * Table and column names are public constants, so the annotations below and any other code
     * that names these columns use the same strings.
     */
    public static final String TABLENAME = "PEAK";
    public static final String COUNTRY_ID = "countryID";
    public static final String LOCALITY_ID = "localityID";
    public static final String MOUNTAINS_ID = "mountainsID";

    @ColumnAnnotation(columnName = "note", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String note;
    @ColumnAnnotation(columnName = "height", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int height;
    @ColumnAnnotation(columnName = Place.COUNTRY_ID, dataType = ColumnAnnotation.DataType.LONG)
    public long countryID;
    @ColumnAnnotation(columnName = Place.LOCALITY_ID, dataType = ColumnAnnotation.DataType.LONG)
    public long localityID;
    @ColumnAnnotation(columnName = Place.MOUNTAINS_ID, dataType = ColumnAnnotation.DataType.LONG)
    public long mountainsID;
    @ColumnAnnotation(columnName = "points", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int points;
    @ColumnAnnotation(columnName = "createdBy", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long createdBy;
    @ColumnAnnotation(columnName = "waitingToSend", dataType = ColumnAnnotation.DataType.BOOLEAN, modificators = {})
    public boolean waitingToSend;
    @ColumnAnnotation(columnName = "placeType", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String placeType;
    @ColumnAnnotation(columnName = "versionDate", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long versionDate;
    @ColumnAnnotation(columnName = "wikiURL", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String wikiURL;
    @ColumnAnnotation(columnName = "titleNormalized", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String titleNormalized;
    /**
     * Not annotated, so it has no column. Gson still writes it into toJsonString output because it
     * is neither static nor transient.
     */
    public int tempDistance;

    public Place() {
        super();
    }

    /**
     * The argument order is countryID, mountainsID, localityID, which differs from the field
     * order. A call passing 1, 2, 3 gives countryID 1, mountainsID 2 and localityID 3. points is
     * set to 0, and fields without a parameter keep their defaults (null, 0, false).
     */
    public Place(long id, int rev, String lng, String title, String subtitle, double log, double lat, String icn, int height, String note, long countryID, long mountainsID, long localityID) {
        super(id, rev, lng, title, subtitle, log, lat, icn);
        this.note = note;
        this.height = height;
        this.points = 0;
        this.countryID = countryID;
        this.localityID = localityID;
        this.mountainsID = mountainsID;
    }

    /**
     * Same as the constructor above, but takes an explicit points value instead of setting 0.
     */
    public Place(long id, int rev, String lng, String title, String subtitle, double log, double lat, String icn, int height, String note, long countryID, long mountainsID, long localityID, int points) {
        super(id, rev, lng, title, subtitle, log, lat, icn);
        this.note = note;
        this.height = height;
        this.points = points;
        this.countryID = countryID;
        this.localityID = localityID;
        this.mountainsID = mountainsID;

    }


    @Override
    public String toString() {
        // Labels the text Peak and lists only the inherited fields plus height, points, note and
        // the three IDs. createdBy, waitingToSend, placeType, versionDate, wikiURL,
        // titleNormalized and tempDistance are left out.
        return "Peak{" +
                "id=" + id +
                ", rev=" + rev +
                ", lng='" + lng + '\'' +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", log=" + log +
                ", lat=" + lat +
                ", icn='" + icn + '\'' +
                ", height=" + height +
                ", points=" + points +
                ", note='" + note + '\'' +
                ", countryID=" + countryID +
                ", localityID=" + localityID +
                ", mountainsID=" + mountainsID +
                '}';
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * JSONObject.toString gives JSON text that Gson maps back by field name. Keys without a
     * matching field are ignored, and fields without a key keep what the no-argument constructor
     * left. A null obj fails with a NullPointerException.
     */
    public static Place fromJson(JSONObject obj) {
        return new Gson().fromJson(obj.toString(), Place.class);
    }


}
