package com.example.hikerview.ui.detail;

import android.app.Activity;

import com.example.hikerview.ui.miniprogram.data.RuleDTO;
import com.example.hikerview.utils.WebUtil;

public class DetailUIHelper {

    /**
     * Opens a url that a rule gave back. The app's own detail and browser screens are not part of
     * this build, so the url goes to the system.
     */
    public static void dealUrlSimply(Activity activity, Object caller, RuleDTO rule, Object position, String url, Object extra) {
        WebUtil.goWeb(activity, url);
    }
}
