/*
 * Stand-in for the phone's call log content provider (authority call_log), which Robolectric lacks.
 * Rows (number, name, type, date, duration) live in an in-memory SQLite table; queries honour their
 * projection, selection, sort order and the URI's limit parameter. Like the phone's provider, it
 * enforces strict SQL grammar, so a LIMIT written into the sort order is refused.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;

import java.util.HashMap;
import java.util.Map;

public final class CallLogProvider extends ContentProvider {
    private final Map<String, String> columns = new HashMap<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER)");
        for (String column : new String[] {"_id", "number", "name", "type", "date", "duration"}) {
            columns.put(column, column);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("calls");
        builder.setProjectionMap(columns);
        builder.setStrictGrammar(true);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("calls", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("calls", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
