/*
 * Runs a tile-map action game on one full-screen canvas whose own thread repaints in an endless
 * loop, so each paint call is one game frame and every timer counts frames. paint and keyPressed
 * both dispatch on screenState: the menu screens (with menuState as a sub-state), gameplay, or the
 * skill screen. In a gameplay frame, enemy occupancy is re-marked in the static tileFlags grid and
 * the hero and shots move. Then the scrolled tile buffer is drawn, followed by enemies, bullets,
 * collisions and the HUD, and finally the level-up, game-over or level-end sequences. The 64x64
 * map lives in the shared tileIds and tileFlags arrays, whose flag codes decide passability,
 * pickups, hazards and the exit. Settings, progress and stats go to a record store through
 * saveGame and loadGame.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Cleared wherever a screen change must swallow stray key presses. keyPressed ignores every
     * key while it is false, and paint sets it back on the seventh frame, with frameSkip counting
     * 0 to 6.
     */
    public static boolean inputEnabled = true;
    /**
     * 0 shows the menu screens chosen by menuState, 1 runs gameplay and 2 shows the skill screen;
     * paint and keyPressed both switch on it.
     */
    private int screenState = 0;
    /**
     * Story paging state during a level end. drawGame resets it to 0 in the mission-complete
     * frames, drawLevelEnd sets 1 while pages show, and the -6 key sets 2, which lets levelFrame
     * move past the story.
     */
    private int storyState = 0;
    private Image tileSheet;
    private Image heroSprite;
    private Image heroSpriteAlt; // Используется для альтернативного героя (эльф)
    private Image panelsImage;
    private Image bottomBarImage;
    private Image elfImage;
    private Image magicShot1;
    private Image arrowShot1;
    private Image arrowShot2;
    private Image arrowShot3;
    private Image arrowShot4;
    private Image magicShot2;
    private Image magicShot3;
    private Image magicShot4;
    private Image[] magicShots;
    private Image[] arrowShots;
    private Image projectileImage;
    private Image[] enemySprites;
    private Image energyEffectImage;
    private Image logoImage;
    private Image titleImage;
    /**
     * Field initialisers run in declaration order and logoImage has no initialiser, so this starts
     * as null; reloadImages assigns both fields later.
     */
    private Image splashImage = logoImage;
    private Image menuBottomImage;
    private Image menuTopImage;
    private Image menuBarImage;
    private Image selectionImage;
    private Image levelPicture;
    /**
     * Frame rectangles {x, y, width, height} on hero.png, picked as heroDir * 4 + (walkFrame >>
     * 2). Rows 0-3 walk left, right, up and down. Rows 4-7 are the matching attack poses, which
     * updateAttack selects by adding 4 to heroDir.
     */
    private int[][] heroRects = new int[][]{
        {81, 50, 16, 25}, {97, 50, 16, 25}, {113, 50, 16, 25}, {97, 50, 16, 25},
        {0, 50, 16, 25}, {16, 50, 16, 25}, {32, 50, 16, 25}, {16, 50, 16, 25},
        {0, 0, 16, 25}, {16, 0, 16, 25}, {32, 1, 16, 24}, {16, 0, 16, 25},
        {0, 26, 16, 24}, {16, 25, 16, 25}, {32, 26, 16, 24}, {16, 25, 16, 25},
        {65, 50, 16, 25}, {65, 50, 16, 25}, {65, 50, 16, 25}, {65, 50, 16, 25},
        {48, 50, 16, 25}, {48, 50, 16, 25}, {48, 50, 16, 25}, {48, 50, 16, 25},
        {48, 0, 16, 24}, {64, 0, 21, 25}, {85, 0, 26, 25}, {111, 0, 21, 25},
        {48, 25, 16, 25}, {64, 25, 22, 25}, {86, 25, 28, 25}, {114, 25, 22, 25}
    };
    /**
     * Same eight-row, four-frame layout as heroRects, for hero1.png while useAltHero is set.
     */
    private int[][] heroAltRects = new int[][]{
        {56, 20, 22, 20}, {78, 20, 22, 20}, {100, 20, 22, 20}, {78, 20, 22, 20},
        {56, 0, 22, 20}, {78, 0, 22, 20}, {100, 0, 22, 20}, {78, 0, 22, 20},
        {0, 0, 18, 20}, {18, 0, 18, 20}, {36, 0, 20, 20}, {18, 0, 18, 20},
        {0, 20, 18, 20}, {18, 20, 18, 20}, {36, 20, 20, 20}, {18, 20, 18, 20},
        {87, 40, 18, 24}, {87, 40, 18, 24}, {87, 40, 18, 24}, {87, 40, 18, 24},
        {105, 40, 18, 24}, {105, 40, 18, 24}, {105, 40, 18, 24}, {105, 40, 18, 24},
        {0, 40, 16, 23}, {16, 40, 13, 24}, {29, 40, 16, 23}, {29, 40, 16, 23},
        {45, 40, 14, 24}, {59, 41, 12, 23}, {74, 40, 13, 24}, {74, 40, 13, 24}
    };
    private int[][] shotRects = new int[][]{{0, 0, 15, 15}, {15, 0, 15, 15}, {30, 0, 12, 15}, {43, 0, 15, 15}};
    private int[][] shotRectsAlt = new int[][]{{0, 0, 15, 15}, {15, 0, 15, 15}, {30, 0, 12, 15}, {43, 0, 15, 15}};
    private int[][] shotRectsWide = new int[][]{{0, 0, 17, 17}, {17, 0, 16, 17}, {34, 0, 14, 17}, {48, 0, 14, 17}};
    /**
     * Indexed by weapon type 0-3 and then by animStep 0-3; types 2 and 3 share the wider 17-pixel
     * rectangles.
     */
    private int[][][] shotRectTable = new int[][][]{shotRects, shotRectsAlt, shotRectsWide, shotRectsWide};
    /**
     * Indexed by shotDir - 1. Entries 0 and 1 are horizontal arrows for left and right; 2 and 3
     * are vertical ones for up and down.
     */
    private int[][] arrowShotRects = new int[][]{{0, 0, 19, 9}, {19, 0, 19, 9}, {38, 0, 9, 19}, {47, 0, 9, 19}};
    /**
     * Nine frames per enemy kind. Index (enemyDir << 1) + (enemyAnimTick >> 3) gives 0-7, two
     * frames per direction, because enemyAnimTick runs 0-15. Entry 8 is the frame drawEnemies
     * shows once health is at or below 0.
     */
    private int[][] enemyRectsA = new int[][]{
        {23, 17, 12, 17}, {35, 17, 12, 17}, {0, 17, 11, 17}, {11, 17, 12, 17},
        {30, 0, 15, 17}, {45, 0, 15, 17}, {0, 0, 15, 17}, {15, 0, 15, 17},
        {47, 24, 14, 10}
    };
    private int[][] enemyRectsB = new int[][]{
        {92, 0, 15, 20}, {107, 0, 14, 20}, {63, 0, 14, 20}, {77, 0, 15, 20},
        {32, 0, 16, 18}, {48, 0, 15, 18}, {0, 0, 16, 18}, {16, 0, 16, 18},
        {121, 0, 17, 14}
    };
    private int[][] enemyRectsC = new int[][]{
        {29, 18, 15, 20}, {44, 18, 14, 20}, {0, 18, 14, 20}, {14, 18, 15, 20},
        {32, 0, 16, 18}, {48, 0, 16, 18}, {0, 0, 16, 18}, {16, 0, 16, 18},
        {120, 0, 17, 13}
    };
    private int[][] enemyRectsD = new int[][]{
        {30, 18, 12, 18}, {43, 18, 10, 18}, {32, 0, 11, 19}, {43, 0, 12, 19},
        {0, 19, 15, 18}, {15, 19, 15, 18}, {0, 0, 16, 19}, {16, 0, 16, 19},
        {0, 37, 17, 11}
    };
    private int[][] enemyRectsE = new int[][]{
        {29, 18, 15, 20}, {47, 18, 14, 20}, {0, 18, 14, 20}, {14, 18, 15, 20},
        {32, 0, 16, 18}, {48, 0, 16, 18}, {0, 0, 16, 18}, {16, 0, 16, 18},
        {61, 26, 16, 12}
    };
    /**
     * Indexed by enemyType, in the same order as the five sheets that enterLevelImages puts into
     * enemySprites.
     */
    private int[][][] enemyRectTable = new int[][][]{enemyRectsA, enemyRectsB, enemyRectsC, enemyRectsD, enemyRectsE};
    /**
     * Six 33x27 frames stepped by effectFrame 0-5 while the hero stands on a healing tile.
     */
    private int[][] energyRects = new int[][]{
        {0, 0, 33, 27}, {33, 0, 33, 27}, {66, 0, 33, 27},
        {99, 0, 33, 27}, {132, 0, 33, 27}, {165, 0, 33, 27}
    };
    /**
     * Two 272x352 tile buffers, 17 by 22 tiles of 16 pixels: the 240x320 screen plus one tile of
     * margin on each side. drawBackground shows frontImage at the scroll offset.
     */
    private static Image bufferImageA;
    private static Graphics bufferGraphicsA;
    private static Image bufferImageB;
    private static Graphics bufferGraphicsB;
    /**
     * After swapBuffers, backGraphics draws into the image that has just become frontImage.
     * backImage is the previous front, whose content the shift methods copy over by one tile.
     */
    private static Image frontImage;
    private static Graphics backGraphics;
    private static Image backImage;
    /**
     * Either 0 or 1; tells swapBuffers which pairing is current, and every call flips it.
     */
    private int bufferIndex = 0;
    /**
     * Held direction: 0 none, 1 left, 2 right, 3 up, 4 down. handleGameKey sets it and keyReleased
     * resets it to 0. With 0, updateHeroMovement runs the attack animation instead of moving.
     */
    private int moveKey = 0;
    /**
     * Pixel offset of the buffer on screen, kept between -32 and 0 by the pan methods. -16 is the
     * rest position, which hides the one-tile margin on each side.
     */
    private int scrollX = -16;
    private int scrollY = -16;
    /**
     * Map column and row of the buffer's top-left tile. At the map edge they can reach -1 and -2,
     * where tileAt supplies id 0.
     */
    private int tileX = 0;
    private int tileY = 0;
    private static int splashStep = 1;
    private static long splashStartTime = 0L;
    // Меню
    private int menuState = 0;
    /**
     * Index of the last main-menu item. drawMainMenu sets it to 5 or 4 on each frame, depending on
     * whether a continue item is shown.
     */
    private static byte maxMenuIndex;
    private static byte menuIndex;
    /**
     * Settings row under the cursor: 0 sound, 1 vibration.
     */
    private int optionIndex = 0;
    private String soundLabel = "";
    private String vibroLabel = "";
    public static boolean vibrationOn = true;
    // Игровые данные
    private int scoreValue = 0;
    private static int lastScore = -1;
    private static int[] highScores = new int[]{100, 90, 80, 40, 20, 10};
    private static String[] highScoreNames = new String[]{"Vetal", "Max", "Cindy", "Jack", "Alex", "Pushkin"};
    // Карта/Уровни
    public static int mapWidth = 64;
    public static int mapHeight = 64;
    public static int tileShift = 6;
    /**
     * Computed once at class load as 64 * 64 = 4096; loadLevel reads exactly this many tile ids.
     */
    private static int mapTileCount = mapWidth * mapHeight;
    /**
     * Tile id per map cell, read by loadLevel; tileRect turns an id into its 16x16 cell on the
     * tile sheet.
     */
    public static short[] tileIds;
    /**
     * Behaviour code per map cell: 0 open, 1 wall, 3 secret switch, 4 and 14 ammo pickups, 6
     * healing, 20 exit, 30 hazard, and 31 upward the enemy markers written by markEnemyTiles.
     * applyTile interprets them according to who is moving.
     */
    public static byte[] tileFlags;
    public static int levelIndex = 0;
    public int levelFrame = 0;
    /**
     * These three lists hold map indices as Integer objects, filled by loadLevel and read back
     * through toIndex. Removal with new Integer(n) works because Integer equality compares values.
     */
    private Vector pickupIndices = new Vector();
    private Vector hazardIndices = new Vector();
    private Vector hiddenIndices = new Vector();
    // Персонаж
    private static boolean useAltHero = true;
    /**
     * Screen position of the hero's feet. drawSprite uses anchor 33, horizontal centre plus
     * bottom, and collisions take this point as the bottom centre of the hero's box.
     */
    private int heroScreenX = 120;
    private int heroScreenY = 160;
    private int heroSpeed = 3;
    /**
     * Five hero shot slots in world pixels; an x of -100 marks a free slot for fireShot and
     * updateShots.
     */
    private int[] shotX = new int[]{-100, -100, -100, -100, -100};
    private int[] shotY = new int[]{-100, -100, -100, -100, -100};
    private int shotStep = 8;
    /**
     * Shot direction 1 left, 2 right, 3 up, 4 down, derived from heroDir in handleGameKey.
     */
    private int[] shotDir = new int[]{1, 1, 1, 1, 1};
    private int[] shotType = new int[]{0, 0, 0, 0, 0};
    private int animStep;
    /**
     * Selected weapon 0-3, cycled by the star key. Weapons 1-3 draw on ammoBlue, ammoGreen and
     * ammoRed, weapon 0 uses none, and the value is added to the damage of each hit.
     */
    private int weaponType;
    /**
     * The HUD bar assumes that 100 health spans 100 pixels, from x 50 to x 150.
     */
    private int maxHealth = 100;
    private int health = maxHealth;
    private static int ammoBlue = 5;
    private static int ammoGreen = 3;
    private static int ammoRed = 3;
    private int effectFrame = 0;
    private int heroDir = 1;
    private int walkFrame = 0;
    private boolean attacking = false;
    /**
     * Counts gameplay frames. fireShot resets it and handleGameKey ignores fire until it reaches
     * 10, so shots are at least ten frames apart.
     */
    public int frameCounter = 0;
    // Враги
    private int[] enemyX;
    private int[] enemyY;
    /**
     * A permutation of enemy indices kept sorted by enemyY, so drawEnemies paints from top to
     * bottom.
     */
    private int[] drawOrder;
    /**
     * Pixels per frame for each enemyType.
     */
    private final int[] enemySpeeds = new int[]{3, 1, 3, 2, 2};
    private int[] enemyDir;
    private int[] enemyAnimTick;
    private short[] enemyType;
    private int[] enemyDecisionTick;
    private int[] enemyShotCooldown;
    private int[] enemyHealth;
    private boolean[] enemyHurt;
    private int[] enemyHurtTick;
    private int[] enemiesLeft;
    /**
     * One enemy bullet slot per enemy, allocated in loadLevel; a bulletX of -10 marks a free slot.
     */
    private int[] bulletX;
    private int[] bulletY;
    private int[] bulletDir;
    private boolean gameOver = false;
    private boolean levelEnding = false;
    // Звуки
    SoundClip logoMusic = new SoundClip("/logo.mid", 5);
    SoundClip heroHurtSound = new SoundClip("/Hero Hurt.amr", 3);
    SoundClip enemyHurtSound = new SoundClip("/Enemy hurt.amr", 2);
    SoundClip bonusSound = new SoundClip("/Bonus.amr", 4);
    SoundClip magicSound = new SoundClip("/Magic.amr", 2);
    SoundClip endLevelSound = new SoundClip("/End level.amr", 5);
    SoundClip endGameSound = new SoundClip("/End Game.amr", 5);
    SoundClip healthSound = new SoundClip("/Health.amr", 2);
    SoundClip heroDieSound = new SoundClip("/Hero Die.amr", 5);
    public static Midlet midlet;

    public static int[] fontWidths = new int[]{
        9, 7, 9, 8, 9, 6, 14, 8, 8, 7, 7, 10, 12, 4, 4, 4, 4, 2, 8, 8,
        8, 8, 8, 8, 8, 7, 8, 8, 12, 11, 8, 9, 8, 9, 7, 9, 8, 12, 7, 10,
        10, 9, 10, 12, 10, 8, 10, 9, 7, 8, 9, 10, 9, 10, 10, 14, 14, 10,
        13, 9, 7, 12, 10, 12, 10, 10, 10, 11, 10, 16, 8, 12, 12, 12, 12, 14,
        12, 11, 12, 10, 10, 10, 12, 12, 12, 12, 12, 16, 16, 12, 14, 10, 10, 17,
        12, 6, 6, 7, 6, 7, 8, 9, 8
    };

    public static int[] fontWidthsSmall = new int[]{
        5, 5, 5, 5, 5, 1, 7, 5, 3, 5, 3, 5, 9, 1, 1, 1, 1, 2, 5, 3,
        5, 5, 5, 5, 5, 5, 5, 5, 7, 6, 5, 5, 5, 4, 3, 5, 5, 7, 4, 5,
        5, 4, 5, 7, 5, 5, 5, 5, 5, 5, 5, 7, 5, 6, 5, 5, 7, 5, 7, 5,
        5, 7, 4, 7, 5, 6, 5, 7, 5, 11, 5, 6, 6, 5, 6, 7, 6, 7, 6, 5,
        6, 5, 5, 7, 6, 7, 5, 9, 10, 7, 7, 5, 6, 9, 6, 4, 3, 3, 3, 3,
        5, 5, 5, 5
    };

    public static final BitmapFont whiteFont = new BitmapFont("/GASwh12.png", fontWidths, (byte) 0);
    public static BitmapFont blackFont = new BitmapFont("/GASbl12.png", fontWidthsSmall, (byte) 0);
    public static BitmapFont smallFont = new BitmapFont("/GASwh10.png", fontWidthsSmall, (byte) 0);
    /**
     * Hit strength per enemy type. updateEnemyHits subtracts effectiveDefense from it, and any hit
     * costs at least 1 health.
     */
    private int[] enemyDamage = new int[]{3, 1, 3, 2, 2};
    private int effectiveAttack = 0;
    private int effectiveDefense = 0;
    private int effectiveRegen = 0;
    private int baseSpeed;
    private int baseAttack;
    private int baseRegen;
    private int baseDefense;
    /**
     * Experience bonus per enemy type, added when a shot hits that kind of enemy.
     */
    private final short[] enemyExperience = {3, 1, 3, 2, 2};
    /**
     * Experience needed to leave level statValues[0]. With eight thresholds, a hero can reach
     * level 8 at most.
     */
    private int[] levelThresholds = {470, 1050, 1500, 1900, 2400, 2600, 3000, 3400};
    private int statMenuIndex = 3;
    /**
     * Saved character sheet: 0 level, 1 experience, 2 unspent upgrade points, 3 strength, 4
     * intellect, 5 speed, 6 endurance, matching statNames.
     */
    private static int[] statValues = {0, 0, 0, 0, 0, 0, 0};
    private final String[] statNames = {"уровень", "опыт", "очки улучшений", "сила", "ум", "скорость", "выносливость"};

    private long levelUpTime;
    private boolean levelUp = false;
    private static byte frameSkip = 0;
    /**
     * Story text ranges in Midlet.legendStrings. Level L uses entries from levelOffsets[L] up to,
     * but not including, levelOffsets[L + 1]; for example, level 2 has 27 - 15 = 12 lines, which
     * fit on one page.
     */
    private final int[] levelOffsets = new int[]{0, 0, 15, 27, 42, 53, 61, 77, 87, 92, 102, 115};
    int pageIndex = 0;
    static int pageCount;
    /**
     * Up and down arrow cells on aH.png, drawn at both ends of the story and help scrollbars.
     */
    public final int[][] buttonRects = new int[][]{{0, 0, 10, 8}, {0, 8, 10, 8}};
    Image arrowImage = loadImage("/aH.png");
    /**
     * Read by hasSavedGame; hideNotify and the pause key set it to levelIndex != 0.
     */
    private boolean firstLaunch = true;
    static int listPage = 0;
    static int listPageCount = Midlet.helpStrings.length / 20;
    /**
     * Height of the help scrollbar thumb, fixed at class load. With 45 help lines, listPageCount
     * is 2, so the height is 6 + 246 / 3 + 246 % 3 = 88.
     */
    public static final int listFillCount = 6 + 246 / (listPageCount + 1) + 246 % (listPageCount + 1);
    private static boolean levelPicLoaded;
    /**
     * Map indices marked by markEnemyTiles in this frame, stored as Integer objects so that
     * clearDirtyTiles can reset exactly those cells.
     */
    private Vector dirtyTiles = new Vector();
    /**
     * Text positions for the ammo counts beside the HUD icons: 10 + 15 + 6 = 31 here, and 120 + 7
     * + 6 = 133 for the middle count.
     */
    public final int ammoTextLeftX = 10 + shotRectsAlt[1][2] + 6;
    public final int ammoTextMidX = 120 + (shotRectsAlt[1][2] >> 1) + 6;
    private boolean healing = false;
    private int regenTimer;
    private boolean showMessage = false;
    boolean hazardTouched = false;
    /**
     * Counts frames while hurtFlag is set, so that drawHero skips two frames out of three and the
     * hero blinks.
     */
    private byte hurtTimer;
    /**
     * Frames spent on the game-over banner; updateGameOver returns to the menu once it reaches 50.
     */
    private byte deathTimer = 0;
    /**
     * Blink phase per position in pickupIndices, not per map cell. The 1000 slots bound how many
     * pickups drawPickups can animate.
     */
    byte[] pickupBlink = new byte[1000];
    /**
     * Counts up to 40 while hurtFlag is set. Until then, enemy contact, bullets and hazards all
     * skip their damage, since each of them checks hurtFlag.
     */
    int invulnTimer = 0;
    /**
     * Shared animation clock for all hazard tiles, cycling from 0 to 45.
     */
    byte hazardFrame = 0;
    boolean hurtFlag = false;
    /**
     * The hero choice as it stood when a game was paused or loaded. Continue restores it, so
     * toggling on the selection screen does not change a running game.
     */
    private static boolean savedAltHero;
    private static final Random random;
    /**
     * When false and a map already exists, loadLevel only reloads the tile sheet and keeps the
     * current map and enemies; the Continue action relies on this.
     */
    private static boolean ready;
    private short enemyCount;
    private static int lastTileIndex;
    static {
        levelPicLoaded = false;
        random = new Random(System.currentTimeMillis());
        ready = true;
        lastTileIndex = 0;
    } 
    /**
     * Only raises experience. Levels are granted later by checkLevelProgress, which paint runs
     * once per gameplay frame.
     */
    private static void addExperience(final int value) {
        statValues[1] += value;
    }
    
    /**
     * Raises at most one level per call. With level 0 and 1100 experience, the first frame moves
     * to level 1 (threshold 470) and the next frame to level 2 (threshold 1050). Each level-up
     * grants one upgrade point, blocks input and starts the two-second banner in drawGame. Past
     * level 7 the threshold array has no entry, so the early return keeps the index in range.
     */
    private final void checkLevelProgress() {
        if (statValues[0] > 7) return;
        if (statValues[1] >= levelThresholds[statValues[0]]) {
            inputEnabled = false;
            ++statValues[0];
            ++statValues[2];
            levelUp = true;
            levelUpTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Draws the skill screen. The chosen hero walks in place at the top using the right-walking
     * frames, with race and class labels beside it. Below comes one row per stat, with the value
     * right-aligned at x 236.
     */
    private final void drawStatsScreen(final Graphics graphics) {
        this.drawMenuFrame(graphics);
        graphics.setColor(0);
        this.drawTitle(graphics, "НАВЫКИ");
        this.advanceWalkFrame();
        drawImageSimple(graphics, this.selectionImage, 102, 35, 0);
        if (useAltHero) {
            drawSprite(graphics, this.heroSpriteAlt, this.heroAltRects[4 + (this.walkFrame >> 2)], 110, 45, 20);
        } else {
            drawSprite(graphics, this.heroSprite, this.heroRects[4 + (this.walkFrame >> 2)], 112, 41, 20);
        }
        graphics.setColor(16777215);
        if (useAltHero) {
            this.whiteFont.drawString(graphics, "Лучник", 97, 53 - (this.whiteFont.getHeight() >> 1), 24);
            this.whiteFont.drawString(graphics, "Эльф", 143, 35 + (this.selectionImage.getHeight() >> 1) - (this.whiteFont.getHeight() >> 1), 0);
        } else {
            this.whiteFont.drawString(graphics, "Человек", 97, 53 - (this.whiteFont.getHeight() >> 1), 24);
            this.whiteFont.drawString(graphics, "Маг", 143, 35 + (this.selectionImage.getHeight() >> 1) - (this.whiteFont.getHeight() >> 1), 0);
        }
        for (int n5 = 0, index = 0; index < this.statNames.length; ++index) {
            // the first three rows are stacked, the trainable stats leave one row gap
            if (index < 3) n5 = index;
            else n5 = index + 1;
            // The highlighted row is always a trainable stat, because handleStatsKey keeps
            // statMenuIndex between 3 and 6.
            if (index == this.statMenuIndex) {
                graphics.setColor(5167912);
                this.blackFont.drawString(graphics, this.statNames[index], 5, 1 + (40 + this.selectionImage.getHeight()) + n5 * 24, 0);
                this.blackFont.drawString(graphics, "" + statValues[index], 236, 1 + (40 + this.selectionImage.getHeight()) + n5 * 24, 24);
            } else {
                graphics.setColor(5167912);
                this.whiteFont.drawString(graphics, this.statNames[index], 5, 1 + (40 + this.selectionImage.getHeight()) + n5 * 24, 0);
                // Experience is shown as "value < threshold" while a next threshold exists; at
                // level 8 only the value is shown.
                if (index == 1 && statValues[0] < levelThresholds.length) {
                    this.whiteFont.drawString(graphics, "" + statValues[index] + " < " + levelThresholds[statValues[0]], 236, 1 + (40 + this.selectionImage.getHeight()) + n5 * 24, 24);
                }
                else this.whiteFont.drawString(graphics, "" + statValues[index], 236, 1 + (40 + this.selectionImage.getHeight()) + n5 * 24, 24);
            }
        }
        drawSoftKeys(graphics, "", "назад");
    }
    
    /**
     * Each stat adds to the hero's base for it: strength to attack, speed to movement, endurance
     * to defence, and intellect to effectiveRegen, which sets the regen rate.
     */
    private final void updateStats() {
        this.effectiveAttack = this.baseAttack + statValues[3];
        // handleStatsKey caps the speed stat at 3, so heroSpeed is at most baseSpeed + 3, which is
        // 6 for both heroes.
        this.heroSpeed = this.baseSpeed + statValues[5];
        this.effectiveDefense = this.baseDefense + statValues[6];
        this.effectiveRegen = this.baseRegen + statValues[4];
    }
    
    /**
     * Called when the canvas is hidden. SoundClip.stopAll is called every time. Outside the splash
     * phase (menuState 0), the game is also paused into the main menu: images are reloaded for the
     * menu and the current hero is remembered in savedAltHero.
     */
    protected final void hideNotify() {
        SoundClip.stopAll();
        // During the splash there is nothing to pause, and updateSplash moves on to the menu by
        // itself.
        if (menuState == 0) return;
        if (levelIndex == 0) {
            firstLaunch = false;
        } else {
            firstLaunch = true;
        }
        inputEnabled = false;
        menuIndex = 0;
        maxMenuIndex = 6;
        savedAltHero = useAltHero;
        reloadImages();
        screenState = 0;
        menuState = 1;
        moveKey = 0;
    }
    
    /**
     * The repaint thread starts before the saved data and images are loaded, so early frames can
     * run with null images; drawSprite and drawImageSimple skip null images.
     */
    public GameCanvas(final Midlet theMidlet) {
        midlet = theMidlet;
        this.setFullScreenMode(true);
        final Thread thread = new Thread(this);
        thread.start();
        loadGame();
        if (levelIndex != 0) {
            menuIndex = 0;
            maxMenuIndex = 6;
        } else {
            menuIndex = 0;
        }
        this.reloadImages();
    }
    
    /**
     * paint calls this on every frame of the skill screen; handleStatsKey drops the images again
     * through unloadMenuImages when the screen is left.
     */
    private final void loadMenuImages() {
        menuBottomImage = loadImage("/mBot.png");
        menuTopImage = loadImage("/mTop.png");
    }
    
    private final void unloadMenuImages() {
        menuBottomImage = null;
        menuTopImage = null;
        System.gc();
    }
    
    /**
     * Each call is one frame: the input-lock counter advances first, then the current screen is
     * updated and drawn.
     */
    protected final void paint(final Graphics graphics) {
        if (!inputEnabled) {
            if (frameSkip == 6) {
                frameSkip = 0;
                inputEnabled = true;
            } else {
                ++frameSkip;
            }
        }
        switch (screenState) {
            case 0: {
                this.drawScreen(graphics);
                break;
            }
            case 1: {
                this.drawGame(graphics);
                // Level progress is checked after the frame is drawn, so experience gained in this
                // frame can trigger the level-up on the next one.
                this.checkLevelProgress();
                break;
            }
            case 2: {
                this.loadMenuImages();
                this.drawStatsScreen(graphics);
                break;
            }
        }
    }
    
    /**
     * menuState values: 0 splash, 1 main menu, 2 about, 3 settings, 4 help, 5 hero selection, 6
     * story pages.
     */
    private final void drawScreen(final Graphics graphics) {
        switch (menuState) {
            case 0: {
                // Keys stay locked for the whole splash, because inputEnabled is cleared again on
                // every frame.
                inputEnabled = false;
                this.updateSplash();
                this.drawSplash(graphics);
                break;
            }
            case 1: {
                this.drawMainMenu(graphics);
                break;
            }
            case 2: {
                this.drawAboutScreen(graphics);
                break;
            }
            case 3: {
                this.updateSoundLabels();
                this.drawSettingsScreen(graphics);
                break;
            }
            case 4: {
                // An exception while drawing help is dropped, which leaves whatever was drawn so
                // far in this frame.
                try {
                    this.drawHelpScreen(graphics);
                }
                catch (Exception ex) {
                }
                break;
            }
            case 5: {
                this.drawPlayerSelect(graphics);
                break;
            }
            case 6: {
                this.drawLevelEnd(graphics);
                break;
            }
        }
    }
    
    /**
     * Draws one page of up to 16 story lines under the level picture, with a scrollbar whose thumb
     * height is 176 / (pageCount + 1). pageCount is the index of the last page: 16 lines give 0,
     * 17 lines give 1. handleGameKey does the paging with the up and down keys.
     */
    private final void drawLevelEnd(final Graphics graphics) {
        this.storyState = 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // A length that is a multiple of 16 fills its last page exactly, so one page is taken off:
        // 16 lines give 16 / 16 - 1 = 0 instead of 1.
        if ((this.levelOffsets[levelIndex + 1] - this.levelOffsets[levelIndex]) % 16 == 0) {
            GameCanvas.pageCount = -1 + (this.levelOffsets[levelIndex + 1] - this.levelOffsets[levelIndex]) / 16;
        } else {
            GameCanvas.pageCount = (this.levelOffsets[levelIndex + 1] - this.levelOffsets[levelIndex]) / 16;
        }
        final int top = 176 / (GameCanvas.pageCount + 1);
        graphics.drawImage(this.levelPicture, 120, 0, 17);
        // The page's first line is levelOffsets[levelIndex] + pageIndex * 16. Lines sit 12 pixels
        // apart starting at y 123, and the loop also stops at the level's last line.
        for (int n5 = 0; n5 < 16 && this.levelOffsets[levelIndex] + n5 + this.pageIndex * 16 < this.levelOffsets[levelIndex + 1]; ++n5) {
            this.blackFont.drawString(graphics, Midlet.legendStrings[this.levelOffsets[levelIndex] + n5 + this.pageIndex * 16], 116, 123 + n5 * 12, 17);
        }
        graphics.setColor(0);
        graphics.drawRect(232, 128, 5, 176);
        // The thumb is clipped to the bar, and afterwards the clip goes back to the full 240x320
        // screen.
        graphics.setClip(232, 128, 5, 176);
        graphics.setColor(13949696);
        graphics.fillRect(233, 129 + 176 / (GameCanvas.pageCount + 1) * this.pageIndex, 4, top);
        graphics.setClip(0, 0, 0xF0, 0x140);
        // Anchor 40 is right plus bottom, so the up arrow ends at the bar's top edge. Anchor 24
        // below is right plus top, which places the down arrow under the bar.
        drawSprite(graphics, this.arrowImage, this.buttonRects[0], 240, 129, 40);
        drawSprite(graphics, this.arrowImage, this.buttonRects[1], 240, 303, 24);
        // From level 10 on, the left soft key ends the game, because handleGameKey returns to the
        // menu when levelIndex is at least 10; the label changes to match.
        if (levelIndex < 10) {
            this.blackFont.drawString(graphics, "Далее", 5, 319, 36);
        } else {
            this.blackFont.drawString(graphics, "Конец", 5, 319, 36);
        }
    }
    
    /**
     * The main menu shows one item at a time at the bottom, and the left and right keys step
     * menuIndex through the list. When there is no game to continue, the list has five items, and
     * handleMenuKey adds 5 - maxMenuIndex so that the same actions are reached.
     */
    private final void drawMainMenu(final Graphics graphics) {
        String[] items = null;
        if (this.hasSavedGame() && !gameOver) {
            items = new String[]{"Продолжить", "Новая игра", "Настройки", "Помощь", "Об игре", "Выход"};
            maxMenuIndex = 5;
        } else {
            items = new String[]{"Новая игра", "Настройки", "Помощь", "Об игре", "Выход"};
            maxMenuIndex = 4;
        }
        drawImageSimple(graphics, titleImage, 0, 0, 0);
        drawImageSimple(graphics, menuBarImage, 0, 319, 36);
        graphics.setClip(0, 0, 240, 320);
        // Anchor 33 centres the label horizontally and sets it on the bottom screen row.
        this.whiteFont.drawString(graphics, items[menuIndex], 120, 319, 33);
    }
    
    /**
     * Returns false only when firstLaunch is set and either no saved record exists or the saved
     * level is 0. With firstLaunch cleared, Continue is always offered.
     */
    private final boolean hasSavedGame() {
        if (this.firstLaunch) {
            if (!recordExists("setWOW") || levelIndex == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shared backdrop for the menu sub-screens: a black field with coloured bands at top and
     * bottom, covered by the frame images.
     */
    private final void drawMenuFrame(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(13949696);
        graphics.fillRect(0, 0, 240, 22);
        graphics.fillRect(0, 310, 240, 10);
        drawImageSimple(graphics, this.menuTopImage, 0, 22, 0);
        drawImageSimple(graphics, this.menuBottomImage, 0, 310, 36);
    }
    
    private final void drawAboutScreen(final Graphics graphics) {
        this.drawMenuFrame(graphics);
        this.drawTitle(graphics, "ОБ ИГРЕ");
        this.blackFont.drawString(graphics, "Разработчик:", 120, 100, 33);
        this.whiteFont.drawString(graphics, "Pixel Forge", 120, 140, 33);
        this.whiteFont.drawString(graphics, "www.pixelforge.example", 120, 180, 33);
        this.blackFont.drawString(graphics, "(c) ООО \"Пиксель Фордж\"", 120, 240, 33);
        this.blackFont.drawString(graphics, "2007", 120, 260, 33);
        drawSoftKeys(graphics, "", "назад");
    }
    
    /**
     * Rebuilt on every settings frame, so the labels follow SoundClip.isEnabled and vibrationOn
     * right after a toggle.
     */
    private final void updateSoundLabels() {
        if (SoundClip.isEnabled()) {
            this.soundLabel = "ВКЛ";
        } else {
            this.soundLabel = "ВЫКЛ";
        }
        if (vibrationOn) {
            this.vibroLabel = "ВКЛ";
            return;
        }
        this.vibroLabel = "ВЫКЛ";
    }
    
    private final void drawSettingsScreen(final Graphics graphics) {
        this.drawMenuFrame(graphics);
        this.drawTitle(graphics, "НАСТРОЙКИ");
        this.whiteFont.drawString(graphics, "ЗВУК " + this.soundLabel, 120, 140, 33);
        this.whiteFont.drawString(graphics, "ВИБРО " + this.vibroLabel, 120, 180, 33);
        // The arrow marker's bottom sits 5 pixels above the bottom of its text row: y 135 for the
        // sound row at 140, and y 175 for the vibration row at 180.
        if (this.optionIndex != 1) {
            drawSprite(graphics, this.arrowShots[0], this.arrowShotRects[1], 50, 135, 33);
        } else {
            drawSprite(graphics, this.arrowShots[0], this.arrowShotRects[1], 50, 175, 33);
        }
        drawSoftKeys(graphics, "изменить", "назад");
    }
    
    /**
     * Only the selected hero walks. heroDir is forced to 1 so it uses the right-walking row, while
     * the other hero stands on frame 4, its first right-walking frame.
     */
    private final void drawPlayerSelect(final Graphics graphics) {
        this.heroDir = 1;
        this.advanceWalkFrame();
        this.drawMenuFrame(graphics);
        this.drawTitle(graphics, "ВЫБОР ИГРОКА");
        if (!useAltHero) {
            drawImageSimple(graphics, this.selectionImage, 72, 130, 0);
        } else {
            drawImageSimple(graphics, this.selectionImage, 132, 130, 0);
        }
        if (!useAltHero) {
            drawSprite(graphics, this.heroSprite, this.heroRects[this.heroDir * 4 + (this.walkFrame >> 2)], 90, 160, 33);
        } else {
            drawSprite(graphics, this.heroSprite, this.heroRects[4], 90, 160, 33);
        }
        if (useAltHero) {
            drawSprite(graphics, this.heroSpriteAlt, this.heroAltRects[this.heroDir * 4 + (this.walkFrame >> 2)], 150, 160, 33);
        } else {
            drawSprite(graphics, this.heroSpriteAlt, this.heroAltRects[4], 150, 160, 33);
        }
        graphics.setColor(16777215);
        this.blackFont.drawString(graphics, "Человек", 90, 160 + (this.selectionImage.getHeight() >> 1) + 4, 33);
        this.blackFont.drawString(graphics, "Эльф", 150, 160 + (this.selectionImage.getHeight() >> 1) + 4 + this.whiteFont.getHeight() + 1, 33);
        this.blackFont.drawString(graphics, "Маг", 90, 160 + (this.selectionImage.getHeight() >> 1) + 4 + this.whiteFont.getHeight() + 1, 33);
        this.blackFont.drawString(graphics, "Лучник", 150, 160 + (this.selectionImage.getHeight() >> 1) + 4, 33);
        drawSoftKeys(graphics, "выбор", "назад");
    }
    
    /**
     * Help is paged 20 lines at a time from Midlet.helpStrings, and the scrollbar thumb moves by
     * 246 / (listPageCount + 1) pixels per page; handleMenuKey does the paging.
     */
    private final void drawHelpScreen(final Graphics graphics) {
        this.drawMenuFrame(graphics);
        this.drawTitle(graphics, "ПОМОЩЬ");
        drawSoftKeys(graphics, "", "назад");
        // Recomputed on every frame from the current string count, while listFillCount keeps the
        // value fixed at class load.
        GameCanvas.listPageCount = Midlet.helpStrings.length / 20;
        for (int n = 0; n < 20 && n + GameCanvas.listPage * 20 < Midlet.helpStrings.length; ++n) {
            this.whiteFont.drawString(graphics, Midlet.helpStrings[n + GameCanvas.listPage * 20], 116, 30 + n * GameCanvas.blackFont.getHeight(), 17);
        }
        graphics.setColor(0);
        graphics.drawRect(232, 37, 5, 246);
        graphics.setColor(13949696);
        graphics.setClip(232, 37, 5, 246);
        graphics.fillRect(233, 38 + 246 / (GameCanvas.listPageCount + 1) * GameCanvas.listPage, 4, GameCanvas.listFillCount);
        graphics.setClip(0, 0, 0xF0, 0x140);
        drawSprite(graphics, this.arrowImage, this.buttonRects[0], 240, 37, 40);
        drawSprite(graphics, this.arrowImage, this.buttonRects[1], 240, 283, 24);
    }
    
    /**
     * Anchors 36 (left plus bottom) and 40 (right plus bottom) pin the labels to the two lower
     * corners.
     */
    private static void drawSoftKeys(final Graphics graphics, final String left, final String right) {
        GameCanvas.smallFont.drawString(graphics, left, 5, 319, 36);
        GameCanvas.smallFont.drawString(graphics, right, 235, 319, 40);
    }
    
    /**
     * Anchor 17, horizontal centre plus top, centres the title on the top row.
     */
    private static void drawTitle(final Graphics graphics, final String title) {
        GameCanvas.whiteFont.drawString(graphics, title, 120, 1, 17);
    }
    
    /**
     * Two timed steps: the logo for 3000 ms, then the title image for another 3000 ms with the
     * logo music, then the main menu. The start time is taken on the first call, so the timer
     * begins when the splash is first painted.
     */
    private final void updateSplash() {
        if (GameCanvas.splashStartTime == 0L) {
            GameCanvas.splashStartTime = System.currentTimeMillis();
        }
        switch (GameCanvas.splashStep) {
            case 1: {
                if (System.currentTimeMillis() - GameCanvas.splashStartTime > 3000L) {
                    this.splashImage = this.titleImage;
                    GameCanvas.splashStep = 3;
                    GameCanvas.splashStartTime = System.currentTimeMillis();
                    this.logoMusic.play();
                    break;
                }
                break;
            }
            case 3: {
                if (System.currentTimeMillis() - GameCanvas.splashStartTime > 3000L) {
                    menuState = 1;
                    this.logoImage = null;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Centres splashImage on the 240x320 screen over a black fill.
     */
    private final void drawSplash(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        drawImageSimple(graphics, this.splashImage, 120 - (this.splashImage.getWidth() >> 1), 160 - (this.splashImage.getHeight() >> 1), 0);
    }
    
    /**
     * The order matters. Occupancy markers are rebuilt before the hero and enemies test tiles. The
     * hero moves before the background is drawn, so a scroll shows in the same frame. Collisions
     * run after everything has moved. A level-up freezes enemies, and a level end freezes the
     * hero, shots, bullets and HUD while the story runs.
     */
    private final void drawGame(final Graphics graphics) {
        this.clearDirtyTiles();
        this.markEnemyTiles();
        if (!gameOver && !levelEnding && !levelUp) {
            this.updateHeroMovement();
            this.updateShots();
        }
        this.drawBackground(graphics);
        this.drawShots(graphics);
        if (!levelUp) {
            for (int n = 0; n < this.enemyX.length; ++n) {
                if (this.enemyHealth[n] > 0) {
                    this.updateEnemy(n);
                }
            }
        }
        this.drawEnemies(graphics);
        if (!levelUp && !levelEnding) {
            this.updateBullets();
            this.drawBullets(graphics);
            this.updateEnemyHits();
            this.drawHud(graphics);
        }
        if (gameOver) {
            this.heroDieSound.play();
            this.updateGameOver();
            drawEndOfGame(graphics);
        } else if (this.showMessage) {
            this.drawEnemiesLeft(graphics);
        }
        if (levelUp) {
            // Elapsed milliseconds shifted right by 10 count units of 1024 ms, so the banner shows
            // for just under 2048 ms before the skill screen opens.
            if (System.currentTimeMillis() - this.levelUpTime >> 10 < 2L) {
                drawTraining(graphics);
            } else {
                screenState = 2;
                levelUp = false;
                this.logoMusic.play();
            }
        }
        if (levelEnding) {
            if (levelIndex == 10) {
                this.endGameSound.play();
            }
            // The end-of-level sequence is driven by levelFrame. Frames 0-29 show the mission
            // complete text, with the picture loaded at frame 1. From 30 to 79 the story pages
            // wait for storyState 2 (set by the soft key), and only then does the counter advance.
            // Frame 80 blocks input once, and frames 81-129 show the next mission banner.
            if (this.levelFrame < 30) {
                // Tells enterLevelImages to reload the level picture if the game is resumed during
                // the story.
                GameCanvas.levelPicLoaded = true;
                if (this.levelFrame == 1) {
                    this.levelPicture = loadImage("/p" + levelIndex + ".png");
                }
                drawMissionComplete(graphics);
                ++this.levelFrame;
                this.pageIndex = 0;
                this.storyState = 0;
            } else if (this.levelFrame < 80) {
                if (this.storyState != 2) {
                    this.drawLevelEnd(graphics);
                } else {
                    ++this.levelFrame;
                    this.pageIndex = 0;
                }
            } else if (this.levelFrame == 80) {
                this.storyState = 1;
                this.pageIndex = 0;
                GameCanvas.inputEnabled = false;
                ++this.levelFrame;
            } else if (this.levelFrame < 130) {
                ++this.levelFrame;
                drawMissionStart(graphics);
            } else {
                this.levelEnding = false;
            }
        }
        // Incremented on every gameplay frame, including the pauses for level-up and level end, so
        // the fire delay also runs out during them.
        ++this.frameCounter;
    }
    
    /**
     * Marks each live enemy's tile with 31+enemyIndex so enemy and hero movement can see occupied
     * tiles. Walls (flag 1) are never overwritten. Each marked tile is recorded so it can be
     * cleared next frame.
     */
    private void markEnemyTiles() {
        for (byte value = 0; value < this.enemyX.length; ++value) {
            final int col = tileCol(this.enemyX[value]);
            final int row = tileRow(this.enemyY[value]);
            // Same layout as tileIndexAt: row * 64 + column.
            final int index = (row << GameCanvas.tileShift) + col;
            // Enemy positions can lie outside the map, so indices outside the flag array are
            // skipped.
            if (index < GameCanvas.tileFlags.length && index >= 0) {
                if (GameCanvas.tileFlags[index] != 1 && this.enemyHealth[value] > 0) {
                    // A byte cast caps this at 127, so marks stay distinct only for fewer than 97
                    // enemies. Marks start above 30, the hazard flag.
                    GameCanvas.tileFlags[index] = (byte)(value + 31);
                    this.dirtyTiles.addElement(new Integer(index));
                }
            }
        }
    }
    
    /**
     * Must run before markEnemyTiles each frame. Otherwise the markers from last frame stay behind
     * and old enemy positions keep counting as occupied.
     */
    private void clearDirtyTiles() {
        for (int n = 0; n < this.dirtyTiles.size(); ++n) {
            // Each recorded cell is set to 0, and the list is then emptied, so each cell is reset
            // only once.
            GameCanvas.tileFlags[((Integer) this.dirtyTiles.elementAt(n)).intValue()] = 0;
        }
        this.dirtyTiles.removeAllElements();
    }
    
    /**
     * Applies every hit for this frame. Boxes are bottom-anchored: a sprite spans half its width
     * on either side of x and its height upward from y, while shots span downward from their y.
     * Damage per shot is weaponType + effectiveAttack against 10 enemy health: the mage with base
     * attack 1 needs 10 hits with weapon 0, while the elf with attack 2 and weapon 3 needs 2. The
     * hero is hurt by touching an enemy or a bullet, and hurtFlag then blocks further damage until
     * updateHeroMovement clears it.
     */
    private final void updateEnemyHits() {
        // The hero's box always takes its size from heroRects, whichever hero is playing.
        final int heroHalfWidth = this.heroRects[this.heroDir * 4 + (this.walkFrame >> 2)][2] >> 1;
        final int heroHeight = this.heroRects[this.heroDir * 4 + (this.walkFrame >> 2)][3];
        for (int i = 0; i < this.enemyX.length; ++i) {
            if (this.enemyHealth[i] > 0) {
                // Every shot is measured with the frame of the current weapon, not the shot's own
                // type.
                final int shotHalfWidth = this.shotRectTable[this.weaponType][this.animStep][2] >> 1;
                final int enemyHalfWidth = this.enemyRectTable[this.enemyType[i]][(this.enemyDir[i] << 1) + (this.enemyAnimTick[i] >> 3)][2] >> 1;
                final int enemyHeight = this.enemyRectTable[this.enemyType[i]][(this.enemyDir[i] << 1) + (this.enemyAnimTick[i] >> 3)][3];
                for (int j = 0; j < this.shotX.length; ++j) {
                    if (rectOverlap(this.shotX[j] - shotHalfWidth, this.shotY[j], this.shotX[j] + shotHalfWidth, this.shotY[j] + this.shotRectTable[this.weaponType][this.animStep][3], this.enemyX[i] - enemyHalfWidth, this.enemyY[i] - enemyHeight, this.enemyX[i] + enemyHalfWidth, this.enemyY[i])) {
                        this.enemyHealth[i] -= this.weaponType + this.effectiveAttack;
                        // Weapon 3 also stuns the enemy: updateEnemy skips movement and shooting
                        // while enemyHurt is set, for about 50 frames.
                        if (this.weaponType == 3) {
                            this.enemyHurt[i] = true;
                        }
                        this.enemyHurtSound.play();
                        this.scoreValue += 3;
                        this.shotX[j] = -100;
                        // Experience per hit: weapon 0 gives 2 + the type bonus + 0..5, and other
                        // weapons give 4 + bonus + weapon + 0..10. For example, a type 1 enemy hit
                        // with weapon 2 yields 7 to 17.
                        if (this.weaponType == 0) {
                            addExperience(2 + this.enemyExperience[this.enemyType[i]] + this.weaponType + randomInt(0, 5));
                        } else {
                            addExperience(4 + this.enemyExperience[this.enemyType[i]] + this.weaponType + randomInt(0, 10));
                        }
                    }
                }
                // The enemy was alive at the start of this iteration, so the count drops only on
                // the frame its health reaches 0 or below.
                if (this.enemyHealth[i] <= 0) {
                    --this.enemiesLeft[GameCanvas.levelIndex];
                }
                if (!this.hurtFlag && rectOverlap(this.enemyX[i] - enemyHalfWidth, this.enemyY[i] - this.enemyRectTable[this.enemyType[i]][(this.enemyDir[i] << 1) + (this.enemyAnimTick[i] >> 3)][3], this.enemyX[i] + enemyHalfWidth, this.enemyY[i], this.screenToWorldX(this.heroScreenX) - heroHalfWidth, this.screenToWorldY(this.heroScreenY) - heroHeight, this.screenToWorldX(this.heroScreenX) + heroHalfWidth, this.screenToWorldY(this.heroScreenY))) {
                    this.hurtFlag = true;
                    // Damage is enemyDamage minus effectiveDefense, with a floor of 1. A type 0
                    // enemy (strength 3) costs the mage, defense 1, two points; it costs the elf,
                    // defense 0, three; and a hero with defense 4 loses one.
                    if (this.effectiveDefense - this.enemyDamage[this.enemyType[i]] < 0) {
                        this.health += this.effectiveDefense - this.enemyDamage[this.enemyType[i]];
                    } else {
                        --this.health;
                    }
                    if (this.health <= 0) {
                        this.health = 0;
                        this.gameOver = true;
                    }
                    this.heroHurtSound.play();
                    vibrate();
                }
            }
        }
        // Bullet slot k takes its damage from enemyType[k]. The bullet arrays have one slot per
        // enemy, so the index stays in range.
        for (int k = this.bulletX.length - 1; k >= 0; --k) {
            if (!this.hurtFlag && rectOverlap(this.screenToWorldX(this.heroScreenX) - heroHalfWidth, this.screenToWorldY(this.heroScreenY) - heroHeight, this.screenToWorldX(this.heroScreenX) + heroHalfWidth, this.screenToWorldY(this.heroScreenY), this.bulletX[k] - 3, this.bulletY[k], this.bulletX[k] + 4, this.bulletY[k] + 7)) {
                if (this.effectiveDefense - this.enemyDamage[this.enemyType[k]] < 0) {
                    this.health += this.effectiveDefense - this.enemyDamage[this.enemyType[k]];
                } else {
                    --this.health;
                }
                if (this.health <= 0) {
                    this.health = 0;
                    this.gameOver = true;
                }
                // The bullet is spent on the hit, and its slot becomes free for spawnBullet again.
                this.bulletX[k] = -10;
                this.heroHurtSound.play();
                vibrate();
                this.hurtFlag = true;
            }
        }
    }
    
    /**
     * Draws the HUD over the play field: the top panels with the remaining-enemy count and health
     * bar, and the bottom bar. For weapons 1-3 it adds the three ammo icons with counts and a
     * triple frame around the selected one.
     */
    private final void drawHud(final Graphics graphics) {
        drawImageSimple(graphics, this.panelsImage, 0, 0, 0);
        if (GameCanvas.useAltHero) {
            drawImageSimple(graphics, this.elfImage, 7, 3, 0);
        }
        drawImageSimple(graphics, this.bottomBarImage, 0, 320, 36);
        // Two-digit counts start 2 pixels further left so they stay centred in the panel.
        if (this.enemiesLeft[GameCanvas.levelIndex] > 9) {
            this.blackFont.drawString(graphics, "" + this.enemiesLeft[GameCanvas.levelIndex], 199, 12, 0);
        } else {
            this.blackFont.drawString(graphics, "" + this.enemiesLeft[GameCanvas.levelIndex], 201, 12, 0);
        }
        graphics.setColor(0);
        // Blanks the missing part of the bar: with health 70, a black strip from x 120 covers the
        // remaining 30 pixels.
        graphics.fillRect(50 + this.health, 4, this.maxHealth - this.health, 5);
        if (this.weaponType != 0) {
            if (!GameCanvas.useAltHero) {
                drawSprite(graphics, this.magicShot2, this.shotRectsAlt[0], 10, 310, 36);
            } else {
                drawSprite(graphics, this.arrowShot2, this.arrowShotRects[1], 10, 309, 36);
            }
            this.whiteFont.drawString(graphics, "" + GameCanvas.ammoBlue, this.ammoTextLeftX, 313, 36);
            if (!GameCanvas.useAltHero) {
                drawSprite(graphics, this.magicShot3, this.shotRectsWide[0], 120, 314, 33);
            } else {
                drawSprite(graphics, this.arrowShot3, this.arrowShotRects[1], 120, 309, 33);
            }
            this.whiteFont.drawString(graphics, "" + GameCanvas.ammoGreen, this.ammoTextMidX, 313, 36);
            if (!GameCanvas.useAltHero) {
                drawSprite(graphics, this.magicShot4, this.shotRectsWide[0], 215, 314, 40);
            } else {
                drawSprite(graphics, this.arrowShot4, this.arrowShotRects[1], 215, 309, 40);
            }
            this.whiteFont.drawString(graphics, "" + GameCanvas.ammoRed, 220, 313, 36);
        }
        // The selection frame is three nested rectangles in red, yellow and a cyan tone, placed at
        // x 5, 108 or 190 for weapons 1, 2 and 3.
        if (this.weaponType == 1) {
            graphics.setColor(16711680);
            graphics.drawRect(5, 294, 49, 18);
            graphics.setColor(16776960);
            graphics.drawRect(6, 295, 47, 16);
            graphics.setColor(65520);
            graphics.drawRect(7, 296, 45, 14);
        } else if (this.weaponType == 2) {
            graphics.setColor(16711680);
            graphics.drawRect(120 - (this.shotRectsAlt[1][2] >> 1) - 5, 294, 49, 18);
            graphics.setColor(16776960);
            graphics.drawRect(120 - (this.shotRectsAlt[1][2] >> 1) - 5 + 1, 295, 47, 16);
            graphics.setColor(65520);
            graphics.drawRect(120 - (this.shotRectsAlt[1][2] >> 1) - 5 + 2, 296, 45, 14);
        } else if (this.weaponType == 3) {
            graphics.setColor(16711680);
            graphics.drawRect(215 - this.shotRectsAlt[1][2] - 10, 294, 49, 18);
            graphics.setColor(16776960);
            graphics.drawRect(215 - this.shotRectsAlt[1][2] - 10 + 1, 295, 47, 16);
            graphics.setColor(65520);
            graphics.drawRect(215 - this.shotRectsAlt[1][2] - 10 + 2, 296, 45, 14);
        }
    }
    
    /**
     * Each direction (0 left, 1 right, 2 up, 3 down) is equally likely.
     */
    private final void chooseEnemyDirection(final int n) {
        this.enemyDir[n] = randomInt(0, 3);
    }
    
    /**
     * Advances one enemy: a fresh random direction every 101 frames, a 16-frame walk cycle, a stun
     * pause while enemyHurt is set, one step in the current direction, a shooting check and a
     * re-sort of drawOrder.
     */
    private final void updateEnemy(final int n) {
        if (this.enemyDecisionTick[n] < 100) {
            ++this.enemyDecisionTick[n];
        } else {
            this.enemyDecisionTick[n] = 0;
            this.chooseEnemyDirection(n);
        }
        // enemyAnimTick >> 3 selects one of two frames, each held for 8 frames.
        if (this.enemyAnimTick[n] < 15) {
            ++this.enemyAnimTick[n];
        } else {
            this.enemyAnimTick[n] = 0;
        }
        // The stun returns early, so a stunned enemy neither moves, shoots nor triggers the
        // draw-order sort.
        if (this.enemyHurt[n]) {
            if (this.enemyHurtTick[n] < 50) {
                ++this.enemyHurtTick[n];
            } else {
                this.enemyHurtTick[n] = 0;
                this.enemyHurt[n] = false;
            }
            return;
        }
        switch (this.enemyDir[n]) {
            case 0: {
                // A blocked step sets the tick to 100, so the next call picks a new direction at
                // once. Movement also stops at the map borders: x 32 on the left, mapWidth * 16 =
                // 1024 on the right, the panel height plus 32 at the top, and 1024 - 32 = 992 at
                // the bottom.
                if (!this.canMove(this.enemyX[n] - this.enemySpeeds[this.enemyType[n]], this.enemyY[n], 1) || this.enemyX[n] <= 32) {
                    this.enemyDecisionTick[n] = 100;
                    return;
                }
                this.enemyX[n] -= this.enemySpeeds[this.enemyType[n]];
                break;
            }
            case 1: {
                if (!this.canMove(this.enemyX[n] + this.enemySpeeds[this.enemyType[n]], this.enemyY[n], 1) || this.enemyX[n] >= GameCanvas.mapWidth << 4) {
                    this.enemyDecisionTick[n] = 100;
                    return;
                }
                this.enemyX[n] += this.enemySpeeds[this.enemyType[n]];
                break;
            }
            case 2: {
                if (!this.canMove(this.enemyX[n], this.enemyY[n] - this.enemySpeeds[this.enemyType[n]], 1) || this.enemyY[n] <= 32 + this.panelsImage.getHeight()) {
                    this.enemyDecisionTick[n] = 100;
                    return;
                }
                this.enemyY[n] -= this.enemySpeeds[this.enemyType[n]];
                break;
            }
            case 3: {
                if (!this.canMove(this.enemyX[n], this.enemyY[n] + this.enemySpeeds[this.enemyType[n]], 1) || this.enemyY[n] >= (GameCanvas.mapHeight << 4) - 32) {
                    this.enemyDecisionTick[n] = 100;
                    return;
                }
                this.enemyY[n] += this.enemySpeeds[this.enemyType[n]];
                break;
            }
        }
        // Enemies that could not move have returned above, so only a moving enemy can shoot or
        // re-sort the list.
        this.enemySpotsHero(n);
        sortIndices(this.enemyY, this.drawOrder);
    }
    
    private void enemySpotsHero(final int n) {
        // The cooldown stays at 30 until a bullet is actually spawned, so a ready enemy fires on
        // the first frame it lines up with the hero.
        if (this.enemyShotCooldown[n] < 30) {
            ++this.enemyShotCooldown[n];
        } else {
            // Only enemies whose position is on screen can shoot.
            if (this.worldToScreenX(this.enemyX[n]) < 0 || this.worldToScreenX(this.enemyX[n]) > 240 || this.worldToScreenY(this.enemyY[n]) < 0 || this.worldToScreenY(this.enemyY[n]) > 320) {
                return;
            }
            final int col = tileCol(this.enemyX[n]);
            final int row = tileRow(this.enemyY[n]);
            final int tileXAt = this.tileXAt(this.heroScreenX);
            final int tileYAt = this.tileYAt(this.heroScreenY);
            // shoot along the column or row shared with the hero
            if (col == tileXAt) {
                this.spawnBullet(n, (tileYAt > row) ? 4 : 3);
            }
            // Both tests can pass when enemy and hero share a tile, which spawns two bullets if
            // two slots are free.
            if (row == tileYAt) {
                this.spawnBullet(n, (tileXAt > col) ? 2 : 1);
            }
        }
    }
    
    /**
     * Takes the first free slot. If every slot is busy, nothing happens and the cooldown is not
     * reset, so the enemy tries again on the next frame.
     */
    private void spawnBullet(final int enemy, final int dir) {
        for (int i = 0; i < this.bulletX.length; ++i) {
            if (this.bulletX[i] == -10) {
                this.bulletX[i] = this.enemyX[enemy];
                this.bulletY[i] = this.enemyY[enemy];
                this.bulletDir[i] = dir;
                this.enemyShotCooldown[enemy] = 0;
                break;
            }
        }
    }
    
    private void updateBullets() {
        for (int i = 0; i < this.bulletX.length; ++i) {
            if (this.bulletX[i] != -10) {
                // The wall test is made at the current position before the 5-pixel step, so a
                // bullet is removed one frame after it reaches a wall tile.
                if (this.canMove(this.bulletX[i], this.bulletY[i], 3)) {
                    switch (this.bulletDir[i]) {
                        case 1: {
                            this.bulletX[i] -= 5;
                            break;
                        }
                        case 2: {
                            this.bulletX[i] += 5;
                            break;
                        }
                        case 3: {
                            this.bulletY[i] -= 5;
                            break;
                        }
                        case 4: {
                            this.bulletY[i] += 5;
                            break;
                        }
                    }
                } else {
                    this.bulletX[i] = -10;
                }
                // A bullet is freed when it leaves the screen in its direction of travel, or when
                // it leaves the map, which spans 1024 pixels in each direction.
                if ((this.worldToScreenX(this.bulletX[i]) < 0 && this.bulletDir[i] == 1) || (this.worldToScreenX(this.bulletX[i]) > 240 && this.bulletDir[i] == 2) || (this.worldToScreenY(this.bulletY[i]) < 0 && this.bulletDir[i] == 3) || (this.worldToScreenY(this.bulletY[i]) > 320 && this.bulletDir[i] == 4) || this.bulletX[i] > GameCanvas.mapWidth << 4 || this.bulletX[i] < 0 || this.bulletY[i] > GameCanvas.mapHeight << 4 || this.bulletY[i] < 0) {
                    this.bulletX[i] = -10;
                }
            }
        }
    }
    
    /**
     * Draws every slot, free ones included; anchor 17 centres the image horizontally on the
     * bullet's x, with its top at y.
     */
    private final void drawBullets(final Graphics graphics) {
        for (int i = 0; i < this.bulletX.length; ++i) {
            graphics.drawImage(this.projectileImage, this.worldToScreenX(this.bulletX[i]), this.worldToScreenY(this.bulletY[i]), 17);
        }
    }
    
    /**
     * Paints enemies in drawOrder, so lower enemies overlap higher ones. The hero is slipped in
     * before the first enemy whose screen y lies below the hero's feet; when no enemy is lower,
     * the hero is drawn after the last one.
     */
    private final void drawEnemies(final Graphics graphics) {
        boolean b = false;
        for (int n = 0, i = 0; i < this.enemyX.length; ++i) {
            n = this.drawOrder[i];
            final short n2 = this.enemyType[n];
            final int screenX = this.worldToScreenX(this.enemyX[n]);
            final int screenY = this.worldToScreenY(this.enemyY[n]);
            if (screenX > 0 && screenX < 240 && screenY > 0 && screenY < 320) {
                if (this.enemyHealth[n] > 0) {
                    drawSprite(graphics, this.enemySprites[n2], this.enemyRectTable[n2][(this.enemyDir[n] << 1) + (this.enemyAnimTick[n] >> 3)], screenX, screenY, 33);
                } else {
                    // Frame 8 is the dead pose, which stays on the map once health is gone.
                    drawSprite(graphics, this.enemySprites[n2], this.enemyRectTable[n2][8], screenX, screenY, 33);
                }
            }
            // the hero is drawn between enemies according to depth
            if (this.heroScreenY < screenY && !b) {
                this.drawHero(graphics);
                b = true;
            } else if (i == this.enemyX.length - 1 && !b) {
                this.drawHero(graphics);
            }
        }
    }
    
    private boolean canMove(final int x, final int y, final int mode) {
        final int tileIndexAt = this.tileIndexAt(x, y);
        // A negative index means the point lies above or to the left of the map, which blocks
        // every mover.
        if (tileIndexAt < 0) {
            return false;
        }
        return this.applyTile(tileIndexAt, mode);
    }
    
    /**
     * Horizontal shots pass anything except wall flag 1, and they even pass walls whose tile id is
     * 27 or 43. Vertical shots use the plain wall test of mode 2.
     */
    private boolean canShotMove(final int x, final int y, final int dir) {
        final int tileIndexAt = this.tileIndexAt(x, y);
        if (tileIndexAt < 0) {
            return false;
        }
        switch (dir) {
            case 1:
            case 2: {
                if (GameCanvas.tileIds[tileIndexAt] != 27 && GameCanvas.tileIds[tileIndexAt] != 43 && GameCanvas.tileFlags[tileIndexAt] == 1) {
                    return false;
                }
                return true;
            }
            case 3:
            case 4: {
                return this.applyTile(tileIndexAt, 2);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Converts world pixels to a map index: 16-pixel tiles, row * 64 + column.
     */
    private int tileIndexAt(final int x, final int y) {
        return (tileRow(y) << GameCanvas.tileShift) + tileCol(x);
    }
    
    /**
     * The passability test depends on who moves. Mode 0 is the hero: it also collects pickups and
     * sets healing/hazardTouched. Mode 1 is enemies, which are blocked by any flag from 1 to 29,
     * including other enemies' markers 31+ being allowed. Mode 2 is hero shots moving vertically.
     * Mode 3 is enemy bullets, which are blocked only by walls (flag 1).
     */
    private final boolean applyTile(final int n, final int n2) {
        // For the hero, this first switch records whether the tile heals or hurts. Healing and
        // hazard tiles are passable straight away, and any other flag clears both states.
        switch (n2) {
            case 0: {
                switch (GameCanvas.tileFlags[n]) {
                    case 6: {
                        this.healing = true;
                        return true;
                    }
                    case 30: {
                        this.hazardTouched = true;
                        return true;
                    }
                    default: {
                        this.healing = false;
                        this.hazardTouched = false;
                        break;
                    }
                }
                break;
            }
        }
        switch (n2) {
            case 2: {
                // Within this method, only mode 2 checks the upper bound; canMove filters out
                // negative indices only.
                if (n < 0 || n >= GameCanvas.tileFlags.length) {
                    return false;
                }
                if (GameCanvas.tileFlags[n] == 1) {
                    return false;
                }
                return true;
            }
            case 3: {
                if (GameCanvas.tileFlags[n] != 1) {
                    return true;
                }
                return false;
            }
            case 1: {
                // Flags above 30 are enemy occupancy markers written by markEnemyTiles, so
                // enemies can pass through each other and through hazards (flag 30).
                if (GameCanvas.tileFlags[n] != 0 && GameCanvas.tileFlags[n] < 30) {
                    return false;
                }
                return true;
            }
            case 0: {
                // Each hero step clears the remaining-enemies banner, so it shows only while the
                // hero pushes against a closed exit.
                this.showMessage = false;
                switch (GameCanvas.tileFlags[n]) {
                    case 0: {
                        return true;
                    }
                    case 1: {
                        return false;
                    }
                    // Flag 3 is cleared from the map and triggers openHiddenTiles, which opens every
                    // hidden tile recorded at load.
                    case 3: {
                        // The switch is cleared in both arrays, so it fires only once.
                        GameCanvas.tileFlags[n] = 0;
                        GameCanvas.tileIds[n] = 0;
                        this.openHiddenTiles();
                        this.scoreValue += 10;
                        this.bonusSound.play();
                        return true;
                    }
                    case 4: {
                        GameCanvas.tileFlags[n] = 0;
                        GameCanvas.tileIds[n] = 0;
                        // Over 99, the count drops to 50: 97 + 5 = 102 becomes 50.
                        GameCanvas.ammoBlue += 5;
                        if (GameCanvas.ammoBlue > 99) {
                            GameCanvas.ammoBlue = 50;
                        }
                        this.scoreValue += 3;
                        // Removing the index stops drawPickups from animating the now empty cell.
                        this.pickupIndices.removeElement(new Integer(n));
                        addExperience(7 + randomInt(0, 5));
                        this.bonusSound.play();
                        // The buffer still shows the old pickup tile, so the visible area is
                        // repainted from tileIds, where this cell is now 0.
                        this.redrawTiles();
                        return true;
                    }
                    case 14: {
                        GameCanvas.tileFlags[n] = 0;
                        GameCanvas.tileIds[n] = 0;
                        // One draw in four gives 3 red shots; the other three give 5 green ones.
                        if (randomInt(0, 3) == 1) {
                            GameCanvas.ammoRed += 3;
                        } else {
                            GameCanvas.ammoGreen += 5;
                        }
                        if (GameCanvas.ammoGreen > 99) {
                            GameCanvas.ammoGreen = 30;
                        }
                        if (GameCanvas.ammoRed > 99) {
                            GameCanvas.ammoRed = 30;
                        }
                        this.scoreValue += 3;
                        this.pickupIndices.removeElement(new Integer(n));
                        addExperience(7 + randomInt(0, 5));
                        this.bonusSound.play();
                        this.redrawTiles();
                        return true;
                    }
                    case 10: {
                        return false;
                    }
                    case 20: {
                        // The exit only works with no enemies left. levelIndex is advanced here,
                        // so the story, the picture and the next loadLevel all use the new level.
                        if (this.enemiesLeft[GameCanvas.levelIndex] <= 0) {
                            this.levelEnding = true;
                            this.endLevelSound.play();
                            this.levelFrame = 0;
                            ++GameCanvas.levelIndex;
                            this.scoreValue += 15;
                        } else {
                            this.showMessage = true;
                        }
                        return true;
                    }
                    // Any other value, including the enemy markers from 31 upward, blocks the
                    // hero, so a cell occupied by an enemy cannot be entered.
                    default: {
                        return false;
                    }
                }
            }
        }
        // Any mode other than 0 to 3 is impassable.
        return false;
    }
    
    /**
     * Moves the hero one step in the held direction if the point one step ahead of its feet is
     * passable; only that single point is tested. Health regeneration and the invulnerability
     * countdown then advance.
     */
    private void updateHeroMovement() {
        switch (this.moveKey) {
            case 0: {
                this.updateAttack();
                break;
            }
            case 1: {
                if (this.canMove(this.screenToWorldX(this.heroScreenX) - this.heroSpeed, this.screenToWorldY(this.heroScreenY), 0)) {
                    this.moveHeroLeft();
                    this.heroDir = 0;
                    this.advanceWalkFrame();
                    break;
                }
                break;
            }
            case 2: {
                if (this.canMove(this.screenToWorldX(this.heroScreenX) + this.heroSpeed, this.screenToWorldY(this.heroScreenY), 0)) {
                    this.moveHeroRight();
                    this.heroDir = 1;
                    this.advanceWalkFrame();
                    break;
                }
                break;
            }
            case 3: {
                if (this.canMove(this.screenToWorldX(this.heroScreenX), this.screenToWorldY(this.heroScreenY) - this.heroSpeed, 0)) {
                    this.moveHeroUp();
                    this.heroDir = 2;
                    this.advanceWalkFrame();
                    break;
                }
                break;
            }
            case 4: {
                if (this.canMove(this.screenToWorldX(this.heroScreenX), this.screenToWorldY(this.heroScreenY) + this.heroSpeed, 0)) {
                    this.moveHeroDown();
                    this.heroDir = 3;
                    this.advanceWalkFrame();
                    break;
                }
                break;
            }
        }
        // The healing flag set by tiles with flag 6 regenerates health. The interval
        // shrinks with the stat: effectiveRegen 2 gives one point every 64/4 = 16 ticks.
        if (this.healing) {
            if (this.regenTimer >= 64 / (this.effectiveRegen + 2)) {
                this.regenTimer = 0;
                if (this.health < this.maxHealth) {
                    ++this.health;
                    this.healthSound.play();
                }
            } else {
                ++this.regenTimer;
            }
        }
        // hurtFlag lasts 41 frames: the timer counts from 1 to 40, and the next frame clears the
        // flag.
        if (this.hurtFlag) {
            if (this.invulnTimer < 40) {
                ++this.invulnTimer;
            } else {
                this.invulnTimer = 0;
                this.hurtFlag = false;
            }
        }
    }
    
    /**
     * Cycles through 0-12, thirteen values. walkFrame >> 2 maps 0-3 to frame 0, 4-7 to 1, 8-11 to
     * 2, and only 12 to 3.
     */
    private final void advanceWalkFrame() {
        if (this.walkFrame < 12) {
            ++this.walkFrame;
        } else {
            this.walkFrame = 0;
        }
    }
    
    /**
     * Runs only while no direction is held. The attack switches to rows 4-7 and steps walkFrame by
     * 2, through 0, 2, ... 12 and back to 0, so it lasts seven frames before returning to the
     * walking row.
     */
    private final void updateAttack() {
        if (this.attacking) {
            if (this.heroDir < 4) {
                this.heroDir += 4;
            }
            if (this.walkFrame < 12) {
                this.walkFrame += 2;
            } else {
                this.walkFrame = 0;
                this.attacking = false;
                if (this.heroDir >= 4) {
                    this.heroDir -= 4;
                }
            }
        }
    }
    
    private final void drawHero(final Graphics graphics) {
        try {
            // hurtTimer counts 1 and 2 without drawing, then draws on 3 and resets, so the hero
            // appears in one frame out of three.
            if (this.hurtFlag) {
                ++this.hurtTimer;
                if (this.hurtTimer <= 2) {
                    return;
                }
                this.hurtTimer = 0;
            }
            // The energy effect shows only while healing can still add health.
            if (this.healing && this.health < this.maxHealth) {
                this.advanceEffect();
                this.drawEnergyEffect(graphics);
            }
            if (!GameCanvas.useAltHero) {
                drawSprite(graphics, this.heroSprite, this.heroRects[this.heroDir * 4 + (this.walkFrame >> 2)], this.heroScreenX, this.heroScreenY, 33);
            } else {
                drawSprite(graphics, this.heroSpriteAlt, this.heroAltRects[this.heroDir * 4 + (this.walkFrame >> 2)], this.heroScreenX, this.heroScreenY, 33);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private final void advanceEffect() {
        if (this.effectFrame < 5) {
            ++this.effectFrame;
        } else {
            this.effectFrame = 0;
        }
    }
    
    private final void drawEnergyEffect(final Graphics graphics) {
        drawSprite(graphics, this.energyEffectImage, this.energyRects[this.effectFrame], this.heroScreenX, this.heroScreenY + 8, 33);
    }
    
    private final void fireShot(final int dir) {
        for (int i = 0; i < this.shotX.length; ++i) {
            // An x of -100 marks a free slot; with all five slots in use, the call does nothing.
            if (this.shotX[i] == -100) {
                this.shotX[i] = this.screenToWorldX(this.heroScreenX);
                // The shot starts 13 pixels above the hero's feet.
                this.shotY[i] = this.screenToWorldY(this.heroScreenY - 13);
                this.shotDir[i] = dir;
                this.frameCounter = 0;
                this.shotType[i] = this.weaponType;
                this.magicSound.play();
                break;
            }
        }
    }
    
    private final void updateShots() {
        for (int i = 0; i < this.shotX.length; ++i) {
            if (this.shotX[i] != -100) {
                // The tile is tested at the current position before the 8-pixel move, so a shot
                // ends one step after entering a blocked tile.
                if (this.canShotMove(this.shotX[i], this.shotY[i], this.shotDir[i])) {
                    switch (this.shotDir[i]) {
                        case 1: {
                            this.shotX[i] -= this.shotStep;
                            break;
                        }
                        case 2: {
                            this.shotX[i] += this.shotStep;
                            break;
                        }
                        case 3: {
                            this.shotY[i] -= this.shotStep;
                            break;
                        }
                        case 4: {
                            this.shotY[i] += this.shotStep;
                            break;
                        }
                    }
                } else {
                    this.shotX[i] = -100;
                }
            }
        }
        // A single animation counter serves every shot.
        if (this.animStep < 3) {
            ++this.animStep;
        } else {
            this.animStep = 0;
        }
    }
    
    private final void drawShots(final Graphics graphics) {
        for (int i = 0; i < this.shotX.length; ++i) {
            if (!GameCanvas.useAltHero) {
                // Mage shots use the sheet and frame set of the weapon they were fired with, drawn
                // 7 pixels above their y.
                drawSprite(graphics, this.magicShots[this.shotType[i]], this.shotRectTable[this.shotType[i]][this.animStep], this.worldToScreenX(this.shotX[i]), this.worldToScreenY(this.shotY[i]) - 7, 17);
            } else {
                // Arrows pick their frame by direction rather than by animStep.
                drawSprite(graphics, this.arrowShots[this.shotType[i]], this.arrowShotRects[this.shotDir[i] - 1], this.worldToScreenX(this.shotX[i]), this.worldToScreenY(this.shotY[i]) - 4, 17);
            }
        }
    }
    
    /**
     * The camera keeps the hero at screen x 120 and pans the map instead. Near the right edge
     * (tileX + 17 at least 65, so tileX 48 or more) the map stops and the hero walks toward the
     * screen edge. Left of centre, the hero walks toward 120 and is set to exactly 120 rather than
     * passing it.
     */
    private void moveHeroRight() {
        if (this.tileX + 17 >= GameCanvas.mapWidth + 1) {
            if (this.heroScreenX + this.heroSpeed < 240) {
                this.heroScreenX += this.heroSpeed;
            }
        } else if (this.heroScreenX == 120) {
            this.panRight(this.heroSpeed);
        } else if (this.heroSpeed + this.heroScreenX <= 120) {
            this.heroScreenX += this.heroSpeed;
        } else {
            this.heroScreenX = 120;
        }
    }
    
    private void moveHeroLeft() {
        // tileX -1 is the leftmost camera position, where the buffer's spare left column lies off
        // the map.
        if (this.tileX == -1) {
            if (this.heroScreenX - this.heroSpeed > 0) {
                this.heroScreenX -= this.heroSpeed;
            }
        } else if (this.heroScreenX == 120 || this.heroScreenX - this.heroSpeed < 120) {
            // At or near the centre the map pans; a step that would cross 120 going left is also
            // done as a pan.
            this.panLeft(this.heroSpeed);
        } else {
            this.heroScreenX -= this.heroSpeed;
        }
    }
    
    private void moveHeroUp() {
        // Mirrors moveHeroLeft, with the centre row at y 160. At the top, the hero's feet must
        // stay more than 16 pixels below the panel's height.
        if (this.tileY <= -2) {
            if (this.heroScreenY - this.heroSpeed > 16 + this.panelsImage.getHeight()) {
                this.heroScreenY -= this.heroSpeed;
            }
        } else if (this.heroScreenY == 160 || this.heroScreenY - this.heroSpeed < 160) {
            this.panUp(this.heroSpeed);
        } else {
            this.heroScreenY -= this.heroSpeed;
        }
    }
    
    private void moveHeroDown() {
        // The 22 buffer rows reach the bottom once tileY + 22 is at least 65, so from tileY 43 on
        // the hero walks down toward y 320.
        if (this.tileY + 22 >= GameCanvas.mapHeight + 1) {
            if (this.heroScreenY + this.heroSpeed < 320) {
                this.heroScreenY += this.heroSpeed;
            }
        } else if (this.heroScreenY == 160) {
            this.panDown(this.heroSpeed);
        } else if (this.heroScreenY + this.heroSpeed <= 160) {
            this.heroScreenY += this.heroSpeed;
        } else {
            this.heroScreenY = 160;
        }
    }
    
    private static void drawEndOfGame(final Graphics graphics) {
        GameCanvas.whiteFont.drawString(graphics, "!! КОНЕЦ ИГРЫ !!", 120, 160, 33);
    }
    
    private static void drawTraining(final Graphics graphics) {
        GameCanvas.whiteFont.drawString(graphics, "!! ОБУЧЕНИЕ !!", 120, 160, 33);
    }
    
    private final void drawEnemiesLeft(final Graphics graphics) {
        GameCanvas.whiteFont.drawString(graphics, "! ЕЩЕ " + this.enemiesLeft[GameCanvas.levelIndex] + " ВРАГОВ !", 120, 160, 33);
    }
    
    /**
     * Holds the game-over banner for 51 frames with input locked, then resets to the main menu at
     * level 0 and saves, so the record also holds level 0.
     */
    private final void updateGameOver() {
        if (this.gameOver) {
            GameCanvas.inputEnabled = false;
            if (this.deathTimer >= 50) {
                this.gameOver = false;
                this.levelEnding = false;
                this.levelFrame = 0;
                this.reloadImages();
                this.deathTimer = 0;
                GameCanvas.menuIndex = 0;
                this.walkFrame = 0;
                this.screenState = 0;
                this.menuState = 1;
                GameCanvas.levelIndex = 0;
                saveGame();
            } else {
                ++this.deathTimer;
            }
        }
    }
    
    private static void drawMissionComplete(final Graphics graphics) {
        // Level 0 has no completed mission to report. levelIndex is already the next level here,
        // so finishing the first mission shows 1.
        if (GameCanvas.levelIndex == 0) {
            return;
        }
        GameCanvas.whiteFont.drawString(graphics, "МИССИЯ" + GameCanvas.levelIndex, 119, 159, 33);
        GameCanvas.whiteFont.drawString(graphics, "ЗАВЕРШЕНА!", 119, 179, 33);
    }
    
    /**
     * Shows the level about to start, counted from 1: levelIndex 0 shows 1.
     */
    private static void drawMissionStart(final Graphics graphics) {
        GameCanvas.whiteFont.drawString(graphics, "!! МИССИЯ " + (GameCanvas.levelIndex + 1) + " !!", 119, 159, 33);
    }
    
    /**
     * Edges are inclusive, so boxes that merely touch count as overlapping.
     */
    private static boolean rectOverlap(final int left, final int top, final int right, final int bottom, final int left2, final int top2, final int right2, final int bottom2) {
        return left <= right2 && right >= left2 && top <= bottom2 && bottom >= top2;
    }
    
    /**
     * A full tile has scrolled once scrollY reaches -32. The buffer then shifts one row, and
     * scrollY returns to -16 minus the overshoot, which keeps movement smooth: from -30 with speed
     * 3, scrollY reaches -33, the overshoot is 1, and the result is -17.
     */
    private final void panDown(final int n) {
        if (this.tileY + 22 > GameCanvas.mapHeight + 1) {
            return;
        }
        this.scrollY -= n;
        if (this.scrollY <= -32) {
            final int abs = Math.abs(this.scrollY + 32);
            this.shiftDown();
            this.scrollY = -16;
            this.scrollY -= abs;
        }
    }
    
    /**
     * Moving up pushes scrollY toward 0. At 0 or above a row is shifted in and 16 is subtracted:
     * from -2 with speed 3, scrollY reaches 1 and becomes -15.
     */
    private final void panUp(final int n) {
        if (this.tileY < -2) {
            return;
        }
        this.scrollY += n;
        if (this.scrollY >= 0) {
            this.shiftUp();
            this.scrollY -= 16;
        }
    }
    
    private final void panRight(final int n) {
        if (this.tileX + 17 > GameCanvas.mapWidth + 1) {
            return;
        }
        this.scrollX -= n;
        if (this.scrollX <= -32) {
            final int abs = Math.abs(this.scrollX + 32);
            this.shiftRight();
            this.scrollX = -16;
            this.scrollX -= abs;
        }
    }
    
    /**
     * Same as panUp, but horizontal: from -2 with speed 3, scrollX reaches 1, and after shiftLeft
     * it becomes -16 + 1 = -15.
     */
    private final void panLeft(final int n) {
        if (this.tileX < -1) {
            return;
        }
        this.scrollX += n;
        if (this.scrollX >= 0) {
            final int scrollX = this.scrollX;
            this.shiftLeft();
            this.scrollX = -16;
            this.scrollX += scrollX;
        }
    }
    
    /**
     * Static tiles come from the scrolled buffer. Pickups and hazards animate, so they are drawn
     * over it on every frame.
     */
    private final void drawBackground(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawImageSimple(graphics, frontImage , scrollX, scrollY, 0);
        this.drawPickups(graphics);
        this.drawHazards(graphics);
    }
    
    /**
     * Pickups blink every 5 frames between their tile and the next id on the sheet. pickupBlink is
     * indexed by list position, so the blink phase belongs to the slot, not the tile.
     */
    private final void drawPickups(final Graphics graphics) {
        for (int i = 0; i < this.pickupIndices.size(); ++i) {
            final int screenX = this.screenX(toIndex(this.pickupIndices.elementAt(i)));
            final int screenY = this.screenY(toIndex(this.pickupIndices.elementAt(i)));
            if (screenX >= 0 && screenY >= 0 && screenX <= 240 && screenY <= 320) {
                // Both ids come from the same cell: the blink alternates between the next tile on
                // the sheet and the tile itself.
                final int[] tileRect = tileRect(GameCanvas.tileIds[toIndex(this.pickupIndices.elementAt(i))]);
                final int[] tileRect2 = tileRect(1 + GameCanvas.tileIds[toIndex(this.pickupIndices.elementAt(i))]);
                if (this.pickupBlink[i] < 5) {
                    drawSprite(graphics, this.tileSheet, tileRect2, screenX, screenY, 0);
                    ++this.pickupBlink[i];
                } else if (this.pickupBlink[i] < 10) {
                    drawSprite(graphics, this.tileSheet, tileRect, screenX, screenY, 0);
                    ++this.pickupBlink[i];
                    if (this.pickupBlink[i] == 10) {
                        this.pickupBlink[i] = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Animates hazards and applies their damage. The 46-frame cycle shows the first tile for
     * frames 0-4 and 10-14, the second for frames 5-9 and 15-29, and the third for frames 30-45.
     * Contact damage of 10 is dealt only while hazardFrame is below 30, and only when the hero
     * stands on a hazard and is not invulnerable.
     */
    private final void drawHazards(final Graphics graphics) {
        for (int i = 0; i < this.hazardIndices.size(); ++i) {
            final int screenX = this.screenX(toIndex(this.hazardIndices.elementAt(i)));
            final int screenY = this.screenY(toIndex(this.hazardIndices.elementAt(i)));
            // Hazards get a one-tile margin beyond the screen edges, since a tile at x or y -16
            // can still be partly visible.
            if (screenX >= -16 && screenY >= -16 && screenX <= 256 && screenY <= 336) {
                final int[] tileRect = tileRect(GameCanvas.tileIds[toIndex(this.hazardIndices.elementAt(i))]);
                final int[] tileRect2 = tileRect(1 + GameCanvas.tileIds[toIndex(this.hazardIndices.elementAt(i))]);
                final int[] tileRect3 = tileRect(2 + GameCanvas.tileIds[toIndex(this.hazardIndices.elementAt(i))]);
                // Flag 30 is written back to each visible hazard on every frame, so the cell is a
                // hazard again after an enemy marker has been written over it and cleared.
                GameCanvas.tileFlags[toIndex(this.hazardIndices.elementAt(i))] = 30;
                if (this.hazardFrame < 5) {
                    drawSprite(graphics, this.tileSheet, tileRect, screenX, screenY, 0);
                } else if (this.hazardFrame < 10) {
                    drawSprite(graphics, this.tileSheet, tileRect2, screenX, screenY, 0);
                } else if (this.hazardFrame < 15) {
                    drawSprite(graphics, this.tileSheet, tileRect, screenX, screenY, 0);
                } else if (this.hazardFrame < 30) {
                    drawSprite(graphics, this.tileSheet, tileRect2, screenX, screenY, 0);
                } else {
                    drawSprite(graphics, this.tileSheet, tileRect3, screenX, screenY, 0);
                }
            }
        }
        if (this.hazardFrame < 45) {
            ++this.hazardFrame;
        } else {
            this.hazardFrame = 0;
        }
        if (this.hazardFrame < 30 && this.hazardTouched && !this.hurtFlag) {
            this.hurtFlag = true;
            this.heroHurtSound.play();
            this.health -= 10;
            if (this.health <= 0) {
                this.health = 0;
                this.gameOver = true;
            }
        }
    }
    
    /**
     * Turns every hidden wall recorded by loadLevel into open ground with id 0. The list is kept,
     * so a later switch just repeats the same writes.
     */
    private final void openHiddenTiles() {
        for (int i = 0; i < this.hiddenIndices.size(); ++i) {
            GameCanvas.tileIds[toIndex(this.hiddenIndices.elementAt(i))] = 0;
            GameCanvas.tileFlags[toIndex(this.hiddenIndices.elementAt(i))] = 0;
        }
        this.redrawTiles();
    }
    
    /**
     * Map indices stay below 4096, so the conversion to short keeps the value.
     */
    private static int toIndex(final Object o) {
        return ((Integer)o).shortValue();
    }
    
    /**
     * Repaints all 17x22 buffer tiles through backGraphics, which after the last swap targets
     * frontImage, using the camera's current tileX and tileY.
     */
    private final void redrawTiles() {
        for (int i = 0; i < 22; ++i) {
            for (int j = 0; j < 17; ++j) {
                final short tileAt = tileAt(this.tileX + j, this.tileY + i);
                drawSprite(GameCanvas.backGraphics, this.tileSheet, tileRect(tileAt), j << 4, i << 4, 0);
            }
        }
    }
    
    /**
     * Order matters: tileX changes first, then the buffers swap, the old picture is copied 16
     * pixels to the right, and the new left column is drawn at x 0 from the updated tileX.
     */
    private final void shiftLeft() {
        --this.tileX;
        this.swapBuffers();
        GameCanvas.backGraphics.drawImage(GameCanvas.backImage, 16, 0, 0);
        for (int i = 0; i < 22; ++i) {
            final short tileAt = tileAt(this.tileX, this.tileY + i);
            drawSprite(GameCanvas.backGraphics, this.tileSheet, tileRect(tileAt), 0, i << 4, 0);
        }
    }
    
    private final void shiftRight() {
        ++this.tileX;
        this.swapBuffers();
        GameCanvas.backGraphics.drawImage(GameCanvas.backImage, -16, 0, 0);
        for (int i = 0; i < 22; ++i) {
            // The new right-hand column is tileX + 16, drawn at x 256 = 16 * 16.
            final short tileAt = tileAt(this.tileX + 17 - 1, this.tileY + i);
            drawSprite(GameCanvas.backGraphics, this.tileSheet, tileRect(tileAt), 256, i << 4, 0);
        }
    }
    
    private final void shiftUp() {
        --this.tileY;
        this.swapBuffers();
        GameCanvas.backGraphics.drawImage(GameCanvas.backImage, 0, 16, 0);
        for (int i = 0; i < 17; ++i) {
            final short tileAt = tileAt(this.tileX + i, this.tileY);
            drawSprite(GameCanvas.backGraphics, this.tileSheet, tileRect(tileAt), i << 4, 0, 0);
        }
    }
    
    /**
     * The new bottom row is tileY + 21, drawn at y 336 = 21 * 16.
     */
    private final void shiftDown() {
        ++this.tileY;
        this.swapBuffers();
        GameCanvas.backGraphics.drawImage(GameCanvas.backImage, 0, -16, 0);
        for (int i = 0; i < 17; ++i) {
            final short tileAt = tileAt(this.tileX + i, this.tileY + 22 - 1);
            drawSprite(GameCanvas.backGraphics, this.tileSheet, tileRect(tileAt), i << 4, 336, 0);
        }
    }
    
    /**
     * Flips the pairing so that the shift methods copy from an image other than the one being
     * drawn into.
     */
    private final void swapBuffers() {
        if (this.bufferIndex == 0) {
            GameCanvas.frontImage = GameCanvas.bufferImageB;
            GameCanvas.backImage = GameCanvas.bufferImageA;
            GameCanvas.backGraphics = GameCanvas.bufferGraphicsB;
            this.bufferIndex = 1;
        } else {
            GameCanvas.frontImage = GameCanvas.bufferImageA;
            GameCanvas.backImage = GameCanvas.bufferImageB;
            GameCanvas.backGraphics = GameCanvas.bufferGraphicsA;
            this.bufferIndex = 0;
        }
    }
    
    /**
     * The sheet is 16 tiles wide: id 37 gives column 5 and row 2, so its cell is {80, 32, 16, 16}.
     */
    private static int[] tileRect(final int id) {
        return new int[] { id - id / 16 * 16 << 4, id / 16 << 4, 16, 16 };
    }
    
    protected final void keyPressed(final int n) {
        // Every key press is dropped while the input lock kept by paint is active.
        if (!inputEnabled) return;
        switch (screenState) {
            case 0: {
                this.handleMenuKey(n);
                break;
            }
            case 1: {
                this.handleGameKey(n);
                break;
            }
            case 2: {
                this.handleStatsKey(n);
                break;
            }
        }
    }
    
    /**
     * Gameplay keys. Each negative key code shares a case with the number key for the same role.
     * During a level end, the up and down keys also page the story, and -6 closes it.
     */
    private final void handleGameKey(final int n) {
        switch (n) {
            case -3:
            case KEY_NUM4: {
                this.moveKey = 1;
                break;
            }
            case -4:
            case KEY_NUM6: {
                this.moveKey = 2;
                break;
            }
            case -1:
            case KEY_NUM2: {
                // Story paging reuses the up and down keys, so they set moveKey too; it is ignored
                // while levelEnding is set.
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                }
                this.moveKey = 3;
                break;
            }
            case -2:
            case KEY_NUM8: {
                if (this.pageIndex < GameCanvas.pageCount) {
                    ++this.pageIndex;
                }
                this.moveKey = 4;
                break;
            }
            case KEY_NUM0: {
                break;
            }
            // Closes the story: levelFrame may now advance, and the picture is dropped. After
            // level 10 the game returns to the menu. Otherwise the next level, whose index was
            // already advanced at the exit, is loaded and drawn.
            case -6: {
                if (this.levelEnding) {
                    this.storyState = 2;
                    this.levelPicture = null;
                    GameCanvas.levelPicLoaded = false;
                    this.hazardTouched = false;
                    System.gc();
                    if (GameCanvas.levelIndex >= 10) {
                        this.levelEnding = false;
                        this.levelFrame = 0;
                        this.reloadImages();
                        this.deathTimer = 0;
                        GameCanvas.menuIndex = 0;
                        this.walkFrame = 0;
                        this.screenState = 0;
                        this.menuState = 1;
                        GameCanvas.levelIndex = 0;
                    } else {
                        this.loadLevel(GameCanvas.levelIndex);
                        this.redrawTiles();
                    }
                    return;
                }
                break;
            }
            case -5:
            case KEY_NUM5: {
                // Fire is ignored for 10 frames after the last shot.
                if (this.frameCounter < 10) {
                    break;
                }
                // A special weapon spends one unit per shot. When its stock is empty, the weapon
                // falls back to 0 and the shot still fires as a basic one.
                switch (this.weaponType) {
                    case 1: {
                        if (GameCanvas.ammoBlue > 0) {
                            --GameCanvas.ammoBlue;
                            break;
                        }
                        this.weaponType = 0;
                        break;
                    }
                    case 2: {
                        if (GameCanvas.ammoGreen > 0) {
                            --GameCanvas.ammoGreen;
                            break;
                        }
                        this.weaponType = 0;
                        break;
                    }
                    case 3: {
                        if (GameCanvas.ammoRed > 0) {
                            --GameCanvas.ammoRed;
                            break;
                        }
                        this.weaponType = 0;
                        break;
                    }
                }
                // heroDir 0-3 maps to shot directions 1-4; attack rows 4-7 are reduced by 3 into
                // the same range.
                if (this.heroDir < 4) {
                    this.fireShot(this.heroDir + 1);
                } else {
                    this.fireShot(this.heroDir - 3);
                }
                // Restarts the walk counter for updateAttack's seven-frame attack.
                this.walkFrame = 0;
                this.attacking = true;
                break;
            }
            // Saves first, then pauses into the main menu; during a level end only the save
            // happens.
            case -7: {
                saveGame();
                if (!this.levelEnding) {
                    if (GameCanvas.levelIndex == 0) {
                        this.firstLaunch = false;
                    } else {
                        this.firstLaunch = true;
                    }
                    GameCanvas.inputEnabled = false;
                    GameCanvas.menuIndex = 0;
                    GameCanvas.maxMenuIndex = 6;
                    GameCanvas.savedAltHero = GameCanvas.useAltHero;
                    this.reloadImages();
                    this.screenState = 0;
                    this.menuState = 1;
                    break;
                }
                break;
            }
            // Opens the skill screen; the stats take effect when handleStatsKey calls updateStats
            // on leaving it.
            case KEY_POUND: {
                this.screenState = 2;
                SoundClip.stopAll();
                this.logoMusic.play();
                break;
            }
            // Switching weapons ignores ammo; if the stock is empty, handleGameKey falls back to
            // weapon 0 on the next fire.
            case KEY_STAR: {
                if (this.weaponType < 3) {
                    ++this.weaponType;
                } else {
                    this.weaponType = 0;
                }
                break;
            }
        }
    }
    
    /**
     * Moves the cursor over the four trainable stats with wrap-around and spends one upgrade point
     * per fire press. On exit it applies the stats and returns to gameplay.
     */
    private final void handleStatsKey(final int n) {
        if (!GameCanvas.inputEnabled) {
            return;
        }
        switch (n) {
            case -1:
            case KEY_NUM2: {
                --this.statMenuIndex;
                if (this.statMenuIndex < 3) {
                    this.statMenuIndex = this.statNames.length - 1;
                    break;
                }
                break;
            }
            case -2:
            case KEY_NUM8: {
                ++this.statMenuIndex;
                if (this.statMenuIndex >= this.statNames.length) {
                    this.statMenuIndex = 3;
                    break;
                }
                break;
            }
            case -5:
            case KEY_NUM5: {
                // With no upgrade points left, nothing changes.
                if (GameCanvas.statValues[2] <= 0) {
                    break;
                }
                // Speed is capped at 3; at the cap, the point is kept.
                if (this.statMenuIndex == 5) {
                    if (GameCanvas.statValues[5] < 3) {
                        ++GameCanvas.statValues[5];
                        --GameCanvas.statValues[2];
                        break;
                    }
                    break;
                }
                ++GameCanvas.statValues[this.statMenuIndex];
                --GameCanvas.statValues[2];
                break;
            }
            case -7:
            case KEY_POUND: {
                this.updateStats();
                this.unloadMenuImages();
                this.screenState = 1;
                SoundClip.stopAll();
                break;
            }
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM6: {}
        }
    }
    
    /**
     * Menu keys, handled by menuState. In the main menu both soft keys act like fire, fire opens
     * the chosen item, and left and right step through the items with wrap-around. In settings,
     * left, right, fire and the left soft key toggle the current option, and up and down switch
     * rows. On hero selection, left and right swap the hero, and fire or the left soft key starts
     * the game.
     */
    private void handleMenuKey(final int n) {
        switch (n) {
            case -7: {
                switch (this.menuState) {
                    case 1: {
                        this.handleMenuKey(-5);
                        break;
                    }
                    case 2:
                    case 4:
                    case 5: {
                        this.menuState = 1;
                        break;
                    }
                    case 3: {
                        saveGame();
                        this.menuState = 1;
                        break;
                    }
                }
                break;
            }
            case -6: {
                switch (this.menuState) {
                    case 1: {
                        // In the main menu both soft keys trigger the item, so -6 and -7 reach the
                        // same code.
                        this.handleMenuKey(-5);
                        break;
                    }
                    case 3: {
                        if (this.optionIndex == 0) {
                            SoundClip.toggle();
                            break;
                        }
                        GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                        break;
                    }
                    case 5: {
                        this.handleMenuKey(-5);
                        break;
                    }
                }
                break;
            }
            case -5:
            case KEY_NUM5: {
                if (this.menuState != 1 && this.menuState != 5) {
                    switch (this.menuState) {
                        case 3: {
                            if (this.optionIndex == 0) {
                                SoundClip.toggle();
                                break;
                            }
                            GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                            break;
                        }
                    }
                    break;
                }
                // the menu without "continue" is shifted by one item
                switch (GameCanvas.menuIndex + (5 - GameCanvas.maxMenuIndex)) {
                    // Continue: ready is cleared so that loadLevel keeps the map in memory if
                    // there is one. After a fresh launch, tileIds is still null, so the saved
                    // level is loaded.
                    case 0: {
                        GameCanvas.inputEnabled = false;
                        GameCanvas.ready = false;
                        GameCanvas.useAltHero = GameCanvas.savedAltHero;
                        this.enterLevelImages();
                        this.redrawTiles();
                        this.screenState = 1;
                        GameCanvas.ready = true;
                        this.hurtFlag = false;
                        SoundClip.stopAll();
                        break;
                    }
                    case 1: {
                        // A new game takes two steps. The first fire opens hero selection. Fire
                        // there reaches this case again, because menuIndex is unchanged, and
                        // starts the game.
                        if (this.menuState != 5) {
                            this.menuState = 5;
                            break;
                        }
                        GameCanvas.ready = true;
                        GameCanvas.inputEnabled = false;
                        GameCanvas.levelIndex = 0;
                        this.enterLevelImages();
                        this.weaponType = 0;
                        this.screenState = 1;
                        this.walkFrame = 0;
                        this.gameOver = false;
                        this.hurtFlag = false;
                        this.hazardTouched = false;
                        this.health = this.maxHealth;
                        this.redrawTiles();
                        SoundClip.stopAll();
                        // A new game enters the level-end sequence at frame 80, which skips the
                        // mission-complete text and story and shows only the mission-start banner.
                        this.levelEnding = true;
                        this.levelFrame = 80;
                        break;
                    }
                    case 2: {
                        this.menuState = 3;
                        break;
                    }
                    case 3: {
                        this.menuState = 4;
                        break;
                    }
                    case 4: {
                        this.menuState = 2;
                        break;
                    }
                    case 5: {
                        try {
                            // Exit passes true to destroyApp on the midlet stored by the
                            // constructor.
                            GameCanvas.midlet.destroyApp(true);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
                break;
            }
            case -4:
            case KEY_NUM6: {
                switch (this.menuState) {
                    case 1: {
                        // Left and right wrap around at both ends of the list.
                        if (GameCanvas.menuIndex < GameCanvas.maxMenuIndex) {
                            ++GameCanvas.menuIndex;
                            break;
                        }
                        GameCanvas.menuIndex = 0;
                        break;
                    }
                    case 3: {
                        if (this.optionIndex == 0) {
                            SoundClip.toggle();
                            break;
                        }
                        GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                        break;
                    }
                    case 5: {
                        GameCanvas.useAltHero = !GameCanvas.useAltHero;
                        break;
                    }
                }
                break;
            }
            case -3:
            case KEY_NUM4: {
                switch (this.menuState) {
                    case 1: {
                        if (GameCanvas.menuIndex > 0) {
                            --GameCanvas.menuIndex;
                            break;
                        }
                        GameCanvas.menuIndex = GameCanvas.maxMenuIndex;
                        break;
                    }
                    case 3: {
                        if (this.optionIndex == 0) {
                            SoundClip.toggle();
                            break;
                        }
                        GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                        break;
                    }
                    case 5: {
                        GameCanvas.useAltHero = !GameCanvas.useAltHero;
                        break;
                    }
                }
                break;
            }
            case -2:
            case KEY_NUM8: {
                switch (this.menuState) {
                    case 3: {
                        if (this.optionIndex == 0) {
                            // With only two rows, up and down both toggle between them.
                            this.optionIndex = 1;
                            break;
                        }
                        this.optionIndex = 0;
                        break;
                    }
                    case 4: {
                        // Paging stops at listPageCount, the index of the last page.
                        if (GameCanvas.listPage < GameCanvas.listPageCount) {
                            ++GameCanvas.listPage;
                        }
                        break;
                    }
                }
                break;
            }
            case -1:
            case KEY_NUM2: {
                switch (this.menuState) {
                    case 3: {
                        if (this.optionIndex == 0) {
                            this.optionIndex = 1;
                            break;
                        }
                        this.optionIndex = 0;
                        break;
                    }
                    case 4: {
                        if (GameCanvas.listPage > 0) {
                            --GameCanvas.listPage;
                        }
                        break;
                    }
                }
                break;
            }
            case KEY_POUND: {
                break;
            }
        }
    }
    
    /**
     * Releasing any direction key stops movement, even if another direction is still held.
     */
    protected final void keyReleased(final int n) {
        switch (n) {
            case -3:
            case KEY_NUM4: {
                this.moveKey = 0;
                break;
            }
            case -4:
            case KEY_NUM6: {
                this.moveKey = 0;
                break;
            }
            case -1:
            case KEY_NUM2: {
                this.moveKey = 0;
                break;
            }
            case -2:
            case KEY_NUM8: {
                this.moveKey = 0;
                break;
            }
        }
    }
    
    /**
     * Switches memory over to the menu: all gameplay images and both tile buffers are released
     * before the menu images load. Both hero sheets are loaded, because hero selection draws both.
     */
    private void reloadImages() {
        this.tileSheet = null;
        this.heroSprite = null;
        this.heroSpriteAlt = null;
        this.panelsImage = null;
        this.bottomBarImage = null;
        this.elfImage = null;
        this.magicShot1 = null;
        this.magicShot2 = null;
        this.magicShot3 = null;
        this.energyEffectImage = null;
        this.projectileImage = null;
        this.magicShots = null;
        this.arrowShots = null;
        this.enemySprites = null;
        GameCanvas.bufferImageA = null;
        GameCanvas.bufferGraphicsA = null;
        GameCanvas.bufferImageB = null;
        GameCanvas.bufferGraphicsB = null;
        GameCanvas.frontImage = null;
        GameCanvas.backGraphics = null;
        GameCanvas.backImage = null;
        System.gc();
        // The logo is only needed while the splash runs.
        if (this.menuState == 0) {
            this.logoImage = loadImage("/logo.png");
        }
        this.titleImage = loadImage("/gameLogo.png");
        this.splashImage = this.logoImage;
        this.heroSprite = loadImage("/hero.png");
        this.heroSpriteAlt = loadImage("/hero1.png");
        this.arrowShots = new Image[1];
        this.arrowShots[0] = loadImage("/h1M1.png");
        this.menuBottomImage = loadImage("/mBot.png");
        this.menuTopImage = loadImage("/mTop.png");
        this.menuBarImage = loadImage("/menuBar.png");
        this.selectionImage = loadImage("/plSelRam.png");
    }
    
    /**
     * Switches memory over to gameplay: menu images and the unchosen hero's sheet are freed before
     * the two tile buffers and play images are created. Base stats depend on the hero: the elf has
     * attack 2 and defense 0, the mage attack 1 and defense 1, and both have speed 3 and regen 1.
     * loadLevel runs last, after updateStats, so the level starts with current stats, and input is
     * then locked.
     */
    private void enterLevelImages() {
        this.menuBottomImage = null;
        this.menuTopImage = null;
        this.menuBarImage = null;
        this.splashImage = null;
        this.titleImage = null;
        this.logoImage = null;
        if (GameCanvas.useAltHero) {
            this.heroSprite = null;
        } else {
            this.heroSpriteAlt = null;
        }
        System.gc();
        // 272 x 352 holds 17 x 22 tiles: the visible 15 x 20 plus a one-tile margin on every side.
        GameCanvas.bufferImageA = Image.createImage(272, 352);
        GameCanvas.bufferGraphicsA = GameCanvas.bufferImageA.getGraphics();
        GameCanvas.bufferImageB = Image.createImage(272, 352);
        GameCanvas.bufferGraphicsB = GameCanvas.bufferImageB.getGraphics();
        GameCanvas.frontImage = GameCanvas.bufferImageA;
        GameCanvas.backGraphics = GameCanvas.bufferGraphicsA;
        GameCanvas.backImage = GameCanvas.bufferImageB;
        this.panelsImage = loadImage("/panels.png");
        this.bottomBarImage = loadImage("/gpB.png");
        this.elfImage = loadImage("/pElf.png");
        this.magicShots = new Image[3];
        magicShot1 = loadImage("/hM1.png");
        magicShot2 = loadImage("/hM2.png");
        magicShot3 = loadImage("/hM3.png");
        magicShot4 = loadImage("/hM4.png");
        magicShots = new Image[4];
        magicShots[0] = this.magicShot1;
        magicShots[1] = this.magicShot2;
        magicShots[2] = this.magicShot3;
        magicShots[3] = this.magicShot4;
        arrowShot1 = loadImage("/h1M1.png");
        arrowShot2 = loadImage("/h1M2.png");
        arrowShot3 = loadImage("/h1M3.png");
        arrowShot4 = loadImage("/h1M4.png");
        arrowShots = new Image[4];
        arrowShots[0] = this.arrowShot1;
        arrowShots[1] = this.arrowShot2;
        arrowShots[2] = this.arrowShot3;
        arrowShots[3] = this.arrowShot4;
        this.projectileImage = loadImage("/enM.png");
        this.enemySprites = new Image[5];
        this.enemySprites[0] = loadImage("/e1");
        this.enemySprites[1] = loadImage("/e2");
        this.enemySprites[2] = loadImage("/e3");
        this.enemySprites[3] = loadImage("/w1.png");
        this.enemySprites[4] = loadImage("/w2.png");
        this.energyEffectImage = loadImage("/energyIncr.png");
        if (GameCanvas.levelPicLoaded) {
            this.levelPicture = loadImage("/p" + GameCanvas.levelIndex + ".png");
        }
        System.gc();
        // After this swap, backGraphics draws into frontImage, as redrawTiles expects.
        this.swapBuffers();
        if (GameCanvas.useAltHero) {
            this.baseSpeed = 3;
            this.baseAttack = 2;
            this.baseRegen = 1;
            this.baseDefense = 0;
            // The shot sound is replaced to match the chosen hero.
            this.magicSound = new SoundClip("/Arrow.amr", 2);
        } else {
            this.baseSpeed = 3;
            this.baseAttack = 1;
            this.baseRegen = 1;
            this.baseDefense = 1;
            this.magicSound = new SoundClip("/Magic.amr", 2);
        }
        this.updateStats();
        this.loadLevel(GameCanvas.levelIndex);
        inputEnabled = false;
    }
    
    /**
     * A missing resource yields null, which the drawing helpers skip.
     */
    private static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Draws one cell of a sprite sheet by narrowing the clip to the cell's screen rectangle and
     * drawing the whole sheet offset so the cell lands there. Example: rect {16, 50, 16, 25} at
     * (120, 160) with anchor 33 gives left 112 and top 135, so the sheet is drawn at (96, 85).
     */
    private static void drawSprite(final Graphics graphics, final Image image, final int[] rect, final int x, final int y, final int anchor) {
        if (image == null) {
            return;
        }
        // 272x352 matches the tile buffers, which are larger than the screen, so the same helper
        // works for both targets.
        graphics.setClip(0, 0, 272, 352);
        final int left = x + alignX(rect[2], anchor);
        final int top = y + alignY(rect[3], anchor);
        graphics.clipRect(left, top, rect[2], rect[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left - rect[0], top - rect[1], 0);
        }
        // The clip is reset afterwards so that later drawing is not limited to this cell.
        graphics.setClip(0, 0, 272, 352);
    }
    
    /**
     * Bit 1 centres horizontally (a width of 15 gives -7), bit 8 right-aligns, and otherwise the
     * left edge is at x.
     */
    private static int alignX(final int size, final int anchor) {
        if ((anchor & 0x1) == 0x1) {
            return -(size >>> 1);
        }
        if ((anchor & 0x8) == 0x8) {
            return -size;
        }
        return 0;
    }
    
    /**
     * Bit 2 centres vertically, bit 32 puts the bottom edge at y, and otherwise the top edge is at
     * y.
     */
    private static int alignY(final int size, final int anchor) {
        if ((anchor & 0x2) == 0x2) {
            return -(size >>> 1);
        }
        if ((anchor & 0x20) == 0x20) {
            return -size;
        }
        return 0;
    }
    
    /**
     * Masking with 0x7FFFFFFF clears the sign before the modulo, so the result always falls in
     * [min, max], both ends included; randomInt(0, 3) yields 0..3.
     */
    private static int randomInt(final int min, final int max) {
        return min + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }
    
    /**
     * Writes the whole save as one record. The store is deleted and recreated, so the data is
     * always record 1, which loadGame reads. The stream has no tags, so the field order must match
     * loadGame exactly, and a new field has to go in the same place on both sides.
     */
    public static final void saveGame() {
        try {
            try {
                if (recordExists("setWOW")) {
                    RecordStore.deleteRecordStore("setWOW");
                }
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            final RecordStore openRecordStore = RecordStore.openRecordStore("setWOW", true);
            // 370 is only the initial capacity; the stream grows as needed.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(370);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(SoundClip.isEnabled());
            dataOutputStream.writeBoolean(GameCanvas.vibrationOn);
            dataOutputStream.writeInt(GameCanvas.levelIndex);
            dataOutputStream.writeInt(GameCanvas.ammoBlue);
            dataOutputStream.writeInt(GameCanvas.ammoGreen);
            for (int i = 0; i < GameCanvas.statValues.length; ++i) {
                dataOutputStream.writeInt(GameCanvas.statValues[i]);
            }
            for (int j = 0; j < GameCanvas.highScoreNames.length; ++j) {
                dataOutputStream.writeUTF(GameCanvas.highScoreNames[j]);
                dataOutputStream.writeInt(GameCanvas.highScores[j]);
            }
            dataOutputStream.writeInt(GameCanvas.lastScore);
            dataOutputStream.writeBoolean(GameCanvas.useAltHero);
            openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Reads the fields back in the order saveGame wrote them. If a read fails midway, the fields
     * already read keep their new values, the store is closed and the error is printed.
     */
    private static void loadGame() {
        RecordStore recordStore = null;
        try {
            if (recordExists("setWOW")) {
                recordStore = RecordStore.openRecordStore("setWOW", false);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                SoundClip.setEnabled(dataInputStream.readBoolean());
                GameCanvas.vibrationOn = dataInputStream.readBoolean();
                GameCanvas.levelIndex = dataInputStream.readInt();
                GameCanvas.ammoBlue = dataInputStream.readInt();
                GameCanvas.ammoGreen = dataInputStream.readInt();
                for (int i = 0; i < GameCanvas.statValues.length; ++i) {
                    GameCanvas.statValues[i] = dataInputStream.readInt();
                }
                for (int j = 0; j < GameCanvas.highScoreNames.length; ++j) {
                    GameCanvas.highScoreNames[j] = dataInputStream.readUTF();
                    GameCanvas.highScores[j] = dataInputStream.readInt();
                }
                GameCanvas.lastScore = dataInputStream.readInt();
                GameCanvas.useAltHero = dataInputStream.readBoolean();
                GameCanvas.savedAltHero = GameCanvas.useAltHero;
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
            ex.printStackTrace();
        }
    }
    
    /**
     * Opening without the create flag fails when the store does not exist, so an exception means
     * false.
     */
    private static final boolean recordExists(final String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    // bubble sort of the index array by the referenced values
    private static void sortIndices(final int[] array, final int[] array2) {
        // Each pass bubbles the largest remaining y to the end. drawOrder is nearly sorted between
        // frames, so a pass without swaps usually ends the call early.
        int length = array.length;
        while (--length >= 0) {
            boolean b = false;
            for (int n = 0; n < length; ++n) {
                if (array[array2[n]] > array[array2[n + 1]]) {
                    final int n3 = array2[n];
                    array2[n] = array2[n + 1];
                    array2[n + 1] = n3;
                    b = true;
                }
            }
            if (!b) {
                return;
            }
        }
    }
    
    private static void vibrate() {
        if (!GameCanvas.vibrationOn) {
            return;
        }
        try {
            // Each call vibrates for 100 ms when vibration is on; exceptions are printed and
            // otherwise ignored.
            DeviceControl.startVibra(14, 100L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static void drawImageSimple(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }
    
    /**
     * Loads level n. The tile sheet is chosen first; if ready is cleared and a map is already
     * present, the method stops there and keeps the current state. Otherwise it reads the enemy
     * file /lde + n (a short count, then that many type shorts, then that many x/y short pairs)
     * and the map file /ld + n (4096 tile-id shorts). It then sets the camera start for the level,
     * derives each cell's flag from its tile id, and collects pickups, hazards and hidden walls.
     */
    private final void loadLevel(final int n) {
        System.out.println("levNumr " + GameCanvas.levelIndex);
        // When levelIndex is between 5 and 7, tiles come from lev1.png; otherwise they come from
        // lev0.png.
        if (GameCanvas.levelIndex >= 5 && GameCanvas.levelIndex <= 7) {
            this.tileSheet = loadImage("/lev1.png");
        } else {
            this.tileSheet = loadImage("/lev0.png");
        }
        if (!GameCanvas.ready && GameCanvas.tileIds != null) {
            return;
        }
        this.checkLevelProgress();
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/ld" + n));
        final DataInputStream dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/lde" + n));
        // Camera start per level, in tiles; level 0 also resets stats, ammo and score for a new
        // game.
        switch (n) {
            case 1: {
                this.tileY = 4;
                this.tileX = 5;
                break;
            }
            case 2: {
                this.tileY = 3;
                this.tileX = 2;
                break;
            }
            case 3: {
                this.tileY = 2;
                this.tileX = 0;
                break;
            }
            case 4: {
                this.tileY = 22;
                this.tileX = 25;
                break;
            }
            case 5: {
                this.tileY = 32;
                this.tileX = 0;
                break;
            }
            case 6: {
                this.tileY = 0;
                this.tileX = 0;
                break;
            }
            case 7: {
                this.tileY = 28;
                this.tileX = 0;
                break;
            }
            case 8: {
                this.tileY = 27;
                this.tileX = 47;
                break;
            }
            case 9: {
                this.tileY = 4;
                this.tileX = 0;
                break;
            }
            case 0: {
                for (int i = 0; i < GameCanvas.statValues.length; ++i) {
                    GameCanvas.statValues[i] = 0;
                }
                this.updateStats();
                this.tileY = 2;
                this.tileX = 2;
                GameCanvas.ammoBlue = 3;
                GameCanvas.ammoGreen = 3;
                GameCanvas.ammoRed = 3;
                this.scoreValue = 0;
                break;
            }
        }
        // The hero starts at the same screen spot on every level, with the buffer at its rest
        // offset.
        this.heroScreenX = 88;
        this.heroScreenY = 110;
        this.scrollX = -16;
        this.scrollY = -16;
        try {
            // The lists are emptied before reading, since they still hold the previous level's
            // cells.
            this.pickupIndices.removeAllElements();
            this.hazardIndices.removeAllElements();
            this.hiddenIndices.removeAllElements();
            this.enemyCount = dataInputStream2.readShort();
            this.enemyType = new short[this.enemyCount];
            this.enemyX = new int[this.enemyCount];
            this.enemyY = new int[this.enemyCount];
            this.enemyDir = new int[this.enemyCount];
            this.enemyAnimTick = new int[this.enemyCount];
            this.enemyDecisionTick = new int[this.enemyCount];
            this.enemyShotCooldown = new int[this.enemyCount];
            this.enemyHealth = new int[this.enemyCount];
            this.enemyHurt = new boolean[this.enemyCount];
            this.enemyHurtTick = new int[this.enemyCount];
            // A new array is made on each load, so only the current level's count is set.
            this.enemiesLeft = new int[11];
            this.drawOrder = new int[this.enemyCount];
            for (int j = 0; j < this.enemyCount; ++j) {
                this.enemyDir[j] = 1;
                this.enemyAnimTick[j] = 0;
                this.enemyDecisionTick[j] = 0;
                this.enemyShotCooldown[j] = 0;
                this.drawOrder[j] = j;
                this.enemyHurt[j] = false;
                this.enemyHurtTick[j] = 0;
            }
            this.enemiesLeft[GameCanvas.levelIndex] = this.enemyCount;
            // One bullet slot per enemy.
            this.bulletX = new int[this.enemyCount];
            this.bulletY = new int[this.enemyCount];
            this.bulletDir = new int[this.enemyCount];
            for (int k = 0; k < this.enemyType.length; ++k) {
                this.enemyType[k] = dataInputStream2.readShort();
            }
            for (int l = 0; l < this.enemyCount; ++l) {
                this.enemyX[l] = dataInputStream2.readShort();
                this.enemyY[l] = dataInputStream2.readShort();
            }
            // Fresh arrays also drop any enemy markers and opened tiles left from the previous
            // level.
            GameCanvas.tileIds = new short[mapTileCount];
            GameCanvas.tileFlags = new byte[mapTileCount];
            for (int l = 0; l < mapTileCount; ++l) {
                GameCanvas.tileIds[l] = dataInputStream.readShort();
            }
            dataInputStream.close();
            dataInputStream2.close();
            // Ids not listed below keep flag 0, the default of the new array.
            for (int n2 = 0; n2 < GameCanvas.tileIds.length; ++n2) {
                switch (GameCanvas.tileIds[n2]) {
                    case 0:
                    case 1:
                    case 6:
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 30:
                    case 31:
                    case 34:
                    case 35:
                    case 41:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 85:
                    case 86:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 116:
                    case 119:
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                    case 124:
                    case 125:
                    case 127:
                    case 128:
                    case 132:
                    case 135:
                    case 136:
                    case 137:
                    case 138:
                    case 139:
                    case 140:
                    case 141:
                    case 142:
                    case 143:
                    case 148:
                    case 158:
                    case 160:
                    case 163:
                    case 164:
                    case 165:
                    case 174:
                    case 175:
                    case 182:
                    case 183:
                    case 185:
                    case 200:
                    case 201:
                    case 221:
                    case 222:
                    case 223:
                    case 234:
                    case 235:
                    case 236:
                    case 237:
                    case 238:
                    case 239:
                    case 240:
                    case 241:
                    case 242:
                    case 243:
                    case 244:
                    case 245:
                    case 246:
                    case 247:
                    case 248:
                    case 249:
                    case 250:
                    case 251:
                    case 252:
                    case 253:
                    case 254:
                    case 255: {
                        GameCanvas.tileFlags[n2] = 0;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 42:
                    case 43:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 115:
                    case 129:
                    case 130:
                    case 131:
                    case 144:
                    case 145:
                    case 146:
                    case 147:
                    case 159:
                    case 161:
                    case 162:
                    case 176:
                    case 177:
                    case 178:
                    case 179:
                    case 184:
                    case 192:
                    case 193:
                    case 194:
                    case 195:
                    case 256:
                    case 257:
                    case 258:
                    case 259:
                    case 266:
                    case 267:
                    case 268:
                    case 269:
                    case 270:
                    case 271: {
                        GameCanvas.tileFlags[n2] = 1;
                        break;
                    }
                    case 117:
                    case 118:
                    case 133:
                    case 134: {
                        GameCanvas.tileFlags[n2] = 6;
                        break;
                    }
                    // Tile id 126 is the exit.
                    case 126: {
                        GameCanvas.tileFlags[n2] = 20;
                        break;
                    }
                    // Tile id 149 is the secret switch that opens the hidden walls.
                    case 149: {
                        GameCanvas.tileFlags[n2] = 3;
                        break;
                    }
                    // Pickups drawn blinking while the cell stays a wall.
                    case 150:
                    case 152:
                    case 154:
                    case 156:
                    case 166:
                    case 180:
                    case 186:
                    case 196:
                    case 202:
                    case 208:
                    case 210:
                    case 212:
                    case 216:
                    case 232: {
                        GameCanvas.tileFlags[n2] = 1;
                        this.pickupIndices.addElement(new Integer(n2));
                        break;
                    }
                    // Pickups drawn blinking on walkable ground; applyTile treats their flag 0 as
                    // open ground.
                    case 168:
                    case 170:
                    case 172:
                    case 198:
                    case 204:
                    case 214:
                    case 224:
                    case 226:
                    case 228: {
                        GameCanvas.tileFlags[n2] = 0;
                        this.pickupIndices.addElement(new Integer(n2));
                        break;
                    }
                    // Hidden walls, which openHiddenTiles opens.
                    case 188:
                    case 189:
                    case 230:
                    case 231:
                    case 260:
                    case 261:
                    case 262:
                    case 263:
                    case 264:
                    case 265: {
                        GameCanvas.tileFlags[n2] = 1;
                        this.hiddenIndices.addElement(new Integer(n2));
                        break;
                    }
                    // Ammo pickup that gives red or green shots at random.
                    case 190: {
                        GameCanvas.tileFlags[n2] = 14;
                        this.pickupIndices.addElement(new Integer(n2));
                        break;
                    }
                    // Blue ammo pickup.
                    case 206: {
                        GameCanvas.tileFlags[n2] = 4;
                        this.pickupIndices.addElement(new Integer(n2));
                        break;
                    }
                    // Hazards animate over three consecutive ids, so drawHazards uses id, id + 1
                    // and id + 2.
                    case 218:
                    case 219:
                    case 220: {
                        GameCanvas.tileFlags[n2] = 30;
                        this.hazardIndices.addElement(new Integer(n2));
                        break;
                    }
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Every enemy starts with 10 health and every bullet slot starts free.
        this.resetEnemies();
    }
    
    /**
     * Returns 0 for cells outside the map, so the buffer edges at camera positions -1 and -2 draw
     * tile 0; lastTileIndex keeps the last index computed.
     */
    private static short tileAt(final int col, final int row) {
        GameCanvas.lastTileIndex = (row << GameCanvas.tileShift) + col;
        if (col < 0 || col >= GameCanvas.mapWidth || GameCanvas.lastTileIndex < 0 || GameCanvas.lastTileIndex > GameCanvas.tileIds.length - 1) {
            return 0;
        }
        return GameCanvas.tileIds[GameCanvas.lastTileIndex];
    }
    
    private final int screenX(final int n) {
        // The column is n mod 64, taken with shifts, and the row is n >> 6. Index 200 gives column
        // 8; with tileX 2 and scrollX -16 that is (8 - 2) * 16 - 16 = 80.
        final int n2 = n - (n >> GameCanvas.tileShift << GameCanvas.tileShift);
        return (n2 - this.tileX << 4) + this.scrollX;
    }
    
    private final int screenY(final int n) {
        final int n2 = n >> GameCanvas.tileShift;
        return (n2 - this.tileY << 4) + this.scrollY;
    }
    
    /**
     * World to screen subtracts the buffer origin and adds the scroll offset, and screenToWorldX
     * below is the inverse. With tileX 2 and scrollX -16, world x 168 is screen x 120.
     */
    private int worldToScreenX(final int n) {
        return n - (this.tileX << 4) + this.scrollX;
    }
    
    private int worldToScreenY(final int n) {
        return n - (this.tileY << 4) + this.scrollY;
    }
    
    private int screenToWorldX(final int n) {
        return (this.tileX << 4) + n - this.scrollX;
    }
    
    private int screenToWorldY(final int n) {
        return (this.tileY << 4) + n - this.scrollY;
    }
    
    /**
     * Converts a screen pixel to a map column. With tileX 2 and scrollX -16, screen x 120 gives 2
     * + (136 >> 4) = 10, the same as world 168 >> 4.
     */
    private int tileXAt(final int n) {
        return this.tileX + (n - this.scrollX >> 4);
    }
    
    private int tileYAt(final int n) {
        return this.tileY + (n - this.scrollY >> 4);
    }
    
    /**
     * Arithmetic shift rounds toward minus infinity, so -1 gives column -1, not 0.
     */
    private static int tileCol(final int n) {
        return n >> 4;
    }
    
    private static int tileRow(final int n) {
        return n >> 4;
    }
    
    /**
     * Frame pacing: every timer in the game counts frames, so game speed follows the time paint
     * takes plus the 5 ms sleep.
     */
    public final void run() {
        while (true) {
            // serviceRepaints waits for the pending paint to finish, so one frame ends before the
            // next repaint is requested.
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    /**
     * Called at the end of loadLevel, once the arrays exist.
     */
    private void resetEnemies() {
        for (int i = 0; i < this.enemyX.length; ++i) {
            this.enemyHealth[i] = 10;
        }
        for (int j = 0; j < this.bulletX.length; ++j) {
            this.bulletX[j] = -10;
        }
    }

}
