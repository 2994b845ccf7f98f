/*
 * Drives AppProvider through a ContentResolver, so URI matching, query parameters and SQL all run
 * together. setUp registers the provider and stores three townships and five pharmacies whose
 * server ids (11–13, 101–105) differ from the _id values SQLite assigns; each test then reads back
 * a column, ordered by server id, and compares it with the expected rows. In the data, status 1
 * marks a pharmacy on call and lat 0 one with no location, as the expected results show.
 */
package com.telnolin.cinetcore.pharmacy.ci.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppProviderTest {
    private ContentResolver resolver;

    /**
     * Takes alternating key and value arguments, so the array must have an even length and a
     * String at every even index. Integer and Double keep their SQL type; any other value is cast
     * to String, so a Long would throw ClassCastException.
     */
    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) values.put((String) pairs[i], (Integer) v);
            else if (v instanceof Double) values.put((String) pairs[i], (Double) v);
            else values.put((String) pairs[i], (String) v);
        }
        return values;
    }

    /**
     * Every pharmacy shares lng -4.0; only lat varies, and 0 there marks the unlocated one (105).
     */
    private static ContentValues pharmacy(int id, String name, String township, int townshipId, String coupons, int status, double lat) {
        return row("id", id, "name", name, "township", township, "township_id", townshipId,
                "coupons", coupons, "status", status, "lat", lat, "lng", -4.0);
    }

    /** The given column of every row, in cursor order. */
    private List<String> query(String uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<>();
        // Sorted on the server id so the expected lists can be compared in order; an empty args
        // array becomes null. A null cursor would throw here.
        try (Cursor c = resolver.query(Uri.parse(uri), null, selection, args.length == 0 ? null : args, "id")) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return out;
    }

    private List<String> pharmacies(String params) {
        // Only the query string varies, and it selects which filter the provider applies.
        return query("content://com.telnolin.cinetcore.pharmacy.ci/pharmacy" + params, "id", null);
    }

    @Before
    public void setUp() {
        // Registers the provider under the contract's authority so the resolver below routes those
        // URIs to it.
        Robolectric.setupContentProvider(AppProvider.class, ProviderContract.CONTENT_AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Server ids differ from the _id SQLite gives, so a join or look-up on _id shows.
        assertEquals(3, resolver.bulkInsert(ProviderContract.TownshipTable.CONTENT_URI, new ContentValues[]{
                row("id", 11, "name", "Cocody", "city_id", 1),
                row("id", 12, "name", "Yopougon", "city_id", 1),
                row("id", 13, "name", "Plateau", "city_id", 1)}));
        // Statuses 0,1,1,0,1: Cocody has two on-call pharmacies, Yopougon one (105), Plateau none.
        assertEquals(5, resolver.bulkInsert(ProviderContract.PharmacyTable.CONTENT_URI, new ContentValues[]{
                pharmacy(101, "Pharmacie du Plateau", "Plateau", 13, "MUGEFCI, ASCOMA", 0, 5.32),
                pharmacy(102, "Pharmacie Saint-Jean", "Cocody", 11, "MUGEFCI", 1, 5.33),
                pharmacy(103, "Pharmacie Riviera", "Cocody", 11, "", 1, 5.35),
                pharmacy(104, "Pharmacie Siporex", "Yopougon", 12, "ASCOMA", 0, 5.34),
                pharmacy(105, "Pharmacie de Niangon", "Yopougon", 12, "NSIA", 1, 0)}));
    }

    @Test
    public void townshipGuardListsTownshipsWithOnCallPharmaciesOnce() {
        // An empty name parameter leaves township names unfiltered.
        String guard = "content://com.telnolin.cinetcore.pharmacy.ci/township/guard?name=";
        String[] columns = {"township._id", "township.id", "township.name"};
        List<String> names = new ArrayList<>();
        // Qualified column names go in, but the cursor's columns are read back as plain name and
        // id.
        try (Cursor c = resolver.query(Uri.parse(guard), columns, null, null, "township.name ASC")) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")) + "/" + c.getInt(c.getColumnIndexOrThrow("id")));
        }
        // Plateau is absent because its only pharmacy, 101, has status 0; Cocody appears once
        // despite its two on-call pharmacies.
        assertEquals(List.of("Cocody/11", "Yopougon/12"), names);
        // YOP matches Yopougon regardless of case, as part of the name.
        try (Cursor c = resolver.query(Uri.parse(guard + "YOP"), columns, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Yopougon", c.getString(c.getColumnIndexOrThrow("name")));
        }
    }

    @Test
    public void pharmacyQueryParametersPickTheFilter() {
        // Coupons branch: coupon text and township (any case), township only (non-empty coupons), on call only.
        assertEquals(List.of("101"), pharmacies("?coupons=mugefci&township=plateau&oncall=0"));
        // oncall=0 means no on-call filter rather than status 0: 102 has status 1, while 103 falls
        // out only for its empty coupons.
        assertEquals(List.of("102"), pharmacies("?coupons=&township=COCODY&oncall=0"));
        // The on-call pharmacies are 102, 103 and 105; 103 drops out because it has no coupons.
        assertEquals(List.of("102", "105"), pharmacies("?coupons=&township=&oncall=1"));
        assertEquals(List.of("102"), pharmacies("?coupons=MUGEFCI&township=Cocody&oncall=1"));
        // Search branch: township name, name part, on call.
        assertEquals(List.of("102"), pharmacies("?township=cocody&name=jean&oncall=0"));
        // 104 is in Yopougon but has status 0, so only 105 remains.
        assertEquals(List.of("105"), pharmacies("?township=Yopougon&name=&oncall=1"));
        // Township id alone: that township's on-call pharmacies.
        assertEquals(List.of("102", "103"), pharmacies("?township=11"));
        // Township 13 holds only 101, which is not on call, so nothing comes back.
        assertEquals(List.of(), pharmacies("?township=13"));
        // Name alone (map search): located pharmacies only.
        assertEquals(List.of("102", "103"), pharmacies("?name=pharmacie&oncall=1"));
        // With oncall=0, the status-0 pharmacy 104 is still found.
        assertEquals(List.of("104"), pharmacies("?name=siporex&oncall=0"));
        // No parameter: the caller's selection; an id URI: the server id.
        assertEquals(List.of("101", "104"), query(ProviderContract.PharmacyTable.CONTENT_URI.toString(), "id", "status = ?", "0"));
        // The id in the URI is the server id: 104 finds Siporex, whereas its _id is 4.
        assertEquals(List.of("Pharmacie Siporex"), query(ProviderContract.PharmacyTable.buildUri(104).toString(), "name", null));
    }

    @Test
    public void drugNameFilterAndInfosById() {
        assertEquals(2, resolver.bulkInsert(ProviderContract.DrugTable.CONTENT_URI, new ContentValues[]{
                row("id", 1, "name", "Doliprane 1000 mg", "price", 1100),
                row("id", 2, "name", "Spasfon", "price", 2100)}));
        String drugs = ProviderContract.DrugTable.CONTENT_URI.toString();
        // DOLI finds Doliprane whatever its case.
        assertEquals(List.of("1100"), query(drugs + "?name=DOLI", "price", null));
        // An empty name filter still applies the caller's selection, so only drug 2 is returned.
        assertEquals(List.of("2100"), query(drugs + "?name=", "price", "id = ?", "2"));
        assertEquals(2, resolver.bulkInsert(ProviderContract.InfosTable.CONTENT_URI, new ContentValues[]{
                row("id", 5, "title", "Paludisme", "published_date", "2026-12-02 14:00:00"),
                row("id", 9, "title", "Hydratation", "published_date", "2026-12-07 08:05:00")}));
        String infos = ProviderContract.InfosTable.CONTENT_URI + "/";
        assertEquals(List.of("Hydratation"), query(infos + 9, "title", null));
        // _id 1 does exist (Paludisme), but no row has server id 1, so the result is empty; this
        // proves the id URI does not look up _id.
        assertEquals(List.of(), query(infos + 1, "title", null));
    }

    @Test
    public void anInsertedRowIsFoundAtTheUriInsertReturns() {
        // Whatever id the returned URI carries, a query on that URI must find the same row.
        Uri township = resolver.insert(ProviderContract.TownshipTable.CONTENT_URI, row("id", 14, "name", "Treichville", "city_id", 1));
        assertEquals(List.of("Treichville"), query(township.toString(), "name", null));
        Uri pharmacy = resolver.insert(ProviderContract.PharmacyTable.CONTENT_URI, pharmacy(106, "Pharmacie du Port", "Treichville", 14, "", 0, 5.3));
        assertEquals(List.of("Pharmacie du Port"), query(pharmacy.toString(), "name", null));
    }

    @Test
    public void bulkInsertCountsOnlyStoredRowsAndKeepsThem() {
        // The unknown column nope makes this row fail to insert.
        ContentValues broken = row("id", 3, "name", "NSIA", "nope", "x");
        // The failed middle row is skipped, not counted, and the rows on either side are still
        // stored.
        assertEquals(2, resolver.bulkInsert(ProviderContract.CouponTable.CONTENT_URI, new ContentValues[]{
                row("id", 1, "name", "MUGEFCI"), broken, row("id", 2, "name", "ASCOMA")}));
        assertEquals(List.of("MUGEFCI", "ASCOMA"), query(ProviderContract.CouponTable.CONTENT_URI.toString(), "name", null));
    }
}
