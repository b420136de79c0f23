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

/** One scanner: its settings and its feeder of pages (image files). */
public class TwainSource {
    private final String name;
    private final List<File> pages;
    private int next;
    private boolean visible = true;
    private double resolution = 100;
    private boolean duplexEnabled;
    private boolean grayScale;

    public TwainSource(String name, List<File> pages) {
        this.name = name;
        this.pages = new ArrayList<>(pages);
    }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public void setResolution(double resolution) { this.resolution = resolution; }

    public double getResolution() { return resolution; }

    public void setDuplexEnabled(boolean duplexEnabled) { this.duplexEnabled = duplexEnabled; }

    public boolean isDuplexEnabled() { return duplexEnabled; }

    public void setColorMode() { grayScale = false; }

    public void setGrayScaleMode() { grayScale = true; }

    public boolean isGrayScale() { return grayScale; }

    /** True while the feeder holds pages not yet scanned. */
    public boolean hasMoreImages() {
        return next < pages.size();
    }

    /** Takes the next page from the feeder. */
    public File nextPage() throws TwainException {
        if (!hasMoreImages()) {
            throw new TwainException("No more pages in the feeder of " + name);
        }
        return pages.get(next++);
    }

    @Override
    public String toString() {
        return name;
    }
}
