/*
 * Starts an outside player for the first chapter whose use flag is set, building a view intent
 * from its URL and title; when no chapter is in use, nothing happens.
 */
package com.example.hikerview.ui.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.example.hikerview.utils.ShareUtil;
import com.example.hikerview.utils.ToastMgr;

import java.util.List;

/**
 * The app's own player is not part of this build: the chapter in use goes to a player app on the
 * device.
 */
public class PlayerChooser {

    public static void startPlayer(Activity activity, List<VideoChapter> chapters, String url, String title, Bundle extra) {
        for (VideoChapter chapter : chapters) {
            if (!chapter.getUse()) {
                continue;
            }
            boolean audio = chapter.getUrl().endsWith("#.mp3");
            String path = audio ? chapter.getUrl().substring(0, chapter.getUrl().length() - "#.mp3".length()) : chapter.getUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // toUri makes a FileProvider content URI, so path must be a local file; the read grant
            // lets the player open it.
            intent.setDataAndType(ShareUtil.toUri(activity, path), audio ? "audio/*" : "video/*");
            intent.putExtra(Intent.EXTRA_TITLE, chapter.getTitle());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastMgr.shortCenter(activity, "没有可以播放的应用");
            }
            // Returns after the first chapter in use, whether or not an app was found.
            return;
        }
    }
}
