/*
 * Takes the RuleDTO that MiniProgramRouter cached under the rule extra and builds a title with a
 * scrollable text view in code. It runs MY_RULE plus the rule's JS on a background task, with the
 * rule's url as input. The result is turned into text by show and posted back with runOnUiThread,
 * replacing the loading text; any failure shows its message instead.
 */
package com.example.hikerview.ui.miniprogram;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.hikerview.R;
import com.example.hikerview.service.parser.JSEngine;
import com.example.hikerview.ui.miniprogram.data.RuleDTO;
import com.example.hikerview.utils.DataTransferUtils;
import com.example.hikerview.utils.DisplayUtil;
import com.example.hikerview.utils.HeavyTaskUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the JS of the rule whose cache key is the "rule" extra and shows what it yields: text, or
 * the titles of a list.
 */
public class MiniProgramActivity extends AppCompatActivity {
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RuleDTO ruleDTO = (RuleDTO) DataTransferUtils.INSTANCE.getCache(getIntent().getStringExtra("rule"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.white);
        int padding = DisplayUtil.dpToPx(this, 16);
        layout.setPadding(padding, padding * 2, padding, padding);
        TextView titleView = new TextView(this);
        titleView.setTextSize(18);
        titleView.setText(getIntent().getStringExtra("title"));
        layout.addView(titleView);
        ScrollView scrollView = new ScrollView(this);
        contentView = new TextView(this);
        contentView.setText("加载中");
        contentView.setPadding(0, padding, 0, 0);
        scrollView.addView(contentView);
        layout.addView(scrollView);
        setContentView(layout);
        // The rule's own JS follows MY_RULE with any leading js: removed, so a rule of " js:input"
        // becomes "input".
        String js = JSEngine.getMyRule(ruleDTO) + StringUtils.removeStart(ruleDTO.getRule().trim(), "js:");
        HeavyTaskUtil.executeNewTask(() -> {
            String text;
            try {
                text = show(JSEngine.getInstance().evalJSForObj(js, ruleDTO.getUrl()));
            } catch (Exception e) {
                text = "出错：" + e.getMessage();
            }
            // Copied into an effectively final local because the lambda below cannot capture text,
            // which is assigned in two branches.
            String result = text;
            runOnUiThread(() -> contentView.setText(result));
        });
    }

    /**
     * A JSONArray gives one line per item: a JSONObject's title, or the item itself, so
     * [{title:'a'},'b'] gives "a\nb\n". Anything else, a JSONObject included, is shown whole as
     * its string.
     */
    private static String show(Object result) {
        if (!(result instanceof JSONArray)) {
            return String.valueOf(result);
        }
        StringBuilder builder = new StringBuilder();
        for (Object item : (JSONArray) result) {
            builder.append(item instanceof JSONObject ? ((JSONObject) item).getString("title") : item).append('\n');
        }
        return builder.toString();
    }
}
