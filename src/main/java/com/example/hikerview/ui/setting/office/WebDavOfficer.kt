/*
 * Drives the WebDav settings page. show reads the stored backup interval and file prefix from
 * PreferenceMgr, builds the list of items, and passes the list and this object to
 * BaseSettingActivity.show. handle dispatches on an item's title text: some titles open dialogs
 * from MoreSettingActivity or XPopup, and the two editable items save their new value to
 * PreferenceMgr. After saving, they report the value through callback. A manual backup runs
 * WebDavBackupUtil.saveNow on a background task and posts its result toast back to the UI thread.
 */
package com.example.hikerview.ui.setting.office

import android.app.Activity
import com.example.hikerview.ui.setting.MoreSettingActivity
import com.example.hikerview.ui.setting.webdav.WebDavBackupUtil
import com.example.hikerview.utils.DisplayUtil
import com.example.hikerview.utils.HeavyTaskUtil
import com.example.hikerview.utils.PreferenceMgr
import com.example.hikerview.utils.StringUtil
import com.example.hikerview.utils.ToastMgr
import com.example.hikerview.utils.WebUtil
import com.lxj.xpopup.XPopup

object WebDavOfficer : ISettingOfficer {
    /**
     * The text must match one of the titles that show creates; any other text matches no branch
     * and does nothing.
     */
    override fun handle(context: Activity, text: String, callback: (OfficeItem) -> Unit) {
        when (text) {
            "设置账号密码" -> {
                MoreSettingActivity.showWebdavAccount(context)
            }
            "从WebDav恢复" -> {
                MoreSettingActivity.restoreByWebDav(context)
            }
            "使用说明" -> {
                XPopup.Builder(context)
                    .borderRadius(DisplayUtil.dpToPx(context, 16))
                    .asConfirm("WebDav使用说明", "WebDav功能可以用来备份小程序规则、书签、收藏、历史记录、网页插件等内容，比如使用坚果云网盘作为WebDav存储容器。设置好服务器地址、账号和密码后，软件每次启动后都会自动备份。如果不清楚如何操作，请点击下方查看教程按钮进入网页，看第6点WebDav相关说明",
                        "取消", "查看教程", {
                            WebUtil.goWeb(
                                context,
                                "https://mp.weixin.qq.com/s/ukMZ4D6eRm-OCAR1G8PaoQ"
                            )
                        }, {
                        }, false).show()
            }
            "手动备份上传" -> {
                // A generated file name is pre-filled in the dialog; the user can keep it or
                // replace it.
                val name = WebDavBackupUtil.genBackupFileName(context)
                XPopup.Builder(context)
                    .borderRadius(DisplayUtil.dpToPx(context, 16))
                    .asInputConfirm(
                        text,
                        "请输入备份文件名，如果和已有备份同名，将自动覆盖",
                        name,
                        null, { text ->
                            if (!StringUtil.isLetterDigit(text)) {
                                // Invalid input only shows a toast, and returning from the lambda
                                // skips the upload.
                                ToastMgr.shortBottomCenter(context, "只能由英文、数字、短横线、下划线组成")
                                return@asInputConfirm
                            }
                            // saveNow runs off the main thread, so both outcome toasts go through
                            // runOnUiThread.
                            HeavyTaskUtil.executeNewTask {
                                val msg = WebDavBackupUtil.saveNow(
                                    context,
                                    text
                                )
                                // A non-empty message from saveNow is treated as the failure
                                // reason; an empty one counts as success.
                                if (StringUtil.isNotEmpty(msg)) {
                                    context.runOnUiThread {
                                        ToastMgr.shortCenter(
                                            context,
                                            "备份失败：$msg"
                                        )
                                    }
                                } else {
                                    context.runOnUiThread {
                                        ToastMgr.shortBottomCenter(
                                            context,
                                            "备份上传成功"
                                        )
                                    }
                                }
                            }
                        }
                    )
                    .show()
            }
            "备份文件标识" -> {
                // The prefix defaults to an empty string when it has never been set, and the
                // dialog is pre-filled with the stored value.
                val identify = PreferenceMgr.getString(context, "webDavFilePrefix", "")
                XPopup.Builder(context)
                    .borderRadius(DisplayUtil.dpToPx(context, 16))
                    .asInputConfirm(
                        text,
                        "备份文件标识类似设备名称，如果不同设备使用了同一个账号，那么设置该标识后，备份时两个设备不会相互覆盖。默认为空，建议不填，只能由英文、数字、短横线、下划线组成",
                        identify,
                        null, { content ->
                            if (!StringUtil.isLetterDigit(content)) {
                                ToastMgr.shortBottomCenter(context, "只能由英文、数字、短横线、下划线组成")
                                return@asInputConfirm
                            }
                            // The prefix is saved before callback runs, so the row shows the
                            // stored value; the toast notes that it applies after a restart.
                            PreferenceMgr.put(context, "webDavFilePrefix", content)
                            callback(OfficeItem(text, content))
                            ToastMgr.shortBottomCenter(context, "设置成功，重启生效")
                        }
                    )
                    .show()
            }
            "备份文件间隔" -> {
                // Falls back to 12 * 60 when no interval has been stored.
                val oldTime = PreferenceMgr.getInt(context, "webDavBackTime", 12 * 60)
                val map = MoreSettingActivity.getTimeMap()
                val values = arrayOf(
                    "启动即备份",
                    "一小时内不重复备份",
                    "6小时内不重复备份",
                    "12小时内不重复备份",
                    "24小时内不重复备份",
                    "两天内不重复备份",
                    "三天内不重复备份",
                    "一周内不重复备份",
                    "永不自动备份"
                )

                var select = "启动即备份"
                // Reverse lookup from the stored number to its label: the first map entry whose
                // value equals oldTime wins. If no entry matches, select stays "启动即备份", and
                // values.indexOf(select) picks the preselected row.
                for ((key, value1) in map) {
                    if (value1 != null && value1 == oldTime) {
                        select = key
                        break
                    }
                }
                XPopup.Builder(context)
                    .borderRadius(DisplayUtil.dpToPx(context, 16))
                    .asBottomList(
                        text,
                        values, null, values.indexOf(select)
                    ) { _, value ->
                        val i: Int = map[value]!!
                        PreferenceMgr.put(context, "webDavBackTime", i)
                        ToastMgr.shortCenter(context, "已设置为$value")
                        // The suffix is stripped for display, so "12小时内不重复备份" becomes "12小时" in
                        // the row.
                        callback(OfficeItem(text, value.replace("内不重复备份", "")))
                    }
                    .show()
            }
        }
    }

    /**
     * Builds the item list in display order. The interval label and prefix are read fresh from
     * preferences on each call, so handle's callback only needs to update the row that changed.
     */
    fun show(context: Activity) {
        //webDavBackTime
        val time = PreferenceMgr.getInt(context, "webDavBackTime", 12 * 60)
        val map = MoreSettingActivity.getTimeMap()
        var select = "启动即备份"
        for ((key1, value) in map) {
            if (value != null && value == time) {
                select = key1
                break
            }
        }
        // Strips the same suffix as the list callback in handle, so a row built here matches one
        // updated after a selection.
        select = select.replace("内不重复备份", "")

        val webDavFilePrefix = PreferenceMgr.getString(context, "webDavFilePrefix", "")

        val data: MutableList<OfficeItem> = ArrayList()
        data.add(
            OfficeItem("设置账号密码")
        )
        data.add(
            OfficeItem("备份文件间隔", select)
        )
        data.add(
            OfficeItem("备份文件标识", webDavFilePrefix)
        )
        data.add(
            OfficeItem("手动备份上传")
        )
        data.add(
            OfficeItem("从WebDav恢复")
        )
        data.add(
            OfficeItem("使用说明")
        )
        BaseSettingActivity.show(context, "WebDav", data, this)
    }
}
