/*
 * Stand-ins for the phone's APK archive parsing, which under Robolectric returns null for every
 * signed APK: IncrementalManager's native check answers true, and SigningInfo runs its own
 * framework code instead of Robolectric's shadow, so getPackageArchiveInfo(..., 
 * GET_SIGNING_CERTIFICATES) reads the signers. Registered in robolectric.properties.
 */
package stubs;

import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class Archive {
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class Incremental {
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    @Implements(SigningInfo.class)
    public static class Signing {}
}
