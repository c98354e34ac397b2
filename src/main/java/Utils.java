/*
 * Static helpers: random integers, 16.16 fixed-point arithmetic, clipped and tiled image drawing,
 * image loading with optional logging to standard error, and squared distance. The static block
 * enables logging and creates a single Random shared by all callers.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils {

    public static boolean loggingEnabled;
    private static Random random;

    /**
     * Removes the sign before taking the remainder, giving 0..bound-1 for a positive bound.
     */
    public static int randomInt(int bound) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
            value = value % bound;
        } else {
            value = value % bound;
        }
        return value;
    }

    /**
     * The result runs from min inclusive to max exclusive.
     */
    public static int randomRange(int min, int max) {
        return randomInt(max - min) + min;
    }

    // 16.16 fixed-point helpers
    public static int toFixed(int value) {
        return value << 16;
    }

    public static int fromFixed(int value) {
        return value >> 16;
    }

    /**
     * The product is formed in long so it does not overflow int before the shift: 2.0 (131072)
     * times 1.5 (98304) gives 196608, which is 3.0.
     */
    public static int fixedMul(int a, int b) {
        return (int)(((long)a * b) >> 16);
    }

    /**
     * Shifting left 32 and back 16 keeps 16 fractional bits, so 1 divided by 16 yields 4096.
     */
    public static int fixedDiv(int a, int b) {
        return (int)((((long)a << 32) / b) >> 16);
    }

    public static int fixedDivInts(int a, int b) {
        return fixedDiv(toFixed(a), toFixed(b));
    }

    public static void log(String message) {
        if (loggingEnabled) {
            System.err.println(message);
        }
    }

    /**
     * Copies the region srcLeft..srcRight by srcTop..srcBottom of the image to (destX,destY) by
     * clipping to the region's size and offsetting the whole image.
     */
    public static void drawImageClipped(Graphics graphics, int destX, int destY, Image image, int srcLeft, int srcTop, int srcRight, int srcBottom) {
        graphics.setClip(destX, destY, srcRight - srcLeft, srcBottom - srcTop);
        graphics.drawImage(image, destX - srcLeft, destY - srcTop, Graphics.TOP | Graphics.LEFT);
    }

    public static void tileImage(Graphics graphics, Image image, int left, int top, int areaWidth, int areaHeight) {
        graphics.setClip(left, top, areaWidth, areaHeight);
        int tileY = top;
        // The loops run while at or below the far edge, so partial tiles at the right and bottom
        // are drawn and the clip trims them.
        while (tileY <= (top + areaHeight)) {
            int tileX = left;
            while (tileX <= (left + areaWidth)) {
                graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                tileX = tileX + image.getWidth();
            }
            tileY = tileY + image.getHeight();
        }
    }

    /**
     * Returns null when the image cannot be read.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
            log("loaded " + path);
        } catch (IOException e) {
            log("unable to load file " + path);
        }
        return image;
    }

    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        return ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));
    }

    static {
        loggingEnabled = true;
        random = new Random();
    }
}
