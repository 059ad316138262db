/*
 * Runs MediaFileListActivity under Robolectric over a temporary storage folder holding Movies
 * (a.mp4, b.mkv) and Music (c.mp3), rebuilt before every test. All but two tests grant both media
 * permissions through launchGranted and wait for the root list, then drive the screen with row
 * clicks, long-press menus and back presses. Rows are read from the adapter's items, or from
 * laid-out views through row. Waits go through waitFor, which keeps running the main looper until
 * the rows and the header match.
 */
package com.example.hikerview.ui.setting.file;

import static com.example.hikerview.TestUtil.row;
import static com.example.hikerview.TestUtil.viewText;
import static com.example.hikerview.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaFileListActivityTest {
    private static final java.nio.file.Path STORAGE = createStorage();
    /**
     * Robolectric's application, used for permission grants, the AppOps shadow and the clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File movies;
    private File music;
    private MediaFileListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // A device has a storage volume; the all-files-access check asks about the first one.
        ShadowEnvironment.addExternalDir("emulated");
        // One storage folder for all tests, as FileProvider keeps the roots it first saw.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // Deletes everything below STORAGE but keeps STORAGE itself. Reverse order visits a/b
        // before a, so each folder is already empty when its turn comes; File.delete cannot remove
        // a non-empty folder.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(STORAGE)) {
            files.sorted(java.util.Comparator.reverseOrder()).filter(f -> !f.equals(STORAGE)).forEach(f -> f.toFile().delete());
        }
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        movies.mkdirs();
        music.mkdirs();
        // a.mp4 is 2048 bytes and the other files 10, so the Movies row's size reads 2.x kB and
        // a.mp4's detail size starts with 2.
        Files.write(new File(movies, "a.mp4").toPath(), new byte[2048]);
        Files.write(new File(movies, "b.mkv").toPath(), new byte[10]);
        Files.write(new File(music, "c.mp3").toPath(), new byte[10]);
    }

    /**
     * setup runs create, start and resume, so the screen is showing before the list is looked up.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MediaFileListActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
    }

    /**
     * The activity starts with both media permissions already held.
     */
    private void launchGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        launch();
        waitForRoot("Movies Music");
    }

    /**
     * The header text: 本地音视频 at the root, or the folder's name inside a folder.
     */
    private String title() {
        return ((TextView) activity.findViewById(R.id.curPath)).getText().toString();
    }

    private String rowText(int position) {
        return ((TextView) row(list, position).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Reads titles from the adapter's items, so no layout is needed. Inside Movies this gives "b2
     * a.mp4 b.mkv", where b2 titles the row that leads back to the root.
     */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (MediaItem item : ((MediaListAdapter) list.getAdapter()).getList()) {
            titles.append(item.getTitle()).append(' ');
        }
        return titles.toString().trim();
    }

    /**
     * Clicks row 0 when the list starts with name and row 1 otherwise, which fits the two-row
     * Movies and Music root. It then waits until both the rows and the header show that folder.
     */
    private void openFolder(String name, String rows) {
        row(list, titles().startsWith(name) ? 0 : 1).performClick();
        waitFor(() -> titles().equals(rows) && title().equals(name));
    }

    private void waitForRoot(String rows) {
        waitFor(() -> titles().equals(rows) && title().equals("本地音视频"));
    }

    /**
     * A long press opens the row's menu as an AlertDialog. The item whose text equals action gets
     * clicked; a missing action fails the test and names the action.
     */
    private void longPressAndPick(int position, String action) {
        row(list, position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(action)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void rootListsVideoFoldersThenAudioFoldersWithSizes() {
        // Video folders come first: Movies is row 0 and Music row 1.
        launchGranted();
        assertEquals("本地音视频", title());
        assertEquals("Movies", rowText(0));
        assertEquals("Music", rowText(1));
        TextView size = row(list, 0).findViewById(android.R.id.text2);
        // The regex allows any number of decimals and an optional space, such as "2.05 kB" or
        // "2.0kB".
        assertTrue(size.getText().toString().matches("2\\.\\d+ ?kB"));
    }

    @Test
    public void folderListsItsFilesBehindBackRowAndBackReturnsToRoot() {
        launchGranted();
        openFolder("Movies", "b2 a.mp4 b.mkv");
        assertEquals("a.mp4", rowText(1));
        assertEquals("b.mkv", rowText(2));
        // Clicking row 0, the b2 row, returns to the root.
        row(list, 0).performClick();
        waitForRoot("Movies Music");
        openFolder("Music", "b2 c.mp3");
        // Back inside a folder returns to the root and keeps the activity; a second back at the
        // root finishes it.
        activity.onBackPressed();
        waitForRoot("Movies Music");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickingFilesHandsThemToPlayerApps() {
        launchGranted();
        openFolder("Music", "b2 c.mp3");
        row(list, 1).performClick();
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals("audio/*", audio.getType());
        assertTrue(audio.getData().toString().endsWith("c.mp3"));
        activity.onBackPressed();
        waitForRoot("Movies Music");
        openFolder("Movies", "b2 a.mp4 b.mkv");
        row(list, 2).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertTrue(video.getData().toString().endsWith("b.mkv"));
    }

    @Test
    public void longPressOnFileSharesOpensShowsCopiesAndDeletes() {
        launchGranted();
        openFolder("Movies", "b2 a.mp4 b.mkv");
        longPressAndPick(1, "分享文件");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND in a chooser, and its stream is a content URI rather than a
        // file path.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", send.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

        // Opening elsewhere also goes through a chooser, this time around a view intent.
        longPressAndPick(1, "外部打开");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        longPressAndPick(1, "文件详情");
        // Reads the latest dialog of any kind and matches fragments of its text; the size only has
        // to start with 2.
        String detail = viewText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(detail, detail.contains("文件名称：a.mp4") && detail.contains("文件大小：2"));

        longPressAndPick(1, "复制路径");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying the path puts the file's absolute path on the clipboard.
        assertEquals(new File(movies, "a.mp4").getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressAndPick(1, "删除文件");
        // Deletion asks first. The positive button confirms, and idling the main looper lets the
        // deletion and its toast run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(movies, "a.mp4").exists());
        assertEquals("文件已删除", ShadowToast.getTextOfLatestToast());
        waitFor(() -> titles().equals("b2 b.mkv"));
    }

    @Test
    public void longPressOnFolderDeletesItsFilesAndBackRowOffersNothing() {
        launchGranted();
        openFolder("Movies", "b2 a.mp4 b.mkv");
        // This is whatever dialog came last, possibly none; a long press on the b2 row must not
        // replace it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(list, 0).performLongClick();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        waitForRoot("Movies Music");
        // At the root, the menu deletes every video in the folder. Both Movies files go, and
        // Movies leaves the root, leaving only Music.
        longPressAndPick(0, "删除目录下所有视频");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(movies, "a.mp4").exists());
        assertFalse(new File(movies, "b.mkv").exists());
        waitForRoot("Music");
    }

    @Test
    public void rootScrollIsRestoredAfterDeletingInsideAFolder() throws Exception {
        // Adds thirty folders, d10 to d39, each holding two 1-byte mp3 files. Together with Movies
        // and Music this makes 32 root rows, and position 31 is the last.
        for (int i = 10; i < 40; i++) {
            File dir = new File(music, "d" + i);
            dir.mkdirs();
            Files.write(new File(dir, "e.mp3").toPath(), new byte[1]);
            Files.write(new File(dir, "f.mp3").toPath(), new byte[1]);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        launch();
        waitFor(() -> list.getAdapter().getItemCount() == 32);
        androidx.recyclerview.widget.LinearLayoutManager layout = (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(31);
        // Waits until the last row is fully in view; its name is then taken from the adapter's
        // titles.
        waitFor(() -> layout.findLastCompletelyVisibleItemPosition() == 31);
        String name = titles().split(" ")[31];
        // Clicks the last row through its holder, which exists now that the row is on screen.
        list.findViewHolderForAdapterPosition(31).itemView.performClick();
        waitFor(() -> titles().equals("b2 e.mp3 f.mp3") && title().equals(name));
        // Deletes e.mp3 inside the folder; afterwards, back must bring the root back still
        // scrolled to its end.
        longPressAndPick(1, "删除文件");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles().equals("b2 f.mp3"));
        activity.onBackPressed();
        // A last visible position of 31 or more shows the root came back scrolled to the bottom,
        // not to the top.
        waitFor(() -> title().equals("本地音视频") && layout.findLastVisibleItemPosition() >= 31);
    }

    @Test
    public void permissionsAreAskedInTurnAndDenialOpensSettings() {
        // Launched without permissions, so the video permission is requested first.
        launch();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Sets the grant in the shadow as well as passing it to the callback, so a later
        // permission check agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Audio is requested only after video is granted, under its own request code.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int audioCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(audioCode, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您拒绝了读取音频文件权限，请手动授予", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // A grant that arrives later under the same code loads the root.
        activity.onRequestPermissionsResult(audioCode, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForRoot("Movies Music");
    }

    @Test
    public void allFilesAccessIsOfferedAtStartAndFromTheMenu() {
        // MODE_IGNORED for MANAGE_EXTERNAL_STORAGE leaves the app without all-files access, so the
        // offer dialog appears after launch.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        launchGranted();
        // Found among all shown dialogs by its exact message, since it need not be the latest one.
        AlertDialog offer = findDialog("检测到您还没有授予所有文件读写权限，可能有部分文件无法显示，是否授予该权限？");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        // The intent names this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        activity.findViewById(R.id.menu_icon).performClick();
        // The first item of the menu icon's list offers the same settings screen; the null check
        // that follows shows that nothing else was started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A fresh temporary folder. An IOException becomes an AssertionError, since the static field
     * that calls this cannot throw a checked exception.
     */
    private static java.nio.file.Path createStorage() {
        try {
            return Files.createTempDirectory("storage");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails and names the message if no shown AlertDialog has exactly that message.
     */
    private AlertDialog findDialog(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + message);
    }
}
