/*
 * Translates the app's Arabic UI strings into English or Urdu according to a language code saved
 * in the "ui" shared preferences. A static table keyed by the exact Arabic text is filled once,
 * when the class is first used. get reads the saved code, set writes it, and direction, pick, text
 * and texts all read that code on each call. A language change therefore applies the next time a
 * string or layout direction is resolved.
 */
package com.bellemex.rider;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class AppLanguage {
    /**
     * Each value is a two-element array: index 0 holds the English text and index 1 the Urdu text.
     * Because put replaces any earlier entry, a key registered again later keeps only its last
     * translation.
     */
    static final Map<String, String[]> words = new HashMap<>();

    static {
        // Lookups match the whole string exactly, so variants such as the phrase with and without
        // the "+ " prefix are registered separately. The multi-line welcome key only matches if
        // the caller's text contains the same newline.
        add("الرئيسية", "Home", "ہوم");
        add("الطلبات", "Orders", "آرڈرز");
        add("الخريطة", "Map", "نقشہ");
        add("التنبيهات", "Notifications", "اطلاعات");
        add("حسابي", "My account", "میرا اکاؤنٹ");
        add("طلباتي", "My orders", "میرے آرڈرز");
        add("الشفتات", "Shifts", "شفٹیں");
        add("البلاغات", "Reports", "رپورٹس");
        add("إبلاغ عن مشكلة", "Report an issue", "مسئلہ رپورٹ کریں");
        add("طلبات الموظف", "Employee requests", "ملازم کی درخواستیں");
        add("الحضور والانصراف", "Attendance", "حاضری");
        add("مستنداتي", "My documents", "میری دستاویزات");
        add("جديد", "New", "نیا");
        add("مقبول", "Accepted", "قبول شدہ");
        add("تم الاستلام", "Picked up", "وصول شدہ");
        add("تم التسليم", "Delivered", "پہنچا دیا گیا");
        add("ملغى", "Cancelled", "منسوخ");
        add("مخطط", "Planned", "منصوبہ بند");
        add("نشط", "Active", "فعال");
        add("مكتمل", "Completed", "مکمل");
        add("مفتوح", "Open", "کھلا");
        add("تم الحل", "Resolved", "حل شدہ");
        add("مقروء", "Read", "پڑھ لیا گیا");
        add("قيد المراجعة", "Under review", "زیر جائزہ");
        add("معتمد", "Approved", "منظور شدہ");
        add("مرفوض", "Rejected", "مسترد");
        add("خامل", "Idle", "فارغ");
        add("متوجه للمطعم", "Heading to restaurant", "ریستوراں کی طرف");
        add("في المطعم", "At restaurant", "ریستوراں میں");
        add("تم الاستلام — متوجه للعميل", "Picked up — heading to customer", "وصول شدہ — گاہک کی طرف");
        add("في مهمة", "On a task", "کام پر");
        add("غير متاح", "Unavailable", "دستیاب نہیں");
        add("قبول الطلب", "Accept order", "آرڈر قبول کریں");
        add("وصلت للمطعم", "Arrived at restaurant", "ریستوراں پہنچ گیا");
        add("استلمت الطلب", "Order picked up", "آرڈر وصول کر لیا");
        add("تسليم الطلب", "Deliver order", "آرڈر پہنچائیں");
        add("إلغاء الطلب", "Cancel order", "آرڈر منسوخ کریں");
        add("تعديل بيانات الطلب", "Edit order", "آرڈر تبدیل کریں");
        add("+ إضافة طلب يدوي", "+ Add manual order", "+ دستی آرڈر شامل کریں");
        add("إضافة طلب يدوي", "Add manual order", "دستی آرڈر شامل کریں");
        add("التفاصيل والصور", "Details and photos", "تفصیلات اور تصاویر");
        add("تسجيل الحضور بالموقع", "Check in with location", "مقام کے ساتھ حاضری");
        add("تسجيل الانصراف", "Check out", "روانگی درج کریں");
        add("تم الاطلاع", "Mark read", "پڑھا گیا نشان لگائیں");
        add("السابق", "Previous", "پچھلا");
        add("التالي", "Next", "اگلا");
        add("إرفاق صورة", "Attach photo", "تصویر شامل کریں");
        add("إزالة هذه الصورة", "Remove this photo", "یہ تصویر ہٹائیں");
        add("إرسال البلاغ", "Submit report", "رپورٹ بھیجیں");
        add("التفاصيل", "Details", "تفصیلات");
        add("رجوع", "Back", "واپس");
        add("حفظ", "Save", "محفوظ کریں");
        add("إرسال", "Send", "بھیجیں");
        add("تأكيد", "Confirm", "تصدیق");
        add("فهمت", "Understood", "سمجھ گیا");
        add("منخفضة", "Low", "کم");
        add("متوسطة", "Medium", "درمیانہ");
        add("عالية", "High", "زیادہ");
        add("حرجة", "Critical", "انتہائی اہم");
        add("إجازة", "Leave", "چھٹی");
        add("وثيقة", "Document", "دستاویز");
        add("دعم", "Support", "مدد");
        add("جديدة", "New", "نئے");
        add("مقبولة", "Accepted", "قبول شدہ");
        add("تم استلامها", "Picked up", "وصول شدہ");
        add("تم تسليمها", "Delivered", "پہنچائے گئے");
        add("ملغاة", "Cancelled", "منسوخ");
        add("كل الطلبات", "All orders", "تمام آرڈرز");
        add("تسجيل الدخول", "Sign in", "لاگ ان");
        add("كلمة المرور", "Password", "پاس ورڈ");
        add("رقم الهوية أو البريد الإلكتروني أو الجوال", "ID number, email or mobile", "شناختی نمبر، ای میل یا موبائل");
        add("تطبيق المندوب", "Courier app", "کوریئر ایپ");
        add("مرحبًا بك في\nفور إليمنتس", "Welcome to\nHarbor Couriers", "ہاربر کوریئرز میں\nخوش آمدید");
        add("الخصوصية والمساعدة", "Privacy and help", "رازداری اور مدد");
        add("جارٍ تحميل بياناتك…", "Loading your data…", "آپ کا ڈیٹا لوڈ ہو رہا ہے…");
        add("جارٍ الاتصال بالخادم…", "Connecting…", "رابطہ ہو رہا ہے…");
        add("لا توجد سجلات حتى الآن", "No records yet", "ابھی کوئی ریکارڈ نہیں");
        add("ستظهر هنا عندما تُضاف إلى حسابك.", "Records will appear here when added.", "ریکارڈ شامل ہونے پر یہاں نظر آئیں گے۔");
        // These two loaders run after the entries above, so any key they register again replaces
        // the translation set here.
        AccountCopy.load();
        OnboardingCopy.load();
        // This runs after the loaders and replaces the pair registered at the top for this key.
        // English therefore shows "Alerts" here, whatever was registered for it earlier.
        words.put("التنبيهات", new String[]{"Alerts", "اطلاعات"});
    }

    /**
     * Returns "ar" when no language has been saved yet.
     */
    static String get(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("language", "ar");
    }

    static void set(Context c, String code) {
        // Codes other than the three supported ones are ignored, so this method only ever stores a
        // value that the readers below handle. apply writes to disk in the background, but get
        // sees the new value at once.
        if (!Arrays.asList("ar", "en", "ur").contains(code)) return;
        c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("language", code).apply();
    }

    static int direction(Context c) {
        // Only English is left to right; Arabic, Urdu and any other stored value give right to
        // left.
        return get(c).equals("en") ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL;
    }

    static String pick(Context c, String ar, String en, String ur) {
        // Any stored value other than "en" or "ur" falls back to the Arabic argument.
        return get(c).equals("en") ? en : get(c).equals("ur") ? ur : ar;
    }

    /** Register an Arabic-keyed phrase and its {@code {English, Urdu}} pair. */
    static void add(String arabic, String english, String urdu) {
        words.put(arabic, new String[]{english, urdu});
    }

    static String text(Context c, String value) {
        // Arabic is the source language, so the value is returned unchanged, and a null value
        // passes through as null.
        if (value == null || get(c).equals("ar")) return value;
        String[] translated = words.get(value);
        // Strings that are not in the table come back as the Arabic input. For example, "حفظ" with
        // "ur" saved finds {"Save", "محفوظ کریں"} and returns index 1, the Urdu text. Any saved
        // code other than "en" selects index 1.
        return translated == null ? value : translated[get(c).equals("en") ? 0 : 1];
    }

    static String[] texts(Context c, String[] values) {
        // Cloning leaves the caller's array untouched and gives a result of the same length. Each
        // element then goes through text, so nulls and unknown strings are kept as they are.
        String[] translated = values.clone();
        for (int i = 0; i < values.length; i++) translated[i] = text(c, values[i]);
        return translated;
    }
}
