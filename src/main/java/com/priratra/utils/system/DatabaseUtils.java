package com.priratra.utils.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUtils {

    // Close The Cursor and database
    public static void closeDatabaseAndCursor(SQLiteDatabase mSqLiteDatabase, Cursor mCursor){
        // Close the cursor
        if (mCursor!=null)
            mCursor.close();

        // Close the database
        if (mSqLiteDatabase.isOpen()) {
            mSqLiteDatabase.setTransactionSuccessful();
            mSqLiteDatabase.endTransaction();
            mSqLiteDatabase.close();
        }
    }

    // Close the database
    public static void closeDatabase(SQLiteDatabase mSqLiteDatabase){
        // Close the database
        if (mSqLiteDatabase.isOpen()) {
            mSqLiteDatabase.setTransactionSuccessful();
            mSqLiteDatabase.endTransaction();
            mSqLiteDatabase.close();
        }
    }
}
