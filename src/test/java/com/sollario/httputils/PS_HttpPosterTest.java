/*
 * Robolectric tests that run PS_HttpPoster against a local MockWebServer and record each callback
 * as a string in one list, so a single assertion checks both which callbacks fired and their
 * order. The test class is itself the poster's listener, and the lambdas some tests add append to
 * the same list. Each test enqueues a canned response, runs the poster to completion, then
 * inspects the request the server recorded and the events.
 */
package com.sollario.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpPosterTest implements PS_HttpPoster.HttpPosterListener {
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();

    @Override
    public void finished(String result) {
        // The main= part records whether this ran on the main looper, so each expected string also
        // checks which thread results are delivered on.
        events.add("finished " + result + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
    }

    @Override
    public void cancelled() {
        events.add("cancelled");
    }

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void run(PS_HttpPoster poster) throws Exception {
        // execute starts the work, get blocks up to 10 seconds for it to end, and idling the main
        // looper then runs what the poster queued there; without the idle, finished and cancelled
        // would not yet be recorded.
        poster.execute();
        poster.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsFormPairs() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        run(new PS_HttpPoster(server.url("/form").toString(),
                Arrays.asList(new Pair<>("user", "ann lee"), new Pair<>("sku", "gold")), this));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // Pairs are form-encoded in list order, and the space in ann lee becomes %20 rather than
        // +.
        assertEquals("user=ann%20lee&sku=gold", request.getBody().readUtf8());
        assertEquals(Arrays.asList("finished ok main=true"), events);
    }

    @Test
    public void postsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":7}"));
        run(new PS_HttpPoster(server.url("/json").toString(), new JSONObject().put("sku", "gold"), this));

        RecordedRequest request = server.takeRequest();
        assertEquals("{\"sku\":\"gold\"}", request.getBody().readUtf8());
        // Only the prefix is compared, so a charset parameter after the media type still passes.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals(Arrays.asList("finished {\"id\":7} main=true"), events);
    }

    @Test
    public void reportsStatusCodeAndCookies() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("made")
                .addHeader("Set-Cookie", "session=abc; Path=/"));
        PS_HttpPoster poster = new PS_HttpPoster(server.url("/").toString(), new JSONObject(), this);
        poster.setResponseCodeListener(code -> events.add("code " + code));
        poster.setCompletionListener((result, cookies) ->
                events.add("complete " + result + " " + cookies.get(0).name() + "=" + cookies.get(0).value()));
        run(poster);

        // The expected order is response code, then completion with the parsed Set-Cookie, then
        // finished.
        assertEquals(Arrays.asList("code 201", "complete made session=abc", "finished made main=true"), events);
    }

    @Test
    public void emptyBodyOrUnreachableServerIsCancelled() throws Exception {
        // An empty body is reported as cancelled, not as finished with an empty string.
        server.enqueue(new MockResponse().setBody(""));
        run(new PS_HttpPoster(server.url("/").toString(), new JSONObject(), this));
        // The URL is kept before shutdown, so the second poster connects to a port nothing listens
        // on, and that failure is also reported as cancelled.
        String unreachable = server.url("/").toString();
        server.shutdown();
        run(new PS_HttpPoster(unreachable, new JSONObject(), this));

        assertEquals(Arrays.asList("cancelled", "cancelled"), events);
    }
}
