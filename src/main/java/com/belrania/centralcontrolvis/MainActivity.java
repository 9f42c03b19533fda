/*
 * Loads the address in the starting intent's "url" extra into the layout's WebView, after setting
 * a LocalWebViewClient that AppTest shows keeps followed links in that view.
 */
package com.belrania.centralcontrolvis;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new LocalWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
