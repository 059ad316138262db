/*
 * Tests DanmuSearchPopup shown over a bare activity. show writes a rules JSON as
 * mini_programs.json and builds the popup with a keyword. It attaches a listener that records each
 * click as "pos url sortMode" and counts startLoad calls, then displays the popup through XPopup.
 * Tests read the result rows, switch tabs, type searches and follow the activities that string
 * answers start. waitFor covers the asynchronous searches and lazy rules.
 */
package com.example.hikerview.ui.video;

import static com.example.hikerview.TestUtil.row;
import static com.example.hikerview.TestUtil.viewText;
import static com.example.hikerview.TestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.R;
import com.example.hikerview.ui.miniprogram.MiniProgramActivity;
import com.example.hikerview.ui.video.model.DanmuSearchResult;
import com.example.hikerview.ui.view.SegmentControlView;
import com.example.hikerview.utils.PreferenceMgr;
import com.lxj.xpopup.XPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The popup shown over an activity, with a test listener in the video player's place. */
@RunWith(RobolectricTestRunner.class)
public class DanmuSearchPopupTest {
    private static final String RULES = "[{title:'弹弹规则',url:'hiker://empty',pages:'[{name:\"弹弹\",path:\"danmu#dd\",rule:"
            + "\"[{title:input+1,url:\\'u1\\'},{title:input+2,url:\\'x@lazyRule=input+input\\'},"
            + "{title:input+3,url:\\'toast://ok@lazyRule=input\\'}]\"}]'},"
            + "{title:'备用规则',pages:'[{name:\"备用\",path:\"danmu#by\",rule:\"input.indexOf(\\'://\\')>0?input:[{title:\\'备\\'+input,url:\\'b\\'}]\"},"
            + "{name:\"详情\",path:\"detail\",rule:\"[{title:\\'第一集\\'},{title:\\'第二集\\'}]\"}]'}]";
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each listener click is stored as "pos url sortMode", for example "0 u1 0".
     */
    private final List<String> clicks = new ArrayList<>();
    /**
     * Counts startLoad calls; the sort test compares it with the value taken before its steps.
     */
    private int loads;
    private DanmuSearchPopup popup;

    private void show(String rules, String keyword) throws Exception {
        Files.write(new File(host.getFilesDir(), "mini_programs.json").toPath(), rules.getBytes());
        popup = new DanmuSearchPopup(host);
        popup.setFromKeyWord(keyword);
        popup.setDanmuSearchListener(new DanmuSearchPopup.DanmuSearchListener() {
            @Override
            public void click(int pos, List<DanmuSearchResult> results, String danmuUrl, int sortMode) {
                clicks.add(pos + " " + danmuUrl + " " + sortMode);
            }

            @Override
            public void startLoad() {
                loads++;
            }
        });
        // asCustom returns the popup itself, which then shows itself.
        new XPopup.Builder(host).asCustom(popup).show();
    }

    private RecyclerView list() {
        return popup.findViewById(R.id.container);
    }

