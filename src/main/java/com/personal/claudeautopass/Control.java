/*
 * Builds the update screen in code and drives it through check, download and verify. A worker
 * thread fetches the latest release and installed versionName, and show offers a download button
 * only for a newer release. progress then polls the shared Updates.PROGRESS until it stops, after
 * which the same button is rewired to verify.
 */
package com.personal.claudeautopass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher screen: checks the latest release, downloads it with progress and verifies it.
 * Also owns the app's one private preferences file, which holds the download_* keys.
 */
public final class Control extends Activity {
    /**
     * Bound to the main looper, so the delayed progress polls run on the UI thread and may touch
     * the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView text;
    private Button button;

    /**
     * Every caller asks for the same name and mode, so Control, Updates and the tests share one
     * store of download_* keys.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("claudeautopass", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(this);
        button = new Button(this);
        button.setVisibility(View.GONE);
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
        // Holds the version of a download left unfinished, or null when there is none.
        String pending = Updates.interrupted(this);
        text.setText((pending == null ? "" : pending + " 的下载已中断\n") + "正在检查更新…");
        // The network and package lookups run off the UI thread; each result, success or failure,
        // comes back through runOnUiThread, because only that thread may change the views.
        new Thread(() -> {
            try {
                Updates.Release release = Updates.latest();
                String installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                runOnUiThread(() -> show(release, installed));
            } catch (Exception exception) {
                runOnUiThread(() -> text.setText(message(exception)));
            }
        }).start();
    }

    private void show(Updates.Release release, String installed) {
        // A release equal to or older than the installed version shows only the up-to-date line
        // and no button.
        if (!Updates.newer(release.version, installed)) {
            text.setText("当前版本 " + installed + " 已是最新");
            return;
        }
        text.setText("新版本 " + release.version + "\n" + release.notes);
        button.setText("下载");
        button.setOnClickListener(view -> {
            // download returns false while an earlier one is still running, so a second click
            // starts no second transfer.
            if (Updates.download(this, release)) progress();
            else text.setText("已有下载正在进行");
        });
        button.setVisibility(View.VISIBLE);
    }

    private void progress() {
        Updates.Progress progress = Updates.PROGRESS;
        // Each poll reschedules itself after 500 ms while the download runs; an error or a
        // finished file ends the chain.
        if (progress.running) {
            text.setText("正在下载 " + progress.downloaded + " / " + progress.total);
            handler.postDelayed(this::progress, 500);
        } else if (progress.error != null) {
            text.setText(progress.error);
        } else if (Updates.downloaded(this)) {
            text.setText("下载完成");
            button.setText("校验");
            // Replacing the listener makes the next click verify instead of downloading again.
            button.setOnClickListener(view -> verify());
        }
    }

    private void verify() {
        text.setText("正在校验…");
        new Thread(() -> {
            String result;
            try {
                Updates.verify(this);
                result = "校验通过：" + Updates.apk(this).getPath();
            } catch (Exception exception) {
                result = message(exception);
            }
            // result is assigned in two branches, so the lambda needs this effectively final copy.
            String shown = result;
            runOnUiThread(() -> text.setText(shown));
        }).start();
    }

    private static String message(Exception exception) {
        // A message-less exception shows its class name instead, e.g. a bare NullPointerException
        // shows as "NullPointerException".
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }
}
