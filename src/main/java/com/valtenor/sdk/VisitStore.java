package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Keeps beacon visits in a local table, one row per visit ID. Each row holds the visit as Gson text
 * plus, in milliseconds, the times that BCBeaconVisit.getStoredVisitsForSelection selects on.
 */
class VisitStore {

    private static SQLiteDatabase database;

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = new SQLiteOpenHelper(ValteNorSDK.getApplicationContext(), "valtenor_visits.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("create table visits (beaconVisitID text primary key, endedAt integer, lastRangedAt integer, lastPostedAt integer, visit text)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return database;
    }

    /**
     * Inserts the visit, or replaces the row with the same visit ID.
     */
    public void save(BCBeaconVisit visit) {
        ContentValues values = new ContentValues();
        values.put("beaconVisitID", visit.getBeaconVisitID());
        values.put("endedAt", toMillis(visit.getEndedAt()));
        values.put("lastRangedAt", toMillis(visit.getLastRangedAt()));
        values.put("visit", GsonHolder.getGson().toJson(visit));
        getDatabase().insertWithOnConflict("visits", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }
}
