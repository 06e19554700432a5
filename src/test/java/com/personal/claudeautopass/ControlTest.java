/*
 * Runs Control end to end against the GitHub stub, serving a temporary folder over HTTPS. One test
 * lays down a newer release and clicks through download and verify; the other serves no release
 * and expects the error text. Background threads post to the paused main looper, so each wait goes
 * through until.
 */
package com.personal.claudeautopass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import github.GitHub;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @Rule public final TemporaryFolder root = new TemporaryFolder();

    /** Runs the main looper, half a second at a time, until the screen shows what is awaited. */
    private static void until(BooleanSupplier shown) throws InterruptedException {
        // At most 1000 rounds, about 20 s of real sleep; until never fails by itself, and a
        // timeout surfaces in the assertion that follows.
        for (int i = 0; i < 1000 && !shown.getAsBoolean(); i++) {
            // The sleep lets worker threads advance; idleFor moves the looper clock so the 500 ms
            // progress polls and posted results run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void newerReleaseIsShownDownloadedAndVerified() throws Exception {
        GitHubReleaseTest.release(root.getRoot(), "v1.1.0", Updates.APK_NAME);
        try (GitHub github = GitHub.start(root.getRoot())) {
            Control control = Robolectric.buildActivity(Control.class).setup().get();
            // The content frame's first child is the LinearLayout from onCreate, with the text at
            // 0 and the button at 1, in the order they were added.
            ViewGroup layout = (ViewGroup) ((ViewGroup) control.findViewById(android.R.id.content)).getChildAt(0);
            TextView text = (TextView) layout.getChildAt(0);
            Button button = (Button) layout.getChildAt(1);
            until(() -> button.getText().equals("下载"));
            // The second line is the notes.md body written by GitHubReleaseTest.release.
            assertEquals("新版本 v1.1.0\n修复问题", text.getText().toString());
            button.performClick();
            until(() -> button.getText().equals("校验"));
            // Runs only after the download, because apk names the file recorded in the prefs;
            // version code 2 with signer "0a0b" is the case UpdatesTest shows passing.
            UpdatesTest.archive(control, Updates.apk(control), 2, "0a0b");
            button.performClick();
            until(() -> text.getText().toString().startsWith("校验通过"));
            assertEquals("校验通过：" + Updates.apk(control).getPath(), text.getText().toString());
        }
    }

    @Test
    public void missingReleaseShowsTheMessage() throws Exception {
        try (GitHub github = GitHub.start(root.getRoot())) {
            Control control = Robolectric.buildActivity(Control.class).setup().get();
            TextView text = (TextView) ((ViewGroup) ((ViewGroup) control.findViewById(android.R.id.content))
                    .getChildAt(0)).getChildAt(0);
            // With an empty root the stub has no release to report, and the IOException's message
            // reaches the screen through message.
            until(() -> text.getText().toString().equals("尚未发布正式版本"));
            assertEquals("尚未发布正式版本", text.getText().toString());
        }
    }
}
