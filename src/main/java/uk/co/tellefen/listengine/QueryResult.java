/*
 * Keeps a database, a cursor and a query string together and exposes them through getters; the
 * fields are set only by the constructor.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;

public class QueryResult {
    ListDatabase database;
    Cursor cursor;
    String query;
    
    /* Public */
    public QueryResult(ListDatabase database, Cursor cursor, String query) {
        super();
        this.database = database;
        this.cursor = cursor;
        this.query = query;
    }
    /* Getters */

    public ListDatabase getDatabase() {
        return database;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public String getQuery() {
        return query;
    }
}
