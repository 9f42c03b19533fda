/*
 * Runs start-up once against the server named by the server property. It reuses AppTest's
 * configure and started helpers, then prints the loading dialog's text, the intent WelcomeActivity
 * started, and the URL MainActivity's WebView loaded.
 */
package com.belrania.centralcontrolvis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its host would: mvn test -Dtest=Start -Dserver=IP:PORT (left out of the plain test run). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The value is split at every ':', so one without a colon leaves server[1] missing and
        // fails with ArrayIndexOutOfBoundsException.
        String[] server = System.getProperty("server", "127.0.0.1:8080").split(":");
        AppTest.configure(server[0], server[1]);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // If nothing starts within started's 15 s, intent is null and the lines below throw
        // NullPointerException.
        Intent intent = AppTest.started(welcome);
        System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_text)).getText());
        System.out.println("started: " + intent + " url=" + intent.getStringExtra("url"));
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webView);
        System.out.println("MainActivity's WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
