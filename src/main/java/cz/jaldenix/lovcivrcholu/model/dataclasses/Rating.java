/*
 * Represents one user's rating of a place, stored in the Rating table with ID as primary key. It
 * holds text, a numeric score, a visibility flag, a date as long and a sended flag. The short
 * constructor takes the author from the logged user held by the database helper, while the full
 * constructor and Gson take every value from their input. toJsonString and fromJson move the whole
 * object to and from JSON, and the getters and setters wrap the public fields one to one.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;

import org.json.JSONObject;

@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = Rating.TABLENAME)
public class Rating {
    public static final String TABLENAME = "Rating";
    /**
     * Column name of the place reference, kept as a constant so other code can name this column
     * with the same string as the annotation.
     */
    public static final String PLACE_ID = "placeId";
    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;
    @ColumnAnnotation(columnName = "REV", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int rev;
    @ColumnAnnotation(columnName = "LNG", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String lng;
    @ColumnAnnotation(columnName = "userId", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long userId;
    @ColumnAnnotation(columnName = "userName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String userName;
    @ColumnAnnotation(columnName = Rating.PLACE_ID, dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long placeId;
    @ColumnAnnotation(columnName = "text", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String text;
    @ColumnAnnotation(columnName = "rating", dataType = ColumnAnnotation.DataType.DOUBLE, modificators = {})
    public double rating;
    @ColumnAnnotation(columnName = "visible", dataType = ColumnAnnotation.DataType.BOOLEAN, modificators = {})
    public boolean visible;
    @ColumnAnnotation(columnName = "date", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long date;
    @ColumnAnnotation(columnName = "sended", dataType = ColumnAnnotation.DataType.BOOLEAN, modificators = {})
    public boolean sended;

    /**
     * Used by Gson in fromJson; every field starts at 0, null or false.
     */
    public Rating() {
    }

    /**
     * Builds a new, not yet stored rating: id and rev are 0, lng is fixed to cs and sended is
     * false. getLoggedUser is called twice and its result is dereferenced directly, so a logged
     * user must exist before this runs.
     */
    public Rating(long placeId, String text, double rating, boolean visible, long date) {
        this.id = 0;
        this.rev = 0;
        this.lng = "cs";
        this.userId = LovciVrcholu.getDatabaseHelper().getLoggedUser().id;
        this.userName = LovciVrcholu.getDatabaseHelper().getLoggedUser().userName;
        this.placeId = placeId;
        this.text = text;
        this.rating = rating;
        this.visible = visible;
        this.date = date;
        this.sended = false;
    }

    /**
     * sended is not a parameter, so it stays false, the field default.
     */
    public Rating(long id, int rev, String lng, long userId, String userName, long placeId, String text, double rating, boolean visible, long date) {
        this.id = id;
        this.rev = rev;
        this.lng = lng;
        this.userId = userId;
        this.userName = userName;
        this.placeId = placeId;
        this.text = text;
        this.rating = rating;
        this.visible = visible;
        this.date = date;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * Parses the JSONObject's text with Gson. Because the no-argument constructor runs, JSON
     * without sended yields false, and JSON without lng leaves it null.
     */
    public static Rating fromJson(JSONObject obj) {
        return new Gson().fromJson(obj.toString(), Rating.class);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRev() {
        return rev;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(long placeId) {
        this.placeId = placeId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getRating() {
        return rating;
    }

    /**
     * Takes a float that is widened to the double field, so 4.5f is stored as 4.5; getRating
     * returns the double.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
