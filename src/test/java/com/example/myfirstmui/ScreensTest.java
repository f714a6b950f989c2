/*
 * Robolectric tests that drive the screens as the launcher, the web page and the user do. Before
 * each test, storage is marked mounted, and two pages are registered in SDK's static list, each
 * logging evalJS calls as "url script" into pages. A VideoActivity is also opened with
 * callBackHtml "video.html". openPlayer gives ShadowMediaPlayer the file's media info before
 * opening PlayActivity on it, and player reaches the activity's private MediaPlayer. The tests
 * cover record and stop, cancel, back, a successful upload, and a refused or failed upload.
 */
package com.example.myfirstmui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import uploadserver.UploadServer;

/** The screens as the launcher, the web page and the user reach them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A thread-safe list, since it is written by page callbacks while the test thread polls it.
     */
    private final List<String> pages = new CopyOnWriteArrayList<String>();
    private VideoActivity video;

    @Before
    public void openPagesAndRecorder() {
        // Mounted storage makes DiskcacheEngine use the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page("file:///www/list.html");
        // Two pages are open, so the tests can check that only the page whose URL contains
        // callBackHtml receives the script.
        page("file:///www/video.html?id=1");
        video = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("callBackHtml", "video.html")).setup().get();
    }

    @After
    public void closePages() {
        // The page list is static, so it is emptied after each test.
        SDK.obtainAllIWebview().clear();
    }

    private void page(final String url) {
        SDK.obtainAllIWebview().add(new IWebview() {
            public String getOriginalUrl() {
                return url;
            }

            public void evalJS(String js) {
                pages.add(url + " " + js);
            }
        });
    }

    private PlayActivity openPlayer(File file, int preparationDelay) {
        // Registers a 1000 ms duration and the given preparation delay for the file, so the shadow
        // player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
        Intent intent = new Intent().putExtra("videoUrl", file.getAbsolutePath()).putExtra("callBackHtml", "video.html");
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // Runs the posted main-thread work; with a delay of 0, preparation completes here and
        // playback starts, while with 500 the player is still preparing.
        shadowOf(Looper.getMainLooper()).idle();
        return play;
    }

    private static ShadowMediaPlayer player(PlayActivity play) {
        // Reads the activity's private field "player" and returns its shadow.
        return Shadow.extract(ReflectionHelpers.<MediaPlayer>getField(play, "player"));
    }

    @Test
    public void launcherOpensMarketUnderActionBar() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.myfirstmui");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The manifest's launch intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("myfirstmui", main.getSupportActionBar().getTitle());
        assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void recordThenStopOpensPlayerOnNewFile() {
        assertSame(video, VideoActivity.videoActivity);
        SurfaceView preview = video.findViewById(R.id.video_surface_view);
        // Robolectric's fake surface holder never creates a surface itself, so surfaceCreated is
        // fired on each registered callback by hand.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        ShadowCamera camera = Shadow.extract(ReflectionHelpers.getField(video, "camera"));
        assertSame(preview.getHolder(), camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
        TextView record = video.findViewById(R.id.record_btn);
        // The first click starts recording and switches the label to the stop text.
        record.performClick();
        assertEquals("停止", record.getText().toString());
        // The second click stops the recording and starts PlayActivity.
        record.performClick();
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("video.html", next.getStringExtra("callBackHtml"));
        File file = new File(next.getStringExtra("videoUrl"));
        // The recording is placed in DiskcacheEngine's file directory with an .mp4 suffix.
        assertEquals(new File(DiskcacheEngine.getFilePath()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
    }

    @Test
    public void playerClosesRecorderAndPlaysPortraitWithoutTitle() throws Exception {
        PlayActivity play = openPlayer(tmp.newFile("a.mp4"), 0);
        // Opening the player finishes the recorder screen.
        assertTrue(video.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(play).getState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
        assertTrue(play.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    }

    @Test
    public void cancelWhilePreparingDeletesFileAndRecordsAgain() throws Exception {
        File file = tmp.newFile("a.mp4");
        PlayActivity play = openPlayer(file, 500);
        // With ASSERT, any player call that is invalid in the current state fails the test, so
        // cancel may only do what is allowed while PREPARING.
        player(play).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        assertEquals(ShadowMediaPlayer.State.PREPARING, player(play).getState());
        // Cancel resets the player, deletes the file and reopens the recorder with the same
        // callBackHtml.
        play.findViewById(R.id.cancel_btn).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, player(play).getState());
        assertFalse(file.exists());
        Intent next = shadowOf(play).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("video.html", next.getStringExtra("callBackHtml"));
    }

    @Test
    public void backClosesPlayerAndRecorder() throws Exception {
        PlayActivity play = openPlayer(tmp.newFile("a.mp4"), 0);
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertTrue(video.isFinishing());
    }

    @Test
    public void saveUploadsAndTellsThePage() throws Exception {
        // urlPath is static, so it is saved here and restored in finally.
        String urlPath = PlayActivity.urlPath;
        UploadServer server = new UploadServer(0, tmp.newFolder("server"));
        try {
            PlayActivity.urlPath = "http://127.0.0.1:" + server.getPort() + "/upload";
            // The apostrophe and angle brackets in the name test escaping both in the URL and in
            // the JavaScript string.
            File file = new File(tmp.getRoot(), "it's<1>.mp4");
            Files.write(file.toPath(), new byte[] {0, 1, 2});
            PlayActivity play = openPlayer(file, 0);
            // Save shows the loading dialog and uploads in the background.
            play.findViewById(R.id.save_btn).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("上传中...", ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());
            // Waits up to 10 seconds (100 steps of 100 ms) for the page to receive its script.
            for (int i = 0; i < 100 && pages.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Runs the main-thread work left after the answer, such as closing the dialog and
            // finishing the screens.
            shadowOf(Looper.getMainLooper()).idle();
            File stored = new File(tmp.getRoot(), "server").listFiles()[0];
            assertEquals("[0, 1, 2]", Arrays.toString(Files.readAllBytes(stored.toPath())));
            String name = stored.getName().replace("'", "\\'");
            assertEquals("[file:///www/video.html?id=1 javascript:playVideo('http://127.0.0.1:" + server.getPort() + "/"
                    + name.replace("<", "%3C").replace(">", "%3E") + "','" + stored.getParent() + "/"
                    + name.replace("<", "\\u003C").replace(">", "\\u003E") + "','')]", pages.toString());
            // After a successful upload, the local recording is deleted.
            assertFalse(file.exists());
            assertFalse(dialog.isShowing());
            assertTrue(play.isFinishing());
            assertTrue(video.isFinishing());
        } finally {
            PlayActivity.urlPath = urlPath;
            server.stop();
        }
    }

    @Test
    public void refusedOrFailedUploadClosesDialogAndLeavesScreenAsItIs() throws Exception {
        File file = tmp.newFile("a.mp4");
        PlayActivity play = openPlayer(file, 0);
        // A success event whose JSON has optSts 0 counts as refused; the checks at the end show it
        // changed nothing.
        play.action(HttpRequestListener.EVENT_GET_DATA_SUCCESS, "{\"optSts\":0}", 11);
        String urlPath = PlayActivity.urlPath;
        UploadServer server = new UploadServer(0, tmp.newFolder("server"));
        PlayActivity.urlPath = "http://127.0.0.1:" + server.getPort() + "/upload";
        // Stopping the server right away makes the upload's connection fail.
        server.stop();
        try {
            play.findViewById(R.id.save_btn).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The looper is idled on every step because the dialog is closed on the main thread.
            for (int i = 0; i < 100 && dialog.isShowing(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(dialog.isShowing());
        } finally {
            PlayActivity.urlPath = urlPath;
        }
        // After a failure, the file, the pages and the player are all left as they were.
        assertTrue(file.exists());
        assertTrue(pages.isEmpty());
        assertFalse(play.isFinishing());
    }
}
