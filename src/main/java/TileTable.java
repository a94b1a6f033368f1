/*
 * Covers a screen box with one ground image scrolled by a map position, and maps object types to
 * sprite indices, such as type 3 to sprite 103.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ground of a level, one image repeated over the whole map, and the sprite of each object
 * type.
 */
public final class TileTable {

    /** Object type t is drawn with sprite FIRST_SPRITE + t. */
    private static final int FIRST_SPRITE = 100;

    private final Image tile;

    public TileTable(Image tile) {
        this.tile = tile;
    }

    public static int getSpriteIndex(int type) {
        return FIRST_SPRITE + type;
    }

    /**
     * Fills the box x, y, w, h with the ground as seen from map position left, top.
     */
    public final void paint(Graphics g, int x, int y, int w, int h, int left, int top) {
        int tw = tile.getWidth();
        int th = tile.getHeight();
        // The double modulo keeps the shift within 0 to tw-1 even for negative positions. With tw
        // 16 and left -5 it gives 11, so drawing starts 11 pixels left of x. A tile of zero size
        // throws ArithmeticException.
        int startX = x - ((left % tw) + tw) % tw;
        int startY = y - ((top % th) + th) % th;
        for (int ty = startY; ty < y + h; ty += th) {
            for (int tx = startX; tx < x + w; tx += tw) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
