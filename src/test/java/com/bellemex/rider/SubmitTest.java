/*
 * Puts a relay HTTP server between the app and RiderServer so the test can record every tool
 * call's Idempotency-Key and body, and can answer chosen calls with a failure instead of
 * forwarding them. The test then drives one order through accept and arrive. A retry after a 503
 * must reuse the same key and body. After a refused 200 or a 409, each new attempt must carry a
 * fresh key.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** RiderUi.submit keeps its idempotency key and body after a 5xx and drops them after a 4xx or a refused status. */
public class SubmitTest extends RiderHost {
    /**
     * sent keeps each tool call's key and body in arrival order, and faults holds statuses that
     * answer the next tool calls, one per call. Both use concurrent types because the relay's
     * handler runs on the server's thread while the test thread reads them.
     */
    final List<String[]> sent = new CopyOnWriteArrayList<>(); final Queue<Integer> faults = new ConcurrentLinkedQueue<>();

    /** Passes requests on to the server stand-in, answering tool calls with the queued statuses first. */
    HttpServer relay() throws Exception {
        // Port 0 lets the system pick a free port; target is RiderServer's address, and every
        // request not answered here is forwarded there.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); String target = server.url();
        // The body is read before anything else because it is needed both for the record and for
        // forwarding.
        relay.createContext("/", x -> { byte[] body = x.getRequestBody().readAllBytes(); String key = x.getRequestHeaders().getFirst("Idempotency-Key");
            if (x.getRequestURI().getPath().contains("/tools/")) { sent.add(new String[]{key, new String(body, StandardCharsets.UTF_8)});
                // A queued status is answered here with a FAILED body whose message carries the
                // status; for example, 409 yields the toast text خطأ 409. The request never
                // reaches RiderServer, so its reply cache never sees that key.
                Integer fault = faults.poll(); if (fault != null) { byte[] error = ("{\"status\":\"FAILED\",\"code\":\"FAULT\",\"message\":\"خطأ " + fault + "\"}").getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(fault, error.length); x.getResponseBody().write(error); x.close(); return; } }
            // Other requests, and tool calls with no fault queued, are replayed with the same
            // method, path and query.
            HttpURLConnection on = (HttpURLConnection) new URL(target + x.getRequestURI()).openConnection(); on.setRequestMethod(x.getRequestMethod());
            // Host is skipped because it names the relay; only the first value of each header is
            // passed on, which is enough for Authorization and Idempotency-Key.
            x.getRequestHeaders().forEach((name, values) -> { if (name != null && !name.equalsIgnoreCase("Host")) on.setRequestProperty(name, values.get(0)); });
            if (body.length > 0) { on.setDoOutput(true); try (OutputStream out = on.getOutputStream()) { out.write(body); } }
            // For statuses of 400 and up, HttpURLConnection throws from getInputStream, so the
            // error stream is read instead; the server's status and body go back unchanged.
            int status = on.getResponseCode(); byte[] answer; try (InputStream in = status < 400 ? on.getInputStream() : on.getErrorStream()) { answer = in.readAllBytes(); }
            x.sendResponseHeaders(status, answer.length); x.getResponseBody().write(answer); x.close(); });
        relay.start(); return relay;
    }

    @Test public void aServerErrorKeepsTheKeyAndAClientErrorOrRefusalDropsIt() throws Exception {
        // The app's API base is set to the relay's port, so the order steps below can be recorded.
        signedIn(); HttpServer relay = relay(); System.setProperty("rider.api", "http://127.0.0.1:" + relay.getAddress().getPort());
        try {
            // The 503 is queued right before the accept press, so only the first accept call gets
            // it.
            awaitText("متابعة الطلب"); click("متابعة الطلب"); faults.add(503); click("قبول الطلب");
            // After the 5xx the app shows a dialog whose positive button retries; reaching the
            // arrive step shows that the retry got through.
            awaitText("لم يصل تأكيد الحفظ"); dialogButton(DialogInterface.BUTTON_POSITIVE); awaitText("وصلت للمطعم");
            // Two recorded calls with equal key and body mean the retry resent the same request
            // rather than building a new one.
            assertEquals(2, sent.size()); assertNotNull(sent.get(0)[0]); assertEquals(sent.get(0)[0], sent.get(1)[0]); assertEquals(sent.get(0)[1], sent.get(1)[1]);

            // A 200 whose body says FAILED must still count as a failure, shown with the message
            // from that body.
            faults.add(200); click("وصلت للمطعم"); await(() -> "خطأ 200".equals(ShadowToast.getTextOfLatestToast()));
            faults.add(409); click("وصلت للمطعم"); await(() -> "خطأ 409".equals(ShadowToast.getTextOfLatestToast()));
            // The third press reaches the server. sent now holds 5 calls: two accepts and three
            // arrives, and the three arrive keys at indexes 2, 3 and 4 must each differ, so every
            // refused attempt dropped its key.
            click("وصلت للمطعم"); awaitText("التحقق قبل الاستلام"); assertEquals(5, sent.size()); assertNotEquals(sent.get(2)[0], sent.get(3)[0]); assertNotEquals(sent.get(3)[0], sent.get(4)[0]);
        } finally { relay.stop(0); }
    }
}
