/*
 * Pairs a table name with a long version number under an ID primary key, stored in the
 * TableVersion table. Objects are built empty and filled through setters, or built with all three
 * values. They convert to and from JSON with Gson, and the getters and setters wrap the public
 * fields directly.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;

import org.json.JSONObject;

@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = TableVersion.TABLENAME)
public class TableVersion {

    public static final String TABLENAME = "TableVersion";

    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;
    @ColumnAnnotation(columnName = "tableName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String tableName;
    @ColumnAnnotation(columnName = "version", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long version;

    /**
     * Needed by Gson in fromJson; id and version start at 0 and tableName at null.
     */
    public TableVersion() {
    }

    public TableVersion(long id, String tableName, long version) {
        this.id = id;
        this.tableName = tableName;
        this.version = version;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String name) {
        this.tableName = name;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * JSON keys must match the field names id, tableName and version, not the column names such as
     * ID, because Gson maps by field name.
     */
    public static TableVersion fromJson(JSONObject obj) {
        return new Gson().fromJson(obj.toString(), TableVersion.class);
    }


}
