package com.example.hikerview.ui.video.model

import com.example.hikerview.ui.miniprogram.data.RuleDTO

/**
 * A danmu page of an installed rule: the page's name, its search JS and the rule it belongs to.
 */
class DanmuSearchRuleDTO {
    var ruleName: String? = null
    var findRule: String? = null
    var rule: RuleDTO? = null
}
