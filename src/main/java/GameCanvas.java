/*
 * Runs a logo splash, then the game's menu and map front end on a MIDP canvas. The splash
 * constructor unwraps an RC4-encrypted, SHA-1-tagged payload into a logo and a 20-entry string
 * table. run adds 64 to checksumBase per shown frame up to 2048, and many later methods return
 * early unless a hashed table entry minus checksumBase matches a stored constant. runGame drives
 * loadStep through 276 steps, then loops update and repaint every 50 ms. Input handlers set
 * nextScreen or flags that update applies once per frame through setScreen; ids below 1000 index
 * screens, and 1000 to 1005 are camera map states.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A final Canvas, so it cannot be subclassed. Implementing Runnable lets the same object that the
 * display paints also be handed to a Thread.
 * 游戏画布，负责界面切换与绘制。
 * Screen ids index the 106-slot screens array; -1 in nextScreen and currentScreen means no screen
 * is selected.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen shown now: below 1000 an index into screens, 1000 the start-up prompt check, 1001 the
     * map item menu, 1002 profile browsing, 1003 and 1005 looping camera tours, 1004 the pan to
     * the player, and -1 before the first switch.
     */
    public int currentScreen;

    /**
     * 下一个界面的id
     */
    public int nextScreen;

    /**
     * Recorded by pause and restored by runOption when the pause screen's style 15 is chosen.
     */
    public int screenBeforePause;

    /**
     * While true, setScreen skips the reset of the menu it switches to. setScreen clears it again
     * unless the screen is 78 or menuMode is 2, and activateSelected clears it on every map item.
     */
    private boolean keepMenuState;

    /**
     * Static, so one array is shared by every GameCanvas instance.
     * 地图图片资源
     */
    private static MenuIcon[] sprites;

    /**
     * Icon load states: 0 not wanted, 1 requested, 4 queued, 2 and 5 loaded from 1 and 4, and 3
     * dropped and reset to 0 at the start of the next load.
     * 图片状态标记
     */
    private byte[] iconStates;

    /**
     * Experience span per star count, indexed by the current stars (0 to 4). buildStatusMenu uses
     * it for registered levels outside game mode 1.
     */
    public static int[] registeredThresholds;

    /**
     * Experience span per star count used by buildStatusMenu when registeredThresholds does not
     * apply.
     */
    public static int[] defaultThresholds;

    /**
     * Titles for menuLabels; initMenuLabels fills indices 0 to 4 and leaves the rest null.
     */
    private String[] labelTitles;

    /**
     * Blank static final: Java requires exactly one assignment during class initialization. Only
     * the reference is fixed, so the bytes can still be changed.
     */
    // Main menu neighbour tables: the item reached from each item by left, right, up and down.
    private static final byte[] menuLeft;

    /**
     * Right neighbours: for example, right from item 3 wraps back to 0 and from 10 to 8.
     */
    private static final byte[] menuRight;

    /**
     * Up neighbours: the top row goes to the bottom row, so up from 0 is 8.
     */
    private static final byte[] menuUp;

    /**
     * Down neighbours; items 3 and 7 point at each other because the bottom row has only three
     * items.
     */
    private static final byte[] menuDown;

    /**
     * Map item under the marker, 0 to 10, indexing the neighbour tables and menuLabels; setScreen
     * sets it to 11 for profile browsing so that label 11 shows the actor name.
     */
    private int selectedItem;

    /**
     * Twice the height of label 0, set by initMenuLabels. barSlide at this value pushes the bottom
     * bar fully off the screen.
     */
    private static int barSlideMax;

    /**
     * 镜头移动进度，0..256
     */
    private int cameraProgress;

    /**
     * Fixed-point centre of the view in level pixels; drawMap converts it with FixedPoint.toInt
     * and subtracts half the screen size to get the top-left corner.
     */
    private int cameraX;

    private int cameraY;

    /**
     * Fixed-point end point of the current pan, set by moveCamera and copied into cameraX when
     * progress reaches 256.
     */
    private int cameraTargetX;

    private int cameraTargetY;

    /**
     * Fixed-point point the pan started from, captured by moveCamera so that updateCamera can
     * blend from a fixed origin.
     */
    private int cameraStartX;

    private int cameraStartY;

    /**
     * Mode chosen by a soft key style; update runs runOption only when setOption has stored the
     * style here. activateSelected sets 1, 2 or 3 for map items, and resetMenu sets 0.
     */
    private int menuMode;

    /**
     * handleInput stops passing keys to the current menu while this is 21, as it does while
     * menuMode is 19.
     */
    private int overlayState;

    /**
     * 106 menu slots built by buildScreens and replaced wholesale by clearMenus; runAction opens
     * an action id only when its slot is filled.
     */
    private Menu[] screens;

    /**
     * Pixels taken off a panel's width and height while it opens; drawMenu and drawHud paint the
     * menu's contents only once it is 0.
     */
    private int shrink;

    /**
     * True while updateEffects is shrinking shrink toward 0 over 512 ms of zoomTime.
     */
    private boolean zooming;

    /**
     * 1 after key 4 and -1 after key 6 on a tab screen, telling drawHud which way the old and new
     * panels move; 0 when no slide is running.
     */
    private int slideDirection;

    /**
     * Pixels the slide still has to travel; updateEffects takes 35 off per frame whatever the
     * frame time. For example, width 240 and menuWidth 186 give 240 - 27 = 213, which reaches 0
     * after seven frames.
     */
    private int slideOffset;

    /**
     * Tab screen being slid away, painted beside the new one by drawHud.
     */
    private int slideFromScreen;

    /**
     * Level background loaded in load step 1 and handed to the level in step 2; releaseImages
     * nulls it.
     */
    private static Image backgroundImage;

    /**
     * Tile pattern drawn over the whole screen by drawMap when asked for an overlay; loaded in
     * step 1 and nulled by releaseImages.
     */
    private static Image overlayImage;

    /**
     * Count shown by showProfileResult, with the singular texts when it is 1; showProfileInfo
     * resets it to 0.
     */
    private int resultCount;

    /**
     * Actor index browsed on screen 1002, kept in 0..actorCount-1 by wrapping and by
     * wrapSelection.
     */
    private int selectedProfile;

    /**
     * Reset to 0 when map item 1 is activated.
     */
    private int listOffset;

    /**
     * Shared by all static menu builders as their default width.
     */
    public static int menuWidth;

    public static int menuHeight;

    /**
     * Player width plus 20, set in the final load step.
     */
    private int cursorFrame;

    /**
     * Names offered by buildNameMenus; each entry must be non-null, because equals is called on
     * it.
     */
    public String[] nameList;

    public String[] descriptions;

    /**
     * Which way the talk target faces: the camera stops on the opposite side, and drawMapScreen
     * anchors the panel frame with 8 instead of 4.
     */
    private boolean isLeftFacing;

    /**
     * Milliseconds spent on a map screen with talkText set; drawMapScreen shows the speech box
     * from 300 ms on, and leaving those screens resets it to 0.
     */
    private int talkTimer;

    /**
     * Text of the speech box, set to the browsed actor's name by openInfoScreen.
     */
    private String talkText;

    /**
     * Speaker 2 gets a different speech box fill colour; the constructor starts it at -1.
     */
    private int speaker;

    public String[] labels;

    /**
     * Per quest category, the row of the category's current quest; filled by buildLevelMenus.
     */
    private int[] selectedRows;

    /**
     * Resource id per icon index, read in load step 0 for indices 1 to 271; index 0 stays 0, so
     * its load step skips it.
     */
    private int[] resourceIds;

    /**
     * Each point is multiplied by 24 and 12 to get pixels, so {30, 10} becomes (720, 120).
     */
    private static final int[][] pathPoints;

    /**
     * Index of the pathPoints entry the tour is heading to; update steps it on each arrival and
     * wraps it modulo the point count.
     */
    private int pathIndex;

    /**
     * Milliseconds screen 1004 waits after the pan has arrived: 0 when coming from screen 90 and
     * 4000 otherwise.
     */
    private int waitTime;

    /**
     * Bottom bar labels: 0 to 13 built by initMenuLabels, with 11 retitled to the browsed actor's
     * name; slot 14 stays null.
     */
    private Menu[] menuLabels;

    /**
     * One-line title box shown across the top while on a map state, built in the final load step
     * for registered levels.
     */
    private Menu noticeBox;

    private boolean showNotice;

    /**
     * Milliseconds left for the notice, 10000 when it is set and counted down by update.
     */
    private int noticeTimeout;

    /**
     * The level's flag array, two entries per object cell (i << 1 and the next one); drawMap picks
     * marker 243 for 1, 244 for 2 and 245 for other non-zero values.
     */
    private byte[] slotStates;

    /**
     * Picture on the about screen, loaded once and kept statically until releaseImages nulls it.
     */
    private static Image aboutImage;

    private int songIndex;

    public static String playerName;

    /**
     * Screen saved by setOption when a style is refused while the game is locked; runOption
     * returns to it from screen 101.
     */
    private int screenBeforeLock;

    /**
     * Makes sure one finished level adds to DCLonely.progressCount only once per canvas.
     */
    private boolean completionCounted;

    /**
     * While true, keys 4 and 6 no longer switch the browsed profile on screen 1002.
     */
    private boolean inputLocked;

    /**
     * Milliseconds since the zoom started; updateEffects caps its effect at 512.
     */
    private int zoomTime;

    /**
     * Optional second text for the start-up prompt; when set it fills text slot 102 and gives the
     * prompt the 102 style.
     */
    private String defaultText;

    /**
     * Screen opened by style 102 through openScreen: 5 after a successful save check, 25 for a
     * message with detail, -1 otherwise.
     */
    private int actionCode;

    /**
     * Static, so stashed menus outlive both screens arrays and canvas instances until
     * restoreWidgets empties the slots.
     */
    private static Menu[] savedWidgets;

    private int viewX;

    /**
     * While true, the camera moves at twice the speed and the screen-8 menu is not activated;
     * update clears it and activates the menu when the pan arrives.
     */
    private boolean talkView;

    /**
     * Set by a select press on screen 1001; the next update consumes it and calls
     * activateSelected.
     */
    private static boolean selectPressed;

    /**
     * Half the player width plus 5, the height of the band drawTopBar draws above the player.
     */
    private int topBarInset;

    /**
     * False when the final load step found no save; screen 1004 then ends at screen 42 instead of
     * the map.
     */
    public boolean saveAvailable;

    /**
     * Pixels the bottom bar is pushed down: 0 fully shown, barSlideMax hidden; drawMenuBar moves
     * it 10 per draw.
     */
    private int barSlide;

    /**
     * When set, activating map item 3 opens screen 76 once and clears it; buildScreens also builds
     * screens 76 and 77 on premium builds.
     */
    public static boolean showIntro;

    /**
     * Lets showStartupPrompt run the level save check once; it is cleared after the premium branch
     * runs.
     */
    public static boolean checkPending;

    public static GameFont font;

    public static GameFont secondaryFont;

    /**
     * Lets drawTopBar draw the flash once per zoom: cleared after drawing and set again once
     * shrink is back to 0.
     */
    private static boolean flashReady;

    /**
     * The 20 entries start as decimal text of ints from the payload and are then decoded in place
     * by paint; the checks hash entries 1, 5, 6, 7, 12, 13, 14 and 18.
     */
    private static String[] encodedStrings;

    /**
     * Payload bytes, dropped to null as soon as the logo has been built from them.
     */
    private static byte[] data;

    /**
     * Number of table entries paint has decoded so far, one per splash paint, up to 20.
     */
    private int stringsDecoded = 0;

    /**
     * Milliseconds per splash frame; it is also the amount each shown frame adds to checksumBase.
     */
    private int frameDelay;

    /**
     * The splash ends when checksumBase reaches this: 2048 / 64 = 32 shown frames.
     */
    private long timeLimit;

    /**
     * Static: 0 at splash construction, 64 more per shown splash frame, and 2048 when run leaves
     * its loop. Every check subtracts it from a hash, so checks made before the splash ends see a
     * different value.
     */
    private static long checksumBase;

    /**
     * Static MIDlet used to show the splash, to end the app on a load failure and to launch the
     * game.
     */
    private static MIDlet midlet;

    private Image logoImage;

    /**
     * The first payload byte must equal this, or unwrapPayload throws.
     */
    private byte headerMarker = (byte)2;

    /**
     * RC4 permutation of 0..255, set up by initRc4 and stepped by rc4Crypt.
     */
    private final byte[] rc4State = new byte[256];

    /**
     * RC4 counters, saved between rc4Crypt calls so that successive calls continue one keystream.
     */
    private int rc4I;

    private int rc4J;

    /**
     * SHA-1 chaining words; checksumBias holds the third word, and sha1Block and sha1Finish use it
     * as such.
     */
    private int sha1H0;

    private int sha1H1;

    private int checksumBias;

    private int sha1H3;

    private int sha1H4;

    /**
     * Counts bits, not bytes: sha1Block adds 512 per 64-byte block, and sha1Finish adds the
     * buffered bytes times 8.
     */
    private long sha1ByteCount;

    /**
     * Bytes waiting in sha1Buffer for a full 64-byte block, 0 to 63.
     */
    private int sha1BufferLength;

    /**
     * Allocated by sha1Reset and released by sha1Finish, so a new hash needs sha1Reset before
     * sha1Update.
     */
    private byte[] sha1Buffer;

    private int[] sha1Words;

    /**
     * 0 during the splash and 1 after unlock; until then paint shows only the logo, keys are
     * ignored, currentTime returns 0, openResource returns null and currentDisplayable returns
     * null.
     */
    private static int stringCursor;

    private static int keyConstant0 = 1788025160;

    /**
     * Compared by initMenuLabels with the hash of entry 1.
     */
    private static long checkKey1 = 53992528L;

    private static int keyConstant2 = -36140827;

    private static long keyConstant3 = 19526L;

    private static int keyConstant4 = 1942932262;

    /**
     * Compared by restoreWidgets and checkIntegrity5 with the hash of entry 5.
     */
    private static long expectedHash5 = 1841584988L;

    /**
     * Compared by playIdleSound and showMenuList with the hash of entry 6.
     */
    private static int listIntegrityKey = -1212277362;

    /**
     * Compared by startTalkView with the hash of entry 7.
     */
    private static long talkIntegrityKey = -1056868481;

    private static int keyConstant8 = -282332950;

    private static long keyConstant9 = (long)-808682139;

    private static int keyConstant10 = -516222615;

    private static long keyConstant11 = -1380667793;

    /**
     * Compared by updateEffects with the hash of entry 12.
     */
    private static int effectIntegrityKey = 1261682189;

    /**
     * Compared by handleInput, slideCategory and checkIntegrity13 with the hash of entry 13.
     */
    private static long checkKey13 = (long)-277845132;

    /**
     * Holds the same value as effectIntegrityKey.
     */
    private static int expectedHash14 = 1261682189;

    private static long keyConstant15 = (long)-1345911300;

    private static int keyConstant16 = 551661998;

    private static long keyConstant17 = (long)-561987249;

    /**
     * Compared by checkIntegrity18 with the hash of entry 18.
     */
    private static int expectedHash18 = 2012448541;

    private static long keyConstant19 = 452322091L;

    static {
        // Map items 0-3, 4-7 and 8-10 stand in three rows; left and right wrap within a row.
        menuLeft = new byte[] { 3, 0, 1, 2, 7, 4, 5, 6, 10, 8, 9 };
        // Each table holds 11 entries, one per map item, so selectedItem stays in 0..10 while it
        // is only moved through them.
        menuRight = new byte[] { 1, 2, 3, 0, 5, 6, 7, 4, 9, 10, 8 };
        // Up from the top row reaches the bottom row, for example 0 goes to 8, and the middle row
        // goes to the top, for example 4 goes to 0.
        menuUp = new byte[] { 8, 9, 10, 7, 0, 1, 2, 3, 4, 5, 6 };
        menuDown = new byte[] { 4, 5, 6, 7, 8, 9, 10, 3, 0, 1, 2 };
        // The camera route of the end scenes, in tiles.
        pathPoints = new int[][] { { 6, 10 }, { 30, 10 }, { 30, 50 }, { 6, 50 } };
        // Filled with numbers by loadResources and decoded by paint before any check reads them.
        encodedStrings = new String[20];
    }

    /**
     * Screens to go back to, most recent on top.
     */
    private final Stack history = new Stack();

    /**
     * Game canvas: sets no screen and the shared layout sizes. Loading and the screens array wait
     * for runGame, so nothing may draw or take keys before the final load step.
     */
    public GameCanvas() {
        this.currentScreen = -1;
        this.nextScreen = -1;
        this.menuMode = 0;
        this.overlayState = 0;
        this.speaker = -1;
        this.labels = new String[3];
        this.saveAvailable = true;
        // Static layout sizes shared by every menu built here. For example, width 240 with scale
        // 2 gives menuWidth = 240 - 50 - 4 = 186.
        menuWidth = GameUtil.getScreenWidth() - 50 - (FixedPoint.getScale() << 1);
        // For example, height 320, bottom bar 20 and scale 2 give menuHeight = 320 - 20 - 100 -
        // 4 = 196.
        menuHeight = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() - 100 - (FixedPoint.getScale() << 1);
    }

    /**
     * Binds the actors to this canvas and marks the interface icons as wanted, so the icon load
     * steps load them. It must follow the allocation of iconStates in load step 0.
     */
    private void requestSprites() {
        Actor.bind(this);
        this.loadSprite(3);
        this.loadSprite(248);
        this.loadSprite(239);
        this.loadSprite(240);
        this.loadSprite(241);
        this.loadSprite(242);
        this.loadSprite(243);
        this.loadSprite(244);
        this.loadSprite(245);
        this.loadSprite(251);
        this.loadSprite(252);
        this.loadSprite(249);
        this.loadSprite(250);
        this.loadSprite(253);
        this.loadSprite(254);
        this.loadSprite(259);
        this.loadSprite(258);
        this.loadSprite(267);
        this.loadSprite(257);
        this.loadSprite(266);
        this.loadSprite(263);
        this.loadSprite(262);
        // Icon 264, the footer icon, is marked 4 instead of 1. Once loaded it becomes 5, which
        // releaseImages does not drop, while icons marked 2 are dropped.
        this.requestPreload(264);
        this.loadSprite(260);
        this.loadSprite(256);
        this.loadSprite(255);
        this.loadSprite(261);
        this.loadSprite(265);
        this.loadSprite(268);
        this.loadSprite(269);
    }

    /**
     * Picks a start-up message (save check, pending message or random tip) and shows it,
     * or opens the first item when there is none.
     */
    private void showStartupPrompt() {
        // Picks at most one message in order: the save check, then a pending message, then a
        // random tip. With no message it goes to the map; with one it builds screen 8 around it.
        String text = null;
        this.defaultText = null;
        this.actionCode = -1;
        // The save check runs once per level, because checked is set, and only while checkPending
        // is set; checkPending is cleared either way.
        if (DCLonely.premium && DCLonely.edition != 1) {
            if (checkPending && !DCLonely.level.checked) {
                // A successful load shows text 351 with the follow-up 458 leading to screen 5; a
                // failed load saves instead.
                if (DCLonely.level.load(true)) {
                    text = GameUtil.getText(351);
                    this.defaultText = GameUtil.getText(458);
                    this.actionCode = 5;
                } else {
                    DCLonely.level.save(false);
                }
                DCLonely.level.checked = true;
            }
            checkPending = false;
        }
        if (text == null && DCLonely.pendingMessage) {
            DCLonely.pendingMessage = false;
            text = DCLonely.messageText;
            if (DCLonely.messageDetail != null) {
                this.defaultText = DCLonely.messageDetail;
                this.actionCode = 25;
            }
        }
        if (text == null) {
            // A bucket from 0 to 8 picks the tip. For example, a random 23 gives 23 % 9 = 5, so
            // text 481 if the level has data; bucket 8, or a bucket whose condition fails, leaves
            // text null and the map opens.
            int bucket = FixedPoint.random() % 9;
            if (DCLonely.tipsOn && bucket == 0) {
                text = GameUtil.getText(475);
            } else if (DCLonely.premium && DCLonely.level.hasData() && DCLonely.helpEnabled && bucket == 1) {
                if (DCLonely.level.score > 0) {
                    text = GameUtil.getText(476);
                } else {
                    text = GameUtil.getText(477);
                }
            } else if (DCLonely.resumeAvailable && bucket >= 2 && bucket <= 4) {
                text = DCLonely.messageText;
                if (DCLonely.messageDetail != null) {
                    this.defaultText = DCLonely.messageDetail;
                }
            } else if (DCLonely.premium && DCLonely.level.hasData() && bucket == 5) {
                text = GameUtil.getText(481);
            } else if (DCLonely.premium && bucket == 6) {
                text = GameUtil.getText(480);
            } else if (bucket == 7) {
                text = GameUtil.getText(479);
            }
        }
        if (text != null) {
            // The player's name fills the message. Screen 8 is rebuilt each time with exit style
            // 14 on the left soft key.
            String message = GameUtil.format(text, new String[] { DCLonely.player.name });
            this.screens[8] = createScreen(2, 1, -1);
            this.screens[8].addItem(0, 1, message, (Image[]) null, 0);
            this.screens[8].setStyle(14, 0);
            // A follow-up puts style 102 on the left key, which runOption turns into
            // openScreen(actionCode); only the save-check case also keeps 14 on the right key.
            if (this.defaultText != null) {
                GameUtil.setText(102, this.defaultText);
                this.screens[8].setStyle(102, 0);
                if (this.actionCode == 5) {
                    this.screens[8].setStyle(14, 1);
                }
            }
            this.screens[8].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
            // Switching to screen 8 makes setScreen start the talk view, so the camera pans to the
            // second actor before the message menu comes up.
            this.nextScreen = 8;
            return;
        }
        // selectItem queues screen 1001, so update stops calling this method on the next frame.
        this.selectItem(0, false);
    }

    /**
     * Keeps five screens (8, 5, 0, 2 and 46) in a fresh static array so that they survive a
     * rebuild of screens. restoreWidgets puts them back.
     */
    public final void saveWidgets() {
        savedWidgets = new Menu[5];
        if (this.screens[8] != null) {
            savedWidgets[0] = this.screens[8];
        }
        if (this.screens[5] != null) {
            savedWidgets[1] = this.screens[5];
        }
        if (this.screens[0] != null) {
            savedWidgets[2] = this.screens[0];
        }
        if (this.screens[2] != null) {
            savedWidgets[3] = this.screens[2];
        }
        if (this.screens[46] != null) {
            savedWidgets[4] = this.screens[46];
        }
    }

    /**
     * Must follow saveWidgets, because savedWidgets is read without a null check. When the check
     * below fails, the stash is left untouched.
     */
    public final void restoreWidgets() {
        // integrity check against the encoded string table
        if (expectedHash5 != ((long) hashString(encodedStrings[5])) - checksumBase) {
            return;
        }
        if (savedWidgets[0] != null) {
            this.screens[8] = savedWidgets[0];
            // Layouts are reapplied because the restored menus may carry sizes from before the
            // layout sizes changed.
            this.screens[8].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        }
        if (savedWidgets[1] != null) {
            this.screens[5] = savedWidgets[1];
            this.screens[5].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        }
        if (savedWidgets[2] != null) {
            this.screens[0] = savedWidgets[2];
            this.screens[0].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        }
        if (savedWidgets[3] != null) {
            this.screens[2] = savedWidgets[3];
            this.screens[2].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        }
        if (savedWidgets[4] != null) {
            this.screens[46] = savedWidgets[4];
            // Screen 46 is laid out to menuHeight; the other restored screens to half the screen
            // height.
            this.screens[46].layout(menuWidth, menuHeight);
        }
        // Emptying the slots makes a second restore without a new saveWidgets a no-op.
        savedWidgets[0] = null;
        savedWidgets[1] = null;
        savedWidgets[2] = null;
        savedWidgets[3] = null;
        savedWidgets[4] = null;
    }

    /**
     * which -1 builds every group; 2 is the level tabs, 4 profiles, 1 results, 3 settings, 6 the
     * guide, 5 options and 7 about. The array is new each call, so a partial build loses every
     * screen outside that group and the fixed ones below.
     */
    public final void buildScreens(int which) {
        this.screens = new Menu[106];
        if (which == -1 || which == 2) {
            this.buildLevelMenus();
        }
        if (which == -1 || which == 4) {
            this.buildProfileScreen();
        }
        if (which == -1 || which == 1) {
            this.buildResultScreens();
        }
        if (which == -1 || which == 3) {
            this.buildSettingsScreen();
        }
        if (which == -1 || which == 6) {
            this.buildGuideScreen();
        }
        if (which == -1 || which == 5) {
            this.buildOptionsScreen();
        }
        if (which == -1 || which == 7) {
            this.buildAboutScreen();
        }
        // The help screens (35, 16, and 80, 83 and 90 on premium builds) are built only while the
        // player has no save.
        if (!DCLonely.player.hasSave() && this.screens[35] == null) {
            this.buildHelpScreen();
        }
        this.screens[45] = createWidget(224, 225, null, 2, 7);
        if (DCLonely.premium) {
            this.screens[20] = createWidget(357, 356, null, 1, 0);
            if (!DCLonely.level.hasData() || DCLonely.edition == 1) {
                this.screens[39] = createWidget(361, 362, null, 2, 7);
                this.screens[40] = createWidget(361, 363, null, 2, 7);
            }
        }
        this.screens[67] = createWidget(465, -1, null, 1, 0);
        // Screen 74, the title menu: index counts rows, so optional items leave no gaps. At most
        // eight items fit the eight rows; actions of 500 and above fall outside screens, so
        // runAction ignores them.
        int index = 0;
        this.screens[74] = createScreen(0, 8, -1);
        if (DCLonely.linkEnabled) {
            index++;
            // With linking on, the link item takes row 0 and index already points at row 1.
            this.screens[74].addItem(0, 0, GameUtil.getText(207), sprites[266], 72);
        }
        this.screens[74].addItem(index++, 0, GameUtil.getText(320), sprites[260], 508);
        this.screens[74].addItem(index++, 0, GameUtil.getText(328), sprites[258], 1001);
        if (DCLonely.tipsOn) {
            this.screens[74].addItem(index++, 0, GameUtil.getText(206), sprites[266], 507);
        }
        if (DCLonely.helpEnabled) {
            this.screens[74].addItem(index++, 0, GameUtil.getText(211), sprites[265], 502);
        }
        this.screens[74].addItem(index++, 0, GameUtil.getText(222), sprites[256], 78);
        this.screens[74].addItem(index++, 0, GameUtil.getText(378), sprites[263], 75);
        this.screens[74].addItem(index, 0, GameUtil.getText(325), sprites[259], 17);
        // Placed above the footer image, with 10 + 20 pixels of margin and the bottom bar removed.
        this.screens[74].layout(menuWidth - 30, GameUtil.getScreenHeight() - DCLonely.footerImage.getHeight() - 10 - 20 - GameUtil.getBottomBarHeight());
        this.screens[74].setStyle(0, 0);
        this.screens[74].setStyle(6, 1);
        if (DCLonely.premium) {
            this.screens[41] = createWidget(412, 413, null, 12, 13);
        } else {
            this.screens[41] = createWidget(412, 414, null, 12, 13);
        }
        this.screens[42] = createWidget(415, 416, null, 12, 0);
        this.screens[43] = createWidget(417, 418, null, 1, 0);
        // Screens 76 and 77 exist only on premium builds, and only on a full build or in showIntro.
        if (DCLonely.premium && (showIntro || which == -1)) {
            this.screens[76] = createWidget(403, 404, null, 2, 7);
            this.screens[77] = createScreen(0, 2, 406);
            this.screens[77].addField(0, 0, "", GameUtil.getText(453), null, 20, 0);
            this.screens[77].addItem(1, 0, GameUtil.getText(452), (Image[]) null, 504);
            this.screens[77].setStyle(1, 0);
            this.screens[77].setStyle(5, 1);
            this.screens[77].layout(menuWidth, menuHeight);
        }
        if (DCLonely.premium) {
            this.screens[19] = createWidget(402, 350, null, 2, 7);
            this.screens[100] = createWidget(513, 514, null, 1, 0);
            this.screens[101] = createWidget(402, 516, null, 1, 5);
            this.screens[102] = createWidget(485, 518, null, 2, 7);
            this.screens[103] = createWidget(485, 235, null, 1, 0);
        }
        // Screen 99 is the pause message: its style 15 makes runOption return to
        // screenBeforePause.
        this.screens[99] = new Menu();
        this.screens[99].setLayout(1, 1, 3);
        this.screens[99].addItem(0, 1, GameUtil.getText(232), (Image[]) null, 0);
        this.screens[99].layout(menuWidth, menuHeight);
        this.screens[99].setStyle(15, 0);
        this.screens[99].setStyle(-1, 1);
        this.screens[99].setFont(font);
        if (DCLonely.linkEnabled) {
            String link;
            // A link setting other than "nolink" gives the link screen text 208 and left style 20;
            // otherwise text 220 and no left soft key.
            if ((link = GameUtil.getSetting(10)) != null && !link.equals("nolink")) {
                this.screens[72] = createWidget(207, 208, null, 20, 5);
            } else {
                this.screens[72] = createWidget(207, 220, null, 0, 5);
            }
        }
        // Screen 82 is built only on a full build.
        if (which == -1) {
            this.buildInfoMenu();
        }
    }

    private void buildHelpScreen() {
        this.screens[35] = createWidget(359, 360, null, 1, 5);
        // Screen 16 offers two choices per option, with actions 501 and 500.
        this.screens[16] = createScreen(0, 3, 312);
        this.screens[16].addOption(0, GameUtil.getText(316), null, new String[]{
            GameUtil.getText(317), GameUtil.getText(318)
        }, null, 501);
        String[] names = new String[]{
            GameUtil.getText(314), GameUtil.getText(315)
        };
        // Shift binds looser than minus, so this is (height - bottom bar) / 2. For example, (320 -
        // 20) >> 1 = 150.
        int y = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() >> 1;
        this.screens[16].addOption(1, GameUtil.getText(313), null, names, null, 500);
        this.screens[16].layout(menuWidth, y);
        this.screens[16].setStyle(0, 0);
        this.screens[16].setStyle(10, 1);
        if (DCLonely.premium) {
            this.screens[90] = createScreen(0, 1, 426);
            this.screens[90].addField(0, 0, null, GameUtil.getText(405), null, 12, 0);
            this.screens[90].layout(menuWidth, menuHeight);
            this.screens[90].setStyle(3, 0);
            this.screens[90].setStyle(5, 1);
            this.screens[80] = createScreen(0, 2, 412);
            this.screens[80].addItem(0, 0, GameUtil.getText(419), (Image[]) null, 16);
            this.screens[80].addItem(1, 0, GameUtil.getText(420), (Image[]) null, 83);
            this.screens[80].layout(menuWidth, menuHeight);
            this.screens[80].setStyle(0, 0);
            this.screens[80].setStyle(5, 1);
            this.screens[83] = new Menu();
            this.screens[83].setLayout(0, 3, 0);
            this.screens[83].setTitle(GameUtil.getText(444), null, 1);
            this.screens[83].addField(0, 0, "", GameUtil.getText(405), null, 12, 0);
            this.screens[83].addField(1, 3, "", GameUtil.getText(445), null, 4, 0);
            this.screens[83].addItem(2, 0, GameUtil.getText(444), (Image[]) null, 509);
            this.screens[83].setStyle(0, 0);
            this.screens[83].setStyle(5, 1);
            // For example, height 320 and bottom bar 20 give 320 - (20 + 10) * 2 = 260. Of the
            // screens built here, only this one also calls build().
            this.screens[83].layout(menuWidth, GameUtil.getScreenHeight() - (GameUtil.getBottomBarHeight() + 10) * 2);
            this.screens[83].build();
        }
    }

    /**
     * Screen 17: about text, picture and a closing line, laid out to the shared size.
     */
    private void buildAboutScreen() {
        Menu menu = new Menu();
        menu.setLayout(1, 3, 1);
        menu.setTitle(GameUtil.getText(325), null, 1);
        String text;
        if (DCLonely.linkEnabled) {
            text = GameUtil.format(GameUtil.getText(326), new String[] { "\\n" + GameUtil.getText(572) });
        } else {
            text = GameUtil.format(GameUtil.getText(326), new String[] { "" });
        }
        menu.addItem(0, 1, text, (Image[]) null, 0);
        if (aboutImage == null) {
            aboutImage = GameUtil.loadImage(65567);
        }
        menu.addItem(1, 1, null, new Image[] { aboutImage }, 0);
        menu.addItem(2, 1, GameUtil.getText(327), (Image[]) null, 0);
        menu.setFont(font);
        menu.setStyle(5, 1);
        menu.layout(menuWidth, menuHeight);
        this.screens[17] = menu;
    }

    /**
     * Screen 78 is the options list with the footer. Screen 79, built only when there is more than
     * one level, lists the first name of each level, each with action 101.
     */
    private void buildOptionsScreen() {
        Menu menu = createScreen(0, 20, 222);
        addFooter(menu);
        if (GameUtil.getLevelNames().length > 1) {
            menu.addItem(7, 0, GameUtil.getText(226), sprites[262], 79);
        }
        menu.addItem(8, 0, GameUtil.getText(358), sprites[268], 36);
        if (DCLonely.premium) {
            this.screens[36] = createWidget(395, 396, null, 2, 7);
        } else {
            this.screens[36] = createWidget(395, 397, null, 2, 7);
        }
        FixedPoint.getInstance().attach(menu, 9);
        menu.layout(menuWidth, menuHeight);
        menu.setStyle(0, 0);
        menu.setStyle(5, 1);
        this.screens[78] = menu;
        if (GameUtil.getLevelNames().length > 1) {
            String[][] levels = GameUtil.getLevelNames();
            this.screens[79] = createScreen(0, levels.length, 226);
            this.screens[79].setStyle(0, 0);
            this.screens[79].setStyle(5, 1);
            for (int i = 0; i < levels.length; i++) {
                this.screens[79].addItem(i, 0, levels[i][0], (Image[]) null, 101);
            }
            this.screens[79].layout(menuWidth, menuHeight);
        }
    }

    /**
     * Builds the guide list 75 with its text screens 22 to 26. A failed check leaves them all
     * unbuilt.
     */
    private void buildGuideScreen() {
        // integrity check against the encoded string table
        if (expectedHash14 != ((long) hashString(encodedStrings[14])) - checksumBase) {
            return;
        }
        this.screens[75] = createScreen(0, 10, 378);
        this.buildSubMenu(0, 10, 9);
        this.buildSubMenu(1, 12, 11);
        this.screens[75].addItem(5, 0, GameUtil.getText(379), sprites[263], 22);
        this.screens[22] = createWidget(379, 380, null, 0, 5);
        if (DCLonely.helpEnabled && DCLonely.premium) {
            this.screens[75].addItem(7, 0, GameUtil.getText(381), sprites[263], 23);
            this.screens[23] = createWidget(381, 382, null, 0, 5);
        }
        if (DCLonely.premium) {
            this.screens[75].addItem(8, 0, GameUtil.getText(383), sprites[263], 24);
            this.screens[24] = createWidget(383, 384, null, 0, 5);
        }
        this.screens[75].layout(menuWidth, menuHeight);
        this.screens[75].setStyle(0, 0);
        this.screens[75].setStyle(5, 1);
    }

    private void buildResultScreens() {
        this.screens[21] = createWidget(321, 364, null, 12, 5);
        this.screens[0] = createWidget(321, -1, null, 2, 7);
        this.screens[0].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[1] = createScreen(2, 1, 366);
        this.screens[1].addItem(0, 1, GameUtil.format(GameUtil.getText(367), new String[] {
            "" + DCLonely.player.name, "" + DCLonely.player.getRank()
        }), (Image[]) null, 0);
        this.screens[1].setStyle(1, 0);
        this.screens[1].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[5] = createWidget(368, -1, null, 2, 7);
        this.screens[5].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[6] = createWidget(370, -1, null, 2, 7);
        this.screens[6].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[3] = createWidget(371, 372, null, 12, 101);
        this.screens[3].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[4] = createWidget(373, 374, null, 12, 101);
        this.screens[4].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[2] = createWidget(377, -1, null, 1, 0);
        this.screens[2].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[10] = createScreen(0, 2, 330);
        this.screens[10].addCounter(0, 1, DCLonely.player.getRank(), GameUtil.getText(342), null, 255, 1);
        this.screens[10].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        this.screens[10].setStyle(1, 0);
        this.screens[9] = createWidget(341, 344, null, 1, 0);
    }

    private void buildSettingsScreen() {
        this.screens[44] = createWidget(323, 365, null, 12, 5);
        this.screens[70] = createScreen(0, 8, 387);
        if (DCLonely.premium) {
            if (DCLonely.helpEnabled && DCLonely.edition != 1 && DCLonely.level.hasData()) {
                this.screens[70].addItem(0, 0, GameUtil.getText(331), (Image[]) null, 502);
            }
            if (DCLonely.edition == 1) {
                if ((Session.current != null && Session.current.length() > 0)
                        || Session.current == null) {
                    this.screens[70].addItem(1, 0, GameUtil.getText(471), (Image[]) null, 40);
                }
            } else {
                this.screens[70].addItem(1, 0, GameUtil.getText(335), (Image[]) null, 10);
                this.screens[70].addItem(2, 0, GameUtil.getText(484), (Image[]) null, 513);
                this.screens[98] = createWidget(485, 500, null, 2, 7);
                this.screens[94] = createWidget(485, 494, null, 1, 0);
                this.screens[95] = createWidget(485, 495, null, 1, 0);
                this.screens[97] = new Menu();
                this.screens[97].setLayout(0, 2, 0);
                this.screens[97].setTitle(GameUtil.getText(485), null, 1);
                this.screens[97].addItem(0, 0, GameUtil.getText(496), (Image[]) null, 93);
                this.screens[97].addItem(1, 0, GameUtil.getText(497), (Image[]) null, 96);
                this.screens[97].setStyle(0, 0);
                this.screens[97].setStyle(5, 1);
                this.screens[97].layout(menuWidth, menuHeight);
                this.screens[93] = new Menu();
                this.screens[93].setLayout(0, 3, 0);
                this.screens[93].setTitle(GameUtil.getText(485), null, 1);
                this.screens[93].addField(0, 2, GameUtil.getSetting(8), GameUtil.getText(443), null, 12, 0);
                this.screens[93].addItem(1, 0, GameUtil.getText(442), (Image[]) null, 510);
                this.screens[93].setStyle(0, 0);
                this.screens[93].setStyle(5, 1);
                this.screens[93].layout(menuWidth, menuHeight);
                this.screens[96] = new Menu();
                this.screens[96].setLayout(0, 3, 0);
                this.screens[96].setTitle(GameUtil.getText(485), null, 1);
                this.screens[96].addField(0, 3, "", GameUtil.getText(445), null, 4, 0);
                this.screens[96].addItem(1, 0, GameUtil.getText(442), (Image[]) null, 514);
                this.screens[96].setStyle(0, 0);
                this.screens[96].setStyle(5, 1);
                this.screens[96].layout(menuWidth, menuHeight);
                this.screens[70].addItem(4, 0, GameUtil.getText(333), (Image[]) null, 504);
                this.screens[70].addItem(5, 0, GameUtil.getText(332), (Image[]) null, 68);
                this.screens[68] = createScreen(0, 2, 332);
                this.screens[68].addField(0, 1, "", GameUtil.getText(337), null, 24, 0);
                this.screens[68].setStyle(1, 0);
                this.screens[68].setStyle(5, 1);
                this.screens[68].addItem(1, 0, GameUtil.getText(332), (Image[]) null, 503);
                this.screens[68].layout(menuWidth, menuHeight);
                this.screens[37] = createWidget(339, 340, null, 2, 7);
                this.buildNameMenus();
            }
        }
        this.screens[70].addItem(3, 0, GameUtil.getText(334), (Image[]) null, 71);
        this.buildStatusMenu();
        if (DCLonely.tipsOn) {
            this.screens[70].addItem(6, 0, GameUtil.getText(206), (Image[]) null, 507);
        }
        this.screens[70].setStyle(0, 0);
        this.screens[70].setStyle(5, 1);
        this.screens[70].layout(menuWidth, menuHeight);
    }

    /**
     * Adds row slot to the guide list and builds its text screen at 25 + slot, so slot 0 is screen
     * 25 and slot 1 is screen 26. Slot 1 gets one extra paragraph on premium builds and two when
     * help is on.
     */
    private void buildSubMenu(int slot, int titleKey, int textKey) {
        String text = GameUtil.getText(textKey);
        if (slot == 1) {
            if (DCLonely.premium) {
                text += GameUtil.getText(386);
            }
            if (DCLonely.premium && DCLonely.helpEnabled) {
                text += GameUtil.getText(385);
            }
        }
        this.screens[75].addItem(slot, 0, GameUtil.getText(titleKey), sprites[263], 25 + slot);
        this.screens[25 + slot] = createWidget(titleKey, -1, null, 0, 5);
        this.screens[25 + slot].addItem(0, 1, text, (Image[]) null, 0);
        this.screens[25 + slot].layout(menuWidth, menuHeight);
    }

    /**
     * Uses icon 264, which requestSprites marks for preload so that releaseImages keeps it.
     */
    public static void addFooter(Menu menu) {
        menu.setFooter(4, GameUtil.getText(203), sprites[264], GameUtil.getFooterOffset(), 5, 102);
    }

    /**
     * textKey -1 leaves the body empty, null args skip formatting, and 0 for a soft key's style
     * leaves that key off. The layout defaults to menuWidth x menuHeight, and callers override it
     * where needed.
     */
    public static Menu createWidget(int titleKey, int textKey, String[] args, int leftStyle, int rightStyle) {
        Menu menu = createScreen(1, 1, titleKey);
        if (textKey != -1) {
            String text = GameUtil.getText(textKey);
            if (args != null) {
                text = GameUtil.format(text, args);
            }
            menu.addItem(0, 1, text, (Image[]) null, 0);
        }
        menu.layout(menuWidth, menuHeight);
        menu.setFont(font);
        if (rightStyle != 0) {
            menu.setStyle(rightStyle, 1);
        }
        if (leftStyle != 0) {
            menu.setStyle(leftStyle, 0);
        }
        return menu;
    }

    /**
     * Screen 85 is the profile hub and 47 the player's own item list. On premium builds screen 86
     * lists every other actor with progress above 0, each with its own item list at 47 + i.
     */
    public final void buildProfileScreen() {
        screens[85] = createScreen(0, 5, 407);
        this.screens[47] = buildItemMenu(0);
        if (DCLonely.premium) {
            screens[85].addItem(0, 0, GameUtil.getText(409), (Image[]) null, 86);
            // Room for actorCount + 2 rows; actors start at 1 because row 0 is the player's own
            // list.
            screens[86] = createScreen(0, 2 + DCLonely.level.actorCount, 0);
            screens[86].setTitle(GameUtil.getText(447), null, 1);
            screens[86].addItem(0, 0, GameUtil.getText(451), (Image[]) null, 47);
            if (DCLonely.level.hasData()) {
                for (int i = 1; i < DCLonely.level.actorCount; i++) {
                    if (DCLonely.level.getActor(i).getProgress() > 0) {
                        screens[86].addItem(i, 0, DCLonely.level.getActor(i).name, (Image[]) null, 47 + i);
                        this.screens[47 + i] = buildItemMenu(i);
                    }
                }
            }
            screens[86].setStyle(0, 0);
            screens[86].setStyle(5, 1);
            screens[86].layout(menuWidth, menuHeight);
        } else {
            screens[85].addItem(0, 0, GameUtil.getText(451), (Image[]) null, 47);
        }
        if (DCLonely.premium && DCLonely.edition != 1) {
            screens[85].addItem(1, 0, GameUtil.getText(446), (Image[]) null, 511);
        }
        screens[85].setStyle(0, 0);
        screens[85].setStyle(5, 1);
        screens[85].layout(menuWidth, menuHeight);
    }

    /**
     * Two rows per owned item kind, an icon row and a text row, plus two spare. For example, three
     * owned kinds give rows 8 and a 9-row layout. Each itemTable entry is a Vector of name and
     * icon index.
     */
    private static Menu buildItemMenu(int profileIndex) {
        Menu menu = new Menu();
        int rows = 2;
        if (DCLonely.itemTable != null) {
            Enumeration keys = DCLonely.itemTable.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                if (DCLonely.itemTable.get(key) != null && DCLonely.level.getActor(profileIndex).countOf(key) > 0) {
                    rows++;
                    rows++;
                }
            }
        }
        menu.setLayout(2, rows + 1, 0);
        if (profileIndex == 0) {
            menu.setTitle(GameUtil.getText(451), null, 1);
            if (rows == 2) {
                menu.addItem(0, 1, GameUtil.getText(517), (Image[]) null, 0);
            }
        } else {
            menu.setTitle(DCLonely.level.nameAt(profileIndex), null, 1);
        }
        if (DCLonely.itemTable != null && rows > 2) {
            Enumeration keys = DCLonely.itemTable.keys();
            int row = 0;
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                Vector entry = (Vector) DCLonely.itemTable.get(key);
                if (entry != null) {
                    String itemName = (String) entry.elementAt(0);
                    int iconIndex = (Integer) entry.elementAt(1);
                    int count = DCLonely.level.getActor(profileIndex).countOf(key);
                    if (count > 0) {
                        // The icon row is added only when the icon exists, so later row numbers
                        // move up and the layout keeps spare rows.
                        if (DCLonely.itemIcons[iconIndex] != null) {
                            menu.addItem(row++, 1, "", DCLonely.itemIcons[iconIndex], 0);
                        }
                        String line = GameUtil.format(GameUtil.getText(390),
                                new String[]{itemName, String.valueOf(count)});
                        menu.addItem(row++, 1, line, (Image[]) null, 0);
                    }
                }
            }
        }
        menu.layout(menuWidth, menuHeight);
        menu.setStyle(5, 1);
        return menu;
    }

    /**
     * Screen 71: the level's name or text 461 in game mode 1, a strip of five stars, a progress
     * bar while stars < 5, and the team lines outside game mode 1.
     */
    private void buildStatusMenu() {
        screens[71] = new Menu();
        screens[71].setLayout(1, 7, 1);
        if (DCLonely.gameMode != 1) {
            screens[71].setTitle(DCLonely.level.playerName, null, 1);
        } else {
            screens[71].setTitle(GameUtil.getText(461), null, 1);
        }
        // Each star takes its width plus 2; with a 10-pixel star the strip is 60 wide and stars
        // sit at offset, offset + 12 and so on.
        Image image = Image.createImage((DCLonely.starFull.getWidth() + 2) * 5, DCLonely.starFull.getHeight() + 3);
        int stars = DCLonely.level.stars;
        Graphics graphics = image.getGraphics();
        graphics.setColor(11712334);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        int x = DCLonely.starFull.getOffsetX();
        for (int i = 0; i < 5; i++) {
            if (i < stars) {
                DCLonely.starFull.paint(graphics, x, 0);
            } else {
                DCLonely.starEmpty.paint(graphics, x, 0);
            }
            x += DCLonely.starFull.getWidth() + 2;
        }
        screens[71].addItem(2, 1, null, new Image[]{image}, 0);
        if (stars < 5) {
            screens[71].addItem(3, 1, GameUtil.getText(457), (Image[]) null, 0);
            Image bar = Image.createImage(DCLonely.progressEmpty.getWidth() + 2, DCLonely.progressEmpty.getHeight() + 3);
            int gained = DCLonely.level.experience() - DCLonely.level.levelBase;
            int fill;
            if (DCLonely.gameMode != 1 && DCLonely.level.isRegistered()) {
                // For example, progressWidth 100, threshold 200 and gained 50 give 100 * 150 / 200
                // = 75, so the clip below shows the first 75 pixels of the full bar over the empty
                // one.
                fill = DCLonely.progressWidth * (registeredThresholds[stars] - gained) / registeredThresholds[stars];
            } else {
                fill = DCLonely.progressWidth * (defaultThresholds[stars] - gained) / defaultThresholds[stars];
            }
            Graphics barGraphics = bar.getGraphics();
            barGraphics.setColor(11712334);
            barGraphics.fillRect(0, 0, bar.getWidth(), bar.getHeight());
            DCLonely.progressEmpty.paint(barGraphics, DCLonely.progressEmpty.getOffsetX(), 0);
            barGraphics.setClip(0, 0, fill, DCLonely.progressEmpty.getHeight());
            DCLonely.progressFull.paint(barGraphics, DCLonely.progressEmpty.getOffsetX(), 0);
            screens[71].addItem(4, 1, null, new Image[]{bar}, 0);
        }
        if (DCLonely.gameMode != 1) {
            screens[71].addItem(5, 1, GameUtil.format(GameUtil.getText(456), new String[]{DCLonely.level.teamName}), (Image[]) null, 0);
            screens[71].addItem(6, 1, GameUtil.getText(573), (Image[]) null, 0);
            screens[71].setStyle(103, 0);
        }
        screens[71].setStyle(5, 1);
        screens[71].layout(menuWidth, menuHeight);
    }

    /**
     * Screen 69 lists each name except the player's own at its own index with that index as
     * action, then text 348 leading to screen 89 and text 455 with action 505. Screen 89 is a
     * one-field entry form.
     */
    private void buildNameMenus() {
        int rows = 2;
        if (nameList != null) {
            rows = 2 + nameList.length;
        }
        screens[69] = createScreen(0, rows, 343);
        if (nameList != null) {
            for (int i = 0; i < nameList.length; i++) {
                if (!nameList[i].equals(DCLonely.level.playerName)) {
                    screens[69].addItem(i, 0, nameList[i], (Image[]) null, i);
                }
            }
        }
        screens[69].addItem(rows - 2, 0, GameUtil.getText(348), (Image[]) null, 89);
        screens[69].addItem(rows - 1, 0, GameUtil.getText(455), (Image[]) null, 505);
        screens[69].setStyle(0, 0);
        screens[69].setStyle(5, 1);
        screens[69].layout(menuWidth, menuHeight);
        screens[89] = createScreen(0, 2, -1);
        screens[89].setTitle(GameUtil.getText(452), null, 1);
        screens[89].addField(0, 0, "", GameUtil.getText(453), null, 24, 0);
        screens[89].addItem(1, 0, GameUtil.getText(452), (Image[]) null, 504);
        screens[89].setStyle(0, 0);
        screens[89].setStyle(5, 1);
        screens[89].layout(menuWidth, menuHeight);
    }

    /**
     * Builds the five quest category tabs 11 to 15 and the quest detail widget 104. submitName
     * calls it again so that the tabs reflect the new player.
     */
    private void buildLevelMenus() {
        if (selectedRows == null) {
            selectedRows = new int[5];
        }
        int[] rowCounts = new int[5];
        for (int screen = 11; screen < 16; screen++) {
            screens[screen] = createScreen(0, 15, 0);
            screens[screen].setFont(font);
            screens[screen].setTitle(Actor.categoryTitle(screen - 11), null, 1);
        }
        for (int quest = 0; quest < Actor.getQuestCount(); quest++) {
            String questName;
            if ((questName = DCLonely.player.nameOf(quest)).length() > 0) {
                int category = DCLonely.player.getQuestCategory(quest);
                // rowCounts is raised before use, so the first quest of a category lands on row 1
                // and row 0 stays empty.
                rowCounts[category]++;
                // Quests past the last unlocked one get icon 241 and item flag 1; earlier ones get
                // 242 when done, 240 when current, and no icon otherwise.
                if (quest > DCLonely.player.lastUnlocked()) {
                    screens[11 + category].addItem(rowCounts[category], 0, questName, sprites[241], quest);
                    screens[11 + category].setItemFlag(rowCounts[category], 1);
                } else {
                    MenuIcon icon;
                    if (Actor.isDone(quest)) {
                        icon = sprites[242];
                    } else {
                        boolean current = DCLonely.player.currentIn(category) == quest;
                        if (current) {
                            selectedRows[category] = rowCounts[category];
                        }
                        icon = current ? sprites[240] : null;
                    }
                    screens[11 + category].addItem(rowCounts[category], 0, questName, icon, quest);
                }
            }
        }
        for (int screen = 11; screen < 16; screen++) {
            int top = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() >> 1;
            screens[screen].layout(menuWidth, top);
            screens[screen].setStyle(0, 0);
            screens[screen].setStyle(10, 1);
        }
        screens[104] = createWidget(473, 474, null, 0, 5);
    }

    /**
     * Title id -1 leaves the menu untitled.
     */
    private static Menu createScreen(int mode, int rows, int titleId) {
        Menu menu = new Menu();
        menu.setLayout(mode, rows, 0);
        if (titleId != -1) {
            menu.setTitle(GameUtil.getText(titleId), null, 1);
        }
        return menu;
    }

    /**
     * Steps 0 to 2 set things up, steps 3 to 274 each cover icon index step - 3 (0 to 271), and
     * step 275 builds the screens: 3 + 272 + 1 = 276.
     */
    public static int loadStepCount() {
        return 276;
    }

    /**
     * Returns the next step to run; runGame feeds it back until loadStepCount() is reached.
     */
    public final int loadStep(int step) {
        done: {
            if (step == 0) {
                // The icon array is static, so icons loaded for an earlier canvas stay; only those
                // marked 3 are dropped below.
                if (sprites == null) {
                    sprites = new MenuIcon[272];
                }
                DCLonely.player.icons = sprites;
                // The stream holds big-endian resource ids for icons 1 to 271. An IOException
                // leaves the rest 0, and their steps then skip them.
                DataInputStream stream = GameUtil.openStream(327768);
                try {
                    resourceIds = new int[272];
                    iconStates = new byte[272];
                    for (int i = 1; i < 272; i++) {
                        resourceIds[i] = stream.readInt();
                    }
                    stream.close();
                } catch (IOException e) {}
                // Icons marked 3 are dropped and reset to 0, so they load again only if something
                // requests them.
                for (int i = 0; i < sprites.length; i++) {
                    if (iconStates[i] == 3) {
                        sprites[i] = null;
                        iconStates[i] = 0;
                    }
                }
                requestSprites();
            } else if (step == 1) {
                if (backgroundImage == null) {
                    backgroundImage = MenuIcon.loadImage(196610, 0, 1);
                }
                if (overlayImage == null) {
                    overlayImage = MenuIcon.loadImage(196612, 0, 1);
                }
            } else if (step == 2) {
                // Step 2 hands the icons and background to the level, takes its flag array, and
                // requests the icon of each of the 110 object cells' types.
                DCLonely.level.init(sprites, backgroundImage);
                slotStates = DCLonely.level.flags;
                int[][] inventory = DCLonely.level.objects;
                for (int i = 0; i < 110; i++) {
                    if (inventory[i][0] != 0) {
                        loadSprite(TileTable.getSpriteIndex(inventory[i][0]));
                    }
                }
            } else {
                if (step < loadStepCount() - 1) {
                    // Loads at most one icon per step; empty slots are skipped within the same step.
                    int index = step - 3;
                    // An icon with resource id 0 or -1 is nulled and skipped within this same
                    // call; if the skip reaches step 275 the method returns 275, not 276, so that
                    // the final build step still runs. For example, with slot 10 empty,
                    // loadStep(13) also loads slot 11 and returns 15.
                    do {
                        if (resourceIds[index] != -1 && resourceIds[index] != 0) {
                            if (resourceIds[index] == -1) {
                                sprites[index] = null;
                                break done;
                            }
                            // Icons not listed here load their data as multi-frame icons, and only
                            // if requested (state 1 or 4); a state-1 icon becomes 2 and a state-4
                            // icon becomes 5.
                            if (index != 240 && index != 259 && index != 258 && index != 267 && index != 257
                                    && index != 266 && index != 263 && index != 262 && index != 264 && index != 260
                                    && index != 256 && index != 255 && index != 261 && index != 268 && index != 269
                                    && index != 265 && index != 240 && index != 241 && index != 242) {
                                if (iconStates[index] != 1 && iconStates[index] != 4) {
                                    break done;
                                }
                                // The arrow and marker icons that drawMap and drawMenuBar use get
                                // the true flag.
                                boolean specialIcon = index == 254 || index == 253 || index == 251 || index == 252
                                        || index == 250 || index == 249 || index == 243 || index == 244 || index == 245;
                                if (sprites[index] == null) {
                                    sprites[index] = new MenuIcon(MenuIcon.loadData(resourceIds[index]), specialIcon);
                                }
                                if (iconStates[index] == 1) {
                                    iconStates[index] = 2;
                                    break done;
                                }
                                iconStates[index] = 5;
                                break done;
                            }
                            if (iconStates[index] != 1 && iconStates[index] != 4) {
                                break done;
                            }
                            // Listed interface icons get their single data block three times as
                            // three frames; only 261 gets the true flag.
                            if (sprites[index] == null) {
                                short[] data = MenuIcon.loadData(resourceIds[index]);
                                sprites[index] = new MenuIcon(new short[][]{data, data, data}, index == 261);
                            }
                            if (iconStates[index] == 1) {
                                iconStates[index] = 2;
                                break done;
                            }
                            iconStates[index] = 5;
                            break done;
                        }
                        step++;
                        sprites[index] = null;
                        index = step - 3;
                    } while (step != loadStepCount() - 1);
                    return step;
                }
                // Final step: sizes from the player, all screens, the bar labels, and the first
                // screen: title menu 74 without a save, or the start-up prompt 1000 with one.
                cursorFrame = DCLonely.player.getWidth() + 20;
                topBarInset = (DCLonely.player.getWidth() >> 1) + 5;
                buildScreens(-1);
                initMenuLabels();
                if (this.nextScreen == -1) {
                    if (!DCLonely.player.hasSave()) {
                        saveAvailable = false;
                        this.nextScreen = 74;
                    } else {
                        saveAvailable = true;
                        this.nextScreen = 1000;
                    }
                }
                // A finished level overrides that with a camera tour: 1005 when connected with a
                // save, else 1003.
                if (DCLonely.level.finished) {
                    if (DCLonely.connected && DCLonely.player.hasSave()) {
                        this.nextScreen = 1005;
                    } else {
                        this.nextScreen = 1003;
                    }
                } else {
                    // The marker is placed directly on item 0 with cameraProgress at 256. moveCamera,
                    // by contrast, restarts cameraProgress from 0.
                    cameraProgress = 256;
                    selectedItem = 0;
                    menuLabels[selectedItem].resetScroll();
                    cameraX = FixedPoint.toFixed(DCLonely.level.itemX(0));
                    cameraY = FixedPoint.toFixed(DCLonely.level.itemY(0));
                    // Registered levels show a notice with the level's name and star count for 10
                    // seconds.
                    if (DCLonely.level.isRegistered()) {
                        noticeBox = new Menu();
                        noticeBox.setLayout(1, 1, 1);
                        noticeBox.setTitle(GameUtil.format(GameUtil.getText(467),
                                new String[]{DCLonely.level.playerName,
                                String.valueOf(DCLonely.level.stars)}), null, 1);
                        noticeBox.layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
                        showNotice = true;
                        noticeTimeout = 10000;
                    }
                }
            }
        }
        return step + 1;
    }

    /**
     * Builds the bottom bar labels after the check on entry 1 passes. For example, width 240 with
     * a 12-pixel arrow gives min(160, 216) = 160; without the arrow it gives 240 - 15 = 225.
     */
    public final void initMenuLabels() {
        // Integrity check: does nothing unless the stored key matches.
        if (checkKey1 != hashString(encodedStrings[1]) - checksumBase) {
            return;
        }
        labelTitles = new String[14];
        labelTitles[0] = GameUtil.getText(320);
        labelTitles[2] = GameUtil.getText(322);
        labelTitles[3] = GameUtil.getText(323);
        labelTitles[4] = GameUtil.getText(324);
        labelTitles[1] = GameUtil.getText(321);
        int twoThirds = GameUtil.getScreenWidth() / 3 << 1;
        int labelWidth;
        if (sprites[251] != null) {
            labelWidth = Math.min(twoThirds, GameUtil.getScreenWidth() - (sprites[251].getWidth() << 1));
        } else {
            labelWidth = GameUtil.getScreenWidth() - (GameUtil.getScreenWidth() >> 4);
        }
        menuLabels = new Menu[15];
        for (int i = 0; i < 14; i++) {
            menuLabels[i] = new Menu();
            menuLabels[i].setLayout(2, 1, 1);
            menuLabels[i].setTitle(labelTitles[i], null, 1);
            menuLabels[i].layout(labelWidth, 100);
        }
        menuLabels[11] = new Menu();
        menuLabels[11].setLayout(2, 1, 1);
        menuLabels[11].setTitle("", null, 1);
        menuLabels[11].layout(labelWidth, 100);
        // barSlide starts at its maximum, so the bar slides in from below on the first map state.
        barSlideMax = 2 * menuLabels[0].height;
        barSlide = barSlideMax;
    }

    /**
     * Marks an icon to load in the icon steps, only for 1 to 271 and only from state 0; index 0,
     * repeats and loaded icons are ignored.
     */
    public final void loadSprite(int index) {
        if (index > 0 && index < 272 && iconStates[index] == 0) {
            iconStates[index] = 1;
        }
    }

    /**
     * Same rules as loadSprite, but it marks the icon 4, which becomes 5 once loaded.
     */
    private void requestPreload(int index) {
        if (index > 0 && index < 272 && iconStates[index] == 0) {
            iconStates[index] = 4;
        }
    }

    /**
     * type 0 is a key press from keyPressed, and type 3 is a soft key. Nothing is done unless
     * entry 13's check passes.
     */
    public final void handleInput(int type, int key) {
        if (checkKey13 != hashString(encodedStrings[13]) - checksumBase) {
            return;
        }
        int keyChar = GameUtil.keyChar(key);
        int pressed;
        // Confirm is a press of '5' for which GameUtil.pointerTarget returns null. Soft key 0
        // counts as pressed but not as confirm.
        int confirm = (pressed = type == 0 && keyChar == KEY_NUM5 ? 1 : 0) != 0 && GameUtil.pointerTarget(key, 1) == null ? 1 : 0;
        int back = 0;
        if (type == 3) {
            int softKey = GameUtil.softKey(key);
            // Soft key 0 counts as a press, while soft keys 2 and 3 count as back.
            pressed |= softKey == 0 ? 1 : 0;
            back = softKey != 2 && softKey != 3 ? 0 : 1;
        }
        if (currentScreen < 1000) {
            // On a quest tab, keys 4 and 6 slide to the neighbouring tab instead of reaching the
            // menu.
            if (type == 0 && isTabScreen(currentScreen) && (keyChar == KEY_NUM4 || keyChar == KEY_NUM6)) {
                slideCategory(keyChar);
                return;
            }
            // On screen 90 a confirm, or soft key 1, submits the name when it has at least 3
            // characters; a shorter name does nothing. Screen 10 turns the same keys into
            // confirmSelection, and other keys go to the current menu.
            if (confirm == 0 && (type != 3 || key != 1) || currentScreen != 90) {
                if ((confirm != 0 || type == 3 && key == 1) && currentScreen == 10) {
                    confirmSelection();
                    return;
                }
                if (menuMode != 19 && overlayState != 21) {
                    screens[currentScreen].handleKey(key, type);
                    return;
                }
            } else {
                String name;
                if ((name = screens[90].getInputText(0)).length() >= 3) {
                    submitName(name);
                    return;
                }
            }
        } else if (currentScreen == 1001) {
            // The select press is handed over by flag, so activateSelected runs in the next
            // update, after any pending screen switch.
            if (pressed != 0) {
                selectPressed = true;
                return;
            }
            if (type == 0) {
                if (keyChar == KEY_NUM2) {
                    // In game mode 1 item 1 is stepped over by one more move in the same
                    // direction; for example, up from 5 reaches 1 and then 9.
                    selectedItem = menuUp[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuUp[selectedItem];
                    }
                } else if (keyChar == KEY_NUM8) {
                    selectedItem = menuDown[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuDown[selectedItem];
                    }
                } else if (keyChar == KEY_NUM4) {
                    selectedItem = menuLeft[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuLeft[selectedItem];
                    }
                } else if (keyChar == KEY_NUM6) {
                    selectedItem = menuRight[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuRight[selectedItem];
                    }
                }
                // Any other key press also restarts the pan, from the current position to the same
                // item.
                moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY), DCLonely.level.itemX(selectedItem),
                        DCLonely.level.itemY(selectedItem));
                menuLabels[selectedItem].resetScroll();
                return;
            }
            if (back != 0) {
                nextScreen = 74;
                return;
            }
        } else if (currentScreen == 1002) {
            if (pressed != 0) {
                showProfileInfo();
                return;
            }
            if (back != 0) {
                selectItem(1, false);
                return;
            }
            // Profiles wrap: with 4 actors, left from 0 goes to 3 and right from 3 goes to 0.
            if (type == 0 && !inputLocked && (keyChar == KEY_NUM4 || keyChar == KEY_NUM6)) {
                if (keyChar == KEY_NUM4) {
                    selectedProfile--;
                    if (selectedProfile < 0) {
                        selectedProfile = DCLonely.level.actorCount - 1;
                    }
                    updateProfileLabel();
                } else {
                    selectedProfile++;
                    if (selectedProfile >= DCLonely.level.actorCount) {
                        selectedProfile = 0;
                    }
                    updateProfileLabel();
                }
                moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY), DCLonely.level.getActorX(selectedProfile),
                        DCLonely.level.getActorY(selectedProfile));
                return;
            }
        } else if (pressed != 0) {
            // During a tour or the intro pan, a press moves on: 1003 to 41, 1004 to 42 without a
            // save and to the map with one, 1005 to 46 when logged in and to the map otherwise.
            if (currentScreen == 1003) {
                nextScreen = 41;
                return;
            }
            if (currentScreen == 1004) {
                if (!saveAvailable) {
                    nextScreen = 42;
                    return;
                }
                selectItem(0, false);
                return;
            }
            if (currentScreen == 1005) {
                if (DCLonely.loggedIn) {
                    nextScreen = 46;
                    return;
                }
                selectItem(0, false);
            }
        }
    }

    /**
     * Callers pass the current camera through FixedPoint.toInt, so a pan starts from the
     * whole-pixel position and progress restarts at 0.
     */
    private void moveCamera(int fromX, int fromY, int toX, int toY) {
        cameraX = FixedPoint.toFixed(fromX);
        cameraY = FixedPoint.toFixed(fromY);
        cameraStartX = cameraX;
        cameraStartY = cameraY;
        cameraTargetX = FixedPoint.toFixed(toX);
        cameraTargetY = FixedPoint.toFixed(toY);
        cameraProgress = 0;
    }

    /**
     * Tabs wrap between 11 and 15: 6 on 15 goes to 11, and 4 on 11 goes to 15.
     */
    private void slideCategory(int keyChar) {
        if (checkKey13 != hashString(encodedStrings[13]) - checksumBase) {
            return;
        }
        int screen = this.currentScreen;
        slideDirection = keyChar == KEY_NUM4 ? 1 : -1;
        slideFromScreen = this.currentScreen;
        // The slide starts at the screen width minus half the side margin; width 240 and menuWidth
        // 186 give 213.
        slideOffset = GameUtil.getScreenWidth() - (GameUtil.getScreenWidth() - menuWidth >> 1);
        if (keyChar == KEY_NUM6) {
            if (++screen > 15) {
                screen = 11;
            }
        } else if (keyChar == KEY_NUM4 && --screen < 11) {
            screen = 15;
        }
        nextScreen = screen;
    }

    /**
     * Pans from the camera to the item, queues the map state 1001, clears menuMode and the back
     * history, and restarts the item label's scroll.
     */
    private void selectItem(int item, boolean immediate) {
        moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY), DCLonely.level.itemX(item), DCLonely.level.itemY(item));
        nextScreen = 1001;
        resetMenu();
        this.selectedItem = item;
        menuLabels[this.selectedItem].resetScroll();
    }

    /**
     * Fills info screen 0 with the browsed actor's description and opens it over the map with the
     * actor's name as speech.
     */
    private void showProfileInfo() {
        Actor profile = DCLonely.level.getActor(selectedProfile);
        String text = GameUtil.format(GameUtil.getText(427), new String[]{profile.description()});
        screens[0].setTitle(profile.name, null, 1);
        screens[0].addItem(0, 1, text, (Image[]) null, 0);
        screens[0].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        openInfoScreen();
        resultCount = 0;
    }

    /**
     * Retitles label 11 with the browsed actor's name at half the screen width and restarts icon
     * 253 at frame 0.
     */
    private void updateProfileLabel() {
        menuLabels[11].setTitle(DCLonely.level.getActor(selectedProfile).name, null, 1);
        menuLabels[11].layout(GameUtil.getScreenWidth() >> 1, 100);
        sprites[253].setFrame(0);
    }

    /**
     * Picks one of four texts: the actor's alternate or normal text, each in a singular form for a
     * count of 1 and a plural one otherwise.
     */
    private void showProfileResult() {
        Actor profile = DCLonely.level.getActor(selectedProfile);
        String text;
        if (profile.usesAlternateText()) {
            if (resultCount == 1) {
                text = GameUtil.format(GameUtil.getText(431), new String[]{String.valueOf(resultCount)});
            } else {
                text = GameUtil.format(GameUtil.getText(430), new String[]{String.valueOf(resultCount)});
            }
        } else if (resultCount == 1) {
            text = GameUtil.format(GameUtil.getText(429), new String[]{String.valueOf(resultCount)});
        } else {
            text = GameUtil.format(GameUtil.getText(428), new String[]{String.valueOf(resultCount)});
        }
        screens[2].setTitle(profile.name, null, 1);
        screens[2].addItem(0, 1, text, (Image[]) null, 0);
        screens[2].layout(menuWidth, GameUtil.getScreenHeight() >> 1);
        nextScreen = 2;
    }

    public static boolean isTabScreen(int screen) {
        if (screen >= 11 && screen <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Maps the activated map item to a screen. Items 2, 3 and 4 first need a save and otherwise
     * open help screen 35.
     */
    private void activateSelected() {
        keepMenuState = false;
        switch (this.selectedItem) {
            case 0:
                nextScreen = 1001;
                menuMode = 1;
                return;
            case 1:
                listOffset = 0;
                if (!DCLonely.level.isRegistered()) {
                    nextScreen = 21;
                    return;
                }
                nextScreen = 1002;
                return;
            case 2:
                if (!DCLonely.player.hasSave()) {
                    nextScreen = 35;
                    return;
                }
                DCLonely.player.prepare();
                nextScreen = 11;
                return;
            case 3:
                if (!DCLonely.player.hasSave()) {
                    nextScreen = 35;
                    return;
                }
                if (!DCLonely.serviceAvailable && !DCLonely.connected) {
                    nextScreen = 71;
                    return;
                }
                if (DCLonely.gameMode == 1) {
                    nextScreen = 70;
                    return;
                }
                if (showIntro) {
                    nextScreen = 76;
                    showIntro = false;
                    return;
                }
                if (!DCLonely.level.isRegistered()) {
                    nextScreen = 44;
                    return;
                }
                nextScreen = 70;
                return;
            case 4:
                if (!DCLonely.player.hasSave()) {
                    nextScreen = 35;
                    return;
                }
                if (DCLonely.connected && DCLonely.gameMode != 1) {
                    nextScreen = 85;
                    return;
                }
                nextScreen = 47;
                return;
            case 5:
                nextScreen = 78;
                return;
            case 6:
                nextScreen = 75;
                return;
            case 7:
                nextScreen = 17;
                return;
            case 8:
                // selectItem clears menuMode through resetMenu, so the mode has to be set after
                // it.
                selectItem(8, false);
                menuMode = 3;
                return;
            case 9:
                nextScreen = 72;
                return;
            case 10:
                Notice.setTitle(GameUtil.getText(209));
                Notice.setText(GameUtil.getText(460));
                selectItem(10, false);
                menuMode = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Grows the opening zoom and moves the tab slide on by one frame; nothing runs unless entry
     * 12's check passes.
     */
    private void updateEffects(int delta) {
        // 完整性校验
        if (effectIntegrityKey != hashString(encodedStrings[12]) - checksumBase) {
            return;
        }
        if (zooming) {
            // zoomTime is capped at 512, so done grows from 0 to menuWidth; for example,
            // menuWidth 120 and zoomTime 256 give done 60 and shrink min(60, 110) = 60.
            int done = menuWidth * Math.min(zoomTime, 512) >> 9;
            zoomTime += delta;
            shrink = Math.min(menuWidth - done, menuWidth - 10);
            if (shrink < 0) {
                shrink = 0;
                zooming = false;
            }
        }
        if (slideDirection != 0) {
            slideOffset -= 35;
            if (slideOffset <= 0) {
                slideOffset = 0;
                slideDirection = 0;
            }
        }
    }

    /**
     * Pans to whoever speaks: on screen 8 actor 1, created with default properties if the level
     * has fewer than two actors, and for profile browsing the selected actor.
     */
    private void startTalkView() {
        // 完整性校验
        if (talkIntegrityKey != hashString(encodedStrings[7]) - checksumBase) {
            return;
        }
        int actorX = 0;
        int actorY = 0;
        if (currentScreen == 8) {
            if (DCLonely.level.actorCount < 2) {
                DCLonely.level.setActorCount(2);
                DCLonely.level.getActor(1).state = 0;
                DCLonely.level.getActor(1).name = GameUtil.getText(369);
                DCLonely.level.getActor(1).setProperty(0, 10);
                DCLonely.level.getActor(1).setProperty(1, 0);
                DCLonely.level.getActor(1).setProperty(2, 3);
                DCLonely.level.getActor(1).setProperty(3, 4);
                DCLonely.level.getActor(1).setProperty(4, 5);
                DCLonely.level.initActors();
            }
            actorX = DCLonely.level.getActorX(1);
            actorY = DCLonely.level.getActorY(1);
            isLeftFacing = DCLonely.level.isActorFacingLeft(1);
        } else if (selectedItem == 11) {
            actorX = DCLonely.level.getActorX(selectedProfile);
            actorY = DCLonely.level.getActorY(selectedProfile);
            isLeftFacing = DCLonely.level.isActorFacingLeft(selectedProfile);
        }
        // The camera stops a third of the screen width to the actor's side, opposite its facing:
        // actor x 400 on a 240-wide screen gives 480, or 320 facing left.
        int targetX = actorX + GameUtil.getScreenWidth() / 3;
        if (isLeftFacing) {
            targetX = actorX - GameUtil.getScreenWidth() / 3;
        }
        int halfHeight = GameUtil.getScreenHeight() >> 1;
        // For example, actor y 300, player height 32 and screen height 320 give 300 - ((32 + 160)
        // >> 1) = 204.
        int targetY = actorY - (DCLonely.player.getHeight() + halfHeight >> 1);
        // The start y is clamped to 0 or more. Clearing the commands hides the soft keys during
        // the pan.
        moveCamera(FixedPoint.toInt(cameraX), Math.max(FixedPoint.toInt(cameraY), 0), targetX, targetY);
        talkView = true;
        GameUtil.clearCommands();
    }

    /**
     * Applies a switch: it sets up the new state's camera and commands, then resets, activates and
     * focuses the menu for ids below 1000.
     */
    private void setScreen(int screen) {
        boolean zoom = !isTabScreen(screen) && !isMapScreen(screen);
        int previous = currentScreen;
        currentScreen = screen;
        // Leaving a quest tab, except for the detail widget 104 or the pause 99, clears the new
        // marks of that category's quests.
        if (isTabScreen(previous) && screen != 104 && screen != 99) {
            for (int i = 0; i < Actor.getQuestCount(); i++) {
                if (DCLonely.player.getQuestCategory(i) == previous - 11 && Actor.isQuestNew(i)) {
                    screens[previous].clearMark(i);
                    Actor.setQuestNew(i, false);
                }
            }
        }
        if (screen == 1001) {
            // A finished level adds to progressCount once, up to 5.
            if (DCLonely.level.isFinished() && !completionCounted) {
                completionCounted = true;
                if (DCLonely.progressCount < 5) {
                    DCLonely.progressCount++;
                }
            }
            // A pending help screen 20 takes the place of the map, without the zoom.
            if (DCLonely.level.helpPending) {
                DCLonely.level.helpPending = false;
                currentScreen = 20;
                zoom = false;
            } else if (DCLonely.progressCount == 5 && DCLonely.getNameState() == 0) {
                currentScreen = 102;
                DCLonely.progressCount++;
            } else {
                menuLabels[selectedItem].activate();
                GameUtil.clearCommands();
                GameUtil.addCommand(0, 0);
                GameUtil.addCommand(13, 0);
            }
        } else if (screen == 1003) {
            GameUtil.clearCommands();
            GameUtil.addCommand(14, 0);
            pathIndex = 1;
            waitTime = 0;
            // A tour starts at point 0 heading to point 1, and update moves it on point by point.
            moveCamera(pathPoints[0][0] * 24, pathPoints[0][1] * 12, pathPoints[pathIndex][0] * 24,
                    pathPoints[pathIndex][1] * 12);
        } else if (screen == 1004) {
            GameUtil.clearCommands();
            GameUtil.addCommand(14, 0);
            if (previous == 90) {
                waitTime = 0;
            } else {
                waitTime = 4000;
            }
            // The intro pan ends above the player actor, one player height up from its position.
            moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY), DCLonely.level.getActorX(0),
                    DCLonely.level.getActorY(0) - DCLonely.player.getHeight());
        } else if (screen == 1005) {
            GameUtil.clearCommands();
            GameUtil.addCommand(14, 0);
            int textId = DCLonely.restVariant ? 464 : 463;
            screens[46] = createWidget(462, textId, new String[] { DCLonely.level.title }, 2, 7);
            pathIndex = 1;
            waitTime = 0;
            moveCamera(pathPoints[0][0] * 24, pathPoints[0][1] * 12, pathPoints[pathIndex][0] * 24,
                    pathPoints[pathIndex][1] * 12);
        } else if (screen == 1002) {
            moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY),
                    DCLonely.level.getActorX(selectedProfile), DCLonely.level.getActorY(selectedProfile));
            GameUtil.clearCommands();
            GameUtil.addCommand(0, 0);
            GameUtil.addCommand(5, 0);
            updateProfileLabel();
            selectedItem = 11;
            menuLabels[selectedItem].reset();
        } else if (screen != previous && (screen == 78 || screen == 36 || screen == 79)) {
            GameUtil.stopSound();
        }
        // Screen 8 first pans to the speaker and returns before the menu is reset, activated or
        // focused; update does that on arrival.
        if (currentScreen == 8 && !talkView) {
            startTalkView();
            return;
        }
        if (currentScreen < 1000) {
            if (zoom) {
                // The zoom starts at two thirds of the full width; menuWidth 120 gives a shrink of
                // 80.
                shrink = (menuWidth << 1) / 3;
                zoomTime = 0;
                zooming = true;
            } else {
                shrink = 0;
                zooming = false;
            }
            // While keepMenuState is set, the menu keeps its state instead of being reset. The flag
            // survives on screen 78 or when menuMode is 2.
            if (!keepMenuState) {
                screens[currentScreen].reset();
            } else if (currentScreen != 78 && menuMode != 2) {
                keepMenuState = false;
            }
            screens[currentScreen].activate();
            // Screens 10 and 90 take focus in any case; other screens only when focusable.
            if (screen == 10 || screen == 90) {
                screens[currentScreen].setFocus(true);
                return;
            }
            if (screens[currentScreen].isFocusable()) {
                screens[currentScreen].setFocus(true);
            }
        }
    }

    /**
     * Moves the pan on by delta, twice as fast in the talk view, blending start and target with
     * weights 256 - progress and progress.
     */
    private void updateCamera(int delta) {
        if (talkView) {
            cameraProgress += FixedPoint.mul(delta, 40);
        } else {
            cameraProgress += FixedPoint.mul(delta, 20);
        }
        // 在起点与目标之间插值
        if (cameraProgress < 256) {
            cameraX = FixedPoint.mul(256 - cameraProgress, cameraStartX) + FixedPoint.mul(cameraProgress, cameraTargetX);
            cameraY = FixedPoint.mul(256 - cameraProgress, cameraStartY) + FixedPoint.mul(cameraProgress, cameraTargetY);
            return;
        }
        // On arrival the camera snaps to the exact target and progress is held at 256.
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        cameraProgress = 256;
    }

    /**
     * Tabs and screen 16 use drawHud, screen 104 a plain gradient, map screens 0 to 8
     * drawMapScreen, other menus drawMenu; map states and the talk view draw the level plus the
     * label bar, except during tours and the intro pan.
     */
    public final void draw(Graphics graphics) {
        if (nextScreen != -1) {
            return;
        }
        if (currentScreen < 1000 && !talkView) {
            if (isMapScreen(currentScreen)) {
                drawMapScreen(graphics);
            } else if (!isTabScreen(currentScreen) && currentScreen != 16) {
                if (currentScreen == 104) {
                    Menu.fillGradient(graphics, 0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight(),
                            12285730, 10699793, 4);
                } else {
                    if (DCLonely.redrawBackground) {
                        DCLonely.redrawBackground = false;
                        drawMap(graphics, true);
                    }
                    if (barSlide < barSlideMax) {
                        drawMenuBar(graphics);
                    }
                }
                drawMenu(graphics);
            } else {
                drawHud(graphics);
            }
        } else {
            drawMap(graphics, false);
            if (currentScreen != 1003 && currentScreen != 1004 && currentScreen != 1005 && !talkView) {
                drawMenuBar(graphics);
            }
        }
        // The notice is drawn only on map states, and it returns before the alert icon, so the
        // alert icon is hidden while the notice shows.
        if (isPopupShown()) {
            FixedPoint.drawFrame(graphics, 0, 0, GameUtil.getScreenWidth(), noticeBox.barHeight, 0);
            noticeBox.paint(graphics, 0, 0);
            return;
        }
        if (DCLonely.level.hasAlert(false)) {
            sprites[261].paint(graphics, sprites[261].getOffsetX(), sprites[261].getOffsetY());
        }
    }

    public final boolean isPopupShown() {
        if (showNotice && !isInMenu()) {
            return true;
        }
        return false;
    }

    /**
     * Draws the level, the menu panel centred 10 pixels from the top, and after 300 ms a speech
     * box on the half of the screen away from where the actor faces.
     */
    private void drawMapScreen(Graphics graphics) {
        drawMap(graphics, false);
        int screenWidth = screens[currentScreen].width;
        int screenHeight = screens[currentScreen].height;
        int x = (GameUtil.getScreenWidth() - screenWidth) >> 1;
        int y = 10;
        drawPanel(graphics, x, y, screenWidth, screenHeight, isLeftFacing ? 8 : 4);
        screens[currentScreen].paint(graphics, x, y);
        if (talkTimer >= 300) {
            x = GameUtil.getScreenWidth() >> 1;
            y = GameUtil.getScreenHeight() >> 1;
            screenWidth = (GameUtil.getScreenWidth() >> 1) - 20;
            screenHeight = GameUtil.getScreenHeight() >> 2;
            int anchor = 8;
            if (DCLonely.level.isActorFacingLeft(selectedProfile)) {
                x = 20;
                anchor = 4;
            }
            if (speaker == 2) {
                graphics.setColor(13591605);
            } else {
                graphics.setColor(8507189);
            }
            graphics.fillRect(x, y, screenWidth, screenHeight);
            FixedPoint.drawFrame(graphics, x, y, screenWidth, screenHeight, anchor);
            graphics.setColor(0);
            // Centres the text: a 100-pixel box with 60-pixel text starts it 20 pixels in.
            font.drawString(graphics, talkText, x + (screenWidth - font.stringWidth(talkText) >> 1),
                    y + (screenHeight - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制菜单
     * @param graphics
     */
    private void drawMenu(Graphics graphics) {
        // Centres the menu, except title menu 74, which sits 20 pixels below the logo.
        int screenWidth = screens[currentScreen].width;
        int screenHeight = screens[currentScreen].height;
        int x = (GameUtil.getScreenWidth() - screenWidth) >> 1;
        int y = (GameUtil.getScreenHeight() - screenHeight) >> 1;
        if (currentScreen == 74) {
            graphics.drawImage(DCLonely.logoImage, GameUtil.getScreenWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            y = DCLonely.logoImage.getHeight() + 10 + 10;
        }
        // The zoom keeps the centre and takes shrink off both sides, never below 5: 186 by 196
        // with shrink 80 becomes 106 by 116.
        if (this.shrink != 0) {
            x = GameUtil.getScreenWidth() >> 1;
            y += (screenHeight >> 1);
            screenHeight = Math.max(screenHeight - this.shrink, 5);
            y -= screenHeight >> 1;
            screenWidth = Math.max(screenWidth - this.shrink, 5);
            x -= (screenWidth >> 1);
        }
        drawPanel(graphics, x, y, screenWidth, screenHeight, 0);
        if (this.shrink == 0) {
            screens[currentScreen].paint(graphics, x, y);
        }
    }

    /**
     * Draws a panel standing 5 pixels above the bottom bar under the top bar; for tabs it adds the
     * category icon with arrows and, during a slide, both panels.
     */
    private void drawHud(Graphics graphics) {
        int panelWidth = screens[this.currentScreen].width;
        int panelHeight = screens[this.currentScreen].height;
        int panelX = (GameUtil.getScreenWidth() - panelWidth) >> 1;
        int panelY = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() - panelHeight - 5;
        // Shrinking keeps the bottom edge in place by moving y down by the lost height.
        if (this.shrink != 0) {
            int fullHeight = panelHeight;
            panelHeight = Math.max(panelHeight - this.shrink, 5);
            panelY = panelY + fullHeight - panelHeight;
            panelWidth = Math.max(panelWidth - this.shrink, 5);
        }

        this.drawTopBar(graphics);
        if (this.currentScreen >= 11 && this.currentScreen <= 15) {
            int tab = this.currentScreen - 11;
            int tabX = panelX + panelWidth + 0;
            sprites[239].setFrame(tab);
            sprites[239].paint(graphics, tabX, panelY - 3);
            tabX -= sprites[239].getOffsetX();
            int arrowY = panelY - 3 - sprites[239].getOffsetY() + (sprites[239].getHeight() >> 1);
            sprites[251].paint(graphics, tabX, arrowY);
            tabX += sprites[239].getWidth();
            sprites[252].paint(graphics, tabX, arrowY);
        }

        // The old panel sits (width - x - offset) beyond the new one. For direction 1, width 240,
        // x 27 and offset 213: the old panel starts at 27 and the new at -186; at offset 0 the old
        // one is at 240, off screen, and the new one at 27.
        if (this.slideDirection == -1) {
            this.drawPanel(graphics, panelX - (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY, panelWidth, panelHeight, 0);
            this.screens[this.slideFromScreen].paint(graphics, panelX - (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY);
            this.drawPanel(graphics, panelX + this.slideOffset, panelY, panelWidth, panelHeight, 0);
            this.screens[this.currentScreen].paint(graphics, panelX + this.slideOffset, panelY);
        } else if (this.slideDirection == 1) {
            this.drawPanel(graphics, panelX + (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY, panelWidth, panelHeight, 0);
            this.screens[this.slideFromScreen].paint(graphics, panelX + (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY);
            this.drawPanel(graphics, panelX - this.slideOffset, panelY, panelWidth, panelHeight, 0);
            this.screens[this.currentScreen].paint(graphics, panelX - this.slideOffset, panelY);
        } else {
            this.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 0);
            if (this.shrink == 0) {
                this.screens[this.currentScreen].paint(graphics, panelX, panelY);
            }
        }
    }

    private static boolean isMapScreen(int screen) {
        return screen >= 0 && screen <= 8;
    }

    /**
     * Paints the ground from the camera's top-left corner, then every object cell (type, x, y)
     * with its actors or slot markers, and the overlay tiles when asked.
     */
    public final void drawMap(Graphics graphics, boolean overlay) {
        int screenWidth = GameUtil.getScreenWidth();
        int screenHeight = GameUtil.getScreenHeight();
        int left = FixedPoint.toInt(cameraX) - (screenWidth >> 1);
        int top = FixedPoint.toInt(cameraY) - (screenHeight >> 1);
        DCLonely.level.ground.paint(graphics, 0, 0, screenWidth, screenHeight, left, top);

        // Objects use the corner clamped to 0 and to the level size minus the screen, with tiles
        // of 24 by 12 pixels; the ground above uses it unclamped.
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        left = Math.min(left, DCLonely.level.widthInTiles * 24 - screenWidth);
        top = Math.min(top, DCLonely.level.heightInTiles * 12 - screenHeight);

        int[][] objects = DCLonely.level.objects;
        MenuIcon sprite;
        int x;
        int y;
        for (int i = 0; i < 110; i++) {
            int[] cell = objects[i];
            if (cell[0] == 0) {
                continue;
            }
            sprite = sprites[TileTable.getSpriteIndex(cell[0])];
            if (sprite == null) {
                continue;
            }

            y = cell[2] - top;
            x = cell[1] - left;
            // Sprites entirely off screen, judged by offset and size, are skipped; the actors and
            // markers below are still handled.
            if (x - sprite.getOffsetX() < screenWidth
                    && y - sprite.getOffsetY() < screenHeight
                    && x - sprite.getOffsetX() > -sprite.getWidth()
                    && y - sprite.getOffsetY() > -sprite.getHeight()) {
                sprite.paint(graphics, x, y);
            }

            switch (cell[0]) {
            case 1:
            case 2:
            case 3:
            case 45:
            case 46:
            case 47:
                for (int j = 0; j < DCLonely.level.actorCount; j++) {
                    Actor actor = DCLonely.level.getActor(j);
                    if (actor.tileIndex == i) {
                        // Types 45 to 47 draw their actor still, and the profile browsed on screen
                        // 1002 is drawn as selected.
                        boolean still = cell[0] == 45 || cell[0] == 46 || cell[0] == 47;
                        boolean selected = currentScreen == 1002 && j == selectedProfile;
                        actor.draw(graphics, x, y, still, selected, false);
                    }
                }
                break;
            case 18:
            case 19:
            case 20: {
                short[] data = sprite.getData();
                // The two sub-slot positions are read from the sprite data after frameOffset + 2,
                // as x then y, 5 shorts apart.
                int markerOffset = sprite.getFrameOffset() + 2;
                MenuIcon marker;
                int flag = i << 1;
                for (int j = 0; j < 2; j++) {
                    if (slotStates[flag] != 0) {
                        marker = sprites[245];
                        switch (slotStates[flag]) {
                        case 1:
                            marker = sprites[243];
                            break;
                        case 2:
                            marker = sprites[244];
                            break;
                        default:
                            break;
                        }
                        int markerY = y + data[markerOffset + 1];
                        int markerX = x + data[markerOffset];
                        if (markerX - marker.getOffsetX() < screenWidth
                                && markerY - marker.getOffsetY() < screenHeight
                                && markerX - marker.getOffsetX() > -marker.getWidth()
                                && markerY - marker.getOffsetY() > -marker.getHeight()) {
                            marker.paint(graphics, markerX, markerY);
                        }
                    }
                    flag++;
                    markerOffset += 5;
                }
                break;
            }
            default:
                break;
            }
        }

        if (overlay) {
            // The overlay tiles overlayImage across the whole screen, so it must be loaded;
            // releaseImages nulls it.
            for (int i = 0; i < GameUtil.getScreenWidth(); i += overlayImage.getWidth()) {
                for (int j = 0; j < GameUtil.getScreenHeight(); j += overlayImage.getHeight()) {
                    graphics.drawImage(overlayImage, i, j, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the top gradient with the bar band and, on tabs and screen 16, the player on its
     * stand. For example, height 320, bar 20 and player height 32 give y = (300 + 64) >> 2 = 91.
     */
    private void drawTopBar(Graphics graphics) {
        boolean isGame = currentScreen >= 11 && currentScreen <= 15;
        int x = GameUtil.getScreenWidth() / 5 - this.shrink;
        int y = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() + (DCLonely.player.getHeight() << 1) >> 2;
        int bandY = y - this.topBarInset - 5;
        // The first frame of a zoom draws the flash once; flashReady comes back when shrink
        // returns to 0.
        if (this.shrink > 0 && flashReady) {
            this.drawFlash(graphics);
            flashReady = false;
        }
        if (this.shrink <= 0 && !flashReady) {
            flashReady = true;
        }

        Menu.fillGradient(graphics, 0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight() - (this.shrink << 1),
                12285730, 10699793, 4);
        graphics.setColor(196, 119, 35);
        graphics.fillRect(0, y - this.topBarInset, GameUtil.getScreenWidth(), 3);
        graphics.fillRect(0, bandY, GameUtil.getScreenWidth(), this.topBarInset - 5);
        if (isGame || currentScreen == 16) {
            sprites[3].paint(graphics, x, y);
            DCLonely.player.draw(graphics, x, y, false, false, true);
        }
    }

    /**
     * 绘制面板背景与边框
     * @param g
     * @param x
     * @param y
     * @param width
     * @param height
     * @param anchor
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height, int anchor) {
        // Fills a panel by range: a gradient for map screens 0 to 8, a flat colour below 72,
        // another gradient from 72 up, then the frame with the given anchor.
        if (isMapScreen(currentScreen))//地图界面
        {
            Menu.fillGradient(g, x, y, width, height, 16043373, 16051417, 4);
        } else if (currentScreen < 72) {
            g.setColor(11712334);
            g.fillRect(x, y, width, height);
        } else {
            Menu.fillGradient(g, x, y, width, height, 10397814, 12632627, 4);
        }
        FixedPoint.drawFrame(g, x, y, width, height, anchor);
    }

    /**
     * 绘制底部菜单条及其方向箭头
     * @param graphics
     */
    private void drawMenuBar(Graphics graphics) {
        // The bar slides 10 pixels per draw: up on map states, down on menus. With height 320,
        // label height 30 and slide 0, y = 265.
        DCLonely.update();

        // 菜单条滑入滑出
        if (this.currentScreen >= 1000 && this.barSlide > 0) {
            this.barSlide -= 10;
        } else if (this.currentScreen < 1000 && this.barSlide < barSlideMax) {
            this.barSlide += 10;
        }

        int width = menuLabels[selectedItem].width;
        int height = menuLabels[selectedItem].barHeight;
        int x = GameUtil.getScreenWidth() - width >> 1;
        int y = GameUtil.getScreenHeight() - 25 - height + barSlide;
        FixedPoint.drawFrame(graphics, x, y, width, menuLabels[selectedItem].barHeight, 0);
        menuLabels[selectedItem].paint(graphics, x, y);

        sprites[251].paint(graphics, x - 2, y + (height >> 1));
        sprites[252].paint(graphics, x + width + 2, y + (height >> 1));
        // On 1002 only the left and right arrows show, since browsing there moves only sideways.
        if (currentScreen != 1002) {
            sprites[250].paint(graphics, x + (width >> 1), y - 2);
            sprites[249].paint(graphics, x + (width >> 1), y + height + 2);
        }
        if (currentScreen == 1002) {
            return;
        }
        sprites[250].paint(graphics, x + (width >> 1), y - 2);
        sprites[249].paint(graphics, x + (width >> 1), y + height + 2);
    }

    /**
     * 释放图片，并把iconStates中对应的状态标记清零
     */
    public final void releaseImages() {
        // Only sprites marked 2 are dropped. iconStates must be at least as long as sprites.
        for (int i = 0; i < sprites.length; i++) {
            if (iconStates[i] == 2 && sprites[i] != null) {
                sprites[i] = null;
                iconStates[i] = 0;
            }
        }
        // The three static images go too, so load step 1 and buildAboutScreen reload them.
        overlayImage = null;
        backgroundImage = null;
        aboutImage = null;
    }

    /**
     * 判定当前界面是否属于菜单而非游戏场景
     * @return
     */
    public final boolean isInMenu() {
        return currentScreen < 1000;
    }

    /**
     * On a new calendar day, queues screen 67 with a text chosen by the number of days passed. The
     * first run only stores the day.
     */
    private void checkNewDay() {
        if (DCLonely.player.lastDay == 0) {
            DCLonely.player.lastDay = currentDay();
        }

        if (DCLonely.player.lastDay != currentDay()) {
            int days = currentDay() - DCLonely.player.lastDay;
            int textId = FixedPoint.getDayTextId(days);

            // Without a text, lastDay is left as it was, so the gap is counted again from the same
            // day next time.
            if (textId == -1)//没有提示语
            {
                return;
            }
            String text = GameUtil.format(GameUtil.getText(466), new String[] { GameUtil.getText(textId) });

            screens[67].addItem(0, 1, text, (Image[]) null, 0);
            screens[67].layout(menuWidth, menuHeight);
            nextScreen = 67;

            DCLonely.player.lastDay = currentDay();
        }
    }

    /**
     * Plays one of three sounds at random; it does nothing unless entry 6's check passes.
     */
    public static void playIdleSound() {
        // 完整性校验
        if (listIntegrityKey != hashString(encodedStrings[6]) - checksumBase) {
            return;
        }
        switch (FixedPoint.random() % 3) {
        case 0:
            GameUtil.playSound(65603, -1);
            return;
        case 1:
            GameUtil.playSound(65604, -1);
            return;
        case 2:
            GameUtil.playSound(65605, -1);
            break;
        default:
            break;
        }
    }

    private static int currentDay() {
        long time = currentTime();
        // Whole days since the epoch: 172,800,000 ms is day 2. Before unlock currentTime is 0, so
        // this is day 0.
        return (int) (time / (24 * 3600 * 1000));
    }

    /**
     * Builds screen 91 with one row per list title, each with action 512; nothing runs unless
     * entry 6's check passes.
     */
    public final void showMenuList(Hashtable tables, Hashtable keys) {
        // 完整性校验
        if (listIntegrityKey != hashString(encodedStrings[6]) - checksumBase) {
            return;
        }
        int count = keys.size();
        Hashtable table;
        screens[91] = new Menu();
        screens[91].setLayout(0, count, 0);
        screens[91].setTitle(GameUtil.getText(446), null, 1);
        for (int i = 0; i < count; i++) {
            // keys must hold "0" to count-1, and each table they lead to needs a "tl"
            // string.
            table = (Hashtable) tables.get(keys.get("" + i));
            screens[91].addItem(i, 0, (String) table.get("tl"), (Image[]) null, 512);
        }
        screens[91].setStyle(0, 0);
        screens[91].setStyle(5, 1);
        screens[91].layout(menuWidth, menuHeight);
    }

    /**
     * Builds screen 92 from a table whose "td" rows start with a header row; a header cell "rank"
     * marks the rank column. For example, the row {"3", "AB", "120"} with the rank first becomes
     * "3. AB: 120".
     */
    public final void showScoreTable(Hashtable tables, String key) {
        Hashtable table = (Hashtable) tables.get(key);
        String[][] rows = (String[][]) table.get("td");
        screens[92] = new Menu();
        screens[92].setLayout(1, rows.length + 1, 0);
        screens[92].setTitle((String) table.get("tl"), null, 1);
        String line;
        int rankColumn = -1;
        int lastRank = 1;
        boolean gapShown = false;
        for (int i = 0; i < rows[0].length; i++) {
            if (rows[0][i].equals("rank")) {
                rankColumn = i;
                break;
            }
        }
        int row = 0;
        for (int i = 1; i < rows.length; i++) {
            line = "";
            for (int j = 0; j < rows[i].length; j++) {
                if (j == rankColumn) {
                    line += rows[i][j] + ". ";
                } else if (j == rows[i].length - 2) {
                    line += rows[i][j] + ": ";
                } else if (j == rows[i].length - 1) {
                    line += rows[i][j];
                } else {
                    line += rows[i][j] + " ";
                }
            }
            // 名次不连续时插入省略行
            if (rankColumn > -1 && !gapShown) {
                int rank = Integer.parseInt(rows[i][rankColumn]);
                if (rank > lastRank + 1) {
                    screens[92].addItem(row++, 1, "...", (Image[]) null, 0);
                    gapShown = true;
                }
                lastRank = rank;
            }
            screens[92].addItem(row++, 1, line, (Image[]) null, 0);
        }
        screens[92].setStyle(5, 1);
        screens[92].layout(menuWidth, menuHeight);
    }

    /**
     * Builds screen 82: name, money, health, maximum health and a progress line in row 4 that also
     * sets the left style (104 for 0, 12 for 1 and 2); other progress values leave row 4 empty.
     */
    public final void buildInfoMenu() {
        screens[82] = new Menu();
        screens[82].setLayout(1, 5, 0);
        screens[82].setTitle(GameUtil.getText(484), null, 1);
        String nameText = GameUtil.format(GameUtil.getText(486), new String[] {
            DCLonely.player.name
        });
        screens[82].addItem(0, 1, nameText, (Image[]) null, 0);
        String moneyText;
        // A money value under four characters is replaced by text 501.
        if(DCLonely.getMoneyHigh().length() < 4) {
            moneyText = GameUtil.format(GameUtil.getText(487), new String[] {
                GameUtil.getText(501)
            });
        } else {
            moneyText = GameUtil.format(GameUtil.getText(487), new String[] {
                DCLonely.getMoneyHigh()
            });
        }
        screens[82].addItem(1, 1, moneyText, (Image[]) null, 0);
        String hpText = GameUtil.format(GameUtil.getText(488), new String[] {
            String.valueOf(DCLonely.player.getHp())
        });
        screens[82].addItem(2, 1, hpText, (Image[]) null, 0);
        String maxHpText = GameUtil.format(GameUtil.getText(489), new String[] {
            String.valueOf(DCLonely.player.getMaxHp())
        });
        screens[82].addItem(3, 1, maxHpText, (Image[]) null, 0);
        switch(DCLonely.getProgress()) {
            case 0:
                screens[82].addItem(4, 1, "\\n" + GameUtil.getText(490), (Image[]) null, 0);
                screens[82].setStyle(104, 0);
                break;

            case 1:
            case 2:
                screens[82].addItem(4, 1, "\\n" + GameUtil.getText(491), (Image[]) null, 0);
                screens[82].setStyle(12, 0);
                break;

            case 3:
                screens[82].addItem(4, 1, "\\n" + GameUtil.getText(492), (Image[]) null, 0);
                break;
        }
        screens[82].setStyle(5, 1);
        screens[82].layout(menuWidth, menuHeight);
    }

    /**
     * Re-runs setScreen on the current screen, resetting and reactivating its menu; -1 is ignored.
     */
    public final void processPending() {
        if(currentScreen != -1) {
            setScreen(currentScreen);
        }
    }

    /**
     * Starts a new player under the given name, rebuilds the quest tabs and queues the intro pan,
     * which waits 0 ms because it comes from screen 90.
     */
    private void submitName(String name) {
        DCLonely.player.reset(true);
        DCLonely.player.name = name;
        buildLevelMenus();
        nextScreen = 1004;
    }

    public final void pause() {
        // Only the first request records screenBeforePause, so a repeated call cannot overwrite it
        // with 99.
        if(currentScreen != 99 && nextScreen != 99) {
            screenBeforePause = currentScreen;
            nextScreen = 99;
        }
    }

    private void drawFlash(Graphics g) {
        drawMap(g, true);
        // Subtraction binds before the shift: width 240 and menuWidth 200 give x = 20.
        int x = GameUtil.getScreenWidth() - menuWidth >> 1;
        int y = GameUtil.getScreenHeight() - menuHeight >> 1;
        Menu.fillGradient(g, x, y, menuWidth, menuHeight, 10397814, 12632627, 4);
        FixedPoint.drawFrame(g, x, y, menuWidth, menuHeight, 0);
    }

    /**
     * While locked, any style except 5 is diverted to screen 101; menuMode keeps its value, so the
     * style runs only if menuMode already held it.
     */
    private void setOption(int opt) {
        if(DCLonely.locked && opt != 5) {
            screenBeforeLock = currentScreen;
            nextScreen = 101;
        } else {
            menuMode = opt;
        }
    }

    /**
     * After this the screens array is empty, so buildScreens must run again before a menu is
     * drawn.
     */
    public final void clearMenus() {
        labelTitles = null;
        menuLabels = null;
        screens = new Menu[106];
    }

    /**
     * Sends the browsed profile back to 0 once the actor count drops to or below it.
     */
    public final void wrapSelection(int count) {
        if(selectedProfile >= count) {
            selectedProfile = 0;
        }
    }

    /**
     * RC4 key setup; the & 0xff keeps j in range, since the signed bytes can make the sum
     * negative. An empty key would throw ArithmeticException on the modulo.
     */
    private void initRc4(byte keyBytes[]) {
        for(int i = 0; i < 256; i++) {
            rc4State[i] = (byte)i;
        }

        int j = 0;
        for(int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + keyBytes[i % keyBytes.length]) & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }

        rc4I = 0;
        rc4J = 0;
    }

    // Simple multiplicative hash over the string's bytes, walked from the end.
    private static final int hashString(String text) {
        // Starts at 147, multiplies by 147 and XORs in each byte from the last to the first,
        // wrapping as int. For example, the single byte 1 gives 21609 ^ 1 = 21608. A null text
        // throws before the try.
        byte bytes[] = text.getBytes();
        int h = 147;
        try {
            for(int i = bytes.length; i > 0; ) {
                h = h * 147 ^ bytes[--i];
            }
        }
        catch(Exception _ex) {
            return h;
        }
        return h;
    }

    public static long currentTime() {
        // Returns 0 until unlock, so frame times and day counts stay 0 during the splash.
        return stringCursor < 1 ? 0L : System.currentTimeMillis();
    }

    /**
     * Returns nothing before unlock. With an owner the path goes to that class; otherwise it is
     * made absolute with a leading slash and looked up through the String class.
     */
    public static InputStream openResource(Class owner, String path) {
        if(stringCursor < 1) {
            return null;
        }
        if(owner != null) {
            return owner.getResourceAsStream(path);
        }
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        return "".getClass().getResourceAsStream(path);
    }

    // Each char is shifted down by one and XOR-ed with its position.
    private String decodeString(String in) {
        // Position i uses key i, so the same input changes differently at each place; the result
        // has the same length as the input.
        char chars[] = new char[in.length()];
        in.getChars(0, in.length(), chars, 0);
        char key = '\000';
        for(int i = 0; i < chars.length; i++) {
            chars[i] = (char)((char)(chars[i] - 1) ^ key++);
        }

        return new String(chars);
    }

    /**
     * RC4 keystream step: each byte XORs with the next keystream byte, and in and out may be the
     * same array only if the ranges do not overlap wrongly.
     */
    private void rc4Crypt(byte in[], int inOff, byte out[], int outOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for(int k = 0; k < len; k++) {
            i = (i + 1) & 0xff;
            j = (j + rc4State[i]) & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            int t = (rc4State[i] + rc4State[j]) & 0xff;
            out[outOff + k] = (byte)(in[inOff + k] ^ rc4State[t]);
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * Sets the SHA-1 start values and empties the buffer; sha1H4's final value is the last one
     * assigned.
     */
    private final void sha1Reset() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        checksumBias = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1ByteCount = 0L;
        sha1BufferLength = 0;
        sha1H4 = 0xc3d2e1f0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Writes v as four big-endian bytes from idx.
     */
    private static void writeIntBE(byte dst[], int idx, int v) {
        dst[idx] = (byte)(v >>> 24);
        dst[idx + 1] = (byte)(v >>> 16);
        dst[idx + 2] = (byte)(v >>> 8);
        dst[idx + 3] = (byte)v;
    }

    /**
     * SHA-1 compression of one 64-byte block: 16 big-endian words widened to 80 with a 1-bit
     * rotate, then four groups of 20 rounds with the standard functions and constants, added into
     * the chaining words.
     */
    private void sha1Block(byte src[], int off) {
        int w[] = sha1Words;
        for(int i = 0; i < 16; i++) {
            w[i] = (src[off] << 24) | ((src[off + 1] & 0xff) << 16) | ((src[off + 2] & 0xff) << 8) | (src[off + 3] & 0xff);
            off += 4;
        }
        for(int i = 16; i < 80; i++) {
            int t1 = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t1 << 1) | (t1 >>> 31);
        }

        int a = sha1H0;
        int b = sha1H1;
        int c = checksumBias;
        int d = sha1H3;
        int e = sha1H4;
        int i = 0;
        for(; i < 20; i++) {
            int t1 = (a << 5) | (a >>> 27);
            int t = ((b & c) | (~b & d)) + e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t1 + t;
        }

        for(; i < 40; i++) {
            int t1 = (a << 5) | (a >>> 27);
            int t = (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t1 + t;
        }

        for(; i < 60; i++) {
            int t1 = (a << 5) | (a >>> 27);
            int t = ((b & c) | (b & d) | (c & d)) + e + w[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t1 + t;
        }

        for(; i < 80; i++) {
            int t1 = (a << 5) | (a >>> 27);
            int t = (b ^ c ^ d) + e + w[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t1 + t;
        }

        sha1H0 += a;
        sha1H1 += b;
        checksumBias += c;
        sha1H3 += d;
        sha1H4 += e;
        sha1ByteCount += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit count, then writes the 20-byte digest. For example,
     * 23 buffered bytes put 0x80 at 23, zeros to 55 and 184 bits at 56 to 63. A second call skips
     * the padding and rewrites the same digest.
     */
    private final void sha1Finish(byte out[], int off) {
        if(sha1Buffer != null) {
            byte dst[] = sha1Buffer;
            int idx = sha1BufferLength;
            long bitCount = sha1ByteCount + ((long)idx << 3);
            dst[idx++] = -128;
            // With no room for the 8-byte length after the 0x80 byte, one extra zero-padded block
            // is processed first.
            if(idx > 56) {
                for(; idx < 64; idx++) {
                    dst[idx] = 0;
                }

                sha1Block(dst, 0);
                idx = 0;
            }
            while(idx < 56) {
                dst[idx++] = 0;
            }
            writeIntBE(dst, 56, (int)(bitCount >> 32));
            writeIntBE(dst, 60, (int)bitCount);
            sha1Block(dst, 0);
            sha1Buffer = null;
            sha1Words = null;
        }
        writeIntBE(out, off, sha1H0);
        writeIntBE(out, off + 4, sha1H1);
        writeIntBE(out, off + 8, checksumBias);
        writeIntBE(out, off + 12, sha1H3);
        writeIntBE(out, off + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte out[] = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

    /**
     * Tops up a partly filled buffer before hashing whole 64-byte blocks straight from the input;
     * any remainder waits in the buffer.
     */
    private final void sha1Update(byte in[], int off, int len) {
        if(sha1BufferLength > 0) {
            int need = 64 - sha1BufferLength;
            if(len >= need) {
                System.arraycopy(in, off, sha1Buffer, sha1BufferLength, need);
                sha1Block(sha1Buffer, 0);
                sha1BufferLength = 0;
                off += need;
                len -= need;
            }
        }
        for(; len >= 64; len -= 64) {
            sha1Block(in, off);
            off += 64;
        }

        System.arraycopy(in, off, sha1Buffer, sha1BufferLength, len);
        sha1BufferLength += len;
    }

    /**
     * Returns the shown Displayable only after unlock, and null during the splash.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() != null && stringCursor >= 1 ? Display.getDisplay(midlet).getCurrent() : null;
    }

    /**
     * Moves stringCursor from 0 to 1, switching paint, keys and the time and resource helpers to
     * their game behaviour.
     */
    private void unlock() {
        stringCursor++;
    }

    private static int readIntBE(byte src[], int idx) {
        return ((src[idx] & 0xff) << 24) | ((src[idx + 1] & 0xff) << 16) | ((src[idx + 2] & 0xff) << 8) | (src[idx + 3] & 0xff);
    }

    // Decrypts the payload with RC4 keyed by a SHA-1 of its header and the key,
    // then checks the trailing SHA-1 tag before returning the plain bytes.
    private byte[] unwrapPayload(byte key[], byte payload[]) {
        // Layout: byte 0 the marker, bytes 1 to 7 a header, then the encrypted body; 36 bytes at
        // least. A 136-byte payload decrypts to 128 bytes, whose last 20 are the tag.
        int total = payload.length;
        if(total >= 4 + 32 && payload[0] == headerMarker) {
            sha1Reset();
            // The RC4 key is the SHA-1 of the 7 header bytes followed by the key.
            sha1Update(payload, 1, 7);
            sha1Update(key, 0, key.length);
            byte rc4Key[] = sha1Digest();
            initRc4(rc4Key);

            byte cipher[] = new byte[total - 8];
            rc4Crypt(payload, 8, cipher, 0, cipher.length);

            sha1Reset();
            sha1Update(payload, 0, 8);
            // The tag covers the first 8 payload bytes and the decrypted body without the tag; any
            // byte difference throws IllegalArgumentException.
            sha1Update(cipher, 0, cipher.length - 20);
            byte expected[] = sha1Digest();
            for(int i = 0; i < 20; i++) {
                if(expected[i] != cipher[cipher.length - 20 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            // The decrypted body starts with the plain length and a word that must be -1. The copy
            // takes cipher.length - 28 bytes, so plainLen must be at least that, or arraycopy
            // throws.
            int plainLen = readIntBE(cipher, 0);
            int check = readIntBE(cipher, 4);
            byte plain[] = new byte[plainLen];
            if(check == -1) {
                System.arraycopy(cipher, 8, plain, 0, cipher.length - 28);
                return plain;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a 16-byte key from two decoded 8-character halves and unwraps data with it; any
     * failure gives null.
     */
    private byte[] loadPayload() {
        try {
            byte unwrapKey[] = new byte[16];
            System.arraycopy(decodeString("82434a85").getBytes(), 0, unwrapKey, 0, 8);
            System.arraycopy(decodeString("7a;85d1d").getBytes(), 0, unwrapKey, 8, 8);
            return unwrapPayload(unwrapKey, data);
        }
        catch(Exception _ex) {
            return null;
        }
    }

    /**
     * Unpacks the payload: 20 big-endian ints become decimal strings, for example the bytes 00 00
     * 01 00 give "256", and the bytes from offset 80 on form the logo. Any failure ends the
     * MIDlet.
     */
    private void loadResources() {
        try {
            data = loadPayload();
            int offset = 0;
            for(int i = 0; i < encodedStrings.length; i++) {
                encodedStrings[i] = (new StringBuffer()).append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(logoImage == null) {
                midlet.notifyDestroyed();
            }
        }
        catch(Exception _ex) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Hands control to the MIDlet's game start once the splash has ended.
     */
    public void launchGame() throws Exception {
        ((DCLonely)midlet).initGame();
        ((DCLonely)midlet).startGame();
    }

    private void tick() { }

    /**
     * Splash canvas: 64 ms frames up to 2048, checksumBase reset to 0, the payload unpacked, and
     * itself put on the display in full-screen mode.
     */
    public GameCanvas(MIDlet app) {
        frameDelay = 64;
        timeLimit = 2048L;
        checksumBase = 0L;
        midlet = app;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Adds 64 to checksumBase per shown frame, sleeping to fill short frames, so the loop ends
     * after 32 shown frames; then it unlocks and launches the game, dropping any launch exception.
     */
    public void run() {
        while(checksumBase < timeLimit) {
            if(isShown()) {
                long t0 = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int)(System.currentTimeMillis() - t0);
                if(elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    }
                    catch(Exception _ex) { }
                    checksumBase = checksumBase + frameDelay;
                } else {
                    checksumBase = checksumBase + frameDelay;
                }
            }
        }
        unlock();
        try {
            launchGame();
        }
        catch(Exception _ex) { }
    }

    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * After unlock the game draws once a screen has been set. Before that each paint decodes one
     * table entry and shows the logo centred on black; the 32 splash repaints leave room for all
     * 20 decodes.
     */
    public void paint(Graphics g) {
        if(stringCursor >= 1) {
            // The game canvas draws once loading has shown its first screen.
            if(currentScreen != -1) {
                draw(g);
            }
            return;
        }
        // Decode one of the first 20 strings per frame while the logo is shown.
        if(stringsDecoded < 20) {
            encodedStrings[stringsDecoded] = decodeString(encodedStrings[stringsDecoded]);
            stringsDecoded++;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if(logoImage != null) {
            g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The game's loop: loads step by step, greets a new day, then updates and repaints every 50 ms
     * while the MIDlet runs with this canvas. A step or frame that fails is skipped.
     */
    public final void runGame() {
        // A step that throws is skipped, and the loop goes on with the next step.
        for (int step = 0; step < loadStepCount(); ) {
            try {
                step = loadStep(step);
            } catch (RuntimeException e) {
                step++;
            }
        }
        // If checkNewDay replaced the first screen with 67, the first screen goes into the history
        // so that leaving 67 returns to it.
        int first = nextScreen;
        checkNewDay();
        if (nextScreen != first) {
            history.push(Integer.valueOf(first));
        }
        long last = currentTime();
        // Runs until DCLonely.canvas points at another canvas. delta is the time since the last
        // frame, and a frame that throws is dropped.
        while (DCLonely.canvas == this) {
            long now = currentTime();
            try {
                update((int) (now - last));
            } catch (RuntimeException e) { }
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * One frame: takes the current menu's choice, changes screen, and moves the camera, the
     * effects and the timers on by delta ms.
     */
    private void update(int delta) {
        // Order matters: a soft key style, then a chosen action, then the pending switch, so a
        // choice made in one frame takes effect in the same update.
        Menu menu = currentScreen >= 0 && currentScreen < 1000 ? screens[currentScreen] : null;
        if (menu != null && menu.chosenStyle != -1) {
            int style = menu.chosenStyle;
            menu.chosenStyle = -1;
            setOption(style);
            // runOption runs only if setOption stored the style, so a style refused while locked
            // only opens screen 101.
            if (menuMode == style) {
                runOption(style);
            }
        }
        if (menu != null && menu.chosenAction != -1) {
            int action = menu.chosenAction;
            menu.chosenAction = -1;
            runAction(action);
        }
        if (nextScreen != -1) {
            int screen = nextScreen;
            nextScreen = -1;
            setScreen(screen);
        }
        if (currentScreen == 1000) {
            showStartupPrompt();
        }
        if (selectPressed) {
            selectPressed = false;
            activateSelected();
        }
        updateCamera(delta);
        updateEffects(delta);
        if (talkView && cameraProgress >= 256) {
            // The camera has reached the speaker: the menu that the talk view held back comes up.
            talkView = false;
            screens[currentScreen].reset();
            screens[currentScreen].activate();
            screens[currentScreen].setFocus(true);
        }
        if (showNotice && (noticeTimeout -= delta) <= 0) {
            showNotice = false;
        }
        talkTimer = isMapScreen(currentScreen) && talkText != null ? talkTimer + delta : 0;
        // Once the intro pan has arrived, waitTime counts down, then the map opens, or screen 42
        // when there is no save.
        if (currentScreen == 1004 && cameraProgress >= 256 && (waitTime -= delta) <= 0) {
            if (saveAvailable) {
                selectItem(0, false);
            } else {
                nextScreen = 42;
            }
        }
        // Tours loop through the points: arriving at point 1 (30, 10) moves on to point 2, (720,
        // 600) in pixels, and after point 3 back to 0.
        if ((currentScreen == 1003 || currentScreen == 1005) && cameraProgress >= 256) {
            pathIndex = (pathIndex + 1) % pathPoints.length;
            moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY), pathPoints[pathIndex][0] * 24,
                    pathPoints[pathIndex][1] * 12);
        }
    }

    /**
     * A soft key style: 6 ends the MIDlet, 14 goes on to the map, 15 leaves the pause, 102 opens
     * the prompt's screen, 2 on the info screen shows the result, and the others close the screen.
     */
    private void runOption(int style) {
        if (style == 6) {
            DCLonely.app.destroyApp(true);
            DCLonely.app.notifyDestroyed();
        } else if (style == 14) {
            selectItem(0, false);
        } else if (style == 15) {
            nextScreen = screenBeforePause;
        } else if (style == 102) {
            openScreen(actionCode);
        } else if (style == 2 && currentScreen == 0) {
            showProfileResult();
        } else if (currentScreen == 101) {
            nextScreen = screenBeforeLock;
        } else if (history.empty()) {
            selectItem(selectedItem, false);
        } else {
            nextScreen = ((Integer) history.pop()).intValue();
        }
    }

    /**
     * A chosen item: on a tab screen it opens the quest screen 104, 1001 opens the map, and an id
     * of a built screen opens that screen.
     */
    private void runAction(int action) {
        if (isTabScreen(currentScreen)) {
            // Any item on a quest tab opens the detail widget 104.
            openScreen(104);
        } else if (action == 1001) {
            selectItem(selectedItem, false);
        } else if (action >= 0 && action < screens.length && screens[action] != null) {
            openScreen(action);
        }
    }

    /**
     * Pushes the current screen, so that runOption's back pops it.
     */
    private void openScreen(int screen) {
        history.push(Integer.valueOf(currentScreen));
        nextScreen = screen;
    }

    /**
     * Screen 10: the counter's value becomes the hero's rank, and screen 9 says so.
     */
    private void confirmSelection() {
        DCLonely.player.setRank(screens[10].getValue(0));
        nextScreen = 9;
    }

    /**
     * Back on the map, no map item mode and no screen to go back to.
     */
    private void resetMenu() {
        menuMode = 0;
        history.removeAllElements();
    }

    /**
     * Opens the info screen 0 on the chosen person, who speaks from the map.
     */
    private void openInfoScreen() {
        talkText = DCLonely.level.nameAt(selectedProfile);
        talkTimer = 0;
        openScreen(0);
    }

    /**
     * Keys are ignored until unlock, and then go to handleInput as type 0.
     */
    protected void keyPressed(int key) {
        if(stringCursor >= 1) {
            handleInput(0, key);
        }
    }

    /**
     * Unlike the guards in the methods, returns true when the hash of entry 5 does not match.
     */
    public static boolean checkIntegrity5() {
        return expectedHash5 != (long)(hashString(encodedStrings[5]) - checksumBase);
    }

    /**
     * True when the hash of entry 18 minus checksumBase differs from expectedHash18.
     */
    public static boolean checkIntegrity18() {
        return expectedHash18 != hashString(encodedStrings[18]) - checksumBase;
    }

    /**
     * True when the hash of entry 13 minus checksumBase differs from checkKey13.
     */
    public static boolean checkIntegrity13() {
        return checkKey13 != (long)(hashString(encodedStrings[13]) - checksumBase);
    }

}
