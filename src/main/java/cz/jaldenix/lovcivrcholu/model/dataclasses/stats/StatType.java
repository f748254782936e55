/*
 * A stat type row for the "StatType" table, described by the same column annotations, with Gson
 * conversion to and from JSON. Each field is both a database column and a JSON key of the same
 * name.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.stats;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation.DataType;
import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation.MODIFICATORS;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation.TABLE_PROCESSING_TYPE;

import org.json.JSONObject;

@TableClassAnnotation(tableName = "StatType", processingType = TABLE_PROCESSING_TYPE.ANNOTATONS)
public class StatType {

    /**
     * Primary key of the table, set through the constructor or by Gson from the "id" key.
     */
    @ColumnAnnotation(columnName = "ID", dataType = DataType.LONG, modificators = {MODIFICATORS.PRIMARY_KEY})
    public long id;

    @ColumnAnnotation(columnName = "REV", dataType = DataType.INTEGER, modificators = {})
    public int rev;

    @ColumnAnnotation(columnName = "LNG", dataType = DataType.STRING, modificators = {})
    public String lng;

    @ColumnAnnotation(columnName = "title", dataType = DataType.STRING, modificators = {})
    public String title;

    @ColumnAnnotation(columnName = "code", dataType = DataType.STRING, modificators = {})
    public String code;

    public StatType() {
    }

    public StatType(long id, int rev, String lng, String title, String code) {
        this.id = id;
        this.rev = rev;
        this.lng = lng;
        this.title = title;
        this.code = code;
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    /**
     * Gson matches JSON keys to field names one to one. Missing keys leave id and rev at 0 and the
     * strings at null.
     */
    public static StatType fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), StatType.class);
    }

}
