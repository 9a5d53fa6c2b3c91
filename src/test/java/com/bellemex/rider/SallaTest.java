/*
 * Checks SALLA orders from two sides. One is the shipment screen opened from the second
 * bottom-navigation tab, with its dial intent and how it behaves across pause and resume. The
 * other is the static rules in RiderUi and SallaOrderScope that decide whether an order is
 * read-only and whether it may still be cancelled.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

/** J4: a SALLA order shows its sender, tracking number, call, directions and packages, cleared on pause and reloaded on resume. */
public class SallaTest extends RiderHost {
    @Test public void shipmentDetailsShowAndFollowPauseAndResume() throws Exception {
        signedIn(); activity.bottomNav.getChildAt(1).performClick(); awaitText("SL-7712003"); click("SL-7712003");
        awaitText("متجر الورد"); for (String text : new String[]{"TRK-88213390", "طريق الملك فهد 120 · الرياض", "باقة ورد × 1", "الاتجاهات إلى المتجر"}) assertNotNull(text, find(text));
        // The call button must start an ACTION_DIAL intent, so the test reads the number from the
        // intent's data and never places a call.
        click("الاتصال"); Intent dial = shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_DIAL, dial.getAction()); assertEquals("+966115550101", dial.getData().getSchemeSpecificPart());

        // After pause the sender's name must be gone and a placeholder must show instead; after
        // resume the name must load again with ui.open still true, so the shipment view stays open
        // across the cycle.
        controller.pause(); assertNull(find("متجر الورد")); assertNotNull(find("بيانات الشحنة تُحمّل عند العودة للتطبيق"));
        controller.resume(); awaitText("متجر الورد"); assertTrue(activity.ui.open);
    }

    @Test public void aPickedUpSallaOrderIsReadOnlyAndCannotBeCancelled() throws Exception {
        // These are two ways an order counts as read-only: entry_source SALLA, or a null
        // entry_source with platform salla.
        JSONObject salla = new JSONObject().put("entry_source", "SALLA").put("status", "PICKED_UP"), byPlatform = new JSONObject().put("entry_source", JSONObject.NULL).put("platform", "salla");
        assertTrue(RiderUi.readOnlyOrder(salla)); assertTrue(RiderUi.readOnlyOrder(byPlatform)); assertFalse(SallaOrderScope.canCancel(RiderUi.readOnlyOrder(salla), "PICKED_UP"));
        // Being read-only blocks cancellation only at PICKED_UP, so an ACCEPTED SALLA order may
        // still be cancelled.
        assertTrue(SallaOrderScope.canCancel(RiderUi.readOnlyOrder(salla), "ACCEPTED"));
        JSONObject manual = new JSONObject().put("entry_source", "MANUAL").put("platform", "Jahez");
        assertFalse(RiderUi.readOnlyOrder(manual)); assertTrue(SallaOrderScope.canCancel(RiderUi.readOnlyOrder(manual), "PICKED_UP"));
        // put changes manual in place; source_read_only alone makes this MANUAL order read-only
        // while isSalla stays false, so read-only and SALLA are separate checks.
        assertTrue(RiderUi.readOnlyOrder(manual.put("source_read_only", true))); assertFalse(RiderUi.isSalla(manual));
    }
}
