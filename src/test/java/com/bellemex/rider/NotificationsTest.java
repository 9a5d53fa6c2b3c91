/*
 * Opens the notifications tab and filters it to unread items. It then opens an order notification
 * from its card, which must open that order, drop the badge by one and mark the notification READ
 * on the server.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;

/** J9: unread notifications, opening one marks it read, drops the badge and opens its order. */
public class NotificationsTest extends RiderHost {
    @Test public void opensAnUnreadOrderNotification() throws Exception {
        // Child 3 of the bottom bar is the notifications tab.
        signedIn(); activity.bottomNav.getChildAt(3).performClick(); awaitText("تعليمات السلامة");
        // The unread filter hides the read item and keeps the order one. Filtering alone leaves
        // the badge at 2.
        click("غير مقروء"); await(() -> find("تعليمات السلامة") == null && find("طلب جديد مسند إليك") != null); assertEquals("2", activity.badge.getText().toString());
        // The card is two parents above the title. owner climbs from the button's text to its
        // clickable view.
        ViewGroup card = (ViewGroup) find("طلب جديد مسند إليك").getParent().getParent(); owner(find(card, "فتح وتمييز كمقروء", true)).performClick();
        awaitText("وصلت للمطعم"); assertNotNull(find("KT-558102"));
        // The badge falls to 1, and the server marks the first notification READ.
        assertEquals("1", activity.badge.getText().toString()); assertEquals("READ", server.notifications.get(0).getString("status"));
    }
}