    /**
     * Joins the trimmed rows with spaces, giving for example "海贼1 海贼2 海贼3".
     */
    private String results() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            text.append(viewText(row(list(), i)).trim()).append(' ');
        }
        return text.toString().trim();
    }

    private void search(String keyword) {
        ((EditText) popup.findViewById(R.id.edit_text)).setText(keyword);
        popup.findViewById(R.id.search).performClick();
        // A search counts as finished once the loading text is no longer visible.
        waitFor(() -> popup.findViewById(R.id.loadingTextView).getVisibility() != TextView.VISIBLE);
    }

    private void showBothRules() throws Exception {
        // The danmuS preference chooses the tab opened first, so 弹弹's three results appear.
        PreferenceMgr.put(host, "danmuS", "弹弹");
        show(RULES, "海贼");
        waitFor(() -> results().equals("海贼1 海贼2 海贼3"));
    }

    @Test
    public void tabsAreTheDanmuPagesAndEachSearchesWithItsRule() throws Exception {
        show(RULES, "海贼");
        SegmentControlView tabs = popup.findViewById(R.id.tabs);
        waitFor(() -> tabs.getChildCount() == 2);
        String[] expected = {"海贼1 海贼2 海贼3", "备海贼"};
        // The test does not fix tab order, so first records which index holds 弹弹 and selects the
        // matching expected text.
        int first = ((TextView) tabs.getChildAt(0)).getText().equals("弹弹") ? 0 : 1;
        waitFor(() -> results().equals(expected[first]));
        tabs.getChildAt(1).performClick();
        // Clicking a tab saves its name as danmuS.
        assertEquals(((TextView) tabs.getChildAt(1)).getText(), PreferenceMgr.getString(host, "danmuS", ""));
        waitFor(() -> results().equals(expected[1 - first]));
        // An empty keyword leaves no results.
        search("");
        assertEquals("", results());
    }

    @Test
    public void resultUrlsGoToTheListenerAfterLazyRules() throws Exception {
        showBothRules();
        row(list(), 0).performClick();
        assertEquals("0 u1 0", clicks.get(0));
        row(list(), 1).performClick();
        // The lazy rule resolves asynchronously; "x" doubled gives "xx".
        waitFor(() -> clicks.size() == 2);
        assertEquals("1 xx 0", clicks.get(1));
        row(list(), 2).performClick();
        waitFor(() -> "ok".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stringAnswersOfTheSearchAreActedOn() throws Exception {
        PreferenceMgr.put(RuntimeEnvironment.getApplication(), "danmuS", "备用");
        show(RULES, "toast://没找到");
        waitFor(() -> "没找到".equals(ShadowToast.getTextOfLatestToast()));
        for (String url : new String[]{"web://http://127.0.0.1/a", "x5://http://127.0.0.1/b", "http://127.0.0.1/c"}) {
            search(url);
            assertEquals(url.substring(url.length() - 1), shadowOf(host).getNextStartedActivity().getData().getLastPathSegment());
        }
        search("hiker://page/detail?rule=备用规则");
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(MiniProgramActivity.class.getName(), page.getComponent().getClassName());
        Activity mini = Robolectric.buildActivity(MiniProgramActivity.class, page).setup().get();
        waitFor(() -> viewText(mini.getWindow().getDecorView()).contains("第一集\n第二集"));
    }

    @Test
    public void sortButtonReversesAndRestoresTheOrder() throws Exception {
        showBothRules();
        int before = loads;
        popup.findViewById(R.id.sortView).performClick();
        // Sort option 0 reverses the list; the clicked row's shown position 2 (海贼1, URL u1) is
        // reported with sortMode 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("海贼3 海贼2 海贼1", results());
        row(list(), 2).performClick();
        assertEquals("2 u1 1", clicks.get(0));
        // Sorting again while reversed restores the order without a choice dialog.
        popup.findViewById(R.id.sortView).performClick();
        assertEquals("海贼1 海贼2 海贼3", results());
        row(list(), 0).performClick();
        assertEquals("0 u1 0", clicks.get(1));
        popup.findViewById(R.id.sortView).performClick();
        // Option 1 also reverses the list, but reports sortMode 2 and shows this binding note.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("已倒序显示，当视频切换下一集时，弹幕绑定前一个结果", ShadowToast.getTextOfLatestToast());
        row(list(), 2).performClick();
        assertEquals("2 u1 2", clicks.get(2));
        // The three sort changes and three clicks together add six startLoad calls.
        assertEquals(before + 6, loads);
    }

    @Test
    public void withoutDanmuPagesItOffersTheLoadDmPage() throws Exception {
        // With no rules, a dialog offers the loadDm page; confirming it starts nothing.
        show("[]", "海贼");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertNull(shadowOf(host).getNextStartedActivity());

        // The rule 云盘君.简 has a loadDm page that returns 'dm:' plus the title parameter; confirming
        // opens it with the keyword as the title, giving "dm:海贼".
        show("[{title:'云盘君.简',pages:'[{name:\"弹幕\",path:\"loadDm\",rule:\"\\'dm:\\'+getParam(\\'title\\')\"}]'}]", "海贼");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Activity mini = Robolectric.buildActivity(MiniProgramActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> viewText(mini.getWindow().getDecorView()).contains("dm:海贼"));
    }
}
