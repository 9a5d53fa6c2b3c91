/*
 * Takes the first seeded NEW order through every rider step: accept, arrive, the pickup checklist,
 * departure, arrival at the customer and confirmed delivery with a photo. Server state is checked
 * after pickup, departure and delivery. Each gated step is first tried too early to check its
 * toast.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J3: a NEW order from home through acceptance, arrival, the pickup checklist, departure and delivery with its photo. */
public class OrderFlowTest extends RiderHost {
    @Test public void acceptsPicksUpDepartsAndDeliversWithEvidence() throws Exception {
        signedIn(); awaitText("متابعة الطلب"); click("متابعة الطلب");
        click("قبول الطلب"); awaitText("وصلت للمطعم"); click("وصلت للمطعم"); awaitText("التحقق قبل الاستلام");
        // Pickup is refused with a toast until the checklist is complete.
        click("تم استلام الطلب"); assertEquals("أكمل التحقق من الطلب أولًا", ShadowToast.getTextOfLatestToast());
        // All three checks must be ticked before pickup is accepted.
        for (String check : new String[]{"مطابقة رقم الطلب", "التأكد من إحكام التغليف", "استلام جميع الأكياس"}) ((CheckBox) find(check)).setChecked(true);
        // After pickup the server reports PICKED_UP with departure_required set, which is why the
        // departure step appears next.
        click("تم استلام الطلب"); awaitText("بدء التوجه للعميل"); assertEquals("PICKED_UP", order().getString("status")); assertTrue(order().getBoolean("departure_required"));
        click("بدء التوجه للعميل"); awaitText("تم الوصول إلى العميل"); assertFalse(order().isNull("departed_at"));
        // Delivery is refused until a proof photo is attached.
        click("تم الوصول إلى العميل"); click("تم تسليم الطلب"); assertEquals("أرفق صورة الإثبات أولًا", ShadowToast.getTextOfLatestToast());
        // With the photo attached, delivery asks for confirmation first.
        pick(photo()); click("تم تسليم الطلب"); assertNotNull(find("تأكيد تسليم الطلب؟")); dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The success toast is awaited because delivery completes after the dialog closes. The
        // editor must close once it does.
        await(() -> "تم تسليم الطلب بنجاح".equals(ShadowToast.getTextOfLatestToast())); assertFalse(activity.ui.open);
        assertEquals("DELIVERED", order().getString("status")); assertEquals(1, order().getJSONArray("_photos").length());
    }
    /**
     * Reads the server's first order, so assertions see what was stored rather than what the
     * screen shows.
     */
    org.json.JSONObject order() { return server.orders.get(0); }
}
