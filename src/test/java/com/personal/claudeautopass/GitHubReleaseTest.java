/*
 * Tests Updates.latest and Updates.download over HTTPS against the GitHub stub. @Before starts a
 * fresh stub on each test's temporary folder, and @After closes it. release() lays down the
 * release folders and is shared with ControlTest.
 */
package com.personal.claudeautopass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import github.GitHub;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GitHubReleaseTest {
    /**
     * Every asset holds these three bytes, so a release's size is 3 and its digest is the SHA-256
     * of them.
     */
    static final byte[] APK = "apk".getBytes(StandardCharsets.UTF_8);
    @Rule public final TemporaryFolder root = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private GitHub github;

    /** Lays down a release folder for the stand-in, with notes and the given assets. */
    static File release(File root, String tag, String... assets) throws IOException {
        // The stub looks releases up under root/owner/repo/tag, so REPO must have that two-segment
        // form for the lookup to match.
        File dir = new File(root, Updates.REPO + "/" + tag);
        dir.mkdirs();
        Files.write(new File(dir, "notes.md").toPath(), "修复问题".getBytes(StandardCharsets.UTF_8));
        for (String asset : assets) Files.write(new File(dir, asset).toPath(), APK);
        return dir;
    }

    @Before
    public void start() throws Exception {
        // Each start also points the JVM's HTTPS proxy properties at this test's new port.
        github = GitHub.start(root.getRoot());
    }

    @After
    public void stop() throws Exception {
        github.close();
    }

    @Test
    public void latestReturnsTheApkAsset() throws Exception {
        // other.zip is listed alongside the APK, so latest must pick the asset by APK_NAME rather
        // than take the first one.
        release(root.getRoot(), "v1.1.0", "other.zip", Updates.APK_NAME);
        Updates.Release release = Updates.latest();
        assertEquals("v1.1.0", release.version);
        assertEquals("修复问题", release.notes);
        // The stub builds browser_download_url as github.com/REPO/releases/download/tag/name,
        // which this expects RELEASES + "/download/" to reproduce.
        assertEquals(Updates.RELEASES + "/download/v1.1.0/" + Updates.APK_NAME, release.url);
        assertEquals("dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04", release.sha256);
        assertEquals(3, release.size);
    }

    @Test
    public void latestFailsWithTheCodesMessages() throws Exception {
        // The three cases run in order on one root: no release at all, then a release without the
        // APK, then a tag with only two parts.
        assertEquals("尚未发布正式版本", assertThrows(IOException.class, Updates::latest).getMessage());
        File dir = release(root.getRoot(), "v1.1.0", "other.zip");
        assertEquals("此版本尚未提供 APK，请稍后重试", assertThrows(IOException.class, Updates::latest).getMessage());
        assertTrue(dir.renameTo(new File(dir.getParentFile(), "1.1")));
        // Renaming the tag to "1.1" leaves too few version parts; latest lets that
        // IllegalArgumentException through rather than turning it into an IOException.
        assertThrows(IllegalArgumentException.class, Updates::latest);
    }

    private static void finish() throws InterruptedException {
        while (Updates.PROGRESS.running) Thread.sleep(10);
    }

    @Test
    public void downloadWritesTheApk() throws Exception {
        release(root.getRoot(), "v1.1.0", Updates.APK_NAME);
        Updates.Release release = Updates.latest();
        assertTrue(Updates.download(context, release));
        // Made while the first transfer is still marked running, this second call is refused.
        assertFalse(Updates.download(context, release));
        finish();
        assertNull(Updates.PROGRESS.error);
        assertTrue(Updates.downloaded(context));
        File apk = Updates.apk(context);
        // Downloads go to update-<number>.apk under external Downloads/updates; comparing
        // canonical paths keeps the check independent of how the directory was spelled.
        assertTrue(apk.getName().matches("update-[0-9]+\\.apk"));
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates").getCanonicalFile(),
                apk.getParentFile());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The tag is recorded as served, with its leading "v".
        assertEquals("v1.1.0", Control.prefs(context).getString("download_version", null));
    }

    @Test
    public void downloadOfTheWrongSizeFails() throws Exception {
        release(root.getRoot(), "v1.1.0", Updates.APK_NAME);
        Updates.Release release = Updates.latest();
        // Declaring one byte more than the stub sends makes the received length disagree with the
        // release.
        assertTrue(Updates.download(context, new Updates.Release(release.version, release.notes, release.url,
                release.sha256, release.size + 1)));
        finish();
        assertEquals("下载不完整，请重试", Updates.PROGRESS.error);
        // After the failure no pending version remains and the file does not count as downloaded.
        assertNull(Updates.interrupted(context));
        assertFalse(Updates.downloaded(context));
    }
}
