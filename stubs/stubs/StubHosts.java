package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A setting of a run, not of the app: every https URL the app opens goes to the stub on this
 * machine instead (plain http to 127.0.0.1 on the port in the system property stub.port), path and
 * query kept. The URLs in the app's code stay as they are.
 */
public final class StubHosts {
    public static synchronized void install(int port) {
        System.setProperty("stub.port", String.valueOf(port));
        // The factory can be set once per JVM; later runs only change the port.
        if (System.getProperty("stub.hosts") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("stub.port"), url.getFile()).openConnection();
            }
        });
        System.setProperty("stub.hosts", "installed");
    }
}
