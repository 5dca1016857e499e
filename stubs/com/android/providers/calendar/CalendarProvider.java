// Stand-in for the device's calendar provider (authority com.android.calendar): the Calendars,
// Events and Instances tables with the columns the app uses, kept in an in-memory SQLite
// database. Instances are derived from Events: one instance an event, within the asked window.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CalendarProvider extends ContentProvider {
    private static final String AUTHORITY = "com.android.calendar";
    private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4, INSTANCES = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory and is lost with the provider, whereas the device's
        // calendar provider keeps its data in a file.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, calendar_color INTEGER, sync_events INTEGER, visible INTEGER,"
                + " ownerAccount TEXT, calendar_access_level INTEGER)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, organizer TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " eventTimezone TEXT, eventStatus INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR:
                return "Calendars";
            case EVENTS:
            case EVENT:
                return "Events";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean namesRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CALENDAR || match == EVENT;
    }

    /** The selection, narrowed to the row that a URI ending in an id names. */
    private static String where(Uri uri, String selection) {
        return namesRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    /** The selection's arguments, then the row id where the URI names a row. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return namesRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(ContentUris.parseId(uri))})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) != INSTANCES) {
            return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        }
        SQLiteQueryBuilder instances = new SQLiteQueryBuilder();
        instances.setTables("Events");
        Map<String, String> columns = new HashMap<>();
        for (String column : new String[]{"_id", "calendar_id", "title", "description", "organizer", "eventLocation",
                "dtstart", "dtend", "eventTimezone", "eventStatus"}) {
            columns.put(column, column);
        }
        columns.put("event_id", "_id AS event_id");
        columns.put("begin", "dtstart AS begin");
        columns.put("end", "dtend AS end");
        instances.setProjectionMap(columns);
        // The window: its end and begin are the last two path segments
        String[] window = {uri.getPathSegments().get(3), uri.getPathSegments().get(2)};
        return instances.query(db, projection, DatabaseUtils.concatenateWhere(selection, "dtstart < ? AND dtend > ?"),
                DatabaseUtils.appendSelectionArgs(selectionArgs, window), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed at once; the device's provider, when called by an app that is not a
        // sync adapter, only marks an event as deleted.
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the device's calendar provider answers with a MIME
        // type for its tables.
        return null;
    }
}
