package com.example.hikerview.ui.miniprogram.data

import com.alibaba.fastjson.JSON
import com.example.hikerview.ui.home.model.ArticleListPageRule

/**
 * An installed mini-program rule: its JS, its url, and its pages as a JSON text.
 */
class RuleDTO {
    var title: String? = null
    var url: String? = null
    var rule: String? = null
    var pages: String? = null

    fun pageList(): List<ArticleListPageRule> =
        if (pages.isNullOrEmpty()) ArrayList() else JSON.parseArray(pages, ArticleListPageRule::class.java)
}
