import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

//
// Test helper: starts the real MIDlet once per JVM in MicroEmulator's headless host, presses
// keys, reads the screen the host paints and the game's fields, and polls with deadlines.
//
public final class Game {
    /**
     * The host's negative codes for arrows, fire and soft keys; STAR and POUND are the character
     * codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;
    /**
     * Each single wait may take 20 seconds before it fails.
     */
    static final long DEADLINE = 20000L;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Step {
        void run() throws Exception;
    }

    static GameCanvas canvas;

    /**
     * Synchronized with the null check, the emulator starts once per JVM and later calls reuse its
     * canvas.
     */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // A 240x320 screen matches the coordinates the pixel checks use; RMS in memory keeps
            // records from outliving the JVM.
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "--usesystemclassloader", "Midlet"});
            waitFor("the MIDlet starts", new Condition() {
                public boolean holds() {
                    return GameCanvas.midlet != null && GameCanvas.midlet.canvas != null;
                }
            });
            canvas = GameCanvas.midlet.canvas;
        }
        return canvas;
    }

    /** Starts the game if needed and waits for the main menu to take keys. */
    static GameCanvas menu() throws Exception {
        start();
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                // Off the main menu, right soft is pressed on each poll until the menu shows.
                if (intOf("screenState") != 0 && GameCanvas.inputEnabled) {
                    press(RIGHT_SOFT);                   // play or skills: right soft leads back
                }
                return intOf("screenState") == 0 && intOf("menuState") == 1 && GameCanvas.inputEnabled;
            }
        });
        return canvas;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        // The condition is checked before the deadline, so one that already holds never sleeps;
        // polls run every 2 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2L);
        }
    }

    /** Hands a key to the host, which queues it with the paints, and waits until it is handled. */
    static void key(int key, boolean down) throws Exception {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        // This runnable is queued after the key on the same serial queue, so it runs only once the
        // key was handled.
        final boolean[] handled = new boolean[1];
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                handled[0] = true;
            }
        });
        waitFor("the key to be handled", new Condition() {
            public boolean holds() throws Exception {
                // After the MIDlet is destroyed the host handles no more keys, so that also ends
                // the wait.
                return handled[0] || destroyed();
            }
        });
    }

    /** Whether the MIDlet was ended: the host stops handling its keys then. */
    static boolean destroyed() throws Exception {
        // The MIDlet keeps this flag in a private field, read by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(GameCanvas.midlet);
    }

    static void waitForInput() throws Exception {
        waitFor("input", new Condition() {
            public boolean holds() {
                return GameCanvas.inputEnabled;
            }
        });
    }

    /** Waits until the game takes keys, then presses and releases one. */
    static void press(int key) throws Exception {
        waitForInput();
        key(key, true);
        key(key, false);
    }

    /** Holds a key down for the given number of game frames. */
    static void hold(int key, int frames) throws Exception {
        waitForInput();
        key(key, true);
        frames(frames);
        key(key, false);
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(int n) throws Exception {
        final int end = canvas.frameCounter + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return canvas.frameCounter >= end;
            }
        });
    }

    /** Cycles the main menu to an item (0 continue, 1 new game ... 5 exit) and opens it. */
    static void open(int item) throws Exception {
        menu();
        // Item = menuIndex + 5 - maxMenuIndex: with maxMenuIndex 4 (no "Продолжить") index 0 is
        // item 1; item 0 exists only when maxMenuIndex is 5.
        while (intOf("menuIndex") + 5 - intOf("maxMenuIndex") != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Main menu, new game, player select, then waits for play after the mission banner. */
    static void newGame(boolean elf, int pickKey) throws Exception {
        open(1);
        waitFor("the player select screen", new Condition() {
            public boolean holds() throws Exception {
                // Either point showing this colour marks the select screen, whichever hero is
                // picked.
                return pixel(74, 132) == 0x007878 || pixel(134, 132) == 0x007878;
            }
        });
        // RIGHT switches heroes, so it is pressed only when the current pick differs.
        if (bool("useAltHero") != elf) {
            press(RIGHT);
        }
        press(pickKey);
        // press() returns once the pick is handled, so the banner must already run with levelFrame
        // at 80 or more.
        if (!bool("levelEnding") || intOf("levelFrame") < 80) {
            throw new AssertionError("no mission banner");
        }
        // Caged before play starts, so no enemy can reach the hero first.
        cageEnemies();
        waitForPlay();
    }

    /** Fires once the game allows the next shot. */
    static void fire() throws Exception {
        waitFor("the next shot", new Condition() {
            public boolean holds() {
                // A shot resets frameCounter, and the next shot is allowed once it reaches 10.
                return canvas.frameCounter >= 10;
            }
        });
        press(FIRE);
    }

    static void waitForPlay() throws Exception {
        waitFor("play", new Condition() {
            public boolean holds() throws Exception {
                return intOf("screenState") == 1 && !bool("levelEnding") && GameCanvas.inputEnabled;
            }
        });
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int intOf(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean bool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /** The hero's map index, as the game finds it for collisions, read between two frames. */
    static int heroTile() throws Exception {
        final int[] tile = new int[1];
        // Read on the event thread, so all six fields come from the same frame.
        serially("the hero's tile", new Step() {
            public void run() throws Exception {
                // World x = tileX*16 + heroScreenX - scrollX; tileX 5, heroScreenX 120, scrollX -8
                // give 80 + 120 + 8 = 208, tile column 13.
                int x = (intOf("tileX") << 4) + intOf("heroScreenX") - intOf("scrollX");
                int y = (intOf("tileY") << 4) + intOf("heroScreenY") - intOf("scrollY");
                tile[0] = index(x, y);
            }
        });
        return tile[0];
    }

    /** Paints the canvas once into an image on the host's event thread, as the host would. */
    static void paint() throws Exception {
        serially("a paint", new Step() {
            public void run() {
                // Paints into a fresh offscreen image, so the host's screen stays as it was; an
                // exception fails the caller.
                canvas.paint(Image.createImage(240, 320).getGraphics());
            }
        });
    }

    /** Runs a step on the host's event thread, in turn with its paints, and waits for it. */
    static void serially(String what, final Step step) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                }
                catch (Throwable ex) {
                    // The throwable is carried to the test thread, and done is still set so the
                    // wait ends.
                    thrown[0] = ex;
                }
                done[0] = true;
            }
        });
        waitFor(what, new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Holds a key until the hero stands on a map index. */
    static void walkTo(int key, final int index) throws Exception {
        waitForInput();
        key(key, true);
        // The starting tile goes into the message once, to show where the walk began.
        waitFor("the hero at tile " + index + " from " + heroTile(), new Condition() {
            public boolean holds() throws Exception {
                return heroTile() == index;
            }
        });
        key(key, false);
    }

    /** Walls every enemy into its tile, so none moves or shoots out of it. */
    static void cageEnemies() throws Exception {
        int[] x = ints("enemyX");
        int[] y = ints("enemyY");
        for (int i = 0; i < x.length; i++) {
            cage(index(x[i], y[i]), 2, 1);
        }
        // An x of -10 marks a bullet as not flying, as the tests expect after a hit.
        java.util.Arrays.fill(ints("bulletX"), -10);
    }

    /** The map index of a world pixel, as the game finds it. */
    static int index(int x, int y) {
        // Tiles are 16 pixels: x 40, y 100 give row 6, column 2, so (6 << tileShift) + 2.
        return ((y >> 4) << GameCanvas.tileShift) + (x >> 4);
    }

    /** Sets the four tiles around a map index. */
    static void cage(int index, int id, int flag) {
        // Left, right, above and below, with 64 indices to a map row.
        tile(index - 1, id, flag);
        tile(index + 1, id, flag);
        tile(index - 64, id, flag);
        tile(index + 64, id, flag);
    }

    /**
     * Moves enemy i dx tiles right and dy tiles down of the hero, standing where the hero stands
     * in its tile, caged by the given tile: walls 27 let only the hero's shots through, exits
     * (126) hold the enemy but let shots and bullets through.
     */
    static void placeEnemy(int i, int dx, int dy, int id) throws Exception {
        // The hero's world position plus whole tiles, so the enemy sits at the same spot within
        // its tile.
        int x = (intOf("tileX") << 4) + intOf("heroScreenX") - intOf("scrollX") + dx * 16;
        int y = (intOf("tileY") << 4) + intOf("heroScreenY") - intOf("scrollY") + dy * 16;
        ints("enemyX")[i] = x;
        ints("enemyY")[i] = y;
        // Exits take flag 20, every other caging tile flag 1.
        cage(index(x, y), id, id == 126 ? 20 : 1);
    }

    /**
     * Ends the level being played as the level before the given one, with no enemies left: the
     * hero steps on an exit, the story shows, and "Далее" starts the given level.
     */
    static void nextLevel(int level) throws Exception {
        // Set to the level before, so ending it moves on to the given level.
        GameCanvas.levelIndex = level - 1;
        // enemiesLeft is indexed by level; zero lets the exit end the mission.
        ints("enemiesLeft")[level - 1] = 0;
        // The exit goes right next to the hero, so a single step reaches it.
        int exit = heroTile() + 1;
        tile(exit, 126, 20);
        walkTo(RIGHT, exit);
        waitFor("the story", new Condition() {
            public boolean holds() throws Exception {
                // levelFrame at 30 or more means the story is up.
                return intOf("levelFrame") >= 30;
            }
        });
        press(LEFT_SOFT);
        // The new level brought its own enemies, so they are caged again.
        cageEnemies();
        waitForPlay();
    }

    /** Puts a tile on the map as loadLevel would read it: id and flag. */
    static void tile(int index, int id, int flag) {
        // The casts wrap: ids above 32767 and flags above 127 come out negative.
        GameCanvas.tileIds[index] = (short) id;
        GameCanvas.tileFlags[index] = (byte) flag;
    }

    /** The screen the host paints into, or null before its first paint. */
    static BufferedImage screen() throws Exception {
        // Common keeps the emulator context in a private field, read by reflection.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** The colour the host shows at a screen pixel, as 0xRRGGBB; -1 before the first paint. */
    static int pixel(int x, int y) throws Exception {
        BufferedImage screen = screen();
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return screen == null ? -1 : screen.getRGB(x, y) & 0xFFFFFF;
    }

    static void waitForPixel(final int x, final int y, final int rgb) throws Exception {
        waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, new Condition() {
            public boolean holds() throws Exception {
                return pixel(x, y) == rgb;
            }
        });
    }

    /** How many pixels of a screen row show the colour. */
    static int count(int y, int rgb) throws Exception {
        BufferedImage screen = screen();
        int n = 0;
        // Before the first paint no pixel is counted, giving 0.
        for (int x = 0; screen != null && x < 240; x++) {
            if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    static void waitForInt(final String field, final int value) throws Exception {
        waitFor(field + " " + value, new Condition() {
            public boolean holds() throws Exception {
                return intOf(field) == value;
            }
        });
    }

    /** Waits until a screen row shows the colour, or no longer does. */
    static void waitForRow(final int y, final int rgb, final boolean shown) throws Exception {
        waitFor((shown ? "" : "no ") + Integer.toHexString(rgb) + " in row " + y, new Condition() {
            public boolean holds() throws Exception {
                // > binds before ==, so this reads (count > 0) == shown.
                return count(y, rgb) > 0 == shown;
            }
        });
    }

    /** Whether the RMS record "setWOW" exists. */
    static boolean saved() {
        try {
            // Opening without create throws when the store is absent; any exception counts as not
            // saved.
            RecordStore.openRecordStore("setWOW", false).closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
