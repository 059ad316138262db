/*
 * Opens the given page in reader mode by caching a rule in DataTransferUtils under a fresh UUID
 * and starting MiniProgramActivity with only that key, the title and the caller's hash code as
 * extras.
 */
package com.example.hikerview.ui.read

import android.app.Activity
import android.content.Intent
import com.example.hikerview.service.parser.HttpParser
import com.example.hikerview.ui.browser.util.UUIDUtil
import com.example.hikerview.ui.miniprogram.MiniProgramActivity
import com.example.hikerview.ui.miniprogram.data.RuleDTO
import com.example.hikerview.utils.DataTransferUtils

fun startReader(context: Activity, url: String) {
    val intent = Intent(context, MiniProgramActivity::class.java)
    val dto = RuleDTO()
    dto.title = "阅读模式"
    // The page URL is encoded into the pageUrl query parameter, and the rule script below reads it
    // back with getParam and decodeStr.
    dto.url = "hiker://empty#noHistory##autoReader#?pageUrl=${HttpParser.encodeUrl(url)}"
    dto.rule = """
js: let url = decodeStr(getParam("pageUrl", ""), "UTF-8");
loadReadContentPage(url, {
    fromReader: true
});""".trimIndent()
    val hashCode = UUIDUtil.genUUID()
    // Only the generated key goes into the intent, so the DTO must be cached under that key before
    // the activity starts.
    DataTransferUtils.putCache(dto, hashCode)
    intent.putExtra("rule", hashCode)
    intent.putExtra("title", "阅读模式")
    intent.putExtra("fromActivity", context.hashCode())
    context.startActivity(intent)
}
