/*
 * STAND-IN for the Morena TWAIN scanner library (SK.gnome.morena, SK.gnome.twain), which no public
 * registry serves and which drives a scanner device. Only the classes and members this project calls.
 * The "scanner" is a list of image files that the caller names with the system properties
 * "twain.standin.images" (files separated by the path separator; each is one scanned page) and
 * "twain.standin.name" (the source name, default "Stand-in scanner"). Without "twain.standin.images"
 * there is no scanner source at all.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainManager;

public final class Morena {
    private Morena() {
    }

    /** Ends the scanning session. */
    public static void close() throws MorenaException {
        TwainManager.close();
    }
}
