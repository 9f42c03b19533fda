/*
 * Splash screen that finds the server on a worker thread, starting from the ip and port last saved
 * in the "config" preferences shared with LoginActivity. While FindServerConfig searches, the
 * loading dialog is shown and later hidden through the handler. When both ip and port come back,
 * they are saved and MainActivity opens with the base URL; otherwise the screen stays as it is.
 */
package com.belrania.centralcontrolvis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.belrania.centralcontrolvis.service.FindServerConfig;
import com.belrania.centralcontrolvis.tool.MiniLoadingDialog;

public class WelcomeActivity extends AppCompatActivity {
    private static final Handler handler = new Handler();
    private static SharedPreferences localStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        localStorage = getSharedPreferences("config", Activity.MODE_PRIVATE);
        new Thread(() -> {
            Looper.prepare();
            handler.post(() -> MiniLoadingDialog.show(this, R.string.main_prompt_2));
            String serverIp = recording("serverIp", null);
            String serverPort = recording("serverPort", null);
            // A missing saved port becomes 0; if the ip is missing too, find swaps in its own
            // defaults for both.
            String[] serverConfig = FindServerConfig.find(serverIp, serverPort != null ? Integer.parseInt(serverPort) : 0, this);
            String ip = serverConfig[0];
            String port = serverConfig[1];
            System.out.println("serverIp:" + ip);
            System.out.println("serverPort:" + port);
            handler.post(MiniLoadingDialog::hide);
            // A null part means no server was found; the dialog is already hidden and no screen
            // change follows.
            if (ip == null || port == null) {
                return;
            }
            recording("serverIp", ip);
            recording("serverPort", port);
            // Unlike the login path, this base URL has no trailing slash.
            String url = "http://" + ip + ":" + port;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            Looper.myLooper().quitSafely();
            Looper.loop();
        }).start();
    }

    /**
     * Same read-on-null, write-otherwise helper as in LoginActivity, over the same preferences
     * file and keys.
     */
    private String recording(String key, String value) {
        if (value == null) {
            return localStorage.getString(key, null);
        }
        SharedPreferences.Editor editor = localStorage.edit();
        editor.putString(key, value);
        editor.apply();
        return null;
    }
}
