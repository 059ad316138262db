/*
 * Lists local video and audio files as a root list of folder groups and files. It opens one group
 * when tapped and passes a tapped file, with every other visible entry, to a player as an ordered
 * playlist. getFileDir does each load: it scans on a background task, then swaps the adapter's
 * list in place on the UI thread. The text of curPathTextView records which level is showing, and
 * back handling, refresh after a delete and scroll saving all read it. The first load waits until
 * the runtime read permissions for the SDK level are granted, either straight away in initData or
 * later from onRequestPermissionsResult.
 */
package com.example.hikerview.ui.setting.file;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.R;
import com.example.hikerview.ui.base.BaseSlideActivity;
import com.example.hikerview.ui.video.PlayerChooser;
import com.example.hikerview.ui.video.VideoChapter;
import com.example.hikerview.utils.ClipboardUtil;
import com.example.hikerview.utils.DisplayUtil;
import com.example.hikerview.utils.FilesUtilsKt;
import com.example.hikerview.utils.HeavyTaskUtil;
import com.example.hikerview.utils.MyStatusBarUtil;
import com.example.hikerview.utils.ShareUtil;
import com.example.hikerview.utils.StringUtil;
import com.example.hikerview.utils.ToastMgr;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * initData uses recyclerView and curPathTextView, which are only looked up in initView2, so the
 * base class must call initView2 before initData.
 */
public class MediaFileListActivity extends BaseSlideActivity {
    /**
     * The three request codes only tell onRequestPermissionsResult which permission a result
     * belongs to, so they just need to differ from each other.
     */
    private static final int REQUEST_CODE_READ_MEDIA_AUDIO = 1;
    private static final int REQUEST_CODE_READ_MEDIA_VIDEO = 2;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 3;

    private RecyclerView recyclerView;
    private MediaListAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private List<MediaItem> allItems;
    private Map<Integer, Integer> imageUrlPosMap;
    private TextView curPathTextView;
    /**
     * Holds the last fully visible row of the root list, saved when leaving the root for a group
     * and used to scroll back when the root reloads; it starts at 0.
     */
    private int lastPos;

    @Override
    protected View getBackgroundView() {
        return findView(R.id.ad_list_window);
    }

    @Override
    protected void initView2() {
        // Adds 86dp to the status bar height to push the list background below the title area,
        // e.g. a 24px status bar at density 2 gives 24 + 172 = 196px of top margin.
        int titleBarHeight = MyStatusBarUtil.getStatusBarHeight(getContext()) + DisplayUtil.dpToPx(getContext(), 86);
        View backgroundView = findView(R.id.ad_list_bg);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backgroundView.getLayoutParams();
        layoutParams.topMargin = titleBarHeight;
        backgroundView.setLayoutParams(layoutParams);
        curPathTextView = findViewById(R.id.curPath);
        findView(R.id.back_icon).setOnClickListener(view -> finish());
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The popup has a single entry, which leads to the all-files access screen.
        findView(R.id.menu_icon).setOnClickListener(v -> new XPopup.Builder(getContext())
                .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                .atView(v)
                .asAttachList(new String[]{"所有文件权限"}, null, (position, text) -> {
                    switch (text) {
                        case "所有文件权限":
                            goManagerFileAccess(this);
                            break;
                    }
                }).show());
    }

