/*
 * Serves the app's SQLite tables to content resolvers: uriMatcher turns each URI into an integer
 * code, and getType, query, insert, update, delete and bulkInsert each switch on that code to pick
 * a table, then call the database that dbHelper opens. Reads of the pharmacy and drug collections
 * can build their own WHERE clause from URI query parameters, and a separate guard URI joins
 * townships to pharmacies. Inserts, and updates or deletes that change at least one row, call
 * notifyChange on the URI they were given. Query registers each cursor for those changes, so its
 * observers reload. onCreate must run first, since every other method uses dbHelper.
 */
package com.telnolin.cinetcore.pharmacy.ci.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher. The codes ending in _ID match a numeric last segment. Only
     * query handles them, and the same goes for TOWNSHIP_GUARD. For these codes insert, update and
     * delete throw UnsupportedOperationException, and bulkInsert hands them to the base class.
     */
    public static final int TOWNSHIP = 200;
    public static final int TOWNSHIP_ID = 201;
    public static final int TOWNSHIP_GUARD = 202;
    public static final int PHARMACY = 300;
    public static final int PHARMACY_ID = 301;
    public static final int DRUG = 400;
    public static final int COUPON = 500;
    public static final int INFO = 600;
    public static final int INFO_ID = 601;
    // Townships joined with their pharmacies
    public static final SQLiteQueryBuilder joinQueryBuilder;

    static {
        // One builder is shared by every query on the guard URI. Query sets it to DISTINCT each
        // time before using it, so identical joined rows come back once.
        joinQueryBuilder = new SQLiteQueryBuilder();
        // Both tables have _id, id and name columns. A projection, sort order or selection used
        // with this join must prefix those columns with the table name, as the guard query does
        // for status and name.
        joinQueryBuilder.setTables("township INNER JOIN pharmacy ON township.id = pharmacy.township_id");
    }

    public static final UriMatcher uriMatcher;

    static {
        // match returns NO_MATCH, which is -1, for any URI not added below. That value lands in
        // the default branch of each switch, which throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.TownshipTable.TABLE_NAME, TOWNSHIP);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.TownshipTable.TABLE_NAME + "/#", TOWNSHIP_ID);
        // The # wildcard matches only digits, so .../township/guard reaches TOWNSHIP_GUARD and not
        // TOWNSHIP_ID.
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.TownshipTable.TABLE_NAME + "/guard", TOWNSHIP_GUARD);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.PharmacyTable.TABLE_NAME, PHARMACY);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.PharmacyTable.TABLE_NAME + "/#", PHARMACY_ID);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.DrugTable.TABLE_NAME, DRUG);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.CouponTable.TABLE_NAME, COUPON);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.InfosTable.TABLE_NAME, INFO);
        uriMatcher.addURI(ProviderContract.CONTENT_AUTHORITY, ProviderContract.InfosTable.TABLE_NAME + "/#", INFO_ID);
    }

    /**
     * Set in onCreate and used by every other method; it stays null until then.
     */
    public PharmacyDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file. SQLiteOpenHelper creates or opens the
        // database on the first getReadableDatabase or getWritableDatabase call, and that is when
        // PharmacyDbHelper.onCreate builds the tables.
        dbHelper = new PharmacyDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the codes listed here return a MIME type; the guard URI and any unknown URI throw.
        // No item type is returned for coupons or drugs, because neither has a matched id URI.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case TOWNSHIP:
                return ProviderContract.TownshipTable.CONTENT_TYPE;
            case TOWNSHIP_ID:
                return ProviderContract.TownshipTable.CONTENT_ITEM_TYPE;
            case PHARMACY:
                return ProviderContract.PharmacyTable.CONTENT_TYPE;
            case PHARMACY_ID:
                return ProviderContract.PharmacyTable.CONTENT_ITEM_TYPE;
            case DRUG:
                return ProviderContract.DrugTable.CONTENT_TYPE;
            case COUPON:
                return ProviderContract.CouponTable.CONTENT_TYPE;
            case INFO:
                return ProviderContract.InfosTable.CONTENT_TYPE;
            case INFO_ID:
                return ProviderContract.InfosTable.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every case either sets cursor or throws. args gathers the bound values for the cases
        // that build their own selection, and its order must follow the ? marks in selectedColumn.
        Cursor cursor;
        String selectedColumn;
        List<String> args = new ArrayList<>();
        switch (uriMatcher.match(uri)) {
            case TOWNSHIP:
                // Plain collection reads pass the caller's selection, arguments and sort order to
                // SQLite unchanged; a null selection returns all rows.
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.TownshipTable.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case TOWNSHIP_ID:
                // Item URIs filter on the "id" column, not _id. For .../township/7, parseId gives
                // 7 and the clause becomes id = '7'. The caller's selection and sortOrder are
                // ignored here.
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.TownshipTable.TABLE_NAME,
                        projection,
                        "id = ?",
                        new String[]{
                                Long.toString(
                                        ContentUris.parseId(uri))
                        },
                        null,
                        null,
                        null);
                break;
            // The branches below are tried in order, and the first whose parameters are present
            // wins. In the first two branches a parameter that is present but empty still counts
            // as present. Unless the last branch runs, the caller's selection and selectionArgs
            // are dropped.
            case PHARMACY:
                // Coupon search needs coupons, township and oncall all present. For
                // ?coupons=abc&township=north&oncall=1 the clause becomes coupons LIKE ? AND
                // township = ? COLLATE NOCASE AND status = ?, with args %abc%, north, 1.
                if ((uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.COUPONS) != null) &&
                        (uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP) != null) &&
                        (uri.getQueryParameter("oncall") != null)) {
                    final String selectedCoupon = uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.COUPONS);
                    final String selectedTownship = uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP);
                    final String isOnCall = uri.getQueryParameter("oncall");

                    // An empty string drops that filter. With no coupon text the branch keeps
                    // pharmacies that have any coupon text at all, and with no township it
                    // searches every township.
                    if (!selectedCoupon.isEmpty() && !selectedTownship.isEmpty()) {
                        selectedColumn = ProviderContract.PharmacyTable.Columns.COUPONS + " LIKE ? AND " +
                                ProviderContract.PharmacyTable.Columns.TOWNSHIP + " = ? COLLATE NOCASE";
                        args.add("%" + selectedCoupon + "%");
                        args.add(selectedTownship);
                        // In every sub-case the status value is added last, so it matches the
                        // status placeholder appended after the if chain.
                        if (isOnCall.equals("1")) {
                            args.add("1");
                        }
                    } else if (!selectedCoupon.isEmpty()) {
                        selectedColumn = ProviderContract.PharmacyTable.Columns.COUPONS + " LIKE ?";
                        args.add("%" + selectedCoupon + "%");
                        if (isOnCall.equals("1")) {
                            args.add("1");
                        }
                    } else if (!selectedTownship.isEmpty()) {
                        // A township is given but no coupon text, so the branch keeps rows whose
                        // coupons text is neither empty nor NULL.
                        selectedColumn = ProviderContract.PharmacyTable.Columns.COUPONS + " != ? " +
                                "AND " + ProviderContract.PharmacyTable.Columns.COUPONS + " IS NOT NULL " +
                                "AND " + ProviderContract.PharmacyTable.Columns.TOWNSHIP + " = ? COLLATE NOCASE";
                        args.add("");
                        args.add(selectedTownship);
                        if (isOnCall.equals("1")) {
                            args.add("1");
                        }
                    } else {
                        // Both parameters are empty, so the branch keeps every pharmacy with
                        // coupon text, in any township.
                        selectedColumn = ProviderContract.PharmacyTable.Columns.COUPONS + " != ? " +
                                "AND " + ProviderContract.PharmacyTable.Columns.COUPONS + " IS NOT NULL";
                        args.add("");
                        if (isOnCall.equals("1")) {
                            args.add("1");
                        }
                    }
                    // An oncall value other than 1, such as 0 or an empty string, leaves status
                    // unfiltered. The bound 1 is text, but status has INTEGER affinity, so SQLite
                    // converts it before comparing.
                    if (isOnCall.equals("1")) {
                        selectedColumn += " AND " + ProviderContract.PharmacyTable.Columns.STATUS + " = ?";
                    }
                } else if ((uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP) != null) &&
                        (uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.NAME) != null) &&
                        (uri.getQueryParameter("oncall") != null)) {
                    // Name search within a township. The township filter always applies, even when
                    // empty, so ?township=&name=x&oncall=0 matches only rows whose township is the
                    // empty string.
                    final String selectedTownship = uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP);
                    final String selectedName = uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.NAME);
                    final String isOnCall = uri.getQueryParameter("oncall");
                    args.add(selectedTownship);
                    // COLLATE NOCASE makes the match ignore ASCII letter case, so North equals
                    // north; letters outside ASCII still compare exactly.
                    selectedColumn = ProviderContract.PharmacyTable.Columns.TOWNSHIP + " = ? COLLATE NOCASE";
                    if (!selectedName.isEmpty()) {
                        // LIKE with % on both sides finds the text anywhere in the name and
                        // ignores ASCII case. A % or _ inside the parameter also acts as a
                        // wildcard.
                        selectedColumn += " AND " + ProviderContract.PharmacyTable.Columns.NAME + " LIKE ?";
                        args.add("%" + selectedName + "%");
                    }
                    if (!isOnCall.isEmpty() && isOnCall.equals("1")) {
                        selectedColumn += " AND " + ProviderContract.PharmacyTable.Columns.STATUS + " = ?";
                        args.add("1");
                    }
                } else if ((uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP) != null) &&
                        (!uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP).isEmpty())) {
                    // Reached when a non-empty township is given without the full parameter sets
                    // above. Its value is compared with the township_id column, not the township
                    // text, and status is fixed to 1.
                    args.add(uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.TOWNSHIP));
                    args.add("1");
                    selectedColumn = ProviderContract.PharmacyTable.Columns.TOWNSHIP_ID + " = ? AND " +
                            ProviderContract.PharmacyTable.Columns.STATUS + " = ?";
                } else if ((uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.NAME) != null) &&
                        (!uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.NAME).isEmpty()) &&
                        (uri.getQueryParameter("oncall") != null)) {
                    final String selectedName = uri.getQueryParameter(ProviderContract.PharmacyTable.Columns.NAME);
                    final String isOnCall = uri.getQueryParameter("oncall");
                    // Reached only when township is absent, since any township sent together with
                    // name and oncall goes to the second branch.
                    args.add("%" + selectedName + "%");
                    // Rows whose lat or lng is 0 are left out. Rows where either is NULL are left
                    // out too, because NULL != 0 is not true in SQL.
                    selectedColumn = ProviderContract.PharmacyTable.Columns.NAME + " LIKE ? AND " +
                            ProviderContract.PharmacyTable.Columns.LATITUDE + " != 0 AND " +
                            ProviderContract.PharmacyTable.Columns.LONGITUDE + " != 0";
                    if (isOnCall.equals("1")) {
                        selectedColumn += " AND " + ProviderContract.PharmacyTable.Columns.STATUS + " = ?";
                        args.add("1");
                    }
                } else {
                    // No recognised parameter set was found, so the caller's selection and
                    // arguments are used, copied into args so that one query call serves every
                    // branch.
                    selectedColumn = selection;
                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }
                }
                // toArray(new String[0]) yields an empty array when no arguments were added, and
                // SQLite accepts that when the selection has no ? marks.
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.PharmacyTable.TABLE_NAME,
                        projection,
                        selectedColumn,
                        args.toArray(new String[0]),
                        null,
                        null,
                        sortOrder);
                break;
            case PHARMACY_ID:
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.PharmacyTable.TABLE_NAME,
                        projection,
                        "id = ?",
                        new String[]{
                                Long.toString(
                                        ContentUris.parseId(uri))
                        },
                        null,
                        null,
                        null);
                break;
            case DRUG:
                // A non-empty name parameter replaces the caller's selection with a substring
                // match; for ?name=para the clause is name LIKE '%para%'. An absent or empty name
                // falls back to the caller's selection.
                if ((uri.getQueryParameter(ProviderContract.DrugTable.Columns.NAME) != null) &&
                        !(uri.getQueryParameter(ProviderContract.DrugTable.Columns.NAME).isEmpty())) {
                    final String selectedDrug = uri.getQueryParameter(ProviderContract.DrugTable.Columns.NAME);
                    args.add("%" + selectedDrug + "%");
                    selectedColumn = ProviderContract.DrugTable.Columns.NAME + " LIKE ?";
                } else {
                    selectedColumn = selection;
                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }
                }
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.DrugTable.TABLE_NAME,
                        projection,
                        selectedColumn,
                        args.toArray(new String[0]),
                        null,
                        null,
                        sortOrder);
                break;
            case TOWNSHIP_GUARD:
                // Guard list: townships joined to their pharmacies with status 1, optionally
                // narrowed by a fragment of the township name taken from the name parameter.
                final String keyword = uri.getQueryParameter(ProviderContract.TownshipTable.Columns.NAME);
                selectedColumn = ProviderContract.PharmacyTable.TABLE_NAME + "." + ProviderContract.PharmacyTable.Columns.STATUS + " = ?";

                if (keyword != null && !keyword.isEmpty()) {
                    selectedColumn += " AND " +
                            ProviderContract.TownshipTable.TABLE_NAME + "." + ProviderContract.TownshipTable.Columns.NAME + " LIKE ?";
                    // status is bound first and the name pattern second, which is the order of the
                    // ? marks in selectedColumn.
                    args.add("1");
                    args.add("%" + keyword + "%");
                } else {
                    args.add("1");
                }
                // Setting distinct on every call keeps the shared builder in the needed state,
                // whatever was set on it before.
                joinQueryBuilder.setDistinct(true);
                // The builder uses the join as the FROM clause, so projection columns and
                // sortOrder refer to the joined rows.
                cursor = joinQueryBuilder.query(dbHelper.getReadableDatabase(),
                        projection,
                        selectedColumn,
                        args.toArray(new String[0]),
                        null,
                        null,
                        sortOrder);
                break;
            case INFO:
                // The info and coupon collections pass the caller's arguments through unchanged,
                // like the township collection.
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.InfosTable.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case INFO_ID:
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.InfosTable.TABLE_NAME,
                        projection,
                        "id = ?",
                        new String[]{
                                Long.toString(
                                        ContentUris.parseId(uri))
                        },
                        null,
                        null,
                        null);
                break;
            case COUPON:
                cursor = dbHelper.getReadableDatabase().query(ProviderContract.CouponTable.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The cursor watches this URI, so observers reload after insert, update, delete or
        // bulkInsert call notifyChange. The guard join reads two tables, so it watches them all.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uriMatcher.match(uri) == TOWNSHIP_GUARD ? ProviderContract.CONTENT_URI : uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Only collection URIs can insert. Each table sets its own returned URI below and throws
        // on failure.
        final int match = uriMatcher.match(uri);
        Uri returnUri;
        long recordId;
        switch (match) {
            case TOWNSHIP:
                // Because the schema uses ON CONFLICT REPLACE, a row with an existing id or name
                // replaces the old row instead of failing.
                recordId = dbHelper.getWritableDatabase().insert(ProviderContract.TownshipTable.TABLE_NAME,
                        null,
                        values);
                // insert returns -1 on failure, which is raised here as SQLException. The returned
                // URI names the row by its "id" column, as the id URIs are queried.
                if (recordId > 0) {
                    // values must contain id. Without it, getAsLong returns null, and unboxing
                    // that for withAppendedId throws NullPointerException after the row is already
                    // written.
                    returnUri = ContentUris.withAppendedId(ProviderContract.TownshipTable.CONTENT_URI, values.getAsLong(ProviderContract.TownshipTable.Columns.TOWNSHIP_ID));
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case PHARMACY:
                // As with townships, the returned URI uses the pharmacy id taken from values, so
                // values must contain it.
                recordId = dbHelper.getWritableDatabase().insert(ProviderContract.PharmacyTable.TABLE_NAME,
                        null,
                        values);
                if (recordId > 0) {
                    // This builds the same URI shape as withAppendedId on the pharmacy collection
                    // URI, with the pharmacy's "id".
                    returnUri = ProviderContract.PharmacyTable.buildUri(values.getAsLong(ProviderContract.PharmacyTable.Columns.PHARMACY_ID));
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case DRUG:
                // Drug and coupon inserts name the new row by SQLite's row id, the _id column,
                // because neither table has an item URI that is queried by id.
                recordId = dbHelper.getWritableDatabase().insert(ProviderContract.DrugTable.TABLE_NAME,
                        null,
                        values);
                if (recordId > 0) {
                    returnUri = ContentUris.withAppendedId(ProviderContract.DrugTable.CONTENT_URI, recordId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case COUPON:
                recordId = dbHelper.getWritableDatabase().insert(ProviderContract.CouponTable.TABLE_NAME,
                        null,
                        values);
                if (recordId > 0) {
                    returnUri = ContentUris.withAppendedId(ProviderContract.CouponTable.CONTENT_URI, recordId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case INFO:
                recordId = dbHelper.getWritableDatabase().insert(ProviderContract.InfosTable.TABLE_NAME,
                        null,
                        values);
                if (recordId > 0) {
                    // As with townships and pharmacies, values must contain id.
                    returnUri = ContentUris.withAppendedId(ProviderContract.InfosTable.CONTENT_URI, values.getAsLong(ProviderContract.InfosTable.Columns.ID));
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (getContext() != null) {
            // Observers of the collection URI are told after each successful insert; a failure
            // throws before this point.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return returnUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only collection URIs can be updated. To change a single row, the caller passes a
        // selection such as id = ?, because item URIs throw.
        final int match = uriMatcher.match(uri);
        int count;
        switch (match) {
            case TOWNSHIP:
                count = dbHelper.getWritableDatabase().update(ProviderContract.TownshipTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case PHARMACY:
                count = dbHelper.getWritableDatabase().update(ProviderContract.PharmacyTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case DRUG:
                count = dbHelper.getWritableDatabase().update(ProviderContract.DrugTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case COUPON:
                count = dbHelper.getWritableDatabase().update(ProviderContract.CouponTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case INFO:
                count = dbHelper.getWritableDatabase().update(ProviderContract.InfosTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // When no rows changed there is no notification, so observers do not reload for nothing.
        if (getContext() != null && count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Only collection URIs are accepted. A null selection deletes every row in the table, and
        // count is the number of rows removed.
        final int match = uriMatcher.match(uri);
        int count;
        switch (match) {
            case TOWNSHIP:
                count = dbHelper.getWritableDatabase().delete(ProviderContract.TownshipTable.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            case PHARMACY:
                count = dbHelper.getWritableDatabase().delete(ProviderContract.PharmacyTable.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            case DRUG:
                count = dbHelper.getWritableDatabase().delete(ProviderContract.DrugTable.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            case COUPON:
                count = dbHelper.getWritableDatabase().delete(ProviderContract.CouponTable.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            case INFO:
                count = dbHelper.getWritableDatabase().delete(ProviderContract.InfosTable.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (getContext() != null && count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] values) {
        // The writable database is opened before the URI is matched, so even an unsupported URI
        // opens it.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int cnt = 0;
        switch (match) {
            case TOWNSHIP:
                // Each call uses one transaction. An exception that escapes the loop skips
                // setTransactionSuccessful, so endTransaction rolls every row back.
                db.beginTransaction();
                try {
                    for (ContentValues contentValues : values) {
                        // db.insert reports a failed row as -1 instead of throwing, so that row is
                        // skipped and the others still commit. A row that replaces an existing one
                        // through ON CONFLICT REPLACE counts as inserted.
                        long _id = db.insert(ProviderContract.TownshipTable.TABLE_NAME,
                                null,
                                contentValues);
                        if (_id != -1) {
                            cnt++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // The change is announced even when cnt is 0.
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                // cnt counts only successful rows, so it can be less than values.length.
                return cnt;
            // The pharmacy, drug, coupon and info cases follow the same steps against their own
            // tables.
            case PHARMACY:
                db.beginTransaction();
                try {
                    for (ContentValues contentValues : values) {
                        long _id = db.insert(ProviderContract.PharmacyTable.TABLE_NAME,
                                null,
                                contentValues);
                        if (_id != -1) {
                            cnt++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
            case DRUG:
                db.beginTransaction();
                try {
                    for (ContentValues contentValues : values) {
                        long _id = db.insert(ProviderContract.DrugTable.TABLE_NAME,
                                null,
                                contentValues);
                        if (_id != -1) {
                            cnt++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
            case COUPON:
                db.beginTransaction();
                try {
                    for (ContentValues contentValues : values) {
                        long _id = db.insert(ProviderContract.CouponTable.TABLE_NAME,
                                null,
                                contentValues);
                        if (_id != -1) {
                            cnt++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
            case INFO:
                db.beginTransaction();
                try {
                    for (ContentValues contentValues : values) {
                        long _id = db.insert(ProviderContract.InfosTable.TABLE_NAME,
                                null,
                                contentValues);
                        if (_id != -1) {
                            cnt++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
        }

        // Item, guard and unknown URIs reach the base class, which calls insert for each value.
        // insert throws for these codes, so the call fails on the first value; an empty values
        // array returns 0 instead.
        return super.bulkInsert(uri, values);
    }
}
