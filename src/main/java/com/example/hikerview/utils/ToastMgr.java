/*
 * Shows short toasts: shortBottomCenter keeps the system's default position, and shortCenter moves
 * the toast to the middle of the screen with no offset.
 */
package com.example.hikerview.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastMgr {

    public static void shortBottomCenter(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void shortCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
