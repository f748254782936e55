/*
 * A stored rating summary for one place: rating, ascent and rating counts, and the first ascent.
 * The first ascent is kept twice, as a CheckInPoint object and as its JSON text in the firstAscent
 * column. fromJson fills the text from the object, and getFirstAscent parses the text into the
 * object when only the text is there, so either form can serve as the source.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

@TableClassAnnotation(tableName = "OverallRating", processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS)
public class OverallRating {

    @ColumnAnnotation(columnName = "placeID", dataType = ColumnAnnotation.DataType.LONG)
    public long placeID;

    @ColumnAnnotation(columnName = "rating", dataType = ColumnAnnotation.DataType.LONG)
    public long rating;

    @ColumnAnnotation(columnName = "numOfUniqueAscent", dataType = ColumnAnnotation.DataType.LONG)
    public long numOfUniqueAscent;

    @ColumnAnnotation(columnName = "numOfRatings", dataType = ColumnAnnotation.DataType.LONG)
    public long numOfRatings;

    @ColumnAnnotation(columnName = "numOfAscent", dataType = ColumnAnnotation.DataType.LONG)
    public long numOfAscent;

    /**
     * The JSON text of firstAscent; this is the form the table stores.
     */
    @ColumnAnnotation(columnName = "firstAscent", dataType = ColumnAnnotation.DataType.STRING)
    public String firstAscentString;

    /**
     * Carries no ColumnAnnotation, so it is filled from JSON input or parsed from
     * firstAscentString on demand.
     */
    public CheckInPoint firstAscent;

    public OverallRating() {
    }

    /**
     * numOfUniqueAscent is not among the parameters, so it stays 0, and firstAscent stays null
     * until getFirstAscent parses the string.
     */
    public OverallRating(long placeID, long rating, long numOfRatings, long numOfAscent, String firstAscent) {
        this.placeID = placeID;
        this.rating = rating;
        this.numOfRatings = numOfRatings;
        this.numOfAscent = numOfAscent;
        this.firstAscentString = firstAscent;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static OverallRating fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        OverallRating ovr = null;
        // Gson fills both the object and the string field when the JSON contains them.
        ovr = gson.fromJson(jsonObject.toString(), OverallRating.class);
        // Rebuilds firstAscentString from the parsed CheckInPoint so the stored column matches the
        // object; when the JSON has no firstAscent, the string from the JSON is kept.
        ovr.packData(ovr);
        return ovr;
    }

    private void packData(OverallRating ovr) {
        if (ovr.firstAscent != null)
            ovr.firstAscentString = ovr.firstAscent.toJsonString();
    }

    /**
     * Parses only when the object is missing and text exists, so a value already set is never
     * overwritten.
     */
    private void parseData(OverallRating ovr) throws JSONException {
        if (ovr.firstAscent == null && ovr.firstAscentString != null)
            ovr.firstAscent = CheckInPoint.fromJson(new JSONObject(ovr.firstAscentString));
    }

    /**
     * Bad JSON text is only printed; firstAscent then stays null and null is returned. A
     * successful parse is cached, so later calls do not parse again.
     */
    public CheckInPoint getFirstAscent() {
        try {
            parseData(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return firstAscent;
    }

    /**
     * Leaves out numOfUniqueAscent and both forms of the first ascent.
     */
    @Override
    public String toString() {
        return "OverallRating{" +
                "placeID=" + placeID +
                ", rating=" + rating +
                ", numOfRatings=" + numOfRatings +
                ", numOfAscent=" + numOfAscent +
                '}';
    }
}
