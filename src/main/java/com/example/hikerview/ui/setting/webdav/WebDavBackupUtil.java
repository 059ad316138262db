/*
 * Keeps a WebDav account in the app's preferences and moves the app's files directory to and from
 * the server as one zip. saveNow zips the whole files tree in memory through zipFolder and PUTs it
 * to the account's folder, recording the time under webDavLastBackup only when the upload
 * succeeds. autoBackup compares that time with webDavBackTime to decide whether to call saveNow.
 * listBackups asks the folder with PROPFIND and pulls the .zip names out of its href elements, and
 * restore downloads one backup by name and unpacks it over the files directory. Every request is
 * built by request and runs on one shared client with a blocking execute, so each call holds the
 * calling thread until the server answers.
 */
package com.example.hikerview.ui.setting.webdav;

import android.content.Context;

import com.example.hikerview.utils.PreferenceMgr;
import com.example.hikerview.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Backs the app's files directory up to the user's WebDav folder as a zip, and puts it back.
 */
public class WebDavBackupUtil {
    /**
     * Public keys of the account fields; hasAccount and request read them back from the
     * preferences.
     */
    public static final String KEY_URL = "webDavUrl";
    public static final String KEY_ACCOUNT = "webDavAccount";
    public static final String KEY_PASSWORD = "webDavPassword";
    /**
     * Epoch milliseconds of the last successful saveNow. A missing value reads as 0, so a usual
     * interval has long passed on a first autoBackup: 720 minutes is 43,200,000 ms, far below the
     * current epoch time.
     */
    private static final String KEY_LAST_BACKUP = "webDavLastBackup";
    /**
     * Matches href elements with or without a namespace prefix, such as
     * <D:href>/dav/a.zip</D:href> or <href>/dav/a.zip</href>, and captures the text between the
     * tags; the closing prefix is not tied to the opening one.
     */
    private static final Pattern HREF = Pattern.compile("<(?:\\w+:)?href>([^<]*)</(?:\\w+:)?href>");
    /**
     * One client serves every call here: 10 s to connect and 30 s allowed between reads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Needs only a URL and an account name; the password may be empty.
     */
    public static boolean hasAccount(Context context) {
        return StringUtil.isNotEmpty(PreferenceMgr.getString(context, KEY_URL, ""))
                && StringUtil.isNotEmpty(PreferenceMgr.getString(context, KEY_ACCOUNT, ""));
    }

    /**
     * Returns the name without an extension, because saveNow adds .zip. A prefix "a" gives
     * "a-backup", and a missing or empty prefix gives "backup".
     */
    public static String genBackupFileName(Context context) {
        String prefix = PreferenceMgr.getString(context, "webDavFilePrefix", "");
        return StringUtil.isEmpty(prefix) ? "backup" : prefix + "-backup";
    }

