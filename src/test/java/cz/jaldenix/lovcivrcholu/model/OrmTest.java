/*
 * Stores one TableVersion row through the application's DatabaseHelper and reads it back from the
 * map that getAllTableVersionsHashMap builds, checking that both the version and the id columns
 * survive the round trip.
 */
package cz.jaldenix.lovcivrcholu.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.model.dataclasses.TableVersion;

/**
 * The application's DatabaseHelper creates the annotated tables through the project's ORM; a row
 * stored through it is read back with its columns.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmTest {

    @Test
    public void storesAndReadsBackAnAnnotatedRow() {
        DatabaseHelper db = LovciVrcholu.getDatabaseHelper();
        db.insertTableVersion(new TableVersion(4, "place", 17));

        // The map is keyed by table name, so "place" finds the row just inserted.
        HashMap<String, TableVersion> versions = db.getAllTableVersionsHashMap();
        assertEquals(17, versions.get("place").version);
        assertEquals(4, versions.get("place").id);
    }
}
