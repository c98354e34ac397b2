/*
 * Draws and measures strings with a strip-image font. Each character of the font's text string
 * maps, by its index, to a horizontal slice of one image. That slice starts at charOffsets[n] and
 * is charOffsets[n + 1] - charOffsets[n] wide. One of the two load methods must succeed first;
 * until then measuring returns 0 and drawing does nothing. drawAligned shifts the start x by the
 * width measureWidth returns and then calls drawText, so both share one width rule, including
 * letterSpacing after every glyph.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    private Image image = null;
    private String text = null;
    private int[] charOffsets;
    private int[] charAdvances;
    
    public int letterSpacing = 0;
    
    /**
     * Keeps the caller's offsets array as it is. It needs one more entry than text has characters,
     * so the width of the last glyph can be taken as a difference.
     */
    public boolean loadWithWidths(String path, String text, int[] offsets)  {
        release();
        image = Utils.loadImage(path);
        if (image != null) {
            this.text = text;
            charOffsets = offsets;
            return true;
        }
        
        release();
        return false;
    }
    
    public boolean loadUniform(String path, String text, int charWidth) {
        int i;
        release();
        
        image = Utils.loadImage(path);
        if (image == null) { 
            release();
            return false;
        }
        
        // Offsets become multiples of charWidth: with charWidth 6 and a three-character text,
        // charOffsets is 0, 6, 12, 18, so every glyph is 6 pixels wide.
        charOffsets = new int[text.length() + 1];
        if (charOffsets == null) {
            release();
            return false;
        }
        
        charAdvances = new int[text.length() + 1];
        
        if (charAdvances == null) {
            release();
            return false;
        }
        
        this.text = text;
        charOffsets[0] = 0;
        charAdvances[0] = charWidth;
        
        for (i = 1; i < text.length() + 1; i++) {
            charOffsets[i] = charOffsets[i - 1] + charWidth;
            charAdvances[i] = charWidth;
        }
        
        return true;
    }
    
    /**
     * Both load methods call this first, so a reload starts empty, and call it again on failure so
     * a half-loaded font is not left behind.
     */
    public void release() {
        image = null;
        text = null;
        charOffsets = null;
        
        System.gc();
    }
    
    public int getGlyphHeight() {
        return (image != null) ? image.getHeight() : 0;
    }
    
    public int measureWidth(String str) { 
        int width;
        int i, n;
        
        width = 0;
        if (image != null) {
            for (i = 0; i < str.length(); i++) {
                // A character missing from text adds no width, not even letterSpacing, and
                // drawText skips it the same way.
                n = text.indexOf(str.charAt(i));
                if (n != -1)
                    width += (charOffsets[n + 1] - charOffsets[n]) + letterSpacing;
            }
        }
        
        return width;
    }
    
    public void drawText(int x, int y, String str, Graphics g) {
        int i, n, charWidth;
        if (image != null) {
            for (i = 0; i < str.length(); i++) {
                n = text.indexOf(str.charAt(i));
                if (n != -1) {
                    charWidth = charOffsets[n + 1] - charOffsets[n];
                    Utils.drawImageClipped(g, x, y,
                                       image, charOffsets[n], 0, charOffsets[n] + charWidth, image.getHeight());
                    // Advances by glyph width plus letterSpacing, the same amount measureWidth
                    // adds per character.
                    x += charWidth + letterSpacing;
                }
            }
        }
    }
    
    // align: 1 = centered, 2 = right-aligned, anything else = left-aligned
    public void drawAligned(int x, int y, int width, int height, String str, Graphics g, int align) { 
        if (image != null) {
            if (align == 1) {
                // With width 100 and a measured text width of 40, x moves right by 30; a text
                // wider than the box gives a negative shift.
                x = x + (width - measureWidth(str)) / 2;
            } else if (align == 2) {
                x = x + width - measureWidth(str);
            }
            drawText(x, y, str, g);
        }
    }
}
