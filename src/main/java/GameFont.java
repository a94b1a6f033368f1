/*
 * Wraps one LCDUI font; drawString sets it on the Graphics before every draw, so menu text is
 * drawn with the same font that stringWidth and getHeight measured during layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The font that menus and the speech box draw their text with.
 */
public final class GameFont {

    private final Font font;

    public GameFont(Font font) {
        this.font = font;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int getHeight() {
        return font.getHeight();
    }
}
