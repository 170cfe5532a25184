package com.fentelix.safebox;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the server stand-in (stubs/server/AppServer.java) once for the whole run, with a fresh
 * data folder under target/. The app reaches it through the hosts file given in surefire's argLine.
 */
final class TestServer {
    static final File DATA = new File("target/server-data");

    static synchronized void start() throws Exception {
        if (listening()) return;
        deleteTree(DATA);
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/server/AppServer.java", DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!server.isAlive()) throw new IllegalStateException("server stand-in exited, see target/server.log");
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 80), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
