/*
 * Pairs the pool sizes, held in an immutable record, with a mutable Connection bean. Connection
 * has a no-argument constructor and setters, so it can be filled one property at a time. Its
 * equals and hashCode cover all five fields, including the password.
 */
package com.valdador.pwfl.config;

import java.util.Objects;

/**
 * Database settings of the home-directory mode: the connection (PostgreSQL) and the size of the
 * connection pool. A connection without a database name means that the embedded database runs.
 */
public record DatabaseConfig(Connection connection, int maxActive, int maxIdle, long maxWaitMillis) {

    public static final String DRIVER = "org.postgresql.Driver";

    /**
     * Returns a new record and leaves this one unchanged; the Connection passed in is stored as it
     * is, not copied, and the pool values are carried over.
     */
    public DatabaseConfig withConnection(Connection connection) {
        return new DatabaseConfig(connection, maxActive, maxIdle, maxWaitMillis);
    }

    /** A connection to a PostgreSQL database; also the body of the setup page's request. */
    public static class Connection {
        private String host;
        private int port;
        /** The database name. */
        private String name;
        private String user;
        private String password;

        public Connection() {
        }

        public Connection(String host, int port, String name, String user, String password) {
            this.host = host;
            this.port = port;
            this.name = name;
            this.user = user;
            this.password = password;
        }

        public String toJdbcUrl() {
            return "jdbc:postgresql://" + host + ":" + port + "/" + name;
        }

        public String getHost() { return host; }
        public void setHost(String host) { this.host = host; }
        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getUser() { return user; }
        public void setUser(String user) { this.user = user; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }

        @Override
        public boolean equals(Object o) {
            // The instanceof test also rejects null, so equals(null) is false.
            if (!(o instanceof Connection)) return false;
            Connection c = (Connection) o;
            return port == c.port && Objects.equals(host, c.host) && Objects.equals(name, c.name)
                    && Objects.equals(user, c.user) && Objects.equals(password, c.password);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port, name, user, password);
        }

        @Override
        public String toString() {
            // The password is left out of this text, while the user is included.
            return "Connection[" + host + ":" + port + "/" + name + " as " + user + "]";
        }
    }
}
