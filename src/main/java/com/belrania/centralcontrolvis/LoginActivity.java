/*
 * Shows the login form, prefilled from the "config" preferences that WelcomeActivity also reads
 * and writes. A toggle swaps the account fields for the server address fields. On login it
 * requires all four fields, then on a worker thread posts the credentials through LoginService to
 * the server's login_web/ endpoint. A reply containing "success" saves username, ip and port and
 * opens MainActivity with the username and base URL; any other outcome shows a failure toast
 * through the shared handler.
 */
package com.belrania.centralcontrolvis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belrania.centralcontrolvis.service.LoginService;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {

    /**
     * Tells the toggle which half to reveal next: true means the tap shows the server fields and
     * hides the account ones.
     */
    private boolean is_up = true;
    private static final Handler handler = new Handler();
    private static SharedPreferences localStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    private void init() {
        localStorage = getSharedPreferences("config", Activity.MODE_PRIVATE);
        Button login = findViewById(R.id.login);
        EditText username = findViewById(R.id.username);
        EditText password = findViewById(R.id.password);
        EditText server_ip = findViewById(R.id.server_ip);
        EditText server_port = findViewById(R.id.server_port);
        ImageView display_serverConfig = findViewById(R.id.display_serverConfig);
        // A null value makes recording read, returning the saved string or null when nothing was
        // stored yet.
        String username_record = recording("username", null);
        String server_ip_record = recording("serverIp", null);
        String server_port_record = recording("serverPort", null);
        // Only a saved username triggers prefilling, so an ip and port saved by WelcomeActivity
        // alone are not shown here.
        if (username_record != null) {
            username.setText(username_record);
            server_ip.setText(server_ip_record);
            server_port.setText(server_port_record);
        }

        findViewById(R.id.display_serverConfig).setOnClickListener(v -> {
            if(is_up){
                v.setBackgroundResource(R.mipmap.down);
                server_ip.setVisibility(View.VISIBLE);
                server_port.setVisibility(View.VISIBLE);
                username.setVisibility(View.GONE);
                password.setVisibility(View.GONE);
            }else{
                v.setBackgroundResource(R.mipmap.up);
                server_ip.setVisibility(View.GONE);
                server_port.setVisibility(View.GONE);
                username.setVisibility(View.VISIBLE);
                password.setVisibility(View.VISIBLE);
            }
            is_up = !is_up;
        });

        /*
         * 登录
         * */
        login.setOnClickListener(v -> {
            String username_ = username.getText().toString();
            String password_ = password.getText().toString();
            String server_ip_ = server_ip.getText().toString();
            String server_port_ = server_port.getText().toString();
            // Server fields are checked first, so with both halves empty only the server prompt
            // appears.
            if (server_ip_.equals("") || server_port_.equals("") || username_.equals("") || password_.equals("")) {
                if (server_ip_.equals("") || server_port_.equals("")) {
                    Toast.makeText(this, R.string.login_prompt_2, Toast.LENGTH_SHORT).show();
                    // Runs the toggle listener, flipping the panel from whatever half it currently
                    // shows.
                    display_serverConfig.performClick();
                } else if (username_.equals("") || password_.equals("")) {
                    Toast.makeText(this, R.string.login_prompt_1, Toast.LENGTH_SHORT).show();
                }
            } else {
                new Thread(() -> {
                    // Gives the worker thread its own Looper; on success it is quit before loop is
                    // entered, so loop only drains messages already queued and returns, letting
                    // the thread end.
                    Looper.prepare();
                    // The base URL keeps a trailing slash, so the login endpoint is the base plus
                    // login_web/, and MainActivity gets the base with the slash.
                    String url = "http://" + server_ip_ + ":" + server_port_ + "/";
                    String result = null;
                    try {
                        result = LoginService.login(url + "login_web/", username_, password_);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    System.out.println(result);
                    // A JSONException leaves result null and lands here as a failure; any reply
                    // containing the substring "success" counts as logged in.
                    if (result != null && result.contains("success")) {
                        // Saved only after success, so the next launch prefills working values and
                        // WelcomeActivity can probe this server first.
                        recording("username", username_);
                        recording("serverIp", server_ip_);
                        recording("serverPort", server_port_);
                        Intent intent = new Intent();
                        intent.setClass(this, MainActivity.class);
                        intent.putExtra("username", username_);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    } else {
                        // The toast is posted through the handler rather than shown on this worker
                        // thread.
                        handler.post(() -> Toast.makeText(this, R.string.login_prompt_4, Toast.LENGTH_SHORT).show());
                    }
                }).start();
            }
        });
    }

    /**
     * Acts as getter and setter: a null value reads the key, a non-null value is saved
     * asynchronously with apply and null is returned, so null itself can never be stored.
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
