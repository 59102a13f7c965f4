/*
 * Checks PictureUtil's fixed-size and ratio thumbnails made from a file, a stream and a URL. All
 * of them are written into a nested directory that does not exist beforehand, so the calls must
 * create it.
 */
package com.dratanix.ecp.commons.utils;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PictureUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String size(File f) throws Exception {
        BufferedImage img = ImageIO.read(f);
        return img.getWidth() + "x" + img.getHeight();
    }

    @Test
    public void thumbnailsFromFileStreamAndUrlIntoACreatedDirectory() throws Exception {
        File source = new File(tmp.getRoot(), "source.png");
        // The source is 200x100, a 2:1 ratio, so every result shows whether the aspect ratio is
        // kept.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", source);
        String dir = new File(tmp.getRoot(), "thumbs/small").getPath();

        // Fitting 200x100 into a 50x50 box keeps the ratio: width is the limit, giving 50x25
        // rather than 50x50.
        PictureUtil.fixedSize(source, dir, "fixed.png", 50, 50);
        assertEquals("50x25", size(new File(dir, "fixed.png")));
        // A ratio of 0.5 scales both sides, 200x100 to 100x50.
        PictureUtil.scaleRatio(source, dir, "half.png", 0.5);
        assertEquals("100x50", size(new File(dir, "half.png")));

        InputStream in = new FileInputStream(source);
        try {
            // The stream form gives the same sizes: a 40x40 box yields 40x20; the test opens and
            // closes each stream itself.
            PictureUtil.fixedSize(in, dir, "stream.png", 40, 40);
        } finally {
            in.close();
        }
        assertEquals("40x20", size(new File(dir, "stream.png")));
        in = new FileInputStream(source);
        try {
            PictureUtil.scaleRatio(in, dir, "stream-half.png", 0.5);
        } finally {
            in.close();
        }
        assertEquals("100x50", size(new File(dir, "stream-half.png")));

        // The URL forms follow the same rules: a 20x20 box gives 20x10, and a ratio of 0.25 gives
        // 50x25.
        PictureUtil.fixedSize(source.toURI().toURL(), dir, "url.png", 20, 20);
        assertEquals("20x10", size(new File(dir, "url.png")));
        PictureUtil.sacleRatio(source.toURI().toURL(), dir, "url-quarter.png", 0.25);
        assertEquals("50x25", size(new File(dir, "url-quarter.png")));
    }
}
