/*
 * Checks the performance page. It opens on the month taken from the server's day, with the
 * next-month button disabled. Stepping back moves activity.filter to the previous month, and
 * stepping forward returns to the current one.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.Button;

import java.time.YearMonth;

import org.junit.Test;

/** J12: shift progress and the monthly evaluation, stepping to the previous month and back. */
public class PerformanceTest extends RiderHost {
    @Test public void stepsThroughMonths() throws Exception {
        signedIn(); awaitText("أدائي وتقاريري"); click("أدائي وتقاريري"); awaitText("شفتات الحضور");
        // The current month comes from the first seven characters of the day string, its
        // year-month part.
        YearMonth current = YearMonth.parse(activity.experience.getString("day").substring(0, 7));
        // Next is disabled because no month after the current one can be shown.
        assertNotNull(find("متابعة الشفت")); assertNotNull(find("شفتات الحضور")); assertNotNull(find(current.toString())); assertFalse(((Button) find("الشهر التالي")).isEnabled());
        // The previous month is loaded and its evaluation result shown.
        click("الشهر السابق"); awaitText(current.minusMonths(1).toString()); assertEquals(current.minusMonths(1).toString(), activity.filter); assertNotNull(find("النتيجة"));
        // Back on the current month, the control for returning to it is gone.
        click("الشهر التالي"); awaitText(current.toString()); assertNull(find("العودة للشهر الحالي"));
    }
}
