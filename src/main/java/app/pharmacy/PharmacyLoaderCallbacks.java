/*
 * Loads pharmacies from the content provider for the map fragment and turns the rows into markers.
 * Loader 0 reads every pharmacy, or only on-call ones, and keeps those within the chosen radius of
 * the last location in host.markers. Loader 1 runs a name search through URI query parameters and
 * puts its hits, with a second icon, in host.searchMarkers while zooming onto them. Both report a
 * plural count by toast and through the host's title listener. The class keeps no state of its own
 * and reads and writes the host's map, location, filter and marker fields directly.
 */
package app.pharmacy;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

public final class PharmacyLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final AroundFragment host;

    @Override
    public final Loader onCreateLoader(int loaderId, Bundle args) {
        Loader defaultLoader = null;
        switch (loaderId) {
            case 0:
                // With onCall equal to 1 the selection keeps only rows whose status is 1;
                // otherwise every row comes back.
                defaultLoader = new CursorLoader(host.getContext(), ProviderContract.PharmacyTable.CONTENT_URI,
                        AroundFragment.PHARMACY_COLUMNS,
                        host.onCall == 1 ? "status = ?" : null,
                        host.onCall == 1 ? new String[]{ "1" } : null, null);
                break;
            case 1:
                // The search terms go as query parameters rather than a selection, so the provider
                // does the matching; onCall is sent as text, for example "1".
                Uri uri = ProviderContract.PharmacyTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("name", host.searchQuery)
                        .appendQueryParameter("oncall", String.valueOf(host.onCall))
                        .build();
                defaultLoader = new CursorLoader(host.getContext(), uri, AroundFragment.PHARMACY_COLUMNS, null, null, null);
                break;
        }
        return defaultLoader;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        // Both loaders are CursorLoaders, so the result is always a Cursor.
        Cursor data = (Cursor) result;
        switch (loader.getId()) {
            case 0:
                // Old nearby markers are removed first so that a reload does not stack duplicates.
                AroundFragment.clearMarkers(host, host.markers);
                int pharmaciesFound = 0;
                if (data != null) {
                    // A cursor handed over again (a recreated fragment) was already read to its end.
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        int id = data.getInt(data.getColumnIndexOrThrow("id"));
                        String name = data.getString(data.getColumnIndexOrThrow("name"));
                        double latitude = data.getDouble(data.getColumnIndexOrThrow("lat"));
                        double longitude = data.getDouble(data.getColumnIndexOrThrow("lng"));
                        // Rows are placed only when both a location and a map exist; otherwise the
                        // loop still runs, the count stays 0 and the toast reports none.
                        if (host.lastLocation != null && host.googleMap != null) {
                            Location pharmacyLocation = new Location("PHARMACY");
                            pharmacyLocation.setLatitude(latitude);
                            pharmacyLocation.setLongitude(longitude);

                            // distanceTo gives metres and selectedDistance is compared in
                            // kilometres: with selectedDistance 5, a pharmacy 4200 m away is kept
                            // and one 5300 m away is skipped.
                            float distance = host.lastLocation.distanceTo(pharmacyLocation);
                            if (distance <= host.selectedDistance * 1000) {
                                pharmaciesFound++;
                                LatLng pos = new LatLng(pharmacyLocation.getLatitude(), pharmacyLocation.getLongitude());

                                GoogleMap googleMap = host.googleMap;
                                Marker marker;

                                MarkerOptions options = new MarkerOptions();
                                options.position(pos);
                                options.title(name);
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pharmacy_marker));
                                marker = googleMap.addMarker(options);

                                // tag the marker with the pharmacy id
                                marker.setTag(Integer.valueOf(id));

                                // Keyed by pharmacy id, the same value as the tag, so the marker
                                // for a given pharmacy can be looked up or removed by id.
                                host.markers.put(id, marker);
                            }
                        }
                    }

                    // The count picks the plural form and is also its format argument; the same
                    // text becomes the host's title when a listener is set.
                    if (host.onCall == 1) {
                        String message = host.getResources().getQuantityString(R.plurals.number_of_near_oncall_pharmacies_found, pharmaciesFound, pharmaciesFound);
                        Toast.makeText(host.getContext(), message, Toast.LENGTH_SHORT)
                                .show();

                        if (host.listener != null)
                            host.listener.onTitleChanged(message);
                    } else {
                        String message = host.getResources().getQuantityString(R.plurals.number_of_near_pharmacies_found, pharmaciesFound, pharmaciesFound);
                        Toast.makeText(host.getContext(), message, Toast.LENGTH_SHORT)
                                .show();

                        if (host.listener != null)
                            host.listener.onTitleChanged(message);
                    }
                }

                break;
            case 1:
                // A null or empty query leaves the map untouched and shows no message.
                if (host.searchQuery != null && !host.searchQuery.isEmpty()) {
                    // Only the search markers in searchMarkers are cleared. The nearby markers in
                    // markers stay.
                    AroundFragment.clearMarkers(host, host.searchMarkers);
                    if (data != null) {
                        // Here the count is the cursor's full row count, taken before any map
                        // check, and the query is a second format argument.
                        if (host.onCall == 1) {
                            String message = host.getResources().getQuantityString(R.plurals.number_of_oncall_pharmacies_found,
                                    data.getCount(), data.getCount(), host.searchQuery);
                            Toast.makeText(host.getContext(), message, Toast.LENGTH_SHORT)
                                    .show();

                            if (host.listener != null)
                                host.listener.onTitleChanged(message);
                        } else {
                            String message = host.getResources().getQuantityString(R.plurals.number_of_pharmacies_found,
                                    data.getCount(), data.getCount(), host.searchQuery);
                            Toast.makeText(host.getContext(), message, Toast.LENGTH_SHORT)
                                    .show();

                            if (host.listener != null)
                                host.listener.onTitleChanged(message);
                        }

                        data.moveToPosition(-1);
                        while (data.moveToNext()) {
                            int id = data.getInt(data.getColumnIndexOrThrow("id"));
                            String name = data.getString(data.getColumnIndexOrThrow("name"));
                            double latitude = data.getDouble(data.getColumnIndexOrThrow("lat"));
                            double longitude = data.getDouble(data.getColumnIndexOrThrow("lng"));

                            // Each hit gets the pharmacy_marker2 icon to set it apart from nearby
                            // markers, and the camera moves to it at zoom 15; since every row
                            // animates in turn, the view ends on the last row.
                            if (host.googleMap != null) {
                                Location pharmacyLocation = new Location("PHARMACY");
                                pharmacyLocation.setLatitude(latitude);
                                pharmacyLocation.setLongitude(longitude);
                                LatLng pos = new LatLng(pharmacyLocation.getLatitude(), pharmacyLocation.getLongitude());

                                GoogleMap googleMap = host.googleMap;
                                Marker marker;

                                MarkerOptions options = new MarkerOptions();
                                options.position(pos);
                                options.title(name);
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pharmacy_marker2));
                                marker = googleMap.addMarker(options);

                                // tag the marker with the pharmacy id
                                marker.setTag(Integer.valueOf(id));

                                host.searchMarkers.put(id, marker);

                                host.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15.0f));
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    /**
     * The host fragment supplies the context, resources, map and all filter state.
     */
    public PharmacyLoaderCallbacks(AroundFragment around) {
        super();

        host = around;
    }
}
