/*
 * Robolectric tests of the in-app update flow, from checking a release listing on the site named
 * by the stub.site property to handing the APK to the package installer and reacting to its
 * answer. Most tests drive CoachActivity through the settings dialog with Screen's helpers and
 * read outcomes from toasts and dialog text, while others call Release and Updates directly.
 * checkSite points stub.site at a temporary copy of the site with its own latest.json and restores
 * it in a finally block, so later tests see the real listing again. The signer test edits the
 * installed package's signing info in place through the shadow package manager.
 */
package com.personal.englishcoach;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.personal.englishcoach.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Read once at class load, so it keeps the original directory while checkSite swaps the
     * property.
     */
    private static final String SITE = System.getProperty("stub.site");
    private static final String LATEST = "{\"versionCode\": 2, \"versionName\": \"1.0.1\", \"bytes\": %d, \"sha256\": \"%s\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    private static void checkFromSettings(CoachActivity activity) {
        activity.settings();
        press("检查更新");
        // This toast appears at once, before the check ends, which is why checkSite waits for a
        // different toast.
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
    }

    /** Checks against a site whose latest.json is `latest`, beside the real release. */
    private String checkSite(String latest) throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        // Copying the real APK means only latest.json differs from the real site.
        Files.copy(new File(SITE, "EnglishVoiceCoach-1.0.1.apk").toPath(), new File(site, "EnglishVoiceCoach-1.0.1.apk").toPath());
        Files.writeString(new File(site, "latest.json").toPath(), latest);
        System.setProperty("stub.site", site.getPath());
        try {
            checkFromSettings(launch(false).get());
            until(() -> !ShadowToast.getTextOfLatestToast().equals("正在检查更新…"));
            // The dialog is no longer showing, so no update was offered and the outcome is only in
            // the toast.
            assertFalse(dialog().isShowing());
            return ShadowToast.getTextOfLatestToast();
        } finally {
            System.setProperty("stub.site", SITE);
        }
    }

    @Test public void updateIsOfferedAndInstalledAfterTheUserAllowsInstalls() throws Exception {
        ActivityController<CoachActivity> controller = launch(false);
        CoachActivity activity = controller.get();
        checkFromSettings(activity);
        // The offer appears only once the APK is already in the cache, as the next assertions
        // show.
        until(() -> dialog().isShowing() && texts(dialog()).contains("可更新至 1.0.1"));
        assertTrue(texts(dialog()).contains("更稳定的语音连接。"));
        File cached = new File(activity.getCacheDir(), "coach-update.apk");
        assertTrue(cached.isFile());

        // Without permission to install unknown apps, accepting keeps the update pending and opens
        // the system page for this package.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(activity.pending);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:com.personal.englishcoach", setting.getDataString());

        // Granting the permission and passing through onResume continues the pending install. Once
        // the installer reports success, the cached APK is removed.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertNull(activity.pending);
        until(() -> !cached.exists());
    }

    @Test public void unverifiableOrCurrentReleasesAreNotOffered() throws Exception {
        long bytes = new File(SITE, "EnglishVoiceCoach-1.0.1.apk").length();
        assertEquals("未取得可验证的更新，请检查网络后重试。当前课程不受影响。",
                checkSite(String.format(LATEST, bytes, "0".repeat(64))));
        assertEquals("已是最新版本", checkSite(String.format(LATEST.replace("2, \"versionName\": \"1.0.1", "1, \"versionName\": \"1.0.0"), bytes, "0".repeat(64))));
    }

    @Test public void releaseRefusesMalformedFieldsAndOversizedDownloads() throws Exception {
        String good = "{\"versionCode\": 2, \"versionName\": \"1.0.1\", \"bytes\": 10000, \"sha256\": \"" + "a".repeat(64) + "\"}";
        // A listing without notes gives an empty string rather than failing.
        assertEquals("", new Release(good).notes);
        // Each variant breaks one rule: versionCode 0, a two-part name, 9999 or 24000001 bytes
        // (10000 is accepted), uppercase hex, 901 characters of notes, or no bytes field.
        for (String bad : new String[]{good.replace("2,", "0,"), good.replace("1.0.1", "1.0"), good.replace("10000", "9999"),
                good.replace("10000", "24000001"), good.replace("a".repeat(64), "A".repeat(64)),
                good.replace("}", ", \"notes\": \"" + "n".repeat(901) + "\"}"), good.replace("\"bytes\": 10000, ", "")}) {
            assertThrows(bad, Exception.class, () -> new Release(bad));
        }
        Release latest = Release.latest();
        // fetch returns exactly the expected length. One byte less than the real size throws, so a
        // body larger than the limit is refused, and so is a missing path.
        assertEquals(latest.bytes, Release.fetch(latest.apk(), (int) latest.bytes).length);
        assertThrows(Exception.class, () -> Release.fetch(latest.apk(), (int) latest.bytes - 1));
        assertThrows(Exception.class, () -> Release.fetch("/missing.apk", 100_000));
    }

    @Test public void trustedRefusesAnotherVersionNameOrSigner() throws Exception {
        File apk = new File(SITE, "EnglishVoiceCoach-1.0.1.apk");
        String latest = Files.readString(new File(SITE, "latest.json").toPath());
        // Changing only the listed versionName to 1.0.2 makes the same APK untrusted.
        assertTrue(Updates.trusted(app, apk, new Release(latest)));
        assertFalse(Updates.trusted(app, apk, new Release(latest.replace("1.0.1", "1.0.2"))));
        X509Certificate other;
        try (FileInputStream cer = new FileInputStream(System.getProperty("stub.dir") + "/tls.cer")) {
            other = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cer);
        }
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed app now appears signed by an unrelated certificate, so the APK's signer no
        // longer matches it.
        installed.signingInfo = new SigningInfo(3, List.of(new Signature(other.getEncoded())), List.of(other.getPublicKey()), null);
        assertFalse(Updates.trusted(app, apk, new Release(latest)));
    }

    @Test public void installResultPromptsDeletesOrReportsFailure() throws Exception {
        Updates receiver = new Updates();
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status starts the installer's own intent. The receiver runs with
        // the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK is needed.
        receiver.onReceive(app, new Intent(Updates.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, prompt));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(prompt.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        File cached = new File(app.getCacheDir(), "coach-update.apk");
        assertTrue(cached.createNewFile());
        // Success removes the cached APK.
        receiver.onReceive(app, new Intent(Updates.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(cached.exists());

        // An intent with no status extra is treated as a failed install.
        receiver.onReceive(app, new Intent(Updates.ACTION));
        assertEquals("本次更新未安装，原版仍可使用。", ShadowToast.getTextOfLatestToast());
    }
}
