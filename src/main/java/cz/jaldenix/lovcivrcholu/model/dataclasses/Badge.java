/*
 * Maps one badge to a row of the "Badge" table through its column annotations, converts it to and
 * from JSON with Gson, and sends reads and writes through one static DBObjectLayer shared by all
 * badges. initDBLayer must run first, because every database method uses dbObjectLayer. Before
 * that call the field is null, and the NullPointerException is caught and printed. So fetch and
 * getAllBadges return an empty list, fetchOne returns null, and insert, update and delete do
 * nothing. The getters and setters only read and write the public fields, which the mapping
 * library and Gson also use directly.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import android.app.Activity;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.model.DBObjectLayer;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
@TableClassAnnotation(
        processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS,
        tableName = "Badge")
public class Badge {

    /**
     * Shared by every Badge instance and assigned only in initDBLayer, so it stays null until that
     * method has run once.
     */
    public static DBObjectLayer dbObjectLayer;

    /**
     * Primary key column; update and delete use this value to find the row they change.
     */
    @ColumnAnnotation(
            columnName = "ID",
            dataType =  ColumnAnnotation.DataType.LONG,
            modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;
    @ColumnAnnotation(
            columnName = "title",
            dataType =  ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String title;
    @ColumnAnnotation(
            columnName = "categoryName",
            dataType =  ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String categoryName;
    @ColumnAnnotation(
            columnName = "badgeID",
            dataType =  ColumnAnnotation.DataType.LONG,
            modificators = {})
    public long badgeID;
    @ColumnAnnotation(
            columnName = "progress",
            dataType =  ColumnAnnotation.DataType.DOUBLE,
            modificators = {})
    public double progress;
    @ColumnAnnotation(
            columnName = "position",
            dataType =  ColumnAnnotation.DataType.INTEGER,
            modificators = {})
    public int position;
    @ColumnAnnotation(
            columnName = "color",
            dataType =  ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String color;
    @ColumnAnnotation(
            columnName = "icon",
            dataType =  ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String icon;

    /**
     * Gson serializes the instance fields by reflection and skips static fields by default, so
     * dbObjectLayer never appears in the JSON.
     */
    public String toJsonString()
    {
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    /**
     * The org.json object is turned into text and parsed again by Gson; any field whose key is
     * missing keeps its Java default, such as 0 for numbers or null for strings.
     */
    public static Badge fromJson(JSONObject jsonObject)
    {
        Gson gson = new Gson();

        return gson.fromJson(jsonObject.toString(), Badge.class);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public long getBadgeID() {
        return badgeID;
    }

    public void setBadgeID(long badgeID) {
        this.badgeID = badgeID;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The path is built by Tools.getBadgePath, which receives the activity, the user and this
     * badge; this method adds no logic of its own.
     */
    public File getCertificatePath(Activity activity, User user)
    {
        return Tools.getBadgePath(activity, user, this);
    }


    @Override
    public String toString() {
        return "Badge{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", badgeID=" + badgeID +
                ", progress=" + progress +
                ", position=" + position +
                ", color='" + color + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }

    /**
     * Creating a new layer replaces any earlier one; binding it to Badge.class is what lets the
     * later fetch calls be cast to Badge.
     */
    public static void initDBLayer()
    {
        dbObjectLayer = new DBObjectLayer();
        dbObjectLayer.initDBLayer(Badge.class);
    }

    /**
     * The cast goes through the raw List type, so elements are not checked when the list is
     * returned. Any exception is printed and an empty list comes back, so a caller cannot tell a
     * failed query from one with no rows.
     */
    public static List<Badge> fetch(String whereCondition, String orderInstruction)
    {
        try {
            //noinspection unchecked
            return (List<Badge>) (List) dbObjectLayer.fetchAllInternal(whereCondition, orderInstruction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static Badge fetchOne(String fetchStatement)
    {
        try {
            // The statement is passed on unchanged; the result is cast to Badge, so the layer must
            // have been set up with Badge.class.
            return (Badge) dbObjectLayer.fetchOneInternal(fetchStatement);
        } catch (Exception e) {
            // Errors are printed and the method returns null, the same value a caller would get
            // when nothing is found.
            e.printStackTrace();
        }

        return null;
    }

    public void insert()
    {
        try {
            // A failed insert is only printed, so the caller gets no sign that the row was not
            // written.
            dbObjectLayer.insertInternal(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update()
    {
        try {
            // The row is chosen by id, so changing id before calling this makes the update target
            // a different row.
            dbObjectLayer.update(this.id, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delete()
    {
        try {
            // Only id is used to find the row; the other field values do not matter here.
            dbObjectLayer.delete(this.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static List<Badge> getAllBadges()
     {
         // A null where condition fetches every row. Rows are sorted by categoryName, using the
         // default ascending order, and then by id ascending, so badges 3 and 1 in the same
         // category come back as 1, 3.
         return Badge.fetch(null, "categoryName, id asc");
     }
}
