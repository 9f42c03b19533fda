/*
 * Posts the username and password through MiniHttp and returns the JSON reply's "result" field, or
 * null when MiniHttp gives no body.
 */
package com.belrania.centralcontrolvis.service;

import com.belrania.centralcontrolvis.mini.MiniHttp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginService {

    public static String login(String url, String username, String password) throws JSONException {
        Map<String, String> package_ = new HashMap<>();
        package_.put("username", username);
        package_.put("password", password);
        String response = new MiniHttp(url).post(package_);
        if (response == null) {
            return null;
        }
        // A reply that isn't JSON, or one without a "result" key, throws JSONException to the
        // caller.
        return new JSONObject(response).getString("result");
    }

}
