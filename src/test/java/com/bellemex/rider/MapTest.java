/*
 * Checks the map tab with location permission granted and GPS enabled. The tab waits for a single
 * fix, then shows its coordinates and accuracy. It loads an HTML map into a WebView built from
 * OpenStreetMap tiles, and the zoom button reloads at the next zoom level.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J13: the map tab takes a one-shot fix, shows it, zooms and draws the tiles around it. */
public class MapTest extends RiderHost {
    @Test public void mapTabShowsTheFixAndZooms() throws Exception {
        // Only the two location permissions are granted; the map tab needs no notification
        // permission.
        signedIn(); shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The tab shows its locating message until a fix arrives.
        click("الخريطة"); awaitText("جارٍ تحديد الموقع");
        Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(24.7136); fix.setLongitude(46.6753); fix.setAccuracy(8); fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is set to now, so the fix counts as fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); shadowOf(manager).simulateLocation(fix); shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are formatted with five decimals and accuracy as ±metres, and
        // currentLocation must now hold a value.
        assertNotNull(find("24.71360, 46.67530 · ±8 m")); assertNotNull(activity.currentLocation.value());
        // The WebView is the second child of the currentLocation view.
        WebView map = (WebView) activity.currentLocation.getChildAt(1);
        // The page is loaded with a base URL and must reference tiles at zoom 15. Tapping "+"
        // reloads it at zoom 16.
        assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("tile.openstreetmap.org/15/"));
        click("+"); assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("tile.openstreetmap.org/16/"));
    }
}
