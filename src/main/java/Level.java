/*
 * Builds a level from a text resource of "key=value" lines, then stands each parsed actor on a
 * slot whose object type can hold one. init must follow construction: it lays out the ground and
 * loads the saved record, and only then are stars and levelBase worked out from the score, since
 * the threshold table depends on whether a team name was loaded. save and load use one record in
 * the store "level", holding the score, the end flag, the 220 slot state bytes and the team name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * The level: its ground, 110 object slots (type, x, y), the 11 map items, the actors standing on
 * the slots, and the score and stars of the player's team, kept in the record store "level".
 */
public final class Level {

    /** Object types that actors stand on. */
    private static final int[] STANDS = { 1, 2, 3, 45, 46, 47 };

    public String title;

    public int widthInTiles;

    public int heightInTiles;

    public TileTable ground;

    /** 110 slots of { type, x, y }; type 0 is empty. */
    public final int[][] objects = new int[110][3];

    /** Two states per object slot, read by the slot markers. */
    public byte[] flags = new byte[220];

    public int actorCount;

    public boolean finished;

    public boolean helpPending;

    public boolean checked;

    public int score;

    public int stars;

    public int levelBase;

    public String playerName;

    public String teamName;

    /**
     * Eleven rows of x, y; a twelfth "item" line runs past the array and throws.
     */
    private final int[][] items = new int[11][2];

    /**
     * Always as long as actorCount, since setActorCount sets both.
     */
    private Actor[] actors = new Actor[0];

    private boolean stored;

    /**
     * Reads the level resource: "title=", "size=w,h", "item=x,y", "object=type,x,y" and
     * "actor=..." lines (see Actor).
     */
    public Level(int resource) {
        String[] lines = DCLonely.readTable(resource);
        int item = 0;
        int slot = 0;
        for (int i = 0; i < lines.length; i++) {
            // Every line needs an "=": the key is the text before the first one and the value
            // everything after, so a value may hold "=". Lines with other keys are ignored.
            String key = lines[i].substring(0, lines[i].indexOf('='));
            String value = lines[i].substring(key.length() + 1);
            String[] f = DCLonely.split(value, ',');
            if (key.equals("title")) {
                title = value;
            } else if (key.equals("size")) {
                widthInTiles = Integer.parseInt(f[0]);
                heightInTiles = Integer.parseInt(f[1]);
            } else if (key.equals("item")) {
                items[item][0] = Integer.parseInt(f[0]);
                items[item++][1] = Integer.parseInt(f[1]);
            } else if (key.equals("object")) {
                for (int j = 0; j < 3; j++) {
                    // A 111th "object" line runs past the slots and throws.
                    objects[slot][j] = Integer.parseInt(f[j]);
                }
                slot++;
            } else if (key.equals("actor")) {
                // The array grows by one per actor line and the parsed actor replaces the blank
                // one made for it.
                setActorCount(actorCount + 1);
                actors[actorCount - 1] = Actor.parse(value);
            }
        }
        // Slots are handed out after all lines are read, so actor lines may come before object
        // lines.
        initActors();
    }

    /**
     * Lays the ground out of the background image and loads the saved state.
     */
    public final void init(MenuIcon[] icons, Image background) {
        ground = new TileTable(background);
        // Loading with true also restores the team name, which picks the registered thresholds
        // below.
        stored = load(true);
        // Help waits only in the premium build and only when nothing was saved yet.
        helpPending = DCLonely.premium && !stored;
        stars = 0;
        levelBase = 0;
        // Unregistered with score 350: 350 is at least 100, so levelBase is 100 and stars 1; 250
        // is at least 200, so levelBase is 300 and stars 2; 50 is under 400, so it ends there.
        // Stars never pass 5.
        while (stars < 5 && experience() - levelBase >= thresholds()[stars]) {
            levelBase += thresholds()[stars++];
        }
    }

    private int[] thresholds() {
        return isRegistered() ? GameCanvas.registeredThresholds : GameCanvas.defaultThresholds;
    }

    public final int experience() {
        return score;
    }

    public final boolean isRegistered() {
        // A team name comes only from a loaded record.
        return teamName != null;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean hasData() {
        return stored;
    }

    public final int itemX(int item) {
        return items[item][0];
    }

    public final int itemY(int item) {
        return items[item][1];
    }

    public final Actor getActor(int index) {
        return actors[index];
    }

    public final String nameAt(int index) {
        return actors[index].name;
    }

    public final void setActorCount(int count) {
        Actor[] grown = new Actor[count];
        // Shrinking keeps the first count actors; growing fills the new places with blank actors,
        // which have no slot and a null name.
        System.arraycopy(actors, 0, grown, 0, Math.min(count, actors.length));
        for (int i = actors.length; i < count; i++) {
            grown[i] = new Actor();
        }
        actors = grown;
        actorCount = count;
    }

    /**
     * Stands each actor on the next free slot that can hold one.
     */
    public final void initActors() {
        int slot = 0;
        for (int i = 0; i < actorCount; i++) {
            // Slots are taken in order and each at most once, because slot moves on past every
            // slot it hands out.
            while (slot < objects.length && !stands(objects[slot][0])) {
                slot++;
            }
            // When the slots run out the actor gets -1, and getActorX and getActorY then give 0.
            actors[i].tileIndex = slot < objects.length ? slot++ : -1;
        }
    }

    private static boolean stands(int type) {
        for (int i = 0; i < STANDS.length; i++) {
            if (STANDS[i] == type) {
                return true;
            }
        }
        return false;
    }

    public final int getActorX(int index) {
        int slot = actors[index].tileIndex;
        return slot < 0 ? 0 : objects[slot][1];
    }

    public final int getActorY(int index) {
        int slot = actors[index].tileIndex;
        return slot < 0 ? 0 : objects[slot][2];
    }

    public final boolean isActorFacingLeft(int index) {
        return actors[index].getProperty(1) == 1;
    }

    /**
     * Whether a quest is marked new; clear takes the marks off.
     */
    public final boolean hasAlert(boolean clear) {
        boolean alert = false;
        // The loop goes through every quest even after finding a new one, so clear takes off all
        // the marks.
        for (int q = 0; q < Actor.getQuestCount(); q++) {
            alert |= Actor.isQuestNew(q);
            if (clear) {
                Actor.setQuestNew(q, false);
            }
        }
        return alert;
    }

    /**
     * Writes the score, the end state and the slot states; all also writes the team.
     */
    public final boolean save(boolean all) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(score);
            out.writeBoolean(finished);
            out.write(flags);
            // With all false, or without a team, an empty name is written; load treats it as no
            // team and leaves teamName as it is in memory.
            out.writeUTF(all && teamName != null ? teamName : "");
            DCLonely.writeRecord("level", bytes.toByteArray());
            // From now on hasData reports true.
            stored = true;
            return true;
        } catch (Exception e) {
            // On any error nothing changes here and the caller gets false.
            return false;
        }
    }

    /**
     * Reads what save wrote; all also reads the team. False where nothing is saved.
     */
    public final boolean load(boolean all) {
        try {
            byte[] record = DCLonely.readRecord("level");
            if (record == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            score = in.readInt();
            finished = in.readBoolean();
            in.readFully(flags);
            String team = in.readUTF();
            // Loading with false, or an empty saved name, leaves the current teamName untouched.
            if (all && team.length() > 0) {
                teamName = team;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
