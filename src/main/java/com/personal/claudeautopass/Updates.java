/*
 * Finds the APK attached to the project's latest GitHub release, downloads it in the background
 * into app-specific external storage, and checks the saved file before use. latest() yields a
 * Release, and download() passes it to one worker thread, which streams it through fetch() into a
 * .part file and renames it when the download completes. Live progress is shared through the
 * volatile PROGRESS fields. Shared preferences keep the pending version and the finished file
 * name, version and digest across restarts, so apk() and verify() succeed only after a download
 * has recorded download_file.
 */
package com.personal.claudeautopass;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Updates {
    static final String REPO = "example-user/claude-auto-pass";
    static final String RELEASES = "https://github.com/" + REPO + "/releases";
    static final String APK_NAME = "claude-auto-pass.apk";
    /**
     * Written by the worker thread and read by pollers without locking; the fields are volatile
     * individually but are not updated together as a unit.
     */
    static final Progress PROGRESS = new Progress();
    /**
     * A single thread runs at most one task at a time, and download()'s running check keeps a
     * second task from being queued.
     */
    private static final ExecutorService DOWNLOADER = Executors.newSingleThreadExecutor();

    /**
     * sha256 is lowercase hex or empty when the release gave no usable digest, and a size of 0
     * means unknown, which skips the length check in download().
     */
    static final class Release {
        final String version;
        final String notes;
        final String url;
        final String sha256;
        final long size;
        Release(String version, String notes, String url, String sha256, long size) {
            this.version = version;
            this.notes = notes;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    static final class Progress {
        volatile boolean running;
        volatile long downloaded;
        volatile long total;
        volatile String error;
    }

    /**
     * Throws an IOException with a user-facing message for 404, rate limiting, other non-200
     * statuses, or a release lacking an asset named APK_NAME; otherwise returns the first such
     * asset.
     */
    static Release latest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.github.com/repos/" + REPO + "/releases/latest").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "ClaudeAutoPass-Android");
        try {
            int status = connection.getResponseCode();
            if (status == 404) throw new IOException("尚未发布正式版本");
            if (status == 403 || status == 429) throw new IOException("GitHub 请求次数受限，请稍后重试");
            if (status != 200) throw new IOException("GitHub 返回 HTTP " + status);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so a body of exactly 2,000,000 bytes is still
                    // accepted.
                    if (bytes.size() + read > 2_000_000) throw new IOException("版本信息过大");
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject object = new JSONObject(bytes.toString("UTF-8"));
            String tag = object.getString("tag_name");
            // Called only for validation: an unsupported tag such as "release-1" throws
            // IllegalArgumentException before any asset is read.
            versionParts(tag);
            JSONArray assets = object.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                if (!APK_NAME.equals(asset.optString("name"))) continue;
                String url = asset.getString("browser_download_url");
                URI uri = new URI(url);
                // Only an https link on github.com, without user info, whose path starts with
                // /REPO/releases/download/ is accepted; another host or repository throws.
                if (!"https".equals(uri.getScheme()) || !"github.com".equals(uri.getHost())
                        || uri.getUserInfo() != null
                        || !uri.getPath().startsWith("/" + REPO + "/releases/download/"))
                    throw new IOException("更新地址不属于项目仓库");
                String digest = asset.optString("digest", "");
                // A missing or malformed digest becomes empty, so verify() skips the hash check; a
                // valid one loses its prefix and is lowercased to match the lowercase hex verify()
                // computes.
                if (!digest.matches("sha256:[0-9a-fA-F]{64}")) digest = "";
                return new Release(tag, object.optString("body", "暂无更新说明 / No release notes."), url,
                        digest.replace("sha256:", "").toLowerCase(Locale.ROOT), asset.optLong("size", 0));
            }
            throw new IOException("此版本尚未提供 APK，请稍后重试");
        } finally {
            connection.disconnect();
        }
    }

    static int[] versionParts(String value) {
        return Versioning.parts(value);
    }

    static boolean newer(String candidate, String current) {
        return Versioning.newer(candidate, current);
    }

    /**
     * Returns false and does nothing if a download is running; synchronized plus setting running
     * before queueing keeps two callers from starting parallel downloads.
     */
    static synchronized boolean download(Context context, Release release) {
        if (PROGRESS.running) return false;
        Context app = context.getApplicationContext();
        PROGRESS.running = true;
        PROGRESS.downloaded = 0;
        PROGRESS.total = release.size;
        PROGRESS.error = null;
        // download_pending survives a killed process, which lets interrupted() report the
        // unfinished version after a restart.
        forgetSystemDownload(app);
        Control.prefs(app).edit().remove("download_file").remove("download_done")
                .putString("download_pending", release.version).apply();
        DOWNLOADER.execute(() -> {
            try {
                File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建下载目录");
                // Only leftover .part files are removed; finished .apk files stay.
                File[] stale = dir.listFiles();
                if (stale != null) for (File file : stale) {
                    if (file.getName().endsWith(".part")) file.delete();
                }
                // The timestamped name fits the update-<digits>.apk pattern apk() requires, and
                // the .part suffix keeps an unfinished file from ever matching it.
                String name = "update-" + System.currentTimeMillis() + ".apk";
                File part = new File(dir, name + ".part");
                fetch(release.url, part);
                if (release.size > 0 && part.length() != release.size) throw new IOException("下载不完整，请重试");
                if (!part.renameTo(new File(dir, name))) throw new IOException("无法保存更新文件");
                // Written only after the rename succeeds, so downloaded() stays false for a
                // partial file.
                Control.prefs(app).edit().putString("download_file", name)
                        .putString("download_version", release.version)
                        .putString("download_sha256", release.sha256)
                        .putBoolean("download_done", true)
                        .remove("download_pending").apply();
            } catch (Exception exception) {
                // Falls back to the class name so error is non-null after any failure, even for
                // exceptions without a message.
                PROGRESS.error = exception.getMessage() == null
                        ? exception.getClass().getSimpleName() : exception.getMessage();
                Control.prefs(app).edit().remove("download_pending").apply();
            } finally {
                PROGRESS.running = false;
            }
        });
        return true;
    }

    /**
     * Streams url into output, updating PROGRESS.downloaded per chunk; throws for a non-200 final
     * status, a non-HTTPS final URL, or more than 104,857,600 bytes announced or received.
     */
    private static void fetch(String url, File output) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "ClaudeAutoPass-Android");
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("下载返回 HTTP " + status);
            // Checked after the response because redirects are followed and the final URL may
            // differ from the requested one.
            if (!"https".equals(connection.getURL().getProtocol())) throw new IOException("下载地址不是 HTTPS");
            long length = connection.getContentLengthLong();
            // An unknown length (-1) keeps the release size as total.
            if (length > 0) PROGRESS.total = length;
            if (length > 100L * 1024 * 1024) throw new IOException("更新文件过大");
            try (InputStream input = connection.getInputStream(); FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[65536];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    stream.write(buffer, 0, read);
                    copied += read;
                    PROGRESS.downloaded = copied;
                    // Also checked while streaming because Content-Length may be absent; the write
                    // comes first, so one extra buffer can land in the file before failing.
                    if (copied > 100L * 1024 * 1024) throw new IOException("更新文件过大");
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * System-service runtime errors are ignored so the stored download_id is still forgotten.
     */
    static void forgetSystemDownload(Context context) {
        long id = Control.prefs(context).getLong("download_id", -1);
        if (id == -1) return;
        try { context.getSystemService(DownloadManager.class).remove(id); }
        catch (RuntimeException ignored) {}
        Control.prefs(context).edit().remove("download_id").apply();
    }

    /**
     * Returns null while this process is downloading; otherwise returns the pending version left
     * by a download that neither finished nor failed, such as one cut off when the process died.
     */
    static String interrupted(Context context) {
        if (PROGRESS.running) return null;
        return Control.prefs(context).getString("download_pending", null);
    }

    /**
     * True only when a finished download was recorded and apk() still resolves it to an existing
     * file.
     */
    static boolean downloaded(Context context) {
        if (!Control.prefs(context).getBoolean("download_done", false)) return false;
        try { return apk(context).isFile(); }
        catch (IOException ignored) { return false; }
    }

    /**
     * Throws unless the recorded name matches update-<digits>.apk and resolves to an existing file
     * in the updates directory.
     */
    static File apk(Context context) throws IOException {
        String name = Control.prefs(context).getString("download_file", "");
        if (!name.matches("update-[0-9]+\\.apk")) throw new IOException("无有效的更新文件");
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates").getCanonicalFile();
        File file = new File(dir, name).getCanonicalFile();
        // The resolved file must sit directly inside the updates directory.
        if (!dir.equals(file.getParentFile()) || !file.isFile()) throw new IOException("找不到更新 APK");
        return file;
    }

    /**
     * Throws unless the APK has this app's package name, a strictly higher version code, the same
     * set of content signers as the installed app, and, when a digest was recorded, a matching
     * SHA-256.
     */
    static void verify(Context context) throws Exception {
        File file = apk(context);
        PackageInfo update = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (update == null || !context.getPackageName().equals(update.packageName)
                || update.getLongVersionCode() <= current.getLongVersionCode())
            throw new IOException("APK 包名或版本校验失败");
        Signature[] updateSigners = update.signingInfo == null ? null
                : update.signingInfo.getApkContentsSigners();
        Signature[] currentSigners = current.signingInfo == null ? null
                : current.signingInfo.getApkContentsSigners();
        // Compared as sets, so signer order is irrelevant but any extra or missing signer fails.
        if (updateSigners == null || currentSigners == null
                || !new HashSet<>(Arrays.asList(updateSigners))
                        .equals(new HashSet<>(Arrays.asList(currentSigners))))
            throw new IOException("更新签名与当前版本不一致");

        String expected = Control.prefs(context).getString("download_sha256", "");
        if (!expected.isEmpty()) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder();
            // value & 0xff maps a signed byte to 0–255, so byte -1 formats as "ff".
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!expected.equals(actual.toString())) throw new IOException("更新文件 SHA-256 校验失败，请重新下载");
        }
    }
}
