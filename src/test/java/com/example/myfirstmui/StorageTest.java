/*
 * Robolectric tests of DiskcacheEngine and of PlayActivity.fileToBase64. Before each test,
 * external storage is marked mounted and start is called. On usable storage, the app directories
 * are created under the external storage directory. When that directory cannot be used, start
 * falls back to Environment's download cache directory. Log text is appended to a file named after
 * the current day, and a file's bytes are turned into Base64, or null when the file is missing.
 */
package com.example.myfirstmui;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The storage directories, the daily log and Base64 of a file. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DiskcacheEngine.start();
    }

    @Test
    public void startMakesTheDirectoriesOnMountedStorage() {
        String app = Environment.getExternalStorageDirectory() + "/bangbangda/iwork";
        assertEquals(app, DiskcacheEngine.getAppDir());
        String[] dirs = {DiskcacheEngine.getVoicePath(), DiskcacheEngine.getImagePath(), DiskcacheEngine.getFilePath(),
                DiskcacheEngine.getIconPath(), DiskcacheEngine.getDownLoadPath(), DiskcacheEngine.getNewsPicCacheDir(),
                DiskcacheEngine.getLogDir()};
        // The suffixes follow the getter order; only Icon and DOWNLOAD end with '/'.
        String[] names = {"/Voice", "/Image", "/File", "/Icon/", "/DOWNLOAD/", "/news", "/log"};
        for (int i = 0; i < dirs.length; i++) {
            assertEquals(app + names[i], dirs[i]);
            assertTrue(dirs[i], new File(dirs[i]).isDirectory());
        }
    }

    @Test
    public void startOnMountedButUnwritableStorageUsesTheCache() throws Exception {
        File cache = tmp.newFolder("cache");
        // Points the download cache at a temporary folder and clears appDir, so that start does
        // not reuse the directory chosen in @Before.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_DOWNLOAD_CACHE", cache);
        ReflectionHelpers.setStaticField(DiskcacheEngine.class, "appDir", null);
        // A storage directory that does not exist cannot be written, which forces the fallback.
        ShadowEnvironment.setExternalStorageDirectory(new File(tmp.getRoot(), "missing").toPath());
        DiskcacheEngine.start();
        assertEquals(cache.getAbsolutePath(), DiskcacheEngine.getAppDir());
        assertTrue(new File(cache, "log").isDirectory());
    }

    @Test
    public void recordLogAppendsUtf8ToTodaysFileAndIgnoresEmptyText() throws Exception {
        DiskcacheEngine.recordLog("上传中\n");
        // Empty text adds nothing, so the file holds just the two other texts in order.
        DiskcacheEngine.recordLog("");
        DiskcacheEngine.recordLog("done");
        // The log file is named log_yyyy-MM-dd.txt after the current day, for example
        // log_<today>.txt.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("上传中\ndone", new String(Files.readAllBytes(new File(DiskcacheEngine.getLogDir(), "log_" + day + ".txt").toPath()), "UTF-8"));
    }

    @Test
    public void fileToBase64EncodesTheBytesOrGivesNull() throws Exception {
        File file = tmp.newFile("a.mp4");
        Files.write(file.toPath(), "hi!".getBytes("UTF-8"));
        // The three bytes of "hi!" encode to four Base64 characters with no padding, followed by a
        // line break.
        assertEquals("aGkh\n", PlayActivity.fileToBase64(file));
        // A missing file gives null instead of an exception.
        assertNull(PlayActivity.fileToBase64(new File(tmp.getRoot(), "missing.mp4")));
    }
}
