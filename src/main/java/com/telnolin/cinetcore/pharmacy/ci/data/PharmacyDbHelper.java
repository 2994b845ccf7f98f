/*
 * Defines the SQLite schema behind the provider: five tables, each with an autoincrement _id and
 * an "id" column that is unique with ON CONFLICT REPLACE. Saving a record whose id already exists
 * therefore swaps out the old row instead of failing. The provider's item URIs and returned URIs
 * use that id column. onCreate runs once, when the database file is first created, and the upgrade
 * and downgrade hooks leave an existing file untouched.
 */
package com.telnolin.cinetcore.pharmacy.ci.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class PharmacyDbHelper extends SQLiteOpenHelper {
    /**
     * Renaming the file starts a fresh, empty database and leaves the old file on disk.
     */
    private static final String DATABASE_NAME = "pharmacy_ci_new.db";
    /**
     * The version stays at 1, so onUpgrade never runs. Raising it would call the empty onUpgrade
     * and leave the tables as they were built.
     */
    private static final int DATABASE_VERSION = 1;

    public PharmacyDbHelper(Context context) {
        // null selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A township is unique by id and also by name. Inserting a township whose name matches a
        // row with a different id deletes that other row.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + ProviderContract.TownshipTable.TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ProviderContract.TownshipTable.Columns.TOWNSHIP_ID + " INTEGER, " +
                        ProviderContract.TownshipTable.Columns.NAME + " TEXT, " +
                        ProviderContract.TownshipTable.Columns.CITY_ID + " INTEGER, " +
                        "UNIQUE (" + ProviderContract.TownshipTable.Columns.TOWNSHIP_ID + ") ON CONFLICT REPLACE, " +
                        "UNIQUE (" + ProviderContract.TownshipTable.Columns.NAME + ") ON CONFLICT REPLACE)"
        );

        // Pharmacies are unique only by id. township holds the text matched by name searches,
        // township_id holds the number used in the guard join, and the provider compares status
        // with 1.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + ProviderContract.PharmacyTable.TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ProviderContract.PharmacyTable.Columns.PHARMACY_ID + " INTEGER, " +
                        ProviderContract.PharmacyTable.Columns.NAME + " TEXT, " +
                        ProviderContract.PharmacyTable.Columns.LATITUDE + " REAL, " +
                        ProviderContract.PharmacyTable.Columns.LONGITUDE + " REAL, " +
                        ProviderContract.PharmacyTable.Columns.ADDRESS + " TEXT, " +
                        ProviderContract.PharmacyTable.Columns.CONTACTS + " TEXT, " +
                        ProviderContract.PharmacyTable.Columns.TOWNSHIP + " TEXT, " +
                        ProviderContract.PharmacyTable.Columns.CITY + " TEXT, " +
                        ProviderContract.PharmacyTable.Columns.COUPONS + " TEXT, " +
                        ProviderContract.PharmacyTable.Columns.TOWNSHIP_ID + " INTEGER, " +
                        ProviderContract.PharmacyTable.Columns.STATUS + " INTEGER, " +
                        "UNIQUE (" + ProviderContract.PharmacyTable.Columns.PHARMACY_ID + ") ON CONFLICT REPLACE)"
        );

        // Like townships, a drug replaces any row that has the same id or the same name.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + ProviderContract.DrugTable.TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ProviderContract.DrugTable.Columns.DRUG_ID + " INTEGER, " +
                        ProviderContract.DrugTable.Columns.NAME + " TEXT, " +
                        ProviderContract.DrugTable.Columns.PRICE + " INTEGER, " +
                        "UNIQUE (" + ProviderContract.DrugTable.Columns.DRUG_ID + ") ON CONFLICT REPLACE, " +
                        "UNIQUE (" + ProviderContract.DrugTable.Columns.NAME + ") ON CONFLICT REPLACE)"
        );

        // Coupons are unique by id only.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + ProviderContract.CouponTable.TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ProviderContract.CouponTable.Columns.COUPON_ID + " INTEGER, " +
                        ProviderContract.CouponTable.Columns.NAME + " TEXT, " +
                        "UNIQUE (" + ProviderContract.CouponTable.Columns.COUPON_ID + ") ON CONFLICT REPLACE)"
        );

        // published_date is stored as TEXT, so any ordering on it compares strings.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + ProviderContract.InfosTable.TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ProviderContract.InfosTable.Columns.ID + " INTEGER, " +
                        ProviderContract.InfosTable.Columns.PUBLISHED_AT + " TEXT, " +
                        ProviderContract.InfosTable.Columns.TITLE + " TEXT, " +
                        ProviderContract.InfosTable.Columns.INTRO + " TEXT, " +
                        ProviderContract.InfosTable.Columns.CONTENT + " TEXT, " +
                        ProviderContract.InfosTable.Columns.URL + " TEXT, " +
                        "UNIQUE (" + ProviderContract.InfosTable.Columns.ID + ") ON CONFLICT REPLACE)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // No schema migration is performed.
    }

    /**
     * The base class throws when the file's version is newer than DATABASE_VERSION; this empty
     * override opens such a file as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // No schema migration is performed.
    }
}
