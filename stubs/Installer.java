/*
 * Stand-in for the phone's package installer answer: Robolectric's session keeps no bytes and
 * commits without a status, so this session keeps what is written and answers the commit as a
 * phone does, STATUS_SUCCESS for a complete APK of this package at a higher version and
 * STATUS_FAILURE otherwise, through the status IntentSender. Registered in robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) { return written; }

    @Implementation @Override protected void commit(IntentSender sender) {
        Context context = RuntimeEnvironment.getApplication();
        int status = PackageInstaller.STATUS_FAILURE;
        try {
            File apk = File.createTempFile("session", ".apk", context.getCacheDir());
            Files.write(apk.toPath(), written.toByteArray());
            PackageManager packages = context.getPackageManager();
            PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), 0);
            PackageInfo installed = packages.getPackageInfo(context.getPackageName(), 0);
            apk.delete();
            if (archive != null && installed.packageName.equals(archive.packageName)
                    && archive.getLongVersionCode() > installed.getLongVersionCode()) status = PackageInstaller.STATUS_SUCCESS;
            sender.sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
