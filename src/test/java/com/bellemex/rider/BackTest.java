/*
 * Walks back navigation through one session. Back closes an open editor and restores the bottom
 * bar. Back on a changed form asks first, and the answer decides whether the form stays open.
 * While activity.acting is set, tab switches are refused with a toast. Outside home, back returns
 * home, and only back on home finishes the activity.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J15: back closes an editor or returns home, a changed form asks first, and nothing leaves while a request runs. */
public class BackTest extends RiderHost {
    @Test public void backClosesEditorsAsksForChangedFormsAndWaitsForRequests() throws Exception {
        signedIn(); awaitText("متابعة الطلب");
        click("متابعة الطلب"); assertTrue(activity.ui.open); assertNotNull(find("قبول الطلب"));
        // Closing the editor must bring back the home content and show the bottom navigation
        // again.
        activity.onBackPressed(); assertFalse(activity.ui.open); awaitText("متابعة الطلب"); assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());

        click("تسجيل طلب جديد"); type("رقم الطلب", "JZ-1"); activity.onBackPressed();
        // The negative button dismisses the prompt but keeps the form and its typed number open.
        assertNotNull(find("مغادرة النموذج؟")); dialogButton(DialogInterface.BUTTON_NEGATIVE); assertTrue(activity.ui.open);
        activity.onBackPressed(); dialogButton(DialogInterface.BUTTON_POSITIVE); assertFalse(activity.ui.open); awaitText("متابعة الطلب");

        // Setting acting by hand stands for a request in flight. Child 1 of the bottom bar is the
        // orders tab, as the page switch two steps later shows.
        activity.acting = true; activity.bottomNav.getChildAt(1).performClick();
        assertEquals("انتظر نتيجة العملية الحالية", ShadowToast.getTextOfLatestToast()); assertEquals("home", activity.page);
        activity.acting = false; activity.bottomNav.getChildAt(1).performClick(); assertEquals("orders", activity.page);
        // Back from a tab other than home goes home and must not finish the activity. Only a
        // second back on home finishes it.
        activity.onBackPressed(); assertEquals("home", activity.page); assertFalse(activity.isFinishing());
        activity.onBackPressed(); assertTrue(activity.isFinishing());
    }
}
