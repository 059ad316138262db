/*
 * Each evalJSForObj call builds a fresh Rhino scope, binds input and _engine, and runs FUNCTIONS
 * before the rule. Rules therefore see getParam, decodeStr and loadReadContentPage, and they see
 * MY_RULE when callers prepend getMyRule. The JS helpers reach decodeStr and loadReadContentPage
 * through _engine. loadReadContentPage blocks on the network, so evaluation belongs off the UI
 * thread, which is how LazyRuleParser and MiniProgramActivity run it.
 */
package com.example.hikerview.service.parser;

import com.alibaba.fastjson.JSON;
import com.example.hikerview.ui.miniprogram.data.RuleDTO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the JS of rules in Rhino (interpreted), with input bound and the functions that rules call.
 */
public class JSEngine {
    private static final JSEngine INSTANCE = new JSEngine();
    /**
     * Shared by all page loads; a stalled read fails after 30 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /** The rule functions, written over the Java ones of this class (bound as _engine). */
    private static final String FUNCTIONS = "function getParam(key, def) {\n"
            + "  var url = (typeof MY_RULE !== 'undefined' && MY_RULE.url) || '';\n"
            + "  var query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : '';\n"
            + "  var params = query.split('&');\n"
            + "  for (var i = 0; i < params.length; i++) {\n"
            + "    var eq = params[i].indexOf('=');\n"
            + "    if (eq > 0 && params[i].substring(0, eq) === key) return params[i].substring(eq + 1);\n"
            + "  }\n"
            + "  return def;\n"
            + "}\n"
            + "function decodeStr(str, charset) { return String(_engine.decodeStr(str, charset || 'UTF-8')); }\n"
            + "function loadReadContentPage(url, options) { return String(_engine.loadReadContentPage(url)); }\n";

    public static JSEngine getInstance() {
        return INSTANCE;
    }

    /** JS that defines MY_RULE, the rule that the script after it belongs to. */
    public static String getMyRule(RuleDTO rule) {
        // With url "x?id=7", getParam('id') reads MY_RULE.url and gives "7"; without MY_RULE it
        // gives def.
        return "var MY_RULE = " + JSON.toJSONString(rule) + ";\n";
    }

    /**
     * A JS array or object comes back as fastjson JSONArray or JSONObject, anything else as its string.
     */
    public Object evalJSForObj(String js, Object input) {
        // enter binds a Rhino context to this thread; the exit in finally must pair with it.
        Context cx = Context.enter();
        try {
            // -1 selects the interpreter, as Android cannot load the bytecode Rhino would
            // generate.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            ScriptableObject scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "input", Context.javaToJS(input, scope));
            ScriptableObject.putProperty(scope, "_engine", Context.javaToJS(this, scope));
            cx.evaluateString(scope, FUNCTIONS, "functions", 1, null);
            Object result = cx.evaluateString(scope, js, "rule", 1, null);
            // Arrays and objects go through JSON.stringify and then fastjson, so [{title:'a'}]
            // comes back as a JSONArray holding a JSONObject.
            if (result instanceof NativeArray || result instanceof NativeObject) {
                return JSON.parse(String.valueOf(NativeJSON.stringify(cx, scope, result, null, null)));
            }
            // Other values give their JS string: 3 gives "3", undefined gives "undefined".
            return Context.toString(result);
        } finally {
            Context.exit();
        }
    }

    public String decodeStr(String str, String charset) throws UnsupportedEncodingException {
        // Also turns '+' into a space, so "a%20b+c" gives "a b c"; an unknown charset throws.
        return URLDecoder.decode(str, charset);
    }

    /** Fetches the page and gives its readable text: the title, then each paragraph. */
    public String loadReadContentPage(String url) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            // A failed status, e.g. 404, throws and reaches the rule's JS as an error.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            // url is the base for relative links.
            Document document = Jsoup.parse(response.body().string(), url);
            document.select("script, style").remove();
            // Title T with paragraphs A and B gives "T\n\nA\n\nB"; without p elements only the
            // title remains.
            StringBuilder text = new StringBuilder(document.title());
            for (Element paragraph : document.select("p")) {
                text.append("\n\n").append(paragraph.text());
            }
            return text.toString();
        }
    }
}
