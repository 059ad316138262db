package com.example.hikerview.utils;

public class StringUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Letters, digits, '-' and '_' only; an empty text passes, since the backup prefix may be left blank.
     */
    public static boolean isLetterDigit(String text) {
        return text != null && text.matches("[a-zA-Z0-9_-]*");
    }
}
