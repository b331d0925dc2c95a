package com.melnetor.m469cdac01;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's JSON endpoints: the server URL from the settings plus the endpoint's name.
 */
public class APIManager {

    /**
     * Blocking HTTP GET, so callers run it off the UI thread. Any failure gives null.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ConfigSingleton.getInstance().getServerUrl() + name).openConnection();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
