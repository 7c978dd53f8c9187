/*
 * Opens the country database at schema version 1 and creates its four-column country table on
 * first open, logging rather than throwing if the CREATE fails.
 */
package com.priratra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priratra.utils.system.ToastUtils;

class CountryDbHelper extends SQLiteOpenHelper {

    private static final String TAG = CountryDbHelper.class.getSimpleName() + "  ";

    CountryDbHelper(Context context) {
        super(context, "TECHCRUZERS_PRIRATRA_DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            String COUNTRY_INFO_TABLE_CREATE = "CREATE TABLE PRIRATRA_COUNTRY( cc INTEGER,nam TEXT,iso TEXT,pp TEXT)";
            db.execSQL(COUNTRY_INFO_TABLE_CREATE);
        } catch (Exception e) {
            ToastUtils.logDebug(TAG + e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table with all its rows, so countries must be saved again
        // afterwards.
        db.execSQL("DROP TABLE IF EXISTS PRIRATRA_COUNTRY");
        onCreate(db);
    }

}
