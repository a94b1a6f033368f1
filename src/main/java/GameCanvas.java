import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A final Canvas, so it cannot be subclassed. Implementing Runnable lets the same object that the
 * display paints also be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public int level;

    public int difficulty;

    public int score;

    private boolean isActive;

    /**
     * Static, so one array is shared by every GameCanvas instance.
     */
    private static MenuIcon[] sprites;

    private byte[] packedData;

    public static int[] barWidths;

    public static int[] barHeights;

    private String[] menuLabels;

    /**
     * Blank static final: Java requires exactly one assignment during class initialization. Only
     * the reference is fixed, so the bytes can still be changed.
     */
    private static final byte[] glyphData;

    private static final byte[] keyBytes;

    private static final byte[] navUp;

    private static final byte[] labelData;

    private int frameCount;

    private static int instanceCounter;

    private int playerX;

    private int playerY;

    private int prevX;

    private int health;

    private int timer;

    private int bonusTicks;

    private int bossHealth;

    private int bossTicks;

    private int dialogText;

    private Menu[] screens;

    private int backgroundScroll;

    private boolean needsRedraw;

    private int delayTicks;

    private int viewWidth;

    private int coinCount;

    private static Image backgroundImage;

    private static Image foregroundImage;

    private int cameraX;

    private int shakeOffset;

    private int pickupCount;

    public static int contentHeight;

    public static int contentWidth;

    private int frameRate;

    public String[] titles;

    public String[] descriptions;

    private boolean paused;

    private int tickCount;

    private String defaultText;

    private int scrollOffset;

    public String[] messages;

    private int[] xPositions;

    private int[] yPositions;

    /**
     * Also blank static final, so it is assigned once at class load. The inner arrays can still be
     * replaced or changed.
     */
    private static final int[][] layoutTable;

    private int lastKey;

    private int ammo;

    private Menu[] subScreens;

    private Menu player;

    private boolean dirty;

    private int frameCounter;

    private byte[] levelData;

    private static Image splashImage;

    private int songIndex;

    public static String playerName;

    private int pressTicks;

    private boolean gameOver;

    private boolean loaded;

    private int gameState;

    private String statusText;

    private int spawnTimer;

    private static Menu[] menuCache;

    private int viewX;

    private boolean soundEnabled;

    private static boolean initialized;

    private int stageIndex;

    public boolean running;

    private int difficultyLevel;

    public static boolean vibrationEnabled;

    public static boolean musicEnabled;

    public static Resource primaryResource;

    public static Resource secondaryResource;

    private static boolean firstLaunch;

    private static String[] textTable;

    private static byte[] data;

    private int readPosition = 0;

    private int pauseTicks;

    private long frameStartTime;

    private static long totalTime;

    private static MIDlet midlet;

    private Image offscreenImage;

    private byte headerMarker = (byte)2;

    /**
     * The reference is final and the length stays at 256. Only the contents can change.
     */
    private final byte[] buffer = new byte[256];

    private int unusedCounter;

    private int recordScore;

    private int keyState;

    private int repeatCount;

    private int menuSelection;

    private int itemCount;

    private int scrollSpeed;

    private long elapsedTime;

    private int checksum;

    private byte[] decodedData;

    private int[] rgbBuffer;

    private static int sessionId;

    private static int keyConstant0 = 1788025160;

    private static long checksumStageA = 53992528L;

    private static int keyConstant2 = -36140827;

    private static long keyConstant3 = 19526L;

    private static int keyConstant4 = 1942932262;

    private static long expectedHash5 = 1841584988L;

    private static int keyConstant6 = -1212277362;

    /**
     * An int literal widened to long keeps its sign: -1056868481 stays negative instead of
     * becoming 3238098815.
     */
    private static long keyConstant7 = -1056868481;

    private static int keyConstant8 = -282332950;

    private static long keyConstant9 = (long)-808682139;

    private static int keyConstant10 = -516222615;

    private static long keyConstant11 = -1380667793;

    private static int keyConstant12 = 1261682189;

    private static long checksumStageB = (long)-277845132;

    /**
     * Holds the same value as keyConstant12.
     */
    private static int keyConstant14 = 1261682189;

    private static long keyConstant15 = (long)-1345911300;

    private static int keyConstant16 = 551661998;

    private static long keyConstant17 = (long)-561987249;

    private static int keyConstant18 = 2012448541;

    private static long keyConstant19 = 452322091L;

}
