/*
 * Shows a bottom sheet where the user searches for danmu sources with a search rule taken from
 * installed mini programs, then picks one result. onCreate builds the UI and, on a background
 * thread, collects every mini program page whose path starts with "danmu#" into rulesMap, one tab
 * per page name. The chosen tab name is stored under the preference key "danmuS" and read back by
 * loadData and currentArticleListRule. loadData runs the selected rule's script off the UI thread
 * through evalPageRule, which fills the shared results list. Tapping a result calls fetchDanmu,
 * which may resolve a lazy rule first and then hands the value to dealUrl and on to
 * DanmuSearchListener.
 */
package com.example.hikerview.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.example.hikerview.R;
import com.example.hikerview.service.parser.BaseParseCallback;
import com.example.hikerview.service.parser.HttpParser;
import com.example.hikerview.service.parser.JSEngine;
import com.example.hikerview.service.parser.LazyRuleParser;
import com.example.hikerview.service.parser.PageParser;
import com.example.hikerview.ui.ActivityManager;
import com.example.hikerview.ui.browser.util.CollectionUtil;
import com.example.hikerview.ui.detail.DetailUIHelper;
import com.example.hikerview.ui.home.model.ArticleListPageRule;
import com.example.hikerview.ui.home.model.ArticleListRule;
import com.example.hikerview.ui.miniprogram.MiniProgramRouter;
import com.example.hikerview.ui.miniprogram.data.RuleDTO;
import com.example.hikerview.ui.video.model.DanmuSearchResult;
import com.example.hikerview.ui.video.model.DanmuSearchRuleDTO;
import com.example.hikerview.ui.view.SegmentControlView;
import com.example.hikerview.utils.DataTransferUtils;
import com.example.hikerview.utils.DisplayUtil;
import com.example.hikerview.utils.HeavyTaskUtil;
import com.example.hikerview.utils.PreferenceMgr;
import com.example.hikerview.utils.ScreenUtil;
import com.example.hikerview.utils.StringUtil;
import com.example.hikerview.utils.ThreadTool;
import com.example.hikerview.utils.ToastMgr;
import com.example.hikerview.utils.ViewTool;
import com.example.hikerview.utils.WebUtil;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.KeyboardUtils;
import com.lxj.xpopup.util.XPopupUtils;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class DanmuSearchPopup extends BottomPopupView {
    private RecyclerView recyclerView;
    private Map<String, DanmuSearchRuleDTO> rulesMap;
    private DanmuSearchAdapter adapter;
    private List<DanmuSearchResult> results;
    private EditText editText;
    private TextView loadingTextView;
    private String fromKeyWord;
    private DanmuSearchListener danmuSearchListener;
    /**
     * 0 means the results keep the rule's order; 1 and 2 are set by the first and second entries
     * of the reverse menu and both mean the list is reversed. The value reaches the listener with
     * each picked URL.
     */
    private int sortMode = 0;
    /**
     * When true, the sort button reverses the list at once without offering the menu, and sortMode
     * stays 0.
     */
    private boolean fromFloatVideo;

    public DanmuSearchPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.pop_danmu_search;
    }

    public void setDanmuSearchListener(DanmuSearchListener danmuSearchListener) {
        this.danmuSearchListener = danmuSearchListener;
    }

    public void setFromFloatVideo(boolean fromFloatVideo) {
        this.fromFloatVideo = fromFloatVideo;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        editText = findViewById(R.id.edit_text);
        // The map is filled on a background thread and handed to the UI thread once full. The tab
        // indexes depend on the HashMap key order staying the same between the two reads.
        rulesMap = new HashMap<>();
        View bg = findViewById(R.id.bg);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bg.getLayoutParams();
        // The width is the shorter screen side, so in landscape on a 1080x2340 screen the panel
        // stays 1080px wide instead of spanning 2340px.
        params.width = ScreenUtil.getScreenMin(getContext());
        bg.setLayoutParams(params);
        // The empty listener stops taps on the panel itself here; otherwise they would reach the
        // parent, whose listener below dismisses the popup.
        bg.setOnClickListener(v -> {

        });
        ((View) bg.getParent()).setOnClickListener((v) -> {
            dismiss();
        });
        SegmentControlView segmentControlView = findViewById(R.id.tabs);
        segmentControlView.setViewWidthPx(SmartUtil.dp2px(80));
        segmentControlView.setViewHeightPx(SmartUtil.dp2px(30));
        // Tapping a tab saves its rule name as the selected one and reruns the search. The index
        // is mapped through the current key order, and an index past the keys leaves the saved
        // choice unchanged.
        segmentControlView.setSegmentControlViewViewOnClickListener(index -> {
            String[] keys = rulesMap.keySet().toArray(new String[0]);
            if (keys.length > index) {
                PreferenceMgr.put(getContext(), "danmuS", keys[index]);
            }
            loadData();
        });
        // Mini program data is read off the UI thread; the result is built in a local map and
        // published only in the runOnUI block below.
        HeavyTaskUtil.executeNewTask(() -> {
            Map<String, DanmuSearchRuleDTO> loadedRules = new HashMap<>();
            List<RuleDTO> ruleDTOList = MiniProgramRouter.INSTANCE.getData();
            if (CollectionUtil.isNotEmpty(ruleDTOList)) {
                for (RuleDTO ruleDTO : ruleDTOList) {
                    // The raw pages string is checked for "\"danmu#" first, so pageList is parsed
                    // only for mini programs that can contain a matching page.
                    if (StringUtil.isNotEmpty(ruleDTO.getPages()) && ruleDTO.getPages().contains("\"danmu#")) {
                        List<ArticleListPageRule> pageList = ruleDTO.pageList();
                        if (CollectionUtil.isNotEmpty(pageList)) {
                            for (ArticleListPageRule articleListPageRule : pageList) {
                                if (StringUtil.isNotEmpty(articleListPageRule.getPath()) && articleListPageRule.getPath().startsWith("danmu#")) {
                                    DanmuSearchRuleDTO danmuSearchRuleDTO = new DanmuSearchRuleDTO();
                                    danmuSearchRuleDTO.setRuleName(articleListPageRule.getName());
                                    danmuSearchRuleDTO.setFindRule(articleListPageRule.getRule());
                                    danmuSearchRuleDTO.setRule(ruleDTO);
                                    // Entries are keyed by page name, so when two pages share a
                                    // name only the later one is kept.
                                    loadedRules.put(articleListPageRule.getName(), danmuSearchRuleDTO);
                                }
                            }
                        }
                    }
                }
            }
            ThreadTool.INSTANCE.runOnUI(() -> {
                rulesMap = loadedRules;
                if (!rulesMap.isEmpty()) {
                    String[] keys = rulesMap.keySet().toArray(new String[0]);
                    segmentControlView.initData(keys);
                    // The saved name falls back to the first key; if it no longer exists, index
                    // stays 0 and the first tab is chosen. For example, keys [A, B] with saved "B"
                    // give index 1.
                    String mode = PreferenceMgr.getString(getContext(), "danmuS", keys[0]);
                    int index = 0;
                    for (int i = 0; i < keys.length; i++) {
                        if (keys[i].equals(mode)) {
                            index = i;
                            break;
                        }
                    }
                    segmentControlView.btnClick(index);
                } else {
                    // landscape orientation uses the dark theme
                    boolean isDark = ActivityManager.getInstance().getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    // With no danmu rules found, a confirm dialog offers to open a fallback page
                    // through startRulePage, passing fromKeyWord as its title parameter.
                    new XPopup.Builder(getContext())
                            .isDarkTheme(isDark)
                            .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                            .asConfirm("温馨提示", "检测到您还没有带弹幕搜索规则的小程序，是否跳转云盘君简小程序来检索弹幕？",
                                    () -> {
                                        startRulePage(ActivityManager.getInstance().getCurrentActivity(), "hiker://page/loadDm?rule=云盘君.简&title=" + fromKeyWord, isDark);
                                    })
                            .show();
                }
            });
        });
        loadingTextView = findViewById(R.id.loadingTextView);
        findViewById(R.id.search).setOnClickListener(v -> {
            loadData();
        });
        TextView editTextCover = findViewById(R.id.edit_text_cover);
        // The cover TextView stands in for the input until tapped; the tap hides it, shows the
        // EditText, focuses it and opens the keyboard.
        editTextCover.setOnClickListener((v) -> {
            v.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();
            KeyboardUtils.showSoftInput(editText);
        });
        // fromKeyWord fills both views only if it was set before onCreate ran.
        if (StringUtil.isNotEmpty(fromKeyWord)) {
            editText.setText(fromKeyWord);
            editTextCover.setText(fromKeyWord);
            try {
                // Moves the caret to the end of the prefilled text; a failure here is only logged.
                editText.setSelection(editText.getText().length());
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        ViewTool.setOnEnterClickListener(editText, v -> {
            loadData();
        });
        recyclerView = findViewById(R.id.container);
        results = new ArrayList<>();
        // The adapter shares the results list with this class, so every clear or addAll below is
        // followed by a notify call.
        adapter = new DanmuSearchAdapter(getContext(), results, (view, pos) -> {
            fetchDanmu(pos);
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.sortView).setOnClickListener(v -> {
            // The first tap in original order opens a two-entry menu. Both entries reverse the
            // results; the first sets sortMode to 1 and the second sets it to 2 and also shows a
            // toast. Any other tap, including every tap when fromFloatVideo is set, reverses the
            // list again and resets sortMode to 0.
            if (sortMode == 0 && !fromFloatVideo) {
                new XPopup.Builder(getContext())
                        .atView(v)
                        .isDarkTheme(true)
                        .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                        .asAttachList(new String[]{"因当前顺序不对而倒序", "为查看最新剧集而倒序"},
                                null,
                                (position, text) -> {
                                    Collections.reverse(results);
                                    adapter.notifyDataSetChanged();
                                    if (position == 0) {
                                        sortMode = 1;
                                    } else {
                                        sortMode = 2;
                                        ToastMgr.shortBottomCenter(getContext(), "已倒序显示，当视频切换下一集时，弹幕绑定前一个结果");
                                    }
                                    if (danmuSearchListener != null) {
                                        // startLoad is the only notice the listener gets of a
                                        // reorder; the new sortMode reaches it with the next
                                        // click.
                                        danmuSearchListener.startLoad();
                                    }
                                }).show();
            } else {
                sortMode = 0;
                Collections.reverse(results);
                adapter.notifyDataSetChanged();
                if (danmuSearchListener != null) {
                    danmuSearchListener.startLoad();
                }
            }
        });
    }

    public void fetchDanmu(int pos) {
        if (pos < 0 || pos >= results.size()) {
            return;
        }
        DanmuSearchResult result = results.get(pos);
        if (StringUtil.isEmpty(result.getUrl())) {
            return;
        }
        if (danmuSearchListener != null) {
            danmuSearchListener.startLoad();
        } else {
            return;
        }
        String[] split = result.getUrl().split("@lazyRule=");
        if(split.length > 1){
            LazyRuleParser.parseFroAny(null, ActivityManager.getInstance().getCurrentActivity(), currentArticleListRule(), split, pos, "", result.getUrl(), new BaseParseCallback<Object>() {
                @Override
                public void start() {
                    // The loading text stays visible while the lazy rule runs and is hidden on
                    // both success and error; an error shows nothing else.
                    loadingTextView.setVisibility(VISIBLE);

                }

                @Override
                public void success(Object t) {
                    loadingTextView.setVisibility(GONE);
                    dealUrl(pos, t);
                }

                @Override
                public void error(String msg) {
                    loadingTextView.setVisibility(GONE);
                }
            });
        }else {
            dealUrl(pos, result.getUrl());
        }
    }

    private void dealUrl(int pos, Object t) {
        if (t instanceof String) {
            String tip = (String) t;
            if (tip.startsWith("toast://")) {
                tip = StringUtils.replaceOnceIgnoreCase(tip, "toast://", "");
                ToastMgr.shortBottomCenter(getContext(), tip);
            } else if (tip.startsWith("web://")) {
                String webUrl = HttpParser.getFirstPageUrl(StringUtils.replaceOnce(tip, "web://", ""));
                WebUtil.goWeb(getContext(), webUrl);
            } else {
                if (danmuSearchListener != null) {
                    danmuSearchListener.click(pos, results, tip, sortMode);
                }
            }
        } else if (t instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) t;
            List<DanmuSearchResult> dataList = JSON.parseArray(jsonArray.toJSONString(), DanmuSearchResult.class);
            if (CollectionUtil.isNotEmpty(dataList)) {
                results.clear();
                results.addAll(dataList);
                adapter.notifyDataSetChanged();
            } else {
                results.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the RuleDTO of the saved tab name, defaulting to the first key. It returns null
     * when the name matches no key; an empty map makes keys[0] throw, which is caught and logged
     * and also gives null.
     */
    private RuleDTO currentArticleListRule() {
        try {
            String[] keys = rulesMap.keySet().toArray(new String[0]);
            String mode = PreferenceMgr.getString(getContext(), "danmuS", keys[0]);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(mode)) {
                    if (rulesMap.containsKey(mode)) {
                        return rulesMap.get(mode).getRule();
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Runs a search with the current keyword and the saved rule. While the loading text is visible
     * (a search or lazy rule still running), new calls return, so the enter key, the search button
     * and tab taps do not stack searches. An empty keyword or empty rulesMap only clears the list.
     * If the saved name matches no key, no search starts and the list keeps its contents.
     */
    private void loadData() {
        if (editText == null || editText.getText() == null) {
            return;
        }
        if (loadingTextView == null || loadingTextView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (danmuSearchListener != null) {
            danmuSearchListener.startLoad();
        }
        KeyboardUtils.hideSoftInput(editText);
        String keyword = editText.getText().toString();
        if (StringUtil.isEmpty(keyword) || rulesMap.isEmpty()) {
            results.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        String[] keys = rulesMap.keySet().toArray(new String[0]);
        String mode = PreferenceMgr.getString(getContext(), "danmuS", keys[0]);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(mode)) {
                if (rulesMap.containsKey(mode)) {
                    loadingTextView.setVisibility(View.VISIBLE);
                    // finally hides the loading text even when evalPageRule throws, so later
                    // loadData calls are not blocked by the visibility guard above.
                    HeavyTaskUtil.executeNewTask(() -> {
                        try {
                            evalPageRule(rulesMap.get(mode), keyword);
                        } finally {
                            ThreadTool.INSTANCE.runOnUI(()->loadingTextView.setVisibility(View.GONE));
                        }
                    });
                } else {
                    results.clear();
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Evaluates the rule's script prefix from JSEngine.getMyRule followed by its find rule, with
     * keyword as input, on the calling background thread. If the popup was dismissed in the
     * meantime, only the loading text is hidden. Otherwise, on the UI thread, a JSONArray becomes
     * the new results; any other value clears the list, and a string that is non-empty and not
     * "undefined" is acted on by its prefix.
     */
    private void evalPageRule(DanmuSearchRuleDTO danmuSearchRuleDTO, String keyword) {
        Object jsRet = JSEngine.getInstance().evalJSForObj(JSEngine.getMyRule(danmuSearchRuleDTO.getRule()) + danmuSearchRuleDTO.getFindRule(), keyword);
        if (!isDismiss()) {
            ThreadTool.INSTANCE.runOnUI(() -> {
                try {
                    loadingTextView.setVisibility(View.GONE);
                    if (jsRet instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) jsRet;
                        List<DanmuSearchResult> dataList = JSON.parseArray(jsonArray.toJSONString(), DanmuSearchResult.class);
                        if (CollectionUtil.isNotEmpty(dataList)) {
                            results.clear();
                            results.addAll(dataList);
                            adapter.notifyDataSetChanged();
                        } else {
                            results.clear();
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        results.clear();
                        adapter.notifyDataSetChanged();
                        if (jsRet instanceof String) {
                            String tip = (String) jsRet;
                            if (StringUtil.isEmpty(tip) || "undefined".equalsIgnoreCase(tip)) {
                                return;
                            }
                            boolean executed = true;
                            if (tip.startsWith("toast://")) {
                                tip = StringUtils.replaceOnceIgnoreCase(tip, "toast://", "");
                                ToastMgr.shortBottomCenter(getContext(), tip);
                            } else if (tip.startsWith("web://")) {
                                String webUrl = HttpParser.getFirstPageUrl(StringUtils.replaceOnce(tip, "web://", ""));
                                WebUtil.goWeb(getContext(), webUrl);
                            } else if (tip.startsWith("x5://")) {
                                tip = StringUtils.replaceOnceIgnoreCase(tip, "x5://", "");
                                MiniProgramRouter.INSTANCE.startWebPage(getContext(), tip, "详情");
                            } else if (PageParser.isPageUrl(tip)) {
                                try {
                                    // The page is resolved against the rule converted to an
                                    // ArticleListRule; a null result means there is nothing to
                                    // open.
                                    ArticleListRule pageRule = PageParser.getNextPage(MiniProgramRouter.INSTANCE.toArticleListRule(danmuSearchRuleDTO.getRule(), false), tip, null);
                                    if (pageRule == null) {
                                        return;
                                    }
                                    String pageTitle = pageRule.getTitle();
                                    // Temporary transfer data is cleared before the page rule is
                                    // converted and the mini program is started with it.
                                    DataTransferUtils.INSTANCE.clearTemp();
                                    RuleDTO ruleDTO = MiniProgramRouter.INSTANCE.toRuleDTO(pageRule, 0);
                                    MiniProgramRouter.INSTANCE.startMiniProgram(getContext(), pageRule.getUrl(), pageTitle, ruleDTO, false, pageTitle, tip);
                                } catch (Exception e) {
                                    Timber.e(e);
                                    ToastMgr.shortCenter(getContext(), e.getMessage());
                                }
                            } else {
                                executed = false;
                            }
                            if (!executed) {
                                DetailUIHelper.dealUrlSimply(ActivityManager.getInstance().getCurrentActivity(), null,
                                        danmuSearchRuleDTO.getRule(), null, tip, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while applying the result is caught here, logged and shown as
                    // a toast, rather than escaping the UI runnable.
                    Timber.e(e);
                    ToastMgr.shortBottomCenter(getContext(), "出错：" + e.getMessage());
                }
            });
        } else {
            ThreadTool.INSTANCE.runOnUI(() -> loadingTextView.setVisibility(View.GONE));
        }
    }

    @Override
    protected int getMaxHeight() {
        // Returns 90% of the screen height; for example, 2340px gives 2106px. getPopupHeight
        // returns the same value, so the sheet opens at its maximum height.
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .9f);
    }

    @Override
    protected int getPopupHeight() {
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .9f);
    }

    public void setFromKeyWord(String fromKeyWord) {
        this.fromKeyWord = fromKeyWord;
    }

    /**
     * Opens a page URL as a mini program with no base rule; failures are logged and shown as a
     * toast on the given activity.
     */
    private void startRulePage(Activity activity, String tip, boolean isDark) {
        try {
            ArticleListRule pageRule = PageParser.getNextPage(null, tip, null);
            if (pageRule == null) {
                return;
            }
            String pageTitle = pageRule.getTitle();
            DataTransferUtils.INSTANCE.clearTemp();
            RuleDTO ruleDTO = MiniProgramRouter.INSTANCE.toRuleDTO(pageRule, 0);
            MiniProgramRouter.INSTANCE.startMiniProgram(getContext(), pageRule.getUrl(), pageTitle, ruleDTO, false, pageTitle, tip);
        } catch (Exception e) {
            Timber.e(e);
            ToastMgr.shortCenter(activity, e.getMessage());
        }
    }

    /**
     * click receives the chosen URL together with its position, the full results list and
     * sortMode. startLoad is called before each search, lazy resolution and reorder.
     */
    public interface DanmuSearchListener {
        void click(int pos, List<DanmuSearchResult> results, String danmuUrl, int sortMode);

        void startLoad();
    }
}
