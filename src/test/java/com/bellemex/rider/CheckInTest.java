/*
 * Drives check-in from the home shift card. First the shift details page is opened and left again.
 * Then the location disclosure is accepted, which stores consent, and permissions are requested
 * and granted. A fresh GPS fix is delivered and the check-in is confirmed. The test ends by
 * checking the server's shift record and that TrackingService was started.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J10: the shifts page, and check-in from the shift card through the disclosure, permissions and a fix. */
public class CheckInTest extends RiderHost {
    @Test public void checksInWithLocationAfterTheDisclosure() throws Exception {
        // The shift card opens the shifts page with its station, the attendance time and a
        // 12-minute lateness.
        signedIn(); awaitText("الشفت الحالي"); click("الشفت الحالي"); awaitText("محطة الملز"); assertNotNull(find("الحضور • ")); assertNotNull(find("التأخر: 12 دقيقة"));
        activity.onBackPressed(); awaitText("تأكيد الحضور بالموقع"); click("تأكيد الحضور بالموقع");
        // Accepting the disclosure must persist consent in the "tracking" preferences before any
        // permission is asked.
        assertNotNull(find("مشاركة موقع العمل")); dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getSharedPreferences("tracking", Context.MODE_PRIVATE).getBoolean("consent", false));
        // All three permissions go out in one request, in this order. Notification permission is
        // asked together with location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric grants nothing on request, so the grant is applied afterwards by hand before
        // a fix can be taken.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fresh fix with 15 m accuracy is delivered. The editor closing shows the check-in
        // request finished.
        click("تحديث الموقع"); ReportTest.fix(manager, 15, 0); click("تأكيد"); await(() -> !activity.ui.open);
        // The server stores a check_in time and the submitted latitude, compared to within 1e-9.
        JSONObject shift = server.shifts.get(0); assertFalse(shift.isNull("check_in")); assertEquals(24.7136, shift.getJSONObject("_location").getDouble("latitude"), 1e-9);
        // A successful check-in must also start TrackingService as a service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
    }
}
