/*
 * Checks the orders tab. The delivered filter hides active orders and any cancel action. A
 * delivered order opens to its details. An active order is then cancelled, which needs both a
 * reason and a proof photo, and the server must record the cancellation.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J6: the orders page filters, opens a finished order's details and cancels an active one with reason and photo. */
public class OrdersPageTest extends RiderHost {
    @Test public void filtersOpensDetailsAndCancels() throws Exception {
        signedIn(); activity.bottomNav.getChildAt(1).performClick(); awaitText("SL-7712003");
        // The filter is kept in activity.filter, and delivered orders offer no cancel button.
        click("تم تسليمها"); await(() -> find("SL-7712003") == null && find("JZ-099120") != null); assertEquals("DELIVERED", activity.filter); assertNull(find("إلغاء الطلب"));
        // Details show the value with two decimals, the photo count and the delivered status.
        click("JZ-099120"); awaitText("قيمة الطلب: 32.00 ريال"); assertNotNull(find("صور مرفقة: 0")); assertNotNull(find("تم التسليم"));

        activity.onBackPressed(); awaitText("كل الطلبات"); click("كل الطلبات"); await(() -> find("SL-7712003") != null);
        // The first tap opens the cancel form; the second submits it empty and puts the error on
        // the reason field.
        click("إلغاء الطلب"); click("إلغاء الطلب"); assertEquals("أكمل الصورة والسبب المطلوب", field("سبب الإلغاء").getError().toString());
        // A reason alone is not enough; the photo check comes next and reports by toast.
        type("سبب الإلغاء", "العميل ألغى الشحنة"); click("إلغاء الطلب"); assertEquals("أرفق صورة الإثبات أولًا", ShadowToast.getTextOfLatestToast());
        pick(photo()); click("إلغاء الطلب"); await(() -> !activity.ui.open);
        // Index 2 of the server's orders is the cancelled order, so its status must now be
        // CANCELLED.
        JSONObject cancelled = server.orders.get(2); assertEquals("SL-7712003", cancelled.getString("external_id")); assertEquals("CANCELLED", cancelled.getString("status"));
    }
}
