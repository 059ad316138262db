/*
 * Page rule data: title, url, JS and the pages JSON text.
 */
package com.example.hikerview.ui.home.model

class ArticleListRule {
    var title: String? = null
    var url: String? = null
    var rule: String? = null
    var pages: String? = null
}
