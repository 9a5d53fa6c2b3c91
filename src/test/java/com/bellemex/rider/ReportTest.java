/*
 * Checks incident reporting from the stop-work tile: category, description counter, location fix,
 * photo and submission, then the confirmation and incidents list. A second test covers the
 * description rule, fix rejection by age and accuracy, and the server's photo-size limit with a
 * failed upload and retry. The gps and fix helpers are shared with CheckInTest.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J7: reporting an incident with category, description, severity, work stop, location and a photo. */
public class ReportTest extends RiderHost {
    /**
     * Grants both location permissions and enables the GPS provider, so location requests can be
     * answered.
     */
    LocationManager gps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true); return manager;
    }
    /**
     * Advances the main looper two seconds, then delivers a fix at fixed coordinates with the
     * given accuracy. The fix is backdated by ageSeconds on the elapsed-realtime clock; for
     * example, 200 subtracts 200 000 000 000 ns.
     */
    static void fix(LocationManager manager, float accuracy, long ageSeconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(24.7136); fix.setLongitude(46.6753); fix.setAccuracy(accuracy); fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L); shadowOf(manager).simulateLocation(fix); shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void reportsAnIncidentWithLocationAndPhoto() throws Exception {
        // Picking the traffic accident category must pre-tick the work-stopped box.
        signedIn(); LocationManager manager = gps(); awaitText("توقف عن العمل"); click("توقف عن العمل"); click("حادث مروري");
        assertTrue(((android.widget.CheckBox) find("المشكلة أوقفت عملي")).isChecked());
        // The counter shows the description's 23 characters against a 1000 limit.
        type("اكتب تفاصيل المشكلة", "اصطدام خفيف عند الإشارة"); assertNotNull(find("23 / 1000"));
        // A fresh 12 m fix is accepted and shown with five decimals.
        click("تحديث الموقع"); fix(manager, 12, 0); assertNotNull(find("24.71360, 46.67530"));
        pick(photo()); click("إرسال البلاغ"); await(() -> find("رقم البلاغ: ") != null);
        // The shown report number must equal the id the server assigned.
        JSONObject report = server.incidents.get(server.incidents.size() - 1); assertNotNull(find("رقم البلاغ: " + report.get("id")));
        // The category leads to HIGH severity and becomes the report's title.
        assertEquals("HIGH", report.getString("severity")); assertTrue(report.getBoolean("work_interrupted")); assertEquals("حادث مروري", report.getString("title"));
        assertEquals(24.7136, report.getJSONObject("_location").getDouble("latitude"), 1e-9); assertEquals(1, report.getJSONArray("_photos").length());
        // Accepting the result dialog moves to the incidents page, where the report shows as open
        // with its creation time formatted by activity.time.
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); assertEquals("incidents", activity.page); awaitText("مفتوح · " + activity.time(report.getString("created_at")));
    }

    @Test public void descriptionFixesAndPhotoSizeFollowTheRules() throws Exception {
        // The raised limit is set on the server. refresh must pull it into experience before the
        // form renders it as 2.5 MB.
        signedIn(); server.config.put("max_photo_bytes", 2500000); activity.refresh(); await(() -> activity.experience.optJSONObject("incident_config").optInt("max_photo_bytes") == 2500000);
        LocationManager manager = gps(); click("توقف عن العمل"); click("عطل في المركبة"); assertNotNull(find("الحد لكل صورة 2.5 MB"));
        // Submitting without a description puts the error on that field.
        click("إرسال البلاغ"); assertEquals("اكتب تفاصيل المشكلة", field("اكتب تفاصيل المشكلة").getError().toString());

        // A 200-second-old fix and a 150 m fix are both rejected, and only a fresh 20 m fix is
        // kept.
        click("تحديث الموقع"); fix(manager, 20, 200); assertNull(activity.currentLocation.value()); fix(manager, 150, 0); assertNull(activity.currentLocation.value());
        fix(manager, 20, 0); assertNotNull(activity.currentLocation.value());

        // A 300-byte limit is below the size of the 64×64 JPEG, so this upload must fail. The
        // limit is changed locally only.
        activity.experience.getJSONObject("incident_config").put("max_photo_bytes", 300);
        // The picker is answered by hand because pick waits for a successful upload.
        click("اختيار صورة / لقطة شاشة"); shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(photo()));
        // A failed upload shows its retry tile and a size toast, and it leaves no upload pending.
        awaitText("فشل رفع الصورة — أعد المحاولة"); assertEquals("الصورة تتجاوز الحجم المسموح", ShadowToast.getTextOfLatestToast()); assertFalse(activity.ui.pendingUploads > 0);
        // With the limit restored, tapping the failed tile retries, and the remove button shows
        // the retry succeeded.
        activity.experience.getJSONObject("incident_config").put("max_photo_bytes", 2500000); click("فشل رفع الصورة"); awaitText("إزالة هذه الصورة");
    }
}
