/*
 * STAND-IN for the Morena TWAIN scanner library (SK.gnome.morena, SK.gnome.twain), which no public
 * registry serves and which drives a scanner device. Only the classes and members this project calls.
 * The "scanner" is a list of image files that the caller names with the system properties
 * "twain.standin.images" (files separated by the path separator; each is one scanned page) and
 * "twain.standin.name" (the source name, default "Stand-in scanner"). Without "twain.standin.images"
 * there is no scanner source at all.
 */
package SK.gnome.twain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Lists the TWAIN sources (scanners) of this machine. */
public final class TwainManager {
    public static final String IMAGES_PROPERTY = "twain.standin.images";
    public static final String NAME_PROPERTY = "twain.standin.name";

    private TwainManager() {
    }

    /** The sources present: none without images, else one source that feeds those image files. */
    public static TwainSource[] listSources() throws TwainException {
        String images = System.getProperty(IMAGES_PROPERTY);
        if (images == null || images.trim().isEmpty()) {
            return new TwainSource[0];
        }
        List<File> pages = new ArrayList<>();
        for (String path : images.split(File.pathSeparator)) {
            if (!path.trim().isEmpty()) {
                pages.add(new File(path.trim()));
            }
        }
        return new TwainSource[] { new TwainSource(System.getProperty(NAME_PROPERTY, "Stand-in scanner"), pages) };
    }

    /** Closes the TWAIN session (nothing stays open in this stand-in). */
    public static void close() {
    }
}
