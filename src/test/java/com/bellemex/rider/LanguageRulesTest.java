/*
 * Checks the text rules the account and performance pages use. Password messages in Arabic name
 * only the missing parts, while English states the whole rule. Translation falls back to the given
 * text, and an unknown language reads back as English. Numbers keep Latin digits under an Arabic
 * default locale.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the account and performance pages rest on: password messages, translation fallback and Latin digits. */
public class LanguageRulesTest extends RiderHost {
    @Test public void passwordMessagesNameMissingPartsInArabicAndTheWholeRuleOtherwise() {
        // "a1!" repeated 67 times gives 201 characters, one over the 200 limit.
        Context context = RuntimeEnvironment.getApplication(); String tooLong = "a1!".repeat(67);
        // "abc" misses length, digit and special character, so all three are listed. "123456#"
        // misses only the English letter, so only that is named.
        assertEquals("كلمة المرور تحتاج: 6 خانات على الأقل، رقم (0–9)، رمز خاص مثل ! أو @", PasswordUi.validationMessage(context, "abc"));
        assertEquals("كلمة المرور تحتاج: حرف إنجليزي", PasswordUi.validationMessage(context, "123456#"));
        // A password meeting every rule yields the empty string, which callers treat as valid.
        assertEquals("كلمة المرور يجب ألا تتجاوز 200 حرف", PasswordUi.validationMessage(context, tooLong)); assertEquals("", PasswordUi.validationMessage(context, "Rider#2026"));
        AppLanguage.set(context, "en");
        // In English the same short input gets the full rule sentence rather than the list of
        // missing parts.
        assertEquals("Use at least 6 characters, including an English letter, a number and a special character.", PasswordUi.validationMessage(context, "abc"));
        assertEquals("Password must be at most 200 characters", PasswordUi.validationMessage(context, tooLong));
    }

    @Test public void textFallsBackToTheGivenTextAndNumbersKeepLatinDigits() throws Exception {
        Context context = RuntimeEnvironment.getApplication(); AppLanguage.set(context, "ur");
        // Urdu has an entry for the home label. Text without a translation comes back exactly as
        // given.
        assertEquals("ہوم", AppLanguage.text(context, "الرئيسية")); assertEquals("نص بلا ترجمة", AppLanguage.text(context, "نص بلا ترجمة"));
        // Setting an unsupported code leaves get returning "en".
        AppLanguage.set(context, "en"); assertEquals("Alerts", AppLanguage.text(context, "التنبيهات")); AppLanguage.set(context, "xx"); assertEquals("en", AppLanguage.get(context));
        // The JVM default locale is switched to Arabic (Egypt) and restored in finally, so later
        // tests keep the device locale even if an assertion fails.
        Locale device = Locale.getDefault(); Locale.setDefault(new Locale("ar", "EG"));
        // Output must use Latin digits, a comma grouping separator and two decimals, so 1234.567
        // becomes 1,234.57. A JSON null field shows an em dash.
        try { assertEquals("1,234.57", RiderPerformance.number(new JSONObject().put("v", 1234.567), "v")); assertEquals("—", RiderPerformance.number(new JSONObject().put("v", JSONObject.NULL), "v")); }
        finally { Locale.setDefault(device); }
    }
}
