/*
 * Checks for a newer release in the background, caches its APK in the app cache, compares it with
 * the installed package and the release metadata, and installs it through a PackageInstaller
 * session. check runs once at a time under the running flag. It downloads only when the cached
 * file fails `trusted`, and it shows a dialog whose button calls install. install repeats
 * `trusted` before copying the file into a session, then commits with a broadcast back to this
 * receiver. onReceive then launches the system confirmation, deletes the cached APK on success, or
 * reports failure.
 */
package com.personal.englishcoach;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Update check, download, verification and installation. */
public final class Updates extends BroadcastReceiver {
    /**
     * Action of the commit callback; onReceive ignores any other intent.
     */
    static final String ACTION = "com.personal.englishcoach.UPDATE";
    /**
     * Set while a check thread runs, so that a second check returns without starting another.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    /**
     * A single fixed file that each download overwrites; it is deleted after a successful install
     * or a failed comparison.
     */
    private static File apk(Context context) { return new File(context.getCacheDir(), "coach-update.apk"); }
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("updates", Context.MODE_PRIVATE); }

    private static void toast(Context context, String text) { Toast.makeText(context, text, Toast.LENGTH_LONG).show(); }

    /**
     * Every condition must hold: the same package, an archive version equal to release.code and
     * above the installed one, a matching version name, exactly one installed signer equal to the
     * archive's signers, and a size equal to release.bytes before release.valid reads the whole
     * file. An archive that cannot be parsed gives false.
     */
    static boolean trusted(Context context, File file, Release release) throws Exception {
        PackageManager packages = context.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        return archive != null && installed.packageName.equals(archive.packageName)
                && archive.getLongVersionCode() == release.code
                && archive.getLongVersionCode() > installed.getLongVersionCode()
                && release.version.equals(archive.versionName)
                && archive.signingInfo != null && installed.signingInfo != null
                && installed.signingInfo.getApkContentsSigners().length == 1
                && Arrays.equals(installed.signingInfo.getApkContentsSigners(), archive.signingInfo.getApkContentsSigners())
                && file.length() == release.bytes && release.valid(Files.readAllBytes(file.toPath()));
    }

    static void check(CoachActivity activity, boolean manual) {
        SharedPreferences prefs = prefs(activity);
        long now = System.currentTimeMillis();
        // Automatic checks run only when the auto preference is on and at least 4 hours
        // (14,400,000 ms) have passed since `last`; the absolute difference also lets a clock set
        // back by more than 4 hours trigger a check.
        if (!manual && (!prefs.getBoolean("auto", true) || Math.abs(now - prefs.getLong("last", 0)) < 4L * 60 * 60 * 1000)) return;
        // compareAndSet claims the flag atomically; the finally block in the thread releases it.
        if (!running.compareAndSet(false, true)) {
            if (manual) toast(activity, "正在检查版本");
            return;
        }
        if (manual) toast(activity, "正在检查更新…");
        new Thread(() -> {
            try {
                Release release = Release.latest();
                long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                if (release.code > installed) {
                    File file = apk(activity);
                    // A cached file that already passes is reused; otherwise the body is fetched
                    // with the expected size and must pass release.valid before it is written.
                    if (!file.isFile() || !trusted(activity, file, release)) {
                        byte[] apk = Release.fetch(release.apk(), (int) release.bytes);
                        if (!release.valid(apk)) throw new IOException();
                        try (FileOutputStream stream = new FileOutputStream(file)) { stream.write(apk); }
                    }
                    // Checks the written file through the package manager, and deletes a failing
                    // file so that the next check downloads again.
                    if (!trusted(activity, file, release)) {
                        file.delete();
                        throw new SecurityException();
                    }
                    activity.runOnUiThread(() -> {
                        // `last` is stored only when the dialog can be shown, so an update that
                        // could not be offered is checked again next time.
                        if (!activity.canOfferUpdate()) return;
                        prefs.edit().putLong("last", now).apply();
                        new AlertDialog.Builder(activity)
                                .setTitle("可更新至 " + release.version)
                                .setMessage(release.notes + "\n\n安装包已下载并核对签名。覆盖安装会保留本机设置和记录。")
                                .setPositiveButton("安装更新", (dialog, which) -> install(activity, release))
                                .setNegativeButton("稍后", null).show();
                    });
                } else {
                    // Nothing newer was found, so the 4-hour wait restarts.
                    prefs.edit().putLong("last", now).apply();
                    if (manual) activity.runOnUiThread(() -> toast(activity, "已是最新版本"));
                }
            } catch (Exception ignored) {
                // Every failure ends here, including the SecurityException above, and only manual
                // checks report it.
                if (manual) activity.runOnUiThread(() -> toast(activity, "未取得可验证的更新，请检查网络后重试。当前课程不受影响。"));
            } finally { running.set(false); }
        }, "check-version").start();
    }

    static void install(CoachActivity activity, Release release) {
        if (!activity.canOfferUpdate()) return;
        // Without install permission, the release is kept in activity.pending and this app's
        // settings page is opened; no install starts here.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                activity.pending = release;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) { activity.pending = null; toast(activity, "请在系统设置中允许英语陪练安装更新，再重新检查。"); }
            return;
        }
        new Thread(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            try {
                File file = apk(activity);
                // Checks the cached file again, since it may have changed after the dialog was
                // shown.
                if (!trusted(activity, file, release)) throw new SecurityException();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                // On API 31+ the session asks to install without a prompt; the system may still
                // require confirmation, which onReceive handles.
                if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    // Copies the file in 32 KiB chunks into the session entry, declared with the
                    // file's length, and fsync flushes it before commit.
                    try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[32 * 1024];
                        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                        session.fsync(out);
                    }
                    Intent callback = new Intent(activity, Updates.class).setAction(ACTION);
                    // FLAG_MUTABLE on API 31+ lets the installer add its status extras, and using
                    // sessionId as the request code gives each session its own PendingIntent.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    session.commit(PendingIntent.getBroadcast(activity, sessionId, callback, flags).getIntentSender());
                }
            } catch (Exception e) {
                // Abandons the session if one was created, so that it is not left open.
                if (sessionId != -1) try { installer.abandonSession(sessionId); } catch (Exception ignored) { }
                activity.runOnUiThread(() -> toast(activity, "无法安装，请从设置重新检查，或在浏览器下载覆盖安装。"));
            }
        }, "install-version").start();
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // A missing status extra reads as -999, which is neither pending nor success, so it falls
        // to the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system confirmation screen; starting it from a receiver context requires
            // FLAG_ACTIVITY_NEW_TASK.
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                try {
                    context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) { }
            }
            toast(context, "请从设置里的下载页安装更新。");
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Frees the cached APK once the install has succeeded.
            apk(context).delete();
        } else {
            toast(context, "本次更新未安装，原版仍可使用。");
        }
    }
}
