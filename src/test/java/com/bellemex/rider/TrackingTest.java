/*
 * Runs TrackingService against RiderServer after a setup that signs in through Api, checks in to
 * shift 501, records location consent and grants the location and notification permissions. Each
 * test starts the service, feeds GPS fixes through ReportTest.fix and moves the main looper's
 * clock on. It then checks which fixes reach server.positions and which server-side or local
 * changes make TrackingService.running turn false.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J11: work-location sharing inside the shift window, and the rules that end it. */
public class TrackingTest extends RiderHost {
    LocationManager manager; String token;

    @Before public void consentAndCheckIn() throws Exception {
        // running is static, so it is reset here; otherwise a service from an earlier test would
        // still count as running.
        Context app = RuntimeEnvironment.getApplication(); TrackingService.running = false;
        token = Api.call("/auth/login", new JSONObject().put("identifier", "R-1042").put("password", "Rider#2026"), "", null).getString("token"); new SessionStore(app).save(token);
        // RiderServer accepts positions only during a current shift that has a check-in, so
        // checking in must come first.
        Api.call("/tools/check_in", new JSONObject().put("shift_id", 501), token, "check-in-1");
        app.getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().putBoolean("consent", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE); shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true); later(60);
    }
    /**
     * start returns only after the service has asked the GPS provider for updates, so fixes sent
     * afterwards have a listener.
     */
    void start() { Robolectric.buildService(TrackingService.class).create().startCommand(0, 1); await(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()); }
    void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
    void stopped() { await(() -> !TrackingService.running); }

    @Test public void postsPositionsInsideTheWindowAndStopsWhenDisabled() throws Exception {
        // The first fix must arrive with its latitude, 24.7136, unchanged.
        start(); assertTrue(TrackingService.running); ReportTest.fix(manager, 20, 0); await(() -> server.positions.size() == 1);
        assertEquals(24.7136, server.positions.get(0).getDouble("latitude"), 1e-9);
        // Turning tracking off on the server must stop the service within 20 seconds and must also
        // clear the stored consent.
        server.setTracking(false); later(20); stopped(); assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("tracking", Context.MODE_PRIVATE).getBoolean("consent", true));
    }

    @Test public void dropsCoarseOldAndTooFrequentFixesAndEndsOutsideTheWindow() throws Exception {
        // Of three fixes sent 16 seconds apart, only the last may reach the server; the test's
        // name calls the first two coarse and old.
        start(); ReportTest.fix(manager, 1500, 0); later(16); ReportTest.fix(manager, 20, 200); later(16); ReportTest.fix(manager, 20, 0); await(() -> server.positions.size() == 1);
        // A fix 5 seconds after an accepted one must be dropped; the real sleep and the extra idle
        // give any pending post time to land before counting.
        later(5); ReportTest.fix(manager, 20, 0); Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle(); assertEquals(1, server.positions.size());
        // Clearing check_in leaves the window on the server's side, so the service must stop and
        // the following fix must not be stored.
        server.shifts.get(0).put("check_in", JSONObject.NULL); later(16); ReportTest.fix(manager, 20, 0); stopped(); assertEquals(1, server.positions.size());
    }

    @Test public void anEndedSessionOrWithdrawnConsentEndsSharing() throws Exception {
        // Emptying server.tokens makes every token unknown to the server, as an ended session
        // would, and the service must stop.
        start(); server.tokens.clear(); later(20); stopped();
        // A new login and a saved token let the service start again for the consent case.
        token = Api.call("/auth/login", new JSONObject().put("identifier", "R-1042").put("password", "Rider#2026"), "", null).getString("token"); new SessionStore(RuntimeEnvironment.getApplication()).save(token);
        // Withdrawing consent only in local preferences, with the server unchanged, must also stop
        // sharing.
        start(); RuntimeEnvironment.getApplication().getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().putBoolean("consent", false).commit(); later(20); stopped();
    }
}
