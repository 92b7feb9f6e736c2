/*
 * Tests Backend against a local HTTP server started for each test on a free loopback port. The
 * server's address and a token are written to the "store" preferences, where Backend picks them
 * up. The handler records every request into seen. It answers 422 with an error body for paths
 * ending in "/bad" and 200 with {"ok":1} otherwise, so tests can check both what Backend sent and
 * how it treats each status.
 */
package kz.melnozo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /** Each request as "METHOD path | Authorization | body". */
    BlockingQueue<String> seen = new ArrayBlockingQueue<>(10);

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build apiBase.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The record is queued before the response is sent, so a plain poll() finds it once a
            // blocking Backend call returns; add throws IllegalStateException if ten records wait
            // unpolled.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " | "
                    + ex.getRequestHeaders().getFirst("Authorization") + " | " + body);
            boolean bad = ex.getRequestURI().getPath().endsWith("/bad");
            byte[] out = (bad ? "{\"error\":\"no\"}" : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(bad ? 422 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putString("apiBase", "http://127.0.0.1:" + server.getAddress().getPort()).putString("token", "t0k").apply();
    }

    @After public void stop() { server.stop(0); }

    @Test public void successfulCallsCarryTheTokenAndGiveTheBody() throws Exception {
        assertEquals("{\"ok\":1}", Backend.get(app, "/me"));
        // Backend puts "/api/v2" before the given path; a GET sends no body, hence the empty last
        // field.
        assertEquals("GET /api/v2/me | Bearer t0k | ", seen.poll());
        assertEquals("{\"ok\":1}", Backend.post(app, "/x", "{\"a\":1}"));
        assertEquals("POST /api/v2/x | Bearer t0k | {\"a\":1}", seen.poll());
        Backend.Resp r = Backend.getFull(app, "/me");
        assertEquals(200, r.code);
        assertEquals("{\"ok\":1}", r.body);
    }

    @Test public void errorsGiveNullButGetFullKeepsTheErrorBody() {
        assertNull(Backend.get(app, "/bad"));
        assertNull(Backend.post(app, "/bad", "{}"));
        Backend.Resp r = Backend.getFull(app, "/bad");
        assertEquals(422, r.code);
        assertEquals("{\"error\":\"no\"}", r.body);
        // With the server stopped, every later call fails to connect: get and post give null, and
        // getFull reports code 0.
        server.stop(0);
        assertNull(Backend.get(app, "/me"));
        assertNull(Backend.post(app, "/me", "{}"));
        assertEquals(0, Backend.getFull(app, "/me").code);
    }

    @Test public void onShiftReportsTheShiftStopsTheSignalAndCloses() throws Exception {
        // Built without an intent, so the on-shift button is tested apart from any fired alarm.
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        AlarmTest.press(a, 3);
        assertTrue(a.isFinishing());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Waits up to ten seconds, unlike the other tests, because the shift report may not have
        // been sent yet when the click returns.
        assertEquals("POST /api/v2/motivation/shift/start | Bearer t0k | {}", seen.poll(10, TimeUnit.SECONDS));
    }
}
