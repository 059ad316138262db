package com.example.hikerview.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's own browser is not part of this build: pages open in the system's browser.
 */
public class WebUtil {

    public static void goWeb(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
