/*
 * Converts between the stored RuleDTO and the ArticleListRule that pages use, and reads the
 * installed rules from a JSON file. It also opens screens: mini programs through a UUID key in
 * DataTransferUtils' cache, web pages through WebUtil. getData reads the file on every call, so
 * PageParser sees its current contents.
 */
package com.example.hikerview.ui.miniprogram

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alibaba.fastjson.JSON
import com.example.hikerview.App
import com.example.hikerview.ui.browser.util.UUIDUtil
import com.example.hikerview.ui.home.model.ArticleListRule
import com.example.hikerview.ui.miniprogram.data.RuleDTO
import com.example.hikerview.utils.DataTransferUtils
import com.example.hikerview.utils.WebUtil
import java.io.File

object MiniProgramRouter {
    /** The installed mini-program rules: a JSON array of RuleDTO in the app's files directory. */
    const val DATA_FILE = "mini_programs.json"

    fun getData(): List<RuleDTO> {
        val file = File(App.getContext().filesDir, DATA_FILE)
        // No file yet means no rules are installed; a null parse also gives an empty list.
        if (!file.exists()) return ArrayList()
        return JSON.parseArray(file.readText(), RuleDTO::class.java) ?: ArrayList()
    }

    fun toArticleListRule(ruleDTO: RuleDTO, withUrl: Boolean): ArticleListRule {
        val rule = ArticleListRule()
        rule.title = ruleDTO.title
        // With withUrl false the url stays null, which is how PageParser calls it before setting
        // the page url itself.
        rule.url = if (withUrl) ruleDTO.url else null
        rule.rule = ruleDTO.rule
        rule.pages = ruleDTO.pages
        return rule
    }

    fun toRuleDTO(rule: ArticleListRule, @Suppress("UNUSED_PARAMETER") type: Int): RuleDTO {
        val ruleDTO = RuleDTO()
        ruleDTO.title = rule.title
        ruleDTO.url = rule.url
        ruleDTO.rule = rule.rule
        ruleDTO.pages = rule.pages
        return ruleDTO
    }

    /**
     * Caches the rule under a fresh key and opens MiniProgramActivity on it, as startReader does.
     */
    fun startMiniProgram(
        context: Context, url: String?, title: String?, ruleDTO: RuleDTO, newTask: Boolean,
        pageTitle: String?, originalUrl: String?
    ) {
        // The rule is changed in place: url falls back to originalUrl when it is null, and
        // pageTitle, if given, overrides its title.
        ruleDTO.url = url ?: originalUrl
        if (pageTitle != null) ruleDTO.title = pageTitle
        val key = UUIDUtil.genUUID()
        DataTransferUtils.putCache(ruleDTO, key)
        val intent = Intent(context, MiniProgramActivity::class.java)
        intent.putExtra("rule", key)
        intent.putExtra("title", title)
        // A non-Activity context, such as the application's, can only start an activity in a new
        // task.
        if (newTask || context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun startWebPage(context: Context, url: String, title: String) {
        WebUtil.goWeb(context, url)
    }
}
