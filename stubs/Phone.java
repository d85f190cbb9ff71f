/*
 * Stand-in for the phone around the app under Robolectric, set as the application in
 * robolectric.properties so it runs for every run of the app, tests and start alike: it registers
 * the AndroidKeyStore stand-in, plugs the Microphone stand-in into AudioRecord, and gives the
 * installed app (version 1 from the manifest) the stand-in signing certificate that the build
 * signed the update site's release with, as on a phone that installed the first build.
 */
package stubs;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

public class Phone extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreProvider());
        ShadowAudioRecord.setSourceProvider(record -> Microphone.INSTANCE);
        try (InputStream stream = new FileInputStream(System.getProperty("stub.dir") + "/sign.p12")) {
            KeyStore signing = KeyStore.getInstance("PKCS12");
            signing.load(stream, "stand-in".toCharArray());
            Certificate certificate = signing.getCertificate("coach");
            PackageInfo installed = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            installed.signingInfo = new SigningInfo(3, List.of(new Signature(certificate.getEncoded())),
                    List.of(certificate.getPublicKey()), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
