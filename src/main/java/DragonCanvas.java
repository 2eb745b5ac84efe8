import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DragonCanvas extends FullCanvas implements Runnable
{
    /**
     * Progress marker, set before risky steps. After an exception it appears on the error screen
     * and in errorText.
     */
    private int errorCode;
    private String errorText = "";
    private final int stateError = 999;
    private GameMIDlet midlet;
    private Thread gameThread;
    private DirectGraphics directGraphics;
    private Sound menuSound;
    private Sound shootSound;
    private Sound hitSound;
    private int screenState;
    private int menuPage;
    private boolean quitRequested;
    private boolean keyPending;
    private volatile int lastKey;
    private boolean charging;
    private Image[] sprites;
    private Image[] playerSprites;
    private Image[] monsterSprites;
    private Image[] bossSprites;
    private Image frontImage;
    private Image mainImage;
    private MapView mapView;
    private int spawnCount;
    private int hitTile;
    private long stageStartTime;
    private long pauseStart;
    private int animationFrame;
    Image logoImage;
    private Random random;
    private int keyCooldown;
    private boolean keyJustPressed;
    private boolean soundOn;
    private boolean autoFire;
    private boolean shootingRowSelected;
    private int lastState;
    private int menuIndex;
    private int stageNumber;
    private long introStart;
    private boolean dirty;
    private InputStream resourceStream;
    private int deathTimer;
    private String[] recordNames;
    private int[] recordScores;
    private String nameLetter;
    private String[] menuItems;
    private byte[] nameBytes;
    private byte[] optionBytes;
    private Font hudFont;
    private int lineHeight;
    private int charWidth;
    private RecordStore recordStore;
    private int tileCount;
    /**
     * Rows of 7. Columns 0 and 1 are x and y in tenths of a pixel. Column 2 is -1 when the slot is
     * free. Column 3 is the shot image, or boss attack 2, 5 or 8. Columns 4 and 5 are the
     * per-frame velocity in tenths. Column 6 is the damage.
     */
    private static int[][] enemyShots;
    /**
     * Rows follow the itemCol* constants. Column 3 is -1 for a free slot, and position and speed
     * are in tenths of a pixel.
     */
    private static int[][] items;
    /**
     * Rows of 8. Columns 0 and 1 are x and y in tenths. Column 2 is -1 when free; for a homing
     * shot it holds the turn countdown. Column 3 is the image index, or 100 for a homing shot.
     * Columns 4 and 5 are velocity in tenths, column 6 is damage, and column 7 is the targeted
     * monster slot or -1.
     */
    private static int[][] playerShots;
    /**
     * [0] is the bomb style (0 or 4), [1] the damage each monster takes when the bomb ends, and
     * [2] the frames left in the animation.
     */
    private static int[] bombState;
    /**
     * One row per slot, 22 columns, named by the col* constants. Position (0, 1) and speed (10,
     * 11) are in tenths of a pixel, so x = 415 draws at pixel 41. Column 4 is -1 for a free slot,
     * 1 for an active monster, and 2 once a homing shot has claimed it. Column 15 is 1 for
     * ordinary monsters, 2 for elites and 3 for bosses.
     */
    private static int[][] monsters;
    /**
     * Rows of 6: x and y in pixels, the current frame (-1 when free), the first sprite index, the
     * last frame number, and the frames of delay before the effect shows.
     */
    private static int[][] effects;
    /**
     * Rows hold x and y in pixels plus an animation counter. The key handler sets the length (5 or
     * 9) just before startBomb fills every row.
     */
    private static int[][] bombSparks;
    /**
     * Left, top and bottom insets in pixels that shrink the player sprite for item pickup.
     */
    private static int[] playerHitInset;
    /**
     * Each row is {x, y, width, height} in pixels, relative to the player sprite. A row is chosen
     * as hitBoxBase + hitBoxDirection + part, where the base is 0 or 9 and direction and part are
     * each 0–2.
     */
    private int[][] hitBoxes;
    /**
     * A half circle of radius about 40 in 21 steps, running from (-40, 0) through (0, 40) to (40,
     * 0). fireSpread takes evenly spaced entries from it.
     */
    private static int[][] arcTable = { { -40, 0 }, { -39, 7 }, { -38, 13 }, { -36, 18 }, { -33, 24 }, { -28, 28 }, { -24, 33 }, { -18, 36 },
            { -13, 38 }, { -7, 39 }, { 0, 40 }, { 7, 39 }, { 13, 38 }, { 18, 36 }, { 24, 33 }, { 28, 28 }, { 33, 24 }, { 36, 18 }, { 38, 13 },
            { 39, 7 }, { 40, 0 } };
    /**
     * A full circle of radius about 40 in 24 steps of 15 degrees, starting at (0, 40). The charged
     * ring fires one bullet per entry.
     */
    private int[][] spreadTable;
    /**
     * One row per wave entry: monster type, movement pattern, the map row where it starts, spawns
     * left, and the original count used to refill column 3.
     */
    private byte[][] spawnTable;
    /**
     * [0] and [1] are the player position in whole pixels. [3] is health and [4] is energy, both
     * 100 when full.
     */
    private static int[] playerStats;
    private static int playerWidth;
    private static int playerHeight;
    /**
     * lives and bombCount are each drawn as a single digit sprite at index 19 + value, so the HUD
     * shows values 0 to 9.
     */
    private static int lives = 2;
    private static int playerElement;
    private static int bulletWidth = 3;
    private static int bulletHeight = 12;
    private static int bombCount = 3;
    private boolean shielded;
    private int shieldTimer;
    private int shieldDuration;
    private int shieldFrame;
    private boolean dying;
    private boolean bombActive;
    private boolean chargeReleased;
    private int chargeLevel;
    private int chargeShotType;
    private int[] colorTable;
    private int screenMaskValue;
    private int totalScore;
    private int missionScore;
    private int finalScore;
    private int shotType;
    private int shotPower;
    private int textOffset;
    private int scrollSpeed;
    private int aimX;
    private int aimY;
    private int aimDriftX;
    private int aimDriftY;
    private boolean aimDrifting;
    private boolean playerMoved;
    private boolean holdingFire;
    private int characterType;
    private int hitBoxBase;
    private int hitBoxDirection;
    private int blinkFrame;
    private int blinkTimer;
    private int moveX;
    private int moveY;
    private int moveSpeed;
    private int fireRate;
    private int fireCooldown;
    private int tick;
    private int energyTimer;
    private int homingTimer;
    private int direction;
    private int lastPattern;
    private int spawnedCount;
    private int destroyedCount;
    private int comboCount;
    private int busyShots;
    private int collisionCount;
    private int seedA;
    private int seedB;
    private int[] spawnSeedsX;
    private int[] spawnSeedsY;
    private int seedC;
    private int monsterFireRate;
    private int bossShotCount;
    private int bossAttackEvery;
    private int bossFireInterval;
    private int bossRageHp;
    private int bossDeathTimer;
    private boolean bossDying;
    private boolean continueYes;
    private boolean invincible;
    private boolean bossAttacking;
    private boolean bossWarning;
    private boolean stageClearPending;
    private boolean transitionActive;
    private int transitionStep;
    private int warningDuration;
    private int warningTimer;
    private int savedSpeedX;
    private int savedSpeedY;
    private int beamDrift;
    private int scatterX;
    private int scatterY;
    private int invincibleTimer;
    private int pauseCursor;
    private int bossAttackTimer;
    private int bossAttack;
    private int beamShot;
    private int digit;
    private int digitRemainder;
    private int nameCursor;
    private int eliteKills;
    private boolean eliteActive;
    private int textX;
    private int itemDropChance;
    private boolean spawnsStopped;
    private boolean soundDirty;
    private byte[] resourceBuffer;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * A frame lasts 80 ms. Frame counts below convert at 12.5 per second, so 20 frames is 1.6 s.
     */
    private final int frameDelay = 80;
    /**
     * Values of screenState. 71, the story scroll, has no name and is used as a number.
     */
    private final int stateLogo = 0;
    private final int stateLoading = 1;
    private final int stateSelect = 2;
    private final int stateGame = 3;
    private final int stateGameOver = 4;
    private final int stateStageClear = 5;
    private final int stateMenu = 6;
    private final int stateTitle = 70;
    private final int statePause = 8;
    private final int stateCredits = 9;
    private final int stateNameEntry = 10;
    private final int stateChapter = 11;
    private final int stateEnding = 12;
    private final int pageMain = 0;
    private final int pageOption = 2;
    private final int pageHelp = 3;
    private final int pageHiScore = 1;
    private final int pageStory = 4;
    private final int pageAbout = 5;
    private final int menuStart = 0;
    private final int menuHiScore = 1;
    private final int menuOption = 2;
    private final int menuHelp = 3;
    private final int menuAbout = 4;
    private final int menuQuit = 5;
    /**
     * Indices into sprites. Item images are 0–6, and each matches its pickup code, because
     * dropItem uses the item type directly as the sprite index.
     */
    private final int imgItemScore = 0;
    private final int imgItemShield = 1;
    private final int imgItemPower = 2;
    private final int imgItemEnergy = 3;
    private final int imgItemHealth = 4;
    private final int imgItemBomb = 5;
    private final int imgItemLife = 6;
    private final int imgAim = 7;
    private final int imgExplosion = 8;
    private final int imgEnemyShotA = 13;
    private final int imgEnemyShotB = 14;
    private final int imgEnemyShotC = 15;
    private final int imgPlayerShotA = 16;
    private final int imgPlayerShotB = 17;
    private final int imgPlayerShotC = 18;
    /**
     * Digits 0–9 are sprites 19–28. drawScore and the HUD add the digit value to 19.
     */
    private final int imgDigits = 19;
    private final int imgShield = 29;
    private final int imgBomb = 32;
    private final int imgBurst = 35;
    private final int bombShadow = 0;
    private final int bombFlame = 4;
    private final int chargeShotShadow = 7;
    private final int chargeShotFlame = 8;
    private final int eliteMonsterA = 0;
    private final int eliteMonsterB = 2;
    private final int monsterWeak = 4;
    private final int monsterStrong = 5;
    private final int monsterNormal = 6;
    private final int monsterHeavy = 7;
    private final int monsterMedium = 9;
    private final int bossZombie = 0;
    private final int attackZombie = 2;
    private final int bossPhantom = 6;
    private final int bossFrost = 3;
    private final int attackPhantom = 8;
    private final int attackFrost = 5;
    private int patternNone;
    private final int patternDiveLeft = 1;
    private final int patternDiveRight = 2;
    private final int patternBounceFromLeft = 3;
    private final int patternBounceFromRight = 4;
    private final int patternZigzag = 5;
    private final int patternCrossFromRight = 6;
    private final int patternCrossFromLeft = 7;
    private final int patternFall = 8;
    private final int patternSweepFromLeft = 9;
    private final int patternSweepFromRight = 10;
    private final int patternSwoopFromRight = 11;
    private final int patternSwoopFromLeft = 12;
    private final int patternSplitOuter = 13;
    private final int patternSplitInner = 14;
    private final int patternCurveInward = 15;
    private final int patternArc = 16;
    private final int patternCurveOutward = 17;
    private final int patternLeap = 18;
    private final int patternHold = 19;
    private final int patternWander = 20;
    private final int patternRandomWalk = 21;
    private final int maxMonsters = 15;
    private final int maxPlayerShots = 80;
    private final int maxEnemyShots = 30;
    private final int maxEffects = 20;
    private final int maxItems = 10;
    private final int pickupScore = 0;
    private final int pickupShield = 1;
    private final int pickupPower = 2;
    private final int pickupEnergy = 3;
    private final int pickupHealth = 4;
    private final int pickupBomb = 5;
    private final int pickupLife = 6;
    /**
     * Column indices of a monsters row. The code indexes with these numbers as literals.
     */
    private final int colX = 0;
    private final int colY = 1;
    private final int colImage = 2;
    private final int colHp = 3;
    private final int colState = 4;
    private final int colFrame = 5;
    private final int colFrameCount = 6;
    private final int colPattern = 7;
    private final int colWidth = 8;
    private final int colHeight = 9;
    private final int colSpeedX = 10;
    private final int colSpeedY = 11;
    private final int colFrameTimer = 12;
    private final int colSpeed = 13;
    private final int colFacing = 14;
    private final int colKind = 15;
    private final int colFireTimer = 16;
    private final int colPatternTimer = 17;
    private final int colElement = 18;
    private final int colScore = 19;
    private final int colShotDamage = 20;
    private final int colTouchDamage = 21;
    /**
     * Column indices of an items row.
     */
    private final int itemColX = 0;
    private final int itemColY = 1;
    private final int itemColType = 2;
    private final int itemColState = 3;
    private final int itemColSpeedX = 4;
    private final int itemColSpeedY = 5;
    private final int itemColWidth = 6;
    private final int itemColHeight = 7;
    private final int itemColAge = 8;
    private final int itemColumns = 9;

    /**
     * Only stores screen size and default state. Resources and pools are created in init(), which
     * run() calls from the loading state.
     */
    public DragonCanvas(GameMIDlet midlet) {
        this.quitRequested = false;
        this.charging = false;
        this.sprites = null;
        this.playerSprites = null;
        this.monsterSprites = null;
        this.bossSprites = null;
        this.frontImage = null;
        this.mainImage = null;
        this.mapView = null;
        this.spawnCount = 0;
        this.animationFrame = 0;
        this.random = new Random();
        this.keyCooldown = 0;
        this.keyJustPressed = false;
        this.soundOn = true;
        this.autoFire = true;
        this.shootingRowSelected = false;
        this.stageNumber = 0;
        this.dirty = false;
        this.recordNames = new String[] { "", "", "", "", "" };
        this.recordScores = new int[] { 0, 0, 0, 0, 0 };
        this.nameLetter = "W";
        this.menuItems = new String[] { "Start", "Hi-Score", "Option", "Help", "About", "Quit" };
        // 'W' three times, matching nameLetter. The name editor keeps each byte at 'A' (65) to 'Z'
        // (90) or a space (32).
        this.nameBytes = new byte[] { 87, 87, 87 };
        // Sound and auto-fire flags, 1 meaning on. loadRecords replaces this array with record 6.
        this.optionBytes = new byte[] { 1, 1 };
        this.hitBoxes = new int[][] { { 1, 4, 6, 10 }, { 7, 1, 5, 13 }, { 12, 4, 6, 10 }, { 0, 10, 5, 7 }, { 5, 3, 7, 10 }, { 12, 0, 6, 7 }, { 1, 0, 6, 7 }, { 7, 3, 7, 10 }, { 10, 14, 5, 7 }, { 0, 4, 7, 11 }, { 7, 1, 7, 14 }, { 14, 4, 7, 11 }, { 0, 0, 10, 9 }, { 10, 2, 7, 14 }, { 18, 4, 5, 9 }, { 0, 4, 5, 9 }, { 6, 2, 7, 14 }, { 13, 0, 10, 9 } };
        this.spreadTable = new int[][] { { 0, 40 }, { 10, 38 }, { 20, 34 }, { 28, 28 }, { 34, 20 }, { 38, 10 }, { 40, 0 }, { 38, -10 }, { 34, -20 }, { 28, -28 }, { 20, -34 }, { 10, -38 }, { 0, -40 }, { -10, -38 }, { -20, -34 }, { -28, -28 }, { -34, -20 }, { -38, -10 }, { -40, 0 }, { -38, 10 }, { -34, 20 }, { -28, 28 }, { -20, 34 }, { -10, 38 } };
        this.spawnTable = null;
        this.shielded = false;
        this.shieldTimer = 0;
        this.shieldDuration = 0;
        this.shieldFrame = 0;
        this.dying = false;
        this.bombActive = false;
        this.chargeReleased = false;
        this.chargeLevel = 0;
        this.chargeShotType = 0;
        // Indexed by chargeLevel / 3 while charging and by 27 - bombState[2] during the bomb
        // flash; both stay within 0–7.
        this.colorTable = new int[] { 0, 15461355, 13421772, 11316396, 9013641, 6513507, 3552822, 16777215 };
        this.screenMaskValue = 4369;
        this.totalScore = 0;
        this.missionScore = 0;
        this.finalScore = 0;
        this.textOffset = 60;
        this.scrollSpeed = 2;
        this.characterType = 1;
        this.hitBoxBase = 0;
        this.hitBoxDirection = 0;
        this.blinkFrame = 0;
        this.moveX = 0;
        this.moveY = 0;
        this.energyTimer = 0;
        this.homingTimer = 0;
        this.direction = -1;
        this.lastPattern = -1;
        this.spawnedCount = 0;
        this.destroyedCount = 0;
        this.bossShotCount = 0;
        this.bossDeathTimer = 0;
        this.bossDying = false;
        this.continueYes = true;
        this.invincible = false;
        this.bossAttacking = false;
        this.bossWarning = false;
        this.stageClearPending = false;
        this.transitionActive = false;
        this.transitionStep = 0;
        this.warningDuration = 50;
        this.savedSpeedX = 0;
        this.savedSpeedY = 0;
        this.beamDrift = 0;
        this.scatterX = 0;
        this.scatterY = 0;
        // -1 means not invincible. drawPlayer shows the player when this is negative or odd.
        this.invincibleTimer = -1;
        this.pauseCursor = 1;
        this.eliteActive = false;
        this.textX = 0;
        // An ordinary monster drops an item with a chance of 1 in itemDropChance: 30 with
        // auto-fire, 20 without.
        this.itemDropChance = 30;
        this.spawnsStopped = false;
        this.patternNone = 0;
        this.midlet = midlet;
        // Read once here. FullCanvas covers the whole display, so these are the full screen
        // dimensions.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.mapView = new MapView();
        // paint sets this font from the first splash frame, before init() runs.
        hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Allocates the object pools and loads sounds and the background. run() calls it once, from
     * the loading state.
     */
    private final void init() {
        playerHitInset = new int[3];
        playerStats = new int[5];
        loadRecords();
        lineHeight = hudFont.getHeight();
        charWidth = 13;
        enemyShots = new int[maxEnemyShots][7];
        items = new int[maxItems][itemColumns];
        playerHitInset = new int[3];
        playerShots = new int[maxPlayerShots][8];
        bombState = new int[3];
        spawnSeedsX = new int[3];
        spawnSeedsY = new int[3];
        monsters = new int[maxMonsters][22];
        effects = new int[maxEffects][6];
        // A -1 in the state column marks a free slot. Every spawning routine scans for it, so the
        // pools are cleared before the first frame.
        for (int i = 0; i < maxEffects; i++) {
            effects[i][2] = -1;
        }
        for (int i = 0; i < maxMonsters; i++) {
            monsters[i][4] = -1;
        }
        for (int i = 0; i < maxItems; i++) {
            items[i][itemColState] = -1;
        }
        for (int i = 0; i < maxPlayerShots; i++) {
            playerShots[i][2] = -1;
        }
        for (int i = 0; i < maxEnemyShots; i++) {
            enemyShots[i][2] = -1;
        }
        // Masked to non-negative so the % used for spawn positions never gives a negative x. Drawn
        // once per session.
        seedA = random.nextInt() & 0x7fffffff;
        seedB = random.nextInt() & 0x7fffffff;
        seedC = random.nextInt() & 0x7fffffff;
        for (int i = 0; i < 3; i++) {
            spawnSeedsX[i] = random.nextInt() & 0x7fffffff;
            spawnSeedsY[i] = random.nextInt() & 0x7fffffff;
        }
        mainImage = loadImage("/main.png");
        // Each Sound is built from exactly this many bytes. loadSound returns null on any failure,
        // and every play site checks for null.
        menuSound = loadSound("/menu.wav", 4078);
        hitSound = loadSound("/hit.wav", 3354);
        shootSound = loadSound("/shoot.wav", 2488);
    }

    /**
     * Sets up a numbered stage. stageNumber must be 1–6, since it indexes stageSettings from 0.
     */
    private void startStage() {
        errorCode = 100;
        // Per stage: monster fire rate, map tile count, boss rage health (-1 where there is no
        // boss), the tile that hurts the player, and spawn count. For example, stage 2 fires at
        // rate 90, has 25 map tiles, and speeds up boss fire at 500 health.
        int[][] stageSettings = { { 100, 17, -1, 5, 66 }, { 90, 25, 500, 5, 66 }, { 80, 20, -1, 6, 74 }, { 70, 17, 700, 6, 74 },
                { 60, 25, -1, 5, 78 }, { 60, 20, 900, 6, 66 } };
        for (int i = 0; i < maxEffects; i++) {
            effects[i][2] = -1;
        }
        for (int i = 0; i < maxMonsters; i++) {
            monsters[i][4] = -1;
        }
        for (int i = 0; i < maxItems; i++) {
            items[i][itemColState] = -1;
        }
        for (int i = 0; i < maxPlayerShots; i++) {
            playerShots[i][2] = -1;
        }
        for (int i = 0; i < maxEnemyShots; i++) {
            enemyShots[i][2] = -1;
        }
        monsterFireRate = stageSettings[stageNumber - 1][0];
        tileCount = stageSettings[stageNumber - 1][1];
        bossRageHp = stageSettings[stageNumber - 1][2];
        hitTile = stageSettings[stageNumber - 1][3];
        // loadSpawnTable replaces spawnCount with the count read from the file.
        spawnCount = stageSettings[stageNumber - 1][4];
        bossAttackEvery = 5;
        charging = false;
        chargeReleased = false;
        chargeLevel = 0;
        warningDuration = 50;
        pauseStart = 0L;
        eliteKills = 0;
        spawnsStopped = false;
        // Released while the stage runs; drawBackground reloads it on the next screen that needs
        // it.
        mainImage = null;
        loadMap(tileCount, stageNumber);
        loadSpawnTable();
    }

    public final void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void stop() {
        gameThread = null;
        System.gc();
    }

    /**
     * Reloads the shared background when a transition has released it.
     */
    private void drawBackground(Graphics graphics) {
        if (mainImage == null) {
            mainImage = loadImage("/main.png");
        }
        graphics.drawImage(mainImage, 0, 0, 20);
    }

    // Draws lines word-wrapped to a fixed character width, hyphenating split words.
    private void drawWrappedText(Graphics graphics, String[] lines, int x, int y, int width, int offset, int from, int to) {
        int start = 0;
        int row = 0;
        for (int line = from; line <= to; line++) {
            // Each line is cut into chunks of width characters. If the character at width - 2 is a
            // space and the next one is not, the chunk ends one character early, so a single
            // letter is not left hanging. If the last character is at or above 'A', width - 1
            // characters are drawn followed by a hyphen. With width 5, "ab cdef" becomes "ab c-"
            // and "def".
            while (start + width < lines[line].length()) {
                // Rows outside the vertical window are not drawn but are still counted, so a
                // scroll offset keeps later rows in place.
                if (y + (lineHeight + 2) * row + offset > 3 && y + (lineHeight + 2) * row + offset < screenHeight - (lineHeight + 2 + 3)) {
                    if (lines[line].charAt(width + start - 2) == ' ') {
                        if (lines[line].charAt(width + start - 1) > ' ') {
                            graphics.drawString(lines[line].substring(start, width + start - 1), x, y + (lineHeight + 2) * row + offset, 20);
                        } else {
                            graphics.drawString(lines[line].substring(start, width + start), x, y + (lineHeight + 2) * row + offset, 20);
                        }
                    } else if (lines[line].charAt(width + start - 1) >= 'A') {
                        graphics.drawString(lines[line].substring(start, width + start - 1) + "-", x, y + (lineHeight + 2) * row + offset, 20);
                    } else {
                        graphics.drawString(lines[line].substring(start, width + start), x, y + (lineHeight + 2) * row + offset, 20);
                    }
                }
                // The advance must match the cut chosen above, or text would be dropped or
                // repeated.
                if (lines[line].charAt(width + start - 2) == ' ') {
                    if (lines[line].charAt(width + start - 1) > ' ') {
                        start += width - 1;
                    } else {
                        start += width;
                    }
                } else if (lines[line].charAt(width + start - 1) >= 'A') {
                    start += width - 1;
                } else {
                    start += width;
                }
                row++;
            }
            graphics.drawString(lines[line].substring(start, lines[line].length()), x, y + (lineHeight + 2) * row + offset, 20);
            // A blank row separates paragraphs.
            row += 2;
            start = 0;
        }
    }

    /**
     * Draws the current screenState. An exception is caught and stored in errorText, so a failed
     * paint does not end the thread.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(hudFont);
        // DirectGraphics provides the ARGB translucent fills used by the splash fade and the
        // shield.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        try {
            switch (screenState) {
                case stateLogo:
                    drawSplash(graphics);
                    break;
                case stateLoading:
                    graphics.drawImage(frontImage, 0, 0, 20);
                    break;
                case stateSelect:
                    graphics.fillRect(0, 0, 176, 184);
                    drawCharacterSelect(graphics);
                    break;
                case stateGame:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    mapView.paint(graphics);
                    if (bombActive) {
                        drawBomb(graphics);
                    }
                    drawMonsters(graphics);
                    drawItems(graphics);
                    drawEffects(graphics);
                    if (charging || chargeReleased) {
                        drawCharge(graphics);
                    }
                    errorCode = 21001;
                    drawShots(graphics, 0);
                    drawPlayer(graphics);
                    drawScore(graphics, totalScore, 2, 2);
                    errorCode = 10002;
                    graphics.drawImage(sprites[imgItemLife], 2, 13, 20);
                    // Lives and bombs each use one digit sprite, 19 + count.
                    graphics.drawImage(sprites[imgDigits + lives], 13, 12, 20);
                    graphics.drawImage(sprites[imgItemBomb], 25, 10, 20);
                    graphics.drawImage(sprites[imgDigits + bombCount], 35, 12, 20);
                    errorCode = 10003;
                    // The warning starts after eight elite kills. On even stages it introduces the
                    // boss and then spawns it. On odd stages the stage ends when the timer runs
                    // out. warningTimer counts down once per paint.
                    if (bossWarning) {
                        warningTimer--;
                        if (stageNumber % 2 == 0 && stageNumber != 0) {
                            graphics.setColor(0);
                            graphics.fillRect(28, screenHeight / 5 - 10, 120, 150);
                            graphics.setColor(65280);
                            graphics.drawString("Dangerous ahead", screenWidth >> 1, screenHeight / 5, Graphics.HCENTER | Graphics.TOP);
                            graphics.setColor(16777215);
                            // stageNumber / 2 - 1 picks the text: stage 2 gives 0, stage 4 gives 1
                            // and stage 6 gives 2.
                            drawWrappedText(graphics,
                                    new String[] { "Zombie Dragon:Be revived by Human Sorcerers'summoning magic without its own self, and completely obey their orders.",
                                            "Frost Dragon:Live in the North of Kleinn Continent and love cold weather. Control ice and snow freely and skilled in hiding and surprise attack.",
                                            "Phantom Dragon:Live just in legends as a kind of high-level dragon and never forgive anyone who sees it." },
                                    30, screenHeight / 5 + lineHeight, 20, 0, stageNumber / 2 - 1, stageNumber / 2 - 1);
                            if (warningTimer < 0) {
                                // Ordinary monster frames are released and every slot is cleared,
                                // so only the boss is in play.
                                bossSprites = null;
                                monsterSprites = null;
                                for (int i = 0; i < maxMonsters; i++) {
                                    monsters[i][4] = -1;
                                }
                                bossSprites = new Image[9];
                                if (stageNumber == 2) {
                                    // Boss frames load from /00.png to /08.png. Each boss uses
                                    // three consecutive frames, and its base index (0, 3 or 6) is
                                    // also its type in setMonsterStats.
                                    loadImages(bossSprites, "", 0, 0, 2, false);
                                    spawnMonsters(bossZombie, 1, -2);
                                }
                                if (stageNumber == 4) {
                                    loadImages(bossSprites, "", 3, 3, 5, false);
                                    spawnMonsters(bossFrost, 1, -2);
                                }
                                // Stage 0 uses the final boss.
                                if (stageNumber == 6 || stageNumber == 0) {
                                    loadImages(bossSprites, "", 6, 6, 8, false);
                                    spawnMonsters(bossPhantom, 1, -3);
                                }
                                warningTimer = warningDuration;
                                bossWarning = false;
                                spawnsStopped = true;
                                // Scrolling speeds up and regular spawns stop while the boss fight
                                // runs; finishStage restores both.
                                scrollSpeed = 4;
                            }
                        } else {
                            // Stage 0 reaches this branch when the boss ends its attack. It shows
                            // the taunt and does not finish a stage.
                            if (stageNumber == 0) {
                                graphics.setColor(0);
                                graphics.fillRect(28, screenHeight / 5 - 10, 120, 120);
                                graphics.setColor(16777215);
                                drawWrappedText(graphics,
                                        new String[] { "Phantom Dragon: Not bad!It's interesting to have strong opponents!However, I'm afraid that you will never defeat me." },
                                        32, screenHeight / 5 - 5 + lineHeight, 20, 0, 0, 0);
                            }
                            if (warningTimer < 0) {
                                warningTimer = warningDuration;
                                bossWarning = false;
                                if (stageNumber != 0) {
                                    finishStage();
                                }
                            }
                        }
                    }
                    errorCode = 10004;
                    graphics.setColor(16776960);
                    graphics.drawRect(73, 6, 51, 5);
                    graphics.setColor(255);
                    // Energy bar: value / 2 pixels, so 100 energy fills 50 px inside the 51-wide
                    // frame.
                    if (playerStats[4] > 0 && playerStats[4] <= 100) {
                        graphics.fillRect(74, 7, playerStats[4] / 2, 4);
                    }
                    graphics.setColor(16776960);
                    graphics.drawRect(71, 2, 51, 5);
                    graphics.setColor(16711680);
                    // Health bar, with the same scale as the energy bar.
                    if (playerStats[3] > 0) {
                        graphics.fillRect(72, 3, playerStats[3] / 2, 4);
                    }
                    break;
                case stateGameOver:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 184);
                    drawBackground(graphics);
                    graphics.setColor(9526585);
                    graphics.drawString("Game Over", screenWidth >> 1, (screenHeight - lineHeight >> 3) * 2, Graphics.HCENTER | Graphics.TOP);
                    // The score's last digit counts the continues used. Each continue adds 1,
                    // while every other award is a multiple of 10, so at most three continues are
                    // offered.
                    if (totalScore % 10 < 3) {
                        graphics.drawString("Countine\uff1f", screenWidth >> 1, (screenHeight - lineHeight >> 3) * 4, Graphics.HCENTER | Graphics.TOP);
                        if (continueYes) {
                            graphics.setColor(10502208);
                            // textOffset advances every frame in this state. % 6 <= 2 blinks the
                            // choice three frames on and three off.
                            if (textOffset % 6 <= 2) {
                                graphics.drawString("Yes", 60, (screenHeight - lineHeight >> 3) * 6, 20);
                            }
                            graphics.drawLine(58, (screenHeight - lineHeight >> 3) * 6 + 14, 72, (screenHeight - lineHeight >> 3) * 6 + 14);
                            graphics.drawString("No", screenWidth - 60 - charWidth, (screenHeight - lineHeight >> 3) * 6, 20);
                            break;
                        }
                        graphics.setColor(9526585);
                        graphics.drawString("Yes", 60, (screenHeight - lineHeight >> 3) * 6, 20);
                        graphics.setColor(10502208);
                        if (textOffset % 6 <= 2) {
                            graphics.drawString("No", screenWidth - 60 - charWidth, (screenHeight - lineHeight >> 3) * 6, 20);
                        }
                        graphics.drawLine(screenWidth - 60 - charWidth - 2, (screenHeight - lineHeight >> 3) * 6 + 14, screenWidth - 60 - charWidth + 12,
                                (screenHeight - lineHeight >> 3) * 6 + 14);
                        break;
                    }
                    graphics.setColor(9526585);
                    graphics.drawString("left menukey to back", (screenWidth - hudFont.stringWidth("left menukey to back")) / 2,
                            (screenHeight - hudFont.getHeight() >> 3) * 6, 20);
                    break;
                case stateStageClear:
                    // The flag is cleared here, so the stage bonus is added only on the first
                    // paint of this state. The sprite arrays are released now that play has
                    // stopped.
                    if (stageClearPending) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 184);
                        drawBackground(graphics);
                        stageClearPending = false;
                        sprites = null;
                        monsterSprites = null;
                        bossSprites = null;
                        graphics.setColor(9526585);
                        graphics.drawString("Pass this stage!", screenWidth >> 1, screenHeight / 9 + 6, Graphics.HCENTER | Graphics.TOP);
                        graphics.translate(10, 0);
                        graphics.drawString("Mission Scores " + missionScore, 16, screenHeight / 9 * 3 - 6, 20);
                        graphics.drawString("Total Scores " + totalScore, 16, screenHeight / 9 * 4 - 6, 20);
                        graphics.drawString("Destroyed " + destroyedCount, 16, screenHeight / 9 * 5 - 6, 20);
                        // stageStartTime now holds the play time in ms (see finishStage). 125000
                        // shows as "2:5", with no zero padding.
                        graphics.drawString("Time  " + stageStartTime / 60000L + ":" + stageStartTime % 60000L / 1000L, 16,
                                screenHeight / 9 * 6 - 6, 20);
                        graphics.drawString("Bonus " + destroyedCount * 20, 16, screenHeight / 9 * 7 - 6, 20);
                        totalScore += destroyedCount * 20;
                        tick = 0;
                        spawnedCount = 0;
                    }
                    // 30 frames (about 2.4 s) after the summary, the next chapter starts, or after
                    // stage 6 the closing screen is shown.
                    if (tick > 30) {
                        if (stageNumber < 6) {
                            stageNumber++;
                            transitionActive = true;
                            transitionStep = 0;
                            tick = -1;
                            screenState = stateChapter;
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 184);
                        drawBackground(graphics);
                        graphics.setColor(9526585);
                        graphics.drawString("Congratulations", screenWidth - hudFont.stringWidth("Congratulations") >> 1, screenHeight / 9 + 2, 20);
                        String[] lines = { "Thank you for trying software of Example Games.Your support is our incentive to make progress. Please keep your attention on other games of us." };
                        graphics.drawString("http://www.games.example", screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
                        graphics.drawString("left menukey to menu", screenWidth >> 1, screenHeight - 16, Graphics.HCENTER | Graphics.BOTTOM);
                        drawWrappedText(graphics, lines, 26, screenHeight / 9 + 2 + lineHeight, 23, 0, 0, 0);
                    }
                    break;
                case stateMenu:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(9526585);
                    switch (menuPage) {
                        case pageMain:
                            if (frontImage == null) {
                                frontImage = loadImage("/fengmian.png");
                            }
                            graphics.drawImage(frontImage, 0, 0, 20);
                            graphics.setColor(5248788);
                            // The menu shows one item at a time between an up and a down arrow.
                            graphics.drawRect(screenWidth - 50 - 7, screenHeight - lineHeight * 2 - 7, 50, lineHeight + 4);
                            drawArrow(graphics, screenWidth - 33, screenHeight - lineHeight + 8, 6, -1);
                            drawArrow(graphics, screenWidth - 33, screenHeight - lineHeight * 2 - 16, 6, 1);
                            graphics.setColor(15585153);
                            graphics.fillRect(screenWidth - 50 - 6, screenHeight - lineHeight * 2 - 6, 49, lineHeight + 3);
                            graphics.setColor(0);
                            graphics.drawString(menuItems[menuIndex], screenWidth - 30, screenHeight - lineHeight * 2 - 4, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case pageHiScore:
                            drawBackground(graphics);
                            for (int i = 0; i < 5; i++) {
                                graphics.drawString(recordNames[i] + "  " + recordScores[i], 40, 25 + (i + 1) * lineHeight + 5, Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        case pageOption:
                            drawBackground(graphics);
                            if (shootingRowSelected) {
                                graphics.drawString("Sound", 26, 30, 20);
                                graphics.drawString("On", 50, 60, 20);
                                graphics.drawString("Off", 100, 60, 20);
                                if (autoFire) {
                                    graphics.drawString("Off", 100, 120, 20);
                                    graphics.setColor(10502208);
                                    graphics.drawLine(48, 120 + lineHeight + 1, 62, 120 + lineHeight + 1);
                                    if (tick % 6 <= 2) {
                                        graphics.drawString("On", 50, 120, 20);
                                    }
                                } else {
                                    graphics.drawString("On", 50, 120, 20);
                                    graphics.setColor(10502208);
                                    graphics.drawLine(98, 120 + lineHeight + 1, 116, 120 + lineHeight + 1);
                                    if (tick % 6 <= 2) {
                                        graphics.drawString("Off", 100, 120, 20);
                                    }
                                }
                                graphics.drawString("Shooting", 26, 90, 20);
                                break;
                            }
                            graphics.drawString("Shooting", 26, 90, 20);
                            graphics.drawString("On", 50, 120, 20);
                            graphics.drawString("Off", 100, 120, 20);
                            if (soundOn) {
                                graphics.drawString("Off", 100, 60, 20);
                                graphics.drawLine(48, 60 + lineHeight + 1, 62, 60 + lineHeight + 1);
                                graphics.setColor(10502208);
                                if (tick % 6 <= 2) {
                                    graphics.drawString("On", 50, 60, 20);
                                }
                            } else {
                                graphics.drawString("On", 50, 60, 20);
                                graphics.setColor(10502208);
                                if (tick % 6 <= 2) {
                                    graphics.drawString("Off", 100, 60, 20);
                                }
                                graphics.drawLine(98, 60 + lineHeight + 1, 116, 60 + lineHeight + 1);
                            }
                            graphics.drawString("Sound", 26, 30, 20);
                            break;
                        case pageHelp:
                            {
                                drawBackground(graphics);
                                graphics.drawString("Instructions", screenWidth - hudFont.stringWidth("Instructions") >> 1, 20, 20);
                                String[] lines = { "The hero Shadowblade is a Demon Dragon with dual element of Black and White. His enemies are also of these two elements, which can be identified by observing their colors. When Shadowblade's color is different from his enemy, his attack will cause 20% bonus of harm. Therefore, the changeable form becomes critical to the game.",
                                        "Navi Key Up/Num Key 2- Up", "Navi Key Down/Num Key 5- Down",
                                        "Navi Key Left/Num Key 4- Left", "Navi Key Right/Num Key 6- Right",
                                        "1- Change Shadowblade's color", "3- Gorgeous Moves", "7- Accumulating Moves",
                                        "9- Fire manually", "*- Sound", "#- Fire automatically" };
                                // Help text scrolls between 0 and -490. The arrows show which
                                // direction still has text.
                                if (textOffset > -490) {
                                    for (int i = 0; i < 5; i++) {
                                        graphics.drawLine(screenWidth / 2 - i, screenHeight - 5 - i, screenWidth / 2 + i, screenHeight - 5 - i);
                                    }
                                }
                                if (textOffset < 0) {
                                    for (int i = 0; i < 5; i++) {
                                        graphics.drawLine(screenWidth / 2 - i, 5 + i, screenWidth / 2 + i, 5 + i);
                                    }
                                }
                                graphics.setClip(24, 20 + lineHeight, screenWidth - 48, screenHeight - 30 - lineHeight);
                                drawWrappedText(graphics, lines, 24, 20 + lineHeight, 24, textOffset, 0, lines.length - 1);
                                break;
                            }
                        case pageAbout:
                            drawAbout(graphics, "The Empire Of Dragons", "1.1");
                            break;
                        default:
                            break;
                    }
                    break;
                case statePause:
                    drawBackground(graphics);
                    graphics.setColor(9526585);
                    graphics.drawString("Game Pause", screenWidth - charWidth * 4 >> 1, 25, 20);
                    graphics.drawString("Resume", screenWidth >> 1, (screenHeight - lineHeight) / 10 * 4, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("Menu", screenWidth >> 1, (screenHeight - lineHeight) / 10 * 6, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("Quit", screenWidth >> 1, (screenHeight - lineHeight) / 10 * 8, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(10502208);
                    if (pauseCursor == 1) {
                        graphics.drawString("Resume", (screenWidth >> 1) + 1, (screenHeight - lineHeight) / 10 * 4, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    if (pauseCursor == 2) {
                        graphics.drawString("Menu", (screenWidth >> 1) + 1, (screenHeight - lineHeight) / 10 * 6, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    if (pauseCursor == 3) {
                        graphics.drawString("Quit", (screenWidth >> 1) + 1, (screenHeight - lineHeight) / 10 * 8, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                case stateNameEntry:
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        drawBackground(graphics);
                        textX = hudFont.stringWidth("Input your name ");
                        graphics.setColor(9526585);
                        String name = new String(nameBytes);
                        graphics.drawString("Congratulations!", screenWidth >> 1, (screenHeight - lineHeight >> 3) + 10, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Break the record", screenWidth >> 1, (screenHeight - lineHeight >> 3) * 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Your score is " + finalScore, 26, (screenHeight - lineHeight >> 3) * 3, 20);
                        graphics.drawString("Input your name ", 26, (screenHeight - lineHeight >> 3) * 4, 20);
                        graphics.drawString("Change letter by Navi Keys", 26, (screenHeight - lineHeight >> 3) * 5, 20);
                        for (int i = 0; i < 3; i++) {
                            // The three name letters are drawn 12 px apart after the prompt.
                            nameLetter = name.substring(i, i + 1);
                            graphics.drawString(nameLetter, 31 + 12 * i + textX, (screenHeight - lineHeight >> 3) * 4, 20);
                        }
                        graphics.drawString("left menukey to save", screenWidth - hudFont.stringWidth("left menukey to save") >> 1,
                                (screenHeight - lineHeight >> 3) * 6, 20);
                        graphics.setColor(10502208);
                        // Blinking underline under the letter being edited.
                        if (textOffset % 6 <= 2) {
                            graphics.drawLine(31 + textX + 12 * nameCursor - 1, (screenHeight - lineHeight >> 3) * 4 + 14, 26 + textX + 12 * nameCursor + 12,
                                    (screenHeight - lineHeight >> 3) * 4 + 14);
                        }
                        break;
                    }
                case stateChapter:
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawBackground(graphics);
                        textX = hudFont.getHeight();
                        graphics.setColor(9526585);
                        String[] lines = { "The Revenge of the Demon Dragons, Here is Paradise, or Inferno\u2026",
                                "The Canyon of Split Sun, The Zombie Dragons are summoned to attack.",
                                "The Graveyard of Gloom , Beside the tombs of the dead in War of Spear, another round of slaughter is on stage.",
                                "The Valley of Verdant Green , Spreading their wings, the Frost Dragons are waiting\u2026",
                                "The Hollow of Ice , Humans have summoned all the Giant Dragons to fight a decisive battle against the Demon Dragons! ",
                                "Palace of Kleinn , The Phantom Dragon, the final force of Humans, vows to die for the dignity of Humans!" };
                        graphics.drawString("Chapter " + stageNumber, screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(16, 28 + lineHeight, screenWidth - 32, screenHeight - (28 + lineHeight) - 15);
                        drawWrappedText(graphics, lines, 24, 25 + (lineHeight + 8), 24, 0, stageNumber - 1, stageNumber - 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        blinkTimer = 0;
                        // The chapter text stays up while the curtain opens. Once drawTransition
                        // clears transitionActive, the sprites are loaded and the stage starts in
                        // the same paint.
                        if (transitionActive) {
                            transitionStep += 2;
                            drawTransition(graphics, 0, transitionStep);
                            if (!transitionActive) {
                                if (sprites == null) {
                                    sprites = new Image[38];
                                    // Byte length of each image packed in me.re, in file order.
                                    // Entries 12–49 are the 38 game sprites, and entries 0–11 are
                                    // the player frames.
                                    int[] packSizes = { 256, 265, 263, 263, 260, 258, 272, 267, 300, 299, 311, 307, 202, 208,
                                            213, 227, 232, 211, 203, 210, 262, 264, 264, 250, 219, 192, 187, 188, 196,
                                            191, 196, 192, 186, 189, 188, 188, 187, 191, 185, 191, 191, 475, 391, 479,
                                            227, 246, 255, 255, 257, 254 };
                                    loadPack(sprites, 0, "me.re", 12163, packSizes, 12, 49);
                                }
                                if (monsterSprites == null) {
                                    int[] packSizes = { 385, 387, 404, 403, 277, 250, 275, 322, 319, 260 };
                                    monsterSprites = new Image[10];
                                    loadPack(monsterSprites, 0, "monster.re", 3282, packSizes, 0, 9);
                                }
                                // resetPlayer needs playerSprites from prepareMenu, and startStage
                                // needs stageNumber 1–6.
                                resetPlayer();
                                startStage();
                                // Play time is measured from here; tick stays frozen for the first
                                // second.
                                stageStartTime = System.currentTimeMillis();
                                screenState = stateGame;
                            }
                        }
                        break;
                    }
                case 71:
                    {
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawBackground(graphics);
                        if (transitionActive) {
                            transitionStep += 2;
                            drawTransition(graphics, 0, transitionStep);
                        }
                        graphics.setColor(9526585);
                        graphics.setClip(0, 15, screenWidth, screenHeight - 30);
                        String[] lines = { "Kleinn Continent blessed by Mother of Earth, which was full of tall mountains and running rivers, belonged to the descendants of gods \u2013 the Giant Dragons. They are noble and kind; they are intellectual and powerful. In the first Millennium, there used to be happiness and harmony everywhere, and that period was called \u201cAge of Brightness and Cleanness\u201d However, Paradin the Lord created Humans, who then made Kleinn noisy. More and more races were created after that, and unlimited ambition and desire finally broke the peace. Humans surprisingly announced that Giant Dragons were under their rule! How can the noble Giant Dragons tolerate that? They used their extremely strong power to cause great losses of their enemies. ",
                                "In the second Millennium, the victory of Giant Dragons was recorded in history forever, but Human Sorcerers mastered powerful Mind Magic. Humans controlled some Dragons and their descendants who were lost for their selves and forced them to fight as tools. Fierce battles occurred inside the same race, and the blood of Giant Dragons was everywhere. Although the cost was quite high, the King of Dragon still believed the victory had already come. However, Paradin the Lord granted Humans the Ultimate Weapon \u2013 Spear of Slaying Dragon. In that sad Night of Darkmoon, the King of Dragon lost its life, and the rest of Dragons were hidden. That was the end of an era, and the book of the War of Spear was closed forever. From then on, Humans became the ruler of Kleinn. The unyielding Giant Dragons were called Demon Dragons by the enemies. They could only live in the corners and edges of Kleinn, and wait for the return of the King\u2026.",
                                "The fourth Millennium began in some morning with a low sound. During those thirteen days, there were astonishing things happening frequently everywhere in Kleinn. The twins of the King of Dragon are coming from the horizon; the blood of warriors boils like magma; the resurrection of the Age of Giant Dragons has already come\u2026" };
                        drawWrappedText(graphics, lines, 24, 20, 24, textOffset, 0, lines.length - 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (textOffset % 6 <= 2) {
                            graphics.setColor(9526585);
                        } else {
                            graphics.setColor(11108939);
                        }
                        graphics.drawString("left menukey to skip", screenWidth >> 1, screenHeight - lineHeight, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                case stateError:
                    graphics.setColor(16711680);
                    graphics.drawString(";Err=" + errorCode, 0, 20, 20);
                    graphics.drawString(errorText, 0, 40, 20);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            errorText = "pg" + screenState + "err" + errorCode + e.toString();
            e.printStackTrace();
        }
    }

    /**
     * Game loop. It updates the current state, handles a held key, repaints synchronously, and
     * sleeps out the rest of the 80 ms frame. On an exception it shows the error screen and waits
     * for key 0 before exiting.
     */
    public final void run() {
        try {
            while (!quitRequested) {
                long frameStart = System.currentTimeMillis();
                switch (screenState) {
                    case stateLoading:
                        // The loading image is painted before init(), so it stays visible while
                        // pools and sounds load.
                        tick = 0;
                        repaint();
                        serviceRepaints();
                        init();
                        // The title screen moves to the menu after 3 s, or earlier on the left soft
                        // key.
                        screenState = stateTitle;
                        introStart = System.currentTimeMillis();
                        break;
                    case stateSelect:
                        textOffset--;
                        if (textOffset < -80) {
                            textOffset = 80;
                        }
                        updateBlink();
                        break;
                    case stateGame:
                        errorCode = 20789;
                        // The map scroll and tick stop for the first second of a stage, during
                        // death or boss death, during the warning, during an elite fight and
                        // during a bomb. spawnWave tests tick.
                        if (!dying && !bossDying && System.currentTimeMillis() - stageStartTime >= 1000L && !bossWarning && !eliteActive && !bombActive) {
                            tick++;
                            mapView.scroll(scrollSpeed);
                        }
                        errorCode = 10005;
                        updateBlink();
                        errorCode = 10006;
                        if (stageNumber != 0) {
                            spawnWave();
                        }
                        errorCode = 10007;
                        checkCollisions();
                        errorCode = 10008;
                        if (shielded) {
                            shieldTimer++;
                            if (shieldTimer >= shieldDuration) {
                                shielded = false;
                                shieldTimer = 0;
                                shieldFrame = 0;
                                shieldDuration = 0;
                            }
                        }
                        errorCode = 10009;
                        if (dying) {
                            deathTimer++;
                            // After 20 frames (1.6 s) of death, the player respawns with a full
                            // stock of three bombs and one life fewer. Game over is handled in
                            // killPlayer.
                            if (deathTimer >= 20) {
                                dying = false;
                                resetPlayer();
                                bombCount = 3;
                                lives--;
                            }
                        } else {
                            collectItems();
                        }
                        errorCode = 10010;
                        if (invincible) {
                            invincibleTimer--;
                            if (invincibleTimer <= -1) {
                                invincible = false;
                            }
                        }
                        errorCode = 10011;
                        if (autoFire && fireCooldown == 0) {
                            // With fireRate 3, 6 - fireRate gives one shot every 3 frames.
                            fireCooldown = 6 - fireRate;
                            // bossDeathTimer drops below -40 during the closing sequence, and
                            // firing stops then.
                            if (!dying && !bossDying && bossDeathTimer > -40 && !chargeReleased) {
                                fire(shotType);
                            }
                        }
                        errorCode = 100012;
                        if (charging) {
                            // Holding 7 for 23 frames (about 1.8 s) releases the charge
                            // automatically. It costs 20 energy; with 20 or less the charge is
                            // discarded.
                            chargeLevel++;
                            if (chargeLevel >= 23) {
                                charging = false;
                                chargeReleased = playerStats[4] > 20;
                                if (chargeReleased) {
                                    playerStats[4] = playerStats[4] - 20;
                                    // Characters 1 and 2 fire the two-image ring (type 7);
                                    // character 3 fires type 8.
                                    if (characterType <= 2) {
                                        chargeShotType = chargeShotShadow;
                                    } else {
                                        chargeShotType = chargeShotFlame;
                                    }
                                } else {
                                    chargeLevel = 0;
                                }
                            }
                        } else {
                            // Energy regenerates 4 points every 20 frames, capped at 100, and only
                            // while not charging.
                            energyTimer++;
                            if (energyTimer == 20) {
                                energyTimer = 0;
                                playerStats[4] = playerStats[4] + 4;
                                if (playerStats[4] > 100) {
                                    playerStats[4] = 100;
                                }
                            }
                        }
                        errorCode = 10013;
                        break;
                    case stateGameOver:
                        textOffset++;
                        break;
                    case stateStageClear:
                        tick++;
                        break;
                    case stateMenu:
                        tick++;
                        break;
                    case stateNameEntry:
                        textOffset++;
                        break;
                    case stateChapter:
                        tick++;
                        break;
                    case stateTitle:
                        if (System.currentTimeMillis() - introStart >= 3000L) {
                            prepareMenu(0);
                            screenState = stateMenu;
                            menuIndex = menuStart;
                            dirty = false;
                        }
                        break;
                    case 71:
                        // The story scrolls one pixel per frame. Below -1200 (about 96 s) chapter
                        // 1 starts on its own.
                        if (textOffset < -1200) {
                            transitionActive = true;
                            transitionStep = 0;
                            stageNumber = 1;
                            bossSprites = null;
                            sprites = null;
                            screenState = stateChapter;
                        }
                        textOffset--;
                        break;
                    default:
                        break;
                }
                if (screenState == stateGame) {
                    errorCode = 10014;
                    if (aimDrifting) {
                        errorCode = 10015;
                        // The aim marker trails behind the player in the direction of movement.
                        switch (direction) {
                            // Direction codes, set by handleKey: -1 none, 1 up, 2 left, 5 right, 6
                            // down. With no direction, the marker returns to 3 px left of the
                            // player's centre and 5 px below the sprite.
                            case -1:
                                aimDriftX = 0;
                                aimDriftY = 0;
                                aimX = playerStats[0] + playerWidth / 2 - 3;
                                aimY = playerStats[1] + playerHeight + 5;
                                break;
                            case 1:
                                aimDriftY++;
                                // Vertical drift caps at 3 px and horizontal drift at 8 px.
                                // Drifting stops once the cap is reached on the moving axis and
                                // the other axis is zero.
                                if (aimDriftY >= 3) {
                                    aimDriftY = 3;
                                    if (aimDriftX == 0) {
                                        aimDrifting = false;
                                    }
                                }
                                // Moving vertically re-centres the marker horizontally, and moving
                                // horizontally re-centres it vertically.
                                if (aimX != playerStats[0] + playerWidth / 2 - 3) {
                                    aimDriftX = 0;
                                    aimX = playerStats[0] + playerWidth / 2 - 3;
                                }
                                break;
                            case 2:
                                aimDriftX += 2;
                                if (aimDriftX >= 8) {
                                    aimDriftX = 8;
                                    if (aimDriftY == 0) {
                                        aimDrifting = false;
                                    }
                                }
                                if (aimY != playerStats[1] + playerHeight + 5) {
                                    aimDriftY = 0;
                                    aimY = playerStats[1] + playerHeight + 5;
                                }
                                break;
                            case 5:
                                aimDriftX -= 2;
                                if (aimDriftX <= -8) {
                                    aimDriftX = -8;
                                    if (aimDriftY == 0) {
                                        aimDrifting = false;
                                    }
                                }
                                if (aimY != playerStats[1] + playerHeight + 5) {
                                    aimDriftY = 0;
                                    aimY = playerStats[1] + playerHeight + 5;
                                }
                                break;
                            case 6:
                                aimDriftY--;
                                if (aimDriftY <= -3) {
                                    aimDriftY = -3;
                                    if (aimDriftX == 0) {
                                        aimDrifting = false;
                                    }
                                }
                                if (aimX != playerStats[0] + playerWidth / 2 - 3) {
                                    aimDriftX = 0;
                                    aimX = playerStats[0] + playerWidth / 2 - 3;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        aimDriftX = 0;
                        aimDriftY = 0;
                    }
                    errorCode = 10016;
                    // Every 10 frames (0.8 s), a homing shot launches from the aim marker.
                    homingTimer++;
                    if (homingTimer == 10) {
                        homingTimer = 0;
                        if (!dying && !chargeReleased) {
                            fire(100);
                        }
                    }
                }
                errorCode = 10017;
                // handleKey runs every frame while a key is held, so each handler uses keyCooldown
                // to limit repeats.
                if (keyPending || keyJustPressed) {
                    handleKey();
                    keyJustPressed = false;
                }
                errorCode = 10018;
                if (keyCooldown > 0) {
                    keyCooldown--;
                }
                errorCode = 10019;
                if (fireCooldown > 0) {
                    fireCooldown--;
                }
                errorCode = 10020;
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                // Only the remainder of the frame is slept; a frame that overruns goes straight
                // on.
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            }
        } catch (Exception e) {
            errorText = "rg" + screenState + "err" + errorCode + e.toString();
            screenState = stateError;
            e.printStackTrace();
            repaint();
            serviceRepaints();
            // Holds the error text on screen until key 0 is pressed.
            while (lastKey != 48) {}
        }
        midlet.quit();
    }

    /**
     * Stores the key for the game thread, where handleKey acts on it. During play, key 7 starts
     * charging here.
     */
    protected final void keyPressed(int keyCode) {
        if (screenState == stateGame) {
            aimDrifting = true;
            if (keyCode == 55 && !charging) {
                charging = true;
            }
        }
        // Codes 48–57 are the keys '0'–'9', 35 is '#' and 42 is '*'. The negative codes are
        // FullCanvas keys: -1 to -4 are the up, down, left and right arrows, -5 is the centre key,
        // and -6 and -7 are the left and right soft keys.
        keyPending = true;
        keyJustPressed = true;
        this.lastKey = keyCode;
    }

    /**
     * Any release stops movement and the held key, and lets the aim marker drift back. Releasing 7
     * fires the charge only if it reached 23; otherwise the charge is discarded.
     */
    protected final void keyReleased(int keyCode) {
        keyPending = false;
        keyJustPressed = false;
        direction = -1;
        aimDrifting = true;
        moveY = 0;
        moveX = 0;
        if (screenState == stateGame && keyCode == 55 && charging) {
            if (charging && chargeLevel >= 23) {
                chargeReleased = true;
            } else {
                chargeLevel = 0;
            }
            charging = false;
            if (chargeReleased && playerStats[4] > 20) {
                playerStats[4] = playerStats[4] - 20;
                if (characterType <= 2) {
                    chargeShotType = chargeShotShadow;
                } else {
                    chargeShotType = chargeShotFlame;
                }
            }
        }
    }

    /**
     * Acts on lastKey for the current state. It runs once per frame while a key is held.
     */
    private final void handleKey() {
        errorCode = 2;
        if (screenState != stateGame && menuSound != null && menuSound.getState() == Sound.SOUND_STOPPED && soundOn) {
            menuSound.play(1);
        }
        switch (screenState) {
            case stateSelect:
                if (keyCooldown == 0) {
                    // A keyCooldown of 4 frames allows one step every 320 ms while a key is held.
                    keyCooldown = 4;
                    // Up or down (1 or up, 7 or down) toggles between the two selectable
                    // characters, 1 and 3. Character 2 is the recoloured form of character 1,
                    // reached in play with key 1.
                    if (lastKey != 49 && lastKey != -1) {
                        if (lastKey == 55 || lastKey == -2) {
                            if (characterType == 3) {
                                characterType = 1;
                            } else {
                                characterType = 3;
                            }
                            textOffset = 50;
                        }
                    } else {
                        if (characterType == 1) {
                            characterType = 3;
                        } else {
                            characterType = 1;
                        }
                        textOffset = 50;
                    }
                    // The left soft key confirms. With stageNumber 0, this starts the stage 0
                    // fight against the final boss on the stage 2 map. No damage is dealt to
                    // either side while stageNumber is 0, and the fight ends in the story scroll.
                    if (lastKey == -6) {
                        tick = 0;
                        keyPending = false;
                        keyCooldown = 18;
                        if (stageNumber == 0) {
                            resetPlayer();
                            mainImage = null;
                            frontImage = null;
                            loadMap(25, 2);
                            if (sprites == null) {
                                sprites = new Image[38];
                                int[] packSizes = { 256, 265, 263, 263, 260, 258, 272, 267, 300, 299, 311, 307, 202, 208, 213,
                                        227, 232, 211, 203, 210, 262, 264, 264, 250, 219, 192, 187, 188, 196, 191, 196,
                                        192, 186, 189, 188, 188, 187, 191, 185, 191, 191, 475, 391, 479, 227, 246, 255,
                                        255, 257, 254 };
                                loadPack(sprites, 0, "me.re", 12163, packSizes, 12, 49);
                            }
                            bossWarning = false;
                            warningDuration = 50;
                            bossAttackEvery = 3;
                            bossSprites = new Image[9];
                            loadImages(bossSprites, "", 6, 6, 8, false);
                            spawnMonsters(bossPhantom, 1, -3);
                            screenState = stateGame;
                        }
                        // Releases the frames of the character not chosen: 8–11 belong to
                        // character 3, and 0–7 to characters 1 and 2.
                        if (characterType == 1) {
                            for (int i = 8; i < 12; i++) {
                                playerSprites[i] = null;
                            }
                        } else {
                            for (int i = 0; i < 8; i++) {
                                playerSprites[i] = null;
                            }
                        }
                    }
                    if (lastKey == -7) {
                        screenState = stateMenu;
                        menuPage = pageMain;
                        menuIndex = menuStart;
                    }
                }
                break;
            case stateGame:
                // Movement is locked during a bomb and the closing sequence. Speeds are whole
                // pixels per frame, applied in drawPlayer.
                if (!bombActive && bossDeathTimer > -40) {
                    if (lastKey == -3 || lastKey == 52) {
                        direction = 2;
                        moveY = 0;
                        moveX = -moveSpeed;
                    }
                    if (lastKey == -4 || lastKey == 54) {
                        direction = 5;
                        moveY = 0;
                        moveX = moveSpeed;
                    }
                    if (lastKey == -1 || lastKey == 50) {
                        direction = 1;
                        moveY = -moveSpeed;
                        moveX = 0;
                    }
                    if (lastKey == -2 || lastKey == 53) {
                        direction = 6;
                        moveY = moveSpeed;
                        moveX = 0;
                    }
                }
                // Key 3 sets off a bomb. It removes every shot on screen, and monsters take the
                // damage when the animation ends.
                switch (lastKey) {
                    case 51:
                        if (bombCount > 0 && !bombActive) {
                            bombActive = true;
                            for (int i = 0; i < maxPlayerShots; i++) {
                                playerShots[i][2] = -1;
                            }
                            for (int i = 0; i < maxEnemyShots; i++) {
                                enemyShots[i][2] = -1;
                            }
                            // Characters 1 and 2 use five random sparks (style 0); character 3
                            // uses nine fixed ones (style 4). bombSparks must be sized before
                            // startBomb, which fills every row.
                            if (characterType <= 2) {
                                bombSparks = new int[5][3];
                                startBomb(bombShadow);
                                break;
                            }
                            bombSparks = new int[9][3];
                            startBomb(bombFlame);
                        }
                        break;
                    default:
                        break;
                }
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                    switch (lastKey) {
                        case -7:
                            // Pausing records the start time less the stage's earlier pauses.
                            // Resuming turns it into the total pause length, which finishStage
                            // subtracts from play time.
                            mainImage = loadImage("/main.png");
                            pauseStart = System.currentTimeMillis() - pauseStart;
                            screenState = statePause;
                            dirty = false;
                            break;
                        case -6:
                            backToMenu();
                            break;
                        // '#' toggles auto-fire and saves the setting. Without auto-fire, the
                        // ordinary monster drop chance rises from 1 in 30 to 1 in 20.
                        case 35:
                            autoFire = !autoFire;
                            optionBytes[1] ^= 1;
                            saveOptions();
                            if (autoFire) {
                                itemDropChance = 30;
                                break;
                            }
                            itemDropChance = 20;
                            break;
                        case 42:
                            soundOn = !soundOn;
                            optionBytes[0] ^= 1;
                            saveOptions();
                            break;
                        // Key 1 swaps between the two colour forms: element 13 with shot image 16,
                        // or element 14 with shot image 17. Monsters of the same element do no
                        // contact damage and take single damage.
                        case 49:
                            if (characterType <= 2) {
                                if (characterType == 1) {
                                    characterType = 2;
                                    playerElement = 14;
                                    shotType = imgPlayerShotB;
                                    playerWidth = playerSprites[(characterType - 1) * 4].getWidth();
                                    playerHeight = playerSprites[(characterType - 1) * 4].getHeight();
                                    break;
                                }
                                if (characterType == 2) {
                                    characterType = 1;
                                    playerElement = 13;
                                    shotType = imgPlayerShotA;
                                    playerWidth = playerSprites[(characterType - 1) * 4].getWidth();
                                    playerHeight = playerSprites[(characterType - 1) * 4].getHeight();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (fireCooldown == 0) {
                    fireCooldown = 6 - fireRate;
                    // Manual fire (9 or the centre key) works only with auto-fire off and while
                    // the player can act.
                    if (lastKey != 57 && lastKey != -5 || autoFire || dying || bossDying || bossDeathTimer <= -40 || chargeReleased && bombActive) {
                        break;
                    }
                    fire(shotType);
                }
                break;
            case stateGameOver:
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                    tick = 0;
                    if (lastKey == 52 || lastKey == -3 || lastKey == 53 || lastKey == -4) {
                        continueYes = !continueYes;
                    }
                    // The last digit of the score counts the continues already used.
                    if (totalScore % 10 < 3) {
                        // Continuing restarts the current stage. Pools, lives and bombs are reset,
                        // spawn counts refill from column 4, and the score gains 1 to record the
                        // continue.
                        if (lastKey == -6 && continueYes) {
                            keyCooldown = 4;
                            dying = false;
                            resetPlayer();
                            lives = 2;
                            bombCount = 3;
                            totalScore++;
                            resetGame();
                            bossSprites = null;
                            if (monsterSprites == null) {
                                int[] packSizes = { 385, 387, 404, 403, 277, 250, 275, 322, 319, 260 };
                                monsterSprites = new Image[10];
                                loadPack(monsterSprites, 0, "monster.re", 3282, packSizes, 0, 9);
                            }
                            for (int i = 0; i < spawnCount; i++) {
                                spawnTable[i][3] = spawnTable[i][4];
                            }
                            stageStartTime = System.currentTimeMillis();
                            screenState = stateGame;
                            scrollSpeed = 2;
                            spawnsStopped = false;
                        }
                        if (lastKey == -6 && !continueYes) {
                            endGame();
                        }
                        break;
                    }
                    endGame();
                }
                break;
            case stateStageClear:
                if (stageNumber == 6 && lastKey == -6) {
                    keyCooldown = 4;
                    endGame();
                }
                break;
            case stateMenu:
                // The help page scrolls in its own block below, without the cooldown.
                if (keyCooldown == 0 && menuPage != pageHelp) {
                    keyCooldown = 4;
                    switch (menuPage) {
                        case pageMain:
                            if (!transitionActive) {
                                // Up (1 or up) and down (7 or down) wrap through the six items
                                // 0–5.
                                if (lastKey != 49 && lastKey != -1) {
                                    if (lastKey == 55 || lastKey == -2) {
                                        if (menuIndex == menuQuit) {
                                            menuIndex = menuStart;
                                        } else {
                                            menuIndex++;
                                        }
                                    }
                                } else if (menuIndex == menuStart) {
                                    menuIndex = menuQuit;
                                } else {
                                    menuIndex--;
                                }
                                switch (menuIndex) {
                                    case menuStart:
                                        if (lastKey == -6) {
                                            characterType = 1;
                                            textOffset = 50;
                                            screenState = stateSelect;
                                            keyPending = false;
                                        }
                                        break;
                                    case menuHiScore:
                                        if (lastKey == -6) {
                                            screenState = stateMenu;
                                            menuPage = pageHiScore;
                                        }
                                        break;
                                    case menuOption:
                                        if (lastKey == -6) {
                                            screenState = stateMenu;
                                            menuPage = pageOption;
                                        }
                                        break;
                                    case menuHelp:
                                        if (lastKey == -6) {
                                            textOffset = 0;
                                            screenState = stateMenu;
                                            menuPage = pageHelp;
                                        }
                                        break;
                                    case menuAbout:
                                        if (lastKey == -6) {
                                            screenState = stateMenu;
                                            menuPage = pageAbout;
                                        }
                                        break;
                                    case menuQuit:
                                        if (lastKey == -6) {
                                            quitRequested = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case pageHiScore:
                            if (lastKey == -7) {
                                screenState = stateMenu;
                                menuPage = pageMain;
                                tick = 0;
                            }
                            break;
                        case pageOption:
                            // Up or down switches between the Sound and Shooting rows; 4, 5, left
                            // or right toggles the selected one. The right soft key saves and
                            // returns.
                            if (lastKey == 55 || lastKey == -2 || lastKey == 49 || lastKey == -1) {
                                shootingRowSelected = !shootingRowSelected;
                            }
                            if (lastKey == 52 || lastKey == -3 || lastKey == 53 || lastKey == -4) {
                                if (!shootingRowSelected) {
                                    soundOn = !soundOn;
                                    optionBytes[0] ^= 1;
                                } else {
                                    autoFire = !autoFire;
                                    optionBytes[1] ^= 1;
                                    itemDropChance = autoFire ? 30 : 20;
                                }
                            }
                            if (lastKey == -7) {
                                saveOptions();
                                screenState = stateMenu;
                                menuPage = pageMain;
                                tick = 0;
                            }
                            break;
                        case pageStory:
                            if (lastKey == -7) {
                                screenState = stateMenu;
                                menuPage = pageMain;
                                tick = 0;
                            }
                            break;
                        case pageAbout:
                            if (lastKey == -7) {
                                screenState = stateMenu;
                                menuPage = pageMain;
                                tick = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (menuPage == pageHelp) {
                    // Each press scrolls 5 px, within 0 to -490.
                    if (lastKey != 49 && lastKey != -1) {
                        if ((lastKey == 55 || lastKey == -2) && textOffset > -490) {
                            textOffset -= 5;
                        }
                    } else if (textOffset < 0) {
                        textOffset += 5;
                    }
                    if (lastKey == -7) {
                        screenState = stateMenu;
                        menuPage = pageMain;
                        tick = 0;
                    }
                }
                break;
            case statePause:
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                    if (lastKey == 49 || lastKey == -1) {
                        if (pauseCursor == 1) {
                            pauseCursor = 3;
                        } else {
                            pauseCursor--;
                        }
                    }
                    if (lastKey == 55 || lastKey == -2) {
                        if (pauseCursor == 3) {
                            pauseCursor = 1;
                        } else {
                            pauseCursor++;
                        }
                    }
                    // The left soft key or 5 resumes; the paused time is stored for finishStage.
                    if ((lastKey == -6 || lastKey == 53) && pauseCursor == 1) {
                        keyCooldown = 4;
                        pauseStart = System.currentTimeMillis() - pauseStart;
                        screenState = stateGame;
                    }
                    if (lastKey == -6 && pauseCursor == 2) {
                        backToMenu();
                    }
                    if (lastKey == -6 && pauseCursor == 3) {
                        quitRequested = true;
                    }
                }
                break;
            case stateNameEntry:
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                    if (lastKey == 52 || lastKey == -3) {
                        if (nameCursor == 0) {
                            nameCursor = 2;
                        } else {
                            nameCursor--;
                        }
                    }
                    if (lastKey == 53 || lastKey == -4) {
                        if (nameCursor == 2) {
                            nameCursor = 0;
                        } else {
                            nameCursor++;
                        }
                    }
                    // Up steps the letter down and down steps it up. 'A' and 'Z' both wrap through
                    // a space, so each position holds A–Z or a space.
                    if (lastKey == 49 || lastKey == -1) {
                        if (nameBytes[nameCursor] == 65) {
                            nameBytes[nameCursor] = 32;
                        } else if (nameBytes[nameCursor] == 32) {
                            nameBytes[nameCursor] = 90;
                        } else {
                            nameBytes[nameCursor]--;
                        }
                    }
                    if (lastKey == 55 || lastKey == -2) {
                        if (nameBytes[nameCursor] == 90) {
                            nameBytes[nameCursor] = 32;
                        } else if (nameBytes[nameCursor] == 32) {
                            nameBytes[nameCursor] = 65;
                        } else {
                            nameBytes[nameCursor]++;
                        }
                    }
                    if (lastKey == -6) {
                        // Saves, then reloads so the table is sorted with the new entry.
                        saveScores();
                        loadRecords();
                        prepareMenu(1);
                        screenState = stateMenu;
                        menuIndex = menuHiScore;
                        menuPage = pageHiScore;
                        tick = -1;
                    }
                }
                break;
            case stateTitle:
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                    if (lastKey == -6) {
                        prepareMenu(0);
                        screenState = stateMenu;
                        menuIndex = menuStart;
                        introStart = System.currentTimeMillis();
                    }
                }
                break;
            case 71:
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                    if (lastKey == -6) {
                        transitionActive = true;
                        transitionStep = 0;
                        stageNumber = 1;
                        bossSprites = null;
                        sprites = null;
                        screenState = stateChapter;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Loads a range of images packed back to back in one resource file.
    private void loadPack(Image[] images, int start, String name, int size, int[] lengths, int from, int to) {
        try {
            resourceBuffer = null;
            resourceBuffer = new byte[size];
            resourceStream = getClass().getResourceAsStream("/" + name);
            DataInputStream stream = new DataInputStream(resourceStream);
            // The whole pack, size bytes, is read before any image is decoded.
            for (int index = 0; index < size; index++) {
                resourceBuffer[index] = (byte) stream.read();
            }
            stream.close();
            int offset = 0;
            // Offsets accumulate over every entry before from, so lengths must list every packed
            // image in file order, even when only a range is created. Image i goes into slot start
            // + i - from. With from 12 and to 49, that puts 38 images into slots 0–37.
            for (int index = 0; index <= to; index++) {
                if (index >= from) {
                    images[start + index - from] = Image.createImage(resourceBuffer, offset, lengths[index]);
                }
                offset += lengths[index];
            }
            resourceBuffer = null;
        } catch (Exception e) {
            // A failed pack switches to the error screen.
            screenState = stateError;
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the image cannot be created.
     */
    private Image loadImage(String path) {
        errorCode = 7895;
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("ImageXXXXXX " + path + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads /NN.png for each index from from to to into slots starting at start. Indices up to 9
     * get a leading zero, so 6 becomes "/06.png".
     */
    private void loadImages(Image[] images, String folder, int start, int from, int to, boolean preload) {
        try {
            for (int index = from; index <= to; index++) {
                int slot = start + index - from;
                if (index <= 9) {
                    images[slot] = loadImage(folder + "/0" + index + ".png");
                } else {
                    images[slot] = loadImage(folder + "/" + index + ".png");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("create Boss Image" + e.toString());
        }
    }

    /**
     * Returns null when the resource is missing or cannot be read.
     */
    private Sound loadSound(String path, int size) {
        Sound sound = null;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            byte[] data = new byte[size];
            stream.read(data);
            stream.close();
            sound = new Sound(data, Sound.FORMAT_WAV);
        } catch (Exception e) {}
        return sound;
    }

    /**
     * Advances blinkFrame, which drawPlayer and the select screen add to the sprite index.
     * Character 3 alternates every 3 frames. The others show frame 0 for 3 frames, then frame 1
     * until the counter passes 20, a cycle of about 1.7 s.
     */
    private void updateBlink() {
        errorCode = 11;
        blinkTimer++;
        if (characterType == 3) {
            if (blinkTimer >= 3) {
                blinkFrame ^= 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer <= 20) {
            if (blinkTimer > 3) {
                blinkFrame = 1;
            } else {
                blinkFrame = 0;
            }
        } else {
            blinkTimer = 0;
        }
    }

    /**
     * Restores a fresh player for characterType: full health and energy, shot power 2, 10 frames
     * of invincibility, and a start position centred at the bottom. playerSprites must already
     * hold that character's frames.
     */
    private void resetPlayer() {
        errorCode = 12;
        fireRate = 3;
        shotPower = 2;
        fireCooldown = fireRate;
        playerStats[2] = 1;
        invincible = true;
        invincibleTimer = 10;
        switch (characterType) {
            case 1:
                shotType = imgPlayerShotA;
                moveSpeed = 7;
                playerHitInset[0] = 7;
                playerHitInset[1] = 2;
                playerHitInset[2] = 10;
                playerElement = 13;
                hitBoxBase = 0;
                break;
            case 3:
                shotType = imgPlayerShotC;
                moveSpeed = 6;
                playerHitInset[0] = 7;
                playerHitInset[1] = 2;
                playerHitInset[2] = 11;
                playerElement = 15;
                hitBoxBase = 9;
                break;
            default:
                break;
        }
        // Frame sets are 4 images each: character 1 uses 0–3, character 2 uses 4–7 and character 3
        // uses 8–11.
        playerWidth = playerSprites[(characterType - 1) * 4].getWidth();
        playerHeight = playerSprites[(characterType - 1) * 4].getHeight();
        playerStats[3] = 100;
        playerStats[4] = 100;
        playerStats[0] = (screenWidth - playerWidth) / 2;
        playerStats[1] = screenHeight - playerHeight;
        aimX = playerStats[0] + playerWidth / 2 - 3;
        aimY = playerStats[1] + playerHeight + 5;
    }

    /**
     * Shows both characters, with the chosen one animated and framed and its description beside
     * them.
     */
    private void drawCharacterSelect(Graphics graphics) {
        errorCode = 13;
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        errorCode = 13001;
        graphics.setColor(10502208);
        errorCode = 13002;
        String[] lines = { "Shadowblade: Dragon of Evil. It can change its color and confuse the enemy. It is small, but extremely agile and violent. ",
                "Deadflame: Dragon of Cruelty. It is of gigantic stature and acts slowly, but its attack is really terrifying. It is the synonym for \u201cTerror\u201d." };
        switch (characterType) {
            case 1:
                errorCode = 13003;
                graphics.drawImage(playerSprites[blinkFrame], 30, 60, 20);
                errorCode = 13004;
                graphics.drawImage(playerSprites[8], 28, 140, 20);
                errorCode = 13005;
                graphics.drawRect(22, 58, 35, 22);
                errorCode = 13006;
                graphics.setClip(screenWidth / 2 - 15, 15 + lineHeight, screenWidth / 2 + 15, screenHeight - 30);
                drawWrappedText(graphics, lines, screenWidth / 2 - 15, 15 + lineHeight, 15, 0, 0, 0);
                break;
            case 3:
                graphics.drawImage(playerSprites[0], 30, 60, 20);
                graphics.drawImage(playerSprites[8 + blinkFrame], 28, 140, 20);
                graphics.drawRect(22, 140, 35, 22);
                graphics.setClip(screenWidth / 2 - 15, 15 + lineHeight, screenWidth / 2 + 15, screenHeight - 30);
                drawWrappedText(graphics, lines, screenWidth / 2 - 15, 15 + lineHeight, 15, 0, 1, 1);
                break;
            default:
                break;
        }
        errorCode = 13006;
    }

    /**
     * Moves, clamps and draws the player, then checks map tile collisions. Movement is applied
     * here in the paint pass, so it happens only on frames where the player is drawn.
     */
    private void drawPlayer(Graphics graphics) {
        errorCode = 14;
        // While invincible the player is only drawn on every other frame.
        if (!dying && (invincibleTimer < 0 || invincibleTimer % 2 != 0)) {
            playerStats[0] = playerStats[0] + moveX;
            playerStats[1] = playerStats[1] + moveY;
            playerMoved = true;
            // The player may go 5 px above the top edge and none below the bottom. At each side,
            // up to half the sprite width, less 10 px, may leave the screen. The aim marker moves
            // only when the position was not clamped.
            if (playerStats[1] <= -5) {
                playerStats[1] = -5;
                playerMoved = false;
            }
            if (playerStats[1] >= screenHeight - playerHeight) {
                playerStats[1] = screenHeight - playerHeight;
                playerMoved = false;
            }
            if (playerStats[0] <= -playerWidth / 2 + 10) {
                playerStats[0] = -playerWidth / 2 + 10;
                playerMoved = false;
            }
            if (playerStats[0] >= screenWidth - playerWidth / 2 - 10) {
                playerStats[0] = screenWidth - playerWidth / 2 - 10;
                playerMoved = false;
            }
            if (playerMoved) {
                if (aimDrifting) {
                    aimX = aimX + moveX + aimDriftX;
                    aimY = aimY + moveY + aimDriftY;
                } else {
                    aimX += moveX;
                    aimY += moveY;
                }
            }
            // Left and right use their own frames and hit-box rows; up, down and none use the
            // blinking front frames.
            switch (direction) {
                case -1:
                case 1:
                case 6:
                    animationFrame = blinkFrame;
                    hitBoxDirection = 0;
                    break;
                case 2:
                    animationFrame = 2;
                    hitBoxDirection = 1;
                    break;
                case 5:
                    animationFrame = 3;
                    hitBoxDirection = 2;
                    break;
                default:
                    break;
            }
            if (!dying && invincibleTimer <= 0 && !shielded) {
                // Collision of the player's hit boxes with solid map tiles.
                for (int part = 0; part <= 2; part++) {
                    // Map tiles are 16 px. Columns are clamped to 0–7, and rows wrap every 1024 px
                    // (64 rows) of map offset.
                    int left = (playerStats[0] + mapView.scrollX + hitBoxes[hitBoxBase + hitBoxDirection + part][0]) / 16;
                    int right = (playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0] + mapView.scrollX + hitBoxes[hitBoxBase + hitBoxDirection + part][2]) / 16;
                    if (right > 7) {
                        right = 7;
                    }
                    if (left < 0) {
                        left = 0;
                    }
                    int top = (mapView.scrollY + playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1]) % 1024 / 16;
                    int bottom = (mapView.scrollY + playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1] + hitBoxes[hitBoxBase + hitBoxDirection + part][3]) % 1024 / 16;
                    for (int column = left; column <= right; column++) {
                        for (int row = top; row <= bottom; row++) {
                            // Touching the tile hitTile costs 10 health (none in stage 0) and
                            // gives 20 frames of invincibility. Health at or below 0 kills the
                            // player.
                            if (mapView.cellGrid[column][row] == hitTile) {
                                if (stageNumber != 0) {
                                    playerStats[3] -= 10;
                                }
                                invincible = true;
                                invincibleTimer = 20;
                                if (playerStats[3] > 0) {
                                    addEffect(playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0], playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1], 0, -1);
                                } else {
                                    killPlayer();
                                }
                                // Setting the loop counters past their ends leaves all three loops
                                // after the first hit.
                                part = 4;
                                column = right;
                                row = bottom;
                            }
                        }
                    }
                }
            }
            if (shielded) {
                // A translucent white disc behind the cycling shield frames, sprites 29–31.
                directGraphics.setARGBColor(1728053247);
                graphics.fillArc(playerStats[0] - 5, playerStats[1] - 4, 30, 30, 0, 360);
                graphics.drawImage(sprites[imgShield + shieldFrame], playerStats[0] + (playerWidth - sprites[imgShield + shieldFrame].getWidth()) / 2,
                        playerStats[1] + (playerHeight - sprites[imgShield + shieldFrame].getHeight()) / 2, 20);
                shieldFrame++;
                if (shieldFrame > 2) {
                    shieldFrame = 0;
                }
            }
            graphics.drawImage(playerSprites[(characterType - 1) * 4 + animationFrame], playerStats[0], playerStats[1], 20);
            graphics.drawImage(sprites[imgAim], aimX, aimY, 20);
        }
    }

    /**
     * Ends a numbered stage. It switches to the summary and turns stageStartTime into play time
     * minus the recorded pauses. Regular spawns and normal scroll speed are restored for the next
     * stage.
     */
    private void finishStage() {
        bossDying = false;
        tick = 0;
        eliteActive = false;
        stageClearPending = true;
        dirty = false;
        bossSprites = null;
        mainImage = loadImage("/main.png");
        stageStartTime = System.currentTimeMillis() - stageStartTime - pauseStart;
        spawnTable = null;
        eliteActive = false;
        bossWarning = false;
        screenState = stateStageClear;
        spawnsStopped = false;
        scrollSpeed = 2;
    }

    /**
     * Moves, animates and draws every monster and runs boss attacks. This runs during paint, so
     * monsters advance once per painted frame.
     */
    private void drawMonsters(Graphics graphics) {
        errorCode = 15;
        try {
            for (int m = 0; m < maxMonsters; m++) {
                // After a boss dies, its slot is free but still marked kind 3. bossDeathTimer
                // counts down here once per frame. From 6 to 0 it draws explosions over the last
                // frame. Below -40 the stage ends, after the closing poem on stage 6.
                if (bossDying && monsters[m][4] == -1 && monsters[m][15] == 3) {
                    bossDeathTimer--;
                    if (bossDeathTimer >= 0) {
                        graphics.drawImage(bossSprites[monsters[m][2] + monsters[m][5]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                        int extra = (random.nextInt() & 0x7fffffff) % 10;
                        for (int n = 0; n < 10 + extra; n++) {
                            scatterX = random.nextInt() % 20 * 3;
                            scatterY = random.nextInt() % 20 * 3;
                            addEffect(monsters[m][0] / 10 + scatterX, monsters[m][1] / 10 + scatterY, (random.nextInt() & 0x7fffffff) % 10, 1);
                        }
                    } else if (bossDeathTimer < -40) {
                        if (stageNumber == 6) {
                            String[] lines = { "Recall the memories,", "imagine the future,", "and he is looking at",
                                    "the sentimental sunset.", "", "Feel the mountains,", "hear the wind,",
                                    "and he is hovering over", "the City of Moonlight.", "", "It was him,",
                                    "the silent blade of sh-", "adow slightly move,", "and the light of comet",
                                    "spilt the night! ", "", "It was him, ", "the splendid flame of",
                                    "death suddenly burn,", "and the despair of ", "terror filled the sky!", "",
                                    "The wheel of destiny", "has been turning,", "whether you like warfare", "or not,",
                                    "in Demon Dragons' world, ", "only choice is to fight...", "", "",
                                    "---Epics of Demon Dragons" };
                            graphics.setColor(9526585);
                            for (int line = 0; line < lines.length; line++) {
                                if (15 + lineHeight * line + textOffset > 8 && 15 + lineHeight * line + textOffset < screenHeight - 15) {
                                    graphics.drawString(lines[line], 22, 15 + lineHeight * line + textOffset, 20);
                                }
                            }
                            textOffset--;
                            if (textOffset < -280) {
                                finishStage();
                            }
                        } else {
                            finishStage();
                        }
                    }
                }
                if (monsters[m][4] != -1 && monsters[m][15] == 3) {
                    if (bossAttacking) {
                        switch (bossAttack) {
                            case attackZombie:
                                // Zombie beam. The boss is centred, since (screenWidth - width) *
                                // 5 is half the free width in tenths; 176 and 80 give 480, i.e. 48
                                // px. The beam grows for 11 frames and then moves down 12 px per
                                // frame. The attack ends when the beam leaves the screen.
                                if (bossAttackTimer <= 10) {
                                    bossAttackTimer++;
                                }
                                monsters[m][0] = (screenWidth - monsters[m][8]) * 5;
                                if (bossAttackTimer == 11) {
                                    enemyShots[beamShot][5] = 120;
                                    enemyShots[beamShot][4] = 0;
                                }
                                if (enemyShots[beamShot][1] / 10 <= 0 || enemyShots[beamShot][1] / 10 >= screenHeight) {
                                    bossAttacking = false;
                                    monsters[m][10] = savedSpeedX;
                                    monsters[m][11] = savedSpeedY;
                                    enemyShots[beamShot][2] = -1;
                                }
                                graphics.drawImage(bossSprites[monsters[m][2] + monsters[m][6]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                                break;
                            case attackFrost:
                                // Frost sweep: 40 frames of horizontal movement with a shot every
                                // fourth frame, reversing at the edges.
                                bossAttackTimer--;
                                if (!bombActive) {
                                    monsters[m][0] = monsters[m][0] + monsters[m][10];
                                    if (bossAttackTimer % 4 == 0) {
                                        bossFire(m);
                                    }
                                }
                                graphics.drawImage(bossSprites[monsters[m][2]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                                if ((monsters[m][0] + monsters[m][10]) / 10 < -10
                                        || (monsters[m][0] + monsters[m][10]) / 10 > screenWidth - monsters[m][8] + 10) {
                                    monsters[m][10] = -monsters[m][10];
                                }
                                if (bossAttackTimer < 0) {
                                    bossAttacking = false;
                                    monsters[m][10] = savedSpeedX;
                                    monsters[m][11] = savedSpeedY;
                                }
                                break;
                            case attackPhantom:
                                // Phantom charge: a horizontal dash at ±60 tenths, firing every
                                // frame for 30 frames. In stage 0 the boss then leaves upward, and
                                // the story scroll follows.
                                bossAttackTimer--;
                                if (!bombActive && bossAttackTimer < 30) {
                                    monsters[m][0] = monsters[m][0] + monsters[m][10];
                                    bossFire(m);
                                }
                                if (bossAttackTimer < 0) {
                                    bossAttacking = false;
                                    if (stageNumber == 0) {
                                        stageClearPending = true;
                                        bossWarning = true;
                                        warningTimer = warningDuration;
                                        monsters[m][10] = 0;
                                        monsters[m][11] = -10;
                                    } else {
                                        monsters[m][10] = savedSpeedX;
                                        monsters[m][11] = savedSpeedY;
                                    }
                                }
                                graphics.drawImage(bossSprites[monsters[m][2]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                                if (bossAttackTimer >= 30 && tick % 6 <= 2) {
                                    graphics.drawImage(bossSprites[monsters[m][2] + 1], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                                }
                                if ((monsters[m][0] + monsters[m][10]) / 10 >= -10
                                        && (monsters[m][0] + monsters[m][10]) / 10 <= screenWidth - monsters[m][8] + 10) {
                                    break;
                                }
                                monsters[m][10] = -monsters[m][10];
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Column 17 is -1 until the boss has entered from above. It then gets a
                        // random speed and column 17 becomes 1.
                        if (monsters[m][17] != -1) {
                            if ((monsters[m][0] + monsters[m][10]) / 10 < -10 || (monsters[m][0] + monsters[m][10]) / 10 > screenWidth - monsters[m][8] + 10) {
                                monsters[m][10] = -monsters[m][10];
                            }
                            if (stageNumber != 0) {
                                // Bosses bounce within the upper half of the screen.
                                if ((monsters[m][1] + monsters[m][11]) / 10 < -monsters[m][9] / 3
                                        || (monsters[m][1] + monsters[m][11]) / 10 > screenHeight / 2 - monsters[m][9] * 2 / 3) {
                                    monsters[m][11] = -monsters[m][11];
                                }
                                // Whenever health is an exact multiple of 501, the horizontal
                                // speed is re-rolled to 20–39 tenths with a random sign.
                                if (monsters[m][3] % 501 == 0) {
                                    do {
                                        int coin = (random.nextInt() & 0x7fffffff) % 2;
                                        monsters[m][10] = ((random.nextInt() & 0x7fffffff) % 20 + 20) * (coin == 1 ? -1 : 1);
                                    } while (monsters[m][10] == 0);
                                }
                            } else if (monsters[m][1] / 10 < -monsters[m][9] && stageClearPending) {
                                stageClearPending = false;
                                mainImage = loadImage("/main.png");
                                textOffset = 50;
                                transitionActive = true;
                                transitionStep = 0;
                                monsters[m][4] = -1;
                                screenState = 71;
                            }
                        } else if (monsters[m][1] > 0) {
                            int coin = (random.nextInt() & 0x7fffffff) % 2;
                            monsters[m][10] = ((random.nextInt() & 0x7fffffff) % 20 + 20) * (coin == 1 ? -1 : 1);
                            if (monsters[m][7] == -2) {
                                int coinY = (random.nextInt() & 0x7fffffff) % 2;
                                monsters[m][11] = ((random.nextInt() & 0x7fffffff) % 20 + 20) * (coinY == 1 ? -1 : 1);
                            } else {
                                monsters[m][11] = 0;
                            }
                            monsters[m][17] = 1;
                        }
                        if (!bombActive && !bossWarning) {
                            monsters[m][0] = monsters[m][0] + monsters[m][10];
                            monsters[m][1] = monsters[m][1] + monsters[m][11];
                        }
                        monsters[m][16]++;
                        // The boss fires every 30 frames, or every 15 once health is at or below
                        // bossRageHp. With bossRageHp at -1 that never happens in life.
                        bossFireInterval = 30;
                        if (monsters[m][3] <= bossRageHp) {
                            bossFireInterval = 15;
                        }
                        if (!bossWarning && monsters[m][16] >= bossFireInterval && monsters[m][17] == 1) {
                            graphics.drawImage(bossSprites[monsters[m][2] + monsters[m][5]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                            monsters[m][16] = 0;
                            bossShotCount++;
                            // Every bossAttackEvery + 1 volleys the boss runs its special attack
                            // instead, chosen by its base image (0, 3 or 6). The current speed is
                            // saved and restored afterwards.
                            if (bossShotCount > bossAttackEvery) {
                                bossShotCount = 0;
                                savedSpeedX = monsters[m][10];
                                savedSpeedY = monsters[m][11];
                                bossAttacking = true;
                                switch (monsters[m][2]) {
                                    case bossZombie:
                                        bossAttack = attackZombie;
                                        bossAttackTimer = 0;
                                        monsters[m][0] = (screenWidth - monsters[m][8]) * 5;
                                        monsters[m][1] = -10;
                                        if (!bombActive) {
                                            bossFire(m);
                                        }
                                        break;
                                    case bossFrost:
                                        bossAttack = attackFrost;
                                        monsters[m][1] = 20;
                                        bossAttackTimer = 40;
                                        break;
                                    case bossPhantom:
                                        monsters[m][10] = monsters[m][10] > 0 ? 60 : -60;
                                        bossAttack = attackPhantom;
                                        bossAttackTimer = 30;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (!bombActive) {
                                monsterFire(1, m);
                            }
                        }
                        if (monsters[m][16] > 4) {
                            graphics.drawImage(bossSprites[monsters[m][2] + monsters[m][5]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                        } else {
                            graphics.drawImage(bossSprites[monsters[m][2] + monsters[m][6]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                        }
                        int frameDelayTicks = monsters[m][13] + 3;
                        monsters[m][12]++;
                        if (monsters[m][12] >= frameDelayTicks) {
                            monsters[m][5] = monsters[m][5] + 1;
                            if (monsters[m][5] > monsters[m][6] - 1) {
                                monsters[m][5] = 0;
                            }
                            monsters[m][12] = 0;
                        }
                    }
                }
                // Ordinary monsters (kind 1) and elites (kind 2).
                if (monsters[m][4] != -1 && monsters[m][15] <= 2) {
                    // The frame timer advances twice per update, so with speed 2 the frame changes
                    // every 2 frames. Frames run from 0 up to column 6 inclusive.
                    monsters[m][12]++;
                    graphics.drawImage(monsterSprites[monsters[m][2] + monsters[m][5]], monsters[m][0] / 10, monsters[m][1] / 10, 20);
                    monsters[m][12]++;
                    if (monsters[m][12] >= monsters[m][13] + 2) {
                        monsters[m][5]++;
                        if (monsters[m][5] > monsters[m][6]) {
                            monsters[m][5] = 0;
                        }
                        monsters[m][12] = 0;
                    }
                    if (monsters[m][15] == 1) {
                        if (!bombActive && !bossWarning) {
                            monsters[m][0] = monsters[m][0] + monsters[m][10];
                            monsters[m][1] = monsters[m][1] + monsters[m][11];
                        }
                        // Ordinary monsters fire at random. A value with % monsterFireRate == 1
                        // gives about one shot per monsterFireRate frames, i.e. 1 in 100 on stage
                        // 1.
                        monsters[m][16] = random.nextInt() & 0x7fffffff;
                        if (monsters[m][16] % monsterFireRate == 1 && !bombActive) {
                            monsterFire(1, m);
                        }
                    } else {
                        monsters[m][16]++;
                        // Elites fire at a fixed interval of monsterFireRate / 3 frames, which is
                        // 33 on stage 1.
                        if (monsters[m][16] >= monsterFireRate / 3) {
                            if (!bombActive) {
                                monsterFire(1, m);
                            }
                            monsters[m][16] = 0;
                        }
                    }
                    // speed is the monster's speed stat plus 2. Velocities below are in tenths of
                    // a pixel per frame.
                    int speed = monsters[m][13] + 2;
                    // Movement pattern of the monster.
                    switch (monsters[m][7]) {
                        case patternDiveLeft:
                            // Dive. The timer starts at 20. At 12 the monster slows to a third,
                            // and at 0 it speeds up three times (four times for pattern 2). Past
                            // mid-screen it veers 0.5 px per frame more sideways each frame.
                            monsters[m][17]--;
                            if (monsters[m][17] == 12) {
                                monsters[m][10] = monsters[m][10] / 3;
                                monsters[m][11] = monsters[m][11] / 3;
                            }
                            if (monsters[m][17] == 0) {
                                monsters[m][10] = monsters[m][10] * 3;
                                monsters[m][11] = monsters[m][11] * 3;
                            }
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                monsters[m][10] = monsters[m][10] + 5;
                            }
                            break;
                        case patternDiveRight:
                            monsters[m][17]--;
                            if (monsters[m][17] == 12) {
                                monsters[m][10] = monsters[m][10] / 3;
                                monsters[m][11] = monsters[m][11] / 3;
                            }
                            if (monsters[m][17] == 0) {
                                monsters[m][10] = monsters[m][10] * 4;
                                monsters[m][11] = monsters[m][11] * 4;
                            }
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                monsters[m][10] = monsters[m][10] - 5;
                            }
                            break;
                        case patternBounceFromLeft:
                            // Turns upward two thirds of the way down the screen; column 14 flips
                            // the facing.
                            if (monsters[m][1] / 10 >= screenHeight / 3 * 2 - 4) {
                                monsters[m][11] = -(speed * 10 + 10);
                                monsters[m][14] = 1;
                            }
                            break;
                        case patternBounceFromRight:
                            if (monsters[m][1] / 10 >= screenHeight / 3 * 2 && monsters[m][0] / 10 <= screenWidth / 2) {
                                monsters[m][11] = -(speed * 10 + 10);
                                monsters[m][14] = 1;
                            }
                            break;
                        case patternZigzag:
                            // The horizontal push changes sign in each quarter of the screen
                            // height, producing a zigzag.
                            if (monsters[m][1] / 10 <= screenHeight / 4) {
                                monsters[m][10] = monsters[m][10] - speed * 5 / 2;
                            }
                            if (monsters[m][1] / 10 > screenHeight / 4 && monsters[m][1] / 10 <= screenHeight / 2) {
                                monsters[m][10] = monsters[m][10] + speed * 5 / 2;
                            }
                            if (monsters[m][1] / 10 > screenHeight / 2 && monsters[m][1] / 10 <= screenHeight / 4 * 3) {
                                monsters[m][10] = monsters[m][10] - speed * 5 / 2;
                            }
                            if (monsters[m][1] / 10 > screenHeight / 4 * 3) {
                                monsters[m][10] = monsters[m][10] + speed * 5 / 2;
                            }
                            break;
                        case patternCrossFromRight:
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                monsters[m][10] = monsters[m][10] + 5;
                            }
                            break;
                        case patternSwoopFromRight:
                            if (monsters[m][0] / 10 <= screenWidth / 5 && monsters[m][1] / 10 <= screenHeight / 4) {
                                monsters[m][10] = speed * 10;
                                monsters[m][11] = speed * 4;
                            }
                            if (monsters[m][0] / 10 >= screenWidth / 5 * 4 && monsters[m][1] / 10 <= screenHeight / 4 * 2) {
                                monsters[m][10] = -speed * 12;
                                monsters[m][11] = speed * 4;
                            }
                            break;
                        case patternSwoopFromLeft:
                            if (monsters[m][0] / 10 >= screenWidth / 5 * 4 && monsters[m][1] / 10 <= screenHeight / 4) {
                                monsters[m][10] = -speed * 10;
                                monsters[m][11] = speed * 4;
                            }
                            if (monsters[m][0] / 10 <= screenWidth / 5 && monsters[m][1] / 10 <= screenHeight / 4 * 2) {
                                monsters[m][10] = speed * 12;
                                monsters[m][11] = speed * 4;
                            }
                            break;
                        case patternSplitOuter:
                            // Below mid-screen, monsters at the outer fifth marks turn diagonally
                            // upward. Once back above mid-screen minus 20 px, they fall straight
                            // again.
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                if (monsters[m][0] / 10 <= screenWidth / 5 - monsters[m][8] / 2) {
                                    monsters[m][10] = speed * 10;
                                    monsters[m][11] = -monsters[m][10];
                                    monsters[m][14] = 1;
                                } else if (monsters[m][0] / 10 >= screenWidth / 5 * 4 - monsters[m][8] / 2) {
                                    monsters[m][10] = -speed * 10;
                                    monsters[m][11] = monsters[m][10];
                                    monsters[m][14] = 1;
                                }
                            }
                            if (monsters[m][1] / 10 <= screenHeight / 2 - 20) {
                                monsters[m][10] = 0;
                                monsters[m][11] = speed * 10;
                                monsters[m][14] = -1;
                            }
                            break;
                        case patternSplitInner:
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                if (monsters[m][0] / 10 <= screenWidth / 5 * 2 - monsters[m][8] / 2 && monsters[m][0] / 10 > screenWidth / 5) {
                                    monsters[m][10] = -speed * 10;
                                    monsters[m][11] = monsters[m][10];
                                    monsters[m][14] = 1;
                                } else if (monsters[m][0] / 10 <= screenWidth / 5 * 3 - monsters[m][8] / 2 && monsters[m][0] / 10 > screenWidth / 5 * 2) {
                                    monsters[m][10] = speed * 10;
                                    monsters[m][11] = -monsters[m][10];
                                    monsters[m][14] = 1;
                                }
                            }
                            if (monsters[m][1] / 10 <= screenHeight / 2 - 20) {
                                monsters[m][10] = 0;
                                monsters[m][11] = speed * 10;
                                monsters[m][14] = -1;
                            }
                            break;
                        case patternCurveInward:
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                if (monsters[m][0] / 10 <= (screenWidth - monsters[m][8]) / 2) {
                                    monsters[m][10] = monsters[m][10] + 5;
                                    break;
                                }
                                monsters[m][10] = monsters[m][10] - 5;
                            }
                            break;
                        case patternArc:
                            {
                                // Horizontal speed shifts by speed each frame. Vertical speed is
                                // then recomputed from it against a radius of speed * 10, which
                                // bends the path.
                                if (monsters[m][0] / 10 <= screenWidth / 3) {
                                    monsters[m][10] = monsters[m][10] - speed;
                                    int squared = monsters[m][10] * monsters[m][10];
                                    int radius = speed * 10;
                                    monsters[m][11] = (radius * radius * 2 - squared) / monsters[m][11];
                                    break;
                                }
                                monsters[m][10] = monsters[m][10] + speed;
                                int squared = monsters[m][10] * monsters[m][10];
                                int radius = speed * 10;
                                monsters[m][11] = (radius * radius * 2 - squared) / monsters[m][11];
                                break;
                            }
                        case patternCurveOutward:
                            if (monsters[m][1] / 10 >= screenHeight / 2) {
                                if (monsters[m][0] / 10 <= (screenWidth - monsters[m][8]) / 2) {
                                    monsters[m][10] = monsters[m][10] - 5;
                                    break;
                                }
                                monsters[m][10] = monsters[m][10] + 5;
                            }
                            break;
                        case patternLeap:
                            if (monsters[m][1] / 10 >= screenHeight / 3 * 2) {
                                monsters[m][11] = -speed * 30;
                                monsters[m][10] = speed * 10;
                                monsters[m][14] = 1;
                            }
                            break;
                        case patternWander:
                            // Falls in until a quarter of the way down, then wanders with random
                            // speeds of 10–19 tenths, bouncing within the upper half.
                            if (monsters[m][17] != -1) {
                                if (monsters[m][0] / 10 < 0 || monsters[m][0] / 10 > screenWidth - monsters[m][8]) {
                                    monsters[m][10] = -monsters[m][10];
                                }
                                if (monsters[m][1] < -monsters[m][9] / 3 || monsters[m][1] / 10 > (screenHeight - monsters[m][9]) / 2) {
                                    monsters[m][11] = -monsters[m][11];
                                }
                                if (!bombActive && !bossWarning) {
                                    monsters[m][0] = monsters[m][0] + monsters[m][10];
                                    monsters[m][1] = monsters[m][1] + monsters[m][11];
                                }
                            } else if (monsters[m][1] / 10 >= screenHeight / 4) {
                                int coinX = (random.nextInt() & 0x7fffffff) % 2;
                                monsters[m][10] = ((random.nextInt() & 0x7fffffff) % 10 + 10) * (coinX == 1 ? -1 : 1);
                                int coinY = (random.nextInt() & 0x7fffffff) % 2;
                                monsters[m][11] = ((random.nextInt() & 0x7fffffff) % 10 + 10) * (coinY == 1 ? -1 : 1);
                                monsters[m][17] = 1;
                            }
                            if (!bombActive && !bossWarning) {
                                monsters[m][0] = monsters[m][0] + monsters[m][10];
                                monsters[m][1] = monsters[m][1] + monsters[m][11];
                            }
                            break;
                        case patternRandomWalk:
                            // Every 15–24 frames it picks one of four directions at 2 px per
                            // frame, bouncing within the upper half.
                            monsters[m][17]--;
                            if (monsters[m][0] / 10 + monsters[m][10] / 10 < 0 || monsters[m][0] / 10 + monsters[m][10] / 10 > screenWidth - monsters[m][8] / 2) {
                                monsters[m][10] = -monsters[m][10];
                            }
                            if (monsters[m][1] / 10 + monsters[m][11] / 10 < -monsters[m][9] / 3
                                    || monsters[m][1] / 10 + monsters[m][11] / 10 > (screenHeight - monsters[m][9]) / 2) {
                                monsters[m][11] = -monsters[m][11];
                            }
                            if (monsters[m][17] == 1) {
                                monsters[m][17] = 15 + (random.nextInt() & 0x7fffffff) % 10;
                                switch ((random.nextInt() & 0x7fffffff) % 4) {
                                    case 0:
                                        monsters[m][10] = -20;
                                        monsters[m][11] = 0;
                                        break;
                                    case 1:
                                        monsters[m][10] = 20;
                                        monsters[m][11] = 0;
                                        break;
                                    case 2:
                                        monsters[m][10] = 0;
                                        monsters[m][11] = -20;
                                        break;
                                    case 3:
                                        monsters[m][10] = 0;
                                        monsters[m][11] = 20;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (monsters[m][16] > 4 && !bombActive && !bossWarning) {
                                monsters[m][0] = monsters[m][0] + monsters[m][10];
                                monsters[m][1] = monsters[m][1] + monsters[m][11];
                            }
                            break;
                        default:
                            break;
                    }
                    // Only ordinary monsters are removed when they leave the screen.
                    if (monsters[m][15] == 1) {
                        if (monsters[m][1] / 10 > screenHeight || monsters[m][1] / 10 <= -monsters[m][9]) {
                            monsters[m][4] = -1;
                            if (monsters[m][15] == 2) {
                                eliteActive = false;
                            }
                        }
                        if (monsters[m][0] / 10 > screenWidth || monsters[m][0] / 10 <= -monsters[m][8]) {
                            monsters[m][4] = -1;
                            if (monsters[m][15] == 2) {
                                eliteActive = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            errorText = errorCode + "drawMonster" + e.toString();
            System.out.println(errorCode + "drawMonster" + e.toString());
        }
    }

    /**
     * Sets speed, health, kind, element, score, shot damage and touch damage for a type. Patterns
     * -1 and above use the ordinary and elite table; boss patterns -2 and -3 use the boss table.
     * Element 15 is neutral and never takes the cross-element bonus.
     */
    private void setMonsterStats(int type, int m, int pattern) {
        if (pattern >= -1) {
            switch (type) {
                case eliteMonsterA:
                    monsters[m][13] = 2;
                    monsters[m][3] = 1000;
                    monsters[m][15] = 2;
                    monsters[m][16] = 0;
                    monsters[m][18] = 13;
                    monsters[m][19] = 100;
                    monsters[m][20] = 20;
                    monsters[m][21] = 20;
                    break;
                case eliteMonsterB:
                    monsters[m][13] = 2;
                    monsters[m][3] = 1000;
                    monsters[m][15] = 2;
                    monsters[m][16] = 0;
                    monsters[m][18] = 14;
                    monsters[m][19] = 150;
                    monsters[m][20] = 20;
                    monsters[m][21] = 20;
                    break;
                case monsterWeak:
                    monsters[m][13] = 1;
                    monsters[m][3] = 50;
                    monsters[m][15] = 1;
                    monsters[m][18] = 13;
                    monsters[m][19] = 30;
                    monsters[m][20] = 5;
                    monsters[m][21] = 5;
                    break;
                case monsterStrong:
                    monsters[m][13] = 2;
                    monsters[m][3] = 200;
                    monsters[m][15] = 1;
                    monsters[m][18] = 14;
                    monsters[m][19] = 20;
                    monsters[m][20] = 10;
                    monsters[m][21] = 10;
                    break;
                case monsterNormal:
                    monsters[m][13] = 2;
                    monsters[m][3] = 100;
                    monsters[m][15] = 1;
                    monsters[m][18] = 14;
                    monsters[m][19] = 20;
                    monsters[m][20] = 10;
                    monsters[m][21] = 10;
                    break;
                case monsterHeavy:
                    monsters[m][13] = 1;
                    monsters[m][3] = 300;
                    monsters[m][15] = 1;
                    monsters[m][18] = 15;
                    monsters[m][19] = 30;
                    monsters[m][20] = 20;
                    monsters[m][21] = 0;
                    break;
                case monsterMedium:
                    monsters[m][13] = 2;
                    monsters[m][3] = 150;
                    monsters[m][15] = 1;
                    monsters[m][18] = 13;
                    monsters[m][19] = 20;
                    monsters[m][20] = 5;
                    monsters[m][21] = 5;
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case bossZombie:
                    monsters[m][13] = 2;
                    monsters[m][3] = 10000;
                    monsters[m][15] = 3;
                    monsters[m][18] = 15;
                    monsters[m][19] = 200;
                    monsters[m][20] = 15;
                    monsters[m][21] = 0;
                    break;
                case bossFrost:
                    monsters[m][13] = 2;
                    monsters[m][3] = 20000;
                    monsters[m][15] = 3;
                    monsters[m][18] = 15;
                    monsters[m][19] = 400;
                    monsters[m][20] = 20;
                    monsters[m][21] = 0;
                    break;
                case bossPhantom:
                    monsters[m][13] = 2;
                    monsters[m][3] = 14000;
                    monsters[m][15] = 3;
                    monsters[m][18] = 15;
                    monsters[m][19] = 300;
                    monsters[m][20] = 15;
                    monsters[m][21] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places up to limit new monsters of the given type in free slots, using the starting layout
     * of pattern. Patterns 9, 10 and 13–17 spawn two. Patterns 5 and 8 spawn two, or three from
     * stage 3. Every other pattern spawns one. spawned is the 1-based position within the wave and
     * picks left or right variants.
     */
    private void spawnMonsters(int type, int frameCount, int pattern) {
        errorCode = 17;
        int spawned = 0;
        this.lastPattern = pattern;
        int limit;
        if (pattern != patternSweepFromLeft && pattern != patternSweepFromRight && pattern != patternSplitOuter && pattern != patternSplitInner
                && pattern != patternCurveInward && pattern != patternArc && pattern != patternCurveOutward) {
            if (pattern != patternZigzag && pattern != patternFall) {
                limit = 1;
            } else if (stageNumber >= 3) {
                limit = 3;
            } else {
                limit = 2;
            }
        } else {
            limit = 2;
        }
        errorCode = 50004;
        for (int m = 0; m < maxMonsters; m++) {
            if (monsters[m][4] == -1) {
                // Free slots beyond the limit are left alone; with a full pool the wave is
                // smaller.
                if (++spawned > limit) {
                    break;
                }
                errorCode = 50005;
                spawnedCount++;
                monsters[m][2] = type;
                monsters[m][4] = 1;
                monsters[m][5] = 0;
                monsters[m][6] = frameCount;
                monsters[m][7] = pattern;
                errorCode = 50006;
                if (pattern >= -1) {
                    monsters[m][8] = monsterSprites[type].getWidth();
                    monsters[m][9] = monsterSprites[type].getHeight();
                } else {
                    monsters[m][8] = bossSprites[type].getWidth();
                    monsters[m][9] = bossSprites[type].getHeight();
                }
                errorCode = 50007;
                monsters[m][12] = 0;
                setMonsterStats(type, m, pattern);
                monsters[m][17] = 0;
                monsters[m][14] = -1;
                // Speed in tenths of a pixel per frame: a speed stat of 2 gives 40, i.e. 4 px per
                // frame.
                int speed = (monsters[m][13] + 2) * 10;
                errorCode = 50008;
                switch (pattern) {
                    case -3:
                    case -2:
                        // Bosses start just above the top edge at the right-aligned x, with column
                        // 17 at -1 until they enter.
                        monsters[m][0] = (screenWidth - monsters[m][8]) * 10;
                        monsters[m][1] = -monsters[m][9] * 10;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        monsters[m][17] = -1;
                        break;
                    case patternDiveLeft:
                        monsters[m][0] = (screenWidth - monsters[m][8]) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = -speed;
                        monsters[m][11] = speed;
                        monsters[m][17] = 20;
                        break;
                    case patternDiveRight:
                        monsters[m][0] = 0;
                        monsters[m][1] = 0;
                        monsters[m][10] = speed;
                        monsters[m][11] = speed;
                        monsters[m][17] = 20;
                        break;
                    case patternBounceFromLeft:
                        monsters[m][0] = 0;
                        monsters[m][1] = 0;
                        monsters[m][10] = (speed - 10) / 3 * 2;
                        monsters[m][11] = speed / 3 * 2;
                        break;
                    case patternBounceFromRight:
                        monsters[m][0] = screenWidth * 10 - 100;
                        monsters[m][1] = 0;
                        monsters[m][10] = (-speed + 10) / 3 * 2;
                        monsters[m][11] = speed / 3 * 2;
                        break;
                    case patternZigzag:
                        // Columns come from the seeds fixed in init, so these waves appear at the
                        // same x positions throughout a session.
                        monsters[m][0] = spawnSeedsX[spawned - 1] % (screenWidth - 26) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = speed;
                        monsters[m][11] = speed;
                        break;
                    case patternCrossFromRight:
                        // The first monster starts mid-width at the top; the second starts at the
                        // side, halfway down.
                        monsters[m][0] = (screenWidth - monsters[m][8]) * 10 * spawned / 2;
                        monsters[m][1] = (screenHeight - monsters[m][9]) * 10 * (spawned - 1) / 2;
                        monsters[m][10] = -speed;
                        monsters[m][11] = speed - 2 * (monsters[m][13] + 2);
                        break;
                    case patternCrossFromLeft:
                        monsters[m][0] = (screenWidth - monsters[m][8]) * 10 * (2 - spawned) / 2;
                        monsters[m][1] = (screenHeight - monsters[m][9]) * 10 * (spawned - 1) / 2;
                        monsters[m][10] = speed;
                        monsters[m][11] = speed - 2 * (monsters[m][13] + 2);
                        break;
                    case patternFall:
                        monsters[m][0] = spawnSeedsY[spawned - 1] % screenWidth * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        break;
                    case patternSweepFromLeft:
                        monsters[m][0] = screenWidth * (spawned - 1) * 10;
                        // The pair enters from opposite sides at seeded heights within the upper
                        // half.
                        monsters[m][1] = (spawned <= 1 ? seedA : seedB) % ((screenHeight - monsters[m][9]) / 2) * 10;
                        monsters[m][10] = speed * (spawned <= 1 ? 1 : -1);
                        monsters[m][11] = 0;
                        break;
                    case patternSweepFromRight:
                        monsters[m][0] = screenWidth * (2 - spawned) * 10;
                        monsters[m][1] = (spawned <= 1 ? seedA : seedB) % ((screenHeight - monsters[m][9]) / 2) * 10;
                        monsters[m][10] = speed * (spawned <= 1 ? -1 : 1);
                        monsters[m][11] = 0;
                        break;
                    case patternSwoopFromRight:
                        monsters[m][0] = (screenWidth - monsters[m][8]) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = -speed;
                        monsters[m][11] = speed - 6 * (monsters[m][13] + 2);
                        break;
                    case patternSwoopFromLeft:
                        monsters[m][0] = 0;
                        monsters[m][1] = 0;
                        monsters[m][10] = speed;
                        monsters[m][11] = 0;
                        break;
                    case patternSplitOuter:
                        monsters[m][0] = (screenWidth / 5 + (spawned - 1) * screenWidth / 5 * 3 - monsters[m][8] / 2) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        break;
                    case patternSplitInner:
                        monsters[m][0] = (screenWidth / 5 * 2 + (spawned - 1) * screenWidth / 5 - monsters[m][8] / 2) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        break;
                    case patternCurveInward:
                        monsters[m][0] = (screenWidth / 5 + (spawned - 1) * screenWidth / 5 * 3 - monsters[m][8] / 2) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        break;
                    case patternArc:
                        monsters[m][0] = (spawned - 1) * (screenWidth - monsters[m][8] / 2) * 10;
                        monsters[m][1] = screenHeight / 5 * 10;
                        monsters[m][10] = speed * (spawned <= 1 ? 1 : -1);
                        monsters[m][11] = speed;
                        break;
                    case patternCurveOutward:
                        monsters[m][0] = (screenWidth / 5 * 2 + (spawned - 1) * screenWidth / 5 - (2 - spawned) * monsters[m][8] / 2) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        break;
                    case patternLeap:
                        monsters[m][0] = screenWidth / 3 * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = speed;
                        break;
                    case patternWander:
                        monsters[m][0] = (random.nextInt() & 0x7fffffff) % (screenWidth - monsters[m][8]) * 10;
                        monsters[m][1] = -monsters[m][9] * 10;
                        monsters[m][10] = 0;
                        monsters[m][11] = 30;
                        monsters[m][17] = -1;
                        break;
                    case patternRandomWalk:
                        monsters[m][0] = (random.nextInt() & 0x7fffffff) % (screenWidth - monsters[m][8]) * 10;
                        monsters[m][1] = 0;
                        monsters[m][10] = 0;
                        monsters[m][11] = 20;
                        monsters[m][17] = 20;
                        break;
                    default:
                        break;
                }
            }
        }
        errorCode = 50008 + pattern;
    }

    /**
     * Draws the growing charge disc. Once the charge is released, it fires the ring twice, at
     * chargeLevel 22 and at 18, four frames apart, then resets.
     */
    private void drawCharge(Graphics graphics) {
        errorCode = 3400;
        if (charging) {
            if (characterType == 1) {
                // chargeLevel / 3 stays within 0–7 because charging stops at 23, matching the 8
                // entries of colorTable.
                graphics.setColor(colorTable[chargeLevel / 3]);
            } else if (characterType == 2) {
                graphics.setColor(colorTable[7 - chargeLevel / 3]);
            } else {
                graphics.setColor(16776960 + 34 * (7 - chargeLevel / 3));
            }
            graphics.fillArc(playerStats[0] + playerWidth / 2 - chargeLevel, playerStats[1] + playerHeight / 2 - chargeLevel, chargeLevel * 2, chargeLevel * 2, 360, 360);
        }
        if (chargeReleased) {
            chargeLevel--;
            if (chargeLevel == 22) {
                fire(chargeShotType);
            }
            if (chargeLevel <= 18) {
                fire(chargeShotType);
                chargeReleased = false;
                chargeLevel = 0;
            }
        }
    }

    /**
     * Curtain effect. Style 0 draws bands that shrink as step grows; when step exceeds
     * screenHeight / 8 (26 on a 208-pixel screen, reached on the 14th frame at +2 per frame),
     * transitionActive is cleared, which the callers wait for. Style 3 opens from the middle.
     */
    private void drawTransition(Graphics graphics, int kind, int step) {
        switch (kind) {
            case 0:
                if (step > screenHeight / 8) {
                    transitionActive = false;
                    break;
                }
                for (int band = 0; band <= screenHeight / 8; band++) {
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight / 8 * band, screenWidth, screenHeight / 8 - step);
                }
                break;
            case 3:
                graphics.setColor(0);
                if (step > screenHeight / 2) {
                    transitionActive = false;
                    break;
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight / 2 - transitionStep);
                graphics.fillRect(0, screenHeight / 2 + transitionStep, screenWidth, screenHeight / 2 - transitionStep);
                break;
            default:
                break;
        }
    }

    /**
     * Moves and draws player and enemy shots, and frees those that leave the screen. Player shots
     * freeze during a bomb; enemy shots also freeze during a boss warning.
     */
    private void drawShots(Graphics graphics, int layer) {
        errorCode = 1999;
        for (int slot = 0; slot < maxPlayerShots; slot++) {
            if (playerShots[slot][2] != -1) {
                if (!bombActive) {
                    if (playerShots[slot][3] != 100) {
                        playerShots[slot][0] += playerShots[slot][4];
                        playerShots[slot][1] += playerShots[slot][5];
                        graphics.drawImage(sprites[playerShots[slot][3]], playerShots[slot][0] / 10, playerShots[slot][1] / 10, 20);
                    } else {
                        // During the countdown in column 2, the sideways speed decays by 1 px per
                        // frame. At count 2 the shot turns straight up at 8 px per frame. Once the
                        // count is 0, steerHoming aims it every frame.
                        if (playerShots[slot][2] >= 1) {
                            playerShots[slot][2]--;
                            playerShots[slot][4] = playerShots[slot][4] > 0 ? playerShots[slot][4] - 10 : playerShots[slot][4] + 10;
                            if (playerShots[slot][2] == 2) {
                                playerShots[slot][4] = 0;
                                playerShots[slot][5] = -80;
                            }
                        } else {
                            steerHoming(slot);
                        }
                        playerShots[slot][0] = playerShots[slot][0] + playerShots[slot][4];
                        playerShots[slot][1] = playerShots[slot][1] + playerShots[slot][5];
                        // Homing shots use the character's own shot image, 16–18.
                        graphics.drawImage(sprites[characterType + 16 - 1], playerShots[slot][0] / 10, playerShots[slot][1] / 10, 20);
                    }
                }
                if (playerShots[slot][0] / 10 <= -bulletWidth || playerShots[slot][0] / 10 > screenWidth) {
                    playerShots[slot][2] = -1;
                }
                if (playerShots[slot][1] / 10 <= -bulletHeight || playerShots[slot][1] / 10 >= screenHeight - bulletHeight) {
                    playerShots[slot][2] = -1;
                }
            }
        }
        for (int slot = 0; slot < maxEnemyShots; slot++) {
            if (enemyShots[slot][2] != -1) {
                if (!bombActive && !bossWarning) {
                    enemyShots[slot][0] = enemyShots[slot][0] + enemyShots[slot][4];
                    enemyShots[slot][1] = enemyShots[slot][1] + enemyShots[slot][5];
                }
                switch (enemyShots[slot][3]) {
                    case attackZombie:
                        // The beam is two 8-px strips of boss frame 2 that grow by one twelfth of
                        // the image height per frame of the attack, with a white fill between
                        // them.
                        graphics.setClip(enemyShots[slot][0] / 10, enemyShots[slot][1] / 10, 8, bossSprites[2].getHeight() / 12 * (bossAttackTimer + 1));
                        graphics.drawImage(bossSprites[2], enemyShots[slot][0] / 10, enemyShots[slot][1] / 10, 20);
                        graphics.setClip(enemyShots[slot][0] / 10 - beamDrift * bossAttackTimer * 2 / 10 + 8, enemyShots[slot][1] / 10, 8,
                                bossSprites[2].getHeight() / 12 * (bossAttackTimer + 1));
                        graphics.drawImage(bossSprites[2], enemyShots[slot][0] / 10 - beamDrift * bossAttackTimer * 2 / 10, enemyShots[slot][1] / 10, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        graphics.fillRect(enemyShots[slot][0] / 10 + 8, enemyShots[slot][1] / 10, -beamDrift * bossAttackTimer * 2 / 10,
                                bossSprites[2].getHeight() / 12 * (bossAttackTimer + 1));
                        break;
                    case attackFrost:
                        // Frost shots sway. The drift flips once the horizontal speed passes three
                        // times the boss's saved speed.
                        if (enemyShots[slot][4] >= savedSpeedX * 3) {
                            beamDrift = -8;
                        } else if (enemyShots[slot][4] <= -(savedSpeedX * 3)) {
                            beamDrift = 8;
                        }
                        enemyShots[slot][4] = enemyShots[slot][4] + beamDrift;
                        graphics.drawImage(bossSprites[5], enemyShots[slot][0] / 10, enemyShots[slot][1] / 10, 20);
                        break;
                    case attackPhantom:
                        graphics.drawImage(bossSprites[8], enemyShots[slot][0] / 10, enemyShots[slot][1] / 10, 20);
                        break;
                    case 13:
                    case 14:
                    case 15:
                        graphics.drawImage(sprites[enemyShots[slot][3]], enemyShots[slot][0] / 10, enemyShots[slot][1] / 10, 20);
                        break;
                    default:
                        break;
                }
                if (enemyShots[slot][3] == attackFrost) {
                    if (enemyShots[slot][0] / 10 <= 0 || enemyShots[slot][0] / 10 + bossSprites[5].getWidth() > screenWidth) {
                        enemyShots[slot][4] = -enemyShots[slot][4];
                    }
                    if (enemyShots[slot][1] / 10 <= 0 || enemyShots[slot][1] / 10 >= screenHeight) {
                        enemyShots[slot][2] = -1;
                    }
                } else {
                    if (enemyShots[slot][0] / 10 <= 0 || enemyShots[slot][0] / 10 > screenWidth) {
                        enemyShots[slot][2] = -1;
                    }
                    if (enemyShots[slot][1] / 10 <= 0 || enemyShots[slot][1] / 10 >= screenHeight) {
                        enemyShots[slot][2] = -1;
                    }
                }
            }
        }
    }

    /**
     * Launches player shots of the given type into free slots. Type 100 is a homing shot, types
     * below 15 are the charged ring, and any other type is a normal volley sized by shotPower.
     * When the pool is full, fewer shots are fired.
     */
    private void fire(int type) {
        errorCode = 19;
        int count = 0;
        busyShots = 0;
        if (soundOn) {
            playSound(shootSound);
        }
        // Type 100 is a homing shot aimed at the first free target.
        if (type == 100) {
            for (int slot = 0; slot < maxPlayerShots; slot++) {
                if (playerShots[slot][2] == -1) {
                    int target = 0;
                    while (true) {
                        if (target >= maxMonsters) {
                            return;
                        }
                        // Eligible targets are ordinary monsters not yet claimed (state 1) and any
                        // active elite or boss. Claiming sets state 2, so successive homing shots
                        // spread over different monsters.
                        if (monsters[target][4] == 1 || monsters[target][15] > 1 && monsters[target][4] != -1) {
                            break;
                        }
                        target++;
                    }
                    playerShots[slot][7] = target;
                    monsters[target][4] = 2;
                    // Column 2 is the homing countdown that drawShots runs down.
                    playerShots[slot][2] = 9;
                    playerShots[slot][3] = 100;
                    playerShots[slot][0] = aimX * 10;
                    playerShots[slot][1] = aimY * 10;
                    playerShots[slot][6] = 25;
                    // The shot first moves vertically toward the target and sideways away from it
                    // at 8 px per frame, or inward when the player is near a screen edge, so it
                    // curls in.
                    playerShots[slot][5] = playerShots[slot][1] > monsters[playerShots[slot][7]][1] + monsters[playerShots[slot][7]][9] / 2 * 10 ? -20 : 20;
                    if (playerStats[0] < 19) {
                        playerShots[slot][4] = 80;
                        return;
                    }
                    if (playerStats[0] > 90) {
                        playerShots[slot][4] = -80;
                        return;
                    }
                    playerShots[slot][4] = playerShots[slot][0] > monsters[playerShots[slot][7]][0] + monsters[playerShots[slot][7]][8] / 2 * 10 ? 80 : -80;
                    return;
                }
            }
            return;
        }
        // Types below 15 are the charged ring shots.
        if (type < 15) {
            for (int slot = 0; slot < maxPlayerShots; slot++) {
                if (playerShots[slot][2] == -1) {
                    // At most 24 ring bullets, one per spreadTable entry. Column 7 records 100 +
                    // the entry.
                    if (++count >= 25) {
                        return;
                    }
                    playerShots[slot][2] = 1;
                    if (type == chargeShotShadow) {
                        if (count % 2 == 0) {
                            playerShots[slot][3] = imgPlayerShotA;
                        } else {
                            playerShots[slot][3] = imgPlayerShotB;
                        }
                        playerShots[slot][6] = 50;
                    } else {
                        playerShots[slot][3] = imgPlayerShotC;
                        playerShots[slot][6] = 50;
                    }
                    // Bullets start 3/4 of the table radius from the player's centre (30 tenths,
                    // i.e. 3 px) and move at twice the table vector, 8 px per frame.
                    playerShots[slot][0] = (playerStats[0] + playerWidth / 2) * 10 + spreadTable[count - 1][0] / 4 * 3;
                    playerShots[slot][1] = (playerStats[1] + playerHeight / 2) * 10 + spreadTable[count - 1][1] / 4 * 3;
                    playerShots[slot][6] = 100;
                    playerShots[slot][4] = spreadTable[count - 1][0] * 2;
                    playerShots[slot][5] = spreadTable[count - 1][1] * 2;
                    playerShots[slot][7] = 100 + count - 1;
                }
            }
            return;
        }
        // Velocity pattern for character 3's fanned volleys. Entries are scaled by (fireRate + 1)
        // * 3 / 2, so with fireRate 3 the centre shot moves 20 * 4 * 3 / 2 = 120 tenths, i.e. 12
        // px per frame.
        int[][] fan = { { -5, 18 }, { -3, 19 }, { 0, 20 }, { 3, 19 }, { 5, 18 } };
        switch (shotPower) {
            case 1:
                for (int slot = 0; slot < maxPlayerShots; slot++) {
                    if (playerShots[slot][2] == -1) {
                        if (++count > 2) {
                            break;
                        }
                        playerShots[slot][0] = (playerStats[0] + playerWidth / 2 + (bulletWidth + 1) * (count - 2)) * 10;
                        playerShots[slot][1] = (playerStats[1] + bulletHeight / 2) * 10;
                        playerShots[slot][2] = 1;
                        playerShots[slot][3] = type;
                        playerShots[slot][4] = 0;
                        // With fireRate 3 this is -120 tenths, i.e. 12 px per frame upward.
                        playerShots[slot][5] = -20 * (fireRate + 1) * 3 / 2;
                        playerShots[slot][7] = -1;
                        switch (characterType) {
                            case 1:
                            case 2:
                                // Each bullet deals 25 for characters 1 and 2 and 40 for character
                                // 3.
                                playerShots[slot][6] = 25;
                                break;
                            case 3:
                                playerShots[slot][6] = 40;
                                break;
                            default:
                                break;
                        }
                    } else {
                        busyShots++;
                    }
                }
                break;
            case 2:
                for (int slot = 0; slot < maxPlayerShots; slot++) {
                    if (playerShots[slot][2] == -1) {
                        if (++count > 3) {
                            break;
                        }
                        playerShots[slot][2] = 1;
                        playerShots[slot][3] = shotType;
                        if (characterType == 3) {
                            playerShots[slot][6] = 40;
                            playerShots[slot][0] = (playerStats[0] + playerWidth / 2 + (bulletWidth + 1) * (count - 2) - bulletWidth / 2) * 10;
                            playerShots[slot][1] = (playerStats[1] + bulletHeight / 2) * 10;
                            // count runs 1–3 here, so the middle three fan entries are used.
                            playerShots[slot][4] = fan[count][0] * (fireRate + 1) * 3 / 2;
                            playerShots[slot][5] = -fan[count][1] * (fireRate + 1) * 3 / 2;
                            playerShots[slot][7] = -1;
                        } else {
                            playerShots[slot][6] = 25;
                            playerShots[slot][0] = (playerStats[0] + playerWidth / 2 + bulletWidth * (count - 2) - bulletWidth / 2) * 10;
                            // Odd-numbered bullets start one bullet height higher, staggering the
                            // volley.
                            if (count % 2 == 1) {
                                playerShots[slot][1] = (playerStats[1] + bulletHeight / 2 - bulletHeight) * 10;
                            } else {
                                playerShots[slot][1] = (playerStats[1] + bulletHeight / 2) * 10;
                            }
                            playerShots[slot][4] = 0;
                            playerShots[slot][5] = -20 * (fireRate + 1) * 3 / 2;
                            playerShots[slot][7] = -1;
                        }
                    } else {
                        busyShots++;
                    }
                }
                break;
            case 3:
                for (int slot = 0; slot < maxPlayerShots; slot++) {
                    if (playerShots[slot][2] == -1) {
                        if (++count > 5) {
                            break;
                        }
                        playerShots[slot][2] = 1;
                        playerShots[slot][3] = shotType;
                        if (characterType == 3) {
                            playerShots[slot][0] = (playerStats[0] + playerWidth / 2 + bulletWidth * (count - 3) - bulletWidth / 2) * 10;
                            playerShots[slot][1] = (playerStats[1] + bulletHeight / 2) * 10;
                            playerShots[slot][6] = 40;
                            playerShots[slot][4] = fan[count - 1][0] * (fireRate + 1) * 3 / 2;
                            playerShots[slot][5] = -fan[count - 1][1] * (fireRate + 1) * 3 / 2;
                            playerShots[slot][7] = -1;
                        } else {
                            playerShots[slot][6] = 25;
                            playerShots[slot][0] = (playerStats[0] + playerWidth / 2 + bulletWidth * (count - 3) - bulletWidth / 2) * 10;
                            if (count % 2 == 1) {
                                playerShots[slot][1] = (playerStats[1] + bulletHeight / 2 - bulletHeight) * 10;
                            } else {
                                playerShots[slot][1] = (playerStats[1] + bulletHeight / 2) * 10;
                            }
                            playerShots[slot][4] = 0;
                            playerShots[slot][5] = -20 * (fireRate + 1) * 3 / 2;
                            playerShots[slot][7] = -1;
                        }
                    } else {
                        busyShots++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the bomb animation as bombState[2] counts down from 28, then applies the damage and
     * ends the bomb. Frames 27–20 flash the screen and grow a disc from 26 to 40 px radius. Frames
     * 19–16 draw rays. Frames 15–0 draw sparks.
     */
    private void drawBomb(Graphics graphics) {
        errorCode = 2222;
        if (bombState[2] > 0) {
            bombState[2]--;
            if (bombState[2] >= 20) {
                if (bombState[2] % 3 >= 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else if (bombState[2] % 3 >= 1) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (characterType == 1) {
                    // 27 - bombState[2] runs 0–7 across these frames, matching colorTable.
                    graphics.setColor(colorTable[27 - bombState[2]]);
                } else if (characterType == 2) {
                    graphics.setColor(colorTable[bombState[2] - 20]);
                } else {
                    graphics.setColor(16776960 + 34 * (27 - bombState[2]));
                }
                int step = bombState[2] - 20;
                graphics.fillArc(screenWidth / 2 - (20 - step) * 2, screenHeight / 2 - (20 - step) * 2, (20 - step) * 4, (20 - step) * 4, 360, 360);
            } else if (bombState[2] > 15) {
                drawRays(graphics, screenWidth / 2, screenHeight / 2, 25 - bombState[2]);
            } else {
                switch (bombState[0]) {
                    case bombShadow:
                        for (int spark = 0; spark < bombSparks.length; spark++) {
                            if (bombState[2] % 2 == 1) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            bombSparks[spark][2]++;
                            if (bombSparks[spark][2] == 7) {
                                for (int other = 0; other < bombSparks.length; other++) {
                                    bombSparks[other][0] = (random.nextInt() & 0xfffffff) % 3 * 40 + 15;
                                    bombSparks[other][1] = (random.nextInt() & 0xfffffff) % 3 * 40;
                                }
                                bombSparks[spark][2] = 0;
                            }
                            if (bombSparks[spark][2] >= 3) {
                                graphics.drawImage(sprites[imgBomb + 1], bombSparks[spark][0] - 9, bombSparks[spark][1], 20);
                            }
                            if (bombSparks[spark][2] >= 5) {
                                graphics.drawImage(sprites[imgBomb + 2], bombSparks[spark][0] + 4, bombSparks[spark][1] + 9, 20);
                            }
                            if (bombSparks[spark][2] >= 1) {
                                graphics.drawImage(sprites[imgBomb], bombSparks[spark][0], bombSparks[spark][1], 20);
                            }
                        }
                        break;
                    case bombFlame:
                        for (int spark = 0; spark < bombSparks.length; spark++) {
                            if (bombState[2] % 2 == 1) {
                                graphics.setColor(16776960);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            if (bombState[2] % 4 <= 1) {
                                bombSparks[spark][2]++;
                            }
                            if (bombSparks[spark][2] == 3) {
                                bombSparks[spark][2] = 0;
                            }
                            graphics.drawImage(sprites[imgBurst + bombSparks[spark][2]], bombSparks[spark][0], bombSparks[spark][1], 20);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Damage lands once, after the animation. bossAttacking is cleared, so a boss attack
            // in progress stops.
            applyBomb();
            bossAttacking = false;
            bombActive = false;
            bombCount--;
        }
    }

    /**
     * Eight ray directions, each drawn both ways from the centre and 5–19 lines thick. The length
     * grows with step.
     */
    private void drawRays(Graphics graphics, int centerX, int centerY, int step) {
        int[][] rays = { { 1, 16, 5 + (random.nextInt() & 0xfffffff) % 15 }, { 5, 12, 5 + (random.nextInt() & 0xfffffff) % 15 },
                { 13, 4, 5 + (random.nextInt() & 0xfffffff) % 15 }, { 17, 0, 5 + (random.nextInt() & 0xfffffff) % 15 },
                { -5, 12, 5 + (random.nextInt() & 0xfffffff) % 15 }, { -9, 8, 5 + (random.nextInt() & 0xfffffff) % 15 },
                { -13, 4, 5 + (random.nextInt() & 0xfffffff) % 15 }, { -15, 2, 5 + (random.nextInt() & 0xfffffff) % 15 } };
        for (int ray = 0; ray < rays.length; ray++) {
            for (int width = 0; width < rays[ray][2]; width++) {
                if (characterType <= 2) {
                    if (step % 2 == 0) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(0);
                    }
                } else {
                    graphics.setColor(16776960 + 17 * step);
                }
                graphics.drawLine(centerX, centerY, centerX + rays[ray][0] * step + width, centerY + rays[ray][1] * step + width);
                graphics.drawLine(centerX, centerY, centerX - rays[ray][0] * step - width, centerY - rays[ray][1] * step - width);
            }
        }
    }

    /**
     * Starts only when no animation is running. Every monster later takes 500 damage, before the
     * multipliers in hitMonster.
     */
    private void startBomb(int type) {
        if (bombState[2] <= 0) {
            bombState[0] = type;
            bombState[2] = 28;
            switch (type) {
                case bombShadow:
                    bombState[1] = 500;
                    for (int spark = 0; spark < bombSparks.length; spark++) {
                        // Style 0 sparks sit on a grid of 40 px cells.
                        bombSparks[spark][0] = ((random.nextInt() & 0xfffffff) % 3 + 1) * 40;
                        bombSparks[spark][1] = (random.nextInt() & 0xfffffff) % 3 * 40;
                        bombSparks[spark][2] = (random.nextInt() & 0xfffffff) % 6;
                    }
                    break;
                case bombFlame:
                    {
                        bombState[1] = 500;
                        int[][] positions = { { 59, 15 }, { 58, 37 }, { 34, 44 }, { 81, 40 }, { 57, 59 }, { 45, 79 }, { 74, 76 }, { 29, 95 },
                                { 93, 93 } };
                        for (int spark = 0; spark < bombSparks.length; spark++) {
                            bombSparks[spark][0] = positions[spark][0];
                            bombSparks[spark][1] = positions[spark][1];
                            bombSparks[spark][2] = (random.nextInt() & 0xfffffff) % 3;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Damages every live monster once with bombState[1] and scatters explosions over a boss that
     * survives.
     */
    private void applyBomb() {
        if (bombActive) {
            for (int m = 0; m < maxMonsters; m++) {
                if (monsters[m][4] != -1) {
                    hitMonster(m, bombState[1]);
                }
                if (monsters[m][4] != -1 && monsters[m][15] == 3) {
                    int extra = (random.nextInt() & 0x7fffffff) % 6;
                    for (int n = 0; n < 7 + extra; n++) {
                        scatterX = random.nextInt() % 20 * 3;
                        scatterY = random.nextInt() % 20 * 3;
                        addEffect(monsters[m][0] / 10 + scatterX, monsters[m][1] / 10 + scatterY, (random.nextInt() & 0x7fffffff) % 6, -1);
                    }
                }
            }
        }
    }

    /**
     * Tests player shots against monsters, then the player's three hit boxes against monsters and
     * enemy shots. Tenths are divided by 10 before comparing with pixel sizes.
     */
    private void checkCollisions() {
        errorCode = 20;
        collisionCount = 0;
        int boxX = 0;
        int boxY = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        for (int slot = 0; slot < maxPlayerShots; slot++) {
            if (playerShots[slot][2] != -1) {
                for (int m = 0; m < maxMonsters; m++) {
                    if (monsters[m][4] != -1) {
                        // Bosses, elites and type 7 use a smaller body box. Offsets are in tenths
                        // (210 is 21 px) and sizes are in pixels.
                        if (monsters[m][15] == 3) {
                            if (monsters[m][2] == 3) {
                                boxX = monsters[m][0] + 210;
                                boxY = monsters[m][1] + 30;
                                boxWidth = 21;
                                boxHeight = 40;
                            } else if (monsters[m][2] == 6) {
                                boxX = monsters[m][0] + 140;
                                boxY = monsters[m][1] + 90;
                                boxWidth = 38;
                                boxHeight = 47;
                            } else if (monsters[m][2] == 0) {
                                boxX = monsters[m][0] + 150;
                                boxY = monsters[m][1] + 280;
                                boxWidth = 39;
                                boxHeight = 34;
                            }
                        } else if (monsters[m][15] == 2) {
                            if (monsters[m][2] == 0) {
                                boxX = monsters[m][0] + 70;
                                boxY = monsters[m][1] + 110;
                                boxWidth = 15;
                                boxHeight = 19;
                            } else if (monsters[m][2] == 2) {
                                boxX = monsters[m][0] + 80;
                                boxY = monsters[m][1] + 80;
                                boxWidth = 9;
                                boxHeight = 22;
                            }
                        } else if (monsters[m][2] == 7) {
                            boxX = monsters[m][0] + 90;
                            boxY = monsters[m][1] + 80;
                            boxWidth = 8;
                            boxHeight = 14;
                        } else {
                            boxX = monsters[m][0];
                            boxY = monsters[m][1];
                            boxWidth = monsters[m][8];
                            boxHeight = monsters[m][9];
                        }
                        // Overlap test on each axis: the shot's span starts before the box and
                        // reaches it, or starts inside it. The player shot box is bulletWidth by
                        // bulletHeight pixels.
                        if ((playerShots[slot][0] / 10 + bulletWidth >= boxX / 10 && playerShots[slot][0] / 10 <= boxX / 10
                                || playerShots[slot][0] / 10 <= boxX / 10 + boxWidth && playerShots[slot][0] / 10 >= boxX / 10) && (playerShots[slot][1] / 10 + bulletHeight
                                >= boxY / 10 && playerShots[slot][1] / 10 <= boxY / 10
                                || playerShots[slot][1] / 10 <= boxY / 10 + boxHeight && playerShots[slot][1] / 10 >= boxY / 10)) {
                            // A shot hits at most one monster.
                            playerShots[slot][2] = -1;
                            if (soundOn) {
                                playSound(hitSound);
                            }
                            errorCode = 202;
                            hitMonster(m, playerShots[slot][6]);
                            break;
                        }
                    }
                }
            }
        }
        // No contact damage while dying, invincible or shielded.
        if (!dying && invincibleTimer <= 0 && !shielded) {
            for (int part = 0; part <= 2; part++) {
                for (int m = 0; m < maxMonsters; m++) {
                    // Contact hurts only when the monster's element differs from the player's and
                    // neither is the neutral 15, or when the monster is a boss. Same-coloured
                    // monsters pass through.
                    if (monsters[m][4] != -1 && (monsters[m][18] != playerElement && playerElement != 15 && monsters[m][18] != 15 || monsters[m][15] == 3) && (playerStats[0]
                            + hitBoxes[hitBoxBase + hitBoxDirection + part][0] + hitBoxes[hitBoxBase + hitBoxDirection + part][2] >= monsters[m][0] / 10
                            && playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0] <= monsters[m][0] / 10 || playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0]
                            <= monsters[m][0] / 10 + monsters[m][8] && playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0] >= monsters[m][0] / 10) && (playerStats[1]
                            + hitBoxes[hitBoxBase + hitBoxDirection + part][1] + hitBoxes[hitBoxBase + hitBoxDirection + part][3] >= monsters[m][1] / 10
                            && playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1] <= monsters[m][1] / 10 || playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1]
                            <= monsters[m][1] / 10 + monsters[m][9] && playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1] >= monsters[m][1] / 10)) {
                        errorCode = 203;
                        if (soundOn) {
                            playSound(hitSound);
                        }
                        hurtPlayer(m, monsters[m][21], 0, boxWidth, part);
                        // part = 5 and m = maxMonsters end the search after the first hit.
                        part = 5;
                        m = maxMonsters;
                    }
                }
                for (int shot = 0; shot < maxEnemyShots && part < 5; shot++) {
                    if (enemyShots[shot][2] != -1) {
                        int shotBoxHeight;
                        // Box size for each enemy shot kind. The beam's width grows with its drift
                        // and its height grows with the attack timer.
                        switch (enemyShots[shot][3]) {
                            case attackZombie:
                                boxWidth = -beamDrift * bossAttackTimer * 2 / 10 + 16;
                                shotBoxHeight = bossSprites[2].getHeight() / 12 * (bossAttackTimer + 1);
                                break;
                            case attackFrost:
                                boxWidth = 5;
                                shotBoxHeight = 7;
                                break;
                            case attackPhantom:
                                boxWidth = 15;
                                shotBoxHeight = 32;
                                break;
                            default:
                                boxWidth = 5;
                                shotBoxHeight = 5;
                                break;
                        }
                        if ((playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0] + hitBoxes[hitBoxBase + hitBoxDirection + part][2] >= enemyShots[shot][0] / 10
                                && playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0] <= enemyShots[shot][0] / 10 || playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0]
                                <= enemyShots[shot][0] / 10 + boxWidth && playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0] >= enemyShots[shot][0] / 10) && (playerStats[1]
                                + hitBoxes[hitBoxBase + hitBoxDirection + part][1] + hitBoxes[hitBoxBase + hitBoxDirection + part][3] >= enemyShots[shot][1] / 10
                                && playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1] <= enemyShots[shot][1] / 10 || playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1]
                                <= enemyShots[shot][1] / 10 + shotBoxHeight && playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1] >= enemyShots[shot][1] / 10)) {
                            errorCode = 204;
                            // The beam stays after a hit; other shots are used up.
                            if (enemyShots[shot][3] != 2) {
                                enemyShots[shot][2] = -1;
                            }
                            if (soundOn) {
                                playSound(hitSound);
                            }
                            hurtPlayer(shot, enemyShots[shot][6], 1, boxWidth, part);
                            part = 5;
                            shot = 30;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts an explosion in the first of 20 free slots; when all are busy the effect is dropped.
     * Kind 1 shows sprites 8–12 and other kinds 10–12. delay frames pass before it appears.
     */
    private void addEffect(int x, int y, int delay, int kind) {
        int slot = 0;
        while (slot < maxEffects) {
            if (effects[slot][2] != -1) {
                slot++;
                continue;
            }
            effects[slot][0] = x;
            effects[slot][1] = y;
            effects[slot][2] = 0;
            if (kind == 1) {
                effects[slot][3] = imgExplosion;
                effects[slot][4] = 4;
            } else {
                effects[slot][3] = 10;
                effects[slot][4] = 2;
            }
            effects[slot][5] = delay;
            break;
        }
    }

    /**
     * Sprites are drawn 7 px up and to the left of the stored point, centring the explosion on it.
     */
    private void drawEffects(Graphics graphics) {
        errorCode = 21000;
        for (int slot = 0; slot < maxEffects; slot++) {
            if (effects[slot][2] != -1) {
                if (effects[slot][5] <= 0) {
                    graphics.drawImage(sprites[effects[slot][3] + effects[slot][2]], effects[slot][0] - 7, effects[slot][1] - 7, 20);
                    effects[slot][2]++;
                    if (effects[slot][2] > effects[slot][4]) {
                        effects[slot][2] = -1;
                    }
                } else {
                    effects[slot][5]--;
                }
            }
        }
    }

    /**
     * Bosses fire fixed spreads from points on their body, chosen by stage. Elites fire a spread
     * of 3 or 4. Ordinary monsters fire one shot aimed at the player's centre.
     */
    private void monsterFire(int volley, int m) {
        errorCode = 22;
        if (monsters[m][15] == 3) {
            if (stageNumber == 2) {
                fireSpread(monsters[m][0] + 160 + monsters[m][10], monsters[m][1] + 550, 4, m, 13);
                fireSpread(monsters[m][0] + 480 + monsters[m][10], monsters[m][1] + 550, 4, m, 14);
            }
            if (stageNumber == 4) {
                fireSpread(monsters[m][0] + 200 + monsters[m][10], monsters[m][1] + 300, 5, m, 13);
                fireSpread(monsters[m][0] + 400 + monsters[m][10], monsters[m][1] + 300, 5, m, 14);
            }
            if (stageNumber == 6 || stageNumber == 0) {
                fireSpread(monsters[m][0] + 40 + monsters[m][10], monsters[m][1] + 410, 4, m, 13);
                fireSpread(monsters[m][0] + 600 + monsters[m][10], monsters[m][1] + 220, 5, m, 13);
                fireSpread(monsters[m][0] + 320 + monsters[m][10], monsters[m][1] + 480, 4, m, 14);
            }
        }
        if (monsters[m][15] == 2) {
            int count;
            if (monsters[m][2] == 0) {
                count = 3;
            } else {
                count = 4;
            }
            fireSpread(monsters[m][0] + monsters[m][8] * 5, monsters[m][1] + monsters[m][9] * 10, count, m, 0);
        }
        int slot = 0;
        // The aimed shot is for kind 1 only; other kinds skip every slot.
        while (slot < maxEnemyShots) {
            if (enemyShots[slot][2] != -1 || monsters[m][15] != 1) {
                slot++;
                continue;
            }
            enemyShots[slot][2] = 1;
            enemyShots[slot][6] = monsters[m][20];
            enemyShots[slot][3] = monsters[m][18];
            int targetX = (playerStats[0] + playerWidth / 2) * 10;
            int targetY = (playerStats[1] + playerHeight / 2) * 10;
            enemyShots[slot][0] = monsters[m][0] + monsters[m][8] * 5;
            enemyShots[slot][1] = monsters[m][1] + monsters[m][9] * 10;
            int deltaX = targetX - enemyShots[slot][0];
            int deltaY = targetY - enemyShots[slot][1];
            if (deltaX == 0 && deltaY == 0) {
                enemyShots[slot][2] = -1;
            } else {
                int absX;
                if (deltaX < 0) {
                    absX = -deltaX;
                } else {
                    absX = deltaX;
                }
                int absY;
                if (deltaY < 0) {
                    absY = -deltaY;
                } else {
                    absY = deltaY;
                }
                // Manhattan distance keeps |vx| + |vy| near (speed + 2) * 15 without a square
                // root. Speed 2 gives 60, i.e. about 6 px per frame in total. A monster exactly on
                // the target fires no shot.
                int distance = absX + absY;
                enemyShots[slot][4] = (monsters[m][13] + 2) * 15 * deltaX / distance;
                enemyShots[slot][5] = (monsters[m][13] + 2) * 15 * deltaY / distance;
            }
            break;
        }
    }

    /**
     * Fires count shots fanned across arcTable, scaled by speed / 2. They go downward, or upward
     * when the player's centre is above the monster's top edge. count 3 uses entries 6, 10 and 14;
     * count 4 uses 4, 8, 12 and 16; count 5 uses 4, 7, 10, 13 and 16.
     */
    private void fireSpread(int x, int y, int count, int m, int shotImage) {
        int fired = 0;
        errorCode = 50;
        int targetY = (playerStats[1] + playerHeight / 2) * 10;
        for (int slot = 0; slot < maxEnemyShots; slot++) {
            if (enemyShots[slot][2] == -1) {
                if (++fired > count) {
                    return;
                }
                enemyShots[slot][2] = 1;
                enemyShots[slot][6] = monsters[m][20];
                if (monsters[m][15] == 3) {
                    enemyShots[slot][3] = shotImage;
                } else {
                    enemyShots[slot][3] = monsters[m][18];
                }
                enemyShots[slot][0] = x;
                enemyShots[slot][1] = y;
                switch (count) {
                    case 3:
                        enemyShots[slot][4] = arcTable[4 * fired + 2][0] * monsters[m][13] / 2;
                        if (targetY < monsters[m][1]) {
                            enemyShots[slot][5] = -arcTable[4 * fired + 2][1] * monsters[m][13] / 2;
                            break;
                        }
                        enemyShots[slot][5] = arcTable[4 * fired + 2][1] * monsters[m][13] / 2;
                        break;
                    case 4:
                        enemyShots[slot][4] = arcTable[4 * fired][0] * monsters[m][13] / 2;
                        if (targetY < monsters[m][1]) {
                            enemyShots[slot][5] = -arcTable[4 * fired][1] * monsters[m][13] / 2;
                            break;
                        }
                        enemyShots[slot][5] = arcTable[4 * fired][1] * monsters[m][13] / 2;
                        break;
                    case 5:
                        enemyShots[slot][4] = arcTable[3 * fired + 1][0] * monsters[m][13] / 2;
                        if (targetY < monsters[m][1]) {
                            enemyShots[slot][5] = -arcTable[3 * fired + 1][1] * monsters[m][13] / 2;
                            break;
                        }
                        enemyShots[slot][5] = arcTable[3 * fired + 1][1] * monsters[m][13] / 2;
                        break;
                    case 6:
                        enemyShots[slot][4] = arcTable[3 * fired - 1][0] * monsters[m][13] / 2;
                        if (targetY < monsters[m][1]) {
                            enemyShots[slot][5] = -arcTable[3 * fired - 1][1] * monsters[m][13] / 2;
                            break;
                        }
                        enemyShots[slot][5] = arcTable[3 * fired - 1][1] * monsters[m][13] / 2;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Drops item type (0–6, also its sprite index) centred on x, y in tenths. Subtracting width *
     * 5 tenths removes half the width, e.g. 6 px for a 12-px icon. Speeds are random, 15–24 tenths
     * per frame, with random signs. The item is not created when all 10 slots are taken.
     */
    private void dropItem(int type, int x, int y) {
        int slot = 0;
        while (slot < maxItems) {
            if (items[slot][itemColState] != -1) {
                slot++;
                continue;
            }
            items[slot][itemColType] = type;
            items[slot][itemColWidth] = sprites[items[slot][itemColType]].getWidth();
            items[slot][itemColHeight] = sprites[items[slot][itemColType]].getHeight();
            items[slot][itemColX] = x - items[slot][itemColWidth] * 5;
            items[slot][itemColY] = y - items[slot][itemColHeight] * 5;
            items[slot][itemColState] = 1;
            items[slot][itemColAge] = 0;
            int coinX = (random.nextInt() & 0x7fffffff) % 2;
            items[slot][itemColSpeedX] = ((random.nextInt() & 0x7fffffff) % 10 + 15) * (coinX == 1 ? -1 : 1);
            int coinY = (random.nextInt() & 0x7fffffff) % 2;
            items[slot][itemColSpeedY] = ((random.nextInt() & 0x7fffffff) % 10 + 15) * (coinY == 1 ? -1 : 1);
            break;
        }
    }

    /**
     * Items bounce off the sides and the top. They bounce off the bottom only during their first 9
     * frames; after that they may fall out and are freed below the screen.
     */
    private void drawItems(Graphics graphics) {
        errorCode = 1998;
        for (int slot = 0; slot < maxItems; slot++) {
            if (items[slot][itemColState] != -1) {
                if (!bombActive) {
                    if (items[slot][itemColX] / 10 + items[slot][itemColSpeedX] / 10 >= 0 && items[slot][itemColX] / 10 + items[slot][itemColSpeedX] / 10 <= screenWidth - items[slot][itemColWidth]) {
                        if (items[slot][itemColY] / 10 + items[slot][itemColSpeedY] / 10 < 0) {
                            items[slot][itemColSpeedY] = -items[slot][itemColSpeedY];
                        } else if (items[slot][itemColAge] < 9 && items[slot][itemColY] / 10 + items[slot][itemColSpeedY] / 10 > screenHeight - items[slot][itemColHeight]) {
                            items[slot][itemColSpeedY] = -items[slot][itemColSpeedY];
                        }
                    } else {
                        items[slot][itemColSpeedX] = -items[slot][itemColSpeedX];
                    }
                    if (items[slot][itemColAge] > 9 && items[slot][itemColY] / 10 > screenHeight) {
                        items[slot][itemColState] = -1;
                    }
                    items[slot][itemColAge]++;
                    items[slot][itemColX] = items[slot][itemColX] + items[slot][itemColSpeedX];
                    items[slot][itemColY] = items[slot][itemColY] + items[slot][itemColSpeedY];
                }
                graphics.drawImage(sprites[items[slot][itemColType]], items[slot][itemColX] / 10, items[slot][itemColY] / 10, 20);
            }
        }
    }

    /**
     * Picks up items that overlap the player box shrunk by playerHitInset. A pickup that cannot
     * help (power at 3, a full bar, shield at 200 frames) gives 100 points instead.
     */
    private void collectItems() {
        errorCode = 1221;
        for (int slot = 0; slot < maxItems; slot++) {
            if (items[slot][itemColState] != -1 && (playerStats[0] + playerWidth - playerHitInset[0] >= items[slot][itemColX] / 10 && playerStats[0] + playerHitInset[0] <= items[slot][itemColX] / 10
                    || playerStats[0] + playerHitInset[0] <= items[slot][itemColX] / 10 + items[slot][itemColWidth] && playerStats[0] + playerHitInset[0] >= items[slot][itemColX] / 10) && (playerStats[1] + playerHeight
                    - playerHitInset[2] >= items[slot][itemColY] / 10 && playerStats[1] + playerHitInset[1] <= items[slot][itemColY] / 10
                    || playerStats[1] + playerHitInset[1] <= items[slot][itemColY] / 10 + items[slot][itemColHeight] && playerStats[1] + playerHitInset[1] >= items[slot][itemColY] / 10)) {
                items[slot][itemColState] = -1;
                if (soundOn) {
                    playSound(menuSound);
                }
                switch (items[slot][itemColType]) {
                    case pickupScore:
                        totalScore += 10;
                        missionScore += 10;
                        break;
                    case pickupShield:
                        shielded = true;
                        shieldFrame = 0;
                        // Each shield adds 100 frames, up to 200.
                        if (shieldDuration < 200) {
                            shieldDuration += 100;
                            break;
                        }
                        totalScore += 100;
                        missionScore += 100;
                        break;
                    case pickupPower:
                        if (shotPower == 3) {
                            totalScore += 100;
                            missionScore += 100;
                            break;
                        }
                        shotPower++;
                        break;
                    case pickupEnergy:
                        if (playerStats[4] == 100) {
                            totalScore += 100;
                            missionScore += 100;
                            break;
                        }
                        playerStats[4] = playerStats[4] + 50;
                        if (playerStats[4] > 100) {
                            playerStats[4] = 100;
                        }
                        break;
                    case pickupHealth:
                        if (playerStats[3] == 100) {
                            totalScore += 100;
                            missionScore += 100;
                            break;
                        }
                        playerStats[3] = playerStats[3] + 50;
                        if (playerStats[3] > 100) {
                            playerStats[3] = 100;
                        }
                        break;
                    case pickupBomb:
                        bombCount++;
                        if (bombCount > 9) {
                            bombCount = 9;
                        }
                        break;
                    case pickupLife:
                        lives++;
                        if (lives > 9) {
                            lives = 9;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the single shot for the current boss attack in the first free slot and stores its
     * slot in beamShot. Attack 2 is the beam, 5 the swaying frost shot and 8 the fast falling
     * shot.
     */
    private void bossFire(int m) {
        errorCode = 4520;
        for (int slot = 0; slot < maxEnemyShots; slot++) {
            if (enemyShots[slot][2] == -1) {
                enemyShots[slot][3] = bossAttack;
                beamShot = slot;
                enemyShots[slot][2] = 1;
                switch (bossAttack) {
                    case attackZombie:
                        enemyShots[slot][6] = 40;
                        enemyShots[slot][0] = monsters[m][0] + (monsters[m][8] - bossSprites[2].getWidth()) * 5;
                        enemyShots[slot][1] = monsters[m][1] + monsters[m][9] * 10;
                        enemyShots[slot][4] = -30;
                        // The beam's drift starts equal to its horizontal speed, -30.
                        beamDrift = enemyShots[beamShot][4];
                        enemyShots[slot][5] = 0;
                        break;
                    case attackFrost:
                        enemyShots[slot][6] = 35;
                        enemyShots[slot][0] = monsters[m][0] + 300;
                        enemyShots[slot][1] = monsters[m][1] + 100;
                        enemyShots[slot][4] = monsters[m][10] * 3;
                        enemyShots[slot][5] = 20;
                        break;
                    case attackPhantom:
                        enemyShots[slot][6] = 35;
                        enemyShots[slot][0] = monsters[m][0] + 310;
                        enemyShots[slot][1] = monsters[m][1] + 450;
                        enemyShots[slot][4] = 0;
                        enemyShots[slot][5] = 100;
                        break;
                    default:
                        break;
                }
                // Ends the loop, so only one shot is created per call.
                slot = 30;
            }
        }
    }

    /**
     * Spawns the spawnTable entries whose map row has been reached. The scan stops at the first
     * entry not yet reached, so reached rows must come first in the table. Each reached entry
     * spawns on every fourth tick until its count runs out. Types below 4 are elites and set
     * eliteActive.
     */
    private void spawnWave() {
        if (!spawnsStopped) {
            // At offset 1024 - scrollSpeed every count is refilled from column 4, so the waves
            // repeat.
            if (mapView.scrollY == 1024 - scrollSpeed) {
                for (int entry = 0; entry < spawnCount; entry++) {
                    spawnTable[entry][3] = spawnTable[entry][4];
                }
            }
            for (int entry = 0; entry < spawnCount; entry++) {
                if (mapView.scrollY / 16 <= spawnTable[entry][2]) {
                    if (tick % 4 == 1 && spawnTable[entry][3] > 0) {
                        if (spawnTable[entry][0] < 4) {
                            eliteActive = true;
                            spawnMonsters(spawnTable[entry][0], 1, spawnTable[entry][1]);
                        } else {
                            spawnMonsters(spawnTable[entry][0], 0, spawnTable[entry][1]);
                        }
                        spawnTable[entry][3]--;
                    }
                } else {
                    entry = spawnCount;
                }
            }
        }
    }

    /**
     * Draws score as seven digit sprites 8 px apart, most significant first, with leading zeros:
     * 1234567 shows every digit, and 4560 shows as 0004560. The first place has a sprite only for
     * values below 10,000,000.
     */
    private void drawScore(Graphics graphics, int score, int x, int y) {
        errorCode = 10000;
        this.digitRemainder = score;
        digit = this.digitRemainder / 1000000;
        this.digitRemainder %= 1000000;
        graphics.drawImage(sprites[imgDigits + digit], x, y, 20);
        digit = this.digitRemainder / 100000;
        this.digitRemainder %= 100000;
        graphics.drawImage(sprites[imgDigits + digit], x + 8, y, 20);
        digit = this.digitRemainder / 10000;
        this.digitRemainder %= 10000;
        graphics.drawImage(sprites[imgDigits + digit], x + 16, y, 20);
        digit = this.digitRemainder / 1000;
        this.digitRemainder %= 1000;
        graphics.drawImage(sprites[imgDigits + digit], x + 24, y, 20);
        digit = this.digitRemainder / 100;
        this.digitRemainder %= 100;
        graphics.drawImage(sprites[imgDigits + digit], x + 32, y, 20);
        digit = this.digitRemainder / 10;
        this.digitRemainder %= 10;
        graphics.drawImage(sprites[imgDigits + digit], x + 40, y, 20);
        graphics.drawImage(sprites[imgDigits + this.digitRemainder], x + 48, y, 20);
        errorCode = 10001;
    }

    /**
     * Draws text in a boxed black band 25 px tall at y = 40.
     */
    private void drawMessage(Graphics graphics, String text) {
        graphics.setClip(0, 40, 176, 25);
        graphics.setColor(0);
        graphics.fillRect(0, 40, 176, 25);
        graphics.setColor(16776960);
        graphics.drawRect(0, 40, 175, 24);
        graphics.setColor(16777215);
        graphics.drawString(text, 0, 40 + (25 - hudFont.getHeight()) / 2, 20);
    }

    /**
     * Clears every pool and per-run flag, restores lives and bombs, and puts the map view back at
     * its start, 1024 - screenHeight. The score and the stage number are left as they are.
     */
    private void resetGame() {
        for (int i = 0; i < maxEffects; i++) {
            effects[i][2] = -1;
        }
        for (int i = 0; i < maxMonsters; i++) {
            monsters[i][4] = -1;
        }
        for (int i = 0; i < maxItems; i++) {
            items[i][itemColState] = -1;
        }
        for (int i = 0; i < maxPlayerShots; i++) {
            playerShots[i][2] = -1;
        }
        for (int i = 0; i < maxEnemyShots; i++) {
            enemyShots[i][2] = -1;
        }
        dying = false;
        bossDying = false;
        continueYes = true;
        invincible = false;
        bossAttacking = false;
        savedSpeedX = 0;
        savedSpeedY = 0;
        scatterX = 0;
        scatterY = 0;
        invincibleTimer = -1;
        pauseCursor = 1;
        blinkFrame = 0;
        shieldTimer = 0;
        lives = 2;
        bombCount = 3;
        shielded = false;
        shieldFrame = 0;
        bossShotCount = 0;
        bossDeathTimer = 0;
        eliteActive = false;
        spawnsStopped = false;
        destroyedCount = 0;
        spawnedCount = 0;
        textOffset = 0;
        tick = 0;
        playerStats[0] = (screenWidth - playerWidth) / 2;
        playerStats[1] = screenHeight - playerHeight;
        eliteKills = 0;
        pauseStart = 0L;
        mapView.setScroll(0, 1024 - screenHeight);
    }

    private void initRecords() {
        try {
            for (int i = 0; i < 5; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                // The five placeholder records get record IDs 1–5 and the option record gets ID 6.
                // loadRecords, saveOptions and saveScores use those IDs directly, so this order
                // must stay.
                output.writeUTF("XXX$" + String.valueOf(100));
                byte[] data = bytes.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                bytes.close();
            }
            optionBytes = new byte[2];
            optionBytes[0] = 1;
            optionBytes[1] = 1;
            recordStore.addRecord(optionBytes, 0, optionBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("initRecordStore" + e);
        }
    }

    /**
     * Opens the record store, creating it if needed, reads the high-score table and the options,
     * then sorts the table.
     */
    private void loadRecords() {
        try {
            // Records 1–5 are the high-score table and record 6 holds the two option bytes. An
            // empty store is filled by initRecords before anything is read.
            recordStore = RecordStore.openRecordStore("Long", true);
            if (recordStore.getNumRecords() == 0) {
                initRecords();
            }
            for (int record = 1; record <= 5; record++) {
                recordNames[record - 1] = new String(recordStore.getRecord(record));
                recordNames[record - 1] = recordNames[record - 1].trim();
                try {
                    // The text after '$' is the score and the text before it is the name.
                    recordScores[record - 1] = Integer.parseInt(recordNames[record - 1].substring(recordNames[record - 1].indexOf("$") + 1));
                    recordNames[record - 1] = recordNames[record - 1].substring(0, recordNames[record - 1].indexOf("$"));
                    recordNames[record - 1] = recordNames[record - 1].trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            optionBytes = recordStore.getRecord(6);
            // An option byte of 1 means on. Both menus flip these bytes with ^= 1.
            if (optionBytes[0] == 1) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            if (optionBytes[1] == 1) {
                autoFire = true;
            } else {
                autoFire = false;
                itemDropChance = 20;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sort the high scores in descending order.
        for (int first = 0; first < 5; first++) {
            for (int second = first + 1; second < 5; second++) {
                if (recordScores[first] < recordScores[second]) {
                    int score = recordScores[first];
                    recordScores[first] = recordScores[second];
                    recordScores[second] = score;
                    String name = recordNames[first];
                    recordNames[first] = recordNames[second];
                    recordNames[second] = name;
                }
            }
        }
    }

    /**
     * Writes the two option bytes back to record 6.
     */
    private void saveOptions() {
        try {
            recordStore = RecordStore.openRecordStore("Long", true);
            recordStore.setRecord(6, optionBytes, 0, optionBytes.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the entered name and finalScore in the last table slot and writes all five records.
     */
    private void saveScores() {
        // After the sort in loadRecords, slot 4 holds the lowest score, so the new entry replaces
        // it. The reload that follows in the name-entry handler sorts it into place.
        recordNames[4] = new String(nameBytes);
        recordScores[4] = finalScore;
        try {
            recordStore = RecordStore.openRecordStore("Long", true);
            for (int record = 1; record <= 5; record++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                /**
                 * Each record is "NAME$score" written with writeUTF. loadRecords depends on the
                 * two length bytes being trimmed away, which works only while the text is at most
                 * 32 bytes.
                 */
                new DataOutputStream(bytes)
                        .writeUTF(recordNames[record - 1] + "$" + String.valueOf(recordScores[record - 1]));
                byte[] data = bytes.toByteArray();
                recordStore.setRecord(record, data, 0, data.length);
                bytes.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 comes from name entry and resets the game state. Any other mode reloads the player
     * frames from me.re entries 0–11. Both modes clear the score and release the monster frames.
     */
    private void prepareMenu(int mode) {
        if (mode == 1) {
            resetGame();
        } else {
            sprites = null;
            playerSprites = null;
            playerSprites = new Image[12];
            int[] packSizes = { 256, 265, 263, 263, 260, 258, 272, 267, 300, 299, 311, 307, 202, 208, 213, 227, 232, 211, 203,
                    210, 262, 264, 264, 250, 219, 192, 187, 188, 196, 191, 196, 192, 186, 189, 188, 188, 187, 191, 185,
                    191, 191, 475, 391, 479, 227, 246, 255, 255, 257, 254 };
            loadPack(playerSprites, 0, "me.re", 12163, packSizes, 0, 11);
        }
        totalScore = 0;
        monsterSprites = null;
        System.gc();
    }

    /**
     * Applies damage from a monster (fromShot 0, source is its slot) or an enemy shot (fromShot 1,
     * source is the shot slot). With health still at 0 or above, the player survives and gets 20
     * frames of invincibility. Below 0, the player dies.
     */
    private void hurtPlayer(int source, int damage, int fromShot, int width, int part) {
        errorCode = 215;
        if (stageNumber != 0) {
            playerStats[3] = playerStats[3] - damage;
        }
        if (playerStats[3] >= 0) {
            errorCode = 216;
            if (fromShot == 1) {
                errorCode = 217;
                // Shots of the other element deal double damage.
                if (enemyShots[source][3] != playerElement && playerElement != 15 && enemyShots[source][3] != 15) {
                    if (stageNumber != 0) {
                        playerStats[3] = playerStats[3] - damage;
                    }
                    errorCode = 218;
                }
            }
            errorCode = 219;
            addEffect(playerStats[0] + hitBoxes[hitBoxBase + hitBoxDirection + part][0], playerStats[1] + hitBoxes[hitBoxBase + hitBoxDirection + part][1], 0, 1);
            // In auto-fire mode each hit costs one level of shot power, down to 1.
            if (autoFire && shotPower > 1) {
                shotPower--;
            }
            invincible = true;
            invincibleTimer = 20;
            errorCode = 220;
        } else {
            killPlayer();
        }
        errorCode = 224;
    }

    /**
     * Aims a homing shot at its target's centre, splitting a total speed of 160 tenths (16 px) per
     * frame by Manhattan distance. A target 300 tenths to the left and 100 below gives a velocity
     * of (-120, 40). It steers only while the target is still in state 2.
     */
    private void steerHoming(int slot) {
        errorCode = 33333;
        if (monsters[playerShots[slot][7]][4] == 2) {
            int deltaX = playerShots[slot][0] - (monsters[playerShots[slot][7]][0] + monsters[playerShots[slot][7]][8] / 2 * 10);
            int deltaY = playerShots[slot][1] - (monsters[playerShots[slot][7]][1] + monsters[playerShots[slot][7]][9] / 2 * 10);
            int absX;
            if (deltaX < 0) {
                absX = -deltaX;
            } else {
                absX = deltaX;
            }
            int absY;
            if (deltaY < 0) {
                absY = -deltaY;
            } else {
                absY = deltaY;
            }
            int distance = absX + absY;
            playerShots[slot][4] = 160 * -deltaX / distance;
            playerShots[slot][5] = 160 * -deltaY / distance;
        }
    }

    /**
     * Subtracts the damage once, again for a cross-element hit, and again on a boss unless the
     * player is the neutral element 15. A 25-point shot from character 1 on a boss therefore deals
     * 50. Stage 0 deals no damage. A monster dies only when health drops below 0.
     */
    private void hitMonster(int m, int damage) {
        errorCode = 206;
        if (stageNumber != 0) {
            monsters[m][3] = monsters[m][3] - damage;
        }
        if (monsters[m][18] != playerElement && playerElement != 15 && monsters[m][18] != 15 && stageNumber != 0) {
            monsters[m][3] = monsters[m][3] - damage;
        }
        if (monsters[m][15] == 3 && playerElement != 15 && stageNumber != 0) {
            monsters[m][3] = monsters[m][3] - damage;
        }
        if (monsters[m][15] == 3) {}
        if (monsters[m][3] < 0) {
            destroyedCount++;
            monsters[m][4] = -1;
            if (monsters[m][15] == 2) {
                eliteActive = false;
                eliteKills++;
                // Eight elite kills trigger the boss warning and stop regular spawns.
                if (eliteKills == 8) {
                    spawnsStopped = true;
                    bossWarning = true;
                    warningTimer = warningDuration;
                    eliteKills = 0;
                }
            }
            if (monsters[m][15] == 3) {
                // A boss drops 2–4 score items and starts its death sequence.
                int drops = 2 + (random.nextInt() & 0x7fffffff) % 3;
                for (int n = 0; n < drops; n++) {
                    dropItem(0, monsters[m][0] + drops * 5, monsters[m][1] + drops * 5);
                }
                bossShotCount = 0;
                bossDeathTimer = 6;
                textOffset = 50;
                bossDying = true;
            }
            if (monsters[m][15] == 2) {
                // An elite always drops a score item. It also has a 1 in 3 chance of an extra
                // life; failing that, a separate 1 in 3 chance of a random item 0–5.
                if ((random.nextInt() & 0x7fffffff) % 3 == 0) {
                    dropItem(6, monsters[m][0], monsters[m][1]);
                } else if ((random.nextInt() & 0x7fffffff) % 3 == 1) {
                    dropItem((random.nextInt() & 0x7fffffff) % 6, monsters[m][0], monsters[m][1]);
                }
                dropItem(0, monsters[m][0], monsters[m][1]);
            }
            // An ordinary monster drops a random item 0–5 with a chance of 1 in itemDropChance.
            if (monsters[m][15] == 1 && (random.nextInt() & 0x7fffffff) % itemDropChance == 0) {
                dropItem((random.nextInt() & 0x7fffffff) % 6, monsters[m][0] + monsters[m][8] * 5, monsters[m][1] + monsters[m][9] * 5);
            }
            totalScore += monsters[m][19];
            missionScore += monsters[m][19];
            addEffect(monsters[m][0] / 10 + monsters[m][8] / 2, monsters[m][1] / 10 + monsters[m][9] / 2, 0, 1);
            addEffect(playerShots[m][0] / 10, playerShots[m][1] / 10, 0, 1);
        } else {
            addEffect(playerShots[m][0] / 10, playerShots[m][1] / 10, 0, 1);
        }
    }

    /**
     * Draws a filled triangle size rows tall with its tip at x, y. Direction 1 widens downward and
     * -1 widens upward.
     */
    private void drawArrow(Graphics graphics, int x, int y, int size, int direction) {
        for (int row = 0; row <= size; row++) {
            graphics.drawLine(x - row * direction, y + row * direction, x + row * direction, y + row * direction);
        }
    }

    /**
     * Abandons the game: resets state, reloads the player frames and shows the main menu.
     */
    private void backToMenu() {
        resetGame();
        totalScore = 0;
        scrollSpeed = 2;
        spawnsStopped = false;
        playerSprites = null;
        monsterSprites = null;
        sprites = null;
        dirty = false;
        stageNumber = 0;
        playerSprites = new Image[12];
        int[] packSizes = { 256, 265, 263, 263, 260, 258, 272, 267, 300, 299, 311, 307, 202, 208, 213, 227, 232, 211, 203, 210,
                262, 264, 264, 250, 219, 192, 187, 188, 196, 191, 196, 192, 186, 189, 188, 188, 187, 191, 185, 191, 191,
                475, 391, 479, 227, 246, 255, 255, 257, 254 };
        loadPack(playerSprites, 0, "me.re", 12163, packSizes, 0, 11);
        charging = false;
        sprites = null;
        frontImage = loadImage("/fengmian.png");
        screenState = stateMenu;
        menuIndex = menuStart;
    }

    /**
     * Ends a run. finalScore keeps the score, the player frames are reloaded, and the game goes to
     * name entry if the score beats fifth place, otherwise to the menu.
     */
    private void endGame() {
        keyCooldown = 4;
        tick = 0;
        stageNumber = 0;
        finalScore = totalScore;
        bossSprites = null;
        sprites = null;
        playerSprites = new Image[12];
        int[] packSizes = { 256, 265, 263, 263, 260, 258, 272, 267, 300, 299, 311, 307, 202, 208, 213, 227, 232, 211, 203, 210,
                262, 264, 264, 250, 219, 192, 187, 188, 196, 191, 196, 192, 186, 189, 188, 188, 187, 191, 185, 191, 191,
                475, 391, 479, 227, 246, 255, 255, 257, 254 };
        loadPack(playerSprites, 0, "me.re", 12163, packSizes, 0, 11);
        if (totalScore > recordScores[4]) {
            screenState = stateNameEntry;
        } else {
            screenState = stateMenu;
            frontImage = loadImage("/fengmian.png");
            menuIndex = menuStart;
        }
        totalScore = 0;
        resetGame();
    }

    private void playSound(Sound sound) {
        if (sound != null && sound.getState() == Sound.SOUND_STOPPED) {
            sound.play(1);
        }
    }

    /**
     * Rebuilds the map view for the given map and stage, and resets the per-stage counters and the
     * player position.
     */
    private void loadMap(int tileCount, int stage) {
        mapView.resetState();
        mapView.initMap(screenWidth, screenHeight, 11, 64, 16, 16, stage, 0, 816);
        mapView.loadTiles(tileCount, 16, 16);
        mapView.loadMap();
        playerStats[0] = (screenWidth - playerWidth) / 2;
        playerStats[1] = screenHeight - playerHeight;
        tick = 0;
        missionScore = 0;
        destroyedCount = 0;
        spawnedCount = 0;
        bossDeathTimer = 0;
    }

    /**
     * Starts the death: charging stops, 7–12 explosions scatter, and with lives left 2–3 random
     * items drop. The run loop respawns the player after 20 frames. With no lives left it goes
     * straight to the game-over screen.
     */
    private void killPlayer() {
        errorCode = 360;
        charging = false;
        chargeReleased = false;
        dying = true;
        deathTimer = 0;
        keyPending = false;
        int pieces = (random.nextInt() & 0x7fffffff) % 6;
        for (int n = 0; n < 7 + pieces; n++) {
            scatterX = random.nextInt() % 6 * 3;
            scatterY = random.nextInt() % 6 * 3;
            addEffect(playerStats[0] - 5 + scatterX, playerStats[1] - 5 + scatterY, (random.nextInt() & 0x7fffffff) % 6, 1);
        }
        if (lives > 0) {
            addEffect(playerStats[0] + playerWidth / 2, playerStats[1], 0, 1);
            int drops = 2 + (random.nextInt() & 1);
            for (int n = 0; n < drops; n++) {
                dropItem((random.nextInt() & 0x7fffffff) % 6, playerStats[0], playerStats[1]);
            }
            return;
        }
        errorCode = 221;
        mainImage = loadImage("/main.png");
        dirty = false;
        screenState = stateGameOver;
        continueYes = true;
    }

    /**
     * Reads mon<stage>.dat: a count byte, one more byte kept only in errorCode, then four bytes
     * per entry (type, pattern, map row, count). The name has no leading slash, so it resolves
     * relative to this class's package.
     */
    private void loadSpawnTable() {
        errorCode = 7000;
        try {
            resourceStream = getClass().getResourceAsStream("mon" + stageNumber + ".dat");
            DataInputStream stream = new DataInputStream(resourceStream);
            spawnCount = stream.readByte();
            errorCode = stream.readByte();
            spawnTable = null;
            spawnTable = new byte[spawnCount][5];
            for (int entry = 0; entry < spawnCount; entry++) {
                for (int column = 0; column < 4; column++) {
                    spawnTable[entry][column] = stream.readByte();
                }
                spawnTable[entry][4] = spawnTable[entry][3];
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animated logo, one step per paint. Each parts row is {source x, source y, width, height, x
     * offset, y offset}, a clipped window onto logo.png. Part 1 slides in over frames 19–32, part
     * 3 drops in over frames 41–46, and a curtain closes from frame 60. At frame 69 the cover
     * image is loaded and the loading state begins.
     */
    protected void drawSplash(Graphics graphics) {
        int[][] parts = { { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 }, { 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };
        int left = (screenWidth - 118) / 2;
        int top = (screenHeight - 35) / 2 - 6;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (null == logoImage) {
            logoImage = loadImage("/logo.png");
        }
        for (int part = 0; part < parts.length; part++) {
            if (part == 1) {
                if (animationFrame > 18 && animationFrame < 33) {
                    parts[part][4] += (animationFrame - 18) * 5;
                } else {
                    parts[part][4] = -500;
                }
            } else if (part == 3) {
                if (animationFrame >= 45) {
                    parts[part][5] = 25;
                } else if (animationFrame > 40 && animationFrame < 47) {
                    // Quadratic fall: frame 41 places the part at 25 + 36 * 3 = 133 px, frame 44
                    // at 25 + 9 * 3 = 52, and it settles at 25.
                    parts[part][5] = 25 + (7 - (animationFrame - 40)) * (7 - (animationFrame - 40)) * 3;
                } else {
                    parts[part][5] = -500;
                }
            }
            graphics.setClip(left + parts[part][4], top + parts[part][5], parts[part][2], parts[part][3]);
            graphics.drawImage(logoImage, left - parts[part][0] + parts[part][4], top - parts[part][1] + parts[part][5], 20);
            if (part == 0) {
                if (animationFrame < 5) {
                    graphics.fillRect(left + parts[part][4], top + parts[part][5], parts[part][2], parts[part][3]);
                } else if (animationFrame >= 5 && animationFrame < 13) {
                    graphics.fillRect(left + parts[part][4], top + parts[part][5] + (animationFrame - 5), parts[part][2], parts[part][3] - (animationFrame - 5) * 2);
                }
            } else if (part == 2) {
                if (animationFrame < 15) {
                    // Alpha falls by 0x11 per frame. Frame 0 gives an opaque black overlay and
                    // frame 14 an alpha of 0x11, so the logo fades in over 15 frames.
                    directGraphics.setARGBColor(0x11000000 * (15 - animationFrame));
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            } else if (part == 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (animationFrame >= 60 && animationFrame < 69) {
                    // Each side closes by (animationFrame - 60) / 16 of the screen width.
                    graphics.fillRect(0, 0, screenWidth * (animationFrame - 60) / 16, screenHeight);
                    graphics.fillRect(screenWidth - screenWidth * (animationFrame - 60) / 16, 0, screenWidth * (animationFrame - 60) / 16, screenHeight);
                } else if (animationFrame >= 69) {
                    frontImage = loadImage("/fengmian.png");
                    graphics.fillRect(0, 0, screenWidth * (animationFrame - 60) / 16, screenHeight);
                    graphics.fillRect(screenWidth - screenWidth * (animationFrame - 60) / 16, 0, screenWidth * (animationFrame - 60) / 16, screenHeight);
                    logoImage = null;
                    animationFrame = 0;
                    screenState = stateLoading;
                }
            }
        }
        animationFrame++;
    }

    protected void drawAbout(Graphics graphics, String title, String version) {
        int rowHeight = 18;
        int[] logoRect = { 0, 15, 85, 13 };
        if (null == logoImage) {
            logoImage = loadImage("/logo.png");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16776960);
        graphics.drawString(title, screenWidth / 2, screenHeight / 2 - logoRect[3] / 2 - 8 - 2 * (rowHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("Version: " + version, screenWidth / 2,
                screenHeight / 2 - logoRect[3] / 2 - 8 - 1 * (rowHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("www.games.example", screenWidth / 2, screenHeight / 2 - logoRect[3] / 2 - 8 - 0 * (rowHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setClip(screenWidth / 2 - logoRect[2] / 2, screenHeight / 2 - logoRect[3] / 2 + 4, logoRect[2], logoRect[3]);
        graphics.drawImage(logoImage, screenWidth / 2 - logoRect[2] / 2 - logoRect[0], screenHeight / 2 - logoRect[3] / 2 - logoRect[1] + 4, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("Copyright Example Games Ltd 2004", screenWidth / 2, screenHeight / 2 + logoRect[3] / 2 + 16 + 0 * (rowHeight + 2), Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("All Rights Reserved", screenWidth / 2, screenHeight / 2 + logoRect[3] / 2 + 16 + 1 * (rowHeight + 2), Graphics.HCENTER | Graphics.TOP);
    }
}
