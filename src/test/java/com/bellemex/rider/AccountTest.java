/*
 * Drives the account tab end to end: it opens the account page, switches to English, changes the
 * password, signs in again, opens the privacy link and signs out. Each step waits on visible text,
 * toasts or activity fields, so the asserts follow the order the activity needs.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J14: account details, language, password change, privacy pages and sign-out. */
public class AccountTest extends RiderHost {
    @Test public void switchesLanguageChangesPasswordOpensPrivacyAndSignsOut() throws Exception {
        // Child 4 of the bottom bar is the account tab.
        signedIn(); activity.bottomNav.getChildAt(4).performClick(); awaitText("البيانات الشخصية"); assertNotNull(find("R-1042")); assertNotNull(find("0501234567"));
        // Item 1 of the language dialog is English, which must also give left-to-right and keep
        // the page.
        click("اللغة"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); awaitText("Personal details");
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection()); assertEquals("account", activity.page); assertNotNull(find("My account"));

        click("Change password"); type("Current password", "Rider#2026"); type("New password", "newpass"); type("Confirm new password", "newpass"); click("Save and sign in again");
        // A weak new password stops at the rule message and never reaches the server.
        assertEquals("Use at least 6 characters, including an English letter, a number and a special character.", field("New password").getError().toString());
        type("New password", "Newpass#7"); type("Confirm new password", "Newpass#7"); click("Save and sign in again"); await(() -> !activity.showingMain);
        // The old password must now be rejected and the new one accepted.
        type("ID number", "R-1042"); type("Password", "Rider#2026"); click("Sign in"); await(() -> "بيانات الدخول غير صحيحة".equals(ShadowToast.getTextOfLatestToast()));
        type("Password", "Newpass#7"); click("Sign in"); await(() -> activity.showingMain && activity.state != null);

        activity.bottomNav.getChildAt(4).performClick(); awaitText("Full privacy policy"); click("Full privacy policy");
        Intent browser = shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, browser.getAction()); assertEquals(PrivacyLinks.PRIVACY + "#english", browser.getData().toString());
        // Sign-out must clear the stored session.
        click("Sign out"); dialogButton(DialogInterface.BUTTON_POSITIVE); assertFalse(activity.showingMain); assertTrue(new SessionStore(activity).load().isEmpty());
    }
}
