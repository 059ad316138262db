/*
 * Makes random UUID strings, used as one-off cache keys for screens.
 */
package com.example.hikerview.ui.browser.util;

import java.util.UUID;

public class UUIDUtil {

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }
}
