package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the company's server (../shared/API.md), which cannot be had here: an in-memory
 * HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver and org.json). It loads its starting
 * data from one seed file, whose numeric times are minutes from the server's start, and then keeps
 * state: every answer is computed from that state and from what the app sent.
 * Run on its own with: java standin.RiderServer [port] [seed]; tests start it in-process on a free port.
 */
public final class RiderServer {
    public static final String PREFIX = "/api/mobile";
    final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    final JSONObject seed, rider;
    public final JSONObject config;
    public final List<JSONObject> orders, shifts, incidents, notifications, positions = new ArrayList<>();
    final Map<Long, byte[]> attachments = new HashMap<>();
    final Map<String, Object[]> replies = new HashMap<>();
    public final Set<String> tokens = new HashSet<>();
    long nextId = 100000;
    HttpServer http;

    RiderServer(String seedFile) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        config = seed.getJSONObject("config"); rider = seed.getJSONObject("rider");
        orders = load("orders"); shifts = load("shifts"); incidents = load("incidents"); notifications = load("notifications");
    }

    /** Starts a server on 127.0.0.1 (port 0 takes a free one). */
    public static RiderServer start(int port, String seedFile) throws Exception {
        RiderServer server = new RiderServer(seedFile);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle); server.http.start(); return server;
    }
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        RiderServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Server stand-in at " + server.url() + " (seed account R-1042 / Rider#2026)");
    }

    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    List<JSONObject> load(String name) throws Exception {
        List<JSONObject> list = new ArrayList<>(); JSONArray items = seed.getJSONArray(name);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) { String key = keys.next(); Object value = item.get(key);
                if ((key.endsWith("_at") || key.equals("check_in")) && value instanceof Number) item.put(key, started.plus(Duration.ofMinutes(((Number) value).longValue())).toString()); }
            list.add(item);
        }
        return list;
    }

    Instant now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS); }
    static Instant at(JSONObject o, String key) { return o.isNull(key) || o.optString(key).isEmpty() ? null : Instant.parse(o.optString(key)); }
    /** A record as the app sees it: fields starting with "_" are the server's own. */
    static JSONObject view(JSONObject o) throws Exception {
        JSONObject copy = new JSONObject(); for (Iterator<String> keys = o.keys(); keys.hasNext(); ) { String key = keys.next(); if (!key.startsWith("_")) copy.put(key, o.get(key)); } return copy;
    }

    void handle(HttpExchange exchange) {
        int status; String answer;
        try {
            String path = exchange.getRequestURI().getRawPath(); if (!path.startsWith(PREFIX)) throw new Fail(404, "NOT_FOUND", "المسار غير موجود");
            Map<String, String> query = new HashMap<>(); String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { int eq = pair.indexOf('='); if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); try (InputStream in = exchange.getRequestBody()) { in.transferTo(buffer); }
            JSONObject body = exchange.getRequestMethod().equals("POST") ? new JSONObject(buffer.size() == 0 ? "{}" : buffer.toString(StandardCharsets.UTF_8)) : null;
            String auth = exchange.getRequestHeaders().getFirst("Authorization"), key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            Object[] reply = route(path.substring(PREFIX.length()), query, body, auth == null ? "" : auth.replaceFirst("^Bearer ", ""), key);
            status = (Integer) reply[0]; answer = reply[1].toString();
        } catch (Exception error) {
            Fail fail = error instanceof Fail ? (Fail) error : new Fail(422, "INVALID_REQUEST", "بيانات الطلب غير صالحة");
            status = fail.status; answer = "{\"code\":" + JSONObject.quote(fail.code) + ",\"message\":" + JSONObject.quote(fail.getMessage()) + "}";
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); exchange.sendResponseHeaders(status, bytes.length); out.write(bytes);
        } catch (Exception ignored) {}
    }

    synchronized Object[] route(String path, Map<String, String> query, JSONObject body, String token, String key) throws Exception {
        if (path.equals("/auth/login") && body != null) return new Object[]{200, login(body)};
        if (!tokens.contains(token)) throw new Fail(401, "UNAUTHENTICATED", "انتهت الجلسة؛ سجّل الدخول مجددًا");
        String[] parts = path.split("/");
        if (body == null && parts.length == 3 && parts[1].equals("pages")) return new Object[]{200, page(parts[2], query.getOrDefault("filter", ""), Integer.parseInt(query.getOrDefault("offset", "0")))};
        if (body == null && parts.length == 4 && parts[1].equals("details")) return new Object[]{200, details(parts[2], parts[3])};
        if (body == null && parts.length == 4 && path.startsWith("/salla/orders/")) return new Object[]{200, salla(parts[3])};
        if (body == null && path.equals("/cities")) return new Object[]{200, named(seed.getJSONArray("cities"), query.getOrDefault("q", ""), city -> true)};
        if (body == null && path.equals("/districts")) { String city = query.getOrDefault("city_id", "");
            return new Object[]{200, named(seed.getJSONArray("districts"), query.getOrDefault("q", ""), district -> String.valueOf(district.opt("city_id")).equals(city))}; }
        if (body != null && path.equals("/attachments")) return new Object[]{200, attach(body)};
        if (body == null && path.equals("/tracking/policy")) return new Object[]{200, policy()};
        if (body != null && path.equals("/tracking/position")) return new Object[]{200, position(body)};
        if (body != null && parts.length == 3 && parts[1].equals("tools")) {
            if (key != null && replies.containsKey(key)) return replies.get(key);
            Object[] reply;
            try { reply = new Object[]{200, new JSONObject().put("status", "SUCCEEDED").put("data", tool(parts[2], body))}; }
            catch (Fail fail) { reply = new Object[]{fail.status, new JSONObject().put("code", fail.code).put("message", fail.getMessage())}; }
            if (key != null) replies.put(key, reply);
            return reply;
        }
        throw new Fail(404, "NOT_FOUND", "المسار غير موجود");
    }

    JSONObject login(JSONObject body) throws Exception {
        String identifier = body.optString("identifier").trim();
        boolean known = identifier.equalsIgnoreCase(rider.getString("employee_number")) || identifier.equalsIgnoreCase(rider.getString("email")) || identifier.equals(rider.getString("mobile"));
        if (!known || !body.optString("password").equals(rider.getString("password"))) throw new Fail(401, "INVALID_CREDENTIALS", "بيانات الدخول غير صحيحة");
        String token = UUID.randomUUID().toString(); tokens.add(token); return new JSONObject().put("token", token);
    }

    // ----- the pages -----
    boolean mine(JSONObject record) { return record.optLong("_rider", rider.optLong("id")) == rider.optLong("id"); }
    static boolean active(JSONObject order) { String status = order.optString("status"); return status.equals("NEW") || status.equals("ACCEPTED") || status.equals("PICKED_UP"); }
    List<JSONObject> select(List<JSONObject> records, Predicate<JSONObject> rule, boolean newestFirst) {
        List<JSONObject> chosen = new ArrayList<>(); for (JSONObject record : records) if (mine(record) && rule.test(record)) chosen.add(record);
        chosen.sort((a, b) -> (newestFirst ? -1 : 1) * a.optString("created_at").compareTo(b.optString("created_at"))); return chosen;
    }
    static JSONObject list(List<JSONObject> records, int offset) throws Exception {
        JSONArray items = new JSONArray(); for (int i = Math.max(0, offset); i < Math.min(records.size(), offset + 30); i++) items.put(view(records.get(i)));
        return new JSONObject().put("items", items).put("has_more", offset + 30 < records.size());
    }

    JSONObject page(String name, String filter, int offset) throws Exception {
        JSONObject data;
        switch (name) {
            case "home": data = list(select(orders, RiderServer::active, false), offset); break;
            case "orders": data = list(select(orders, o -> filter.isEmpty() || o.optString("status").equals(filter), true), offset); break;
            case "notifications": data = list(select(notifications, n -> filter.isEmpty() || n.optString("status").equals(filter), true), offset); break;
            case "incidents": data = list(select(incidents, i -> true, true), offset); break;
            case "shifts": { List<JSONObject> chosen = new ArrayList<>(shifts); chosen.sort((a, b) -> b.optString("start_at").compareTo(a.optString("start_at")));
                List<JSONObject> shown = new ArrayList<>(); for (JSONObject shift : chosen) shown.add(shift(shift)); data = list(shown, offset); break; }
            case "performance": data = performance(filter); break;
            case "map": case "account": data = new JSONObject(); break;
            default: throw new Fail(404, "NOT_FOUND", "الصفحة غير موجودة");
        }
        return new JSONObject().put("state", state()).put("experience", experience()).put("data", data);
    }

    static String workState(JSONObject order) throws Exception {
        String status = order.optString("status");
        if (status.equals("PICKED_UP")) return order.optBoolean("departure_required") && order.isNull("departed_at") ? "PICKED_UP" : "TO_CUSTOMER";
        if (status.equals("ACCEPTED")) return order.isNull("arrived_at") ? "TO_RESTAURANT" : "AT_RESTAURANT";
        return status;
    }

    JSONObject state() throws Exception {
        List<JSONObject> working = select(orders, RiderServer::active, false); int unread = 0;
        for (JSONObject notification : notifications) if (mine(notification) && notification.optString("status").equals("UNREAD")) unread++;
        JSONObject employee = new JSONObject(); for (String key : new String[]{"id", "employee_number", "city", "job_title", "mobile"}) employee.put(key, rider.get(key));
        return new JSONObject().put("name", rider.getString("name")).put("role", rider.getString("role")).put("employee", employee)
                .put("work_state", working.isEmpty() ? "IDLE" : workState(working.get(0))).put("unread", unread).put("tools", rider.getJSONArray("tools"))
                .put("work_city", rider.getJSONObject("work_city")).put("server_time", now().toString()).put("simulation", true);
    }

    JSONObject currentShift() throws Exception {
        Instant now = now(); for (JSONObject shift : shifts) if (!at(shift, "start_at").isAfter(now) && at(shift, "end_at").isAfter(now)) return shift; return null;
    }
    JSONObject shift(JSONObject shift) throws Exception {
        Instant now = now(), start = at(shift, "start_at"), checkIn = at(shift, "check_in");
        return view(shift).put("status", now.isBefore(start) ? "PLANNED" : now.isBefore(at(shift, "end_at")) ? "ACTIVE" : "COMPLETED")
                .put("late_minutes", checkIn == null ? JSONObject.NULL : Math.max(0, Duration.between(start, checkIn).toMinutes()));
    }
    int delivered(Instant from, Instant to) throws Exception {
        int count = 0; for (JSONObject order : orders) { Instant done = at(order, "_delivered_at"); if (mine(order) && done != null && !done.isBefore(from) && done.isBefore(to)) count++; } return count;
    }

    JSONObject experience() throws Exception {
        Instant now = now(); Instant dayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant(); JSONObject shift = currentShift();
        int today = delivered(dayStart, now.plusSeconds(1)), target = config.getInt("daily_target");
        Object idle = JSONObject.NULL;
        if (select(orders, RiderServer::active, false).isEmpty() && shift != null) { Instant since = at(shift, "start_at");
            for (JSONObject order : orders) { Instant done = at(order, "_delivered_at"); if (mine(order) && done != null && done.isAfter(since)) since = done; }
            idle = Duration.between(since, now).toMinutes(); }
        double distance = 0; JSONObject previous = null; int counted = 0;
        for (JSONObject position : positions) { if (at(position, "_received_at").isBefore(dayStart)) continue;
            if (previous != null) distance += kilometres(previous, position); previous = position; counted++; }
        JSONObject categories = new JSONObject().put("categories", seed.getJSONArray("categories")).put("max_photo_bytes", config.getInt("max_photo_bytes"));
        return new JSONObject().put("day", LocalDate.now(ZoneOffset.UTC).toString()).put("shift", shift == null ? JSONObject.NULL : shift(shift))
                .put("remaining_seconds", shift == null ? 0 : Math.max(0, Duration.between(now, at(shift, "end_at")).getSeconds()))
                .put("on_duty", shift != null && !shift.isNull("check_in")).put("completed_orders", today).put("daily_target", target)
                .put("performance_percent", Math.round(today * 100.0 / target)).put("shift_completed_orders", shift == null ? 0 : delivered(at(shift, "start_at"), now.plusSeconds(1)))
                .put("idle_minutes", idle).put("idle_alert", idle instanceof Long && (Long) idle > 20).put("distance_km", counted < 2 ? JSONObject.NULL : distance)
                .put("partner_name", rider.opt("partner_name")).put("supervisor_name", rider.opt("supervisor_name")).put("platforms", seed.getJSONArray("platforms"))
                .put("incident_config", categories);
    }
    static double kilometres(JSONObject a, JSONObject b) throws Exception {
        double p1 = Math.toRadians(a.getDouble("latitude")), p2 = Math.toRadians(b.getDouble("latitude")), dp = p2 - p1, dl = Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude"));
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    JSONObject performance(String filter) throws Exception {
        YearMonth month; try { month = filter.isEmpty() ? YearMonth.now(ZoneOffset.UTC) : YearMonth.parse(filter); } catch (Exception bad) { throw new Fail(422, "INVALID_MONTH", "الشهر غير صالح"); }
        Instant from = month.atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant(), to = month.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant(), now = now();
        int present = 0, absent = 0, late = 0, reports = 0;
        for (JSONObject shift : shifts) { Instant start = at(shift, "start_at"); if (start.isBefore(from) || !start.isBefore(to) || at(shift, "end_at").isAfter(now)) continue;
            if (shift.isNull("check_in")) absent++; else { present++; if (shift(shift).optLong("late_minutes") > 0) late++; } }
        for (JSONObject incident : incidents) { Instant created = at(incident, "created_at"); if (mine(incident) && !created.isBefore(from) && created.isBefore(to)) reports++; }
        JSONObject policy = config.getJSONObject("policy"); int completed = present + absent, target = completed * config.getInt("daily_target"), delivered = delivered(from, to);
        Object percent = target == 0 ? JSONObject.NULL : (Object) Math.round(delivered * 100.0 / target), score = JSONObject.NULL; String band = "INSUFFICIENT_DATA";
        if (completed >= policy.getInt("minimum_shifts")) {
            double productivity = target == 0 ? 0 : Math.min(100, delivered * 100.0 / target), attendance = present * 100.0 / completed, punctuality = present == 0 ? 0 : (present - late) * 100.0 / present;
            long value = Math.round((productivity * policy.getDouble("productivity_weight") + attendance * policy.getDouble("attendance_weight") + punctuality * policy.getDouble("punctuality_weight")) / 100);
            score = value; band = value >= 90 ? "EXCELLENT" : value >= 75 ? "GOOD" : value >= 60 ? "AVERAGE" : value >= 45 ? "FOLLOW_UP" : "WEAK";
        }
        JSONObject evaluation = new JSONObject().put("band", band).put("score", score).put("orders", delivered).put("target", target).put("target_percent", percent)
                .put("present", present).put("absent", absent).put("late", late).put("incidents", reports);
        return new JSONObject().put("month", month.toString()).put("from", month.atDay(1).toString()).put("to", month.atEndOfMonth().toString())
                .put("provisional", month.equals(YearMonth.now(ZoneOffset.UTC))).put("evaluation", evaluation).put("policy", policy);
    }

    // ----- records -----
    JSONObject find(List<JSONObject> records, Object id, String what) throws Exception {
        for (JSONObject record : records) if (mine(record) && String.valueOf(record.opt("id")).equals(String.valueOf(id))) return record;
        throw new Fail(404, "NOT_FOUND", what + " غير موجود");
    }
    JSONObject details(String kind, String id) throws Exception {
        JSONObject record = find(kind.equals("orders") ? orders : kind.equals("incidents") ? incidents : List.of(), id, "السجل");
        JSONArray photos = new JSONArray(), ids = record.optJSONArray("_photos");
        for (int i = 0; ids != null && i < ids.length(); i++) photos.put(new JSONObject().put("id", ids.getLong(i)).put("data", Base64.getEncoder().encodeToString(attachments.get(ids.getLong(i)))));
        return view(record).put("photos", photos);
    }
    JSONObject salla(String id) throws Exception {
        JSONObject order = find(orders, id, "الطلب"); if (!order.optString("entry_source").equals("SALLA")) throw new Fail(404, "NOT_FOUND", "الشحنة غير موجودة");
        JSONObject details = new JSONObject(order.getJSONObject("_salla").toString());
        return details.put("order_id", order.get("id")).put("status", order.getString("status")).put("cash_on_delivery_enabled", false);
    }
    static JSONObject named(JSONArray source, String q, Predicate<JSONObject> rule) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.getJSONObject(i); if (rule.test(item) && item.getString("name").toLowerCase().contains(q.trim().toLowerCase())) items.put(new JSONObject().put("id", item.get("id")).put("name", item.get("name"))); }
        return new JSONObject().put("items", items);
    }
    JSONObject attach(JSONObject body) throws Exception {
        byte[] bytes; try { bytes = Base64.getDecoder().decode(body.getString("data")); } catch (Exception bad) { bytes = new byte[0]; }
        if (bytes.length > config.getInt("max_photo_bytes")) throw new Fail(413, "TOO_LARGE", "الصورة أكبر من الحد المسموح");
        if (bytes.length < 4 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8) throw new Fail(422, "INVALID_ATTACHMENT", "تعذر قراءة الصورة");
        long id = ++nextId; attachments.put(id, bytes); return new JSONObject().put("id", id);
    }
    JSONArray photos(JSONObject body, String key) throws Exception {
        JSONArray ids = body.optJSONArray(key); if (ids == null) return new JSONArray();
        for (int i = 0; i < ids.length(); i++) if (!attachments.containsKey(ids.optLong(i))) throw new Fail(422, "INVALID_ATTACHMENT", "مرفق غير معروف"); return ids;
    }

    // ----- tracking -----
    JSONObject policy() throws Exception {
        JSONObject shift = currentShift(), window = shift == null ? null : new JSONObject().put("visible_from", shift.getString("start_at")).put("visible_to", shift.getString("end_at"));
        return new JSONObject().put("enabled", config.getBoolean("tracking_enabled")).put("eligible", shift != null && !shift.isNull("check_in"))
                .put("window", window == null ? JSONObject.NULL : window).put("server_time", now().toString());
    }
    JSONObject position(JSONObject body) throws Exception {
        if (!config.getBoolean("tracking_enabled")) throw new Fail(409, "SHARING_STOPPED", "مشاركة الموقع متوقفة");
        JSONObject shift = currentShift(); if (shift == null || shift.isNull("check_in")) throw new Fail(409, "OUTSIDE_TRACKING_WINDOW", "خارج فترة مشاركة الموقع");
        positions.add(new JSONObject().put("latitude", body.getDouble("latitude")).put("longitude", body.getDouble("longitude")).put("accuracy", body.optDouble("accuracy"))
                .put("captured_at", body.optString("captured_at")).put("_received_at", now().toString()));
        return new JSONObject();
    }
    /** The company setting that switches location sharing on or off. */
    public synchronized void setTracking(boolean enabled) throws Exception { config.put("tracking_enabled", enabled); }

    // ----- actions -----
    JSONObject tool(String name, JSONObject body) throws Exception {
        JSONArray allowed = rider.getJSONArray("tools"); boolean found = false; for (int i = 0; i < allowed.length(); i++) found |= allowed.getString(i).equals(name);
        if (!found) throw new Fail(403, "TOOL_NOT_ALLOWED", "هذه العملية غير متاحة ضمن صلاحياتك");
        switch (name) {
            case "update_order_status": return orderStatus(body);
            case "arrive_at_restaurant": case "depart_to_customer": {
                JSONObject order = find(orders, body.opt("order_id"), "الطلب"), before = view(order); boolean arrive = name.equals("arrive_at_restaurant");
                if (!order.getString("status").equals(arrive ? "ACCEPTED" : "PICKED_UP")) throw new Fail(409, "INVALID_TRANSITION", "حالة الطلب لا تسمح بهذه الخطوة");
                order.put(arrive ? "arrived_at" : "departed_at", now().toString()); return new JSONObject().put("before", before).put("after", view(order)); }
            case "create_my_order": return createOrder(body);
            case "report_my_incident": case "update_my_incident": return incident(name.equals("report_my_incident"), body);
            case "mark_notification_read": return view(find(notifications, body.opt("notification_id"), "التنبيه").put("status", "READ"));
            case "check_in": {
                JSONObject shift = currentShift(); if (shift == null || !String.valueOf(shift.get("id")).equals(String.valueOf(body.opt("shift_id")))) throw new Fail(409, "SHIFT_NOT_CURRENT", "الشفت ليس جاريًا الآن");
                if (!shift.isNull("check_in")) throw new Fail(409, "ALREADY_CHECKED_IN", "تم تسجيل الحضور مسبقًا");
                shift.put("check_in", now().toString()); if (body.optJSONObject("location") != null) shift.put("_location", body.getJSONObject("location")); return shift(shift); }
            case "change_my_password": {
                if (!body.optString("current_password").equals(rider.getString("password"))) throw new Fail(422, "WRONG_PASSWORD", "كلمة المرور الحالية غير صحيحة");
                String next = body.optString("new_password");
                if (next.length() < 6 || next.length() > 200 || !next.matches("(?s).*[A-Za-z].*") || !next.matches("(?s).*[0-9].*") || !next.matches("(?s).*[\\p{P}\\p{S}].*")) throw new Fail(422, "WEAK_PASSWORD", "كلمة المرور الجديدة لا تستوفي الشروط");
                rider.put("password", next); return new JSONObject(); }
            default: throw new Fail(404, "NOT_FOUND", "العملية غير موجودة");
        }
    }

    JSONObject orderStatus(JSONObject body) throws Exception {
        JSONObject order = find(orders, body.opt("order_id"), "الطلب"), before = view(order); String from = order.getString("status"), to = body.optString("status");
        JSONArray photos = photos(body, "attachment_ids"); boolean readOnly = order.optBoolean("source_read_only") || order.optString("entry_source").equalsIgnoreCase("SALLA");
        if (to.equals("ACCEPTED") && from.equals("NEW")) order.put("status", to);
        else if (to.equals("PICKED_UP") && from.equals("ACCEPTED") && !order.isNull("arrived_at")) order.put("status", to).put("picked_up_at", now().toString()).put("departure_required", body.optBoolean("await_departure"));
        else if (to.equals("DELIVERED") && from.equals("PICKED_UP")) { if (photos.length() == 0) throw new Fail(422, "EVIDENCE_REQUIRED", "أرفق صورة إثبات تسليم الطلب"); order.put("status", to).put("_delivered_at", now().toString()); }
        else if (to.equals("CANCELLED") && (from.equals("NEW") || from.equals("ACCEPTED") || from.equals("PICKED_UP") && !readOnly)) {
            if (body.optString("reason").trim().isEmpty() || photos.length() == 0) throw new Fail(422, "REASON_AND_PHOTO_REQUIRED", "أرفق صورة ووضح سبب الإلغاء");
            order.put("status", to).put("_reason", body.getString("reason")); }
        else throw new Fail(409, "INVALID_TRANSITION", "حالة الطلب لا تسمح بهذه الخطوة");
        JSONArray kept = order.optJSONArray("_photos"); if (kept == null) order.put("_photos", kept = new JSONArray()); for (int i = 0; i < photos.length(); i++) kept.put(photos.get(i));
        return new JSONObject().put("before", before).put("after", view(order));
    }

    JSONObject createOrder(JSONObject body) throws Exception {
        String platform = body.optString("platform"), external = body.optString("external_id").trim(); boolean known = false; JSONArray platforms = seed.getJSONArray("platforms");
        for (int i = 0; i < platforms.length(); i++) known |= platforms.getJSONObject(i).getString("name").equals(platform);
        if (!known || external.isEmpty() || !"ACCEPTED".equals(body.optString("status"))) throw new Fail(422, "INVALID_ORDER", "أكمل بيانات الطلب");
        String city = null; JSONArray cities = seed.getJSONArray("cities"), districts = seed.getJSONArray("districts"); boolean district = false;
        for (int i = 0; i < cities.length(); i++) if (cities.getJSONObject(i).getLong("id") == body.optLong("city_id")) city = cities.getJSONObject(i).getString("name");
        for (int i = 0; i < districts.length(); i++) district |= districts.getJSONObject(i).getLong("id") == body.optLong("district_id") && districts.getJSONObject(i).getLong("city_id") == body.optLong("city_id");
        if (city == null || !district) throw new Fail(422, "INVALID_LOCATION", "اختر المدينة والحي");
        for (JSONObject order : orders) if (order.optString("platform").equals(platform) && order.optString("external_id").equalsIgnoreCase(external)) throw new Fail(409, "DUPLICATE_ORDER", "هذا الطلب مسجل مسبقًا");
        JSONObject order = new JSONObject().put("id", ++nextId).put("external_id", external).put("platform", platform).put("entry_source", "MANUAL").put("source_read_only", false)
                .put("status", "ACCEPTED").put("city", city).put("area", body.optString("area")).put("restaurant_name", JSONObject.NULL).put("arrived_at", JSONObject.NULL)
                .put("picked_up_at", JSONObject.NULL).put("departure_required", false).put("departed_at", JSONObject.NULL).put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL)
                .put("amount_minor", body.isNull("amount_minor") ? JSONObject.NULL : body.getLong("amount_minor")).put("created_at", now().toString()).put("_photos", photos(body, "reference_photos"));
        orders.add(order); return view(order);
    }

    JSONObject incident(boolean create, JSONObject body) throws Exception {
        String severity = body.optString("severity"), description = body.optString("description").trim(), title = body.optString("title").trim();
        if (!List.of("LOW", "MEDIUM", "HIGH", "CRITICAL").contains(severity) || description.isEmpty() || description.length() > 1000 || title.isEmpty()) throw new Fail(422, "INVALID_INCIDENT", "أكمل الحقول المطلوبة");
        if (!create) { JSONObject incident = find(incidents, body.opt("incident_id"), "البلاغ"); String status = body.optString("status");
            if (!status.equals("OPEN") && !status.equals("RESOLVED")) throw new Fail(422, "INVALID_INCIDENT", "حالة البلاغ غير صالحة");
            return view(incident.put("title", title).put("severity", severity).put("status", status).put("description", description)); }
        JSONArray categories = seed.getJSONArray("categories"); boolean known = false;
        for (int i = 0; i < categories.length(); i++) known |= categories.getJSONObject(i).getString("id").equals(body.optString("category_id"));
        if (!known) throw new Fail(422, "INVALID_INCIDENT", "نوع البلاغ غير معروف");
        JSONObject incident = new JSONObject().put("id", ++nextId).put("category_id", body.getString("category_id")).put("title", title).put("description", description).put("severity", severity)
                .put("status", "OPEN").put("work_interrupted", body.optBoolean("work_interrupted")).put("created_at", now().toString()).put("_photos", photos(body, "attachment_ids"));
        if (body.optJSONObject("location") != null) incident.put("_location", body.getJSONObject("location"));
        incidents.add(incident); return view(incident);
    }
}
