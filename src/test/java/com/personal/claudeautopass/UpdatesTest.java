/*
 * Tests Updates' version ordering, its prefs-backed download state and verify. archive fakes what
 * Robolectric's package manager reports for the downloaded file and for the installed app.
 * finished fakes a completed download by writing the file and its prefs keys.
 */
package com.personal.claudeautopass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Gives Robolectric's package manager the archive's package info and the app's own signer. */
    static void archive(Context context, File apk, long versionCode, String signer) {
        ShadowPackageManager manager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = context.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signing(signer);
        // Registered by absolute path, so Updates has to look the archive up by that exact path.
        manager.setPackageArchiveInfo(apk.getAbsolutePath(), info);
        // The installed app's signer is always "0a0b"; passing any other signer for the archive
        // creates a mismatch.
        manager.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing("0a0b");
    }

    private static SigningInfo signing(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer)});
        return info;
    }

    @Test
    public void versionsComparePartByPart() {
        // Parts compare as numbers, so 10 beats 9 although "1.10.0" sorts below "1.9.9" as text.
        assertTrue(Updates.newer("1.10.0", "1.9.9"));
        // A suffixed release ranks above the same plain version, and not the other way round.
        assertTrue(Updates.newer("1.2.3-t1", "1.2.3"));
        assertFalse(Updates.newer("1.2.3", "1.2.3-t1"));
        // A leading "v" does not make a version newer than the same version without it.
        assertFalse(Updates.newer("v1.2.3", "1.2.3"));
        assertThrows(IllegalArgumentException.class, () -> Updates.versionParts("1.2"));
    }

    @Test
    public void downloadStateReadsThePrefs() {
        // Although download_done is stored as true, the state below counts as not downloaded and
        // apk() fails with its own message.
        Control.prefs(context).edit().putString("download_pending", "1.1.0").putLong("download_id", 7)
                .putString("download_file", "../update-1.apk").putBoolean("download_done", true).apply();
        assertEquals("1.1.0", Updates.interrupted(context));
        // forgetSystemDownload drops download_id; the check below confirms it.
        Updates.forgetSystemDownload(context);
        assertFalse(Control.prefs(context).contains("download_id"));
        assertFalse(Updates.downloaded(context));
        assertEquals("无有效的更新文件", assertThrows(IOException.class, () -> Updates.apk(context)).getMessage());
    }

    private File finished(String sha256) throws Exception {
        // The same directory and naming pattern that download uses, so apk() and verify find the
        // file where a real download would leave it.
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
        dir.mkdirs();
        File apk = new File(dir, "update-1.apk");
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        Control.prefs(context).edit().putString("download_file", apk.getName())
                .putString("download_sha256", sha256).putBoolean("download_done", true).apply();
        return apk;
    }

    private String verifyFails() {
        return assertThrows(IOException.class, () -> Updates.verify(context)).getMessage();
    }

    @Test
    public void verifyChecksVersionSignersAndHash() throws Exception {
        // The expected hash comes from the bytes finished writes, so the first verify passes.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("apk".getBytes(StandardCharsets.UTF_8)));
        File apk = finished(sha256);
        archive(context, apk, 2, "0a0b");
        Updates.verify(context);
        // Version code 1 fails while 2 passes with the same signer.
        archive(context, apk, 1, "0a0b");
        assertEquals("APK 包名或版本校验失败", verifyFails());
        // Only the signer changes from the passing case.
        archive(context, apk, 2, "0c0d");
        assertEquals("更新签名与当前版本不一致", verifyFails());
        archive(context, apk, 2, "0a0b");
        // This rewrites the file and prefs with a hash of 64 zeros while a valid archive is
        // registered, so only the hash check can fail.
        finished("0".repeat(64));
        assertEquals("更新文件 SHA-256 校验失败，请重新下载", verifyFails());
    }
}
