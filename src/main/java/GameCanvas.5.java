import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public int currentScreen;
    public int nextScreen;
    public int lastScreen2;
    private String labels2[];
    private static int buttonSpacing;
    private int animTimer;
    private int viewY;
    private int targetX;
    private int targetY;
    private int option;
    private Menu screens[];
    private int selectedIndex;
    private int frameCount;
    public static int centerX;
    public static int contentHeight;
    private static final int layoutTable[][];
    private Menu buttons[];
    private int lastScreen;
    private static String encodedStrings[];
    private static byte data[];
    private int stringsDecoded;
    private int frameDelay;
    private long timeLimit;
    private static long checksumBase;
    private static MIDlet midlet;
    private Image logoImage;
    private byte headerMarker = 2;
    private final byte rc4State[] = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int checksumBias;
    private int sha1H3;
    private int sha1H4;
    private long sha1ByteCount;
    private int sha1BufferLength;
    private byte sha1Buffer[];
    private int sha1Words[];
    private static int stringCursor;
    private static long expectedHash5 = 1841584988;
    private static long checksumStageB = -277845132;
    private static int expectedHash18 = 2012448541;

    public final void buildInfoMenu() {
        screens[82] = new Menu();
        screens[82].init(1, 5, 0);
        screens[82].setTitle(Display2.getString(484), null, 1);
        String label1 = Display2.format(Display2.getString(486), new String[] {
            DCLonely.player.name
        });
        screens[82].setItem(0, 1, label1, null, 0);
        String sMoneyHi;
        // Values shorter than 4 characters show placeholder string 501 instead of the number.
        if(DCLonely.getMoneyHigh().length() < 4) {
            sMoneyHi = Display2.format(Display2.getString(487), new String[] {
                Display2.getString(501)
            });
        } else {
            sMoneyHi = Display2.format(Display2.getString(487), new String[] {
                (new StringBuffer()).append("").append(DCLonely.getMoneyHigh()).toString()
            });
        }
        screens[82].setItem(1, 1, sMoneyHi, null, 0);
        String sPlayerHP = Display2.format(Display2.getString(488), new String[] {
            (new StringBuffer()).append("").append(DCLonely.player.getHp()).toString()
        });
        screens[82].setItem(2, 1, sPlayerHP, null, 0);
        String sHPMaX = Display2.format(Display2.getString(489), new String[] {
            (new StringBuffer()).append("").append(DCLonely.player.getMaxHp()).toString()
        });
        screens[82].setItem(3, 1, sHPMaX, null, 0);
        // Progress values other than 0 to 3 leave item 4 unset and add no extra action.
        switch(DCLonely.getProgress()) {
            case 0:
                // The prefix is a literal backslash followed by n, not a newline character.
                screens[82].setItem(4, 1, (new StringBuffer()).append("\\n").append(Display2.getString(490)).toString(), null, 0);
                screens[82].setAction(104, 0);
                break;

            case 1:
            case 2:
                screens[82].setItem(4, 1, (new StringBuffer()).append("\\n").append(Display2.getString(491)).toString(), null, 0);
                screens[82].setAction(12, 0);
                break;

            case 3:
                screens[82].setItem(4, 1, (new StringBuffer()).append("\\n").append(Display2.getString(492)).toString(), null, 0);
                break;
        }
        screens[82].setAction(5, 1);
        screens[82].layout(centerX, contentHeight);
    }

    public final void processPending() {
        if(currentScreen != -1) {
            setScreen(currentScreen);
        }
    }

    private void showMessage(String msg) {
        DCLonely.player.reset(true);
        DCLonely.player.name = msg;
        buildLevelMenus();
        nextScreen = 1004;
    }

    public final void setPendingState() {
        // Only the first request records lastScreen2, so a repeated call cannot overwrite it with
        // 99.
        if(currentScreen != 99 && nextScreen != 99) {
            lastScreen2 = currentScreen;
            nextScreen = 99;
        }
    }

    private void drawFlash(Graphics g) {
        drawMap(g, true);
        // Subtraction binds before the shift: width 240 and centerX 200 give x = 20.
        int x = Display2.screenWidth() - centerX >> 1;
        int y = Display2.screenHeight() - contentHeight >> 1;
        Menu.drawBox(g, x, y, centerX, contentHeight, 10397814, 12632627, 4);
        FixedPoint.drawFrame(g, x, y, centerX, contentHeight, 0);
    }

    private void setOption(int opt) {
        // While locked, every option except 5 is redirected to screen 101, and the current screen
        // is remembered.
        if(DCLonely.locked && opt != 5) {
            lastScreen = currentScreen;
            nextScreen = 101;
        } else {
            option = opt;
        }
    }

    public final void clearMenus() {
        labels2 = null;
        buttons = null;
        // Indexes 0 to 105 are valid. buildInfoMenu fills slot 82.
        screens = new Menu[106];
    }

    public final void wrapSelection(int count) {
        if(selectedIndex >= count) {
            selectedIndex = 0;
        }
    }

    private void initRc4(byte keyBytes[]) {
        for(int i = 0; i < 256; i++) {
            rc4State[i] = (byte)i;
        }

        int j = 0;
        for(int i = 0; i < 256; i++) {
            // Bytes are signed, but masking the sum with 0xff still gives the correct index modulo
            // 256.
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
        byte bytes[] = text.getBytes();
        int h = 147;
        try {
            for(int i = bytes.length; i > 0; ) {
                // Bytes are walked from last to first. The int product wraps on overflow.
                h = h * 147 ^ bytes[--i];
            }
        }
        catch(Exception _ex) {
            return h;
        }
        return h;
    }

    public static long currentTime() {
        return stringCursor < 1 ? 0L : System.currentTimeMillis();
    }

    public static InputStream openResource(Class owner, String path) {
        if(stringCursor < 1) {
            return null;
        }
        if(owner != null) {
            return owner.getResourceAsStream(path);
        }
        // With a null owner the lookup goes through String's class. A leading slash is needed
        // because names without one resolve inside that class's package.
        if(!path.startsWith("/")) {
            path = (new StringBuffer()).append("/").append(path).toString();
        }
        return "".getClass().getResourceAsStream(path);
    }

    // Each char is shifted down by one and XOR-ed with its position.
    private String decodeString(String in) {
        char chars[] = new char[in.length()];
        in.getChars(0, in.length(), chars, 0);
        char key = '\000';
        for(int i = 0; i < chars.length; i++) {
            // For example, 'b' at index 0 becomes 'a'. The key rises by one per position.
            chars[i] = (char)((char)(chars[i] - 1) ^ key++);
        }

        return new String(chars);
    }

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

    private final void sha1Reset() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        // These are the standard SHA-1 starting values. checksumBias holds the third chaining
        // word.
        checksumBias = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1ByteCount = 0L;
        sha1BufferLength = 0;
        // This overrides the zero set just above. The final value must be in place before the
        // first block.
        sha1H4 = 0xc3d2e1f0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    private static void writeIntBE(byte dst[], int idx, int v) {
        dst[idx] = (byte)(v >>> 24);
        dst[idx + 1] = (byte)(v >>> 16);
        dst[idx + 2] = (byte)(v >>> 8);
        dst[idx + 3] = (byte)v;
    }

    private void sha1Block(byte src[], int off) {
        int w[] = sha1Words;
        for(int i = 0; i < 16; i++) {
            // The first byte is not masked, because shifting by 24 drops its sign-extended bits.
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
        // The count is kept in bits, 512 per 64-byte block, as the final length field needs.
        sha1ByteCount += 512L;
    }

    private final void sha1Finish(byte out[], int off) {
        if(sha1Buffer != null) {
            byte dst[] = sha1Buffer;
            int idx = sha1BufferLength;
            // Total message bits are full blocks already counted plus 8 bits per buffered byte.
            long bitCount = sha1ByteCount + ((long)idx << 3);
            dst[idx++] = -128;
            // If the 0x80 marker leaves no room for the 8-byte length at 56..63, one extra
            // zero-padded block is hashed first.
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
            // Once finished, later calls skip padding and only write out the same digest again.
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

    private final void sha1Update(byte in[], int off, int len) {
        // Top up a partly filled buffer first. If len is smaller than needed, the bytes are only
        // appended below.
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

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() != null && stringCursor >= 1 ? Display.getDisplay(midlet).getCurrent() : null;
    }

    private void unlock() {
        stringCursor++;
    }

    private static int readIntBE(byte src[], int idx) {
        return ((src[idx] & 0xff) << 24) | ((src[idx + 1] & 0xff) << 16) | ((src[idx + 2] & 0xff) << 8) | (src[idx + 3] & 0xff);
    }

    // Decrypts the payload with RC4 keyed by a SHA-1 of its header and the key,
    // then checks the trailing SHA-1 tag before returning the plain bytes.
    private byte[] unwrapPayload(byte key[], byte payload[]) {
        // The layout is a marker byte, 7 header bytes that salt the RC4 key, then the encrypted
        // body. After decryption the body is: a 4-byte length, a 4-byte word that must be -1, the
        // content, then a 20-byte SHA-1 tag.
        int total = payload.length;
        if(total >= 4 + 32 && payload[0] == headerMarker) {
            sha1Reset();
            sha1Update(payload, 1, 7);
            sha1Update(key, 0, key.length);
            byte rc4Key[] = sha1Digest();
            initRc4(rc4Key);

            byte cipher[] = new byte[total - 8];
            rc4Crypt(payload, 8, cipher, 0, cipher.length);

            sha1Reset();
            sha1Update(payload, 0, 8);
            // The tag covers the 8 clear header bytes plus the decrypted body minus the tag, so a
            // wrong key fails here, not later.
            sha1Update(cipher, 0, cipher.length - 20);
            byte expected[] = sha1Digest();
            for(int i = 0; i < 20; i++) {
                if(expected[i] != cipher[cipher.length - 20 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int plainLen = readIntBE(cipher, 0);
            int check = readIntBE(cipher, 4);
            byte plain[] = new byte[plainLen];
            if(check == -1) {
                // Content length is body minus 28 (8 leading bytes plus the 20-byte tag). For a
                // 100-byte payload: 92 body bytes, 64 content bytes. A stated length below that
                // throws.
                System.arraycopy(cipher, 8, plain, 0, cipher.length - 28);
                return plain;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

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

    private void loadResources() {
        try {
            data = loadPayload();
            int offset = 0;
            for(int i = 0; i < encodedStrings.length; i++) {
                encodedStrings[i] = (new StringBuffer()).append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            // The image bytes start at offset 80, right after 20 four-byte entries. If data is
            // null or too short, an exception is thrown and the catch destroys the MIDlet.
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

    public void shutdownGame() throws Exception {
        ((DCLonely)midlet).initGame();
        ((DCLonely)midlet).startGame();
    }

    private void tick() { }

    public GameCanvas(MIDlet app) {
        frameDelay = 64;
        timeLimit = 2048L;
        checksumBase = 0L;
        midlet = app;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // The loop counts only frames drawn while the canvas is shown, each adding frameDelay:
        // 2048 / 64 = 32 shown frames. It ends with checksumBase exactly 2048, which the
        // checkIntegrity methods subtract.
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
        // Raising stringCursor to 1 is what enables currentTime, openResource and
        // currentDisplayable, and stops paint from drawing the logo.
        unlock();
        try {
            shutdownGame();
        }
        catch(Exception _ex) { }
    }

    public void start2() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if(stringCursor >= 1) {
            return;
        }
        // Decode one of the first 20 strings per frame while the logo is shown.
        if(stringsDecoded < 20) {
            // Each entry is the decimal text of an int read in loadResources. One entry is decoded
            // per painted frame, so all 20 are done only after 20 paints before the unlock.
            encodedStrings[stringsDecoded] = decodeString(encodedStrings[stringsDecoded]);
            stringsDecoded++;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if(logoImage != null) {
            g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    public static boolean checkIntegrity5() {
        // Returns true when the hash does not match.
        return expectedHash5 != (long)(hashString(encodedStrings[5]) - checksumBase);
    }

    public static boolean checkIntegrity18() {
        return expectedHash18 != hashString(encodedStrings[18]) - checksumBase;
    }

    public static boolean checkIntegrity13() {
        return checksumStageB != (long)(hashString(encodedStrings[13]) - checksumBase);
    }

}
