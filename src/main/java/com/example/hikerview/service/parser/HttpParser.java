package com.example.hikerview.service.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpParser {

    /** The address that a rule's answer names, without the blanks around it. */
    public static String getFirstPageUrl(String url) {
        return url.trim();
    }

    /** Encodes the url so that it can stand as the value of another url's parameter. */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
