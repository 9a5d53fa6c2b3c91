/*
 * Runs the whole rider app in one activity whose screens are built in code. With no stored token
 * it shows a sign-in form. Otherwise it shows a main shell: a header, a connection line, a
 * scrolling body and a five-tab bottom bar. Each page load goes through refresh(), which calls the
 * server on a worker through execute(). Back on the UI thread it stores the returned state and
 * experience objects and passes the data to draw(), which picks a renderer by page. Editors for
 * check-in, order cancellation, incident edits and password change open with ui.begin and send
 * with ui.submit. All of these share token, page, filter, offset, state and acting, and signOut()
 * resets them through signIn().
 */
package com.bellemex.rider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Both objects are replaced on every successful refresh() and set to null by signIn(); state
     * carries tools, unread, work_city and server_time.
     */
    JSONObject state, experience;
    /**
     * An empty token means no session; page survives rebuilds of the shell, so a language change
     * returns to the same page.
     */
    String token = "", page = "home", filter = "";
    /**
     * Paging position sent with every page request; navigate() and the order filter chips reset it
     * to zero.
     */
    int offset = 0;
    /**
     * acting stops a second sign-in request while one is in flight; showingMain tells loads and
     * callbacks whether the main shell still exists.
     */
    boolean acting = false, showingMain = false, resumed = false;
    LinearLayout root, body, bottomNav;
    TextView connection, badge;
    ScrollView contentScroll;
    LocationPanel currentLocation;
    final RiderUi ui = new RiderUi(this);
    private final SessionStore session = new SessionStore(this);
    /**
     * A cached pool, so several calls can run at once and finish in any order; callers that care
     * check for stale results themselves.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Incremented by each refresh(), so a callback can tell whether a newer load has started since
     * it was sent.
     */
    private int loads = 0;

    @Override protected void onCreate(Bundle saved) {
        // The layout direction is set before any view is built, so the first screen already
        // follows the chosen language.
        super.onCreate(saved); getWindow().getDecorView().setLayoutDirection(AppLanguage.direction(this));
        // With no stored token the method returns early, so the tracking service is not started
        // either.
        token = session.load(); if (token.isEmpty()) { signIn(); return; } showMain();
        // Tracking restarts at launch only after locationDisclosure() has stored the consent flag.
        if (getSharedPreferences("tracking", MODE_PRIVATE).getBoolean("consent", false)) startForegroundService(new Intent(this, TrackingService.class));
    }
    @Override protected void onResume() { super.onResume(); resumed = true; ui.resumeSallaDetails(); }
    /**
     * The flag is cleared before super.onPause(), the reverse of the order in onResume.
     */
    @Override protected void onPause() { resumed = false; ui.suspendSallaDetails(); super.onPause(); }
    /**
     * Back is offered to ui first only in the main shell; on the sign-in screen the default
     * behaviour applies.
     */
    @Override public void onBackPressed() { if (!showingMain || !ui.back()) super.onBackPressed(); }

    String tr(String ar, String en, String ur) { return AppLanguage.pick(this, ar, en, ur); }
    String t(String ar) { return AppLanguage.text(this, ar); }
    TextView text(String value, int size, int color) { return BrandUi.text(this, value, size, color, false); }
    int dp(int value) { return BrandUi.dp(this, value); }
    void toast(String message) { Toast.makeText(this, t(message), Toast.LENGTH_LONG).show(); }
    void title(LinearLayout parent, String value) { parent.addView(BrandUi.text(this, value, 22, BrandUi.NAVY, true)); }
    /**
     * The card is added to body at once, so this needs the main shell to be built; an empty title
     * adds no heading.
     */
    LinearLayout card(String title) { LinearLayout card = RiderWidgets.surface(this); if (!title.isEmpty()) card.addView(BrandUi.text(this, title, 16, BrandUi.NAVY, true)); body.addView(card); return card; }
    View avatar(int size) { View icon = BrandUi.icon(this, "account", BrandUi.BLUE, size); icon.setBackground(BrandUi.rounded(this, BrandUi.PALE, size / 2)); return icon; }
    void rowLink(LinearLayout parent, String icon, String title, String value, Runnable action) {
        LinearLayout row = RiderWidgets.info(this, icon, title, value); row.addView(BrandUi.icon(this, "chevron", BrandUi.MUTED, 18));
        // The spoken description joins the translated title with the raw value.
        row.setClickable(true); row.setFocusable(true); row.setContentDescription(t(title) + ". " + value); row.setOnClickListener(v -> action.run()); parent.addView(row);
    }

    /** Runs work off the main thread and hands its result or error back on it. */
    void execute(Callable<JSONObject> work, Consumer<JSONObject> done, Consumer<Exception> failed) {
        // Both callbacks are posted to the UI thread, so they may touch views; any exception from
        // the work goes to failed, not done.
        worker.execute(() -> { try { JSONObject result = work.call(); runOnUiThread(() -> done.accept(result)); } catch (Exception error) { runOnUiThread(() -> failed.accept(error)); } });
    }
    /** A 401 ends the session and shows sign-in; any other failure is shown as a toast. */
    void error(Exception error) {
        // Sign-out runs before the toast, so the server's message appears over the sign-in screen.
        if (error instanceof Api.Failure && ((Api.Failure) error).status == 401) signOut();
        // Only Api.Failure carries a server message; anything else, such as a network error, gets
        // the fixed connection text.
        toast(error instanceof Api.Failure ? error.getMessage() : "تعذر الاتصال. لم يتم تأكيد العملية؛ تحقق من الإنترنت ثم أعد المحاولة.");
    }
    /**
     * Returns false when there is no state or no tools array; names must match exactly.
     */
    boolean hasTool(String name) { JSONArray tools = state == null ? null : state.optJSONArray("tools"); for (int i = 0; tools != null && i < tools.length(); i++) if (name.equals(tools.optString(i))) return true; return false; }
    /**
     * Arguments alternate key and value, so obj("shift_id", id) gives {"shift_id": id}; an odd
     * count or a non-String key is rethrown as IllegalArgumentException.
     */
    JSONObject obj(Object... pairs) { JSONObject o = new JSONObject(); try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); } catch (Exception e) { throw new IllegalArgumentException(e); } return o; }
    /**
     * Parses an instant and shows it in the device's zone with a fixed pattern; any string
     * Instant.parse rejects shows a dash.
     */
    String time(String iso) { try { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US).withZone(ZoneId.systemDefault()).format(Instant.parse(iso)); } catch (Exception e) { return "—"; } }
    /**
     * The label is passed through t(), and an unknown code is passed through t() unchanged.
     */
    String word(String code) {
        return t(switch (code) { case "NEW" -> "جديد"; case "ACCEPTED" -> "مقبول"; case "PICKED_UP" -> "تم الاستلام"; case "DELIVERED" -> "تم التسليم"; case "CANCELLED" -> "ملغى";
            case "PLANNED" -> "مخطط"; case "ACTIVE" -> "نشط"; case "COMPLETED" -> "مكتمل"; case "OPEN" -> "مفتوح"; case "RESOLVED" -> "تم الحل"; case "READ" -> "مقروء";
            case "IDLE" -> "خامل"; case "TO_RESTAURANT" -> "متوجه للمطعم"; case "AT_RESTAURANT" -> "في المطعم"; case "TO_CUSTOMER" -> "تم الاستلام — متوجه للعميل"; default -> code; });
    }
    EditText field(LinearLayout parent, String hint, boolean password, boolean multiline) {
        EditText field = new EditText(this); field.setHint(t(hint)); BrandUi.input(field);
        // When both flags are set, the password variation wins and multiline is dropped.
        field.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (multiline) field.setGravity(Gravity.TOP | Gravity.START); parent.addView(field); return field;
    }
    /**
     * The label is used twice: as the caption above the field and as its hint.
     */
    EditText input(LinearLayout parent, String label, String value, boolean password) { parent.addView(text(label, 13, BrandUi.MUTED)); EditText field = field(parent, label, password, false); field.setText(value); return field; }
    Spinner choices(LinearLayout parent, String label, String[] items, int selected) {
        parent.addView(text(label, 13, BrandUi.MUTED)); Spinner spinner = new Spinner(this);
        // The selected index must be within items, since setSelection gets it unchecked.
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, AppLanguage.texts(this, items))); spinner.setSelection(selected); parent.addView(spinner); return spinner;
    }
    /**
     * Trimmed, so only non-password fields are read this way; password fields are read raw
     * elsewhere.
     */
    String val(EditText field) { return field.getText().toString().trim(); }
    /** SAR text to minor units (halalas); a negative value or more than two decimals throws. */
    long amount(String sar) { BigDecimal value = new BigDecimal(sar.trim()); if (value.signum() < 0) throw new NumberFormatException(sar); return value.movePointRight(2).longValueExact(); }
    /**
     * Returns an empty name when there is no state or no work_city object.
     */
    String workCityName() { JSONObject city = state == null ? null : state.optJSONObject("work_city"); return city == null ? "" : city.optString("name"); }
    /**
     * Does nothing before the main shell sets badge; with zero unread the badge is hidden.
     */
    void updateBadge() { if (badge == null) return; int unread = state == null ? 0 : state.optInt("unread"); badge.setText(String.valueOf(unread)); badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE); }

    void chooseLanguage() {
        // Codes are in the same order as the dialog items, so which indexes both arrays.
        String[] codes = {"ar", "en", "ur"};
        new LocalizedDialog(this).setItems(new String[]{"العربية", "English", "اردو"}, (d, which) -> { AppLanguage.set(this, codes[which]);
            // The current screen is rebuilt so every t() text resolves again; page is kept, so the
            // main shell reopens the same tab.
            getWindow().getDecorView().setLayoutDirection(AppLanguage.direction(this)); if (showingMain) showMain(); else signIn(); }).show();
    }

    void signIn() {
        // badge is cleared so updateBadge() from a late load does nothing, and page returns to
        // home for the next login.
        showingMain = false; ui.close(); state = null; experience = null; page = "home"; badge = null;
        LinearLayout form = RiderWidgets.stack(this, 24); form.addView(BrandUi.logo(this)); title(form, "تسجيل الدخول");
        form.addView(text("ادخل برقم الهوية للمندوب أو البريد للموظف وكلمة المرور. الحساب الجديد يُفعّل بعد موافقة الإدارة.", 13, BrandUi.MUTED));
        // Forced left-to-right so IDs and emails read correctly inside a right-to-left layout.
        EditText identifier = field(form, "رقم الهوية أو البريد الإلكتروني أو الجوال", false, false); identifier.setTextDirection(View.TEXT_DIRECTION_LTR);
        EditText password = field(form, "كلمة المرور", true, false); PasswordUi.attach(this, form, password, false);
        // The empty action is replaced by the listener below, which needs the button to disable
        // and enable it.
        Button enter = BrandUi.button(this, "تسجيل الدخول", true, () -> {}); form.addView(enter);
        // The identifier is trimmed but the password is read raw, so spaces in it count.
        enter.setOnClickListener(v -> { String id = val(identifier), secret = password.getText().toString(); if (acting) return;
            if (id.isEmpty() || secret.isEmpty()) { toast("أدخل بيانات الدخول"); return; }
            acting = true; enter.setEnabled(false);
            // No token exists yet, so an empty one is sent.
            execute(() -> Api.call("/auth/login", obj("identifier", id, "password", secret), "", null), result -> { acting = false; enter.setEnabled(true);
                // The token is stored before showMain() so the first refresh() uses it; a reply
                // without a token lands in the catch.
                try { session.save(result.getString("token")); token = result.getString("token"); showMain(); } catch (Exception e) { toast("تعذر تسجيل الدخول"); } },
                error -> { acting = false; enter.setEnabled(true); toast(error instanceof Api.Failure ? error.getMessage() : "تعذر تسجيل الدخول"); }); });
        ui.languageRow(form);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BrandUi.BG); scroll.addView(form); setContentView(scroll);
    }

    /**
     * Clearing token makes in-flight loads and detail calls drop their results, since they compare
     * it with the key they captured.
     */
    void signOut() { session.clear(); token = ""; signIn(); }

    void account() {
        JSONObject employee = ui.employee(); LinearLayout details = card("البيانات الشخصية"); details.addView(text("بيانات حسابك المسجلة لدى الشركة", 12, BrandUi.MUTED));
        details.addView(RiderWidgets.info(this, "account", tr("الاسم", "Name", "نام"), ui.value(state, "name"))); details.addView(RiderWidgets.info(this, "document", tr("الرقم الوظيفي", "Employee number", "ملازم نمبر"), ui.value(employee, "employee_number")));
        details.addView(RiderWidgets.info(this, "pin", "المدينة", ui.value(employee, "city"))); details.addView(RiderWidgets.info(this, "phone", tr("الجوال", "Mobile", "موبائل"), ui.value(employee, "mobile")));
        details.addView(text("لتصحيح بياناتك، تواصل مع الإدارة.", 12, BrandUi.MUTED));
        // The settings card has no heading; the language row comes first.
        LinearLayout settings = card(""); ui.languageRow(settings); rowLink(settings, "key", t("تغيير كلمة المرور"), t("حدّث كلمة المرور الخاصة بحسابك"), this::changePassword);
        LinearLayout privacy = card("الخصوصية والمساعدة"); rowLink(privacy, "document", PrivacyLinks.policyTitle(this), t("استخدام بياناتك وصلاحيات التطبيق"), () -> PrivacyLinks.open(this, PrivacyLinks.PRIVACY));
        rowLink(privacy, "account", PrivacyLinks.deletionTitle(this), "", () -> PrivacyLinks.open(this, PrivacyLinks.DELETION));
        // Only the positive button of the confirmation signs out; Cancel just closes the dialog.
        rowLink(card(""), "logout", t("تسجيل الخروج"), t("إنهاء جلسة العمل على هذا الجهاز"), () -> new LocalizedDialog(this).setTitle("تسجيل الخروج؟")
                .setPositiveButton("خروج", (d, which) -> signOut()).setNegativeButton("إلغاء", null).show());
    }

    void changePassword() {
        // Each field is passed to ui.watch after it is created.
        ui.begin("تغيير كلمة المرور", "password"); LinearLayout card = card(""); EditText current = input(card, "كلمة المرور الحالية", "", true); ui.watch(current);
        EditText next = input(card, "الجديدة — 6 خانات مع جميع الشروط", "", true); PasswordUi.attach(this, card, next, true); ui.watch(next);
        EditText confirm = input(card, "تأكيد كلمة المرور الجديدة", "", true); ui.watch(confirm);
        // Checks run in order: current password present, rule message from PasswordUi empty, then
        // confirmation equal; the first failure sets an error and stops.
        Button save = ui.primary(card, "حفظ وتسجيل الدخول مجددًا", () -> {}); save.setOnClickListener(v -> { String password = next.getText().toString(), message = PasswordUi.validationMessage(this, password);
            if (current.getText().length() == 0) { current.setError(t("أكمل الحقول المطلوبة")); return; } if (!message.isEmpty()) { next.setError(message); return; }
            if (!password.equals(confirm.getText().toString())) { confirm.setError(t("تحقق من طول كلمة المرور وتطابق التأكيد")); return; }
            // On success the session is ended, so the user must sign in again with the new
            // password.
            ui.submit(save, "change_my_password", obj("current_password", current.getText().toString(), "new_password", password), result -> { toast("تم تغيير كلمة المرور"); signOut(); }); });
    }

    void showMain() {
        // The shell is rebuilt from scratch on each call, so views from an earlier shell, such as
        // before a language change, are dropped.
        ui.close(); showingMain = true; root = RiderWidgets.stack(this, 0); root.setBackgroundColor(BrandUi.BG);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16), dp(8), dp(16), dp(4)); header.addView(BrandUi.logo(this)); root.addView(header);
        // The connection line doubles as a manual refresh button.
        connection = text("جارٍ الاتصال بالخادم…", 11, BrandUi.MUTED); connection.setPadding(dp(16), dp(2), dp(16), dp(2)); connection.setOnClickListener(v -> refresh()); root.addView(connection);
        // Zero height with weight 1 makes the scroll view fill the space between the header and
        // the bottom bar.
        contentScroll = new ScrollView(this); body = RiderWidgets.stack(this, 12); contentScroll.addView(body); root.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        bottomNav = new LinearLayout(this); bottomNav.setBackgroundColor(Color.WHITE); bottomNav.setElevation(dp(4));
        // Each tab holds page id, label and icon; this order fixes child indexes, so account is
        // child 4.
        String[][] tabs = {{"home", "الرئيسية", "home"}, {"orders", "الطلبات", "document"}, {"map", "الخريطة", "pin"}, {"notifications", "التنبيهات", "bell"}, {"account", "حسابي", "account"}};
        for (String[] tab : tabs) { LinearLayout item = RiderWidgets.stack(this, 4); item.setGravity(Gravity.CENTER); item.addView(BrandUi.icon(this, tab[2], BrandUi.BLUE, 22));
            TextView label = text(tab[1], 10, BrandUi.NAVY); label.setGravity(Gravity.CENTER); item.addView(label);
            // Only the notifications tab gets a badge, hidden until updateBadge() sees unread
            // items.
            if (tab[0].equals("notifications")) { badge = RiderWidgets.pill(this, "", Color.WHITE, 0xFFDC2626); badge.setVisibility(View.GONE); item.addView(badge, new LinearLayout.LayoutParams(-2, -2)); }
            // The tag holds the page id that navigate() compares; clicks go through ui.leave
            // before switching.
            item.setTag(tab[0]); item.setClickable(true); item.setContentDescription(t(tab[1])); item.setOnClickListener(v -> ui.leave(() -> navigate(tab[0])));
            bottomNav.addView(item, new LinearLayout.LayoutParams(0, -2, 1)); }
        // Reopens the page that was current, which is home after a fresh sign-in.
        root.addView(bottomNav); setContentView(root); navigate(page);
    }

    void navigate(String target) {
        // Switching pages always clears the filter and paging.
        page = target; filter = ""; offset = 0; bottomNav.setVisibility(View.VISIBLE);
        // Pages with no tab, such as shifts or incidents, leave every tab dimmed to 0.55.
        for (int i = 0; i < bottomNav.getChildCount(); i++) bottomNav.getChildAt(i).setAlpha(target.equals(bottomNav.getChildAt(i).getTag()) ? 1f : .55f);
        refresh();
    }

    /** Loads the current page; only the newest load is drawn, and never over an open editor. */
    void refresh() {
        // Load number and token are captured before the call; page orders with filter NEW gives
        // /pages/orders?filter=NEW&offset=0.
        if (!showingMain) return; int load = ++loads; String key = token, route = "/pages/" + page + "?filter=" + Uri.encode(filter) + "&offset=" + offset;
        connection.setText(t("جارٍ الاتصال بالخادم…"));
        // The result is dropped if a newer load started, the token changed or the shell is gone.
        execute(() -> Api.call(route, null, key, null), result -> { if (load != loads || !key.equals(token) || !showingMain) return;
            state = result.optJSONObject("state"); experience = result.optJSONObject("experience"); updateBadge();
            // A missing server_time shows a dash through time().
            connection.setText(t("● متصل بالنظام  ·  ") + time(state.optString("server_time")) + t("  ·  اضغط للتحديث"));
            // State and badge are updated even while an editor is open, but the body is only
            // redrawn when none is.
            if (!ui.open) draw(result.optJSONObject("data"));
        }, error -> { if (load != loads || !key.equals(token)) return; connection.setText(t("تعذر التحديث • اضغط للمحاولة مجددًا")); error(error); });
    }

    void draw(JSONObject data) {
        // The location panel is disposed before its views are removed.
        if (currentLocation != null) { currentLocation.dispose(); currentLocation = null; } body.removeAllViews(); contentScroll.scrollTo(0, 0);
        try {
            // An unknown page leaves the body empty.
            switch (page) {
                case "home": ui.home(data); break;
                case "orders": orders(data); break;
                case "incidents": ui.reports(data); break;
                case "notifications": ui.notifications(data); break;
                case "shifts": shifts(data); break;
                case "performance": RiderPerformance.render(this, data); break;
                case "account": account(); break;
                // The panel is kept in currentLocation so the next draw() disposes it.
                case "map": title(body, tr("موقعي الآن", "My location", "میرا مقام")); currentLocation = new LocationPanel(this); card("").addView(currentLocation); currentLocation.refresh(); break;
            }
        } catch (Exception e) { toast("تعذر التحديث • اضغط للمحاولة مجددًا"); }
    }

    void orders(JSONObject data) throws Exception {
        // values and labels are parallel; the empty value means all orders.
        title(body, "طلباتي"); LinearLayout filters = new LinearLayout(this); String[] values = {"", "NEW", "ACCEPTED", "PICKED_UP", "DELIVERED", "CANCELLED"}, labels = {"كل الطلبات", "جديدة", "مقبولة", "تم استلامها", "تم تسليمها", "ملغاة"};
        // A chip is highlighted when it matches the current filter; clicking it stays on this page
        // and restarts paging at zero.
        for (int i = 0; i < values.length; i++) { String selected = values[i]; Button chip = BrandUi.button(this, labels[i], filter.equals(selected), () -> { filter = selected; offset = 0; refresh(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.setMarginEnd(dp(6)); filters.addView(chip, params); }
        HorizontalScrollView strip = new HorizontalScrollView(this); strip.addView(filters); body.addView(strip); JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) card("").addView(text("لا توجد سجلات حتى الآن", 15, BrandUi.MUTED));
        for (int i = 0; items != null && i < items.length(); i++) { JSONObject order = items.getJSONObject(i); LinearLayout row = card(""); String status = order.optString("status");
            rowLink(row, "bag", ui.value(order, "external_id") + " · " + ui.value(order, "platform"), word(status) + " · " + time(order.optString("created_at")), () -> ui.openOrder(order));
            // The cancel button appears only when the tool is granted and
            // SallaOrderScope.canCancel allows the status.
            if (hasTool("update_order_status") && SallaOrderScope.canCancel(RiderUi.readOnlyOrder(order), status)) ui.secondary(row, "إلغاء الطلب", () -> cancelOrder(order)); }
        ui.paging(data);
    }

    void cancelOrder(JSONObject order) {
        // The reason is a multiline field so a longer explanation fits.
        ui.begin("إلغاء الطلب", "cancel"); LinearLayout card = card(""); ui.orderInfo(card, order); EditText reason = field(card, "سبب الإلغاء", false, true); ui.watch(reason);
        // No order field is passed, so picked photos are uploaded but never read for an order
        // number.
        EvidenceBox photo = new EvidenceBox(card, "order_cancellation", null); photo.label.setText(t("أرفق صورة ووضح سبب الإلغاء"));
        // The reason is checked first; ready(true) then needs at least one finished upload and
        // none pending.
        Button send = ui.primary(card, "إلغاء الطلب", () -> {}); send.setOnClickListener(v -> { if (val(reason).isEmpty()) { reason.setError(t("أكمل الصورة والسبب المطلوب")); reason.requestFocus(); return; } if (!photo.ready(true)) return;
            // attachment_ids sends the box's ids array; on success the editor finishes back on
            // orders.
            ui.submit(send, "update_order_status", obj("order_id", order.optString("id"), "status", "CANCELLED", "reason", val(reason), "attachment_ids", photo.ids), result -> { toast("تم الحفظ في النظام"); ui.finish("orders"); }); });
    }

    /** A record's details and attached photos, in an editor. */
    void showEvidence(String kind, String id) {
        // The token is captured, so a reply after sign-out is dropped; failures go through
        // error(), so a 401 still signs out.
        String key = token; execute(() -> Api.call("/details/" + kind + "/" + Uri.encode(id), null, key, null), record -> { if (!key.equals(token) || !showingMain) return;
            ui.begin("التفاصيل والصور", "evidence"); LinearLayout card = card("");
            if (kind.equals("orders")) { ui.orderInfo(card, record); card.addView(RiderWidgets.info(this, "document", "حالة الطلب", word(record.optString("status"))));
                card.addView(RiderWidgets.info(this, "calendar", tr("وقت الإنشاء", "Created", "بنانے کا وقت"), time(record.optString("created_at"))));
                // The pickup row is shown only when picked_up_at is not null.
                if (!record.isNull("picked_up_at")) card.addView(RiderWidgets.info(this, "clock", tr("وقت الاستلام", "Pickup time", "وصولی کا وقت"), time(record.optString("picked_up_at"))));
                // Minor units become riyals, so 1250 shows 12.50; Locale.US keeps a dot separator.
                card.addView(text(t("قيمة الطلب: ") + (record.isNull("amount_minor") ? t("غير مدخلة") : String.format(Locale.US, "%.2f", record.optLong("amount_minor") / 100.0) + t(" ريال")), 14, BrandUi.NAVY)); }
            else { card.addView(RiderWidgets.info(this, RiderUi.categoryIcon(record.optString("category_id")), "عنوان البلاغ", ui.value(record, "title")));
                // The position in SEVERITIES picks the matching word in SEVERITY_WORDS.
                card.addView(RiderWidgets.info(this, "document", "حالة البلاغ", word(record.optString("status")))); int level = Arrays.asList(SEVERITIES).indexOf(record.optString("severity"));
                // A severity outside the list is shown raw.
                card.addView(RiderWidgets.info(this, "report", "الأهمية", level < 0 ? record.optString("severity") : t(SEVERITY_WORDS[level])));
                card.addView(RiderWidgets.info(this, "calendar", tr("وقت الإبلاغ", "Reported", "رپورٹ کا وقت"), time(record.optString("created_at")))); card.addView(text(record.optString("description"), 14, BrandUi.NAVY)); }
            JSONArray photos = record.optJSONArray("photos"); int count = photos == null ? 0 : photos.length(); card.addView(text(t("صور مرفقة: ") + count, 14, BrandUi.MUTED));
            // Each photo arrives as Base64 text in data and is decoded to a bitmap shown 220dp
            // tall.
            for (int i = 0; i < count; i++) { byte[] bytes = Base64.decode(photos.optJSONObject(i).optString("data"), Base64.DEFAULT); card.addView(preview(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 220)); }
        }, this::error);
    }
    /**
     * Full width with a fixed height in dp; adjustViewBounds keeps the aspect within that box.
     */
    ImageView preview(Bitmap bitmap, int height) { ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setAdjustViewBounds(true); image.setContentDescription(t("معاينة الصورة المرفقة")); image.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(height))); return image; }

    /**
     * Parallel arrays: the same index gives a severity code and its label, in the order the
     * spinners show.
     */
    static final String[] SEVERITIES = {"LOW", "MEDIUM", "HIGH", "CRITICAL"}, SEVERITY_WORDS = {"منخفضة", "متوسطة", "عالية", "حرجة"};
    void editIncident(JSONObject report) {
        ui.begin("تعديل بلاغي", "incident"); LinearLayout card = card(""); EditText title = input(card, "عنوان البلاغ", report.optString("title"), false); ui.watch(title);
        // An unknown severity gives index -1, which max turns into 0, so LOW is preselected.
        Spinner severity = choices(card, "الأهمية", SEVERITY_WORDS, Math.max(0, Arrays.asList(SEVERITIES).indexOf(report.optString("severity"))));
        // Only RESOLVED selects the second item; any other status shows as open.
        Spinner status = choices(card, "حالة البلاغ", new String[]{"مفتوح", "تم الحل / إغلاق"}, report.optString("status").equals("RESOLVED") ? 1 : 0);
        // The existing description is loaded and capped at 1000 characters.
        EditText description = field(card, "اكتب تفاصيل المشكلة هنا…", false, true); description.setText(report.optString("description")); description.setMinLines(3); description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); ui.watch(description);
        // Title and description must be non-empty after trimming.
        Button save = ui.primary(card, "حفظ", () -> {}); save.setOnClickListener(v -> { if (val(title).isEmpty() || val(description).isEmpty()) { toast("أكمل الحقول المطلوبة"); return; }
            // Spinner positions map straight back through SEVERITIES and to RESOLVED or OPEN.
            ui.submit(save, "update_my_incident", obj("incident_id", report.optString("id"), "title", val(title), "severity", SEVERITIES[severity.getSelectedItemPosition()],
                    "status", status.getSelectedItemPosition() == 1 ? "RESOLVED" : "OPEN", "description", val(description)), result -> { toast("تم الحفظ في النظام"); ui.finish("incidents"); }); });
    }
    void shifts(JSONObject data) throws Exception {
        // An empty or missing list shows a placeholder card; paging is still drawn.
        title(body, "الشفتات"); JSONArray items = data.optJSONArray("items"); if (items == null || items.length() == 0) card("").addView(text("لا توجد سجلات حتى الآن", 15, BrandUi.MUTED));
        for (int i = 0; items != null && i < items.length(); i++) { JSONObject shift = items.getJSONObject(i); LinearLayout card = card(shift.optString("station"));
            card.addView(text(time(shift.optString("start_at")) + " — " + time(shift.optString("end_at")) + " · " + word(shift.optString("status")), 13, BrandUi.MUTED));
            // Check-in is shown only when present, and the late line only when late_minutes is
            // above zero.
            if (!shift.isNull("check_in")) card.addView(text(t("الحضور • ") + time(shift.optString("check_in")) + (shift.optInt("late_minutes") > 0 ? t("\nالتأخر: ") + shift.optInt("late_minutes") + t(" دقيقة") : ""), 13, BrandUi.NAVY)); }
        ui.paging(data);
    }

    /** The prominent disclosure before location sharing; Continue records consent, asks for the permissions and opens check-in. */
    void locationDisclosure(String shiftId) {
        // The consent flag is stored only when Continue is pressed; Cancel leaves it as it was.
        new LocalizedDialog(this).setTitle("مشاركة موقع العمل").setMessage(tr("يشارك التطبيق موقعك مع الشركة لتأكيد حضورك ومتابعة التوصيل، فقط داخل فترة شفتك المسجلة، ويستمر ذلك في الخلفية أثناء الشفت. تتوقف المشاركة تلقائيًا بنهاية الشفت، ويمكنك إيقافها بسحب إذن الموقع أو الإشعارات من إعدادات الجهاز.",
                "The app shares your location with the company to confirm attendance and follow deliveries, only inside your recorded shift window, also in the background during the shift. Sharing stops by itself when the shift ends; you can stop it by withdrawing the location or notification permission in the device settings.",
                "ایپ حاضری کی تصدیق اور ترسیل کی نگرانی کے لیے آپ کا مقام کمپنی کو صرف آپ کی درج شفٹ کے دوران بھیجتی ہے، شفٹ کے دوران پس منظر میں بھی۔ شفٹ ختم ہونے پر یہ خود رک جاتا ہے؛ آلے کی ترتیبات سے مقام یا اطلاع کی اجازت واپس لے کر اسے روک سکتے ہیں۔"))
            .setPositiveButton("متابعة", (d, which) -> { getSharedPreferences("tracking", MODE_PRIVATE).edit().putBoolean("consent", true).apply();
                // Notification permission is requested only on API 33 and up; the request does not
                // block, so check-in opens while the permission dialog is shown.
                requestPermissions(Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 45); checkIn(shiftId); })
            .setNegativeButton("إلغاء", null).show();
    }
    void checkIn(String shiftId) {
        ui.begin("تسجيل الحضور بالموقع", "check_in"); LinearLayout card = card(""); card.addView(text(tr("حدّث موقعك ثم أكّد حضورك.", "Refresh your location, then confirm your check-in.", "اپنا مقام تازہ کریں، پھر حاضری کی تصدیق کریں۔"), 14, BrandUi.MUTED));
        // Stored in currentLocation so the next draw() disposes it.
        LocationPanel location = new LocationPanel(this); currentLocation = location; card.addView(location);
        // The fix is refreshed only if fine location is already granted at this moment.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) location.refresh();
        // With no fix the payload carries just the shift id.
        Button confirm = ui.primary(card, "تأكيد", () -> {}); confirm.setOnClickListener(v -> { JSONObject fix = location.value(), payload = fix == null ? obj("shift_id", shiftId) : obj("shift_id", shiftId, "location", fix);
            // Tracking starts only after the server accepts the check-in.
            ui.submit(confirm, "check_in", payload, result -> { startForegroundService(new Intent(this, TrackingService.class)); toast("تم الحفظ في النظام"); ui.finish("home"); }); });
    }

    /**
     * The box that launched the picker, cleared when the result arrives.
     */
    private EvidenceBox picking;
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Cleared before checking, so a result is used at most once.
        super.onActivityResult(request, result, data); EvidenceBox box = picking; picking = null;
        // Only request 31 from the picker counts; an order number is read only for boxes with an
        // order field, and the photo is always uploaded.
        if (request == 31 && result == RESULT_OK && data != null && data.getData() != null && box != null) { if (box.orderField != null) box.read(data.getData()); box.upload(data.getData()); }
    }

    /** Up to 3 photos picked from the device, each prepared, encoded and uploaded; ids holds the uploaded ones. */
    final class EvidenceBox {
        /**
         * uploading counts in-flight uploads; ids holds the server ids of finished ones, and is
         * what callers send.
         */
        final TextView label; final JSONArray ids = new JSONArray(); final EditText orderField; private final String purpose; private final LinearLayout photos; private final TextView status; private int uploading = 0;
        EvidenceBox(LinearLayout parent, String purpose, EditText orderField) {
            // The label differs when the box also fills an order-number field.
            this.purpose = purpose; this.orderField = orderField; label = BrandUi.text(MainActivity.this, orderField == null ? "إرفاق صورة" : "صورة رقم الطلب (بديل الكتابة)", 14, BrandUi.NAVY, true); parent.addView(label);
            photos = RiderWidgets.stack(MainActivity.this, 0); parent.addView(photos); status = text("", 12, BrandUi.MUTED); parent.addView(status);
            parent.addView(BrandUi.button(MainActivity.this, "اختيار صورة / لقطة شاشة", false, () -> {
                // Picking is blocked while any upload is running or once three photos have been
                // uploaded.
                if (uploading > 0 || ids.length() >= 3) { toast("انتظر رفع الصورة؛ الحد الأقصى 3 صور"); return; }
                // The box is recorded before the picker starts so onActivityResult() can find it.
                picking = this; startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 31); }));
        }
        void upload(Uri uri) {
            // Both counters go up before the work starts and down in each callback; a retry
            // listener from an earlier failure is removed.
            uploading++; ui.pendingUploads++; status.setText(t("جارٍ تجهيز ورفع الصورة…")); status.setOnClickListener(null); String key = token; Bitmap[] shown = new Bitmap[1];
            // max_photo_bytes is optional; without it the default prepare is used.
            JSONObject config = experience == null ? null : experience.optJSONObject("incident_config");
            // Preparing runs on the worker; any failure becomes a 422 Api.Failure so error() shows
            // its message, not the connection text.
            execute(() -> { try { shown[0] = config != null && config.has("max_photo_bytes") ? EvidencePhoto.prepare(MainActivity.this, uri, config.optInt("max_photo_bytes")) : EvidencePhoto.prepare(MainActivity.this, uri); }
                    catch (Exception bad) { throw new Api.Failure(422, "INVALID_IMAGE", bad.getMessage() == null ? t("تعذر فتح الصورة. اختر صورة واضحة بحجم أقل من 12 ميجابايت.") : bad.getMessage()); }
                    // The prepared bitmap is sent as JPEG data with the box's purpose.
                    return Api.call("/attachments", obj("purpose", purpose, "content_type", "image/jpeg", "data", EvidencePhoto.encode(shown[0])), key, null); },
                result -> { uploading--; ui.pendingUploads--; status.setText(""); Object id = result.opt("id"); ids.put(id); LinearLayout row = RiderWidgets.stack(MainActivity.this, 0); row.addView(preview(shown[0], 120));
                    // Removing drops the matching id from ids and the preview row.
                    row.addView(BrandUi.button(MainActivity.this, "إزالة هذه الصورة", false, () -> { for (int i = 0; i < ids.length(); i++) if (ids.opt(i).equals(id)) ids.remove(i); photos.removeView(row); })); photos.addView(row); },
                error -> { uploading--; ui.pendingUploads--; status.setText(t("فشل رفع الصورة — أعد المحاولة")); status.setOnClickListener(v -> upload(uri)); error(error); });
        }
        /** Reads the order number on the device and fills the field with it, or offers the candidates. */
        void read(Uri uri) {
            toast("جارٍ قراءة رقم الطلب على الجهاز…");
            // Text is recognised on the device with ML Kit, and OrderNumber.candidates picks
            // possible numbers.
            try { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(InputImage.fromFilePath(MainActivity.this, uri)).addOnSuccessListener(text -> { String[] found = OrderNumber.candidates(text.getText());
                    // One candidate fills the field; none asks for typing; several open a choice
                    // dialog.
                    if (found.length == 1) { orderField.setText(found[0]); toast("تم استخراج الرقم؛ راجعه قبل الحفظ"); } else if (found.length == 0) toast("لم يتضح رقم الطلب؛ اكتبه يدويًا");
                    else new LocalizedDialog(MainActivity.this).setTitle("اختر رقم الطلب ثم راجعه").setItems(found, (d, which) -> orderField.setText(found[which])).setNegativeButton("كتابة يدويًا", null).show();
                }).addOnFailureListener(failure -> toast("تعذرت القراءة؛ اكتب رقم الطلب يدويًا")); }
            catch (Exception unreadable) { toast("تعذرت القراءة؛ اكتب رقم الطلب يدويًا"); }
        }
        /**
         * Any pending upload blocks; when required, at least one finished upload is needed.
         */
        boolean ready(boolean required) {
            if (uploading > 0) { toast("انتظر رفع الصورة"); return false; }
            if (required && ids.length() == 0) { toast("أرفق صورة الإثبات أولًا"); return false; } return true;
        }
    }
}
