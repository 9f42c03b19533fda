/*
 * Checks MiniHttp against a MockWebServer on loopback. The synchronous get and post return the
 * response body, and post sends its map as multipart/form-data. An error status makes get return
 * null. The callback form of get returns null at once while the body arrives through the OkHttp
 * Callback.
 */
package com.belrania.centralcontrolvis.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class MiniHttpTest {

    @Test
    public void getAndPostReturnTheBodyOrNullOnAnErrorStatus() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Replies are served one per request in queue order: the get, the post, then the 500
            // for the last get.
            server.enqueue(new MockResponse().setBody("page"));
            server.enqueue(new MockResponse().setBody("posted"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            MiniHttp miniHttp = new MiniHttp(server.url("/login_web/").toString());
            assertEquals("page", miniHttp.get());
            // takeRequest gives recorded requests in the order they arrived, so each one matches
            // the call just before it.
            assertEquals("GET", server.takeRequest().getMethod());
            assertEquals("posted", miniHttp.post(Collections.singletonMap("username", "admin")));
            RecordedRequest request = server.takeRequest();
            assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
            // Content-Length 5 is the byte count of "admin" inside its part.
            assertTrue(request.getBody().readUtf8().contains("name=\"username\"\r\nContent-Length: 5\r\n\r\nadmin"));
            assertNull(miniHttp.get());
        }
    }

    @Test
    public void callbackGetsTheReply() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("page"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // The callback runs on an OkHttp thread, so a future carries the body back. onFailure
            // completes it exceptionally, so reply.get throws instead of waiting out its 10 s.
            CompletableFuture<String> reply = new CompletableFuture<>();
            assertNull(new MiniHttp(server.url("/").toString()).get(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    reply.completeExceptionally(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    reply.complete(response.body().string());
                }
            }));
            assertEquals("page", reply.get(10, TimeUnit.SECONDS));
        }
    }
}
