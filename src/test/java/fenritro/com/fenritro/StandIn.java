package fenritro.com.fenritro;

import fenritro.stub.BackendServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Points the app's backend hosts at the stand-in (stubs/backend), for the tests and the start
 * command. The app's URLs stay as written: http goes through the JVM proxy setting to the
 * stand-in, and https is turned into the same http URL (so it takes the same proxy), marked with
 * X-Forwarded-Proto: https as a TLS-terminating proxy marks it, so the stand-in can tell the two.
 */
public final class StandIn {
    private static BackendServer server;
    private static boolean installed;

    private StandIn() {
    }

    /** Points the backend at a port where nothing listens, so every request fails; up() restores it. */
    public static void unreachable() {
        System.setProperty("http.proxyPort", "1");
    }

    /**
     * Starts the stand-in once per class loader on a free port and routes the backend to it. Each
     * Robolectric sandbox has its own class loader, so each call points the proxy at this one's
     * server again: the test classes of a sandbox share one state.
     */
    public static synchronized BackendServer up() {
        if (server == null) server = BackendServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        if (installed) return server;
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    URLConnection c = new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                    c.setRequestProperty("X-Forwarded-Proto", "https");
                    return c;
                }
            } : null);
        } catch (Error alreadySet) {
            // A JVM takes one factory; a second call (another class loader) keeps the first, which
            // reads the proxy properties at call time and so follows this server too.
        }
        return server;
    }
}
