/*
 * The copy keeps the source folder's own name as the top folder in storage, so a media.dir ending
 * in /videos appears as videos at the storage root. The list is read once it has a row or after
 * three seconds, so an empty folder prints only the title.
 */
package com.example.hikerview;

import static com.example.hikerview.TestUtil.row;
import static com.example.hikerview.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.ui.setting.file.MediaFileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the program under Robolectric (the Android host here): copies the folder named by
 * -Dmedia.dir into the device's external storage, launches MediaFileListActivity with the media
 * permissions granted, and prints the screen's title and its rows. Not a test: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // "." is the working directory. normalize drops the trailing ".", so getFileName gives the
        // folder's real name rather than ".".
        Path source = new File(System.getProperty("media.dir", ".")).getAbsoluteFile().toPath().normalize();
        Path target = Environment.getExternalStorageDirectory().toPath().resolve(source.getFileName().toString());
        // Files.walk yields each folder before its contents, and copying a folder makes an empty
        // one. The first path is source itself, which creates target. A target that already exists
        // makes the copy throw.
        try (Stream<Path> files = Files.walk(source)) {
            // The cast turns the stream into an Iterable so the loop body can throw IOException,
            // which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        MediaFileListActivity activity = Robolectric.buildActivity(MediaFileListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        long end = System.currentTimeMillis() + 3000;
        // Stops at the first row or after 3 s, well inside waitFor's own 20 s limit.
        waitFor(() -> list.getAdapter().getItemCount() > 0 || System.currentTimeMillis() > end);
        System.out.println(((TextView) activity.findViewById(R.id.curPath)).getText());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // row lays the list out at 1080×4000 first; text1 holds the name and text2 the size
            // text.
            TextView title = row(list, i).findViewById(android.R.id.text1);
            TextView size = row(list, i).findViewById(android.R.id.text2);
            System.out.println("  " + title.getText() + "  " + size.getText());
        }
    }
}
