/*
 * Replaces the clipboard with a plain-text clip that has no label, then shows a short confirmation
 * toast.
 */
package com.example.hikerview.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {

    public static void copyToClipboardForce(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
        ToastMgr.shortBottomCenter(context, "已复制到剪贴板");
    }
}
