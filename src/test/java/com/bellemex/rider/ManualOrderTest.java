/*
 * Covers manual order entry. The district spinner is narrowed by search, the order number is read
 * from a rendered reference photo, and the typed value is stored in minor units. The test then
 * checks the order the server saved. OrderNumber.candidates is also checked on its own for label
 * preference, digit folding and phone filtering. Amount and location validation run both in the
 * order form and on a bare LocationFields.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** J5: a manual order with a district search, the number read from a reference photo, and a value. */
public class ManualOrderTest extends RiderHost {
    /**
     * Depth-first search for a Spinner whose content description equals the given text. It returns
     * the first match in child order, or null.
     */
    static Spinner spinner(View view, String description) {
        if (view instanceof Spinner && description.contentEquals(String.valueOf(view.getContentDescription()))) return (Spinner) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { Spinner found = spinner(((ViewGroup) view).getChildAt(i), description); if (found != null) return found; }
        return null;
    }
    /**
     * Advances main-looper time by 350 ms after typing, so a search posted with a delay up to that
     * long gets to run.
     */
    void search(String hint, String query) { type(hint, query); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)); }

    @Test public void registersAnOrderReadFromAReferencePhoto() throws Exception {
        signedIn(); awaitText("تسجيل طلب جديد"); click("تسجيل طلب جديد");
        // Five districts load, and the first shown selection is the expected default.
        Spinner districts = spinner(activity.body, "اختيار الحي"); await(() -> districts.getCount() == 5); assertEquals("العليا", districts.getSelectedItem());
        // The query narrows the list to two entries. Index 1 is the district the saved order later
        // carries as its area.
        search("بحث عن حي", "الياس"); await(() -> districts.getCount() == 2); districts.setSelection(1); shadowOf(Looper.getMainLooper()).idle();

        // A 900×200 white bitmap with 72 px black text gives the app a legible label to read the
        // number from.
        Bitmap label = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888); label.eraseColor(Color.WHITE); Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); ink.setColor(Color.BLACK); ink.setTextSize(72);
        new Canvas(label).drawText("Order #4587123", 40, 130, ink);
        // The photo box sits in the optional extras section. Picking the photo must fill the
        // order-number field with the digits read from it.
        click("إضافات اختيارية"); pick(photo(label)); await(() -> activity.val(field("رقم الطلب")).equals("4587123"));
        // 45.5 riyals must reach the server as 4550 minor units.
        type("قيمة الطلب بالريال", "45.5"); click("تسجيل الطلب والمتابعة"); awaitText("وصلت للمطعم");
        JSONObject order = server.orders.get(server.orders.size() - 1);
        assertEquals("4587123", order.getString("external_id")); assertEquals("الياسمين", order.getString("area")); assertEquals(4550, order.getLong("amount_minor")); assertEquals(1, order.getJSONArray("_photos").length());
    }

    @Test public void orderNumbersPreferTheLabelFoldDigitsAndDropPhones() {
        // The number after the order label wins over the 10-digit phone and over the unlabelled
        // 123456.
        assertArrayEquals(new String[]{"778899"}, OrderNumber.candidates("Call 0551234567 ref 123456\nOrder No. 778899"));
        // Arabic-Indic digits after the Arabic label fold to Latin, giving 45871.
        assertArrayEquals(new String[]{"45871"}, OrderNumber.candidates("رقم الطلب: ٤٥٨٧١"));
        // Numbers shaped like local and international phone numbers are dropped. The repeated
        // 123456 appears once, and candidates keep first-seen order.
        assertArrayEquals(new String[]{"123456", "JZ-99881"}, OrderNumber.candidates("0551234567 966512345678 123456 JZ-99881 123456"));
        // A four-digit number alone produces no candidates.
        assertEquals(0, OrderNumber.candidates("no numbers 1234").length);
    }

    @Test public void amountsAndLocationsAreCheckedBeforeSaving() throws Exception {
        // amount multiplies riyals by 100: "45.5" gives 4550 and "12" gives 1200.
        signedIn(); assertEquals(4550, activity.amount("45.5")); assertEquals(1200, activity.amount("12"));
        awaitText("تسجيل طلب جديد"); click("تسجيل طلب جديد"); Spinner districts = spinner(activity.body, "اختيار الحي"); await(() -> districts.getCount() == 5);
        // A value with three decimals cannot be stored in whole minor units and must be refused
        // with an error on the field.
        type("رقم الطلب", "JZ-5"); click("إضافات اختيارية"); type("قيمة الطلب بالريال", "12.345"); click("تسجيل الطلب والمتابعة");
        assertEquals("أدخل قيمة صحيحة أو اتركها فارغة", field("قيمة الطلب بالريال").getError().toString());
        // Selection 0 counts as no district picked and blocks saving.
        districts.setSelection(0); shadowOf(Looper.getMainLooper()).idle(); click("تسجيل الطلب والمتابعة"); assertNotNull(find("اختر الحي من القائمة"));

        // LocationFields is built straight into a bare layout, so its validation can be checked
        // apart from the order form.
        LinearLayout form = new LinearLayout(activity); LocationFields free = new LocationFields(activity, form, activity.token, "", 0, 0, "", false);
        // Until a city is picked from the list, validation explains that typing its name in the
        // search is not enough.
        Spinner cities = spinner(form, "اختيار المدينة"); await(() -> cities.getCount() == 5); assertEquals("اختر المدينة من القائمة؛ كتابة اسمها في البحث وحدها لا تكفي", free.validationMessage());
        // Picking the city at index 2 loads three district entries.
        cities.setSelection(2); shadowOf(Looper.getMainLooper()).idle(); Spinner places = spinner(form, "اختيار الحي"); await(() -> places.getCount() == 3);
        // An empty message means both city and district are chosen.
        assertEquals("اختر الحي من القائمة", free.validationMessage()); places.setSelection(1); shadowOf(Looper.getMainLooper()).idle(); assertEquals("", free.validationMessage());
    }
}
