/*
 * Holds the hero's progress and ties it to the quest table and to Actor's per-quest flags. The
 * constructor reads the table once. prepare and currentIn treat lastUnlocked as the limit of what
 * may be played. save and load move the same fields in one fixed order through a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * The hero: name, rank, health, the quests by category and the day of the last start, kept in
 * the record store "player".
 */
public final class Player {

    /** Text id of the quest table, "category|name" per line. */
    private static final int QUEST_TABLE = 5;

    public String name;

    public int lastDay;

    /** The game's sprites, by index. */
    public MenuIcon[] icons;

    /** Sprite index of the hero. */
    public int spriteIndex = 2;

    private int rank = 1;

    private int hp = 10;

    private int maxHp = 10;

    private int lastUnlocked;

    private String[] questNames = new String[0];

    private int[] categories = new int[0];

    public Player() {
        // Each line gives a category number and a name, and a non-numeric category makes parseInt
        // throw. Actor is told the quest count.
        String[] lines = DCLonely.readTable(QUEST_TABLE);
        questNames = new String[lines.length];
        categories = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] f = DCLonely.split(lines[i], '|');
            categories[i] = Integer.parseInt(f[0]);
            questNames[i] = f[1];
        }
        Actor.setQuestCount(lines.length);
    }

    public final String nameOf(int quest) {
        return questNames[quest];
    }

    public final int getQuestCategory(int quest) {
        return categories[quest];
    }

    public final int lastUnlocked() {
        return lastUnlocked;
    }

    /**
     * The first quest of the category that is unlocked and not done, or -1.
     */
    public final int currentIn(int category) {
        // Quests past lastUnlocked are never returned even when they match, and the lowest
        // matching index wins.
        for (int q = 0; q <= lastUnlocked && q < categories.length; q++) {
            if (categories[q] == category && !Actor.isDone(q)) {
                return q;
            }
        }
        return -1;
    }

    /**
     * Unlocks the quest after the done ones, marking it new.
     */
    public final void prepare() {
        int next = 0;
        // next stops at the first quest not done. With quests 0 and 1 done and lastUnlocked 1,
        // quest 2 is unlocked and marked new, and a second call changes nothing. With all quests
        // done, next equals the length and nothing happens.
        while (next < categories.length && Actor.isDone(next)) {
            next++;
        }
        if (next > lastUnlocked && next < categories.length) {
            lastUnlocked = next;
            Actor.setQuestNew(next, true);
        }
    }

    public final boolean hasSave() {
        // load turns an empty stored name into null, so a record saved without a name still counts
        // as no save.
        return name != null;
    }

    /**
     * Starts the hero over; a new game also forgets the quests done.
     */
    public final void reset(boolean newGame) {
        // name and lastDay are kept; without newGame, so are lastUnlocked and the quest flags.
        rank = 1;
        hp = maxHp;
        if (newGame) {
            lastUnlocked = 0;
            for (int q = 0; q < categories.length; q++) {
                Actor.setDone(q, false);
                Actor.setQuestNew(q, false);
            }
        }
    }

    public final int getRank() {
        return rank;
    }

    final void setRank(int rank) {
        this.rank = rank;
    }

    public final int getHp() {
        return hp;
    }

    public final int getMaxHp() {
        return maxHp;
    }

    private MenuIcon sprite() {
        // Null until icons is assigned; the size getters then report 0 and draw paints nothing.
        return icons == null ? null : icons[spriteIndex];
    }

    public final int getHeight() {
        return sprite() == null ? 0 : sprite().getHeight();
    }

    public final int getWidth() {
        return sprite() == null ? 0 : sprite().getWidth();
    }

    public final void draw(Graphics g, int x, int y, boolean still, boolean selected, boolean portrait) {
        if (sprite() != null) {
            // setFrame also zeroes the tick counter, so even an animated hero sprite stays on
            // frame 0 here.
            sprite().setFrame(0);
            sprite().paint(g, x, y);
        }
    }

    final void save() throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order must match load exactly. A null name is written as an empty string, and
        // maxHp is not stored.
        out.writeUTF(name == null ? "" : name);
        out.writeInt(rank);
        out.writeInt(hp);
        out.writeInt(lastDay);
        out.writeInt(lastUnlocked);
        for (int q = 0; q < categories.length; q++) {
            out.writeBoolean(Actor.isDone(q));
        }
        DCLonely.writeRecord("player", bytes.toByteArray());
    }

    final void load() throws IOException, RecordStoreException {
        byte[] record = DCLonely.readRecord("player");
        if (record == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        String saved = in.readUTF();
        name = saved.length() == 0 ? null : saved;
        rank = in.readInt();
        hp = in.readInt();
        lastDay = in.readInt();
        lastUnlocked = in.readInt();
        // Reads one flag per quest in the current table, so a record holding fewer flags ends the
        // stream and readBoolean throws EOFException.
        for (int q = 0; q < categories.length; q++) {
            Actor.setDone(q, in.readBoolean());
        }
    }
}