    /**
     * Zips the files directory and PUTs it to the server as name.zip: "" on success, else the reason.
     */
    public static String saveNow(Context context, String name) {
        if (!hasAccount(context)) {
            return "请先设置WebDav账号密码";
        }
        try {
            // The archive is built entirely in memory before the upload. The zip stream has to be
            // closed, which writes its central directory, before toByteArray is called; that is
            // why the upload comes after the inner try.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                File root = context.getFilesDir();
                // Root is passed twice: the first stays fixed so entry names are made relative to
                // it, and the second is the folder being walked.
                zipFolder(zip, root, root);
            }
            Request request = request(context, name + ".zip")
                    .put(RequestBody.create(bytes.toByteArray(), MediaType.get("application/zip")))
                    .build();
            // Only the status is read; try-with-resources closes the response either way.
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return "HTTP " + response.code() + " " + response.message();
                }
            }
            // Reached only after a 2xx status, so a failed upload keeps the old time and the next
            // autoBackup tries again.
            PreferenceMgr.put(context, KEY_LAST_BACKUP, System.currentTimeMillis());
            return "";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * At the app's start: backs up when an account is set and the chosen interval (webDavBackTime,
     * minutes; 0 every start, -1 never) has passed since the last backup.
     */
    public static void autoBackup(Context context) {
        // The default is 720 minutes, or 12 hours. Any negative value turns backups off, not only
        // -1.
        int minutes = PreferenceMgr.getInt(context, "webDavBackTime", 12 * 60);
        if (!hasAccount(context) || minutes < 0) {
            return;
        }
        long last = PreferenceMgr.getLong(context, KEY_LAST_BACKUP, 0);
        // With 720 minutes, a backup 11 hours old is skipped and one 12 hours old is redone. With
        // 0 minutes the check passes whenever the clock has not gone back.
        if (System.currentTimeMillis() - last >= TimeUnit.MINUTES.toMillis(minutes)) {
            // The returned message is not used here.
            saveNow(context, genBackupFileName(context));
        }
    }

    /** The names of the .zip backups in the server's folder. */
    public static List<String> listBackups(Context context) throws IOException {
        // The body asks only for getlastmodified; the names come from the href that each entry of
        // the reply carries.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop><getlastmodified/></prop></propfind>";
        // Depth 1 covers the folder and its direct children only. An empty name makes the request
        // target the folder URL itself.
        Request request = request(context, "")
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(body, MediaType.get("application/xml")))
                .build();
        List<String> names = new ArrayList<>();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            // The raw XML is scanned with the regex rather than parsed. The folder's own href ends
            // in / and so drops out at the .zip filter.
            Matcher matcher = HREF.matcher(response.body().string());
            while (matcher.find()) {
                // Hrefs are percent-encoded: /dav/my%20b.zip decodes to /dav/my b.zip, and only
                // the part after the last slash, my b.zip, is kept.
                String href = URLDecoder.decode(matcher.group(1), "UTF-8");
                if (href.endsWith(".zip")) {
                    names.add(href.substring(href.lastIndexOf('/') + 1));
                }
            }
        }
        return names;
    }

    /** Downloads the named backup and puts its files back: "" on success, else the reason. */
    public static String restore(Context context, String name) {
        // Builds the URL the same way saveNow does; name is the full file name including .zip, as
        // listBackups returns it.
        try (Response response = CLIENT.newCall(request(context, name).get().build()).execute()) {
            if (!response.isSuccessful()) {
                return "HTTP " + response.code() + " " + response.message();
            }
            File root = context.getFilesDir();
            // Unzips straight from the response stream without holding the archive. Existing files
            // are overwritten, and files that are missing from the archive stay as they are.
            try (ZipInputStream zip = new ZipInputStream(response.body().byteStream())) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(root, entry.getName());
                    // Creates the folders each entry needs, since zipFolder writes file entries
                    // and no folder entries.
                    file.getParentFile().mkdirs();
                    // Files.copy reads the zip stream only to the end of the current entry, and
                    // then getNextEntry moves on to the next one.
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return "";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Adds a trailing slash only when the URL lacks one, so a URL ending in /dav leads to
     * /dav/a.zip. Basic auth is encoded as UTF-8, so non-ASCII names and passwords still go
     * through.
     */
    private static Request.Builder request(Context context, String name) {
        String url = PreferenceMgr.getString(context, KEY_URL, "");
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return new Request.Builder()
                .url(url + name)
                .header("Authorization", Credentials.basic(PreferenceMgr.getString(context, KEY_ACCOUNT, ""),
                        PreferenceMgr.getString(context, KEY_PASSWORD, ""), StandardCharsets.UTF_8));
    }

    /**
     * Walks folders depth-first and skips any folder whose listFiles returns null. Entry names are
     * paths relative to root with / separators, so <root>/dir/a.txt becomes dir/a.txt. Empty
     * folders add no entries, so restore does not recreate them.
     */
    private static void zipFolder(ZipOutputStream zip, File root, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                zipFolder(zip, root, file);
            } else {
                zip.putNextEntry(new ZipEntry(root.toURI().relativize(file.toURI()).getPath()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
