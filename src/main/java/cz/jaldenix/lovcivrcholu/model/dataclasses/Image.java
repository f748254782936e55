/*
 * A stored photo record that ties an image file to a user and a place, with coordinates, a
 * position, flags and country, locality and district ids. The place and area ids build the image's
 * storage path and its thumbnail path through Tools, and imageFile gives a direct path instead.
 * Records are turned into JSON and back with Gson, which reads and writes the public fields
 * directly.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import android.app.Activity;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;

import org.json.JSONObject;

@TableClassAnnotation(tableName = "IMAGES", processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS)
public class Image {

    /**
     * Primary key of the IMAGES table; the public constructor takes it as an int and widens it to
     * long.
     */
    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;

    @ColumnAnnotation(columnName = "REV", dataType = ColumnAnnotation.DataType.INTEGER)
    public int rev;

    @ColumnAnnotation(columnName = "userId", dataType = ColumnAnnotation.DataType.LONG)
    public long userId;

    @ColumnAnnotation(columnName = "placeId", dataType = ColumnAnnotation.DataType.LONG)
    public long placeId;

    /**
     * The column is declared with the library's DATE type, but the Java value is a plain long.
     */
    @ColumnAnnotation(columnName = "date", dataType = ColumnAnnotation.DataType.DATE)
    public long date;

    @ColumnAnnotation(columnName = "LOG", dataType = ColumnAnnotation.DataType.DOUBLE)
    public double log;

    @ColumnAnnotation(columnName = "LAT", dataType = ColumnAnnotation.DataType.DOUBLE)
    public double lat;

    @ColumnAnnotation(columnName = "fileName", dataType = ColumnAnnotation.DataType.STRING)
    public String fileName;

    @ColumnAnnotation(columnName = "position", dataType = ColumnAnnotation.DataType.INTEGER)
    public int position;

    @ColumnAnnotation(columnName = "validated", dataType = ColumnAnnotation.DataType.BOOLEAN)
    public boolean validated;

    /**
     * Sending flag; the field constructor sets it to false, and a record from fromJson keeps false
     * unless the JSON has the key.
     */
    @ColumnAnnotation(columnName = "sended", dataType = ColumnAnnotation.DataType.BOOLEAN)
    public boolean sended;

    @ColumnAnnotation(columnName = "visible", dataType = ColumnAnnotation.DataType.BOOLEAN)
    public boolean visible;

    @ColumnAnnotation(columnName = "countryId", dataType = ColumnAnnotation.DataType.LONG)
    public long countryId;

    @ColumnAnnotation(columnName = "localityId", dataType = ColumnAnnotation.DataType.LONG)
    public long localityId;

    @ColumnAnnotation(columnName = "districtId", dataType = ColumnAnnotation.DataType.LONG)
    public long districtId;

    @ColumnAnnotation(columnName = "imageFile", dataType = ColumnAnnotation.DataType.BOOLEAN)
    public String imageFile;

    @ColumnAnnotation(columnName = "authorName", dataType = ColumnAnnotation.DataType.STRING)
    public String authorName;

    @ColumnAnnotation(columnName = "updateToken", dataType = ColumnAnnotation.DataType.STRING)
    public String updateToken;

    public Image() {
    }

    /**
     * Sets only the listed fields, so countryId, localityId and districtId stay 0 and the strings
     * other than fileName stay null until assigned, and getPath would build its path from those
     * zeros.
     */
    public Image(int id, int rev, long userId, long placeId, long date, double log, double lat, String fileName, int position, boolean validated) {
        this.id = id;
        this.rev = rev;
        this.userId = userId;
        this.placeId = placeId;
        this.date = date;
        this.log = log;
        this.lat = lat;
        this.fileName = fileName;
        this.position = position;
        this.validated = validated;
        this.sended = false;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    /**
     * Same folder as getPath, but the name is passed through Tools.getThumbFileName first, so the
     * thumbnail sits next to the full image.
     */
    public File getPathThumb(Activity activity) {
        return Tools.getFilePath(activity, countryId, localityId, districtId, placeId, Tools.getThumbFileName(getFileName()));
    }

    /**
     * The path depends on all four ids and fileName, so each must be set before calling it, as in
     * a record read from storage or JSON.
     */
    public File getPath(Activity activity){
        return Tools.getFilePath(activity, countryId, localityId, districtId, placeId, getFileName());
    }

    /**
     * Builds the File straight from the stored string, without the place folders; a null imageFile
     * makes the File constructor throw NullPointerException.
     */
    public File getImageFile(){
        return new File(imageFile);
    }


    /**
     * Gson serializes the runtime class, so on an ImagePlace the extra name fields are written
     * too.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * The JSONObject is turned back into text for Gson; keys missing from it leave the field
     * defaults set by the no-argument constructor.
     */
    public static Image fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), Image.class);
    }
}
