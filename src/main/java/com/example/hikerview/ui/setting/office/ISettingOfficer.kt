package com.example.hikerview.ui.setting.office

import android.app.Activity

/**
 * Handles a click on a row of a settings screen; callback hands back a row whose summary changed.
 */
interface ISettingOfficer {
    fun handle(context: Activity, text: String, callback: (OfficeItem) -> Unit)
}
