/*
 * Builds the rider-facing screens: the home dashboard, the order flow from acceptance through
 * pickup, departure and delivery, manual order entry, incident reporting and the notification
 * list. Full-screen forms go through begin, which hides the main header and bottom navigation and
 * adds a back toolbar, and through close or leave, which undo that. The open and dirty fields
 * track whether such a form is showing and whether it has unsaved input. Each tool call goes
 * through submit, which holds one idempotency key per pending operation across retries and ignores
 * replies that arrive after the session token changed. Orders that isSalla accepts also load
 * shipment details from a separate endpoint, guarded by a request number so stale replies are
 * dropped.
 */
package com.bellemex.rider;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the form and order state for one MainActivity. Views go into the activity's body or root,
 * or into the open form's editorRoot, and network work goes through activity.execute, so results
 * come back as callbacks.
 */
final class RiderUi {
    final MainActivity activity;
    /**
     * True between begin and close. back and leave use it to decide whether a form must be torn
     * down, and currentSallaRequest drops shipment replies once it is false.
     */
    boolean open = false;
    /**
     * Set by watch and by the checkbox listeners on any edit, and cleared by begin, close and a
     * SUCCEEDED submit. leave asks for confirmation only while it is true.
     */
    boolean dirty = false;
    /**
     * Only read in this class: while it is above zero, leave refuses to navigate, the same as
     * while a request is in flight.
     */
    int pendingUploads = 0;
    /**
     * The root's first child as it was before the first toolbar was inserted. begin hides it and
     * close shows it again.
     */
    private View mainHeader;
    /**
     * The back-button bar that begin inserts at index 0 of activity.root. close removes it from
     * whatever parent holds it.
     */
    private View toolbar;
    /**
     * Vertical stack inside activity.body that each form screen fills. It is null when no form is
     * open.
     */
    private LinearLayout editorRoot;
    /**
     * Name passed to begin for the current form, such as "pickup" or "report". close resets it to
     * empty.
     */
    private String section = "";
    /**
     * Identity of the operation whose outcome is still unknown: the idempotency key, the tool name
     * and the serialized body that submit resends unchanged on retry. All three are empty when
     * nothing is pending.
     */
    private String operationKey = "", operationName = "", operationJson = "";
    /**
     * The order the current screen shows. The shipment-detail code reads its id and status and
     * compares the remote status against it.
     */
    private JSONObject activeOrder;
    /**
     * Tracks which order and token the latest shipment-detail request belongs to, so replies for
     * an earlier selection can be told apart.
     */
    private final SallaOrderScope sallaScope = new SallaOrderScope();
    /**
     * Container inside the order card that receives shipment details, errors and the reload
     * button. It is null for orders isSalla rejects and after clearSallaDetails.
     */
    private LinearLayout sallaContact;
    /**
     * sallaFetching blocks a second fetch while one is in flight. sallaPickup chooses the sender
     * block rather than the receiver. sallaDirections decides whether a map and a directions
     * button are shown.
     */
    private boolean sallaFetching = false, sallaPickup = false, sallaDirections = false;
    /**
     * Number returned by sallaScope.select for the latest selection. Each fetch captures it and
     * checks it again when the reply arrives.
     */
    private long sallaRequest;
    RiderUi(MainActivity activity) { this.activity = activity; }

    /**
     * Chooses among the three translations through the activity, so every caller passes all three
     * strings.
     */
    String tr(String ar, String en, String ur) { return activity.tr(ar, en, ur); }
    TextView text(String value, int size, int color) { return activity.text(value, size, color); }
    LinearLayout card(String title) { return activity.card(title); }
    /**
     * Creates a filled brand button, appends it to parent and returns it, so callers can relabel
     * it or replace its click listener.
     */
    Button primary(LinearLayout parent, String label, Runnable action) {
        Button b = BrandUi.button(activity, label, true, action); parent.addView(b); return b;
    }
    /**
     * Same as primary, except that false is passed to BrandUi.button for the secondary variant.
     */
    Button secondary(LinearLayout parent, String label, Runnable action) {
        Button b = BrandUi.button(activity, label, false, action); parent.addView(b); return b;
    }

    /**
     * Returns the employee object from activity.state. When the state or the key is missing it
     * returns a fresh empty object, so callers can use optString without null checks.
     */
    JSONObject employee() {
        JSONObject employee = activity.state == null ? null : activity.state.optJSONObject("employee");
        return employee == null ? new JSONObject() : employee;
    }

    /**
     * Treats a missing source, a JSON null and an empty string alike and returns the localized
     * "Unavailable" text. For example, {"city":null} gives "Unavailable" rather than "null".
     */
    String value(JSONObject source, String key) {
        String value = source == null || source.isNull(key) ? "" : source.optString(key);
        return value.isEmpty() ? tr("غير متاح", "Unavailable", "دستیاب نہیں") : value;
    }

    /**
     * Shows the current language by name. Any code other than "ar" or "en" is shown with the Urdu
     * name, and tapping the row opens the activity's language chooser.
     */
    void languageRow(LinearLayout card) {
        activity.rowLink(card, "globe", tr("اللغة", "Language", "زبان"),
                AppLanguage.get(activity).equals("ar") ? "العربية"
                        : AppLanguage.get(activity).equals("en") ? "English" : "اردو",
                activity::chooseLanguage);
    }

    /**
     * Tears down a form. It clears shipment state and resets every form and operation field, which
     * also drops a pending idempotency key. It then removes the toolbar, brings back the main
     * header and connection bar, and disposes any live location panel.
     */
    void close() {
        clearSallaDetails();
        open = false; dirty = false; section = ""; operationKey = ""; operationName = ""; operationJson = "";
        activeOrder = null; editorRoot = null;
        // Removes the toolbar from its actual parent rather than assuming activity.root, and only
        // while it is still attached.
        if (toolbar != null && toolbar.getParent() instanceof ViewGroup) ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        toolbar = null;
        // mainHeader is cleared after being shown, so the next begin captures the header afresh
        // from the root.
        if (mainHeader != null) mainHeader.setVisibility(View.VISIBLE); mainHeader = null;
        if (activity.connection != null) activity.connection.setVisibility(View.VISIBLE);
        // Forms store their map or location panel in activity.currentLocation. Disposing it here
        // keeps it from outliving the form that showed it.
        if (activity.currentLocation != null) { activity.currentLocation.dispose(); activity.currentLocation = null; }
    }

    /**
     * Runs action after leaving the current form, asking the user first when there are unsaved
     * edits.
     */
    void leave(Runnable action) {
        // Leaving is blocked outright while a request or an upload is pending; the user must wait
        // for its result.
        if (activity.acting || pendingUploads > 0) {
            activity.toast(tr("انتظر نتيجة العملية الحالية", "Wait for the current request", "موجودہ کارروائی کا انتظار کریں")); return;
        }
        // No dialog when no form is open or nothing was edited. close is still called, and it is
        // harmless without a form, then the action runs at once.
        if (!open || !dirty) { close(); action.run(); return; }
        // "Leave" closes the form and then runs action. "Keep editing" only dismisses the dialog.
        new LocalizedDialog(activity).setTitle(tr("مغادرة النموذج؟", "Leave this form?", "فارم چھوڑ دیں؟"))
                .setMessage(tr("التعديلات غير المرسلة ستُفقد. يمكنك البقاء وإكمالها.", "Unsubmitted changes will be lost. You can stay and finish.", "غیر بھیجی گئی تبدیلیاں ضائع ہوں گی۔ آپ رک کر مکمل کر سکتے ہیں۔"))
                .setPositiveButton(tr("مغادرة", "Leave", "چھوڑیں"), (d,w) -> { close(); action.run(); })
                .setNegativeButton(tr("متابعة التحرير", "Keep editing", "ترمیم جاری رکھیں"), null).show();
    }

    /**
     * Returns true when it consumed the press. An open form is left by navigating to the current
     * page again, which rebuilds it. Outside a form, any page other than home goes to home. On
     * home it returns false so the caller can apply its default.
     */
    boolean back() {
        if (open) { leave(() -> activity.navigate(activity.page)); return true; }
        if (!activity.page.equals("home")) { activity.navigate("home"); return true; } return false;
    }

