/*
 * Checks how Api.call turns failing HTTP replies into Api.Failure. Against the seeded server, the
 * status, error code and message must come through unchanged. A throwaway HttpServer then covers a
 * non-JSON 200 body, an empty 503 and a 302 that must not be followed. Any call that returns
 * normally fails the test.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/** Api's error paths: the server's code and message, an unreadable or empty body, and no redirect followed. */
public class ApiTest extends RiderHost {
    /**
     * Calls with an empty token and a null last argument. The trailing return null only satisfies
     * the compiler, because fail throws before it is reached.
     */
    static Api.Failure failure(String route, JSONObject body) throws Exception {
        try { Api.call(route, body, "", null); } catch (Api.Failure failure) { return failure; } fail("no failure"); return null;
    }

    @Test public void serverErrorsKeepTheirCodeAndMessage() throws Exception {
        Api.Failure wrong = failure("/auth/login", new JSONObject().put("identifier", "R-1042").put("password", "nope"));
        assertEquals(401, wrong.status); assertEquals("INVALID_CREDENTIALS", wrong.code); assertEquals("بيانات الدخول غير صحيحة", wrong.getMessage());
        // A page route reached without a token must fail with the server's UNAUTHENTICATED code.
        assertEquals("UNAUTHENTICATED", failure("/pages/home?filter=&offset=0", null).code);
    }

    @Test public void unreadableBodiesEmptyErrorsAndRedirectsFail() throws Exception {
        // Port 0 lets the OS pick a free port. followed counts hits on the redirect target, so the
        // test can prove the redirect was never taken.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); AtomicInteger followed = new AtomicInteger();
        other.createContext("/api/mobile/html", x -> { byte[] page = "<html>".getBytes(); x.sendResponseHeaders(200, page.length); x.getResponseBody().write(page); x.close(); });
        other.createContext("/api/mobile/empty", x -> { x.sendResponseHeaders(503, -1); x.close(); });
        other.createContext("/api/mobile/moved", x -> { x.getResponseHeaders().set("Location", "/api/mobile/target"); x.sendResponseHeaders(302, -1); x.close(); });
        other.createContext("/api/mobile/target", x -> { followed.incrementAndGet(); x.sendResponseHeaders(200, 2); x.getResponseBody().write("{}".getBytes()); x.close(); });
        // The contexts all sit under /api/mobile while the tests pass bare routes such as "/html",
        // so Api.call must add that prefix to the rider.api base it reads here.
        other.start(); System.setProperty("rider.api", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            Api.Failure html = failure("/html", null); assertEquals(200, html.status); assertEquals("INVALID_RESPONSE", html.code);
            // With no body there is no code, so code is the empty string and the message falls
            // back to the generic request-failed text.
            Api.Failure empty = failure("/empty", null); assertEquals(503, empty.status); assertEquals("", empty.code); assertEquals("تعذر إتمام الطلب", empty.getMessage());
            // The 302 itself becomes the failure, and followed staying 0 shows the target was
            // never requested.
            Api.Failure moved = failure("/moved", null); assertEquals(302, moved.status); assertEquals(0, followed.get());
        } finally { other.stop(0); }
    }
}
