package com.example.hikerview.service.parser;

import android.app.Activity;

import com.example.hikerview.ui.miniprogram.data.RuleDTO;
import com.example.hikerview.utils.HeavyTaskUtil;
import com.example.hikerview.utils.ThreadTool;

import org.apache.commons.lang3.StringUtils;

public class LazyRuleParser {

    /**
     * Runs the JS after "@lazyRule=" (split[1]) with input bound to the part before it, off the UI
     * thread; the result or the error comes back on the UI thread.
     */
    public static void parseFroAny(Object caller, Activity activity, RuleDTO rule, String[] split, int pos,
                                   String codeAndHeader, String url, BaseParseCallback<Object> callback) {
        callback.start();
        String js = StringUtils.removeStart(split[1].trim(), "js:");
        HeavyTaskUtil.executeNewTask(() -> {
            try {
                String myRule = rule == null ? "" : JSEngine.getMyRule(rule);
                Object result = JSEngine.getInstance().evalJSForObj(myRule + js, split[0]);
                ThreadTool.INSTANCE.runOnUI(() -> callback.success(result));
            } catch (Exception e) {
                ThreadTool.INSTANCE.runOnUI(() -> callback.error(e.getMessage()));
            }
        });
    }
}
