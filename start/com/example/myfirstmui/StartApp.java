package com.example.myfirstmui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric, its host here (README.md gives the command). It does what
 * Android's launcher and the web page do: opens MainActivity, then VideoActivity with a
 * callBackHtml; and, as the HTML5 runtime would, it has one page open at that URL. The taps in
 * -Dtaps (view ids, comma separated) are the user's. Each screen is printed, and what the page
 * receives. Uploads go to -DurlPath, by default http://127.0.0.1:8080/upload.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlayActivity.urlPath = System.getProperty("urlPath", "http://127.0.0.1:8080/upload");
        final String callBackHtml = "video.html";
        SDK.obtainAllIWebview().add(new IWebview() {
            public String getOriginalUrl() {
                return "file:///www/" + callBackHtml;
            }

            public void evalJS(String js) {
                System.out.println("The page " + getOriginalUrl() + " receives: " + js);
            }
        });
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.myfirstmui");
        show(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        Activity screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("callBackHtml", callBackHtml)).setup().get();
        show(screen);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("Tap " + tap);
            screen.findViewById(screen.getResources().getIdentifier(tap, "id", screen.getPackageName())).performClick();
            // A loading dialog shows while an upload runs: wait for it to close, 30 seconds at most.
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 300 && dialog != null && dialog.isShowing(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // It closes as the answer comes in; the page is told and the screens close just after.
            Thread.sleep(dialog != null ? 500 : 0);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            show(screen);
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
        show(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView(), "  dialog: ");
        }
    }

    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView || view.getClass().getName().startsWith("android.view.Surface")) {
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