    /**
     * Switches the screen into form mode and gives the caller a fresh, empty editorRoot. It may be
     * called while another form is open, as pickup does when it redraws itself from a submit
     * result.
     */
    void begin(String title, String name) {
        // Shipment state and any location panel from the previous screen are dropped first,
        // because the new form may be built for a different order.
        clearSallaDetails();
        if (activity.currentLocation != null) { activity.currentLocation.dispose(); activity.currentLocation = null; }
        // dirty is reset because the new form starts with no edits.
        open = true; dirty = false; section = name; activity.body.removeAllViews();
        if (activity.bottomNav != null) activity.bottomNav.setVisibility(View.GONE);
        // On the first begin, root child 0 is the main header and is saved. When a form is already
        // open, the toolbar sits at index 0 instead. It is removed and the saved header is kept,
        // so the toolbar is never saved as the header.
        if (toolbar != null) activity.root.removeView(toolbar); else mainHeader = activity.root.getChildAt(0);
        if (mainHeader != null) mainHeader.setVisibility(View.GONE);
        if (activity.connection != null) activity.connection.setVisibility(View.GONE);
        LinearLayout bar = new LinearLayout(activity); bar.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(4));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The arrow glyph depends on the language: one for English, the other for the
        // right-to-left languages. The button calls back, which goes through leave.
        Button back = BrandUi.button(activity, AppLanguage.get(activity).equals("en") ? "‹" : "›", false, this::back);
        back.setContentDescription(tr("رجوع", "Back", "واپس")); bar.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        TextView label = BrandUi.text(activity, title, 20, BrandUi.NAVY, true); label.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take the rest of the bar after the fixed 48dp
        // back button. Inserting at index 0 puts the toolbar above the content.
        bar.addView(label, new LinearLayout.LayoutParams(0, -2, 1)); toolbar = bar; activity.root.addView(toolbar, 0);
        // The scroll position is reset so a new form starts at its top, not at the previous page's
        // position.
        editorRoot = RiderWidgets.stack(activity, 0); activity.body.addView(editorRoot); activity.contentScroll.scrollTo(0, 0);
    }

    /**
     * Marks the form dirty on every text change, including text set in code after the watcher is
     * added.
     */
    void watch(EditText field) { field.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) { dirty = true; }
        public void afterTextChanged(Editable s) {}
    }); }

    /**
     * Closes any form and navigates to page. It is used after a finished operation, where no
     * confirmation is needed.
     */
    void finish(String page) { close(); activity.navigate(page); }

    /**
     * Sends one tool call and keeps its idempotency key until the outcome is known. The key is
     * cleared on any answered status, SUCCEEDED or not, or on a client error below 500. Any other
     * outcome keeps it, so the next attempt goes out under the same key.
     */
    void submit(Button button, String name, JSONObject payload, Consumer<JSONObject> done) {
        // Does nothing while another request runs or when this tool is not granted, so a double
        // tap cannot start a second operation.
        if (activity.acting || !activity.hasTool(name)) return;
        // Retries reuse the stored key and body so the server can recognise duplicates.
        if (operationKey.isEmpty()) { operationKey = UUID.randomUUID().toString(); operationName = name; operationJson = payload.toString(); }
        // Captures the session token and the stored operation before the call. On a retry these
        // come from the stored fields, so the first body is repeated even if payload differs.
        String token = activity.token, key = operationKey, tool = operationName, requestBody = operationJson; CharSequence old = button.getText();
        // acting, the disabled button and the saving label stop repeat taps. old keeps the label
        // to put back afterwards.
        activity.acting = true; button.setEnabled(false); button.setText(tr("جارٍ الحفظ…", "Saving…", "محفوظ ہو رہا ہے…"));
        // The call runs through activity.execute with the stored key, and the body is parsed again
        // from the stored string.
        activity.execute(() -> Api.call("/tools/" + tool, new JSONObject(requestBody), token, key), result -> {
            // The button is restored before the token check, so it recovers even when the reply is
            // discarded. Apart from that, a reply for a session whose token has since changed is
            // ignored.
            activity.acting = false; button.setEnabled(true); button.setText(old); if (!token.equals(activity.token)) return;
            // Any answered status ends the operation and drops its key. A non-SUCCEEDED status is a
            // final refusal that only shows the message, so the next submit sends the corrected
            // payload as a new operation.
            operationKey = ""; operationJson = ""; operationName = "";
            if (!result.optString("status").equals("SUCCEEDED")) { activity.toast(result.optString("message")); return; }
            // The form now counts as saved. done receives the "data" member when present, or else
            // the whole result.
            dirty = false; JSONObject data = result.optJSONObject("data"); done.accept(data == null ? result : data);
        }, error -> { activity.acting = false; button.setEnabled(true); button.setText(old); if (!token.equals(activity.token)) return;
            // A Failure with a status below 500 is a rejection, so the key is dropped and the
            // error is shown. For example, a 404 ends the operation, while a 503 or an exception
            // that is not a Failure keeps the key.
            if (error instanceof Api.Failure && ((Api.Failure) error).status < 500) { operationKey = ""; operationJson = ""; operationName = ""; activity.error(error); return; }
            // For any other failure the outcome is unknown, so the form stays filled and Retry
            // submits again. Because operationKey is still set, that retry reuses the same key,
            // tool and body.
            new LocalizedDialog(activity).setTitle(tr("لم يصل تأكيد الحفظ", "Save not yet confirmed", "محفوظ ہونے کی تصدیق نہیں ہوئی"))
                    .setMessage(tr("تفاصيلك ما زالت هنا. أعد المحاولة بنفس الطلب حتى لا تتكرر العملية.", "Your details are still here. Retry the same request to prevent duplicates.", "آپ کی تفصیلات محفوظ ہیں۔ نقل سے بچنے کے لیے وہی درخواست دوبارہ بھیجیں۔"))
                    .setPositiveButton(tr("إعادة المحاولة", "Retry", "دوبارہ کوشش"), (d,w) -> submit(button, tool, payload, done))
                    .setNegativeButton(tr("البقاء هنا", "Stay here", "یہیں رہیں"), null).show(); });
    }

    /**
     * Renders the home dashboard from activity.state, activity.experience and data. Riders also
     * get the order button, the current-order or ready card, the journey steps and the metrics. It
     * throws when the first entry of data.items is not an object.
     */
    void home(JSONObject data) throws Exception {
        if (activity.state.optBoolean("simulation")) activity.body.addView(text(tr("بيانات محاكاة للاختبار — ليست عمليات فعلية", "Simulation data — not real operations", "تجرباتی ڈیٹا — حقیقی کارروائیاں نہیں"), 12, BrandUi.MUTED));
        // Rider-only parts depend on role being exactly "rider"; every other role is shown as a
        // general employee.
        JSONObject employee = employee(); boolean rider = activity.state.optString("role").equals("rider"); LinearLayout identity = card(""); identity.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(activity.avatar(58), new LinearLayout.LayoutParams(activity.dp(58), activity.dp(58)));
        LinearLayout labels = RiderWidgets.stack(activity, 8); labels.addView(text(tr("مرحبًا،", "Hello,", "خوش آمدید،"), 12, BrandUi.MUTED));
        labels.addView(BrandUi.text(activity, activity.state.optString("name"), 18, BrandUi.NAVY, true));
        // Falls back to the id field when employee_number is absent.
        TextView employeeId = text("ID: " + employee.optString("employee_number", employee.optString("id")), 11, BrandUi.MUTED);
        // Left-to-right direction keeps the id readable inside right-to-left layouts. The role
        // label is appended after it.
        employeeId.setTextDirection(View.TEXT_DIRECTION_LTR); employeeId.setText(employeeId.getText() + " · " + (rider ? tr("مندوب توصيل", "Delivery courier", "ڈیلیوری کوریئر") : tr("موظف", "Employee", "ملازم")));
        labels.addView(employeeId); header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); identity.addView(header);
        LinearLayout work = new LinearLayout(activity); work.setGravity(Gravity.CENTER_VERTICAL); boolean duty = activity.experience.optBoolean("on_duty");
        work.addView(RiderWidgets.pill(activity, duty ? tr("● في العمل", "● On duty", "● ڈیوٹی پر") : tr("خارج الدوام", "Off duty", "ڈیوٹی سے باہر"), duty ? 0xFF15864E : BrandUi.MUTED, duty ? 0xFFE4F7ED : BrandUi.PALE));
        // Riders see their translated work state, defaulting to IDLE; others see their job title.
        // Both follow the city.
        TextView location = text(value(employee, "city") + " · " + (rider ? activity.word(activity.state.optString("work_state", "IDLE")) : value(employee, "job_title")), 11, BrandUi.MUTED);
        // The state color also depends on the idle_alert flag.
        if (rider) location.setTextColor(RiderPerformance.stateColor(activity.state.optString("work_state"), activity.experience.optBoolean("idle_alert"))); location.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        work.addView(location, new LinearLayout.LayoutParams(0, -2, 1)); identity.addView(work);
        if (rider) {
            // optString turns a JSON null into the text "null", so that text is filtered out as
            // well as the empty string.
            String partner = activity.experience.optString("partner_name", ""); if (!partner.isEmpty() && !partner.equals("null"))
                identity.addView(text(tr("شريك التشغيل: ", "Operating partner: ", "آپریٹنگ پارٹنر: ") + partner, 12, BrandUi.MUTED));
            String supervisor = activity.experience.optString("supervisor_name", ""); if (!supervisor.isEmpty() && !supervisor.equals("null"))
                identity.addView(text(tr("المشرف: ", "Supervisor: ", "نگران: ") + supervisor, 12, BrandUi.MUTED));
        }
        // The shift card gets a pale background. Like the identity card, it comes from
        // activity.card.
        JSONObject shift = activity.experience.optJSONObject("shift"); LinearLayout shiftCard = card(""); shiftCard.setBackground(BrandUi.rounded(activity, BrandUi.PALE, 16)); LinearLayout shiftHeader = new LinearLayout(activity); shiftHeader.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout shiftLabels = RiderWidgets.stack(activity, 0); shiftLabels.addView(BrandUi.text(activity, tr("الشفت الحالي", "Current shift", "موجودہ شفٹ"), 13, BrandUi.BLUE, true));
        // Without a current shift, the card says so and shows no station, countdown or check-in.
        TextView shiftTime = shift == null ? text(tr("لا يوجد شفت جارٍ الآن", "No current shift", "ابھی کوئی شفٹ جاری نہیں"), 12, BrandUi.MUTED)
                : text(activity.time(shift.optString("start_at")) + " — " + activity.time(shift.optString("end_at")), 10, BrandUi.MUTED);
        if (shift != null) shiftLabels.addView(text(shift.optString("station"), 11, BrandUi.MUTED));
        shiftLabels.addView(shiftTime); shiftHeader.addView(shiftLabels, new LinearLayout.LayoutParams(0, -2, 1));
        if (shift != null) { LinearLayout remain = RiderWidgets.stack(activity, 5); remain.addView(text(tr("الوقت المتبقي", "Time remaining", "باقی وقت"), 10, BrandUi.MUTED));
            // The clock starts from remaining_seconds. It passes true, while the elapsed-time
            // clock on the delivery screen passes false.
            remain.addView(new RiderWidgets.Clock(activity, activity.experience.optLong("remaining_seconds"), true)); shiftHeader.addView(remain); } shiftCard.addView(shiftHeader);
        // Check-in is offered only while the shift has no check_in recorded and the tool is
        // granted. It starts the location disclosure with the shift id.
        if (shift != null && shift.isNull("check_in") && activity.hasTool("check_in")) primary(shiftCard, tr("تأكيد الحضور بالموقع", "Check in with location", "مقام کے ساتھ حاضری"), () -> activity.locationDisclosure(shift.optString("id")));
        shiftCard.setClickable(true); shiftCard.setFocusable(true); shiftCard.setContentDescription(tr("تفاصيل الشفتات والحضور", "Shift and attendance details", "شفٹ اور حاضری کی تفصیل"));
        shiftCard.setOnClickListener(v -> activity.navigate("shifts"));
        // Only the first item of data.items is shown as the current order.
        JSONArray orders = data.optJSONArray("items"); if (rider) {
            if (activity.hasTool("create_my_order")) { Button manual = primary(activity.body, tr("تسجيل طلب جديد", "Register a new order", "نیا آرڈر درج کریں"), this::manualOrder);
                // A second line on the button explains what follows.
                manual.setText(manual.getText() + "\n" + tr("أدخل بيانات الطلب ثم تابع مراحل التوصيل", "Enter order details, then follow delivery steps", "آرڈر کی تفصیل درج کر کے ترسیل جاری رکھیں")); manual.setTextSize(15); }
            if (orders != null && orders.length() > 0) { JSONObject order = orders.getJSONObject(0); LinearLayout current = card(""); current.addView(text(value(order, "external_id") + " · " + value(order, "platform"), 14, BrandUi.NAVY));
                // The steps follow workState rather than the raw status, so an accepted order
                // shows only its first step lit.
                steps(current, workState(order)); primary(current, activity.word(order.optString("status")) + " · " + tr("متابعة الطلب", "Continue order", "آرڈر جاری رکھیں"), () -> openOrder(order)); }
            else { LinearLayout ready = card(""); ready.addView(text(tr("جاهز للطلب القادم", "Ready for your next order", "اگلے آرڈر کے لیے تیار"), 14, BrandUi.BLUE)); steps(ready, ""); }
            metrics(); RiderPerformance.progress(activity);
        }
        LinearLayout actions = new LinearLayout(activity);
        // Clears the filter after navigating and then refreshes, so the orders page loads without
        // a leftover filter.
        if (rider) RiderWidgets.actionTile(actions, "document", tr("الطلبات", "Orders", "آرڈرز"), tr("عرض سجل الطلبات", "Order history", "آرڈرز کا ریکارڈ"), () -> { activity.navigate("orders"); activity.filter = ""; activity.refresh(); }, BrandUi.BLUE);
        if (rider) RiderWidgets.actionTile(actions, "chart", tr("أدائي وتقاريري", "My performance", "میری کارکردگی"), tr("الشفت والتقييم الشهري", "Shift and monthly rating", "شفٹ اور ماہانہ درجہ بندی"), () -> activity.navigate("performance"), BrandUi.BLUE);
        activity.body.addView(actions); LinearLayout tools = new LinearLayout(activity);
        // The interruption tile opens the categories with urgent set to true, which presets high
        // severity and ticks the stopped-work box.
        if (activity.hasTool("report_my_incident")) RiderWidgets.actionTile(tools, "pause", tr("توقف عن العمل", "Work interruption", "کام میں رکاوٹ"), tr("أبلغ عن مشكلة أو توقف", "Report an issue or work stop", "مسئلہ یا توقف رپورٹ کریں"), () -> categories(true), 0xFFE89721);
        // The location tile is always present, unlike the tool-gated interruption tile.
        RiderWidgets.actionTile(tools, "pin", tr("موقعي الآن", "My location", "میرا مقام"), tr("عرض الموقع وتحديثه", "View and refresh", "دیکھیں اور تازہ کریں"), () -> activity.navigate("map"), BrandUi.BLUE);
        activity.body.addView(tools);
    }

    /**
     * Draws four steps and lights each step up to reached. DELIVERED lights all four, TO_CUSTOMER
     * three, PICKED_UP two, and an empty state none. Any other state, such as TO_RESTAURANT,
     * lights only the first.
     */
    void steps(LinearLayout parent, String state) { LinearLayout journey = new LinearLayout(activity); String[] labels = {tr("طلب جديد", "New order", "نیا آرڈر"), tr("تم الاستلام", "Picked up", "وصول شدہ"), tr("متوجه للعميل", "To customer", "گاہک کی طرف"), tr("تم التسليم", "Delivered", "پہنچایا گیا")}; String[] icons = {"document","bag","truck","check"}; int reached = state.equals("DELIVERED") ? 3 : state.equals("TO_CUSTOMER") ? 2 : state.equals("PICKED_UP") ? 1 : state.isEmpty() ? -1 : 0;
        // Each step gets equal weight, so the four share the row width.
        for (int i = 0; i < labels.length; i++) { LinearLayout step = RiderWidgets.stack(activity, 3); step.setGravity(Gravity.CENTER); boolean active = i <= reached; step.addView(BrandUi.icon(activity, icons[i], active ? BrandUi.BLUE : BrandUi.MUTED, 23)); TextView label = text(labels[i], 10, active ? BrandUi.BLUE : BrandUi.MUTED); label.setGravity(Gravity.CENTER); step.addView(label); journey.addView(step, new LinearLayout.LayoutParams(0, -2, 1)); } parent.addView(journey); }

    /**
     * Builds four equal metric tiles. Distance and performance show a dash when missing or null;
     * completed orders and target show a dash only when the key is missing. Distance is formatted
     * with one decimal in Locale.US, so 12.345 shows as 12.3 with a dot in every language. A note
     * follows when distance is null.
     */
    void metrics() { LinearLayout metrics = new LinearLayout(activity); RiderWidgets.weighted(metrics, RiderWidgets.tile(activity, "road", activity.experience.isNull("distance_km") ? "—" : String.format(Locale.US, "%.1f", activity.experience.optDouble("distance_km")), tr("مسافة اليوم · كم", "Today · km", "آج · کلومیٹر"))); RiderWidgets.weighted(metrics, RiderWidgets.tile(activity, "clock", activity.experience.has("completed_orders") ? RiderPerformance.number(activity.experience, "completed_orders") : "—", tr("طلبات مكتملة", "Completed", "مکمل آرڈرز"))); RiderWidgets.weighted(metrics, RiderWidgets.tile(activity, "target", activity.experience.has("daily_target") ? RiderPerformance.number(activity.experience, "daily_target") : "—", tr("الهدف اليومي", "Daily target", "روزانہ ہدف"))); RiderWidgets.weighted(metrics, RiderWidgets.tile(activity, "chart", !activity.experience.isNull("performance_percent") ? RiderPerformance.number(activity.experience, "performance_percent") + "%" : "—", tr("تحقيق الهدف", "Target achieved", "حاصل شدہ ہدف"))); activity.body.addView(metrics); if (activity.experience.isNull("distance_km")) activity.body.addView(text(tr("مسافة اليوم غير متاحة حاليًا في سجل النظام.", "Today's distance is not available in system records.", "آج کا فاصلہ نظام کے ریکارڈ میں دستیاب نہیں۔"), 10, BrandUi.MUTED)); }

    /**
     * Opens the manual order form. It needs at least one platform account in experience; otherwise
     * it only asks for a refresh.
     */
    void manualOrder() {
        JSONArray accounts = activity.experience.optJSONArray("platforms");
        if (accounts == null || accounts.length() == 0) { activity.toast(tr("حدّث بيانات الشركاء قبل إضافة طلب", "Refresh partner data before adding an order", "آرڈر شامل کرنے سے پہلے پارٹنرز کا ڈیٹا تازہ کریں")); return; }
        begin(tr("تسجيل الطلب", "Register order", "آرڈر درج کریں"), "manual"); LinearLayout card = RiderWidgets.surface(activity); editorRoot.addView(card);
        // The names are copied into an array so that the spinner position indexes the same list
        // when saving.
        String[] platforms = new String[accounts.length()]; for (int i = 0; i < platforms.length; i++) platforms[i] = accounts.optJSONObject(i).optString("name");
        Spinner platform = activity.choices(card, tr("المنصة / الشريك", "Platform / partner", "پلیٹ فارم / پارٹنر"), platforms, 0); platform.setMinimumHeight(activity.dp(52)); platform.setBackground(BrandUi.rounded(activity, BrandUi.PALE, 12));
        EditText externalId = activity.input(card, tr("رقم الطلب", "Order number", "آرڈر نمبر"), "", false); externalId.setTextDirection(View.TEXT_DIRECTION_LTR); externalId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); watch(externalId);
        card.addView(RiderWidgets.info(activity, "clock", tr("وقت الاستلام", "Pickup time", "وصولی کا وقت"), tr("يُعتمد تلقائيًا عند تأكيد الاستلام", "Recorded when pickup is confirmed", "وصولی کی تصدیق پر درج ہوگا")));
        // A missing work_city becomes an empty object, so the city id falls back to the given
        // default and the district to 0.
        JSONObject city = activity.state.optJSONObject("work_city"); if (city == null) city = new JSONObject();
        int district = city.optInt("district_id");
        // LocationFields builds the delivery-area pickers into the card. Later it supplies the
        // district name and adds its own fields to the payload.
        card.addView(text(tr("منطقة التوصيل", "Delivery area", "ڈیلیوری کا علاقہ"), 14, BrandUi.NAVY)); LocationFields address = new LocationFields(activity, card, activity.token, "", city.optInt("id", 21282), district, activity.workCityName(), true);
        card.addView(text(tr("الحي مطلوب في النظام؛ اختر حي الطلب الفعلي.", "The system requires the actual delivery district.", "نظام میں اصل ڈیلیوری محلہ ضروری ہے۔"), 11, BrandUi.MUTED));
        // The optional extras start hidden, and the button toggles them.
        LinearLayout details = RiderWidgets.stack(activity, 0); details.setVisibility(View.GONE); secondary(card, tr("إضافات اختيارية · صورة الرقم وقيمة الطلب", "Optional · reference photo and order value", "اختیاری · نمبر کی تصویر اور آرڈر کی قیمت"), () -> details.setVisibility(details.getVisibility() == View.GONE ? View.VISIBLE : View.GONE)); card.addView(details);
        // The reference evidence box is tied to externalId. The value field accepts decimal
        // numbers.
        MainActivity.EvidenceBox reference = activity.new EvidenceBox(details, "order_reference", externalId); EditText value = activity.input(details, tr("قيمة الطلب بالريال (اختياري)", "Order value in SAR (optional)", "آرڈر کی قیمت ریال میں (اختیاری)"), "", false); value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); watch(value);
        // The button is created with an empty action and then given its real listener, because the
        // listener must pass the button itself to submit. The checks run in order: evidence, order
        // number, address.
        Button save = primary(editorRoot, tr("تسجيل الطلب والمتابعة", "Register and continue", "درج کریں اور جاری رکھیں"), () -> {}); save.setOnClickListener(v -> { if (!reference.ready(false)) return;
            if (activity.val(externalId).isEmpty()) { externalId.setError(tr("أدخل رقم الطلب", "Enter the order number", "آرڈر نمبر لکھیں")); externalId.requestFocus(); return; }
            if (!address.valid()) { address.focusInvalid(); return; }
            // amount_minor is null when the value is blank. Otherwise activity.amount converts it,
            // and any exception there goes to the catch below, which marks the value field. Orders
            // created here start as ACCEPTED.
            try { JSONObject payload = activity.obj("platform", platforms[platform.getSelectedItemPosition()], "external_id", activity.val(externalId), "area", address.districtName(),
                    "amount_minor", activity.val(value).isEmpty() ? JSONObject.NULL : activity.amount(activity.val(value)), "status", "ACCEPTED", "reference_photos", reference.ids);
                // address.put adds the location fields. On success the returned order goes to
                // openOrder, which sends an ACCEPTED order to pickup.
                address.put(payload); submit(save, "create_my_order", payload, created -> openOrder(created));
            } catch (Exception error) { value.setError(tr("أدخل قيمة صحيحة أو اتركها فارغة", "Enter a valid value or leave empty", "درست قیمت لکھیں یا خالی چھوڑیں")); }});
    }

    /**
     * A JSON null entry_source becomes an empty string before the check. The last argument is
     * false, so source_read_only is ignored here.
     */
    static boolean isSalla(JSONObject order) { return order != null && SallaOrderScope.readOnly(order.isNull("entry_source") ? "" : order.optString("entry_source"), order.optString("platform"), false); }
    /**
     * Same test as isSalla, but it passes the order's source_read_only flag. A null order is never
     * read-only.
     */
    static boolean readOnlyOrder(JSONObject order) { return order != null && SallaOrderScope.readOnly(order.isNull("entry_source") ? "" : order.optString("entry_source"), order.optString("platform"), order.optBoolean("source_read_only")); }

    /**
     * Routes an order to its screen by status. PICKED_UP goes to carrying while departure is still
     * pending, and to the journey otherwise. NEW and ACCEPTED go to pickup. Any other status, such
     * as DELIVERED, clears activeOrder, closes an open form to the orders page and shows the
     * order's evidence view.
     */
    void openOrder(JSONObject order) { if (order == null) return; clearSallaDetails(); activeOrder = order; String status = order.optString("status"); if (status.equals("PICKED_UP")) { if (workState(order).equals("PICKED_UP")) carrying(order); else deliveryJourney(order, false); } else if (status.equals("NEW") || status.equals("ACCEPTED")) pickup(order); else { activeOrder = null; if (open) finish("orders"); activity.showEvidence("orders", order.optString("id")); } }
    /**
     * Order number and platform rows shared by each order screen.
     */
    void orderInfo(LinearLayout card, JSONObject order) { card.addView(RiderWidgets.info(activity, "calendar", tr("رقم الطلب", "Order number", "آرڈر نمبر"), value(order, "external_id"))); card.addView(RiderWidgets.rule(activity)); card.addView(RiderWidgets.info(activity, "bag", tr("المنصة", "Platform", "پلیٹ فارم"), value(order, "platform"))); }

    /**
     * Forgets the shipment request and empties its container. Replies still in flight then fail
     * currentSallaRequest, because sallaContact is null.
     */
    void clearSallaDetails() { sallaScope.clear(); sallaFetching = false; if (sallaContact != null) sallaContact.removeAllViews(); sallaContact = null; }
    /**
     * Keeps the container but clears the request and shows a reload note. sallaContact stays set
     * so that resumeSallaDetails can fill it again.
     */
    void suspendSallaDetails() { if (sallaContact == null) return; sallaScope.clear(); sallaFetching = false; removeSallaContact(); sallaContact.addView(text(tr("بيانات الشحنة تُحمّل عند العودة للتطبيق", "Shipment details reload when you return", "واپسی پر شپمنٹ کی تفصیل دوبارہ لوڈ ہوگی"), 12, BrandUi.MUTED)); }
    /**
     * Starts a fresh request number for the active order and the current token, then fetches.
     */
    void resumeSallaDetails() { if (sallaContact != null && activeOrder != null) { sallaRequest = sallaScope.select(activeOrder.optString("id"), activity.token); refreshSallaDetails(); } }
    /**
     * Empties the container and disposes any map it held, since that map is also stored in
     * activity.currentLocation.
     */
    void removeSallaContact() { if (sallaContact != null) sallaContact.removeAllViews(); if (activity.currentLocation != null) { activity.currentLocation.dispose(); activity.currentLocation = null; } }

    /**
     * Adds the shipment section only for orders isSalla accepts. pickup chooses the sender block,
     * and route turns on the map and directions. A loading note shows until the first reply.
     */
    void sallaDetails(LinearLayout card, JSONObject order, boolean pickup, boolean route) { if (!isSalla(order)) return; sallaPickup = pickup; sallaDirections = route; sallaContact = RiderWidgets.stack(activity, 0); card.addView(sallaContact); sallaContact.addView(text(tr("جارٍ تحميل تفاصيل الشحنة المسندة إليك…", "Loading your assigned shipment…", "آپ کی مقررہ شپمنٹ لوڈ ہو رہی ہے…"), 12, BrandUi.MUTED)); sallaRequest = sallaScope.select(order.optString("id"), activity.token); refreshSallaDetails(); }
    /**
     * A reply counts only if all of these hold: the form is open, the main screen is showing and
     * resumed, the token is unchanged, the active order's status is still active, sallaScope
     * matches this request, order and token, and the container exists.
     */
    boolean currentSallaRequest(long request, String order, String token) { return open && activity.showingMain && activity.resumed && token.equals(activity.token) && activeOrder != null && SallaOrderScope.active(activeOrder.optString("status")) && sallaScope.matches(request, order, token) && sallaContact != null; }

    /**
     * Skips the fetch while another fetch runs, when there is no container or active order, while
     * the activity is paused, or while a submit is in flight. The id, token and request number are
     * captured so the reply can be matched.
     */
    void refreshSallaDetails() { if (sallaFetching || sallaContact == null || activeOrder == null || !activity.resumed || activity.acting) return; String order = activeOrder.optString("id"), token = activity.token; long request = sallaRequest;
        // The order id is URI-encoded into the path. This read sends no idempotency key.
        if (!currentSallaRequest(request, order, token)) return; sallaFetching = true; activity.execute(() -> Api.call("/salla/orders/" + Uri.encode(order), null, token, null), details -> {
            // sallaFetching is reset only after the reply is known to be current. Details are
            // shown only when they name this order, have both sender and receiver, and have cash
            // on delivery explicitly false; a missing flag counts as enabled.
            if (!currentSallaRequest(request, order, token)) return; sallaFetching = false; if (!order.equals(details.optString("order_id")) || details.optBoolean("cash_on_delivery_enabled", true)
                    || details.optJSONObject("sender") == null || details.optJSONObject("receiver") == null) { sallaUnavailable(); return; }
            // A remote DELIVERED or CANCELLED closes the form, and another inactive status shows
            // the retry panel. An active status that differs from the local one closes the form
            // with a hint to reopen, so an out-of-date stage is never acted on.
            String remote = details.optString("status", "");
            if (!SallaOrderScope.active(remote)) { if (remote.equals("DELIVERED") || remote.equals("CANCELLED")) finish("orders"); else sallaUnavailable(); return; }
            if (!remote.equals(activeOrder.optString("status"))) { finish("orders"); activity.toast(tr("تغيرت حالة الطلب؛ افتحه مجددًا لعرض المرحلة الحالية", "The order changed; reopen it for its current stage", "آرڈر کی حالت بدل گئی؛ موجودہ مرحلے کے لیے دوبارہ کھولیں")); return; }
            // Old content and any map are removed before redrawing. The tracking row shows only
            // when a tracking number is present.
            removeSallaContact(); String tracking = details.optString("tracking_number", ""); if (!tracking.isEmpty()) sallaContact.addView(RiderWidgets.info(activity, "document", tr("رقم التتبع", "Tracking number", "ٹریکنگ نمبر"), tracking));
            // Pickup screens show the sender, and delivery screens the receiver.
            showSallaContact(details.optJSONObject(sallaPickup ? "sender" : "receiver"), sallaPickup); JSONArray packages = details.optJSONArray("packages");
            if (packages != null && packages.length() > 0) { sallaContact.addView(RiderWidgets.rule(activity)); sallaContact.addView(BrandUi.text(activity, tr("محتويات الشحنة", "Shipment contents", "شپمنٹ کا سامان"), 14, BrandUi.NAVY, true));
                // At most 100 package lines are drawn, so 150 packages show the first 100. Entries
                // that are not objects are skipped.
                for (int i = 0; i < Math.min(packages.length(), 100); i++) { JSONObject item = packages.optJSONObject(i); if (item != null) sallaContact.addView(text(item.optString("name") + " × " + item.optInt("quantity"), 12, BrandUi.MUTED)); } }
            sallaContact.addView(text(tr("التوصيل دون تحصيل نقدي. بيانات الطلب من سلة ولا تُعدّل يدويًا.", "No cash collection. Salla order details cannot be edited manually.", "نقد وصولی نہیں۔ سلہ کی آرڈر تفصیل دستی طور پر تبدیل نہیں ہو سکتی۔"), 11, BrandUi.MUTED));
        }, error -> { if (!currentSallaRequest(request, order, token)) return; sallaFetching = false; if (error instanceof Api.Failure) { int status = ((Api.Failure)error).status; if (status == 403 || status == 404) { finish("orders"); activity.toast(tr("الشحنة لم تعد نشطة أو مسندة إلى حسابك", "This shipment is no longer active or assigned to you", "یہ شپمنٹ اب فعال یا آپ کو مقرر نہیں ہے")); return; } if (status == 401) { activity.error(error); return; } }
            sallaUnavailable(); });
    }

    /**
     * Replaces the section with an error and a reload button. The button calls
     * refreshSallaDetails, which still applies its guards.
     */
    void sallaUnavailable() { removeSallaContact(); sallaContact.addView(text(tr("تعذر تحميل تفاصيل الشحنة. أعد المحاولة قبل الاتصال أو التوجه.", "Cannot load shipment details. Retry before calling or navigating.", "شپمنٹ کی تفصیل لوڈ نہیں ہوئی۔ کال یا روانگی سے پہلے دوبارہ کوشش کریں۔"), 13, BrandUi.MUTED));
        secondary(sallaContact, tr("إعادة تحميل تفاصيل الشحنة", "Reload shipment details", "شپمنٹ کی تفصیل دوبارہ لوڈ کریں"), this::refreshSallaDetails);
    }

    /**
     * Draws one party's block; sender selects the store wording.
     */
    void showSallaContact(JSONObject contact, boolean sender) { sallaContact.addView(BrandUi.text(activity, sender ? tr("موقع الاستلام / المتجر", "Pickup / store", "وصولی / دکان") : tr("عنوان العميل", "Customer address", "گاہک کا پتہ"), 16, BrandUi.NAVY, true));
        sallaContact.addView(RiderWidgets.info(activity, "account", sender ? tr("المرسل", "Sender", "بھیجنے والا") : tr("المستلم", "Receiver", "وصول کرنے والا"), value(contact, "name")));
        // Absent address parts become empty strings, so the row may read " · " followed by the
        // city.
        String addressLine = contact.optString("addressLine", ""), city = contact.optString("city", "");
        sallaContact.addView(RiderWidgets.info(activity, "pin", tr("العنوان", "Address", "پتہ"), addressLine + " · " + city));
        // The literal "null" is skipped because optString yields it for a JSON null.
        String shortAddress = contact.optString("shortAddress", ""); if (!shortAddress.isEmpty() && !shortAddress.equals("null")) sallaContact.addView(text(shortAddress, 12, BrandUi.MUTED));
        // SallaOrderScope.dialNumber produces the number to show and to dial. An empty result
        // hides both the phone row and the Call button.
        String phone = SallaOrderScope.dialNumber(contact.optString("phone", ""));
        if (!phone.isEmpty()) { sallaContact.addView(RiderWidgets.info(activity, "phone", tr("الهاتف", "Phone", "فون"), phone));
            // ACTION_DIAL opens the dialer with the number filled in. A device without a dialer
            // gets a toast.
            secondary(sallaContact, tr("الاتصال", "Call", "کال کریں"), () -> { try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))); } catch (Exception e) { activity.toast(tr("تعذر فتح تطبيق الهاتف", "Cannot open phone app", "فون ایپ نہیں کھل سکی")); } }); }
        // The destination defaults to the address and city. It is empty when the address is blank.
        if (sallaDirections) { double latitude = contact.optDouble("latitude", Double.NaN), longitude = contact.optDouble("longitude", Double.NaN); String destination = addressLine.trim().isEmpty() ? "" : addressLine + " " + city;
            // Valid coordinates replace the destination with "lat,lng" and add a map. The map is
            // stored in activity.currentLocation so it is disposed with the form. For example,
            // 24.7 and 46.7 give "24.7,46.7".
            if (SallaOrderScope.validCoordinates(latitude, longitude)) { LocationPanel map = new LocationPanel(activity); map.showDestination(latitude, longitude); activity.currentLocation = map; sallaContact.addView(map); destination = latitude + "," + longitude; }
            // A final copy is needed for the lambda, because destination is reassigned.
            String target = destination;
            // No directions button is shown when neither an address nor coordinates are known.
            if (!target.isEmpty()) secondary(sallaContact, sender ? tr("الاتجاهات إلى المتجر", "Directions to store", "دکان کا راستہ") : tr("الاتجاهات إلى العميل", "Directions to customer", "گاہک کا راستہ"), () -> openDirections(target)); }
    }

    /**
     * Runs the pickup screen in three stages, each redrawn from the updated order the server
     * returns. A NEW order offers Accept. An accepted order without arrived_at offers the arrival
     * action. After arrival, a checklist and optional evidence lead to the pickup submit.
     */
    void pickup(JSONObject order) {
        begin(tr("استلام الطلب", "Order pickup", "آرڈر وصول کریں"), "pickup"); activeOrder = order; LinearLayout card = RiderWidgets.surface(activity); editorRoot.addView(card); orderInfo(card, order);
        // Restaurant and area rows appear only for orders isSalla rejects; shipment orders show
        // the sender block instead.
        sallaDetails(card, order, true, true); if (!isSalla(order)) { String restaurant = order.optString("restaurant_name", ""); if (!restaurant.isEmpty()) card.addView(RiderWidgets.info(activity, "restaurant", tr("المطعم", "Restaurant", "ریستوراں"), restaurant));
            card.addView(RiderWidgets.info(activity, "pin", tr("منطقة الطلب", "Order area", "آرڈر کا علاقہ"), value(order, "city") + " · " + value(order, "area"))); }
        // Accepting sends ACCEPTED and redraws with the "after" object. The return keeps the later
        // stages off this screen.
        if (order.optString("status").equals("NEW")) { Button accept = primary(editorRoot, tr("قبول الطلب", "Accept order", "آرڈر قبول کریں"), () -> {});
            accept.setOnClickListener(v -> submit(accept, "update_order_status", activity.obj("order_id", order.optString("id"), "status", "ACCEPTED"), result -> pickup(result.optJSONObject("after")))); return; }
        if (order.isNull("arrived_at")) { editorRoot.addView(text(isSalla(order) ? tr("أكّد الوصول إلى المتجر قبل التحقق من الشحنة.", "Confirm arrival at the store before checking the shipment.", "شپمنٹ چیک کرنے سے پہلے دکان پر پہنچنے کی تصدیق کریں۔") : tr("عند وصولك للمطعم، أكّد الوصول لبدء التحقق من الطلب.", "Confirm your arrival at the restaurant before checking the order.", "آرڈر چیک کرنے سے پہلے ریستوراں پہنچنے کی تصدیق کریں۔"), 14, BrandUi.MUTED));
            Button arrived = primary(editorRoot, isSalla(order) ? tr("وصلت إلى المتجر", "Arrived at store", "دکان پر پہنچ گیا") : tr("وصلت للمطعم", "Arrived at restaurant", "ریستوراں پہنچ گیا"), () -> {});
            // The arrival submit redraws pickup, which then shows the checklist because arrived_at
            // is set.
            arrived.setOnClickListener(v -> submit(arrived, "arrive_at_restaurant", activity.obj("order_id", order.optString("id")), result -> pickup(result.optJSONObject("after")))); return; }
        LinearLayout verification = RiderWidgets.surface(activity); editorRoot.addView(verification); verification.addView(BrandUi.text(activity, tr("التحقق قبل الاستلام", "Check before pickup", "وصولی سے پہلے تصدیق"), 16, BrandUi.NAVY, true));
        String[] prompts = {tr("مطابقة رقم الطلب", "Order number matches", "آرڈر نمبر درست ہے"), tr("التأكد من إحكام التغليف", "Packaging is secure", "پیکنگ محفوظ ہے"), tr("استلام جميع الأكياس", "All bags collected", "تمام بیگ وصول کر لیے")}; CheckBox[] checks = new CheckBox[prompts.length];
        // Ticking any box marks the form dirty.
        for (int i = 0; i < prompts.length; i++) { checks[i] = RiderWidgets.check(activity, prompts[i]); checks[i].setOnCheckedChangeListener((b,c) -> dirty = true); verification.addView(checks[i]); }
        // The proof box is attached to editorRoot, not to the card, and its label marks it
        // optional.
        MainActivity.EvidenceBox proof = activity.new EvidenceBox(editorRoot, "order_reference", null); proof.label.setText(tr("إثبات الاستلام (اختياري)", "Pickup evidence (optional)", "وصولی کا ثبوت (اختیاری)"));
        // All three boxes must be ticked before submitting. await_departure is true only when
        // depart_to_customer is granted. The returned order goes to openOrder, which picks
        // carrying or the journey.
        Button pickupButton = primary(editorRoot, tr("تم استلام الطلب", "Confirm pickup", "آرڈر وصول کر لیا"), () -> {}); pickupButton.setOnClickListener(v -> { for (CheckBox c : checks) if (!c.isChecked()) { activity.toast(tr("أكمل التحقق من الطلب أولًا", "Complete all pickup checks first", "پہلے آرڈر کی تمام تصدیقات مکمل کریں")); return; } if (!proof.ready(false)) return; submit(pickupButton, "update_order_status", activity.obj("order_id", order.optString("id"), "status", "PICKED_UP", "await_departure", activity.hasTool("depart_to_customer"), "attachment_ids", proof.ids), result -> openOrder(result.optJSONObject("after"))); });
    }

    /**
     * Gives a finer state than status, used for progress display and routing. PICKED_UP stays
     * PICKED_UP only while departure is required and departed_at is null, and becomes TO_CUSTOMER
     * otherwise. ACCEPTED becomes TO_RESTAURANT before arrival and AT_RESTAURANT after. Every
     * other status is returned as it is.
     */
    String workState(JSONObject order) { String status = order.optString("status"); if (status.equals("PICKED_UP")) return order.optBoolean("departure_required") && order.isNull("departed_at") ? "PICKED_UP" : "TO_CUSTOMER"; if (status.equals("ACCEPTED")) return order.isNull("arrived_at") ? "TO_RESTAURANT" : "AT_RESTAURANT"; return status; }
    /**
     * Screen between pickup and departure. Shipment details use the receiver and show directions.
     */
    void carrying(JSONObject order) { begin(tr("يحمل الطلب", "Carrying order", "آرڈر ساتھ ہے"), "carrying"); activeOrder = order; LinearLayout card = RiderWidgets.surface(activity); editorRoot.addView(card); orderInfo(card, order);
        sallaDetails(card, order, false, true);
        card.addView(RiderWidgets.pill(activity, tr("تم الاستلام · يحمل الطلب", "Picked up · carrying order", "وصول ہو گیا · آرڈر ساتھ ہے"), 0xFF14834B, 0xFFE5F8EC));
        card.addView(text(tr("تحقق من العنوان ثم أكّد بدء التوجه للعميل. ستتحدث حالتك على خريطة المشرف.", "Check the address, then confirm departure. Your supervisor's map will update.", "پتہ چیک کر کے روانگی کی تصدیق کریں۔ نگران کا نقشہ اپ ڈیٹ ہوگا۔"), 14, BrandUi.MUTED));
        // The departure submit opens the journey with the returned order.
        Button depart = primary(editorRoot, tr("بدء التوجه للعميل", "Start heading to customer", "گاہک کی طرف روانہ ہوں"), () -> {}); depart.setOnClickListener(v -> submit(depart, "depart_to_customer", activity.obj("order_id", order.optString("id")), result -> deliveryJourney(result.optJSONObject("after"), false)));
        // Opens the issue categories without the urgent preset.
        secondary(editorRoot, tr("إبلاغ عن مشكلة في الطلب", "Report an order issue", "آرڈر میں مسئلہ رپورٹ کریں"), () -> categories(false)); }

    /**
     * Customer-leg screen used in two modes. With delivering false it shows the route and an
     * Arrived button; with true it shows the handover evidence and the Delivered button. Both
     * modes start with the order card and the elapsed time.
     */
    void deliveryJourney(JSONObject order, boolean delivering) { begin(delivering ? tr("تسليم الطلب", "Deliver order", "آرڈر پہنچائیں") : tr("متوجه للعميل", "Heading to customer", "گاہک کی طرف"), delivering ? "delivery" : "journey"); activeOrder = order; LinearLayout card = RiderWidgets.surface(activity); editorRoot.addView(card); orderInfo(card, order);
        // Shipment directions appear only in route view, since route is passed as !delivering.
        sallaDetails(card, order, false, !delivering); if (!isSalla(order)) card.addView(RiderWidgets.info(activity, "pin", tr("منطقة العميل", "Customer area", "گاہک کا علاقہ"), value(order, "city") + " · " + value(order, "area")));
        // RiderWidgets.elapsed computes elapsed from picked_up_at and server_time. A negative
        // value counts as unavailable and shows a note instead of a clock.
        String pickedAt = order.optString("picked_up_at", ""); long elapsed = RiderWidgets.elapsed(pickedAt, activity.state.optString("server_time")); View timer;
        if (elapsed >= 0) { card.addView(RiderWidgets.info(activity, "clock", tr("وقت الاستلام", "Pickup time", "وصولی کا وقت"), activity.time(pickedAt))); card.addView(text(tr("الوقت منذ الاستلام", "Elapsed since pickup", "وصولی سے گزرا وقت"), 12, BrandUi.MUTED)); timer = new RiderWidgets.Clock(activity, elapsed, false); }
        else timer = text(tr("وقت الاستلام التفصيلي غير متاح في هذا السجل.", "Exact pickup time is unavailable for this record.", "اس ریکارڈ میں وصولی کا درست وقت دستیاب نہیں۔"), 12, BrandUi.MUTED);
        card.addView(timer);
        // Coordinates are read only when both are non-null. They are shown only when finite and
        // within ±90 latitude and ±180 longitude, so a latitude of 95 shows no map.
        if (!delivering) { if (!isSalla(order) && !(order.isNull("latitude") || order.isNull("longitude"))) { double latitude = order.optDouble("latitude", Double.NaN), longitude = order.optDouble("longitude", Double.NaN);
                if (Double.isFinite(latitude) && Double.isFinite(longitude) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) { LocationPanel map = new LocationPanel(activity); map.showDestination(latitude, longitude); activity.currentLocation = map; card.addView(map); secondary(card, tr("فتح الاتجاهات", "Open directions", "راستہ کھولیں"), () -> openDirections(latitude + "," + longitude)); } }
            else if (!isSalla(order)) { card.addView(text(tr("إحداثيات العميل غير متاحة. راجع عنوانه داخل منصة الطلب.", "Customer coordinates are unavailable. Check the address in the order platform.", "گاہک کے نقاط دستیاب نہیں۔ آرڈر پلیٹ فارم میں پتہ دیکھیں۔"), 13, BrandUi.MUTED));
                secondary(card, tr("فتح منطقة الطلب على الخريطة", "Open the order area on the map", "نقشے پر آرڈر کا علاقہ کھولیں"), () -> openDirections(order.optString("city") + " " + order.optString("area"))); }
            // Arrival is local: it redraws this screen in delivery mode without a server call.
            primary(editorRoot, tr("تم الوصول إلى العميل", "Arrived at customer", "گاہک کے پاس پہنچ گیا"), () -> deliveryJourney(order, true)); secondary(editorRoot, tr("إبلاغ عن مشكلة في الطلب", "Report an order issue", "آرڈر میں مسئلہ رپورٹ کریں"), () -> categories(false)); return; }
        LinearLayout ready = RiderWidgets.surface(activity); ready.setBackground(BrandUi.rounded(activity, 0xFFE5F8EC, 16)); ready.setGravity(Gravity.CENTER); ready.addView(BrandUi.icon(activity, "check", 0xFF149A52, 40));
        ready.addView(BrandUi.text(activity, tr("الطلب جاهز للتسليم", "Ready for handover", "آرڈر حوالے کرنے کے لیے تیار"), 18, 0xFF14834B, true)); ready.addView(text(tr("يرجى تسليم الطلب للعميل", "Please hand the order to the customer", "براہ کرم آرڈر گاہک کے حوالے کریں"), 12, BrandUi.MUTED)); editorRoot.addView(ready);
        // ready(true) is used here, unlike the optional pickup proof, which passes false. The
        // label says this evidence is required.
        MainActivity.EvidenceBox delivery = activity.new EvidenceBox(editorRoot, "order_delivery", null); delivery.label.setText(tr("إثبات التسليم · مطلوب وفق إعدادات النظام", "Delivery evidence · required by the system", "ترسیل کا ثبوت · نظام کے مطابق ضروری"));
        Button deliver = primary(editorRoot, tr("تم تسليم الطلب", "Order delivered", "آرڈر پہنچا دیا گیا"), () -> {});
        // Evidence is checked first, then a confirm dialog opens. Only Confirm submits DELIVERED
        // with the attachment ids, after which the screen returns home.
        deliver.setOnClickListener(v -> { if (!delivery.ready(true)) return;
            new LocalizedDialog(activity).setTitle(tr("تأكيد تسليم الطلب؟", "Confirm delivery?", "ترسیل کی تصدیق؟")).setMessage(tr("سيُحفظ وقت التسليم وتتحدث إحصائياتك وحالتك تلقائيًا.", "Delivery time, statistics and work status will update automatically.", "ترسیل کا وقت، اعداد اور کام کی حالت خود بخود اپ ڈیٹ ہوں گے۔"))
                    .setPositiveButton(tr("تأكيد التسليم", "Confirm delivery", "ترسیل کی تصدیق"), (d,w) -> submit(deliver, "update_order_status", activity.obj("order_id", order.optString("id"), "status", "DELIVERED", "attachment_ids", delivery.ids), result -> { activity.toast(tr("تم تسليم الطلب بنجاح", "Order delivered successfully", "آرڈر کامیابی سے پہنچا دیا گیا")); finish("home"); }))
                    .setNegativeButton(tr("رجوع", "Back", "واپس"), null).show(); }); }

    /**
     * Opens a maps directions page with the URI-encoded destination, which may be coordinates or
     * free text. A device with nothing to handle the intent gets a toast.
     */
    void openDirections(String destination) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(destination)))); } catch (Exception error) { activity.toast(tr("تعذر فتح الخرائط على هذا الجهاز", "Cannot open maps on this device", "اس آلے پر نقشہ نہیں کھل سکا")); } }

    /**
     * Incident page: the category grid, then recent reports, each with a details row and an edit
     * button, then paging. It throws if an item is not an object.
     */
    void reports(JSONObject data) throws Exception {
        activity.title(activity.body, tr("إبلاغ عن مشكلة", "Report an issue", "مسئلہ رپورٹ کریں")); activity.body.addView(text(tr("أخبرنا بالمشكلة لنتمكن من مساعدتك بسرعة", "Tell us what happened so we can help", "ہمیں مسئلہ بتائیں تاکہ جلد مدد کر سکیں"), 13, BrandUi.MUTED));
        // The grid on this page is not urgent.
        categoryGrid(activity.body, false); LinearLayout recent = card(tr("بلاغاتي الأخيرة", "My recent reports", "میری حالیہ رپورٹس")); JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) recent.addView(text(tr("لا توجد بلاغات حتى الآن", "No reports yet", "ابھی کوئی رپورٹ نہیں"), 14, BrandUi.MUTED));
        else for (int i = 0; i < items.length(); i++) { JSONObject report = items.getJSONObject(i); activity.rowLink(recent, categoryIcon(report.optString("category_id")), report.optString("title"), activity.word(report.optString("status")) + " · " + activity.time(report.optString("created_at")), () -> activity.showEvidence("incidents", report.optString("id")));
            secondary(recent, tr("تعديل البلاغ أو إغلاقه", "Edit or close report", "رپورٹ تبدیل یا بند کریں"), () -> activity.editIncident(report)); }
        paging(data);
    }
    /**
     * Full-screen category chooser. urgent is passed through to the details form.
     */
    void categories(boolean urgent) { begin(tr("إبلاغ عن مشكلة", "Report an issue", "مسئلہ رپورٹ کریں"), "categories"); editorRoot.addView(text(tr("اختر نوع المشكلة", "Choose the issue type", "مسئلے کی قسم منتخب کریں"), 14, BrandUi.MUTED)); categoryGrid(editorRoot, urgent); }
    /**
     * Unknown or empty ids map to the generic "more" icon.
     */
    static String categoryIcon(String id) { switch (id) { case "ACCIDENT": return "car"; case "VEHICLE": return "tools"; case "FUEL": return "fuel"; case "TRAFFIC": return "traffic"; case "HEALTH": return "heart"; case "RESTAURANT": return "restaurant"; case "PLATFORM": return "people"; default: return "more"; } }
    /**
     * Categories come from experience.incident_config. When none are loaded, a refresh hint is
     * shown instead.
     */
    void categoryGrid(LinearLayout parent, boolean urgent) { JSONObject configuration = activity.experience.optJSONObject("incident_config"); JSONArray categories = configuration == null ? null : configuration.optJSONArray("categories"); if (categories == null || categories.length() == 0) { parent.addView(text(tr("حدّث بيانات التطبيق لتحميل أنواع البلاغات", "Refresh the app to load report types", "رپورٹ کی اقسام لوڈ کرنے کے لیے تازہ کریں"), 14, BrandUi.MUTED)); return; }
        int[] colors = {0xFF158CF1, 0xFFED9629, 0xFFE85179, 0xFFE8A927, 0xFF9456D9, 0xFF0678F9, 0xFFEB5151, 0xFF6B9BE8};
        // Two tiles per row, so an odd count leaves one tile in the last row. Colours cycle by
        // index, so index 8 gets the first colour again. Each tile label uses the current language
        // key and falls back to "ar".
        for (int i = 0; i < categories.length(); i += 2) { LinearLayout row = new LinearLayout(activity); for (int col = i; col < Math.min(i + 2, categories.length()); col++) { JSONObject category = categories.optJSONObject(col); RiderWidgets.actionTile(row, categoryIcon(category.optString("id")), category.optString(AppLanguage.get(activity), category.optString("ar")), "", () -> reportDetails(category, urgent), colors[col % colors.length]); } parent.addView(row); } }
    /**
     * Incident form for one category.
     */
    void reportDetails(JSONObject category, boolean urgent) { begin(tr("تفاصيل البلاغ", "Report details", "رپورٹ کی تفصیلات"), "report"); LinearLayout card = RiderWidgets.surface(activity); editorRoot.addView(card); card.addView(RiderWidgets.info(activity, categoryIcon(category.optString("id")), tr("نوع المشكلة", "Issue type", "مسئلے کی قسم"), category.optString(AppLanguage.get(activity), category.optString("ar"))));
        EditText description = activity.field(card, tr("اكتب تفاصيل المشكلة هنا…", "Describe the issue…", "مسئلے کی تفصیلات لکھیں…"), false, true); description.setMinLines(3); description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); watch(description);
        // The counter mirrors the 1000-character limit set by the length filter.
        TextView counter = text("0 / 1000", 11, BrandUi.MUTED); counter.setGravity(Gravity.END); counter.setTextDirection(View.TEXT_DIRECTION_LTR); card.addView(counter); description.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){counter.setText(s.length()+" / 1000");}public void afterTextChanged(Editable s){}});
        // The default severity index is 2 when urgent and 1 otherwise. The position later indexes
        // LOW, MEDIUM, HIGH, CRITICAL, so these labels must stay in that order.
        Spinner severity = activity.choices(card, tr("الأهمية", "Severity", "شدت"), new String[]{activity.t("منخفضة"), activity.t("متوسطة"), activity.t("عالية"), activity.t("حرجة")}, urgent ? 2 : 1); severity.setMinimumHeight(activity.dp(48));
        // The stopped-work box also starts ticked when urgent.
        CheckBox interrupted = RiderWidgets.check(activity, tr("المشكلة أوقفت عملي", "This issue stopped my work", "اس مسئلے نے میرا کام روک دیا")); interrupted.setChecked(urgent); interrupted.setOnCheckedChangeListener((b,c) -> dirty = true); card.addView(interrupted);
        // The location panel is stored on the activity, so close or the next begin disposes it.
        // Sending without a location is allowed.
        card.addView(BrandUi.text(activity, tr("الموقع الحالي", "Current location", "موجودہ مقام"), 15, BrandUi.NAVY, true)); LocationPanel location = new LocationPanel(activity); activity.currentLocation = location; card.addView(location); card.addView(text(tr("يمكنك الإرسال دون موقع إذا لم يتوفر GPS.", "You can submit without a location when GPS is unavailable.", "GPS دستیاب نہ ہو تو بغیر مقام کے بھیج سکتے ہیں۔"), 11, BrandUi.MUTED));
        MainActivity.EvidenceBox photos = activity.new EvidenceBox(card, "incident", null);
        // The photo limit is shown in MB: 5000000 bytes divided by 1E06 gives 5.0. Without a
        // config the text shows 5.0 as well.
        JSONObject configuration = activity.experience.optJSONObject("incident_config"); card.addView(text(tr("حتى 3 صور · الحد لكل صورة ", "Up to 3 photos · per photo ", "زیادہ سے زیادہ 3 تصاویر · فی تصویر ") + (configuration == null ? 5.0 : configuration.optInt("max_photo_bytes", 5000000) / 1E06) + " MB", 11, BrandUi.MUTED));
        // Evidence readiness is checked before the description, which is required.
        Button submit = primary(editorRoot, tr("إرسال البلاغ", "Submit report", "رپورٹ بھیجیں"), () -> {}); submit.setOnClickListener(v -> { if (!photos.ready(false)) return; if (activity.val(description).isEmpty()) { description.setError(tr("اكتب تفاصيل المشكلة", "Describe the issue", "مسئلے کی تفصیل لکھیں")); description.requestFocus(); return; }
            // The title is always the category's "ar" label, whatever language the UI uses.
            JSONObject payload = activity.obj("title", category.optString("ar"), "category_id", category.optString("id"), "description", activity.val(description), "severity", new String[]{"LOW","MEDIUM","HIGH","CRITICAL"}[severity.getSelectedItemPosition()], "attachment_ids", photos.ids, "work_interrupted", interrupted.isChecked());
            // Location is optional: a null value, or an exception while reading it, leaves the key
            // out.
            try { JSONObject locationData = location.value(); if (locationData != null) payload.put("location", locationData); } catch (Exception ignored) {}
            // On success the form closes to the incidents page, and a dialog then shows the
            // returned report id.
            submit(submit, "report_my_incident", payload, result -> { String reportId = result.optString("id"); finish("incidents"); new LocalizedDialog(activity).setTitle(tr("تم إرسال البلاغ", "Report submitted", "رپورٹ بھیج دی گئی")).setMessage(tr("رقم البلاغ: ", "Report ID: ", "رپورٹ نمبر: ") + reportId).setPositiveButton(tr("تم", "Done", "مکمل"), null).show(); }); }); }

    /**
     * Notification list with All, Unread and Read filters. The button whose value equals
     * activity.filter is drawn in the primary style.
     */
    void notifications(JSONObject data) throws Exception { activity.title(activity.body, tr("التنبيهات", "Notifications", "اطلاعات")); LinearLayout controls = new LinearLayout(activity); String[] values = {"", "UNREAD", "READ"}; String[] labels = {tr("الكل", "All", "سب"), tr("غير مقروء", "Unread", "غیر پڑھی"), tr("مقروء", "Read", "پڑھی گئیں")};
        // Choosing a filter resets offset to 0, so paging restarts.
        for (int i = 0; i < values.length; i++) { String selected = values[i]; RiderWidgets.weighted(controls, BrandUi.button(activity, labels[i], activity.filter.equals(selected), () -> { activity.filter = selected; activity.offset = 0; activity.refresh(); })); }
        // Returns early, with no paging buttons, when the list is empty.
        activity.body.addView(controls); JSONArray items = data.optJSONArray("items"); if (items == null || items.length() == 0) { activity.card("").addView(text(tr("لا توجد تنبيهات في هذا العرض", "No notifications in this view", "اس فہرست میں کوئی اطلاع نہیں"), 15, BrandUi.MUTED)); return; }
        for (int i = 0; i < items.length(); i++) { JSONObject notification = items.getJSONObject(i); boolean unread = notification.optString("status").equals("UNREAD"); LinearLayout group = card("");
            // Shift categories get the calendar icon. Unread items get a dot, a blue icon and a
            // bold title.
            LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(BrandUi.icon(activity, notification.optString("category").contains("SHIFT") ? "calendar" : "bell", unread ? BrandUi.BLUE : BrandUi.MUTED, 26)); TextView title = BrandUi.text(activity, (unread ? "● " : "") + notification.optString("title"), 15, BrandUi.NAVY, unread); title.setPadding(activity.dp(8), 0, activity.dp(8), 0); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); group.addView(header);
            group.addView(text(notification.optString("body"), 13, BrandUi.MUTED)); group.addView(text(activity.time(notification.optString("created_at")), 10, BrandUi.MUTED));
            Button select = secondary(group, unread ? tr("فتح وتمييز كمقروء", "Open and mark read", "کھولیں اور پڑھا گیا نشان لگائیں") : tr("فتح التفاصيل", "Open details", "تفصیلات کھولیں"), () -> {});
            // Unread items are first marked read through submit. On success the local copy and the
            // unread count are updated, with the count clamped so 0 stays 0. The badge is then
            // redrawn and the target opens. Read items open at once.
            select.setOnClickListener(v -> { Runnable open = () -> notificationTarget(notification); if (unread) submit(select, "mark_notification_read", activity.obj("notification_id", notification.optString("id")), result -> { try { notification.put("status", "READ"); activity.state.put("unread", Math.max(0, activity.state.optInt("unread") - 1)); } catch (Exception ignored) {} activity.updateBadge(); open.run(); }); else open.run(); }); }
        paging(data); }

    /**
     * Opens what a notification points to. Any category containing SHIFT goes to shifts, and
     * INCIDENT goes to incidents. ORDER with a source id fetches the order and opens it only if
     * the token, main screen and page are unchanged. Anything else shows title and body in a
     * dialog and refreshes both immediately and on Close.
     */
    void notificationTarget(JSONObject notification) { String category = notification.optString("category"), source = notification.optString("source_id", ""); if (category.contains("SHIFT")) activity.navigate("shifts"); else if (category.equals("ORDER") && !source.isEmpty()) { String token = activity.token, page = activity.page; activity.execute(() -> Api.call("/details/orders/" + Uri.encode(source), null, token, null), order -> { if (token.equals(activity.token) && activity.showingMain && page.equals(activity.page)) openOrder(order); }, error -> { if (token.equals(activity.token)) activity.error(error); }); } else if (category.equals("INCIDENT")) activity.navigate("incidents"); else { new LocalizedDialog(activity).setTitle(notification.optString("title")).setMessage(notification.optString("body")).setPositiveButton(tr("إغلاق", "Close", "بند کریں"), (d,w) -> activity.refresh()).show(); activity.refresh(); } }

    /**
     * Pages step by 30. Previous shows only past the first page and clamps at 0, so an offset of
     * 20 goes to 0. Next shows while has_more is true.
     */
    void paging(JSONObject data) { if (activity.offset > 0) secondary(activity.body, tr("السابق", "Previous", "پچھلا"), () -> { activity.offset = Math.max(0, activity.offset - 30); activity.refresh(); });
        if (data.optBoolean("has_more")) secondary(activity.body, tr("التالي", "Next", "اگلا"), () -> { activity.offset += 30; activity.refresh(); }); }
}
