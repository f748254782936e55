/*
 * Maps one check-in to a row of the "CheckInPoint" table, tying a user id and a peak id to a date,
 * coordinates and the flags sended and visible. It converts to and from JSON with Gson and reaches
 * the database through one static DBObjectLayer. initDBLayer must run before fetch, fetchOne,
 * insert, update or delete. Until then dbObjectLayer is null, and the exception is caught and
 * printed, so fetch returns an empty list, fetchOne returns null, and writes do nothing.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.model.DBObjectLayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
@TableClassAnnotation(
        processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS,
        tableName = "CheckInPoint")
public class CheckInPoint {

    /**
     * Shared by all check-ins and set only in initDBLayer.
     */
    public static DBObjectLayer dbObjectLayer;

    /**
     * Primary key; update and delete find the row by this value.
     */
    @ColumnAnnotation(
            columnName = "ID",
            dataType = ColumnAnnotation.DataType.LONG,
            modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;

    @ColumnAnnotation(
            columnName = "REV",
            dataType = ColumnAnnotation.DataType.INTEGER,
            modificators = {})
    public int rev;

    /**
     * References a user by id only, with no join annotation, so loading a check-in does not load
     * the user.
     */
    @ColumnAnnotation(
            columnName = "userID",
            dataType = ColumnAnnotation.DataType.LONG,
            modificators = {})
    public long userID;

    /**
     * Peak reference; the constructor that takes a Place fills it from place.id.
     */
    @ColumnAnnotation(
            columnName = "peakID",
            dataType = ColumnAnnotation.DataType.LONG,
            modificators = {})
    public long peakID;

    /**
     * Declared with the library's DATE type but held in a long; how it is stored in the column is
     * decided by the mapping library.
     */
    @ColumnAnnotation(
            columnName = "date",
            dataType = ColumnAnnotation.DataType.DATE,
            modificators = {})
    public long date;

    @ColumnAnnotation(
            columnName = "LOG",
            dataType = ColumnAnnotation.DataType.DOUBLE,
            modificators = {})
    public double log;

    @ColumnAnnotation(
            columnName = "LAT",
            dataType = ColumnAnnotation.DataType.DOUBLE,
            modificators = {})
    public double lat;
    @ColumnAnnotation(
            columnName = "sended",
            dataType = ColumnAnnotation.DataType.BOOLEAN,
            modificators = {})
    public boolean sended;


    @ColumnAnnotation(
            columnName = "visible",
            dataType = ColumnAnnotation.DataType.BOOLEAN,
            modificators = {})
    public boolean visible;

    @ColumnAnnotation(
            columnName = "mountainsID",
            dataType = ColumnAnnotation.DataType.LONG,
            modificators = {})
    public long mountainsID;


    @ColumnAnnotation(
            columnName = "userName",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String userName;



    /**
     * Left empty so a row can be filled field by field; every field starts at its Java default.
     */
    public CheckInPoint() {

    }

    /**
     * user and place must not be null, because their ids are read at once. rev, visible,
     * mountainsID and userName keep their defaults.
     */
    public CheckInPoint(long id, User user, Place place, long date ,double log, double lat, boolean sended)
    {
        this.id = id;
        this.userID = user.getId();
        this.peakID = place.id;
        this.date = date;
        this.log = log;
        this.lat = lat;
        this.sended = sended;
    }

    /**
     * The int ids are widened to long when stored; like the constructor above, this leaves rev,
     * visible, mountainsID and userName at their defaults.
     */
    public CheckInPoint(long id, int userId, int peakId, long date ,double log, double lat, boolean sended)
    {
        this.id = id;
        this.userID = userId;
        this.peakID = peakId;
        this.date = date;
        this.log = log;
        this.lat = lat;
        this.sended = sended;
    }

    /**
     * Gson writes every instance field, including visible, mountainsID and userName, but skips the
     * static dbObjectLayer.
     */
    public String toJsonString()
    {
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    /**
     * The JSON text is parsed again by Gson; missing keys leave fields at their defaults, for
     * example false for sended.
     */
    public static CheckInPoint fromJson(JSONObject jsonObject)
    {
        Gson gson = new Gson();

        return gson.fromJson(jsonObject.toString(), CheckInPoint.class);
    }


    /**
     * visible, mountainsID and userName are not part of this text.
     */
    @Override
    public String toString() {
        return "UserVrcholek{" +
                "id=" + id +
                ", rev=" + rev +
                ", userID=" + userID +
                ", peakID=" + peakID +
                ", date=" + date +
                ", log=" + log +
                ", lat=" + lat +
                ", sended=" + sended +
                '}';
    }

    public static void initDBLayer()
    {
        dbObjectLayer = new DBObjectLayer();
        dbObjectLayer.initDBLayer(CheckInPoint.class);
    }

    /**
     * The cast through the raw List does not check element types. Exceptions are printed and an
     * empty list is returned, so a failed query looks the same as one with no rows.
     */
    public static List<CheckInPoint> fetch(String whereCondition, String orderInstruction)
    {
        try {
            //noinspection unchecked
            return (List<CheckInPoint>) (List) dbObjectLayer.fetchAllInternal(whereCondition, orderInstruction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Returns null after any exception, the same value a caller would get when nothing is found.
     */
    public static CheckInPoint fetchOne(String fetchStatement)
    {
        try {
            return (CheckInPoint) dbObjectLayer.fetchOneInternal(fetchStatement);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A failed insert is only printed and the caller is not told.
     */
    public void insert()
    {
        try {
            dbObjectLayer.insertInternal(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update()
    {
        try {
            // The row is chosen by id, so id must already match the stored row.
            dbObjectLayer.update(this.id, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delete()
    {
        try {
            // Only id matters for the delete.
            dbObjectLayer.delete(this.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
