/*
 * Starts the stand-in servers for every run (a JUnit listener that surefire registers): one
 * MockWebServer on 127.0.0.1:443 over TLS, with the certificate the build made for
 * api.openai.com and voice-coach.example; the hosts file and trust store given to the JVM point
 * the app's own host names here. Requests to api.openai.com go to the OpenAI stand-in (OpenAi),
 * and the rest is the update site stand-in: it serves the files of the folder that the stub.site
 * setting names.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public final class Servers extends RunListener {
    private MockWebServer server;

    @Override public void testRunStarted(Description description) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(System.getProperty("stub.dir") + "/tls.p12")) {
            keys.load(stream, "stand-in".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now: later, Robolectric's Conscrypt provider breaks them.
        tls.getSocketFactory().createSocket().close();
        server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        // HTTP/1.1 keeps the Host header that picks the stand-in; ALPN could otherwise choose HTTP/2.
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (String.valueOf(request.getHeader("Host")).startsWith("api.openai.com")) return OpenAi.answer(request);
                return site(request.getPath());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override public void testRunFinished(Result result) throws Exception { server.shutdown(); }

    static MockResponse site(String path) {
        File file = new File(System.getProperty("stub.site"), path);
        if (path.contains("..") || !file.isFile()) return new MockResponse().setResponseCode(404);
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
