package io.norveto.auditlog.publishers.victorialogs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

import victorialogs.VictoriaLogsServer;

/**
 * Starts the VictoriaLogs replacement from stubs/ once per test JVM, on a free port. Test classes
 * keep their rows apart by tenant (VL_PROJECT_ID).
 */
final class ReplacementServer {
    private static String url;

    private ReplacementServer() {
    }

    static synchronized String url() {
        if (url == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                String port = String.valueOf(socket.getLocalPort());
                socket.close();
                System.setProperty("VL_PORT", port);
                VictoriaLogsServer.main(new String[0]);
                url = "http://localhost:" + port;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                System.clearProperty("VL_PORT");
            }
        }
        return url;
    }
}
