/*
 * STAND-IN for the Morena TWAIN scanner library (SK.gnome.morena, SK.gnome.twain), which no public
 * registry serves and which drives a scanner device. Only the classes and members this project calls.
 * The "scanner" is a list of image files that the caller names with the system properties
 * "twain.standin.images" (files separated by the path separator; each is one scanned page) and
 * "twain.standin.name" (the source name, default "Stand-in scanner"). Without "twain.standin.images"
 * there is no scanner source at all.
 */
package SK.gnome.morena;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import SK.gnome.twain.TwainSource;

/** One page scanned from a source, as an ImageProducer (gray when the source is in gray-scale mode). */
public class MorenaImage implements ImageProducer {
    private final ImageProducer producer;
    private final int width;
    private final int height;

    public MorenaImage(TwainSource source) throws MorenaException {
        File page = source.nextPage();
        BufferedImage image;
        try {
            image = ImageIO.read(page);
        } catch (IOException e) {
            throw new MorenaException("Cannot read page " + page + ": " + e.getMessage(), e);
        }
        if (image == null) {
            throw new MorenaException("Page " + page + " is no image");
        }
        if (source.isGrayScale()) {
            BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = gray.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            image = gray;
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.producer = image.getSource();
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public void addConsumer(ImageConsumer ic) { producer.addConsumer(ic); }

    @Override
    public boolean isConsumer(ImageConsumer ic) { return producer.isConsumer(ic); }

    @Override
    public void removeConsumer(ImageConsumer ic) { producer.removeConsumer(ic); }

    @Override
    public void startProduction(ImageConsumer ic) { producer.startProduction(ic); }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) { producer.requestTopDownLeftRightResend(ic); }
}
