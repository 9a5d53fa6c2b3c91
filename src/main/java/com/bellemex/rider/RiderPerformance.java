/*
 * Builds the rider's performance screen from JSON: a shift-progress card read from the activity's
 * experience object, and a monthly evaluation card read from the dashboard object passed to
 * render. render draws the title and calls progress first. It stops with a retry message when the
 * dashboard lacks either evaluation or policy, so the shift card still appears. Month navigation
 * writes the target month into the activity's shared filter before calling refresh. Every shown
 * figure goes through number, and each label comes from tr with Arabic, English and Urdu text in
 * that order.
 */
package com.bellemex.rider;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.YearMonth;
import java.util.Locale;

import org.json.JSONObject;

final class RiderPerformance {
    /**
     * Picks an ARGB colour for an order state. The completed flag wins over any state, and unknown
     * states fall back to BrandUi.MUTED.
     */
    static int stateColor(String state, boolean completed) {
        if (completed) return 0xFFDC2626;
        switch (state) {
            case "AT_RESTAURANT": return 0xFF8748CB;
            case "TO_RESTAURANT": return 0xFFB46508;
            case "PICKED_UP": return 0xFF15803D;
            case "TO_CUSTOMER": return 0xFF07876F;
            default: return BrandUi.MUTED;
        }
    }

    /**
     * Formats a JSON number for display. A null source, or a key that is missing or JSON null,
     * gives "—". Otherwise it uses US grouping and at most two fraction digits, so 1234.5 becomes
     * "1,234.5" and 3.0 becomes "3".
     */
    static String number(JSONObject source, String key) {
        if (source == null || source.isNull(key)) return "—";
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        return format.format(source.optDouble(key));
    }

