/*
 * A stored statistic record that maps to the "Stat" table through the column annotations and
 * converts to and from JSON with Gson. The table keeps the nested JSON data as plain text in
 * jsonDataText. fromJson fills the scalar fields from matching keys and then copies the "jsonData"
 * object into that text column. getJsonData parses the text back into a StatJsonData whenever a
 * caller needs the structured values.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.stats;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation.DataType;
import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation.MODIFICATORS;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation.TABLE_PROCESSING_TYPE;

import org.json.JSONException;
import org.json.JSONObject;

@TableClassAnnotation(tableName = "Stat", processingType = TABLE_PROCESSING_TYPE.ANNOTATONS)
public class Stat {

    @ColumnAnnotation(columnName = "ID", dataType = DataType.LONG, modificators = {MODIFICATORS.PRIMARY_KEY})
    public long id;

    @ColumnAnnotation(columnName = "REV", dataType = DataType.INTEGER, modificators = {})
    public int rev;

    @ColumnAnnotation(columnName = "LNG", dataType = DataType.STRING, modificators = {})
    public String lng;

    @ColumnAnnotation(columnName = "player", dataType = DataType.STRING, modificators = {})
    public String player;

    @ColumnAnnotation(columnName = "points", dataType = DataType.INTEGER, modificators = {})
    public int points;

    @ColumnAnnotation(columnName = "type", dataType = DataType.STRING, modificators = {})
    public String type;

    @ColumnAnnotation(columnName = "position", dataType = DataType.INTEGER, modificators = {})
    public int position;

    @ColumnAnnotation(columnName = "date", dataType = DataType.STRING, modificators = {})
    public String date;

    /**
     * Raw JSON text of the nested data object, filled by fromJson or by a constructor. An empty or
     * null value means there is no nested data.
     */
    @ColumnAnnotation(columnName = "jsonDataText", dataType = DataType.STRING, modificators = {})
    public String jsonDataText;

    /**
     * Shape of the object stored in jsonDataText, which getJsonData produces. It is independent of
     * the outer row's columns.
     */
    public class StatJsonData {

        public String title;
        public String name;
        public long date;
        public long peakID;

        public String toJsonString(){
            return new Gson().toJson(this);
        }
    }

    public Stat() {
    }

    public Stat(long id, int rev, String lng, String player, int points, String type, String date) {
        this.id = id;
        this.rev = rev;
        this.lng = lng;
        this.player = player;
        this.points = points;
        this.type = type;
        this.date = date;
    }

    public Stat(long id, int rev, String lng, String player, int points, String type, String date, String jsonDataText) {
        this.id = id;
        this.rev = rev;
        this.lng = lng;
        this.player = player;
        this.points = points;
        this.type = type;
        this.date = date;
        this.jsonDataText = jsonDataText;
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Stat fromJson(JSONObject json){
        // Gson fills every field whose name matches a key. The "jsonData" key matches no field, so
        // it is handled separately below.
        Stat stat = new Gson().fromJson(json.toString(), Stat.class);
        try {
            // The checks skip a missing key, a JSON null and the literal text "NULL". Any
            // JSONException is only printed, and the stat is returned with jsonDataText left as
            // Gson set it.
            if (json.has("jsonData") && !json.isNull("jsonData") && json.getString("jsonData").compareTo("NULL")!=0) {
                // The nested object is serialized back to a string so it fits the STRING column.
                stat.jsonDataText = json.getJSONObject("jsonData").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stat;
    }

    /**
     * Returns StatJsonData object which contains json data.
     * @return StatJsonData object, or null when there is no json data.
     */
    public StatJsonData getJsonData(){
        // The text is parsed again on every call and nothing is cached. Changes to the returned
        // object do not reach jsonDataText.
        if (jsonDataText!=null && !jsonDataText.isEmpty()) {
            return new Gson().fromJson(this.jsonDataText, StatJsonData.class);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Stat{" +
                "id=" + id +
                ", rev=" + rev +
                ", lng='" + lng + '\'' +
                ", player='" + player + '\'' +
                ", points=" + points +
                ", type='" + type + '\'' +
                ", position=" + position +
                ", date='" + date + '\'' +
                ", jsonData='" + jsonDataText + '\'' +
                '}';
    }
}
