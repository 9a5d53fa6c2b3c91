/*
 * Walks one sign-in through the form: an empty submit, wrong credentials, the show-password box
 * and then the right password. A second launch must then open the main screen at once, with the
 * token SessionStore saved.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1: sign-in without a session, its messages, the saved session and the start with one. */
public class SignInTest extends RiderHost {
    @Test public void signsInSavesTheTokenAndOpensHomeAtOnceNextTime() {
        launch(); assertFalse(activity.showingMain);
        // With both fields empty the app answers locally with a toast, before any request.
        click("تسجيل الدخول"); assertEquals("أدخل بيانات الدخول", ShadowToast.getTextOfLatestToast());
        type("رقم الهوية", "R-1042"); type("كلمة المرور", "wrong#1");
        click("تسجيل الدخول"); await(() -> "بيانات الدخول غير صحيحة".equals(ShadowToast.getTextOfLatestToast())); assertFalse(activity.showingMain);
        // Ticking the box must clear the transformation method that masks the field, so the typed
        // text shows.
        EditText password = field("كلمة المرور"); ((CheckBox) find("إظهار كلمة المرور")).setChecked(true); assertNull(password.getTransformationMethod());
        password.setText("Rider#2026"); click("تسجيل الدخول"); awaitText("متابعة الطلب");
        // The token SessionStore loads must equal the one the activity holds, and the second
        // launch relies on it.
        String token = new SessionStore(RuntimeEnvironment.getApplication()).load(); assertFalse(token.isEmpty()); assertEquals(token, activity.token);

        // showingMain is already true right after launch, before any page has loaded, so the
        // sign-in form is skipped.
        launch(); assertTrue(activity.showingMain); assertEquals(token, activity.token); awaitText("متابعة الطلب");
        assertNotNull(find("JZ-100231"));
    }
}
