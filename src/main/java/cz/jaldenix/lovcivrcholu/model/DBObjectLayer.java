/*
 * Wraps the table accessor that the shared SQLite data source maps to one class, and forwards
 * inserts, fetches, updates, deletes and counts to it. initDBLayer must run before any other
 * method, because they all use the accessor it sets. Write methods catch every exception and only
 * print its stack trace, so their callers see no failure, while the fetch and count methods pass
 * exceptions on to the caller.
 */
package cz.jaldenix.lovcivrcholu.model;

import cz.jaldenix.bulbsqlite.SQLiteDS;
import cz.jaldenix.bulbsqlite.TableDA;

import java.util.List;

public class DBObjectLayer {

    /**
     * Null until initDBLayer runs; each later call replaces it.
     */
    private TableDA tableDA;

    /**
     * Binds this layer to the table mapped for the given class; calling it again rebinds the layer
     * to another table.
     */
    public void initDBLayer(Class clazz) {
        SQLiteDS sqLiteDS = SQLiteDS.getInstance();
        tableDA = sqLiteDS.getTable(clazz);
    }

    public  void insertAll(List<?> entities) {
        try {
            tableDA.insertAll(entities);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Object> fetchAllInternal(String where, String orderBy) throws Exception {
        return tableDA.fetch(where, orderBy);
    }

    public Object fetchOneInternal(String where) throws Exception {
        return tableDA.fetchOne(where);
    }

    public void insertInternal(Object entity) {
        try {
            tableDA.insert(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the row by its id column, with the number written into the where text in quotes,
     * e.g. id 7 gives id='7'.
     */
    public void update(long id, Object entity) {
        try {
            tableDA.update("id='"+id+"'", entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncating removes every row of the bound table, not just rows matching a condition.
     */
    public void deleteAll() {
        try {
            tableDA.truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delete(long id) {
        try {
            tableDA.delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The where text goes to the accessor as it stands, unlike the long overload, which passes
     * only an id.
     */
    public void delete(String where) {
        try {
            tableDA.delete(where);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long count(String where) throws Exception {
        return tableDA.getRowCount(where);
    }

}
