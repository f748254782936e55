/*
 * Checks the project's annotation-driven SQLite mapping through the application database and three
 * small annotated classes. Each test first calls LovciVrcholu.getDatabaseHelper so the database is
 * set up before SQLiteDS.getInstance().getTable is used. Objects go in through insert, and fetch
 * returns them as objects selected by a SQL where clause. Hill and Trip cover wrapper-typed
 * columns and a many-to-many list. Odd pairs a DOUBLE column with a float field, and its insert
 * and fetch are expected to throw.
 */
package cz.jaldenix.lovcivrcholu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import cz.jaldenix.bulbsqlite.SQLiteDS;
import cz.jaldenix.bulbsqlite.TableDA;
import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnJoinAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.model.dataclasses.TableVersion;

/**
 * The application's DatabaseHelper creates the annotated tables through the project's ORM; a row
 * stored through it is read back with its columns. The ORM's own rules are checked on small
 * annotated classes.
 */
public class OrmTest extends AppTestBase {

    @Test
    public void storesAndReadsBackAnAnnotatedRow() {
        DatabaseHelper db = LovciVrcholu.getDatabaseHelper();
        // As the asserts show, the arguments are id 4, table name "place" and version 17. The map
        // read back is keyed by the name.
        db.insertTableVersion(new TableVersion(4, "place", 17));

        HashMap<String, TableVersion> versions = db.getAllTableVersionsHashMap();
        assertEquals(17, versions.get("place").version);
        assertEquals(4, versions.get("place").id);
    }

    /** Wrapper-typed columns, and the links of a many-to-many list whose table sorts after the other one. */
    @Test
    public void storesWrapperColumnsAndManyToManyLinks() throws Exception {
        // Called only for its side effect, so that SQLiteDS is ready before getInstance().
        LovciVrcholu.getDatabaseHelper();
        TableDA trips = SQLiteDS.getInstance().getTable(Trip.class);
        Trip trip = new Trip();
        trip.no = 3;
        trip.hills = Arrays.asList(new Hill(7, 1602L), new Hill(9, 2499L));
        // insert returns a list, which holds one entry for this single trip.
        assertEquals(1, trips.insert(trip).size());
        Trip other = new Trip();
        other.no = 7;
        // A second trip is stored with hills left null. Reading it back must give an empty list
        // rather than null, and must not pick up the first trip's links.
        trips.insert(other);

        // fetch takes a where clause over the mapped column names; the second argument is left
        // null. The hills must come back in the order they were stored.
        List<Object> read = trips.fetch("tripNo = 3", null);
        List<Long> heights = new ArrayList<>();
        for (Hill hill : ((Trip) read.get(0)).hills) heights.add(hill.height);
        assertEquals(Arrays.asList(1602L, 2499L), heights);
        assertEquals(0, ((Trip) trips.fetch("tripNo = 7", null).get(0)).hills.size());
    }

    /** A failed insert or fetch is thrown to the caller and leaves no transaction open. */
    @Test
    public void failedInsertAndFetchAreReportedAndCloseTheirTransaction() throws Exception {
        LovciVrcholu.getDatabaseHelper();
        TableDA table = SQLiteDS.getInstance().getTable(Odd.class);
        try {
            // An object of another class is refused with IllegalArgumentException. The
            // inTransaction check after each failure shows that the transaction was closed.
            table.insert(new TableVersion(1, "x", 1));
            fail("an object of another class was stored");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(SQLiteDS.getInstance().getWritableDatabase().inTransaction());
        try {
            // A float field behind a DOUBLE column makes insert throw NullPointerException.
            table.insert(new Odd());
            fail("an unsupported column type was stored");
        } catch (NullPointerException expected) {
        }
        assertFalse(SQLiteDS.getInstance().getWritableDatabase().inTransaction());
        // rawSql writes the row directly, so fetch meets the unsupported column only while reading
        // it back.
        table.rawSql("INSERT INTO Odd (id, ratio) VALUES (1, 0.5)");
        try {
            table.fetch(null, null);
            fail("an unsupported column type was read");
        } catch (NullPointerException expected) {
        }
        assertFalse(SQLiteDS.getInstance().getWritableDatabase().inTransaction());
    }

    @TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = "Hill")
    public static class Hill {
        @ColumnAnnotation(columnName = "hillNo", dataType = ColumnAnnotation.DataType.INTEGER, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
        public Integer no;
        @ColumnAnnotation(columnName = "height", dataType = ColumnAnnotation.DataType.LONG)
        public Long height;

        public Hill() {
        }

        Hill(int no, long height) {
            this.no = no;
            this.height = height;
        }
    }

    @TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = "Trip")
    public static class Trip {
        @ColumnAnnotation(columnName = "tripNo", dataType = ColumnAnnotation.DataType.INTEGER, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
        public int no;
        /**
         * hills has no column of its own; its entries are linked to the trip through the
         * many-to-many join.
         */
        @ColumnJoinAnnotation(joinType = ColumnJoinAnnotation.JOINTYPE.MANY_TO_MANY)
        public List<Hill> hills;
    }

    @TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = "Odd")
    public static class Odd {
        @ColumnAnnotation(columnName = "id", dataType = ColumnAnnotation.DataType.INTEGER, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
        public int id;
        /**
         * A DOUBLE column declared on a float field. The default 0.5f gives insert a value to
         * convert.
         */
        @ColumnAnnotation(columnName = "ratio", dataType = ColumnAnnotation.DataType.DOUBLE)
        public float ratio = 0.5f;
    }
}
