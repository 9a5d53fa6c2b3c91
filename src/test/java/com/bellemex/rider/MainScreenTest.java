/*
 * Checks the main screen after sign-in: the logo in the header, the connected status bar, five
 * bottom tabs with an unread badge of 2 and the seeded home content. A second test covers a lost
 * connection and an expired session that sends the rider back to sign-in with the saved token
 * cleared.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J2: header, connection bar, bottom navigation with the unread badge, and the home page. */
public class MainScreenTest extends RiderHost {
    @Test public void showsHeaderConnectionNavigationAndHome() throws Exception {
        signedIn(); awaitText("متابعة الطلب");
        // The logo must be the first child of the root's first child. The root child's toString is
        // the failure message.
        assertTrue(activity.root.getChildAt(0).toString(), ((android.view.ViewGroup) activity.root.getChildAt(0)).getChildAt(0) instanceof BrandUi.Logo);
        assertTrue(activity.connection.getText().toString().startsWith("● متصل بالنظام") && activity.connection.getText().toString().endsWith("اضغط للتحديث"));
        // The badge shows the seeded unread count of 2 and must be visible.
        assertEquals(5, activity.bottomNav.getChildCount()); assertEquals("2", activity.badge.getText().toString()); assertEquals(View.VISIBLE, activity.badge.getVisibility());
        // Each expected text doubles as the assertion message, so a failure names the missing one.
        for (String text : new String[]{"سالم العتيبي", "ID: R-1042", "مؤسسة المسار للتوصيل", "الشفت الحالي", "محطة العليا", "JZ-100231 · Jahez", "جديد · متابعة الطلب", "متابعة الشفت", "طلبات مكتملة", "تسجيل طلب جديد"})
            assertNotNull(text, find(text));

        // With the server stopped, tapping the status bar refreshes and fails. The bar switches to
        // its retry text and a connection-failure toast appears.
        server.stop(); activity.connection.performClick();
        await(() -> activity.connection.getText().toString().equals("تعذر التحديث • اضغط للمحاولة مجددًا"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تعذر الاتصال"));
    }

    @Test public void anExpiredSessionReturnsToSignIn() throws Exception {
        // Clearing the server's tokens makes the saved token invalid, so the next refresh hides
        // the main screen and SessionStore.load then returns the empty string.
        signedIn(); server.tokens.clear(); activity.refresh();
        await(() -> !activity.showingMain); assertEquals("انتهت الجلسة؛ سجّل الدخول مجددًا", ShadowToast.getTextOfLatestToast());
        assertEquals("", new SessionStore(activity).load());
    }
}
