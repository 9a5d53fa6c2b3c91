/*
 * Opens the incidents page and edits the seeded report. An empty title is refused. A new title and
 * a changed spinner are saved, and the server record is checked. The report's details are then
 * opened to check the updated fields.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J8: my reports, editing and closing one, then its details. */
public class ReportsPageTest extends RiderHost {
    @Test public void editsClosesAndOpensAReport() throws Exception {
        signedIn(); activity.navigate("incidents"); awaitText("بلاغاتي الأخيرة"); assertNotNull(find("عطل في المركبة"));
        // Clearing the required title makes save refuse with a toast.
        click("تعديل البلاغ أو إغلاقه"); type("عنوان البلاغ", ""); click("حفظ"); assertEquals("أكمل الحقول المطلوبة", ShadowToast.getTextOfLatestToast());
        // The second spinner is set to its index-1 entry. After saving, the editor must close and
        // the list must show again.
        type("عنوان البلاغ", "إطار مثقوب"); spinners(activity.body).get(1).setSelection(1); click("حفظ"); await(() -> !activity.ui.open && find("بلاغاتي الأخيرة") != null);
        // The server's first incident must now be RESOLVED with the new title and MEDIUM severity.
        JSONObject report = server.incidents.get(0); assertEquals("RESOLVED", report.getString("status")); assertEquals("إطار مثقوب", report.getString("title")); assertEquals("MEDIUM", report.getString("severity"));
        // Details must show the resolved status, medium severity, the original description and no
        // photos.
        click("إطار مثقوب"); awaitText("التفاصيل والصور"); for (String text : new String[]{"تم الحل", "متوسطة", "ثقب في الإطار الخلفي", "صور مرفقة: 0"}) assertNotNull(text, find(text));
    }
}
