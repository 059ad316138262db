/*
 * Gives static entries for WebDav: an account dialog that stores server, account and password
 * under WebDavBackupUtil's keys, a restore flow, and the interval choices for automatic backup.
 * Network work runs on HeavyTaskUtil tasks. Each result comes back through runOnUiThread, since
 * toasts and dialogs need the main thread.
 */
package com.example.hikerview.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.hikerview.ui.setting.webdav.WebDavBackupUtil;
import com.example.hikerview.utils.DisplayUtil;
import com.example.hikerview.utils.HeavyTaskUtil;
import com.example.hikerview.utils.PreferenceMgr;
import com.example.hikerview.utils.StringUtil;
import com.example.hikerview.utils.ToastMgr;
import com.lxj.xpopup.XPopup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The WebDav parts of the more-settings screen that this build holds.
 */
public class MoreSettingActivity {

    public static void showWebdavAccount(Activity context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtil.dpToPx(context, 16);
        layout.setPadding(padding, 0, padding, 0);
        // Each field starts with the saved value, or empty when nothing is saved yet.
        EditText url = input(layout, "服务器地址", PreferenceMgr.getString(context, WebDavBackupUtil.KEY_URL, ""));
        EditText account = input(layout, "账号", PreferenceMgr.getString(context, WebDavBackupUtil.KEY_ACCOUNT, ""));
        EditText password = input(layout, "密码", PreferenceMgr.getString(context, WebDavBackupUtil.KEY_PASSWORD, ""));
        // Masks the password as it is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(context)
                .setTitle("设置账号密码")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> {
                    // Url and account are trimmed before saving. The password is kept exactly as
                    // typed, so spaces in it survive.
                    PreferenceMgr.put(context, WebDavBackupUtil.KEY_URL, url.getText().toString().trim());
                    PreferenceMgr.put(context, WebDavBackupUtil.KEY_ACCOUNT, account.getText().toString().trim());
                    PreferenceMgr.put(context, WebDavBackupUtil.KEY_PASSWORD, password.getText().toString());
                    ToastMgr.shortBottomCenter(context, "已保存");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Adds a hinted field to the layout and returns it, so the OK handler can read it later.
     */
    private static EditText input(LinearLayout layout, String hint, String value) {
        EditText editText = new EditText(layout.getContext());
        editText.setHint(hint);
        editText.setText(value);
        layout.addView(editText);
        return editText;
    }

    public static void restoreByWebDav(Activity context) {
        // Without a saved account the restore stops with a toast and makes no network call.
        if (!WebDavBackupUtil.hasAccount(context)) {
            ToastMgr.shortCenter(context, "请先设置WebDav账号密码");
            return;
        }
        HeavyTaskUtil.executeNewTask(() -> {
            try {
                // Listing runs off the UI thread; a failure here is caught below and shown as a
                // toast with its message.
                List<String> names = WebDavBackupUtil.listBackups(context);
                context.runOnUiThread(() -> {
                    // An empty listing ends with a toast instead of an empty list popup.
                    if (names.isEmpty()) {
                        ToastMgr.shortCenter(context, "没有找到备份文件");
                        return;
                    }
                    new XPopup.Builder(context)
                            .borderRadius(DisplayUtil.dpToPx(context, 16))
                            .asCenterList("选择要恢复的备份", names.toArray(new String[0]), (i, name) ->
                                    HeavyTaskUtil.executeNewTask(() -> {
                                        // The chosen backup is restored in another background
                                        // task. An empty or null message from restore counts as
                                        // success; any other text is shown as the failure reason.
                                        String msg = WebDavBackupUtil.restore(context, name);
                                        context.runOnUiThread(() -> ToastMgr.shortCenter(context,
                                                StringUtil.isEmpty(msg) ? "恢复成功，重启生效" : "恢复失败：" + msg));
                                    }))
                            .show();
                });
            } catch (Exception e) {
                context.runOnUiThread(() -> ToastMgr.shortCenter(context, "获取备份失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Each label of the interval list and its minutes: 0 backs up at every start, -1 never.
     */
    public static Map<String, Integer> getTimeMap() {
        // LinkedHashMap keeps insertion order, so the list shows the intervals from shortest to
        // never.
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("启动即备份", 0);
        map.put("一小时内不重复备份", 60);
        // Values are minutes: 6 * 60 = 360, and a week is 7 * 24 * 60 = 10080.
        map.put("6小时内不重复备份", 6 * 60);
        map.put("12小时内不重复备份", 12 * 60);
        map.put("24小时内不重复备份", 24 * 60);
        map.put("两天内不重复备份", 2 * 24 * 60);
        map.put("三天内不重复备份", 3 * 24 * 60);
        map.put("一周内不重复备份", 7 * 24 * 60);
        map.put("永不自动备份", -1);
        return map;
    }
}
