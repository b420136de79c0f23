package com.valdador.pwfl.database.embedded.postgres;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

/**
 * The embedded database's pg_ctl driver (used by the start's EmbeddedDatabase) on this machine's PostgreSQL
 * binaries: a cluster is made, started on a free port, seen running and stopped. As root the binaries
 * refuse to run, so the bin folder given to PgCtl holds a pg_ctl that runs the real one as postgres.
 */
public class PgCtlTest {

    @Test
    public void clusterIsMadeStartedSeenRunningAndStopped() throws Exception {
        Path real = null;
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        for (File v : versions == null ? new File[0] : versions) {
            if (new File(v, "bin/pg_ctl").canExecute()) {
                real = new File(v, "bin/pg_ctl").toPath();
            }
        }
        Assume.assumeNotNull(real);
        Path work = Files.createTempDirectory("pgctl-test");
        try {
            Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxrwxrwx"));
            Path bin = Files.createDirectory(work.resolve("bin"));
            boolean root = "root".equals(System.getProperty("user.name"));
            Path wrapper = bin.resolve("pg_ctl");
            Files.write(wrapper, ("#!/bin/sh\nexec " + (root ? "runuser -u postgres -- " : "") + real + " \"$@\"\n")
                    .getBytes(StandardCharsets.UTF_8));
            Files.setPosixFilePermissions(wrapper, PosixFilePermissions.fromString("rwxr-xr-x"));
            Path data = work.resolve("data");

            PgCtl pgCtl = PgCtl.create(bin);
            pgCtl.initDb(data);
            assertTrue(Files.exists(data.resolve("PG_VERSION")));
            assertFalse(pgCtl.isRunning(data));
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            try {
                pgCtl.start(data, port);
                assertTrue(pgCtl.isRunning(data));
            } finally {
                pgCtl.stop(data);
            }
            assertFalse(pgCtl.isRunning(data));
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
