/*
 * Tests the WebDav settings screen against a live WebDAV server. setUp picks a free loopback port,
 * starts an rclone process that serves a temp directory with the fixed credentials u/p, and waits
 * until the port accepts connections. It then opens the settings activity from the intent that
 * WebDavOfficer.show starts. Each test clicks rows of the six-row list and fills the newest
 * AlertDialog's EditTexts. It then checks saved preferences, toasts, or the files rclone wrote
 * into the served directory. Uploads finish asynchronously, so those checks poll with waitFor, and
 * tearDown stops the server process.
 */
package com.example.hikerview.ui.setting.office;

import static com.example.hikerview.TestUtil.row;
import static com.example.hikerview.TestUtil.viewText;
import static com.example.hikerview.TestUtil.views;
import static com.example.hikerview.TestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.App;
import com.example.hikerview.utils.PreferenceMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Runs the WebDav settings against Debian's rclone serving WebDAV on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class WebDavOfficerTest {
    /**
     * The app's files directory holds mini_programs.json, which the backup zips and the restore
     * writes back.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Directory that rclone serves; uploaded backups land here, so tests check them as plain
     * files.
     */
    private File served;
    private Process server;
    /**
     * Base URL with a trailing slash; it is typed into the account dialog and compared with the
     * saved webDavUrl.
     */
    private String address;
    private Activity settings;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        served = Files.createTempDirectory("webdav").toFile();
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so rclone
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        address = "http://127.0.0.1:" + port + "/";
        // Server output and errors go to a sibling "<dir>.log" file; only the password "p"
        // matches, so setAccount("wrong") yields HTTP 401.
        server = new ProcessBuilder("rclone", "serve", "webdav", served.getPath(), "--addr", "127.0.0.1:" + port,
                "--user", "u", "--pass", "p").redirectErrorStream(true).redirectOutput(new File(served + ".log")).start();
        // The check returns false while connecting fails, so tests start only once rclone is
        // listening.
        waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // An empty JSON array gives the files directory a known file: the backup test looks for
        // this zip entry, and the restore test expects "[]" back.
        Files.write(new File(app.getFilesDir(), "mini_programs.json").toPath(), "[]".getBytes());
        // show needs an Activity; it starts BaseSettingActivity by intent, which Robolectric
        // records rather than launches, so the test builds it from that intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebDavOfficer.INSTANCE.show(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        settings = Robolectric.buildActivity(BaseSettingActivity.class, intent).setup().get();
        list = views(settings.getWindow().getDecorView(), RecyclerView.class).get(0);
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /**
     * Index counts EditTexts in the newest dialog; in the account dialog 0, 1 and 2 are address,
     * account and password.
     */
    private static EditText input(int index) {
        return views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(index);
    }

    private void click(int position) {
        row(list, position).performClick();
    }

    private String rowText(int position) {
        return viewText(row(list, position)).trim();
    }

    /**
     * Idling the main looper runs posted work such as toasts and row refreshes before the caller
     * asserts.
     */
    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setAccount(String password) {
        click(0);
        input(0).setText(address);
        input(1).setText("u");
        input(2).setText(password);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Row 3 is manual backup; passing null keeps the prefilled name, which produces backup.zip at
     * the server root.
     */
    private void backUp(String name) {
        click(3);
        if (name != null) input(0).setText(name);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void waitForToast(String text) {
        // The null check covers the time before any toast; startsWith allows extra text after
        // prefixes such as "备份失败：HTTP 401".
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
    }

    @Test
    public void showListsTheRowsWithTheirSummaries() {
        // Rows are account, interval, prefix, manual backup, restore and usage; the interval row
        // shows the default of 12 hours after a newline.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("设置账号密码", rowText(0));
        assertEquals("备份文件间隔\n12小时", rowText(1));
        String[] titles = {"备份文件标识", "手动备份上传", "从WebDav恢复", "使用说明"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(i + 2));
        }
        assertNotNull(((android.widget.ImageView) row(list, 5).findViewById(com.example.hikerview.R.id.imageView)).getDrawable());
    }

    @Test
    public void accountDialogKeepsAddressAccountAndPassword() {
        setAccount("p");
        assertEquals(address, PreferenceMgr.getString(app, "webDavUrl", ""));
        assertEquals("u", PreferenceMgr.getString(app, "webDavAccount", ""));
        assertEquals("p", PreferenceMgr.getString(app, "webDavPassword", ""));
    }

    @Test
    public void manualBackupUploadsTheFilesDirectoryAsAZip() throws Exception {
        setAccount("p");
        backUp(null);
        waitForToast("备份上传成功");
        try (ZipFile zip = new ZipFile(new File(served, "backup.zip"))) {
            assertNotNull(zip.getEntry("mini_programs.json"));
        }
    }

    @Test
    public void badNameOrWrongPasswordUploadsNothing() {
        setAccount("p");
        // "a b" contains a space, so the name rule rejects it before any request; the later upload
        // fails with 401, and the empty listing proves neither attempt wrote a file.
        backUp("a b");
        assertEquals("只能由英文、数字、短横线、下划线组成", ShadowToast.getTextOfLatestToast());
        setAccount("wrong");
        backUp("good-name_1");
        waitForToast("备份失败：HTTP 401");
        assertArrayEquals(new String[0], served.list());
    }

    @Test
    public void restoreListsTheBackupsAndPutsThePickedOneBack() throws Exception {
        // Restore before any account is set only shows a prompt toast.
        click(4);
        assertEquals("请先设置WebDav账号密码", ShadowToast.getTextOfLatestToast());
        setAccount("p");
        backUp(null);
        waitForToast("备份上传成功");
        File rules = new File(app.getFilesDir(), "mini_programs.json");
        // Deleting the file makes its recreation by the restore observable.
        rules.delete();
        click(4);
        // The picker's list of remote files arrives asynchronously.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"backup.zip"}, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(0);
        waitFor(rules::exists);
        assertEquals("[]", new String(Files.readAllBytes(rules.toPath())));
    }

    @Test
    public void prefixIsCheckedSavedShownAndUsedInTheBackupName() {
        click(2);
        // The space makes "my phone" invalid, so the saved prefix stays empty.
        input(0).setText("my phone");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", PreferenceMgr.getString(app, "webDavFilePrefix", ""));
        click(2);
        input(0).setText("phone-1");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("备份文件标识\nphone-1", rowText(2));
        click(3);
        // A saved prefix becomes the start of the name prefilled in the backup dialog.
        assertTrue(input(0).getText().toString().startsWith("phone-1"));
    }

    @Test
    public void intervalIsChosenFromTheListAndTheStartBacksUpWhenItHasPassed() throws Exception {
        click(1);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // The default 12-hour entry is item 3; picking item 2 saves 360, so 6 hours is stored as
        // 360 minutes.
        assertEquals(3, choices.getListView().getCheckedItemPosition());
        shadowOf(choices).clickOnItem(2);
        assertEquals(360, PreferenceMgr.getInt(app, "webDavBackTime", 0));
        assertEquals("备份文件间隔\n6小时", rowText(1));

        setAccount("p");
        // Startup with an account set and no earlier backup uploads backup.zip.
        app.onCreate();
        File backup = new File(served, "backup.zip");
        waitFor(backup::exists);
        backup.delete();
        // A second startup within the 6-hour interval uploads nothing; the 1.5 s sleep leaves time
        // for any upload to appear.
        app.onCreate();
        Thread.sleep(1500);
        assertFalse(backup.exists());
    }

    @Test
    public void usageShowsItsTextAndOpensTheTutorial() {
        click(5);
        AlertDialog usage = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(usage).getMessage().toString().startsWith("WebDav功能可以用来备份"));
        // Confirming the usage dialog opens the tutorial through a VIEW intent with an https URL.
        confirm(usage);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://"));
    }
}
