/*
 * Stores country records in one SQLite table and turns its rows into VehicleInfo objects built
 * from name, code, ISO text and the pp column. getCountryByCode builds a SQL string and passes it
 * to queryCountry, which maps only the first row. saveCountries upserts a whole list through one
 * compiled statement. isEmpty checks whether any row exists, and loadCountries appends every row
 * to a list the caller supplies.
 */
package com.priratra.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.priratra.model.VehicleInfo;
import com.priratra.utils.system.DatabaseUtils;

import java.util.ArrayList;

/**
 * Reads and writes the PRIRATRA_COUNTRY table. Every method opens its own database handle and passes
 * it to DatabaseUtils to close.
 */
public class CountryDao {

    /**
     * One helper per DAO. Every method, including the read-only ones, asks it for a writable
     * database.
     */
    private CountryDbHelper dbHelper;

    public CountryDao(Context context) {
        dbHelper = new CountryDbHelper(context);
    }

    /**
     * Returns null when the query yields no row or when anything inside the try throws, since the
     * catch leaves country unset. The VehicleInfo constructor takes name, code, iso, pp in that
     * order, unlike the table's column order.
     */
    private VehicleInfo queryCountry(String query) {

        VehicleInfo country = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                country = new VehicleInfo(
                        cursor.getString(cursor.getColumnIndex("nam")),
                        cursor.getInt(cursor.getColumnIndex("cc")),
                        cursor.getString(cursor.getColumnIndex("iso")),
                        cursor.getString(cursor.getColumnIndex("pp")));
            }
        } catch (Exception e) {
        } finally {
            // Runs on success, on no row and on a caught exception, so both handles are released
            // on every path through the try.
            DatabaseUtils.closeDatabaseAndCursor(db, cursor);
        }
        return country;

    }

    /**
     * The int is appended directly, so code 91 gives "... WHERE cc = 91". If several rows share a
     * code, only the first returned is used.
     */
    public VehicleInfo getCountryByCode(int code) {
        String query = "SELECT * FROM PRIRATRA_COUNTRY WHERE cc = " + code;
        return queryCountry(query);
    }

    public void saveCountries(ArrayList<VehicleInfo> countries) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // VALUES is positional, so bind indexes 1 to 4 must follow the table's column order
            // cc, nam, iso, pp from CountryDbHelper.
            SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO PRIRATRA_COUNTRY VALUES (?,?,?,?);");
            for (int i = 0; i < countries.size(); i++) {
                VehicleInfo country = countries.get(i);
                // Reset before each row so no value from the previous country carries into this
                // one.
                st.clearBindings();
                st.bindLong(1, country.getCountryCode());
                st.bindString(2, country.getName());
                st.bindString(3, country.getIso());
                // bindString throws on a null argument, so a country with a null name, ISO or flag
                // ends the loop at that row through the catch.
                st.bindString(4, country.getFlag());
                st.execute();
            }
            st.close();
            DatabaseUtils.closeDatabase(db);
        } catch (Exception e) {
        }
    }

    public boolean isEmpty() {

        // Reads only the cc column, and at most one row is ever inspected.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        Cursor cursor = db.query("PRIRATRA_COUNTRY", new String[]{"cc"},
                null, null, null, null, null);
        // A new cursor sits before the first row, so moveToNext lands on row one and is true when
        // the table has at least one row.
        if (cursor.moveToNext()) {
            DatabaseUtils.closeDatabaseAndCursor(db, cursor);
            return false;
        } else {
            DatabaseUtils.closeDatabaseAndCursor(db, cursor);
            return true;
        }

    }

    /**
     * Appends to the list it is given without clearing it, and returns that same list.
     */
    public ArrayList<VehicleInfo> loadCountries(ArrayList<VehicleInfo> countries) {

        String[] columns = new String[]{"cc",
                "nam",
                "iso",
                "pp"};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        Cursor cursor = db.query("PRIRATRA_COUNTRY", columns,
                null, null, null, null, null);
        // moveToFirst is false for an empty table, in which case the list comes back unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                countries.add(
                        new VehicleInfo(cursor.getString(cursor.getColumnIndex("nam")),
                                cursor.getInt(cursor.getColumnIndex("cc")),
                                cursor.getString(cursor.getColumnIndex("iso")),
                                cursor.getString(cursor.getColumnIndex("pp"))));
            } while (cursor.moveToNext());
        }
        DatabaseUtils.closeDatabaseAndCursor(db, cursor);
        return countries;

    }

}
