package com.telnolin.cinetcore.pharmacy.ci.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names shared by the provider and the database helper. For example, the pharmacy CONTENT_TYPE is
 * "vnd.android.cursor.dir/com.telnolin.cinetcore.pharmacy.ci/pharmacy". CONTENT_AUTHORITY must equal
 * the authority the provider is registered under.
 */
public final class ProviderContract {
    // The name for our ContentProvider, and the authority for it.
    public static final String CONTENT_AUTHORITY = "com.telnolin.cinetcore.pharmacy.ci";

    // The content URI for the top-level pharmacy authority
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds constants only, so it is never instantiated.
     */
    private ProviderContract() {
    }

    // Inner class that defines the table contents
    public static final class PharmacyTable implements BaseColumns {
        // PharmacyTable name
        public static final String TABLE_NAME = "pharmacy";

        // PharmacyTable Uri
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        // The MIME type for all Pharmacies
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        // The MIME type for a Pharmacy
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        /**
         * "id" holds the server's id, separate from BaseColumns _ID ("_id"), which is the SQLite
         * row key. TOWNSHIP, COUPONS and NAME also serve as query parameter keys on the pharmacy
         * URI, so renaming them changes what callers must send.
         */
        public static final class Columns {
            public static final String PHARMACY_ID = "id";
            public static final String NAME = "name";
            /**
             * Stored as REAL. The name search treats 0 in either coordinate as no position.
             */
            public static final String LATITUDE = "lat";
            public static final String LONGITUDE = "lng";
            public static final String ADDRESS = "address";
            public static final String CONTACTS = "contacts";
            /**
             * Stored as INTEGER. The provider's on-call filters keep only rows whose value is 1.
             */
            public static final String STATUS = "status";
            /**
             * TOWNSHIP holds the township name as text. TOWNSHIP_ID is meant to equal a township's
             * "id" and is the join key.
             */
            public static final String TOWNSHIP = "township";
            public static final String CITY = "city";
            public static final String COUPONS = "coupons";
            public static final String TOWNSHIP_ID = "township_id";

            private Columns() {
            }
        }

        public static Uri buildUri(long pharmacyId) {
            return ContentUris.withAppendedId(CONTENT_URI, pharmacyId);
        }
    }

    // Inner class that defines the table contents
    public static final class TownshipTable implements BaseColumns {
        // TownshipTable name
        public static final String TABLE_NAME = "township";

        // TownshipTable Uri
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        // The MIME type for all Townships
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        // The MIME type for a Township
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        /**
         * Both "id" and "name" are unique in the township table.
         */
        public static final class Columns {
            public static final String TOWNSHIP_ID = "id";
            public static final String NAME = "name";
            public static final String CITY_ID = "city_id";

            private Columns() {
            }
        }
    }

    // Inner class that defines the table contents
    public static final class DrugTable implements BaseColumns {
        // DrugTable name
        public static final String TABLE_NAME = "drug";

        // DrugTable Uri
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        // The MIME type for all Drugs
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        /**
         * Drugs have no id URI and no item MIME type. They are read only as a list.
         */
        public static final class Columns {
            public static final String DRUG_ID = "id";
            public static final String NAME = "name";
            public static final String PRICE = "price";

            private Columns() {
            }
        }
    }

    // Inner class that defines the table contents
    public static final class CouponTable implements BaseColumns {
        // CouponTable name
        public static final String TABLE_NAME = "coupon";

        // CouponTable Uri
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        // The MIME type for all Coupons
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        // The MIME type for a Coupon
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        /**
         * CONTENT_ITEM_TYPE exists, but the provider matches no coupon id URI.
         */
        public static final class Columns{
            public static final String COUPON_ID = "id";
            public static final String NAME = "name";

            private Columns(){}
        }
    }

    // Inner class that defines the table contents
    public static final class InfosTable implements BaseColumns {
        // InfosTable name
        public static final String TABLE_NAME = "infos";

        // InfosTable Uri
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        // The MIME type for all Information
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        // The MIME type for a single Information
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        /**
         * PUBLISHED_AT maps to the column "published_date" and is stored as TEXT.
         */
        public static final class Columns{
            public static final String ID = "id";
            public static final String TITLE = "title";
            public static final String INTRO = "intro";
            public static final String PUBLISHED_AT = "published_date";
            public static final String CONTENT = "content";
            public static final String URL = "url";

            private Columns(){}
        }
    }
}
