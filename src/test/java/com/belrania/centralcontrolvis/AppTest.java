/*
 * Robolectric tests that run the app's activities against local servers. configure stores a server
 * address in the "config" preferences and makes the shadow Wi-Fi report 127.0.0.1. The activities
 * work on background threads, so idleUntil and started poll while idling the main looper until a
 * dialog, toast or started intent shows. responder is a UDP socket on port 6666 that checks the
 * "Find ServerConfig" text and replies with four address bytes and two port bytes, and closedPort
 * gives a port nothing listens on. MockWebServer answers the login posts and records their
 * multipart bodies.
 */
package com.belrania.centralcontrolvis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrania.centralcontrolvis.service.FindServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The host's part: the stored server, and the device's Wi-Fi address on loopback. */
    static SharedPreferences configure(String ip, String port) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike apply, so an activity built right after reads these
        // values.
        config.edit().putString("serverIp", ip).putString("serverPort", port).commit();
        return config;
    }

    /** Idles the main looper until what a background thread does shows, 15 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms give the 15 s cap, and idling in each round runs what the background
        // thread has posted to the main thread.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs posts made after the condition turned true. Reaching the cap returns
        // normally and leaves the failure to the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the activity's background thread starts. */
    static Intent started(Activity activity) throws InterruptedException {
        // peek only looks, so the intent is still queued for getNextStartedActivity, which takes
        // it off the queue.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String closedPort() throws Exception {
        // Port 0 picks a free port, and closing the socket right away leaves a port nothing
        // listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /** A discovery responder on port 6666 that answers one datagram with the given bytes. */
    static Thread responder(byte[] reply) throws Exception {
        // The socket is bound before the thread starts, so a datagram sent right after this call
        // finds it open. A second responder can bind 6666 only after this one has closed it.
        DatagramSocket socket = new DatagramSocket(6666);
        Thread thread = new Thread(() -> {
            try (socket) {
                DatagramPacket dp = new DatagramPacket(new byte[64], 64);
                socket.receive(dp);
                assertEquals("Find ServerConfig", new String(dp.getData(), 0, dp.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, dp.getSocketAddress()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void startUpOpensTheStoredServer() throws Exception {
        // A listening socket at the stored address lets start-up reach it, so that address is the
        // one MainActivity gets.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            configure("127.0.0.1", String.valueOf(server.getLocalPort()));
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Intent intent = started(activity);
            TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_text);
            assertEquals(activity.getString(R.string.main_prompt_2), text.getText().toString());
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://127.0.0.1:" + server.getLocalPort(), intent.getStringExtra("url"));
        }
    }

    @Test
    public void discoveryFindsTheServerByBroadcast() throws Exception {
        SharedPreferences config = configure("127.0.0.1", closedPort());
        // Bytes 127,0,0,1 form the address, and 0x9c,0x41 read big-endian are 156*256+65 = 40001,
        // the port expected in the url and in config.
        responder(new byte[]{127, 0, 0, 1, (byte) 0x9c, 0x41});
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("http://127.0.0.1:40001", started(activity).getStringExtra("url"));
        assertEquals("40001", config.getString("serverPort", null));
        // a reply under 4 bytes is ignored
        Thread thread = responder(new byte[]{1, 2, 3});
        String[] found = FindServerConfig.find("127.0.0.1", Integer.parseInt(closedPort()), activity);
        // Joining makes sure the responder's socket on 6666 is closed before the next responder
        // binds that port.
        thread.join();
        assertArrayEquals(new String[2], found);
        // nothing found: the dialog goes and nothing opens
        configure("127.0.0.1", closedPort());
        ShadowDialog.reset();
        responder(new byte[]{1, 2, 3});
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The wait ends only once a dialog exists and has been dismissed, because getLatestDialog
        // is null until the new activity shows one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginPostsTheUserAndOpensTheMainScreen() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Replies are served in order: the first click gets success, and the second gets a
            // result the activity treats as failure.
            server.enqueue(new MockResponse().setBody("{\"result\":\"success\"}"));
            server.enqueue(new MockResponse().setBody("{\"result\":\"wrong password\"}"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            SharedPreferences config = configure("127.0.0.1", String.valueOf(server.getPort()));
            // Only the password is typed, so the username in the posted form and in the intent
            // comes from this stored value.
            config.edit().putString("username", "admin").commit();
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.password)).setText("secret");
            activity.findViewById(R.id.login).performClick();
            Intent intent = started(activity);
            String body = server.takeRequest().getBody().readUtf8();
            // Content-Length 5 and 6 are the byte counts of "admin" and "secret" inside their
            // parts.
            assertTrue(body, body.contains("name=\"username\"\r\nContent-Length: 5\r\n\r\nadmin"));
            assertTrue(body, body.contains("name=\"password\"\r\nContent-Length: 6\r\n\r\nsecret"));
            assertEquals("admin", intent.getStringExtra("username"));
            assertEquals("http://127.0.0.1:" + server.getPort() + "/", intent.getStringExtra("url"));
            assertEquals(server.getPort(), Integer.parseInt(config.getString("serverPort", null)));
            // any other result
            activity.findViewById(R.id.login).performClick();
            assertEquals("/login_web/", server.takeRequest().getPath());
            // The toast follows the background thread's reply, so the test waits for it.
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.login_prompt_4), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loginAsksForTheEmptyFields() {
        // Robolectric starts each test with empty preferences, so no server is stored and the
        // server fields show first.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login).performClick();
        assertEquals(activity.getString(R.string.login_prompt_2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_ip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.username).getVisibility());
        ((EditText) activity.findViewById(R.id.server_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.server_port)).setText("1");
        activity.findViewById(R.id.login).performClick();
        assertEquals(activity.getString(R.string.login_prompt_1), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.display_serverConfig).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.server_ip).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.username).getVisibility());
    }

    @Test
    public void mainScreenShowsTheUrlAndKeepsLinksInside() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "http://127.0.0.1:1/");
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:1/", shadowOf(webView).getLastLoadedUrl());
        // true means the client handled the link itself, and the shadow shows the link was loaded
        // into this same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/page"));
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView).getLastLoadedUrl());
    }
}
