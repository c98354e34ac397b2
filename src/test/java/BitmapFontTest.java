/*
 * Checks how the bitmap font measures and places text, with the emulator started and the MIDlet
 * paused by Phone. Fonts load either from a table of glyph offsets or from one uniform glyph
 * width. Alignment is then read back from the pixels it draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class BitmapFontTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Phone.startPaused();
    }

    @Test
    public void measuresKnownGlyphsWithTheirSpacing() {
        BitmapFont font = new BitmapFont();
        // A failed load returns false and leaves a font that measures any text as 0.
        assertFalse(font.loadWithWidths("/missing.png", "ab", new int[] { 0, 4, 9 }));
        assertEquals(0, font.measureWidth("ab"));
        // The offsets {0, 4, 9} give 'a' 4 columns (0 to 4) and 'b' 5 columns (4 to 9).
        assertTrue(font.loadWithWidths("/ftbig2.png", "ab", new int[] { 0, 4, 9 }));
        font.letterSpacing = 1;
        // Each known glyph adds its width plus letterSpacing, and '?' adds nothing, so 4 + 1 + 5 +
        // 1 = 11.
        assertEquals(4 + 1 + 5 + 1, font.measureWidth("a?b"));
        assertTrue(font.loadUniform("/ftcount.png", "0123456789x", 5));
        // letterSpacing is still 1 on this reused font, so each uniform 5-wide glyph counts 6, and
        // three glyphs give 18.
        assertEquals(3 * 6, font.measureWidth("10x"));
    }

    @Test
    public void alignsInsideTheBox() {
        BitmapFont font = new BitmapFont();
        assertTrue(font.loadUniform("/ftcount.png", "0123456789x", 5));
        // The expected columns fit a 10-pixel "12" in the 100-pixel box: align 1 gives (100 - 10)
        // / 2 = 45, align 2 gives 100 - 10 = 90, and align 0 gives 0.
        assertEquals(45, firstColumn(font, 1));
        assertEquals(90, firstColumn(font, 2));
        assertEquals(0, firstColumn(font, 0));
    }

    /** Draws "12" aligned in a 100-pixel box and returns the first column that it covers. */
    static int firstColumn(BitmapFont font, int align) {
        Image image = Image.createImage(120, 10);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 120, 10);
        font.drawAligned(0, 0, 100, 10, "12", graphics, align);
        int[] row = new int[120];
        image.getRGB(row, 0, 120, 0, 1, 120, 1);
        for (int x = 0; x < row.length; x++) {
            // The alpha byte is masked off so that only a white RGB pixel counts as ink on the
            // black fill.
            if ((row[x] & 0xffffff) == 0xffffff) {
                return x;
            }
        }
        return -1;
    }
}
