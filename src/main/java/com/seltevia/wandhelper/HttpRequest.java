package com.seltevia.wandhelper;

// Foundation compile stub; the real class comes with the about screen.
public class HttpRequest {
    public static String RegisterRequest(String name, String email, String sn) {
        return "";
    }
}
