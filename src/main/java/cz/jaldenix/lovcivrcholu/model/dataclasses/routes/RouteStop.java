/*
 * Row of one route stop: Route.fromJson sets routeID, position gives the order of the stops, and
 * update merges edits from another copy of the same stop.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.routes;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.model.dataclasses.BaseObject;

/**
 * One numbered stop of a route, stored in the table "ROUTE_STOP". id, title, subtitle, lat and log
 * come from BaseObject. The stops of a route are found by routeID and ordered by position.
 */
@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = "ROUTE_STOP")
public class RouteStop extends BaseObject {

    @ColumnAnnotation(columnName = "routeID", dataType = ColumnAnnotation.DataType.LONG)
    public long routeID;
    /**
     * Zero-based index of the stop in the route; the marker shows position + 1.
     */
    @ColumnAnnotation(columnName = "position", dataType = ColumnAnnotation.DataType.INTEGER)
    public int position;
    @ColumnAnnotation(columnName = "createdBy", dataType = ColumnAnnotation.DataType.LONG)
    public long createdBy;

    /**
     * Copies the texts the user can edit, and who edited them, from another copy of this stop.
     */
    public void update(RouteStop other) {
        // position, routeID and the coordinates stay as they are, so an edit of the texts cannot
        // move the stop or change its order.
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.createdBy = other.createdBy;
    }
}
