// Stand-in for the Shark workflow engine's DODS (the engine is served by no registry).
package org.enhydra.dods;

import com.lutris.appserver.server.sql.DatabaseManager;

/** Stand-in for the Shark workflow engine's DODS. The entry to the (in-memory) database manager */
public final class DODS {

    private static final DatabaseManager DATABASE_MANAGER = new DatabaseManager();

    private DODS() {
    }

    public static DatabaseManager getDatabaseManager() {
        return DATABASE_MANAGER;
    }
}
