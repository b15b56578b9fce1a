/*
 * Turns the device location into a spoken one-line summary delivered through a callback.
 * requestLocation checks location permission and whether location is on, reporting either problem
 * through the callback. Otherwise it sends a wait message and posts BackgroundTask2 to the lazily
 * created location handler. describeLocation builds the text from a reverse-geocoded address,
 * using formatAddress first, then the address line, then coordinates.
 */
package app.reader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.LocationPermActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Location → spoken summary. */
public abstract class LocationHelper {
    public static final Lazy locationThread = LazyKt.lazy(WorkerKind.locationThread);

    public static final Lazy locationHandler = LazyKt.lazy(WorkerKind.locationHandler);

    /** Speak a one-line summary of [loc] through [cb]. Best-effort reverse
     *  geocode via android.location.Geocoder; without a usable address it falls
     *  back to the first address line, then to raw lat/lon rounded to five decimals. */
    public static void describeLocation(Context c, Location loc, Function1 cb) {
        // A null location short-circuits with the failure string, so neither geocoding nor the
        // coordinate fallback runs.
        if (loc == null) { cb.invoke(c.getString(R.string.loc_fail)); return; }
        final double lat = loc.getLatitude();
        final double lon = loc.getLongitude();
        Address address = null;
        if (Geocoder.isPresent()) {
            try {
                // Asks for at most one result. getFromLocation is a synchronous call, and any
                // exception from it leaves address null so the fallbacks apply.
                final List<Address> results = new Geocoder(
                        c, Locale.getDefault()).getFromLocation(lat, lon, 1);
                if (results != null) {
                    address = (Address) CollectionsKt.firstOrNull(results);
                }
            } catch (Throwable ignored) {}
        }
        // Example: an address with only the country set gives "Country". One whose fields are all
        // blank gives an empty string, which the next step replaces.
        String summary = address != null ? formatAddress(address) : null;
        if (summary == null || summary.isEmpty()) {
            // getAddressLine(0) can itself be null, and then the coordinate string below is used.
            summary = address != null ? address.getAddressLine(0) : null;
        }
        if (summary == null) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so
            // 48.8566 becomes "48.85660", never "48,85660".
            summary = c.getString(R.string.loc_coords, String.format(Locale.US, "%.5f", lat), String.format(Locale.US, "%.5f", lon));
        }
        cb.invoke(summary);
    }

    /** "Street house, Area, City, Region, Country", dropping blank parts and
     *  parts that repeat an earlier one. */
    private static String formatAddress(Address addr) {
        final String road = addr.getThoroughfare();
        final String houseNumber = addr.getSubThoroughfare();
        // Without a sub-locality, use the feature name unless it only repeats the house number
        final String featureName = addr.getFeatureName();
        String neighborhood = addr.getSubLocality();
        if (neighborhood == null && featureName != null && !featureName.equals(addr.getSubThoroughfare())) {
            neighborhood = featureName;
        }
        String city = addr.getLocality();
        if (city == null) {
            city = addr.getSubAdminArea();
        }
        final String region = addr.getAdminArea();
        final String country = addr.getCountryName();
        // A blank road or house number is turned into null, so listOfNotNull drops it and the
        // street line gets no stray space.
        String road2 = road != null ? StringsKt.trim(road).toString() : null;
        if (road2 != null && road2.length() <= 0) {
            road2 = null;
        }
        String num2 = houseNumber != null ? StringsKt.trim(houseNumber).toString() : null;
        if (num2 != null && num2.length() <= 0) {
            num2 = null;
        }
        // Example: road "Main St" and number "12" give "Main St 12". A number alone gives "12".
        // Neither gives "", which the blank filter below discards.
        final String streetLine = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{road2, num2}), " ", "", "", -1, "...", null);
        final List<String> parts = new ArrayList<>();
        for (String candidate : (Iterable<String>) CollectionsKt.listOf(new String[]{streetLine, neighborhood, city, region, country})) {
            final String t = candidate != null ? StringsKt.trim(candidate).toString() : null;
            if (t != null && t.length() > 0) {
                parts.add(t);
            }
        }
        final List<String> kept = new ArrayList<>();
        // Order matters: parts are checked against the ones already kept, so a later part is
        // dropped when an earlier part contains it, but not the other way round. With city
        // "London" kept, region "Greater London" survives.
        for (String part : parts) {
            boolean dup = false;
            for (String prior : kept) {
                // A part is dropped when it equals an earlier kept part ignoring case, or when
                // StringsKt.contains matches it against one.
                if (prior.equalsIgnoreCase(part) || StringsKt.contains(prior, part, false)) { dup = true; break; }
            }
            if (!dup) kept.add(part);
        }
        // Keep at most the first four parts.
        return CollectionsKt.joinToString(CollectionsKt.take(kept, 4), ", ", "", "", -1, "...", null);
    }

    /**
     * The first call creates the handler through the WorkerKind initializer, and later calls reuse
     * it.
     */
    public static Handler handler() {
        return (Handler) locationHandler.getValue();
    }

    public static void requestLocation(Context c, Function1 cb) {
        // hasFine is also true when only coarse location is granted.
        boolean hasFine = c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        if (!hasFine) {
            cb.invoke(c.getString(R.string.loc_perm));
            // Open the in-app permission screen.
            try {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an Activity. Any failure to start it is ignored because the callback already
                // has the message.
                c.startActivity(new Intent(c, LocationPermActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {}
            return;
        }
        LocationManager lm = c.getSystemService(LocationManager.class);
        // isLocationEnabled only exists from API 28, so on older versions location is treated as
        // switched on.
        if (lm == null || (Build.VERSION.SDK_INT >= 28 && !lm.isLocationEnabled())) {
            cb.invoke(c.getString(R.string.loc_off));
            return;
        }
        // The wait message is delivered before the work is posted, so the callback is invoked here
        // even if the posted task later reports again.
        cb.invoke(c.getString(R.string.loc_wait));
        handler().post(new BackgroundTask2(
                c, lm, cb, 0));
    }

}
