/*
 * A test points a mail sender at getPort() and then reads getMails(), which holds one entry per
 * SMTP session. A daemon thread started by the constructor serves sessions one at a time. It
 * replies to each command with a fixed code: 354 and then 250 for DATA, 221 for QUIT, and 250 for
 * anything else. close stops it by closing the listening socket.
 */
package com.valdador.pwfl.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small SMTP listener on a free local port for tests: it accepts one session after another and keeps the
 * commands and the message of each mail as one text.
 */
public final class TestSmtp implements AutoCloseable {

    private final ServerSocket socket;
    /**
     * Synchronized because the serving thread appends while the test thread reads; iterating over
     * it still needs the list's own lock.
     */
    private final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

    public TestSmtp() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reports.
        socket = new ServerSocket(0);
        Thread server = new Thread(this::serve);
        // A daemon thread, so a server left open does not keep the JVM alive.
        server.setDaemon(true);
        server.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public List<String> getMails() {
        return mails;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes a blocked accept throw, which ends serve through its catch.
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                StringBuilder mail = new StringBuilder();
                // The greeting is sent before anything is read, since an SMTP client waits for it
                // first.
                out.print("220 localhost\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null) {
                    // Every command line is kept, the DATA line included.
                    mail.append(line).append('\n');
                    if (line.startsWith("DATA")) {
                        out.print("354 go on\r\n");
                        out.flush();
                        // Message lines are kept until the line holding only a dot, which is not
                        // kept itself.
                        while (!(line = in.readLine()).equals(".")) {
                            mail.append(line).append('\n');
                        }
                        // This reply is sent by the flush at the end of the loop body.
                        out.print("250 queued\r\n");
                    } else if (line.startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        break;
                    } else {
                        out.print("250 ok\r\n");
                    }
                    out.flush();
                }
                // A session that ends without QUIT, with the client closing the stream, is kept as
                // well.
                mails.add(mail.toString());
            } catch (Exception e) {
                // Any failure, including accept failing after close, stops the server for good
                // rather than moving on to the next session.
                return;
            }
        }
    }
}
