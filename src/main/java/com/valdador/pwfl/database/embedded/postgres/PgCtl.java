/*
 * Wraps the pg_ctl executable of an embedded PostgreSQL install. create finds the executable under
 * a bin directory. Each operation then builds a command line from a subcommand, the data directory
 * and options, runs it as a child process and returns its captured output. isRunning reads that
 * output rather than an exit code.
 */
package com.valdador.pwfl.database.embedded.postgres;

import com.google.common.collect.Lists;
import com.valdador.pwfl.util.Exceptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.zeroturnaround.exec.ProcessExecutor;

public class PgCtl {

    private final Path exec;

    public PgCtl(Path exec) {
        this.exec = exec;
    }

    /**
     * Searches postgresBin and its subdirectories down to depth 2 for any file whose name starts
     * with "pg_ctl", so "pg_ctl.exe" matches too. The first match in walk order wins, and no match
     * throws IllegalStateException.
     */
    public static PgCtl create(Path postgresBin) throws IOException {
        try (Stream<Path> found = Files
            .find(postgresBin, 2, (path, attrs) -> path.getFileName().toString().startsWith("pg_ctl"))) {
            return found
                .findFirst()
                .map(PgCtl::new)
                .orElseThrow(() -> new IllegalStateException("Could not locate 'pg_ctl' file in " + postgresBin));
        }
    }

    public boolean isRunning(Path dataDirectory) {
        // Any output without "PID:" counts as not running, including error output.
        return call("status", dataDirectory).contains("PID:");
    }

    public String initDb(Path dataDirectory) {
        // The whole -o value is one argument: trust authentication, UTF-8 encoding, superuser
        // "postgres".
        return call("initdb", dataDirectory, "-o", "-A trust -E UTF-8 -U postgres");
    }

    public String start(Path dataDirectory, int port) {
        // -w waits for startup to finish; the server is bound to localhost on the given port.
        return call("start", dataDirectory, "-w", "-o", String.format("-p %d -h %s", port, "localhost"));
    }

    public String stop(Path dataDirectory) {
        // -t 20 caps the wait for shutdown at 20 seconds.
        return call("stop", dataDirectory, "-t", "20");
    }

    /**
     * -D is added only for a non-null data directory. Arguments go to the process as they are (no
     * shell), so they carry no quotes of their own. Checked exceptions from
     * running the process come out unchecked; output is decoded as UTF-8.
     */
    private String call(String command, Path dataDir, String... args) {
        List<String> commands = Lists.newArrayList(exec.toString(), command);
        Optional.ofNullable(dataDir).ifPresent(dir -> {
            commands.add("-D");
            commands.add(dir.toString());
        });
        commands.addAll(Arrays.asList(args));
        return Exceptions.sneakyThrows(() ->
            new ProcessExecutor()
                .command(commands)
                .closeTimeout(100L, TimeUnit.MILLISECONDS)
                .readOutput(true).execute()
                .outputUTF8()
        );
    }
}
