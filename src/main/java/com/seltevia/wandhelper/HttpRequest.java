package com.seltevia.wandhelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the vendor's servers. Their address is the system property wandhelper.server, the
 * vendor's site by default.
 */
public class HttpRequest {

    public static String ServerUrl() {
        return System.getProperty("wandhelper.server", "http://www.vendor.example");
    }

    /**
     * Sends the registration to the licence server; returns its reply, "" on failure.
     */
    public static String RegisterRequest(String name, String email, String sn) {
        try {
            String body = "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&sn=" + URLEncoder.encode(sn, "UTF-8");
            return Request(ServerUrl() + "/register", body);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A GET, or a form POST when body is not null; returns the reply, "" on failure or a status
     * other than 200.
     */
    public static String Request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
