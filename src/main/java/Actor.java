/*
 * Holds one person of the level, parsed from a single text line, with its sprite properties and a
 * table of held item counts. The level parses actors, gives each a slot, and draw later picks a
 * frame from one animation counter that all actors share and that tick advances. The static half
 * holds two parallel mark arrays for quests. setQuestCount must run before any quest mark is read
 * or set, because both arrays start empty.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A person of the level, standing on an object slot, with the items the person holds. The static
 * part keeps the quests (the items of the tab screens): done and new marks by quest index.
 */
public final class Actor {

    /**
     * done and fresh always have the same length, because setQuestCount replaces both at once;
     * getQuestCount reads the length of done.
     */
    private static boolean[] done = new boolean[0];

    private static boolean[] fresh = new boolean[0];

    /**
     * Shared by every actor, so all walking actors change frame on the same ticks.
     */
    private static int animation;

    public String name;

    /** 0 stands, 1 walks. */
    public int state;

    /** The object slot the actor stands on. */
    public int tileIndex = -1;

    /** 0 sprite index, 1 facing left when 1, 2 and 3 the sprite frames to stand and walk. */
    private final int[] properties = new int[5];

    private String description = "";

    private boolean alternateText;

    private int progress;

    private final Hashtable items = new Hashtable();

    public final void setProperty(int index, int value) {
        properties[index] = value;
    }

    final int getProperty(int index) {
        return properties[index];
    }

    /**
     * Reads "name|description|alternate wording 0/1|progress|sprite|facing|key:count,key:count".
     */
    static Actor parse(String line) {
        // Fields 0 to 5 must be present, or the array access below throws; field 6 is optional.
        // split keeps empty fields, so "a||0|..." gives an empty description.
        String[] f = DCLonely.split(line, '|');
        Actor actor = new Actor();
        actor.name = f[0];
        actor.description = f[1];
        actor.alternateText = f[2].equals("1");
        actor.progress = Integer.parseInt(f[3]);
        actor.properties[0] = Integer.parseInt(f[4]);
        actor.properties[1] = Integer.parseInt(f[5]);
        // Frame 2 stays 0 and frame 3 becomes 1, so a walking actor alternates between sprite
        // frames 0 and 1.
        actor.properties[3] = 1;
        String[] held = f.length > 6 ? DCLonely.split(f[6], ',') : new String[0];
        for (int i = 0; i < held.length; i++) {
            int colon = held[i].indexOf(':');
            // Each entry is split at its first colon into key and count; an entry with a key seen
            // before replaces the earlier count.
            actor.items.put(Integer.valueOf(held[i].substring(0, colon)), Integer.valueOf(held[i].substring(colon + 1)));
        }
        return actor;
    }

    public final int countOf(Integer key) {
        Integer count = (Integer) items.get(key);
        // A key the actor does not hold counts as 0.
        return count == null ? 0 : count.intValue();
    }

    public final String description() {
        return description;
    }

    public final boolean usesAlternateText() {
        return alternateText;
    }

    public final int getProgress() {
        return progress;
    }

    /**
     * Paints the actor's sprite with its feet at x, y; a selection box marks the chosen one. Actors
     * on a still slot and portraits do not walk.
     */
    public final void draw(Graphics g, int x, int y, boolean still, boolean selected, boolean portrait) {
        // Nothing is drawn while the player has no icon array or the sprite slot is empty.
        MenuIcon sprite = DCLonely.player.icons == null ? null : DCLonely.player.icons[properties[0]];
        if (sprite == null) {
            return;
        }
        int frame = properties[2];
        if (!still && !portrait && state == 1) {
            // Each frame lasts four ticks: animation 0 to 3 gives the stand frame, 4 to 7 the walk
            // frame, 8 to 11 the stand frame again.
            frame = animation / 4 % 2 == 0 ? properties[2] : properties[3];
        }
        sprite.setFrame(frame);
        sprite.paint(g, x, y);
        if (selected) {
            g.setColor(0xffffff);
            // drawRect covers w + 1 pixels, so with the top-left moved 2 pixels out and 3 added to
            // each size the box clears the sprite by 2 pixels on every side.
            g.drawRect(x - sprite.getOffsetX() - 2, y - sprite.getOffsetY() - 2, sprite.getWidth() + 3, sprite.getHeight() + 3);
        }
    }

    static void tick() {
        animation++;
    }

    /**
     * Gives the actors' sprites to the canvas to load.
     */
    public static void bind(GameCanvas canvas) {
        // The player's sprite goes first, then one request per actor; actors sharing a sprite
        // index request it again.
        canvas.loadSprite(DCLonely.player.spriteIndex);
        for (int i = 0; i < DCLonely.level.actorCount; i++) {
            canvas.loadSprite(DCLonely.level.getActor(i).properties[0]);
        }
    }

    public static String categoryTitle(int category) {
        // Category 0 maps to text 590, category 1 to 591, and so on.
        return GameUtil.getText(590 + category);
    }

    public static int getQuestCount() {
        return done.length;
    }

    static void setQuestCount(int count) {
        // Every quest starts neither done nor new.
        done = new boolean[count];
        fresh = new boolean[count];
    }

    public static boolean isDone(int quest) {
        return done[quest];
    }

    static void setDone(int quest, boolean value) {
        done[quest] = value;
    }

    public static boolean isQuestNew(int quest) {
        return fresh[quest];
    }

    public static void setQuestNew(int quest, boolean value) {
        fresh[quest] = value;
    }
}