    static void progress(MainActivity activity) {
        JSONObject experience = activity.experience;
        LinearLayout card = activity.card(activity.tr("متابعة الشفت", "Shift progress", "شفٹ کی پیش رفت"));
        // The shift count shows "—" whenever the experience has no shift, even if
        // shift_completed_orders is set.
        card.addView(RiderWidgets.info(activity, "bag", activity.tr("طلبات مسلّمة خلال الشفت", "Delivered during this shift", "اس شفٹ میں مکمل آرڈرز"),
                experience.isNull("shift") ? "—" : number(experience, "shift_completed_orders")));
        // The U+2066/U+2069 isolate marks keep the "done / target" figures in left-to-right order
        // inside Arabic or Urdu text.
        card.addView(activity.text(activity.tr("طلبات اليوم / التارجت اليومي: ", "Today's deliveries / daily target: ", "آج کے آرڈرز / روزانہ ہدف: ") + "\u2066" + number(experience, "completed_orders")
                + " / " + number(experience, "daily_target") + "\u2069", 14, BrandUi.NAVY));
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // optInt gives 0 when the key is absent. Values above 100 are capped, so 130 fills the
        // bar, while the text below still reads "130%".
        bar.setProgress(Math.min(100, experience.optInt("performance_percent")));
        bar.setContentDescription(activity.tr("تحقيق التارجت اليومي", "Daily target achieved", "روزانہ ہدف کی تکمیل"));
        card.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(8)));
        card.addView(activity.text(activity.tr("نسبة الإنجاز: ", "Target achieved: ", "حاصل شدہ ہدف: ") + "\u2066" + number(experience, "performance_percent") + "%\u2069",
                13, BrandUi.BLUE));
        // The idle pill appears only when idle_minutes is present. Whether it is drawn in alert
        // colours depends solely on the idle_alert flag, which defaults to false.
        if (!experience.isNull("idle_minutes")) {
            boolean overdue = experience.optBoolean("idle_alert");
            card.addView(RiderWidgets.pill(activity, activity.tr("دون طلب نشط منذ ", "No active order for ", "کوئی فعال آرڈر نہیں، ") + number(experience, "idle_minutes")
                    + activity.tr(" دقيقة", " minutes", " منٹ"), overdue ? 0xFFB42318 : BrandUi.MUTED,
                    overdue ? 0xFFFFEDE9 : BrandUi.PALE));
            if (overdue) {
                card.addView(activity.text(activity.tr("تجاوز الوقت 20 دقيقة. تواصل مع المشرف إذا احتجت مساعدة أو سجّل بلاغًا عند وجود عائق.",
                        "Over 20 minutes. Contact your supervisor if you need help, or report an obstacle.",
                        "20 منٹ سے زیادہ۔ مدد کے لیے نگران سے رابطہ کریں یا رکاوٹ کی رپورٹ دیں۔"), 13, BrandUi.MUTED));
                // The report button appears only when the activity exposes the report_my_incident
                // tool.
                if (activity.hasTool("report_my_incident")) activity.ui.secondary(card,
                        activity.tr("الإبلاغ عن عائق", "Report an obstacle", "رکاوٹ کی رپورٹ"), () -> activity.ui.categories(false));
            }
        }
    }

    /** Renders shift progress and the monthly evaluation from the dashboard data. */
    static void render(MainActivity activity, JSONObject dashboard) {
        activity.title(activity.body, activity.tr("أدائي وتقاريري", "My performance", "میری کارکردگی"));
        progress(activity);
        JSONObject monthly = dashboard.optJSONObject("evaluation");
        JSONObject policy = dashboard.optJSONObject("policy");
        // Both objects are needed because the card reads figures from evaluation and weights from
        // policy. Returning here leaves the shift card already drawn.
        if (monthly == null || policy == null) {
            activity.body.addView(activity.text(activity.tr("تعذر تحميل التقرير؛ اضغط شريط الاتصال للمحاولة مجددًا.",
                    "Report unavailable. Tap the connection bar to retry.",
                    "رپورٹ دستیاب نہیں۔ دوبارہ کوشش کے لیے کنکشن بار دبائیں۔"), 14, BrandUi.MUTED));
            return;
        }

        LinearLayout card = activity.card(activity.tr("التقييم الشهري", "Monthly evaluation", "ماہانہ جائزہ"));
        String month = dashboard.optString("month");
        // Precondition: month must be in yyyy-MM form, or YearMonth.parse throws.
        YearMonth selected = YearMonth.parse(month);
        // Takes the first seven characters of day, so day must begin with a yyyy-MM value, as in a
        // yyyy-MM-dd string.
        YearMonth current = YearMonth.parse(activity.experience.optString("day").substring(0, 7));
        LinearLayout navigation = new LinearLayout(activity);
        // Each button lambda captures selected, so a press moves one month from the month this
        // screen was built for.
        Button previous = BrandUi.button(activity, activity.tr("الشهر السابق", "Previous month", "پچھلا مہینہ"), false, () ->
                changeMonth(activity, selected.minusMonths(1).toString()));
        // 1999-01 is the earliest reachable month. From 1999-02, Previous is enabled; once on
        // 1999-01, isAfter is false and Previous is disabled.
        previous.setEnabled(selected.isAfter(YearMonth.of(1999, 1)));
        RiderWidgets.weighted(navigation, previous);
        TextView label = activity.text(month, 18, BrandUi.NAVY);
        label.setGravity(Gravity.CENTER);
        label.setTextDirection(View.TEXT_DIRECTION_LTR);
        RiderWidgets.weighted(navigation, label);
        Button next = BrandUi.button(activity, activity.tr("الشهر التالي", "Next month", "اگلا مہینہ"), false, () ->
                changeMonth(activity, selected.plusMonths(1).toString()));
        // Next is disabled once selected reaches the current month, so navigation never goes past
        // it. If selected equals current, isBefore is false.
        next.setEnabled(selected.isBefore(current));
        RiderWidgets.weighted(navigation, next);
        card.addView(navigation);
        // The jump-back button is added only while another month is being viewed.
        if (!selected.equals(current)) activity.ui.secondary(card, activity.tr("العودة للشهر الحالي", "Current month", "موجودہ مہینہ"),
                () -> changeMonth(activity, current.toString()));
        card.addView(activity.text(dashboard.optString("from") + " — " + dashboard.optString("to")
                + (dashboard.optBoolean("provisional") ? activity.tr(" · تقييم جارٍ", " · In progress", " · جاری جائزہ") : ""), 12, BrandUi.MUTED));
        // optString returns an empty string for a missing band, which falls to the default
        // "insufficient data" label.
        String band = monthly.optString("band");
        String bandLabel;
        switch (band) {
            case "EXCELLENT": bandLabel = activity.tr("ممتاز", "Excellent", "بہترین"); break;
            case "GOOD": bandLabel = activity.tr("جيد", "Good", "اچھا"); break;
            case "AVERAGE": bandLabel = activity.tr("متوسط", "Average", "اوسط"); break;
            case "FOLLOW_UP": bandLabel = activity.tr("يحتاج متابعة", "Needs follow-up", "نگرانی درکار"); break;
            case "WEAK": bandLabel = activity.tr("ضعيف", "Needs improvement", "بہتری درکار"); break;
            default: bandLabel = activity.tr("بيانات غير كافية للتقييم", "Insufficient data to rate", "جائزے کے لیے ڈیٹا ناکافی"); break;
        }
        // EXCELLENT and GOOD share one colour and WEAK has its own. Every other value, including
        // unknown or empty bands, uses BrandUi.BLUE.
        int color = band.equals("EXCELLENT") || band.equals("GOOD") ? 0xFF14834B
                : band.equals("WEAK") ? 0xFFB42318 : BrandUi.BLUE;
        card.addView(RiderWidgets.pill(activity, bandLabel, color, BrandUi.PALE));
        // The score row and the note at the end are mutually exclusive: one appears when score is
        // set, the other when it is null or missing.
        if (!monthly.isNull("score")) card.addView(RiderWidgets.info(activity, "chart",
                activity.tr("النتيجة", "Score", "اسکور"), "\u2066" + number(monthly, "score") + " / 100\u2069"));
        // Each row holds a JSON key, then its Arabic, English and Urdu labels. Rows are rendered
        // in this order, and missing keys show "—".
        String[][] metrics = {
                {"orders", "الطلبات المسلّمة", "Delivered orders", "مکمل آرڈرز"},
                {"target", "تارجت أيام الشفتات المنتهية", "Target for completed shift days", "ختم شفٹ کے دنوں کا ہدف"},
                {"target_percent", "تحقيق التارجت %", "Target achieved %", "ہدف کی تکمیل %"},
                {"present", "شفتات الحضور", "Shifts attended", "حاضری والی شفٹیں"},
                {"absent", "شفتات الغياب", "Shifts missed", "غیر حاضری"},
                {"late", "شفتات التأخير", "Late shifts", "تاخیر والی شفٹیں"},
                {"incidents", "البلاغات المسجلة", "Recorded reports", "درج رپورٹس"}
        };
        for (String[] metric : metrics) card.addView(RiderWidgets.info(activity, "chart", activity.tr(metric[1], metric[2], metric[3]),
                number(monthly, metric[0])));
        card.addView(activity.text(activity.tr("التارجت = أيام الشفتات المنتهية غير المعفاة × الهدف اليومي. تُستبعد الإجازات المعتمدة، ولا يعني عدم وجود شفت غيابًا.",
                "Target = eligible completed shift days × daily target. Approved leave is excluded; no shift does not mean absence.",
                "ہدف = ختم شدہ غیر مستثنیٰ شفٹ کے دن × روزانہ ہدف۔ منظور شدہ چھٹی خارج ہے؛ شفٹ نہ ہونا غیر حاضری نہیں۔"), 12, BrandUi.MUTED));
        card.addView(activity.text(activity.tr("أوزان التقييم: إنتاجية ", "Rating weights: productivity ", "جائزے کا وزن: پیداوار ") + number(policy, "productivity_weight")
                + "% · " + activity.tr("حضور ", "attendance ", "حاضری ")
                + number(policy, "attendance_weight") + "% · " + activity.tr("التزام بالمواعيد ", "punctuality ", "وقت کی پابندی ")
                + number(policy, "punctuality_weight") + "%", 12, BrandUi.MUTED));
        card.addView(activity.text(activity.tr("الحد الأدنى للتقييم: ", "Minimum completed shifts: ", "کم از کم ختم شدہ شفٹیں: ") + number(policy, "minimum_shifts"),
                12, BrandUi.MUTED));
        if (monthly.isNull("score")) card.addView(activity.text(
                activity.tr("تُعرض الأرقام المسجلة دون افتراض تقييم. الشكاوى والحوادث ليست عقوبات تلقائية.",
                        "Recorded figures are shown without assuming a rating. Complaints and accidents are not automatic penalties.",
                        "درج اعداد بغیر مفروضے کے دکھائے گئے ہیں۔ شکایات اور حادثات خودکار سزائیں نہیں ہیں۔"), 13, BrandUi.MUTED));
        // Clears the shared filter, which on this screen holds the selected month, after
        // navigating and before refresh.
        activity.ui.secondary(activity.body, activity.tr("عرض سجل الطلبات", "View order history", "آرڈرز کا ریکارڈ دیکھیں"), () -> {
            activity.navigate("orders");
            activity.filter = "";
            activity.refresh();
        });
    }

    /**
     * The filter must be set before refresh so the refresh sees the new month.
     */
    static void changeMonth(MainActivity activity, String month) {
        activity.filter = month;
        activity.refresh();
    }
}
