package com.example.hikerview.ui.home.model

/**
 * A page of a rule: its name, the path that hiker://page/ urls name it by, and its JS.
 */
class ArticleListPageRule {
    var name: String? = null
    var path: String? = null
    var rule: String? = null
}