    /**
     * On Android 11 and later this opens the all-files access page for this app, and falls back to
     * the general all-files access list if no activity handles the per-app action; on older
     * versions it only shows a toast.
     */
    private void goManagerFileAccess(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The "package:" URI points the settings screen at this app's own entry instead of the
            // full list.
            intent.setData(Uri.parse("package:" + getPackageName()));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Intent storagePermissionIntent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivity(storagePermissionIntent);
            }
        } else {
            ToastMgr.shortBottomCenter(activity, "系统版本低于Android 11无需申请");
        }
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // The adapter starts empty, and getFileDir later refills this same list instance rather
        // than replacing the adapter.
        adapter = new MediaListAdapter(getContext(), new ArrayList<>());
        adapter.setOnItemClickListener(new MediaListAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position indexes the adapter's current list, so it refers to whatever the last
                // notifyDataSetChanged in getFileDir put there.
                MediaItem item = adapter.getList().get(position);
                // Entries titled "b1" or "b2" are checked before anything else and act as a way
                // back to the root list; the scroll to the top is posted to the view's queue
                // rather than run directly.
                if ("b1".equals(item.getTitle()) || "b2".equals(item.getTitle())) {
                    getFileDir("/");
                    recyclerView.post(() -> recyclerView.scrollToPosition(0));
                    return;
                }
                // A non-null children list marks a folder group, and its title is the key
                // getFileDir matches to find that group again.
                if (item.getChildren() != null) {
                    getFileDir(item.getTitle());
                    recyclerView.post(() -> recyclerView.scrollToPosition(0));
                } else {
                    // Any other entry is a file, so the whole visible list becomes the playlist,
                    // with the tapped entry marked as the one in use.
                    List<VideoChapter> chapters = getChapters(position);
                    PlayerChooser.startPlayer(getActivity(), chapters, "hiker://empty##media", null, extraDataBundle);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                MediaItem item = adapter.getList().get(position);
                if ("b1".equals(item.getTitle()) || "b2".equals(item.getTitle())) {
                    return;
                }
                String[] menuArray;
                // Folder groups get only the bulk delete; files get the five single-file actions
                // handled in the switch below.
                if (item.getChildren() != null) {
                    menuArray = new String[]{"删除目录下所有视频"};
                } else {
                    menuArray = new String[]{"分享文件", "外部打开", "文件详情", "删除文件", "复制路径"};
                }
                new XPopup.Builder(getContext())
                        .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                        .asCenterList("选择操作", menuArray, (i, str) -> {
                            switch (str) {
                                case "外部打开":
                                    ShareUtil.findChooserToDeal(getContext(), item.getUrl());
                                    break;
                                case "复制路径":
                                    ClipboardUtil.copyToClipboardForce(getContext(), item.getPath());
                                    break;
                                case "文件详情":
                                    String[] detail = new String[]{
                                            "文件名称：" + item.getTitle(),
                                            "文件大小：" + item.getSize()
                                    };
                                    new XPopup.Builder(getContext())
                                            .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                                            .asCustom(new FileDetailPopup(MediaFileListActivity.this, str, detail)).show();
                                    break;
                                case "删除文件": {
                                    new XPopup.Builder(getContext())
                                            .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                                            .asConfirm("温馨提示",
                                                    "确认删除该文件吗？注意删除后无法恢复！",
                                                    () -> {
                                                        // The file is deleted by its url, and the level
                                                        // named by curPathTextView is then reloaded so the
                                                        // deleted entry disappears.
                                                        FilesUtilsKt.deleteFileByPath(getContext(), item.getUrl());
                                                        ToastMgr.shortBottomCenter(getContext(), "文件已删除");
                                                        getFileDir(curPathTextView.getText().toString());
                                                    })
                                            .show();
                                    break;
                                }
                                case "分享文件": {
                                    ShareUtil.findChooserToSend(getContext(), item.getPath());
                                    break;
                                }
                                case "删除目录下所有视频": {
                                    new XPopup.Builder(getContext())
                                            .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                                            .asConfirm("温馨提示",
                                                    "确认删除该目录下所有文件吗？注意删除后无法恢复！",
                                                    () -> {
                                                        // Deletes every child of the group by url, then
                                                        // reloads the root, since the group itself comes
                                                        // from a fresh scan.
                                                        for (MediaItem child : item.getChildren()) {
                                                            FilesUtilsKt.deleteFileByPath(getContext(), child.getUrl());
                                                        }
                                                        ToastMgr.shortBottomCenter(getContext(), "已删除");
                                                        getFileDir("/");
                                                    })
                                            .show();
                                    break;
                                }
                            }
                        }).show();
            }
        });
        // A span count of 1 makes the grid a single column; the manager is kept in a field so
        // getFileDir can call findLastCompletelyVisibleItemPosition.
        gridLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        // 动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MediaFileListActivity.this, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MediaFileListActivity.this,
                        new String[]{Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_CODE_READ_MEDIA_VIDEO);
            } else if (ContextCompat.checkSelfPermission(MediaFileListActivity.this, Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MediaFileListActivity.this,
                        new String[]{Manifest.permission.READ_MEDIA_AUDIO}, REQUEST_CODE_READ_MEDIA_AUDIO);
            } else {
                getFileDir("/");
            }
        } else {
            if (ContextCompat.checkSelfPermission(MediaFileListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MediaFileListActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ_EXTERNAL_STORAGE);
            } else {
                getFileDir("/");
            }
        }
        // Runs whatever the outcome of the runtime check above: on Android 11 and later, without
        // all-files manager access, a dialog offers the grant, and choosing "拒绝" shows a second
        // notice instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new XPopup.Builder(getContext())
                        .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                        .asConfirm("温馨提示", "检测到您还没有授予所有文件读写权限，可能有部分文件无法显示，是否授予该权限？",
                                "拒绝", "授予",
                                () -> goManagerFileAccess(this),
                                () -> new XPopup.Builder(getContext())
                                        .borderRadius(DisplayUtil.dpToPx(getContext(), 16))
                                        .asConfirm("温馨提示", "您已拒绝授予所有文件读写权限，可能有部分文件无法显示，后续可以在该界面右上角重新授予或者关闭权限", () -> {
                                        }).show(), false).show();
            }
        }
    }

    /**
     * Used after any denied runtime permission, so the user can grant it by hand on the app
     * details screen; FLAG_ACTIVITY_NEW_TASK starts that screen as a new task.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted media permission checks the other and requests it if it is still missing,
        // so the root is loaded only when both are held. A denial shows a toast and opens
        // settings, with no load.
        if (requestCode == REQUEST_CODE_READ_MEDIA_AUDIO) {
            // 处理音频文件权限请求结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户已授予权限
                if (ContextCompat.checkSelfPermission(MediaFileListActivity.this, Manifest.permission.READ_MEDIA_VIDEO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MediaFileListActivity.this,
                            new String[]{Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_CODE_READ_MEDIA_VIDEO);
                } else {
                    getFileDir("/");
                }
            } else {
                // 用户拒绝授予权限
                Toast.makeText(MediaFileListActivity.this, "您拒绝了读取音频文件权限，请手动授予", Toast.LENGTH_SHORT).show();
                openAppSettings();
            }
        } else if (requestCode == REQUEST_CODE_READ_MEDIA_VIDEO) {
            // 处理视频文件权限请求结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户已授予权限
                if (ContextCompat.checkSelfPermission(MediaFileListActivity.this, Manifest.permission.READ_MEDIA_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MediaFileListActivity.this,
                            new String[]{Manifest.permission.READ_MEDIA_AUDIO}, REQUEST_CODE_READ_MEDIA_AUDIO);
                } else {
                    getFileDir("/");
                }
            } else {
                // 用户拒绝授予权限
                Toast.makeText(MediaFileListActivity.this, "您拒绝了读取视频文件权限，请手动授予", Toast.LENGTH_SHORT).show();
                openAppSettings();
            }
        } else if (requestCode == REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            // 处理文件权限请求结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFileDir("/");
            } else {
                // 用户拒绝授予权限
                Toast.makeText(MediaFileListActivity.this, "您拒绝了读取文件权限，请手动授予", Toast.LENGTH_SHORT).show();
                openAppSettings();
            }
        }
    }

    /**
     * "/" means the root list of everything the two scanners return; any other value is taken as a
     * group title whose children are shown below a "b2" entry. Both scans run in full on every
     * call, even when only one group is shown.
     */
    private void getFileDir(String filePath) {
        if (!"/".equals(filePath) && StringUtils.equals(curPathTextView.getText(), "本地音视频")) {
            // Record how far the root list was scrolled before it is replaced by a folder's
            // contents. A folder reloading itself leaves it alone. This can be -1 when no row is
            // fully visible, and the restore step below skips negatives.
            lastPos = gridLayoutManager.findLastCompletelyVisibleItemPosition();
        }
        // The label changes at once on the calling thread, before the background load finishes,
        // and onBackPressed and the delete refresh read it.
        curPathTextView.setText("/".equals(filePath) ? "本地音视频" : filePath);
        HeavyTaskUtil.executeNewTask(() -> {
            List<MediaItem> mediaItemList = new ArrayList<>();
            // The list returned here must accept addAll, because the music results are appended to
            // it directly.
            List<MediaItem> items = FileScannerKt.loadVideoFiles();
            items.addAll(FileScannerKt.loadMusicFiles());
            if (!filePath.equals("/")) {
                // This entry has null children, so it is never treated as a folder; the click
                // handler catches its title first and goes back to the root.
                mediaItemList.add(new MediaItem("b2", "", "", "", "", null));
                for (MediaItem temp : items) {
                    // The first group whose title matches and that has children wins; if none
                    // matches, the list holds only the "b2" entry.
                    if (StringUtils.equals(temp.getTitle(), filePath) && temp.getChildren() != null) {
                        mediaItemList.addAll(temp.getChildren());
                        break;
                    }
                }
            } else {
                mediaItemList.addAll(items);
            }
            // Skips the UI update when the activity is finishing while the scan runs.
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    // The adapter's own list is cleared and refilled, then fully refreshed,
                    // because the click handlers read it by position.
                    adapter.getList().clear();
                    adapter.getList().addAll(mediaItemList);
                    adapter.notifyDataSetChanged();
                    // Only root loads restore the saved position: leaving the root with row 12 as
                    // the last fully visible row stores 12, and coming back scrolls to row 12.
                    if ("/".equals(filePath)) {
                        if (lastPos >= 0) {
                            recyclerView.post(() -> recyclerView.scrollToPosition(lastPos));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An empty label, "/" or the root label means the root is showing, so back closes the
        // activity; inside a group, back reloads the root and scrolls to the top.
        if (StringUtil.isEmpty(curPathTextView.getText())
                || StringUtils.equals(curPathTextView.getText(), "/")
                || StringUtils.equals(curPathTextView.getText(), "本地音视频")) {
            super.onBackPressed();
        } else {
            getFileDir("/");
            recyclerView.post(() -> recyclerView.scrollToPosition(0));
        }
    }

    /**
     * Builds the playlist in list order: entries before position skip "b2", the tapped entry gets
     * setUse(true), and the entries after it are copied as they are. For example, [b2, A video, B
     * audio, C] tapped at 2 gives [A, B + "#.mp3" in use, C].
     */
    private List<VideoChapter> getChapters(int position) {
        List<VideoChapter> chapters = new ArrayList<>();
        for (int i = 0; i < position; i++) {
            MediaItem temp = adapter.getList().get(i);
            if ("b2".equals(temp.getTitle())) {
                continue;
            }
            VideoChapter videoChapter = new VideoChapter();
            videoChapter.setTitle(temp.getTitle());
            // Only entries of type "audio" get "#.mp3" appended to their url; video urls pass
            // through unchanged.
            videoChapter.setUrl("audio".equals(temp.getType()) ? temp.getUrl() + "#.mp3" : temp.getUrl());
            videoChapter.setUse(false);
            chapters.add(videoChapter);
        }
        MediaItem temp = adapter.getList().get(position);
        VideoChapter videoChapter = new VideoChapter();
        videoChapter.setTitle(temp.getTitle());
        videoChapter.setUrl("audio".equals(temp.getType()) ? temp.getUrl() + "#.mp3" : temp.getUrl());
        videoChapter.setUse(true);
        chapters.add(videoChapter);
        for (int i = position + 1; i < adapter.getList().size(); i++) {
            MediaItem temp2 = adapter.getList().get(i);
            VideoChapter videoChapter2 = new VideoChapter();
            videoChapter2.setTitle(temp2.getTitle());
            videoChapter2.setUrl("audio".equals(temp2.getType()) ? temp2.getUrl() + "#.mp3" : temp2.getUrl());
            videoChapter2.setUse(false);
            chapters.add(videoChapter2);
        }
        return chapters;
    }

    @Override
    protected int initLayout(Bundle savedInstanceState) {
        // The layout is expected to contain every view id that initView2 and getBackgroundView
        // look up.
        return R.layout.activity_file_browser;
    }
}
