package com.example.hikerview.service.parser;

import com.example.hikerview.ui.home.model.ArticleListPageRule;
import com.example.hikerview.ui.home.model.ArticleListRule;
import com.example.hikerview.ui.miniprogram.MiniProgramRouter;
import com.example.hikerview.ui.miniprogram.data.RuleDTO;
import com.example.hikerview.utils.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * hiker://page/NAME?rule=R urls: page NAME of the installed rule titled R, or of the given rule.
 */
public class PageParser {
    private static final String PAGE = "hiker://page/";

    public static boolean isPageUrl(String url) {
        return url != null && url.startsWith(PAGE);
    }

    public static ArticleListRule getNextPage(ArticleListRule rule, String url, String title) {
        String path = StringUtils.substringBefore(StringUtils.removeStart(url, PAGE), "?");
        String ruleTitle = null;
        for (String param : StringUtils.substringAfter(url, "?").split("&")) {
            if (param.startsWith("rule=")) {
                ruleTitle = param.substring("rule=".length());
            }
        }
        if (StringUtil.isNotEmpty(ruleTitle)) {
            // A named rule that is not installed leaves rule null, so the method gives null rather
            // than falling back to the given rule.
            rule = null;
            for (RuleDTO ruleDTO : MiniProgramRouter.INSTANCE.getData()) {
                if (ruleTitle.equals(ruleDTO.getTitle())) {
                    rule = MiniProgramRouter.INSTANCE.toArticleListRule(ruleDTO, false);
                    break;
                }
            }
        }
        if (rule == null || StringUtil.isEmpty(rule.getPages())) {
            return null;
        }
        RuleDTO pages = new RuleDTO();
        pages.setPages(rule.getPages());
        for (ArticleListPageRule page : pages.pageList()) {
            if (path.equals(page.getPath())) {
                ArticleListRule pageRule = new ArticleListRule();
                pageRule.setTitle(title == null ? page.getName() : title);
                pageRule.setUrl(url);
                pageRule.setRule(page.getRule());
                pageRule.setPages(rule.getPages());
                return pageRule;
            }
        }
        return null;
    }
}
