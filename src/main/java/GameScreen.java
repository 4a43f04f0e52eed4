/*
 * Turns packed frame data from resources into Image objects by building a whole PNG file in memory
 * for each frame and passing it to Image.createImage. loadFrameGroup calls decodeFrame for each
 * frame. decodeFrame reads the size and raw pixels into the end of pngBuffer and keeps a copy in
 * sourcePixels. encodePng then writes the PNG from the start of pngBuffer, using stored deflate
 * blocks, a CRC-32 for each chunk and an Adler-32 trailer. Flipped or turned variants are rebuilt
 * from sourcePixels and encoded again, and variantTransforms records them for findImageIndex. All of these
 * steps share static buffers and counters, so they must run one at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose frame-loading code keeps all its working state in static fields shared by
 * every method below.
 */
public final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * PNG chunk type names; writePngChunk writes each one and also includes it in the chunk's CRC.
     */
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    /**
     * Palettes of 16-bit 5-6-5 colours, indexed by a frame's colorMode; slot 0 of each palette is
     * never read from the resource.
     */
    public static short[][] paletteTable;
    public static boolean paletteLoaded = false;
    /**
     * Scratch area for one chunk's data; writePngChunk copies from its start, and a stored block
     * puts its 5-byte header at 0..4 and its data from index 5 on.
     */
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * Shared work area: the PNG being built grows from index 0 while a frame's raw pixels sit at
     * its far end.
     */
    public static byte[] pngBuffer = new byte[9336];
    /**
     * Unchanged copy of the current frame's pixels, used as the source for every transformed
     * variant.
     */
    public static byte[] sourcePixels = new byte[9336];
    /**
     * Holds the 256-entry CRC-32 table, which updateCrc builds the first time it is needed.
     */
    public static int[] crc32Table;
    /**
     * Running CRC of the chunk currently being written.
     */
    public static int crc;
    /**
     * Write cursor into pngBuffer for the PNG under construction.
     */
    public static int pngPosition;
    /**
     * Byte length of the last PNG that encodePng finished.
     */
    public static int pngLength;
    /**
     * The value 255 means four bytes per pixel with alpha; any other value is the paletteTable
     * index for one byte per pixel.
     */
    public static int colorMode;
    /**
     * True when the current frame stores four bytes per pixel.
     */
    public static boolean hasAlpha;
    /**
     * True when the pixels in pngBuffer are transposed, which makes encodePng swap width and height.
     */
    public static boolean transposed;
    /**
     * Width in pixels of the current frame, as read from the resource.
     */
    public static int frameWidth;
    /**
     * Height in pixels of the current frame.
     */
    public static int frameHeight;
    /**
     * Start of the current frame's pixels in pngBuffer.
     */
    public static int pixelStart;
    /**
     * Distance from pixelStart to the first pixel.
     */
    public static int dataOffset;
    /**
     * Decoded frame images: each frame's base image is followed by its transformed variants.
     */
    public static Image[] frameImages = new Image[517];
    /**
     * For each slot, the transform code of the image in the next slot, or 15 after the last
     * variant.
     */
    public static int[] variantTransforms = new int[517];
    public static boolean[] resourceFlags;
    /**
     * Index of the sound last started by playTrack, or -1 when none; stopSound tests it to decide
     * whether there is a player to stop.
     */
    public static int currentSoundIndex;
    /**
     * Raw sound data, indexed by the slot that indexTable[448 + sound] assigns to each sound.
     */
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener(){

        public final void playerUpdate(Player player, String eventString, Object obj) {
        }
    };
    public static Player soundPlayer;
    public static VolumeControl volumeControl;
    /**
     * Set true by initSound; loadSoundGroup, unloadSoundGroup and stopSound test it as the sign that sound
     * state has been set up.
     */
    public static boolean soundInitialized = false;
    /**
     * Font.getFont(face, style, size) with MIDP constants: proportional, bold, small size;
     * returned for style 0.
     */
    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Proportional, plain, medium size; returned for style 1.
     */
    public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Proportional, bold, large size; returned for style 2.
     */
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * System face, plain, small size; returned for style 16.
     */
    public static Font smallSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int keyStates;
    /**
     * lastFontStyle, lastFontFrame and lastFontGraphics cache the style, frame count and target of the
     * last setFont call.
     */
    public static int lastFontStyle = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastFontGraphics = null;
    /**
     * clipX, clipY, clipWidth and clipHeight hold the saved clip that applyClip restores and
     * intersectClip narrows; they start as the full 220 by 176 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 220;
    /**
     * Height of the saved clip; it starts as the screen height, 176.
     */
    public static int clipHeight = 176;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean soundOn;
    /**
     * Clock that timers are compared against. enterGameState schedules the end of state 29 2500 units
     * after it, and the camera sweep steps one pixel per 10 units of it.
     */
    public static int gameTime;
    public static boolean gameTimeFrozen;
    /**
     * Camera and object positions in this class are 22.10 fixed point unless they are screen
     * pixels.
     */
    public static int rawElapsedTime;
    public static int previousFrameTime;
    public static int frameTimeCount;
    public static int averageFrameTime;
    /**
     * System time, truncated to int, taken by startTimer; every timer value is measured from it.
     */
    public static int timerStartTime;
    /**
     * Raw elapsed times of the last four frames, oldest first.
     */
    public static int[] frameTimes = new int[4];
    public static byte[] resourceBytes;
    public static byte[] saveBytes;
    /**
     * Entries from index 35 give each group's first image slot; entries from index 44 give each
     * frame's base slot.
     */
    public static short[] indexTable;
    public static int[] offsetTable;
    public static boolean vibrationOn;
    public static boolean musicOn;
    public static byte savedVolume;
    public static boolean resourceOpen;
    public static int resourceSize;
    /**
     * Stream opened by openResource and read by loadPalettes and decodeFrame.
     */
    public static DataInputStream dataStream;
    /**
     * Indexed directly by the text operand of script ops 13, 14, 17 and 18.
     */
    public static String[] strings = new String[274];
    /**
     * keyQueueCodes and keyQueuePressed form a queue of key events (shifted code, press or release) filled
     * up to keyQueueLength.
     */
    public static int[] keyQueueCodes = new int[20];
    public static boolean[] keyHeld = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEventReceived;
    public static Graphics graphics;
    /**
     * paintRequested and paintDone form the paint handshake: requestPaint sets paintRequested, and paint
     * clears it and sets paintDone once drawing has finished.
     */
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean gameInProgress;
    public static boolean inPlay;
    public static boolean loadingScreenActive;
    public static boolean hidden;
    public static boolean repaintWanted;
    public static Device gameApp;
    public static Thread gameThread;
    public static GameScreen instance;
    /**
     * Timestamp in milliseconds, truncated to int, that run() checks before blocking on inputLock.
     */
    public static int lastInputTime;
    /**
     * Notified on every key press so a thread waiting on it wakes.
     */
    public static Object inputLock = new Object();
    public static boolean menuIdle;
    public static boolean playRequested;
    public static boolean newBestReached;
    public static boolean upHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static int menuSelection;
    public static String statusText;
    /**
     * Menu stack: menuScreens holds the screen id at each depth, and savedCursors holds the cursor
     * saved when a deeper screen was pushed.
     */
    public static int[] menuScreens = new int[9];
    public static int[] savedCursors = new int[9];
    /**
     * Command ids of the entries visible on the current list screen; menuEntryCount is how many are
     * filled.
     */
    public static int[] menuEntries = new int[30];
    /**
     * Current menu depth; -1 means the stack is empty.
     */
    public static int menuDepth;
    /**
     * activeIndex is the cursor into menuEntries, firstVisibleRow is the first row drawn, and rowsPerPage is
     * the number of rows that fit on one page.
     */
    public static int activeIndex;
    /**
     * Next slot to overwrite; wraps at 220, so a new particle replaces the oldest one once all are
     * in use.
     */
    public static int particleIndex;
    public static int requiredItems;
    public static int dirX;
    public static int dirY;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int levelNumber;
    public static int stageNumber;
    public static int timeLeft;
    public static int bonusCount;
    public static int comboTimer;
    /**
     * Bit mask tested in key handling: 1 allows the switch to scene 12, 2 allows aimAngle rotation,
     * 4 allows the launchPower adjustment, 8 allows the switch to scene 11, and 16 allows
     * direction picking in state 12.
     */
    public static int inputFlags;
    public static int health;
    public static int[] lineIndents = new int[150];
    public static String[] messageTitles = new String[150];
    public static String[] messageBodies = new String[150];
    public static boolean messageVisible;
    public static int messageCount;
    public static int messageIndex;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineCount;
    public static int lineIndex;
    public static int pageIndex;
    /**
     * Dialog paging: dialogPage is the page shown, pageCount the number of pages, and linesPerPage the
     * step per page or per scroll.
     */
    public static int pageCount;
    public static int cursorTimer;
    public static String inputText;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static Random random;
    public static int worldX;
    public static int worldY;
    public static short[] tileTypes;
    public static short[] tileMap;
    public static int currentWorld;
    public static int[] actorX;
    public static int[] actorY;
    public static int viewInsetX;
    public static int viewInsetY;
    public static int bonusPoints;
    public static int clearBottom;
    public static int clearLeft;
    public static int clearRight;
    public static int bottomMargin;
    public static int sideMarginHeight;
    public static int rightMargin;
    public static int animStepB;
    /**
     * Slots seen here: 0 and 1 position, 2 and 3 velocity, 6 and 7 start position, 10 score, 12
     * items collected, 13 flag bits (2 set by script op 11, 4 by startFallOff); script refs reach
     * slot (ref & 0xfff) - 100.
     */
    public static int[] playerState;
    public static int[] enemyY;
    public static int[] enemyData;
    public static int animFrame2;
    /**
     * In 1/256 degree, kept in 0..92159 (360 * 256) by stepJoints.
     */
    public static int bodyAngle;
    public static int angularVelocity;
    public static int bonusTotal;
    public static int bossPhase;
    public static int bossHp;
    public static int animA;
    public static int[] bossParts;
    public static int popupX;
    public static int popupY;
    public static int camScrollLimit;
    public static int popupPoints;
    public static int animF;
    public static byte[] rleBuffer;
    public static int[] rleOffsets;
    public static byte[] paletteIndices;
    public static int launchX;
    public static int launchY;
    public static int launchAngle;
    public static boolean craftLoaded;
    public static int camSmoothX;
    public static int camSmoothY;
    public static int animFrame;
    public static int animStep;
    public static int animN;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int animQ;
    public static int[] scriptCode;
    public static int[] objects;
    public static int animR;
    public static int stepScriptStart;
    public static int settledScriptStart;
    public static int[] chordTable;
    public static int animU;
    public static int animV;
    public static int animSpeed;
    public static boolean loadingLevel;
    /**
     * Counted in fortieths: a script value of 3 is stored as 120 and read back as 3; -1 after a
     * reset.
     */
    public static int timeRemaining;
    public static int[] particleData;
    public static int particleCount;
    /**
     * Set by sweepMove when a step was stopped by a surface the motion pointed into.
     */
    public static boolean hitWall;
    public static boolean atRest;
    public static int nextX;
    public static int nextY;
    public static int normalX;
    public static int normalY;
    public static int bounceVelocityX;
    public static int bounceVelocityY;
    /**
     * Tile code of the last contact; contactObjectCell holds the sprite code, or 0 when the contact
     * was a plain tile.
     */
    public static int contactTile;
    public static int contactObjectCell;
    public static int gravity;
    public static int gravityPerFrame;
    public static int lastMoveTime;
    public static int jumpHeight;
    public static int normalSumX;
    public static int normalSumY;
    public static int lastHitTile;
    public static int lastHitObjectCell;
    public static short[] contactSprites;
    public static int playerX;
    public static int playerY;
    public static int velocityX;
    public static int velocityY;
    /**
     * Degrees shifted left by 8, since launchPlayer indexes the direction tables with aimAngle
     * >> 8.
     */
    public static int aimAngle;
    /**
     * Meter value that paintGame maps onto 0–256 over the range 3072–10240 before passing it to
     * drawCraft.
     */
    public static int launchPower;
    public static boolean floating;
    /**
     * Charge value kept between 0 and 17000, built up while the jump input is held and spent as a
     * launch impulse in movePlayer.
     */
    public static int dashCharge;
    public static int dashCount;
    public static int pushX;
    public static int pushY;
    public static int cacheCol;
    public static int cacheRow;
    /**
     * 3x3 tiles around cell (cacheCol, cacheRow) in row-major order: 0..2 the row above, 4 the
     * player's own cell, 6..8 the row below.
     */
    public static short[] neighborTiles;
    public static int flightSteps;
    public static boolean dashRequested;
    public static int blinkTimer2;
    public static boolean pauseKeyAllowed;
    public static int aimKeyPressTime;
    public static int dialogSpeed;
    public static int phaseTimer;
    public static int introTimer;
    public static int ballStepBacklog;
    public static int figureStepBacklog;
    /**
     * Ball position in 1/1024 pixel; ballVelocityX and ballVelocityY hold its x and y velocity per 50-unit
     * sub-step.
     */
    public static int ballX;
    public static int ballY;
    public static int ballVelocityX;
    public static int ballVelocityY;
    public static int introPictureX;
    public static int introPictureY;
    public static int logoY;
    public static int introCraftX;
    public static int introPaintCount;
    public static int[] mapTiles;
    public static int starRadius;
    public static int starMinX;
    public static int starMinY;
    public static int starMaxX;
    public static int starMaxY;
    public static int lapTime;
    public static int boostTime;
    public static int buttonPadTargetY;
    /**
     * buttonPadTargetX and buttonPadTargetY are the button pad's targets; buttonPadX and buttonPadY ease toward them and
     * centre the button pad.
     */
    public static int buttonPadTargetX;
    public static int chestCount;
    public static boolean introSceneReady;
    public static int previousCharge;
    public static int chargeMarkerLag;
    public static int chargeGain;
    public static int timeSinceChargeGain;
    public static int hudScore;
    public static boolean hudNewBest;
    public static boolean dialogOpen;
    public static int dialogNextState;
    public static int speechEndTime;
    public static int portraitChangeTime;
    public static int portraitFrame;
    public static int dialogDelayEnd;
    public static boolean dialogDelayed;
    public static boolean resultsShowing;
    /**
     * gameTime at which the last step ran; both the step timer and the blink timing in paintResults
     * measure from it.
     */
    public static int lastStepTime;
    /**
     * Index of the case runTallyStep runs next; some cases skip ahead by adding 2, and a value past 10
     * matches no case, so further steps do nothing.
     */
    public static int tallyStep;
    /**
     * Score shown on the results panel as it is counted up; startResults seeds it with the total
     * from before this level's bonuses.
     */
    public static int tallyScore;
    /**
     * Score held at the start of the time bonus, so case 5 can set tallyScore outright instead of
     * adding to it each frame.
     */
    public static int baseScore;
    /**
     * Wait, in gameTime units, that updateResults keeps between two runTallyStep calls; each step sets
     * it for the step after.
     */
    public static int stepWait;
    /**
     * Counter that each phase animates: items counted, bonus left, bar fill, or the best score being
     * raised.
     */
    public static int tallyCount;
    public static int shownRating;
    public static int panelX;
    public static int menuTop;
    public static int menuCount;
    /**
     * Set once the sequence has no more steps; updateResults then stops calling runTallyStep.
     */
    public static boolean tallyFinished;
    /**
     * Best score recorded for the current level, read when its results start.
     */
    public static int oldBestScore;
    public static boolean debugVisible;
    /**
     * Phase shown by paintResults and tested by handleResultsKey: below 7 the tally is still running, 7
     * and 8 show the final score, 9 the extra screen.
     */
    public static byte tallyPhase;
    public static boolean scoreChanged;
    public static int displayScore;
    public static boolean waitForScoreDisplay;
    public static boolean bestScoreRising;
    public static boolean bonusEarned;
    /**
     * True while runTallyToPhase drives steps in a loop, so the steps skip the countThrottleEnd throttle.
     */
    public static boolean fastForward;
    /**
     * gameTime from which the score slide and the best/current alternation are timed.
     */
    public static int scoreSlideStart;
    public static int countThrottleEnd;
    /**
     * 3 worlds of 30 slots each: up to 6 stages of 5 cells.
     */
    public static int[] bestScores;
    /**
     * Time spent in the current attract scene; loadAttractScene zeroes it and updateAttract moves on
     * after 3000.
     */
    public static int attractSceneTime;
    public static int logIndex;
    /**
     * True only for attract scenes that place an actor, which then gets simulated and drawn.
     */
    public static boolean attractHasActor;
    /**
     * Two string indices per attract scene, concatenated as its caption; -1 in the first slot
     * means the scene has no text.
     */
    public static int[] attractCaptions;
    public static boolean exitRequested;
    /**
     * Stored as the start stamp in the low 24 bits of an object's animation field and subtracted
     * again in getObjectFrame.
     */
    public static int animationClock;
    public static int frameDelta;
    public static int stateTimer;
    public static int accumulator;
    /**
     * Play state driven by enterGameState. States 10 and 11 are aiming and looking around, 12 is the
     * shot in flight, 20–22 and 26–28 end with dialogs, and 29 is a timed pause.
     */
    public static int gameState;
    /**
     * The aim bodyAngle and meter saved when a shot starts (state 12), restored on the next state 9 or
     * 10; -1 means nothing is saved.
     */
    public static int savedAimAngle;
    public static int savedLaunchPower;
    public static int ammoCount;
    public static int cameraSweepDone;
    public static int shotCount;
    public static int hintStartTime;
    public static int tutorialStartTime;
    public static int hintIconX;
    public static int hintIconY;
    public static boolean cameraSweepActive;
    /**
     * Time of the last camera-sweep step. sweepX and sweepY are the swept pixel position,
     * sweepAxis picks the axis (0 moves x, 1 moves y), and sweepDirectionX and sweepDirectionY are the
     * directions.
     */
    public static int sweepStepTime;
    public static int sweepX;
    public static int sweepY;
    public static int sweepAxis;
    public static int sweepDirectionX;
    public static int sweepDirectionY;
    public static short fillColor;
    public static int fillCount;
    public static int fillLimit;
    /**
     * Set when an end jingle starts, so that re-entering state 5 restarts the level music and then
     * clears it.
     */
    public static boolean jinglePlaying;
    /**
     * Rating total when play starts; requestExit compares its rank with the rank of the current
     * total to set rankChanged.
     */
    public static int startRatingTotal;
    public static int medalFlightTime;
    /**
     * Per-level data, 108 ints per world and 18 per stage. Offset +1 is the number of levels in
     * the stage, and +3 + k*3 + 2 is level k's score threshold.
     */
    public static int[] stageTable;
    public static boolean worldUnlocked;
    public static boolean stageUnlocked;
    public static int worldIndex;
    public static int stageIndex;
    public static int cellIndex;
    public static int playedCell;
    public static int flashValue;
    public static int flashTimer;
    public static boolean allCellsCleared;
    public static boolean allCellsPerfect;
    public static boolean allTargetsBeaten;
    public static boolean goldAwarded;
    public static boolean silverAwarded;
    public static boolean bronzeAwarded;
    public static boolean flagD;
    /**
     * Position in the key sequence in handlePlayKey; a negative value turns the sequence off.
     */
    public static int codeStep;
    public static boolean cheatUnlockAll;
    public static boolean trophyCheckPending;
    public static int perfectCount;
    public static int clearedCount;
    /**
     * Scene clock for the results screen. It starts a camera ease and a bounce over its first
     * 1000, flies sprites and counts up until 3400, then shows the dialog.
     */
    public static int rankSceneTime;
    public static int fadeFromAlpha;
    public static int fadeFromOffset;
    public static int fadeToStyle;
    public static int fadeTimer;
    public static int shownStyle;

    // CRC-32 lookup table (reflected polynomial 0xEDB88320)
    private static void buildCrcTable() {
        // Fills pixels, the field updateCrc uses as its table; entry n is the CRC of the single
        // byte n after eight rounds of shifting and conditional xor.
        crc32Table = new int[256];
        int n = 0;
        while (n < 256) {
            int c = n;
            int k = 0;
            while (k < 8) {
                // A round shifts right and folds in the polynomial when the bit shifted out was 1;
                // the >>> shift stops the sign bit from spreading in.
                c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                ++k;
            }
            crc32Table[n] = c;
            ++n;
        }
    }

    /**
     * Folds the first n bytes of data into the crc field, building the table on first use; the
     * caller must preset crc to -1 and invert it afterwards, as writePngChunk does.
     */
    private static void updateCrc(byte[] data, int n) {
        if (crc32Table == null) {
            buildCrcTable();
        }
        int i = 0;
        while (i < n) {
            // The signed byte is sign-extended in the xor, but & 255 drops those high bits, so the
            // table index always lies in 0..255.
            crc = crc32Table[(crc ^ data[i]) & 255] ^ crc >>> 8;
            ++i;
        }
    }

    /**
     * Writes value big-endian into chunkBuffer at offset..offset+3; for example, a width of 300
     * gives 0, 0, 1, 44.
     */
    private static void putInt(int offset, int value) {
        chunkBuffer[offset] = (byte)(value >>> 24);
        chunkBuffer[offset + 1] = (byte)(value >>> 16 & 255);
        chunkBuffer[offset + 2] = (byte)(value >>> 8 & 255);
        chunkBuffer[offset + 3] = (byte)(value & 255);
    }

    /**
     * Copies length bytes to pngBuffer at pngPosition and moves the cursor forward.
     */
    private static void appendBytes(byte[] data, int length) {
        int i = 0;
        while (i < length) {
            pngBuffer[pngPosition++] = data[i];
            ++i;
        }
    }

    /**
     * Big-endian append to the output; each byte cast keeps only the low eight bits of its shift,
     * so no masks are needed.
     */
    private static void appendInt(int value) {
        pngBuffer[pngPosition++] = (byte)(value >>> 24);
        pngBuffer[pngPosition++] = (byte)(value >>> 16);
        pngBuffer[pngPosition++] = (byte)(value >>> 8);
        pngBuffer[pngPosition++] = (byte)value;
    }

    /**
     * Emits one PNG chunk from the first length bytes of chunkBuffer: the length, the type, the
     * data, then a CRC-32 over the type and data only. The CRC starts at all ones and is inverted
     * at the end. The data is copied out at once, so chunkBuffer can be refilled for the next
     * chunk.
     */
    private static void writePngChunk(byte[] type, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // Writes the raw pixels found at the given offset of pngBuffer as a PNG with stored
    // (uncompressed) deflate blocks to the start of pngBuffer; returns the offset after the pixels.
    private static int encodePng(int offset) throws Exception {
        // Resetting the cursor means each call overwrites the previous PNG; pngLength later
        // receives the finished length so callers can decode pngBuffer[0..pngLength).
        pngPosition = 0;
        // The eight-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, signature.length);
        // copyTransposed sets transposed when it transposes the pixels, so the header must then swap
        // frameWidth and frameHeight.
        int width = transposed ? frameHeight : frameWidth;
        int height = transposed ? frameWidth : frameHeight;
        // 255 selects 32-bit pixels with alpha; any other value picks a palette for 8-bit indexed
        // pixels.
        int paletteIndex = colorMode;
        putInt(0, width);
        putInt(4, height);
        // The IHDR body holds the width, the height and bit depth 8. It then holds colour type 6
        // (RGBA) or 3 (indexed), followed by zero compression, filter and interlace methods.
        chunkBuffer[8] = 8;
        hasAlpha = paletteIndex == 255;
        if (hasAlpha) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writePngChunk(IHDR_TYPE, 13);
        // Palette entries are written from slot 1 on, which matches loadPalettes.
        if (paletteIndex != 255) {
            int p = 1;
            while (p < paletteTable[paletteIndex].length) {
                short color;
                int r = (color = paletteTable[paletteIndex][p]) >> 11 & 31;
                // Widening a 5-bit channel by shifting it left 3 and copying its top bits into the
                // low bits maps 31 to 248 + 7 = 255 and 0 to 0. Green does the same with 6 bits,
                // so 63 gives 252 + 3 = 255.
                chunkBuffer[p * 3] = (byte)((r << 3) + (r >> 2));
                int g = color >> 5 & 63;
                chunkBuffer[p * 3 + 1] = (byte)((g << 2) + (g >> 4));
                int b = color & 31;
                chunkBuffer[p * 3 + 2] = (byte)((b << 3) + (b >> 2));
                ++p;
            }
            // The PLTE length counts length + 1 entries of three bytes each; the one-byte tRNS
            // chunk gives an alpha value only for palette index 0.
            writePngChunk(PLTE_TYPE, paletteTable[paletteIndex].length * 3 + 3);
            writePngChunk(PNG_TRNS, 1);
        }
        // In decodeFrame and encodeTransformed, offset equals pixelStart here, so dataOffset
        // becomes 0.
        dataOffset = offset - pixelStart;
        // The two-byte zlib stream header goes in its own IDAT chunk; the IDAT chunks that follow
        // continue the same zlib stream.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writePngChunk(idatChunkType, 2);
        // Adler-32 running sums
        int a = 1;
        int b = 0;
        // Each row is preceded by one filter byte, so a 16 x 16 indexed image needs 17 * 16 = 272
        // bytes of scanline data.
        int remaining = (width + 1) * height;
        int rowCounter = 0;
        do {
            int chunkLen;
            // Each stored block is capped so its 5-byte header plus its data fit the 4096-byte
            // chunkBuffer: 5 + 4087 = 4092.
            if ((chunkLen = remaining) > 4087) {
                chunkLen = 4087;
            }
            // With alpha, every unit that is not a filter byte expands to four output bytes, so a
            // block holds at most 1015 units, which is at most 4060 data bytes.
            if (paletteIndex == 255 && chunkLen > 1015) {
                chunkLen = 1015;
            }
            remaining -= chunkLen;
            if (paletteIndex == 255) {
                int x = 0;
                int i = 0;
                while (i < chunkLen) {
                    int val = 0;
                    // the first byte of each row is the filter type, the others are pixels
                    if (rowCounter % (width + 1) != 0) {
                        // The first and third source bytes trade places on output, so source bytes
                        // s0 s1 s2 s3 become s2 s1 s0 s3; each value is made unsigned first so the
                        // Adler sums use 0..255.
                        int blue = pngBuffer[offset];
                        ++offset;
                        int g = pngBuffer[offset];
                        ++offset;
                        int red = pngBuffer[offset];
                        ++offset;
                        int alpha = pngBuffer[offset];
                        ++offset;
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (g < 0) {
                            g += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        // Data starts at chunkBuffer index 5, after the stored-block header that
                        // is written below; x counts the bytes actually placed.
                        chunkBuffer[x + 5] = (byte)red;
                        int sumA = a + red;
                        int sumB = b + sumA;
                        // Adler-32 update for each byte: a is 1 plus the sum of the bytes, b is
                        // the sum of the a values, and both are kept below 65521.
                        a = sumA % 65521;
                        b = sumB % 65521;
                        ++x;
                        chunkBuffer[x + 5] = (byte)g;
                        sumA = a + g;
                        sumB = b + sumA;
                        a = sumA % 65521;
                        b = sumB % 65521;
                        ++x;
                        chunkBuffer[x + 5] = (byte)blue;
                        sumA = a + blue;
                        sumB = b + sumA;
                        a = sumA % 65521;
                        b = sumB % 65521;
                        ++x;
                        // At a filter-byte position val stays 0, so every row uses filter type
                        // None.
                        val = alpha;
                    }
                    ++rowCounter;
                    chunkBuffer[x + 5] = (byte)val;
                    if (val < 0) {
                        val += 256;
                    }
                    int sumA = a + val;
                    int sumB = b + sumA;
                    a = sumA % 65521;
                    b = sumB % 65521;
                    ++i;
                    ++x;
                }
                // A block's length must be its byte count, not its unit count, so chunkLen is
                // replaced by x.
                chunkLen = x;
            } else {
                int i = 0;
                while (i < chunkLen) {
                    int val = 0;
                    // Indexed pixels take one byte per unit; the position within each run of width
                    // + 1 decides between a filter byte and a pixel.
                    if (rowCounter % (width + 1) == 0) {
                        val = 0;
                    } else {
                        val = pngBuffer[offset];
                        ++offset;
                    }
                    ++rowCounter;
                    chunkBuffer[i + 5] = (byte)val;
                    int unsignedValue = val;
                    if (val < 0) {
                        unsignedValue += 256;
                    }
                    int sumA = a + unsignedValue;
                    int sumB = b + sumA;
                    a = sumA % 65521;
                    b = sumB % 65521;
                    ++i;
                }
            }
            // Byte 0 of a stored block holds BFINAL in bit 0 and block type 0; only the block that
            // uses up the data is marked final.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN is followed by NLEN, both little-endian, where NLEN is 65535 - LEN; for example,
            // 4087 gives F7 0F and then 08 F0.
            chunkBuffer[1] = (byte)(chunkLen & 255);
            chunkBuffer[2] = (byte)(chunkLen >>> 8 & 255);
            chunkBuffer[3] = (byte)(65535 - chunkLen & 255);
            chunkBuffer[4] = (byte)(65535 - chunkLen >>> 8 & 255);
            writePngChunk(idatChunkType, 5 + chunkLen);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 of all the uncompressed bytes, with b in the high half
        // and a in the low half, written big-endian.
        putInt(0, (b << 16) + a);
        writePngChunk(idatChunkType, 4);
        // IEND carries no data; after it, pngPosition equals the file size.
        writePngChunk(endChunkType, 0);
        pngLength = pngPosition;
        // offset now points just past the last pixel read.
        return offset;
    }

    /**
     * Reads every palette from resource "p" once. The data is an unsigned count, then for each
     * palette an unsigned entry count n followed by n - 1 shorts for slots 1..n - 1, so slot 0
     * stays 0. Any exception leaves paletteLoaded false, so a later call tries again.
     */
    private static void loadPalettes() {
        if (paletteLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            // readByte is signed, so adding 256 makes counts from 128 to 255 come out right.
            if ((count = dataStream.readByte()) < 0) {
                count += 256;
            }
            paletteTable = new short[count][];
            int i = 0;
            while (i < count) {
                int colors;
                if ((colors = dataStream.readByte()) < 0) {
                    colors += 256;
                }
                paletteTable[i] = new short[colors];
                int j = 1;
                while (j < colors) {
                    paletteTable[i][j] = dataStream.readShort();
                    ++j;
                }
                ++i;
            }
            paletteLoaded = true;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Decodes the PNG held in data[offset..offset+length); decodeFrame calls it right after
     * encodePng, before pngBuffer is reused.
     */
    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Saves length bytes of pngBuffer, starting at start, into sourcePixels from index 0, and records
     * start in pixelStart as the place where pixels are rebuilt. Nothing writes sourcePixels while
     * variants are made, so every transform reads the original pixels.
     */
    private static void saveSourcePixels(int start, int length) {
        pixelStart = start;
        int i = 0;
        while (i < length) {
            sourcePixels[i] = pngBuffer[i + start];
            ++i;
        }
    }

    /**
     * Copies sourcePixels's pixels, mirrored as the flags ask, to pngBuffer at pixelStart +
     * dataOffset, keeping the same size. The source is read in order. The destination starts at
     * the pixel that takes the first source pixel, moves by dstStep per pixel and by dstRowAdjust
     * after each row. For width 4, height 3 and flipH alone, it starts at 3, reaches -1 after a
     * row, then adds 8 to get 7, the end of the next row.
     */
    private static void copyWithFlip(boolean flipH, boolean flipV) {
        // The size does not change, so encodePng must not swap width and height.
        transposed = false;
        int dstStep = 1;
        int dstRowAdjust = 0;
        int dstIdx = pixelStart + dataOffset;
        int srcIdx = dataOffset;
        if (flipH) {
            dstStep = -1;
            // Offsets are counted in pixels; with alpha each pixel is four bytes, hence the factor
            // 4.
            dstIdx += hasAlpha ? (frameWidth - 1) * 4 : frameWidth - 1;
            if (!flipV) {
                dstRowAdjust = frameWidth * 2;
            }
        }
        if (flipV) {
            // flipV starts at the last row. For width 4, height 3 and flipV alone, the index
            // starts at 8, reaches 12 after a row, then moves by -8 to 4, the row above. With both
            // flips the adjust is 0 and the walk runs backward through the whole image, giving a
            // half turn.
            dstIdx += hasAlpha ? frameWidth * (frameHeight - 1) * 4 : frameWidth * (frameHeight - 1);
            if (!flipH) {
                dstRowAdjust = -frameWidth * 2;
            }
        }
        int row = 0;
        while (row < frameHeight) {
            int col = 0;
            while (col < frameWidth) {
                pngBuffer[dstIdx] = sourcePixels[srcIdx];
                if (hasAlpha) {
                    pngBuffer[dstIdx + 1] = sourcePixels[srcIdx + 1];
                    pngBuffer[dstIdx + 2] = sourcePixels[srcIdx + 2];
                    pngBuffer[dstIdx + 3] = sourcePixels[srcIdx + 3];
                    dstIdx += dstStep * 4;
                    srcIdx += 4;
                } else {
                    dstIdx += dstStep;
                    ++srcIdx;
                }
                ++col;
            }
            // dstRowAdjust is counted in pixels, so it is scaled to bytes here the same way as
            // dstStep.
            dstIdx += hasAlpha ? dstRowAdjust * 4 : dstRowAdjust;
            ++row;
        }
    }

    // Transposed copy: width and height are swapped in the header and the pixels
    private static void copyTransposed(boolean flipH, boolean flipV) {
        // Marks the output as transposed, so encodePng writes width frameHeight and height
        // frameWidth.
        transposed = true;
        // Copies sourcePixels's first two byte pairs into pngBuffer at pixelStart in swapped order.
        // On decodeFrame's path dataOffset is 0, so the pixel loop below overwrites these four
        // bytes.
        pngBuffer[pixelStart] = sourcePixels[2];
        pngBuffer[pixelStart + 1] = sourcePixels[3];
        pngBuffer[pixelStart + 2] = sourcePixels[0];
        pngBuffer[pixelStart + 3] = sourcePixels[1];
        // Without flips, each source pixel moves down one destination row of frameHeight pixels, and
        // after a source row the index returns to the top one column to the right. So source (r,
        // c) lands at (c, r). With width 4 and height 3 the walk goes 0, 3, 6, 9 and reaches 12,
        // and the adjust of -11 gives 1.
        int dstStep = frameHeight;
        int dstRowAdjust = -frameWidth * frameHeight + 1;
        int dstIdx = pixelStart + dataOffset;
        int srcIdx = dataOffset;
        // With both flags set, both walks run in reverse, giving the transpose along the other
        // diagonal.
        if (flipH && flipV) {
            dstStep = -frameHeight;
            dstRowAdjust = frameWidth * frameHeight - 1;
            dstIdx += hasAlpha ? (frameWidth * frameHeight - 1) * 4 : frameWidth * frameHeight - 1;
        } else if (flipH) {
            dstRowAdjust = -frameHeight * frameWidth - 1;
            dstIdx += hasAlpha ? (frameHeight - 1) * 4 : frameHeight - 1;
        } else if (flipV) {
            dstRowAdjust = frameHeight * frameWidth + 1;
            dstStep = -frameHeight;
            dstIdx += hasAlpha ? frameHeight * (frameWidth - 1) * 4 : frameHeight * (frameWidth - 1);
        }
        int row = 0;
        while (row < frameHeight) {
            int col = 0;
            while (col < frameWidth) {
                pngBuffer[dstIdx] = sourcePixels[srcIdx];
                if (hasAlpha) {
                    pngBuffer[dstIdx + 1] = sourcePixels[srcIdx + 1];
                    pngBuffer[dstIdx + 2] = sourcePixels[srcIdx + 2];
                    pngBuffer[dstIdx + 3] = sourcePixels[srcIdx + 3];
                    dstIdx += dstStep * 4;
                    srcIdx += 4;
                } else {
                    dstIdx += dstStep;
                    ++srcIdx;
                }
                ++col;
            }
            dstIdx += hasAlpha ? dstRowAdjust * 4 : dstRowAdjust;
            ++row;
        }
    }

    /**
     * Rebuilds one transformed copy of the frame from sourcePixels at pixelStart and encodes it,
     * overwriting the previous PNG in pngBuffer. Code 1 is a clockwise quarter turn, 3 a
     * counterclockwise one and 2 a half turn. Codes 4 and 5 are horizontal and vertical mirrors,
     * and 6 and 7 are diagonal transposes. Any other code only encodes again what is already in
     * pngBuffer.
     */
    private static void encodeTransformed(int transform) throws Exception {
        int i = 0;
        // Copies back the dataOffset bytes that lie before the pixels; with dataOffset 0 from
        // decodeFrame this copies nothing.
        while (i < dataOffset) {
            pngBuffer[i + pixelStart] = sourcePixels[i];
            ++i;
        }
        switch (transform) {
            case 1: {
                copyTransposed(true, false);
                break;
            }
            case 2: {
                copyWithFlip(true, true);
                break;
            }
            case 3: {
                copyTransposed(false, true);
                break;
            }
            case 4: {
                copyWithFlip(true, false);
                break;
            }
            case 5: {
                copyWithFlip(false, true);
                break;
            }
            case 6: {
                copyTransposed(false, false);
                break;
            }
            case 7: {
                copyTransposed(true, true);
            }
        }
        // Passing pixelStart keeps dataOffset at 0 and reads the rebuilt pixels.
        encodePng(pixelStart);
    }

    // A flag value of 15 ends the list of transformed variants of a frame
    private static int findImageIndex(int frameId, int transform) {
        // From entry 44 on, indexTable maps frame ids to the slot of the untransformed image;
        // transform 0 returns that slot.
        int index = indexTable[44 + frameId];
        if (transform != 0) {
            int flag;
            // variantTransforms at slot k names the transform held in slot k + 1, so index moves forward
            // before the match ends the loop. With base 10 and variants 2 and 4, the flags at
            // slots 10..12 are 2, 4 and 15. Asking for 4 returns 12, and asking for 6 stops at the
            // 15 and also returns 12, the last variant.
            do {
                if ((flag = variantTransforms[index]) == 15) {
                    return index;
                }
                ++index;
            } while (flag != transform);
        }
        return index;
    }

    /**
     * Height of a frame's untransformed image; its group must already be loaded, otherwise the
     * slot is null.
     */
    private static int getFrameHeight(int frameId) {
        return frameImages[findImageIndex(frameId, 0)].getHeight();
    }

    /**
     * Width of the untransformed image for a frame id, looked up the same way as in
     * getFrameHeight.
     */
    private static int getFrameWidth(int frameId) {
        return frameImages[findImageIndex(frameId, 0)].getWidth();
    }

    /**
     * Loads every frame of a group from resource "g" plus the group number. The group's slots run
     * from indexTable[35 + groupIndex] up to the next entry. A filled first slot counts as a
     * loaded group. decodeFrame returns the next free slot, so the loop steps over the variant
     * slots it fills. Palettes are loaded first because encodePng reads them for indexed frames.
     */
    private static void loadFrameGroup(int groupIndex) {
        int startIdx = indexTable[35 + groupIndex];
        loadPalettes();
        if (frameImages[startIdx] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(groupIndex).toString(), 0L);
            int i = startIdx;
            while (i < indexTable[35 + (groupIndex + 1)]) {
                updateLoadingScreen(2, i);
                i = decodeFrame(i);
            }
            closeResource();
        }
        catch (Exception exception) {
            // Any failure ends loading silently; slots that were already decoded keep their
            // images.
            return;
        }
    }

    /**
     * Clears the group's slots. Because loadFrameGroup checks only the first slot, clearing it is
     * what lets the group load again.
     */
    private static void unloadFrameGroup(int groupIndex) {
        int j = indexTable[35 + groupIndex];
        while (j < indexTable[35 + (groupIndex + 1)]) {
            frameImages[j] = null;
            ++j;
        }
    }

    /**
     * Reads one frame record into slot imageIndex plus one more slot per transform, and returns
     * the slot after the last one filled. A record holds the rowBytes and height as unsigned shorts,
     * then the colour mode and the raw pixels. It ends with a byte whose low four bits count the
     * one-byte transform codes that follow.
     */
    private static int decodeFrame(int imageIndex) {
        try {
            int pixelBytes;
            int height;
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            colorMode = dataStream.readUnsignedByte();
            int rowBytes = frameWidth;
            if (colorMode == 255) {
                rowBytes *= 4;
            }
            height = frameHeight;
            // The pixels sit at the end of pngBuffer, one byte short of it, while encodePng writes
            // from index 0. A 16 x 16 indexed frame uses 256 bytes starting at 9079; with alpha it
            // uses 1024 bytes starting at 8311.
            int startOffset = 9336 - (pixelBytes = rowBytes * height) - 1;
            readFully(startOffset, pixelBytes, pngBuffer);
            // The base image is never transposed.
            transposed = false;
            saveSourcePixels(startOffset, pixelBytes);
            encodePng(startOffset);
            frameImages[imageIndex] = createImageFromBytes(pngBuffer, 0, pngLength);
            int transformCount;
            // & 15 caps the count at 15 and keeps it non-negative even when the byte is negative.
            if ((transformCount = dataStream.readByte() & 15) > 0) {
                int[] transforms = new int[transformCount];
                int i = 0;
                while (i < transformCount) {
                    transforms[i] = dataStream.readByte();
                    ++i;
                }
                i = 0;
                while (i < transformCount) {
                    encodeTransformed(transforms[i]);
                    frameImages[imageIndex + 1] = createImageFromBytes(pngBuffer, 0, pngLength);
                    // The flag is stored in the slot before the new image, which is where
                    // findImageIndex looks for it.
                    variantTransforms[imageIndex] = transforms[i];
                    ++imageIndex;
                    ++i;
                }
                // 15 marks the end of this frame's variants, stored in the slot of the last one.
                variantTransforms[imageIndex] = 15;
            }
        }
        catch (Exception exception) {
        }
        // After an exception the slot count still moves forward by one, so the group loop goes on
        // to the next slot.
        return imageIndex + 1;
    }
    /*
    * Runs a MIDP game canvas's shared services as static state: it reads packed resource files
    * through one shared DataInputStream, keeps a loading box animating while they load, plays sounds
    * from preloaded byte blocks, draws clipped frames, text and filled triangles, smooths frame
    * timing and queues key events. loadIndex must fill soundTypes, indexTable and offsetTable
    * first, because the sound, string and block loaders take their counts, ranges and file offsets
    * from those tables. Every open goes through openResource, which closes the previous stream first,
    * so only one resource is read at a time. Options persist as one record in the record store.
    */
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static boolean inflateDone;
    public static int inflatePosition;
    /**
     * One flag per sound group (three groups), set once that group's sound data is in soundData.
     */
    public static boolean[] soundGroupLoaded;
    /**
     * Used as the colour of text shadows and outlines in drawText.
     */
    public static int textOutlineColor;
    /**
     * Frame counter advanced by updateTimer; it also invalidates setFont's cache each frame.
     */
    public static int frameNumber;
    public static int frameTime;
    /**
     * Time since the previous frame; the update methods add it to animationClock, attractSceneTime, accumulator
     * and stateTimer.
     */
    public static int deltaTime;
    public static boolean blinkState;
    public static int lastBlinkTime;
    /**
     * 94 persistent setting bytes: byte 0 enables sound, byte 1 enables vibration, byte 2 is the
     * volume passed to setVolume.
     */
    public static byte[] options;
    public static byte[] soundTypes;
    public static boolean loadingBoxRequested;
    public static int loadingDotStep;
    public static boolean introActive;
    public static boolean confirmationOpen;

    /**
     * Draws a width by height window of frame, anchored at x,y, showing the frame shifted up-left
     * by offsetX,offsetY; offsetX 16 with width 16 shows the frame's second 16-pixel column.
     * Windows wholly off the fixed 220 by 176 screen are skipped before any clip change, and the
     * clip is reset to the saved one afterwards so callers keep theirs.
     */
    private static void drawFrameWindow(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY)
    {
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        if(left >= 220 || top >= 176 || left + width < 0 || top + height < 0) {
            return;
        }
        intersectClip(left, top, width, height);
        drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
        applyClip();
    }

    /**
     * Width and height are swapped for transform codes 1, 3, 6 and 7 before anchoring, so the
     * anchor applies to the image as drawn; drawImage then gets anchor 0 because the offset is
     * already applied.
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform)
    {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int index = findImageIndex(frame, transform);
        graphics.drawImage(frameImages[index], left, top, 0);
    }

    /**
     * Maps a 0–64 volume to the player's 0–100 level: 32 becomes 3200 >> 6 = 50, and the ×256 >> 8
     * step leaves 50; 64 gives 100 and larger values clamp at 100. Does nothing without a player.
     */
    private static void setVolume(int volume)
    {
        if(soundPlayer != null) {
            volume = (volume * 100) >> 6;
            volume = (volume * 256) >> 8;
            if(volume > 100) {
                volume = 100;
            } else
            if(volume < 0) {
                volume = 0;
            }
            volumeControl = (VolumeControl)soundPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    /**
     * Sets up sound state on first use: no player, nothing current, three unloaded groups and nine
     * empty data slots; soundInitialized is set last so later calls skip this.
     */
    private static void initSound()
    {
        soundPlayer = null;
        currentSoundIndex = -1;
        soundGroupLoaded = new boolean[3];
        soundData = new byte[9][];
        for(int group = 0; group < 3; group++) {
            soundGroupLoaded[group] = false;
        }
        soundInitialized = true;
    }

    /**
     * Reads one sound group from resource "s" into soundData, once. Group g holds
     * indexTable[442+g] sounds starting at index indexTable[445+g]; reading starts at
     * offsetTable[4+first] and each sound takes offsetTable[13+sound] bytes, so sounds lie back to
     * back. Types 1, 4 and 11 are kept and all others are skipped by size to stay aligned. On a
     * read error the group stays unmarked and can be retried.
     */
    private static void loadSoundGroup(int group)
    {
        if(!soundInitialized) {
            initSound();
        }
        if(soundGroupLoaded[group]) {
            return;
        }
        short first = indexTable[445 + group];
        short count = indexTable[442 + group];
        int offset = offsetTable[4 + first];
        openResource("s", offset);
        try {
               for(int sound = first; sound < first + count; sound++) {
                   // Keeps the timer and the loading display moving between sounds.
                   updateLoadingScreen(3, sound);
                   byte type = soundTypes[sound];
                   int size = offsetTable[13 + sound];
                   switch(type) {
                       case 5:
                       case 6:
                       case 7:
                       case 8:
                       case 9:
                       case 10:
                       default:
                           skipResourceBytes(size);
                           break;

                       case 1:
                       case 4:
                       case 11:
                           int slot = indexTable[448 + sound];
                           soundData[slot] = new byte[size];
                           readFully(0, size, soundData[slot]);
                           break;
                   }
               }
               soundGroupLoaded[group] = true;
        }
            catch(Exception ignored) {
        }
    }

    /**
     * Stops the group's sound if one is current, nulls the slots of its type 1 and 4 sounds and
     * marks it unloaded; does nothing before initSound has run.
     */
    private static void unloadSoundGroup(int group)
    {
        if(!soundInitialized) {
            return;
        }
        stopSoundGroup(group);
        if(soundGroupLoaded[group]) {
            short first = indexTable[445 + group];
            short count = indexTable[442 + group];
            for(int sound = first; sound < first + count; sound++) {
                switch(soundTypes[sound]) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    default:
                        break;

                    case 1:
                    case 4:
                        int slot = indexTable[448 + sound];
                        soundData[slot] = null;
                        break;
                }
            }
            soundGroupLoaded[group] = false;
        }
    }

    /**
     * Replaces the current player with one streaming soundData[slot] as contentType. loops 1
     * keeps the default single play, 0 becomes -1 for endless looping, and other counts pass
     * through. Any failure leaves playback silent.
     */
    private static void playMedia(int slot, String contentType, int loops)
    {
        stopSound();
        try {
            soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), contentType);
            soundPlayer.prefetch();
            soundPlayer.addPlayerListener(playerListener);
            setVolume(options[2]);
            if(loops != 1) {
                if(loops == 0) {
                    loops = -1;
                }
                soundPlayer.setLoopCount(loops);
            }
            soundPlayer.start();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * The tone player must be realized before its ToneControl can be fetched and given the
     * sequence in soundData[slot].
     */
    private static void playTone(int slot)
    {
        stopSound();
        try {
            soundPlayer = Manager.createPlayer("device://tone");
            soundPlayer.realize();
            ToneControl tonecontrol = (ToneControl)soundPlayer.getControl("ToneControl");
            tonecontrol.setSequence(soundData[slot]);
            setVolume(options[2]);
            soundPlayer.start();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Plays sound by index only when options[0] enables sound and the sound's type is non-zero:
     * type 1 as MIDI, 4 as AMR, 11 as a tone sequence, other types play nothing. Its group must be
     * loaded by loadSoundGroup, or there is no data to play.
     */
    private static void playTrack(int sound, int loops)
    {
        byte type = soundTypes[sound];
        if(options[0] == 0 || type == 0) {
            return;
        }
        stopSound();
        int slot = indexTable[448 + sound];
        switch(type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                break;

            case 1:
                playMedia(slot, "audio/midi", loops);
                break;

            case 4:
                playMedia(slot, "audio/amr", loops);
                break;

            case 11:
                playTone(slot);
                break;
        }
        // Set even if the player failed to start, so stopSound still treats the sound as current.
        currentSoundIndex = sound;
    }

    /**
     * Stops playback only when the current sound lies in [first, first + count); with first 3 and
     * count 2, sounds 3 and 4 qualify.
     */
    private static void stopSoundGroup(int group)
    {
        if(soundGroupLoaded[group]) {
            short first = indexTable[445 + group];
            short count = indexTable[442 + group];
            if(first <= currentSoundIndex && first + count > currentSoundIndex) {
                stopSound();
            }
        }
    }

    /**
     * Stop and close share one catch so a failing player is still dropped and the current index
     * cleared.
     */
    private static void stopSound()
    {
        if(currentSoundIndex != -1 && soundInitialized) {
            try {
                soundPlayer.stop();
                soundPlayer.close();
            }
            catch(Exception ignored) {
            }
            soundPlayer = null;
            currentSoundIndex = -1;
        }
    }

    /**
     * Uses MIDP Graphics anchor bits: HCENTER (1) gives half the width, RIGHT (8) the full width,
     * anything else 0; width 31 with HCENTER gives 15.
     */
    private static int anchorOffsetX(int anchor, int width)
    {
        if((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        } else {
            return (anchor & Graphics.RIGHT) == 0 ? 0 : width;
        }
    }

    /**
     * VCENTER (2) gives half the height, BOTTOM (0x20) the full height, anything else 0.
     */
    private static int anchorOffsetY(int anchor, int height)
    {
        if((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        } else {
            return (anchor & Graphics.BOTTOM) == 0 ? 0 : height;
        }
    }

    /**
     * The low 7 style bits choose the font. Bit 0x200 adds a shadow one pixel left and down, bit
     * 0x400 a four-direction outline, both in colour textOutlineColor; these go first so the main text
     * lands on top, and the caller's colour is restored before it.
     */
    private static void drawText(int style, String text, int x, int y, int anchor)
    {
        setFont(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
        if((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int style, String text)
    {
        return getFont(style).stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 map to fonts; any other value returns null.
     */
    private static Font getFont(int style)
    {
        style &= 0x7f;
        switch(style) {
            case 2:
                return largeBoldFont;

            case 0:
                return smallBoldFont;

            case 16:
                return smallSystemFont;

            case 1:
                return mediumFont;
        }
        return null;
    }

    /**
     * Calls g.setFont only when target, style or frame differs from the last call; since
     * frameNumber changes each frame, the font is reapplied at least once per frame.
     */
    private static void setFont(Graphics g, int style)
    {
        style &= 0x7f;
        if(lastFontGraphics == g && lastFontFrame == frameNumber && lastFontStyle == style) {
            return;
        } else {
            lastFontGraphics = g;
            lastFontFrame = frameNumber;
            lastFontStyle = style;
            g.setFont(getFont(style));
            return;
        }
    }

    /**
     * Returns -1 for a style with no font.
     */
    private static int getFontHeight(int style)
    {
        style &= 0x7f;
        switch(style) {
            case 2:
                return largeBoldFont.getHeight();

            case 0:
                return smallBoldFont.getHeight();

            case 16:
                return smallSystemFont.getHeight();

            case 1:
                return mediumFont.getHeight();
        }
        return -1;
    }

    /**
     * Stores a new saved clip and applies it at once.
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip()
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the live clip to the overlap of the rectangle and the saved clip without touching the
     * saved values, so applyClip undoes it; saved 0,0,220,176 and rectangle 200,10,40,20 give
     * 200,10,20,20.
     */
    private static void intersectClip(int x, int y, int w, int h) {
        int minX = clipX;
        int minY = clipY;
        int maxX = minX + clipWidth;
        int maxY = minY + clipHeight;

        int x1 = Math.max(x, minX);
        int y1 = Math.max(y, minY);
        int x2 = Math.min(x + w, maxX);
        int y2 = Math.min(y + h, maxY);

        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Fills from the smaller x up to but not including the larger; equal ends draw nothing.
     */
    private static void drawHLine(int x1, int y, int x2)
    {
        if(x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Scan-converts rows y1 to y3 - 1, so the bottom row is never drawn.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // Sort the corners by y so that y1 <= y2 <= y3
        if(y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if(y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if(y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Skips triangles wholly above row 0 or below row 176.
        if(y3 >= 0 && y1 <= 176) {
            int dy12 = y2 - y1;
            int dy13 = y3 - y1;
            int dy23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            // Edge slopes in 8.8 fixed point
            if(dy12 != 0) {
                slope12 = (x2 - x1 << 8) / dy12;
            }
            if(dy13 != 0) {
                slope13 = (x3 - x1 << 8) / dy13;
            }
            if(dy23 != 0) {
                slope23 = (x3 - x2 << 8) / dy23;
            }
            // Offsets accumulate 8.8 slopes and >> 8 takes whole pixels; for (0,0),(10,10),(0,20),
            // slope12 is 256 and slope13 0, so row 5 spans x 0 to 5.
            int offset12 = 0;
            int offset13 = 0;
            // Upper part between edges 1–2 and 1–3; a flat top (y1 == y2) skips it.
            for(int row = y1; row < y2; row++) {
                drawHLine(x1 + (offset12 >> 8), row, x1 + (offset13 >> 8));
                offset12 += slope12;
                offset13 += slope13;
            }
            int offset23 = 0;
            // Lower part between edge 2–3 and edge 1–3, whose offset carries on from the upper
            // loop.
            for(int row = y2; row < y3; row++) {
                drawHLine(x2 + (offset23 >> 8), row, x1 + (offset13 >> 8));
                offset23 += slope23;
                offset13 += slope13;
            }
        }
    }

    /**
     * Records the base time and clears the smoothing state so time starts near zero.
     */
    private static void startTimer()
    {
        timerStartTime = (int)System.currentTimeMillis();
        frameTime = 0;
        rawElapsedTime = 0;
        previousFrameTime = 0;
        resetTimer();
    }

    /**
     * Clears counter, samples, game time and blink state while resyncing frameTime to real elapsed
     * time, so the next update uses no stale samples.
     */
    private static void resetTimer()
    {
        frameNumber = 0;
        frameTimeCount = 0;
        deltaTime = 0;
        gameTime = 0;
        gameTimeFrozen = false;
        frameTime = (int)System.currentTimeMillis() - timerStartTime;
        for(int sample = 0; sample < 4; sample++) {
            frameTimes[sample] = 0;
        }
        blinkState = true;
        lastBlinkTime = 0;
    }

    /**
     * Called once per frame. The last four raw times give an average frame length; frameTime is
     * predicted forward by it, then pulled a quarter of the way to the raw time. Example: smoothed
     * 100, samples 40, 73, 106, 140 give average 33, prediction 133, plus (140 - 133) >> 2 = 1, so
     * frameTime 134 and deltaTime 34.
     */
    private static void updateTimer()
    {
        frameNumber++;
        previousFrameTime = frameTime;
        rawElapsedTime = (int)System.currentTimeMillis() - timerStartTime;
        // Raw time minus the previous smoothed time, used to spot clock leaps.
        int jump = rawElapsedTime - previousFrameTime;
        for(int sample = 0; sample < 3; sample++) {
            frameTimes[sample] = frameTimes[sample + 1];
        }
        frameTimes[3] = rawElapsedTime;
        if(frameTimeCount < 4) {
            frameTimeCount++;
        }
        if(frameTimeCount > 1) {
            // With n samples the oldest valid one sits at index 4 - n, spanning n - 1 intervals.
            averageFrameTime = (rawElapsedTime - frameTimes[4 - frameTimeCount]) / (frameTimeCount - 1);
        } else {
            averageFrameTime = 0;
        }
        deltaTime = frameTime;
        frameTime += averageFrameTime;
        // Parsed as (rawElapsedTime - frameTime) >> 2, since shift binds looser than subtraction.
        frameTime += rawElapsedTime - frameTime >> 2;
        deltaTime = frameTime - deltaTime;
        // A clock jump of more than a second counts as a short frame
        if(jump < -1000 || jump > 1000) {
            deltaTime = 10;
        }
        // The smoothed clock can step back, but game time never does.
        if(deltaTime < 0) {
            deltaTime = 0;
        }
        if(inPlay && !gameTimeFrozen) {
            gameTime += deltaTime;
        }
        // Toggles blinkState roughly every 300 ms of smoothed time.
        if(frameTime - lastBlinkTime > 300) {
            blinkState = !blinkState;
            lastBlinkTime = frameTime;
        }
    }

    /**
     * Falls back to defaults when the record is missing or not 94 bytes. The stored byte 2 moves
     * into savedVolume and byte 2 is zeroed, so setVolume starts from 0.
     */
    private static void loadOptions()
    {
        options = readRecord("ropt");
        if(options == null || options.length != 94) {
            options = new byte[94];
            for(int index = 0; index < 94; index++) {
                options[index] = 0;
            }
            // Sound on, vibration on, volume 0
            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }
        savedVolume = options[2];
        options[2] = 0;
    }

    private static void saveOptions()
    {
        writeRecord("ropt", options);
    }

    /**
     * Reads resource "i" in order: 9 sound type bytes, 891 big-endian shorts, 646 big-endian ints.
     * A read error leaves later tables partly filled or null.
     */
    private static void loadIndex()
    {
        try {
            openResource("i", 0L);
            soundTypes = new byte[9];
            readFully(0, 9, soundTypes);
            indexTable = new short[891];
            for(int index = 0; index < 891; index++) {
                indexTable[index] = dataStream.readShort();
            }
            offsetTable = new int[646];
            for(int index = 0; index < 646; index++) {
                offsetTable[index] = dataStream.readInt();
            }
            closeResource();
        }
        catch(IOException ignored) {
        }
    }

    /**
     * Paints the loading box during a loading paint with loadingBoxRequested set, other loading
     * output during a loading paint, the menu when not in play, otherwise the game.
     */
    private static void drawCurrentScreen()
    {
        if(loadingScreenActive) {
            if(loadingBoxRequested) {
                String text = strings[19];
                // Appends 1, 2 or 3 dots in turn: loadingDotStep 0 gives one, 5 gives three.
                for(int dot = 0; dot < 1 + loadingDotStep % 3; dot++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDotStep++;
                // Sized from strings[19] plus three dots so the box stays put as dots change; it
                // is a quarter wider than that text and two lines tall.
                int textW = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
                int boxWidth = textW + (textW >> 2);
                int height = smallBoldFont.getHeight();
                // Centres on (110, 88), the middle of the 220 by 176 screen; text uses anchor 36
                // (BOTTOM | LEFT).
                int boxY = 88 - (height >> 1) - height;
                graphics.setColor(0);
                // A copy one left and two down forms the box's shadow.
                graphics.fillRect(110 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(9633798);
                graphics.fillRect(110 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(110 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawText(0, text, 110 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 88, 36);
                // Cleared so the box draws once per showLoading request.
                loadingBoxRequested = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if(!inPlay) {
            paintMenu();
            return;
        }
        paintGame();
    }

    /**
     * stage and step are ignored; each call advances the timer and refreshes the loading display.
     */
    private static void updateLoadingScreen(int stage, int step)
    {
        updateTimer();
        repaintLoadingScreen();
    }

    /**
     * Flags the loading box and flushes it to the screen immediately.
     */
    private static void showLoading()
    {
        loadingBoxRequested = true;
        waitForPaint();
    }

    /**
     * Sends the configured automatic key if still pending, stops sound and resets the menu if the
     * game runs. The - 50 cancels keyPressed's shift, so the queued code equals
     * indexTable[17].
     */
    public final void hideNotify()
    {
        if(introActive && !confirmationOpen) {
            instance.keyPressed(indexTable[17] - 50);
        }
        stopSound();
        if(inPlay) {
            resetMenu();
        }
        hidden = true;
    }

    /**
     * Clears queued keys, asks for a repaint and sends the automatic key if still pending.
     */
    public final void showNotify()
    {
        resetKeys();
        repaintWanted = true;
        if(introActive && !confirmationOpen) {
            instance.keyPressed(indexTable[17] - 50);
        }
        hidden = false;
    }

    /**
     * Returns record 1 of the store, or null when the store is absent or the read fails; closing
     * is attempted either way.
     */
    private static byte[] readRecord(String name)
    {
        RecordStore recordstore = null;
        byte[] data = null;
        try {
            recordstore = RecordStore.openRecordStore(name, false);
            data = recordstore.getRecord(1);
        }
        catch(Exception ignored) {
        }
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        }
        catch(Exception ignored) {
        }
        return data;
    }

    /**
     * Adds the data as record 1 in an empty store, otherwise replaces record 1. Returns false on
     * any failure, null data included; closing is attempted either way.
     */
    private static boolean writeRecord(String name, byte[] data)
    {
        RecordStore recordstore = null;
        boolean success = true;
        try {
            recordstore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bytearrayoutputstream.write(data, 0, data.length);
            data = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
        }
        catch(Exception ignored) {
            success = false;
        }
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        }
        catch(Exception ignored) {
        }
        return success;
    }

    /**
     * Errors, such as a missing store, are ignored.
     */
    private static void deleteRecord(String name)
    {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception ignored) {
        }
    }

    private static void closeResource()
    {
        if(dataStream != null) {
            try {
                dataStream.close();
            }
            catch(Exception ignored) {
            }
            dataStream = null;
        }
    }

    /**
     * Opens "/" + name as the shared stream, skip bytes in, after closing the old one; any failure
     * leaves dataStream null. skip can skip less than asked, hence the loop.
     */
    private static void openResource(String name, long skip)
    {
        try {
            updateLoadingScreen(4, (int)skip);
            closeResource();
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/".concat(String.valueOf(name))));
            while(skip > 0L) {
                skip -= datainputstream.skip(skip);
            }
            dataStream = datainputstream;
            return;
        }
        catch(Exception ignored)  {
        }
    }

    /**
     * Loops because read can return fewer bytes than requested.
     */
    private static void readFully(int offset, int length, byte[] buffer)
        throws IOException
        {
        while(length > 0) {
            int read = dataStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    /**
     * File "b" plus indexTable[457 + block], starting at offsetTable[22 + block].
     */
    private static void openBlock(int block)
    {
        openResource("b".concat(String.valueOf(indexTable[457 + block])), offsetTable[22 + block]);
    }

    private static void skipResourceBytes(long count)
        throws IOException
        {
        for(; count > 0L; count -= dataStream.skip(count));
    }

    /**
     * Reads size bytes of file "b" + block from offset. buffer is reused when large enough, else
     * replaced, so callers must use the returned array.
     */
    private static byte[] readByteBlock(int block, int offset, int size, byte[] buffer)
        {
        if(buffer == null || buffer.length < size) {
            buffer = new byte[size];
        }
        try {
            openResource("b".concat(String.valueOf(block)), offset);
            readFully(0, size, buffer);
            closeResource();
        }
        catch(IOException ignored) {
        }
        return buffer;
    }

    /**
     * Reads size >> 2 ints, so size 10 yields 2 ints and 2 bytes go unread; same reuse rule as
     * readByteBlock.
     */
    private static int[] readIntBlock(int block, int offset, int size, int[] values)
    {
        if(values == null || values.length < size >> 2) {
            values = new int[size >> 2];
        }
        try {
            openResource("b".concat(String.valueOf(block)), offset);
            for(int index = 0; index < size >> 2; index++) {
                values[index] = dataStream.readInt();
            }

            closeResource();
        }
        catch(IOException ignored) {
        }
        return values;
    }

    /**
     * As readIntBlock, for size >> 1 shorts.
     */
    private static short[] readShortBlock(int block, int offset, int size, short[] values)
    {
        if(values == null || values.length < size >> 1) {
            values = new short[size >> 1];
        }
        try {
            openResource("b".concat(String.valueOf(block)), offset);
            for(int index = 0; index < size >> 1; index++) {
                values[index] = dataStream.readShort();
            }
            closeResource();
        }
        catch(Exception ignored) {
        }
        return values;
    }

    /**
     * Vibrates only when options[1] enables it.
     */
    private static void vibrate(int duration)
    {
        if(options[1] != 0) {
            Device.display.vibrate(duration);
        }
    }

    /**
     * A group's strings run from indexTable[30 + group] up to but not including
     * indexTable[31 + group].
     */
    private static void clearStrings(int group)
    {
        for(int index = indexTable[30 + group]; index < indexTable[30 + (group + 1)]; index++) {
            strings[index] = null;
        }
    }

    /**
     * Reads the group's strings from resource "l" at offsetTable[group]; a non-null first string
     * marks the group as loaded, so repeat calls return at once.
     */
    private static void loadStrings(int group)
    {
        if(strings[indexTable[30 + group]] != null) {
            return;
        }
        try {
            openResource("l", offsetTable[group]);
            for(int index = indexTable[30 + group]; index < indexTable[30 + (group + 1)]; index++) {
                strings[index] = dataStream.readUTF();
            }
            closeResource();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Replaces the first "%" + param with value, removing exactly two characters, so param must be
     * one digit: "Lap %1 of %2", "3", 1 gives "Lap 3 of %2".
     */
    private static String replaceParam(String text, String value, int param)
    {
        int pos = text.indexOf("%".concat(String.valueOf(param)));
        if(pos == -1) {
            return text;
        } else {
            return new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2, text.length())).toString();
        }
    }

    /**
     * Only the count resets; old keyQueueCodes and keyQueuePressed entries stay in place.
     */
    private static void resetKeys()
    {
        keyQueueLength = 0;
        for(int key = 0; key < 110; key++) {
            keyHeld[key] = false;
        }
    }

    // Key codes are shifted by 50 so that negative device codes fit the tables
    public final void keyPressed(int keyCode)
    {
        // Time and wakeup are recorded before the range check, so any key counts as activity.
        lastInputTime = (int)System.currentTimeMillis();
        synchronized(inputLock) {
            inputLock.notifyAll();
        }
        // Accepts device codes -50 to 59, which become 0 to 109 after the shift.
        if(!(keyCode + 50 < 110 & keyCode >= -50)) {
            return;
        }
        keyEventReceived = true;
        // At 19 queued events the queue is emptied, keeping keyQueueLength inside the 20-entry
        // arrays.
        if(keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueueCodes[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Queues a release with the same range check and overflow rule as keyPressed, but sets no time
     * and wakes nothing.
     */
    public final void keyReleased(int keyCode)
    {
        if(!(keyCode + 50 < 110 & keyCode >= -50)) {
            return;
        }
        keyEventReceived = true;
        if(keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueueCodes[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }
    /*
    * Runs the game's worker thread, a paint handshake with the UI thread, and a table-driven options
    * menu, all on static state shared by every method. run() loads resources and initialises, then
    * loops: dispatchKeyEvents dispatches queued key events, stepFrame advances play or stepMenu advances
    * the menu, and requestPaint asks for one paint and spins until paint() reports it done. The menu
    * is a stack of screen ids in menuScreens with saved cursors in savedCursors, indexed by menuDepth.
    * Screens and entries are read from indexTable: offset 721 maps a screen id to its record at
    * 613, and offset 743 holds four-short command records.
    */
    /**
     * ASCII bytes of the PNG chunk type names.
     */
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    /**
     * Number of valid bytes in pngBuffer.
     */
    public static int bufferLength;
    public static int[] imageInfo = new int[517];
    public static boolean[] imageFlags;
    public static int resourceCount;
    public static byte[][] resourceData;
    public static boolean soundFlag = false;
    public static int previousKey = -1;
    /**
     * offsetX and offsetY start at zero, and clipWidth and clipHeight default to 220 by 176,
     * the same size the drawing code below hard-codes.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int frameTimePrev;
    public static int frameStep;
    public static int frameElapsed;
    public static int animTick;
    public static int screenX;
    public static int screenY;
    public static boolean startupDataLoaded;
    public static boolean initDone;
    public static boolean keyHintsHidden;
    /**
     * Up to 20 key events are queued here by id (keyQueueCodes) and press/release (keyQueuePressed), with
     * keyQueueLength as the queue length; keyHeld keeps the held state for each of 110 ids.
     */
    public static int keyMask;
    public static boolean introStarted;
    public static boolean mainMenuBuilt;
    public static int pendingCommand;
    public static String dialogText;
    public static int menuEntryCount;
    /**
     * Kind of the current screen, read from its record: 0 is a list, 5 is a list drawn by
     * drawStageRow, 1 is scrolling text and 2 is a screen handled by drawScreen and
     * handleScreenKey.
     */
    public static int screenKind;
    public static int titleStringId;
    public static int firstVisibleRow;
    public static int pendingMainMenuScreen;
    public static int pendingInGameScreen;
    public static int textScrollLine;
    public static int rowsPerPage;
    public static int cursorY;
    public static int dialogPage;
    public static int linesPerPage;
    public static int lastLineIndex;
    public static String[] wrappedLines = new String[150];
    public static int rememberedFont;
    public static int rememberedWidth;
    public static int rememberedHeight;
    public static String rememberedText;
    public static int introStep;
    public static int introFrame;
    public static int introPosition;
    public static int gameMode;
    public static int newGameStage;
    public static int releaseStage;
    public static int flagMask;
    public static int transitionStep;

    /**
     * Replays every queued event in arrival order. A press sets the held flag and goes to
     * handleMenuKey in the menu or handlePlayKey in play; a release only clears the flag. The queue
     * is emptied at the end.
     */
    private static void dispatchKeyEvents() {
        for (int index = 0; index < keyQueueLength; index++) {
            int id = keyQueueCodes[index];
            if (keyQueuePressed[index]) {
                keyHeld[id] = true;
                if (!inPlay) {
                    handleMenuKey(id);
                } else {
                    handlePlayKey(id);
                }
            } else if (keyHeld[id]) {
                keyHeld[id] = false;
            }
        }
        keyQueueLength = 0;
    }

    // Codes of 65536 and above pack a count in the high 16 bits and a table offset in the low 16 bits.
    private static boolean isKeyHeld(int id) {
        if (id < 65536) {
            return keyHeld[id];
        }
        // Example: code 131085 is 2 << 16 | 13, so this checks the flags of the ids stored at
        // indexTable[13] and [14].
        for (int i = 0; i < (id >> 16); i++) {
            if (keyHeld[indexTable[(id & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    // Codes of 65536 and above pack a count in the high 16 bits and a table offset in the low 16 bits.
    private static boolean keyMatches(int key, int code) {
        if (code < 65536) {
            return key == code;
        }
        // Example: code 131087 is 2 << 16 | 15, so this matches a key equal to indexTable[15]
        // or [16]; codes below 65536 such as 43 are compared directly.
        for (int i = 0; i < (code >> 16); i++) {
            if (indexTable[(code & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears paintDone before asking for the paint, so a waiter sees it become true only after
     * this paint has run; serviceRepaints blocks until the paint is delivered.
     */
    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Paints the system requests on its own find paintRequested false and draw nothing, so only
        // requests made through requestPaint reach drawCurrentScreen.
        lastFontStyle = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        GameScreen.graphics = graphics;
        drawCurrentScreen();
        paintDone = true;
    }

    /**
     * Does nothing while an earlier paint is still pending, so two paints are never requested at
     * once; otherwise yields until paint() sets paintDone.
     */
    private static void waitForPaint() {
        if (!paintDone) {
            return;
        }
        repaintWanted = false;
        loadingScreenActive = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingScreenActive = false;
    }

    /**
     * Runs only once: startupDataLoaded guards it, and run() clears that flag just before calling it.
     * The flag is set after the strings load and before frame group 0 loads.
     */
    private static void loadStartupData() {
        if (startupDataLoaded) {
            return;
        }
        startTimer();
        loadOptions();
        resetMenuState();
        resetGameState();
        loadStrings(0);
        startupDataLoaded = true;
        loadFrameGroup(0);
        initDone = true;
    }

    /**
     * Each time the loop checks that gameThread is null it gives shutdown() a chance to end the
     * thread between steps without finishing the frame.
     */
    public final void run() {
        startupDataLoaded = false;
        paintDone = true;
        loadIndex();
        loadStartupData();
        gameInProgress = false;
        inPlay = false;
        loadingScreenActive = false;
        repaintWanted = false;
        keyHintsHidden = false;
        hidden = false;
        refreshMenu();
        resetKeys();
        while (true) {
            if (gameThread == null) {
                return;
            }
            menuIdle = false;
            // While the screen is hidden, this polls every 100 ms and does no game work.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            dispatchKeyEvents();
            if (gameThread == null) {
                return;
            }
            if (inPlay) {
                // When stepFrame returns false, play ends: resources are released and the menu is
                // rebuilt from scratch with gameInProgress false.
                if (!stepFrame()) {
                    if (gameThread == null) {
                        return;
                    }
                    releaseResources();
                    resetTimer();
                    gameInProgress = false;
                    inPlay = false;
                    repaintWanted = false;
                    refreshMenu();
                    resetKeys();
                }
            } else if (!stepMenu()) {
                if (gameThread == null) {
                    return;
                }
                repaintWanted = false;
                inPlay = true;
                // The first entry starts a new game and drops the menu's frame group 2, strings
                // and sound. Later entries resume play and lay out any pending rememberedText again.
                if (!gameInProgress) {
                    unloadMainMenu();
                    resetTimer();
                    gameInProgress = true;
                    startLevelPlay();
                } else if (rememberedText != null) {
                    layoutDialogText(rememberedFont, rememberedText, rememberedWidth, rememberedHeight, false);
                }
                resetKeys();
            }
            if (gameThread == null) {
                return;
            }
            if (repaintWanted) {
                instance.requestPaint();
                // keyEventReceived is cleared before each yield, so if another thread sets it during
                // the yield the wait repeats even after the paint has finished.
                do {
                    keyEventReceived = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintDone || keyEventReceived);
                repaintWanted = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // menuIdle is cleared at the top of every pass and is set only by paintMenu on its
            // list path, so the thread blocks only on an idle menu, and only when more than 10
            // seconds have passed since the timestamp in lastInputTime.
            boolean wantWait = !inPlay & menuIdle;
            boolean timeOk = false;
            if ((lastInputTime + 10000) < (int)System.currentTimeMillis()) {
                timeOk = true;
            }
            if (wantWait & timeOk) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception e) {
                        lastInputTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * gameThread is cleared first so the loop stops at its next check before the sound is stopped
     * and the options are saved.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void quitApp() {
        gameApp.quit();
    }

    private static void resetMenu() {
        stopSound();
        inPlay = false;
        refreshMenu();
    }

    /**
     * The -1 values mean "none": refreshMenu pushes no extra screen for pendingMainMenuScreen or pendingInGameScreen
     * while they hold -1.
     */
    private static void resetMenuState() {
        introActive = true;
        pendingMainMenuScreen = -1;
        introStarted = false;
        mainMenuBuilt = false;
        titleStringId = -1;
        pendingInGameScreen = -1;
        cursorY = -1;
        confirmationOpen = false;
    }

    private static void refreshMenu() {
        // While the intro is active, its assets (group 1, strings 1, sound 0) are loaded, option 0
        // is cleared, and command 7 goes through confirmCommand, which may open its dialog.
        if (introActive) {
            loadFrameGroup(1);
            loadStrings(1);
            loadSoundGroup(0);
            options[0] = 0;
            confirmCommand(7);
            return;
        }
        // Rows per page is the space between the header and the soft-key line, divided by the row
        // height. Example: if both font heights were 16 and screenKind is 0, (175 - 16 - 57) / 16 = 6
        // rows.
        rowsPerPage = ((175 - getFontHeight(0)) - (4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0)))) / getFontHeight(1024);
        playRequested = false;
        resetMenuDepth();
        // In play, the menu opens on the screen held in pendingInGameScreen, or on screen 2 if none is held,
        // and sound stops.
        if (gameInProgress) {
            if (pendingInGameScreen != -1) {
                pushMenu(pendingInGameScreen);
                pendingInGameScreen = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadFrameGroup(2);
        loadStrings(2);
        loadSoundGroup(1);
        // resetFlags runs only the first time the main menu is built, because mainMenuBuilt stays true
        // afterwards.
        if (!mainMenuBuilt) {
            resetFlags();
            mainMenuBuilt = true;
        }
        pushMenu(0);
        if (pendingMainMenuScreen != -1) {
            pushMenu(pendingMainMenuScreen);
            pendingMainMenuScreen = -1;
        }
    }

    /**
     * Releases what the main-menu branch of refreshMenu loaded; run() calls it before starting a
     * new game.
     */
    private static void unloadMainMenu() {
        unloadFrameGroup(2);
        clearStrings(2);
        unloadSoundGroup(1);
        dialogText = null;
    }

    /**
     * Called once per loop pass while not in play. It returns true to stay in the menu and sets
     * repaintWanted so a paint follows.
     */
    private static boolean stepMenu() {
        if (introActive) {
            if (!confirmationOpen) {
                // initIntro runs once per intro, guarded by introStarted. updateIntro runs each
                // pass unless the confirmation dialog is open.
                if (!introStarted) {
                    initIntro();
                    introStarted = true;
                }
                updateIntro();
            }
            repaintWanted = true;
            return true;
        }
        if (playRequested) {
            return false;
        }
        // Scrolls so the cursor stays on screen. Example: with 6 rows, firstVisibleRow 0 and activeIndex 8,
        // firstVisibleRow rises to 3, because 3 + 6 is the first sum above 8.
        while (firstVisibleRow > activeIndex) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + rowsPerPage <= activeIndex) {
            firstVisibleRow++;
        }
        // cursorY is the pixel row of the highlighted entry on list screens and -1 where there is
        // none.
        if (screenKind != 0 && screenKind != 5) {
            cursorY = -1;
        } else {
            int lineSpace = getFontHeight(1024);
            if (screenKind == 5) {
                lineSpace = stageRowHeight();
            }
            cursorY = 4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0)) + (activeIndex - firstVisibleRow) * lineSpace;
        }
        if (confirmationOpen) {
            cursorY = -1;
        }
        repaintWanted = true;
        return true;
    }

    /**
     * Entries whose record field 1 is 1 need confirmation. The first call opens a dialog naming
     * the entry and returns false to hold the action; while the dialog is open it returns true so
     * that the confirm path can run the entry.
     */
    private static boolean confirmCommand(int command) {
        short param = indexTable[743 + ((command * 4) + 1)];
        if (!confirmationOpen && param == 1) {
            confirmationOpen = true;
            pendingCommand = command;
            // Substitutes the entry's label, taken from record field 3, into the dialog template
            // strings[4].
            dialogText = replaceParam(strings[4], strings[indexTable[743 + ((command * 4) + 3)]], 1);
            layoutDialogText(1024, dialogText, 208, (175 - getFontHeight(0)) - (4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0))), false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    /**
     * mode is 1 for select and 2 or 3 for the two side keys. Record field 0 selects the behaviour
     * and field 1 is its parameter.
     */
    private static void runCommand(int command, int mode) {
        short type = indexTable[743 + (command * 4)];
        short param = indexTable[743 + ((command * 4) + 1)];
        if (type == 1 && mode == 1) {
            pushMenu(param);
        }
        if (type == 4 && mode == 1) {
            // Toggles option param between 0 and 1 and saves. Toggling option 0 always stops the
            // sound, and switching option 1 on vibrates for 150 ms.
            options[param] = (byte)(1 - options[param]);
            saveOptions();
            if (param == 0) {
                stopSound();
            }
            if (param == 1 && options[1] != 0) {
                vibrate(150);
            }
        }
        if (type == 5) {
            if (mode == 1) {
                adjustVolume(param, 100);
            }
            if (mode == 2) {
                adjustVolume(param, 1);
            }
            if (mode == 3) {
                adjustVolume(param, -1);
            }
            // After a slider change, a zero value in option 0 stops the sound; the options are
            // saved for every mode.
            if (param == 0 && options[param] == 0) {
                stopSound();
            }
            saveOptions();
        }
        // Types 2 and 3 pass through confirmCommand first, so an entry that needs confirmation runs
        // only from the dialog's confirm path.
        if (type == 2 && mode == 1 && confirmCommand(command)) {
            runSpecial(command);
        }
        if (type == 3 && mode == 1 && confirmCommand(command)) {
            handleCommand(command);
        }
    }

    /**
     * Fixed actions by command id. Id 9 sets playRequested, which makes stepMenu start or
     * resume play; id 5 quits; id 11 goes up one menu level.
     */
    private static void runSpecial(int id) {
        if (id == 9) {
            playRequested = true;
        }
        if (id == 5) {
            quitApp();
        }
        if (id == 11) {
            popMenu();
        }
        if (id == 12) {
            // Re-runs the held entry while confirmationOpen is still true, so confirmCommand lets it
            // through this time; the dialog is closed only afterwards.
            runCommand(pendingCommand, 1);
            confirmationOpen = false;
        }
        if (id == 13) {
            confirmationOpen = false;
        }
        if (id == 7) {
            // Copies savedVolume into option 2 (or 64 when it is zero), sets option 0 and applies
            // the volume.
            options[2] = savedVolume;
            if (options[2] == 0) {
                options[2] = 64;
            }
            options[0] = 1;
            setVolume(options[2]);
        }
    }

    private static void handleMenuKey(int key) {
        // While the dialog is open, keys only confirm, cancel or page through it, with dialogPage
        // kept within 0 to pageCount - 1.
        if (confirmationOpen) {
            if (keyMatches(key, 196625)) {
                runCommand(12, 1);
            }
            if (keyMatches(key, 43)) {
                runCommand(13, 1);
            }
            if (keyMatches(key, 131085) && --dialogPage < 0) {
                dialogPage = 0;
            }
            if (keyMatches(key, 131087) && ++dialogPage >= pageCount - 1) {
                dialogPage = pageCount - 1;
            }
            return;
        }
        if (introActive) {
            // The intro ignores keys until its state has been initialised; it then unloads the
            // intro assets and builds the menu.
            if (introStarted && keyMatches(key, 262166)) {
                introActive = false;
                unloadFrameGroup(1);
                clearStrings(1);
                unloadSoundGroup(0);
                refreshMenu();
                resetKeys();
            }
            return;
        }
        int offset;
        switch (screenKind) {
            case 0:
            case 5:
                offset = 0;
                if (keyMatches(key, 131085)) {
                    offset = -1;
                }
                if (keyMatches(key, 131087)) {
                    offset = 1;
                }
                // Moves with wrap-around and keeps stepping the same way until it lands on an
                // entry whose record field 2 is 0, so greyed entries are skipped. blinkState is
                // reset so the scroll indicator shows at once.
                while (offset != 0) {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                    activeIndex += offset;
                    if (activeIndex < 0) {
                        activeIndex = menuEntryCount - 1;
                    }
                    if (activeIndex >= menuEntryCount) {
                        activeIndex = 0;
                    }
                    if (indexTable[743 + ((menuEntries[activeIndex] * 4) + 2)] == 0) {
                        offset = 0;
                    }
                }
                int selected = menuEntries[activeIndex];
                if (keyMatches(key, 196625) || keyMatches(key, 131098) || keyMatches(key, 131100)) {
                    int mode = 1;
                    if (!keyMatches(key, 196625)) {
                        if (keyMatches(key, 131098)) {
                            mode = 2;
                        } else if (keyMatches(key, 131100)) {
                            mode = 3;
                        }
                    }
                    runCommand(selected, mode);
                }
                break;
            case 1:
                if (keyMatches(key, 131087)) {
                    // Scrolls the text by linesPerPage per key and keeps the offset within 0 to lastLineIndex.
                    textScrollLine += linesPerPage;
                }
                if (keyMatches(key, 131085)) {
                    textScrollLine -= linesPerPage;
                }
                if (textScrollLine > lastLineIndex) {
                    textScrollLine = lastLineIndex;
                }
                if (textScrollLine < 0) {
                    textScrollLine = 0;
                }
                break;
            case 2:
                // Returns without reaching the back-key handling below, so screens of this kind
                // handle every key in handleScreenKey.
                handleScreenKey(key, menuScreens[menuDepth]);
                if (keyMatches(key, 131085) || keyMatches(key, 131087)) {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                }
                return;
        }
        // Back at depth 0 resumes play (9) or quits from the main menu (5); deeper, it pops one
        // level (11).
        if (keyMatches(key, 43)) {
            if (menuDepth == 0) {
                if (gameInProgress) {
                    runCommand(9, 1);
                } else {
                    runCommand(5, 1);
                }
                return;
            }
            runCommand(11, 1);
        }
    }

    private static void resetMenuDepth() {
        menuDepth = -1;
    }

    /**
     * Rebuilds the top screen from its record at 613 + indexTable[721 + id]: slot 0 is the
     * kind, slot 1 the title string, slot 2 the entry count and slots 3 onward the entries.
     */
    private static void openTopScreen() {
        int screen = menuScreens[menuDepth];
        short record = indexTable[721 + screen];
        screenKind = indexTable[613 + record];
        titleStringId = indexTable[613 + (record + 1)];
        menuEntryCount = 0;
        firstVisibleRow = 0;
        if (screenKind == 5) {
            rowsPerPage = ((175 - getFontHeight(0)) - (4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0)))) / stageRowHeight();
        } else {
            rowsPerPage = ((175 - getFontHeight(0)) - (4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0)))) / getFontHeight(1024);
        }
        if (screenKind == 0 || screenKind == 5) {
            int best = -1;
            // Entries of -1 or with record field 2 equal to 2 are left out of menuEntries; best is
            // the first remaining entry with field 2 equal to 0.
            for (int slot = 3; slot < indexTable[613 + (record + 2)] + 3; slot++) {
                short command;
                if ((command = indexTable[613 + (record + slot)]) != -1 && indexTable[743 + (command * 4 + 2)] != 2) {
                    menuEntries[menuEntryCount] = command;
                    if (best == -1 && indexTable[743 + (command * 4 + 2)] == 0) {
                        best = menuEntryCount;
                    }
                    menuEntryCount++;
                }
            }
            if (indexTable[743 + ((menuEntries[activeIndex] * 4) + 2)] != 0 && best > -1) {
                activeIndex = best;
            }
        } else if (screenKind == 1) {
            String text = "";
            short entryCount = indexTable[613 + (record + 2)];
            short firstEntry = indexTable[613 + (record + 3)];
            // A text screen uses its first entry as a string index only when the count is 1;
            // screen id 3 appends strings[58] after a blank line.
            if (entryCount == 1) {
                text = strings[firstEntry];
                if (screen == 3) {
                    text += "\n\n" + strings[58];
                }
            }
            layoutDialogText(1024, text, 208, (175 - getFontHeight(0)) - (4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0))), false);
            textScrollLine = 0;
            menuEntryCount++;
        } else if (screenKind == 2) {
            enterScreen(screen);
        }
        handleScreenOpened(screen);
    }

    /**
     * Saves the cursor of the current level before going deeper; from an empty stack (-1) nothing
     * is saved and the first screen lands at depth 0.
     */
    private static void pushMenu(int screen) {
        if (menuDepth >= 0) {
            savedCursors[menuDepth] = activeIndex;
        }
        menuScreens[++menuDepth] = screen;
        activeIndex = 0;
        openTopScreen();
    }

    /**
     * Restores the cursor saved when the popped level was entered, then rebuilds that screen.
     */
    private static void popMenu() {
        activeIndex = savedCursors[--menuDepth];
        openTopScreen();
    }

    /**
     * Returns the position of command among an id's screen entries, or -1 if it is not there.
     */
    private static int findItemIndex(int screen, int command) {
        short record = indexTable[721 + screen];
        for (int position = 0; position < indexTable[613 + (record + 2)]; position++) {
            if (indexTable[613 + ((record + 3) + position)] == command) {
                return position;
            }
        }
        return -1;
    }

    private static void drawArrows(boolean showUp, boolean showDown) {
        if (keyHintsHidden) {
            return;
        }
        // Arrow half-size is (fontHeight + 1) >> 1. Example: font height 16 gives 8, with the
        // arrows meeting near y 168.
        int i = (176 - (175 - getFontHeight(1024))) >> 1;
        int baseY = 176 - i;
        int half = i;
        graphics.setColor(0);
        if (showUp) {
            fillTriangle(110 - half, baseY - 1, 110, baseY - i - 1, 110 + half, baseY - 1);
        }
        if (showDown) {
            fillTriangle(110 - half, baseY + 1, 110, baseY + i + 1, 110 + half, baseY + 1);
        }
        // White copies drawn one pixel right and one pixel up over the black ones leave a black
        // shadow.
        baseY--;
        graphics.setColor(16777215);
        if (showUp) {
            fillTriangle(111 - half, baseY - 1, 111, baseY - i - 1, 111 + half, baseY - 1);
        }
        if (showDown) {
            fillTriangle(111 - half, baseY + 1, 111, baseY + i + 1, 111 + half, baseY + 1);
        }
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int width, int y) {
        if (keyHintsHidden) {
            return;
        }
        // Points the triangles outward from the sides of a span of the given width centred at x
        // 110. ext is made odd. Example: h 8 gives ext 9.
        int cy = y + (getFontHeight(1024) >> 1);
        int h = getFontHeight(1024) >> 1;
        int half = width >> 1;
        int x1 = 110 - half;
        int x2 = 110 + half;
        int ext = (h & 1) != 0 ? h : h + 1;
        int clipped = 0;
        // When a triangle would leave the 220-pixel screen it is pulled inside, and it is then
        // drawn only while blinkState is on. Example: width 210 gives x1 5, and 5 - 9 < 0, so x1
        // becomes 9.
        if (x1 - ext < 0) {
            x1 = ext;
            clipped = 1;
        }
        if (x2 + ext >= 220) {
            x2 = 220 - ext;
            clipped = 1;
        }
        if (clipped == 0 || blinkState) {
            graphics.setColor(16777215);
            if (showLeft) {
                fillTriangle(x1 - 1, cy - h, x1 - ext, cy, x1 - 1, cy + h);
            }
            if (showRight) {
                fillTriangle(x2 + 1, cy - h, x2 + ext, cy, x2 + 1, cy + h);
            }
        }
    }

    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (keyHintsHidden) {
            return;
        }
        textOutlineColor = 0;
        graphics.setColor(16777215);
        if (leftKey != -1) {
            // Anchors 20 and 24 equal Graphics.TOP|LEFT and TOP|RIGHT, and 17 below is
            // TOP|HCENTER; -1 leaves that soft key blank.
            drawText(1024, strings[leftKey], 3, 175 - getFontHeight(1024), 20);
        }
        if (rightKey != -1) {
            drawText(1024, strings[rightKey], 217, 175 - getFontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        textOutlineColor = 0;
        graphics.setColor(16777215);
        drawText(1024, strings[titleStringId], 110, 4, 17);
    }

    private static void paintMenu() {
        setClipRect(0, 0, 220, 176);
        // The dialog draws its text from offset dialogPage * linesPerPage, with arrows where more pages
        // exist and soft-key labels 2 and 3.
        if (confirmationOpen) {
            drawMenuBackground();
            int y = 4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0));
            graphics.setColor(16777215);
            drawDialogLines(1024, 6, y, dialogPage * linesPerPage);
            boolean up = false;
            if (dialogPage > 0) {
                up = true;
            }
            boolean down = false;
            if (dialogPage < pageCount - 1) {
                down = true;
            }
            drawArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (introActive) {
            drawIntro();
            drawSoftKeys(55, -1);
            return;
        }
        // Marks the menu as idle, which lets run() block on inputLock.
        menuIdle = true;
        drawMenuBackground();
        int y = 4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0));
        int right;
        int left = -1;
        boolean up = false;
        boolean down = false;

        // Right soft-key label: 6 (back) inside a submenu, 9 at the root during play and 8 at the
        // main-menu root.
        if (menuDepth > 0) {
            right = 6;
        } else if (gameInProgress) {
            right = 9;
        } else {
            right = 8;
        }

        switch (screenKind) {
            default:
                return;

            case 1:
                graphics.setColor(16777215);
                drawDialogLines(1024, 6, 4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0)), textScrollLine);
                if (textScrollLine > 0) {
                    up = true;
                }
                if (textScrollLine < lastLineIndex) {
                    down = true;
                }
                drawArrows(up, down);
                drawSoftKeys(-1, right);
                return;

            case 2:
                drawScreen(menuScreens[menuDepth]);
                return;

            case 5:
                for (int row = firstVisibleRow; row < menuEntryCount && row - firstVisibleRow < rowsPerPage; row++) {
                    int rowBase = (menuEntries[row] * 4);
                    short type = indexTable[743 + rowBase];
                    // The left soft-key label is set only for the highlighted row when it is not
                    // greyed: 7 for toggle and slider entries, 5 for the rest.
                    if (indexTable[743 + (rowBase + 2)] != 1 && row == activeIndex) {
                        if (type == 4 || type == 5) {
                            left = 7;
                        } else {
                            left = 5;
                        }
                    }
                    drawStageRow(y, rowBase >> 2);
                    y += stageRowHeight();
                }
                if (firstVisibleRow > 0) {
                    up = true;
                }
                if (firstVisibleRow < menuEntryCount - rowsPerPage) {
                    down = true;
                }
                drawArrows(up, down);
                drawSoftKeys(left, right);
                return;

            case 0:
                for (int row = firstVisibleRow; row < menuEntryCount && row - firstVisibleRow < rowsPerPage; row++) {
                    int rowBase = menuEntries[row] * 4;
                    int type = indexTable[743 + rowBase];
                    int param = indexTable[743 + (rowBase + 1)];
                    int state = indexTable[743 + (rowBase + 2)];
                    int labelId = indexTable[743 + (rowBase + 3)];
                    String label = strings[labelId];
                    int color = 0xFFFFFF;
                    // A toggle row shows strings[10] when its option is 1 and strings[11]
                    // otherwise.
                    if (type == 4) {
                        label += " : ";
                        if (options[param] == 1) {
                            label += strings[10];
                        } else {
                            label += strings[11];
                        }
                    }
                    int x = 110;
                    if (type == 5) {
                        label += " : ";
                        int width;
                        int textX;
                        // Centres the label and bar as one block, with the bar starting at textX.
                        // Example: label width 60 and bar width 40 give textX 110 - 50 + 60 = 120
                        // and label centre 90. A slider with parameter 0 shows option 2.
                        textX = 110 - (((width = textWidth(1024, label)) + sliderBarWidth()) >> 1) + width;
                        x = textX - (width >> 1);
                        if (param == 0) {
                            drawSegmentedBar(textX, y, sliderBarWidth(), getFontHeight(1024), options[2]);
                        } else {
                            drawSegmentedBar(textX, y, sliderBarWidth(), getFontHeight(1024), options[param]);
                        }
                    }
                    // Greyed rows are drawn in dark grey and the highlighted row in yellow; a
                    // highlighted slider's left key is label 11 when its value is nonzero and 10
                    // when it is zero.
                    if (state == 1) {
                        color = 0x353535;
                    } else if (row == activeIndex) {
                        color = 0xFFD200;
                        if (type == 4) {
                            left = 7;
                        } else if (type == 5) {
                            if (param == 0) {
                                int flag = 0;
                                if (options[2] != 0) {
                                    flag = 1;
                                }
                                left = flag + 10;
                            } else {
                                int flag = 0;
                                if (options[param] != 0) {
                                    flag = 1;
                                }
                                left = flag + 10;
                            }
                        } else {
                            left = 5;
                        }
                    }
                    textOutlineColor = 0;
                    graphics.setColor(color);
                    drawText(1024, label, x, y, 17);
                    // The side arrows go around the label plus the bar width (slider) or 1 (type
                    // 6), plus 5 pixels.
                    if ((type == 5 || type == 6) && row == activeIndex) {
                        int w = textWidth(1024, strings[indexTable[743 + (((rowBase >> 2) * 4) + 3)]] + (type == 5 ? " : " : ""));
                        int extra = 1;
                        if (type == 5) {
                            extra = sliderBarWidth();
                        }
                        drawSideArrows(true, true, w + extra + 2 + 3, y);
                    }
                    y += getFontHeight(1024);
                }
                if (firstVisibleRow > 0) {
                    up = true;
                }
                if (firstVisibleRow < menuEntryCount - rowsPerPage) {
                    down = true;
                }
                drawArrows(up, down);
                drawSoftKeys(left, right);
                break;
        }
    }
    /*
    * Animates and draws a jointed figure with a hanging chain and a rotating polygon craft that can
    * burst into pieces, runs a clamped camera that follows a target, and loads a level's object
    * placement and script into shared arrays. All state lives in public static fields, so methods
    * pass data by writing and reading them. Per frame, updateFigure moves the joints and chain, and
    * drawPlayer turns the player's world position into screen coordinates before drawing. loadFigure
    * must run before any figure method, and loadCellData needs stageTable, offsetTable, tileMap and
    * playerState filled. Angles index sine and cosine tables by whole degrees 0..359 with values
    * scaled by 65536, and positions carry 10 fractional bits.
    */
    public static int camOffsetY;
    public static int hudCount;
    /**
     * Read by the night scene with indices taken modulo 360, so it is indexed in whole degrees.
     */
    public static int[] sineTable;
    public static int[] cosineTable;
    public static int mapCols;
    public static int mapRows;
    public static int[] spriteOffsets;
    // 5 limbs of 18 values each: offsets, joint positions, angles and angular speeds
    public static int[] skeleton;
    /**
     * Counts 0..3 in updateFigure; forces are applied only on calls where it is 0.
     */
    public static int forceTick;
    public static int bodyX;
    public static int bodyY;
    public static int lastForceX;
    public static int lastForceY;
    // 8 links of 4 values each: x, y, vx, vy in 22.10 fixed point
    public static int[] chain;
    public static int popupStartY;
    public static int markerStartTime;
    public static byte[] craftModel;
    public static int[] craftColors;
    public static byte[] craftPoints;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxY;
    public static int[] script;
    public static int objectCount;
    /**
     * Addressed by references with bit 0x2000000, at index ref - 0x2000000; a level reset clears
     * only the first seven.
     */
    public static int[] scriptRegisters;
    public static boolean explosionDone;

    // Draws a limb segment with a one pixel outline on one or both sides
    private static void drawSegment(int x1, int y1, int x2, int y2, int angle, boolean thickBoth, int limb) {
        // Sideways segments (45..134 or 225..314 degrees, where x follows the sine) get their
        // outline shifted vertically and the rest horizontally, so the outline lies beside the
        // line and not along it; for example angle 100 puts the outline one pixel below.
        int outerDx = 0;
        int outerDy = 0;
        int innerDx = 0;
        int innerDy = 0;
        if (angle < 315 && angle >= 45) {
            if (angle < 135) {
                outerDy = -1;
                innerDy = 1;
            } else if (angle < 225) {
                outerDx = -1;
                innerDx = 1;
            } else {
                outerDy = -1;
                innerDy = 1;
            }
        } else {
            outerDx = -1;
            innerDx = 1;
        }
        // Limbs 0 and 1 and the torso (passed as 0) use one colour pair and limbs 2 to 4 the
        // other; the outline is drawn first so the centre line covers it.
        graphics.setColor(limb < 2 ? 10106894 : 5053447);
        if (thickBoth) {
            graphics.drawLine(x1 + outerDx, y1 + outerDy, x2 + outerDx, y2 + outerDy);
        }
        graphics.drawLine(x1 + innerDx, y1 + innerDy, x2 + innerDx, y2 + innerDy);
        graphics.setColor(limb < 2 ? 16549420 : 8274710);
        graphics.drawLine(x1, y1, x2, y2);
    }

    // Computes the joint positions of every limb around the body at (x, y)
    private static void placeSkeleton(int x, int y) {
        bodyX = x;
        bodyY = y;
        // Each joint is the limb's body offset rotated by the body angle; from it, the elbow and
        // tip follow by adding sine times length to x and subtracting cosine times length from y,
        // so 0 degrees points up and 90 points right. Limb 2 has an upper length of 18 and the
        // others 11, and every lower part is 12 long.
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            int rotation = bodyAngle >> 8;
            int jointX = bodyX + (skeleton[base] * cosineTable[rotation] - skeleton[base + 1] * sineTable[rotation] >> 16);
            int jointY = bodyY + (skeleton[base + 1] * cosineTable[rotation] + skeleton[base] * sineTable[rotation] >> 16);
            skeleton[base + 2] = jointX;
            skeleton[base + 3] = jointY;
            int upperAngle = (rotation + (skeleton[base + 4] + skeleton[base + 6] >> 8)) % 360;
            int upperLength = limb == 2 ? 18 : 11;
            skeleton[base + 9] = jointX + (sineTable[upperAngle] * upperLength >> 16);
            skeleton[base + 10] = jointY - (cosineTable[upperAngle] * upperLength >> 16);
            skeleton[base + 8] = upperAngle;
            int lowerAngle = (upperAngle + (skeleton[base + 11] + skeleton[base + 13] >> 8)) % 360;
            skeleton[base + 16] = skeleton[base + 9] + (sineTable[lowerAngle] * 12 >> 16);
            skeleton[base + 17] = skeleton[base + 10] - (cosineTable[lowerAngle] * 12 >> 16);
            skeleton[base + 15] = lowerAngle;
        }
    }

    // Integrates joint swings; hitting a limit bounces back and passes momentum on
    private static void stepJoints() {
        // Each swing is kept in 0..limit. On hitting either end, the speed reverses at a quarter
        // strength, and part of it moves on: with an upper speed of 800, angularVelocity gains 50,
        // the lower speed loses 100 and the upper speed becomes -200. A lower part hitting its end
        // passes an eighth of its speed back to the upper part.
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            skeleton[base + 6] += skeleton[base + 7];
            if (skeleton[base + 6] > skeleton[base + 5]) {
                skeleton[base + 6] = skeleton[base + 5];
                angularVelocity += skeleton[base + 7] >> 4;
                skeleton[base + 14] -= skeleton[base + 7] >> 3;
                skeleton[base + 7] = -skeleton[base + 7] >> 2;
            } else if (skeleton[base + 6] < 0) {
                skeleton[base + 6] = 0;
                angularVelocity += skeleton[base + 7] >> 4;
                skeleton[base + 14] -= skeleton[base + 7] >> 3;
                skeleton[base + 7] = -skeleton[base + 7] >> 2;
            }
            skeleton[base + 13] += skeleton[base + 14];
            if (skeleton[base + 13] > skeleton[base + 12]) {
                skeleton[base + 13] = skeleton[base + 12];
                skeleton[base + 7] += skeleton[base + 14] >> 3;
                skeleton[base + 14] = -skeleton[base + 14] >> 2;
            } else if (skeleton[base + 13] < 0) {
                skeleton[base + 13] = 0;
                skeleton[base + 7] += skeleton[base + 14] >> 3;
                skeleton[base + 14] = -skeleton[base + 14] >> 2;
            }
        }
        bodyAngle += angularVelocity;
        // Damps body spin by 245/256, about 4 percent per step.
        angularVelocity = angularVelocity * 245 >> 8;
        while (bodyAngle < 0) {
            bodyAngle += 92160;
        }
        while (bodyAngle >= 92160) {
            bodyAngle -= 92160;
        }
    }

    private static void drawLimb(int limb) {
        int base = limb * 18;
        drawSegment(skeleton[base + 2], skeleton[base + 3], skeleton[base + 9], skeleton[base + 10], skeleton[base + 8], false, limb);
        int upperStep;
        // The upper angle plus 215, split into 45 degree sectors, gives the frame from bits 1-2
        // and the sprite variant from bit 0.
        int upperFrame = (upperStep = (skeleton[base + 8] + 215) / 45) >> 1 & 3;
        int upperSprite = (limb > 1 ? 8 : 6) + (upperStep & 1);
        drawSegment(skeleton[base + 9], skeleton[base + 10], skeleton[base + 16], skeleton[base + 17], skeleton[base + 15], false, limb);
        drawFrame(upperSprite, skeleton[base + 9] - 3, skeleton[base + 10] - 3, 20, upperFrame);
        int lowerStep;
        // Lower angles use 22.5 degree steps: angle 70 gives (270 * 4) / 90 = 12, so frame 3,
        // sprite base plus 0, and offsets from spriteOffsets entries 40 and 41.
        int lowerFrame = (lowerStep = (skeleton[base + 15] + 200) * 4 / 90) >> 2 & 3;
        drawFrame((limb > 1 ? 22 : 10) + (lowerStep & 3), skeleton[base + 16] - spriteOffsets[16 + ((lowerStep & 0xf) << 1)],
                skeleton[base + 17] - spriteOffsets[17 + ((lowerStep & 0xf) << 1)], 20, lowerFrame);
    }

    private static void drawTorso() {
        // Uses limb 2's values (base 36) as the torso and outlines it on both sides.
        drawSegment(skeleton[38], skeleton[39], skeleton[45], skeleton[46], skeleton[44], true, 0);
        int step;
        int frame = (step = skeleton[51] * 2 / 90) >> 1 & 3;
        drawFrame(4 + (step & 1), skeleton[45] - spriteOffsets[(step & 7) << 1], skeleton[46] - spriteOffsets[((step & 7) << 1) + 1], 20, frame);
    }

    /**
     * The back pass draws only limbs 4 and 3. The front pass draws the torso, limbs 1 and 0, then
     * the body sprite in 11.25 degree steps: rotation 100 gives step 8, frame 1, sprite 14.
     */
    private static void drawFigure(boolean back) {
        if (back) {
            drawLimb(4);
            drawLimb(3);
            return;
        }
        drawTorso();
        drawLimb(1);
        drawLimb(0);
        int step;
        int frame = (step = (bodyAngle >> 8) * 8 / 90) >> 3 & 3;
        drawFrame(14 + (step & 7), bodyX, bodyY, 3, frame);
    }

    // Pushes every joint according to a force vector, scaled down by divisor
    private static void applyForce(int dx, int dy, int divisor) {
        int direction;
        // Turns the atan2 result into a 0..359 degree direction, then maps it with (630 -
        // direction) % 360 onto the angle convention the limbs use.
        if ((direction = atan2(dy, dx) * 180 / 205887) < 0) {
            direction = 360 + direction;
        }
        int facing = (630 - direction) % 360;
        int strength;
        if ((strength = vectorLength(dx, dy) >> 6) < 0) {
            strength = 0;
        } else if (strength > 256) {
            strength = 256;
        }
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            int upperDiff;
            // The push grows with the square of how far the limb angle is from the force
            // direction, keeping its sign: a difference of 90 at strength 256 with divisor 2500
            // gives 8100 * 256 / 2500 + 1 = 830.
            int upperPush = (upperDiff = 180 - (skeleton[base + 8] + facing) % 360) * upperDiff * strength / divisor + 1;
            if (upperDiff < 0) {
                upperPush = -upperPush;
            }
            skeleton[base + 7] += upperPush;
            int lowerDiff;
            int lowerPush = (lowerDiff = 180 - (skeleton[base + 15] + facing) % 360) * lowerDiff * strength / divisor + 1;
            if (lowerDiff < 0) {
                lowerPush = -lowerPush;
            }
            skeleton[base + 14] += lowerPush;
        }
    }

    // Simulates the chain hanging from the torso joint with fixed link length and gravity
    private static void updateChain() {
        // Link 0 is pinned to the torso's elbow, converted to 10-bit fixed point; the other seven
        // links follow it in order.
        chain[0] = skeleton[45] << 10;
        chain[1] = skeleton[46] << 10;
        for (int link = 4; link < 32; link += 4) {
            chain[link] += chain[link + 2];
            chain[link + 1] += chain[link + 3];
            chain[link + 2] = chain[link + 2] * 255 >> 8;
            chain[link + 3] = chain[link + 3] * 255 >> 8;
            int dx = chain[link] - chain[link - 4];
            int dy = chain[link + 1] - chain[link - 3];
            int distance;
            // Each link first moves by its velocity with 255/256 damping, then is pulled back to
            // exactly 8 pixels from the previous link; below one pixel of separation the rescale
            // is skipped to avoid dividing by zero.
            if ((distance = vectorLength(dx, dy) >> 10) > 0) {
                dx = dx * 8 / distance;
                dy = dy * 8 / distance;
            }
            int oldX = chain[link];
            int oldY = chain[link + 1];
            chain[link] = chain[link - 4] + dx;
            chain[link + 1] = chain[link - 3] + dy;
            // An eighth of the correction feeds back into velocity so the chain swings, and 150 is
            // added to y velocity each step as gravity.
            chain[link + 2] += chain[link] - oldX >> 3;
            chain[link + 3] += (chain[link + 1] - oldY >> 3) + 150;
        }
    }

    private static void drawChain(int x, int y) {
        graphics.setColor(5715987);
        int prevX = chain[0] >> 10;
        int prevY = chain[1] >> 10;
        // Shifts the whole chain so its first link lands on (x, y).
        int offsetX = x - prevX;
        int offsetY = y - prevY;
        for (int link = 4; link < 32; link += 4) {
            int nextX = chain[link] >> 10;
            int nextY = chain[link + 1] >> 10;
            graphics.drawLine(prevX + offsetX, prevY + offsetY, nextX + offsetX, nextY + offsetY);
            prevX = nextX;
            prevY = nextY;
        }
        int dx = prevX - skeleton[45];
        int dy = prevY - skeleton[46];
        int direction;
        // The end sprite is turned along the line from the torso joint to the last link, in 45
        // degree steps using sprites 74 and 75.
        if ((direction = atan2(dy << 16, dx << 16) * 180 / 205887) < 0) {
            direction = 360 + direction;
        }
        int step;
        int frame = (step = (direction + 180) * 2 / 90) >> 1 & 3;
        drawFrame(74 + (step & 1), prevX + offsetX - spriteOffsets[48 + ((step & 7) << 1)], prevY + offsetY - spriteOffsets[49 + ((step & 7) << 1)], 20, frame);
    }

    private static void loadFigure() {
        skeleton = readIntBlock(0, 568, 360, null);
        for (int limb = 0; limb < 5; limb++) {
            int base = limb * 18;
            // Only the two offset values per limb are rescaled; angles, limits and speeds stay as
            // read.
            skeleton[base] = skeleton[base] * 16 / 16;
            skeleton[base + 1] = skeleton[base + 1] * 16 / 16;
        }
        spriteOffsets = readIntBlock(0, 928, 256, null);
        for (int index = 0; index < spriteOffsets.length; index++) {
            spriteOffsets[index] = spriteOffsets[index] * 16 / 16;
        }
        chain = new int[32];
        for (int index = 0; index < 32; index++) {
            chain[index] = 0;
        }
    }

    /**
     * After this, loadFigure must run again before any figure method is called.
     */
    private static void unloadFigure() {
        spriteOffsets = null;
        skeleton = null;
        chain = null;
    }

    private static void updateFigure(int x, int y) {
        // Every fourth call applies two forces: the input itself, weakly with divisor 2500, and
        // its change since the last sample, more strongly with divisor 350. Going from (0, 0) to
        // (100, 0) applies (100, 0) twice.
        if (forceTick == 0) {
            applyForce(x, y, 2500);
            int previousX = lastForceX;
            lastForceX = x;
            int deltaX = previousX - lastForceX;
            int previousY = lastForceY;
            lastForceY = y;
            applyForce(-deltaX, -(previousY - lastForceY), 350);
        }
        stepJoints();
        updateChain();
        forceTick++;
        if (forceTick == 4) {
            forceTick = 0;
        }
        // Moves the overlay 1024 per call; after 65 calls it has passed 65536 below popupStartY
        // and jumps to -10240.
        popupY -= 1024;
        if (popupStartY - popupY > 65536) {
            popupY = -10240;
        }
    }

    private static void drawPlayer(boolean back, boolean withChain) {
        // Screen position is the centring margin for the view plus the player's pixel position
        // plus the view size, minus the camera's pixel position.
        int x = (220 - viewInsetX) / 2 + ((playerState[0] * 16 / 16 >> 10) + viewInsetX - (camSmoothX >> 10));
        int y = (176 - viewInsetY) / 2 + ((playerState[1] * 16 / 16 >> 10) + viewInsetY - (camSmoothY >> 10));
        // The back pass places the skeleton, and the front pass reuses those positions, so both
        // must run in that order within a frame.
        if (back) {
            placeSkeleton(x, y);
            drawFigure(back);
            return;
        }
        drawFigure(back);
        if (withChain) {
            drawChain(skeleton[45], skeleton[46]);
        }
        if ((playerState[13] & 2) != 0 && timeRemaining != 0) {
            int sinceMarker;
            // For 2000 units of gameTime after markerStartTime the marker switches between two sprites
            // every 200 units, then stays on the plain one; variant 1 marks the player's object as
            // the current target.
            int blink = (sinceMarker = gameTime - markerStartTime) <= 2000 && (sinceMarker / 200 & 1) == 0 ? 3 : 0;
            int variant = 0;
            if (playerState[12] == requiredItems) {
                variant = 1;
            }
            drawFrame(blink + (variant + 45), x, y - 29 - 10, 3, 0);
        }
    }

    private static void emitExhaust() {
        // Emits a particle at the player moving opposite the aim direction, at most 1024 per step
        // (one pixel in 10-bit fixed point).
        spawnTrail(playerState[0], playerState[1], -sineTable[(aimAngle >> 8) % 360] >> 6, -cosineTable[(aimAngle >> 8) % 360] >> 6);
    }

    private static void showScorePopup(int points, int x, int y) {
        // Has no effect in world 0, stage 0.
        if (worldIndex != 0 || stageIndex != 0) {
            popupPoints = points;
            popupX = x;
            popupY = y;
            popupStartY = y;
        }
    }

    private static void loadCraftModel() {
        // Loads only once; the first two model bytes are counts and the rest are x, y pairs, so
        // craftPoints holds one transformed pair per model point.
        if (craftLoaded) {
            return;
        }
        craftModel = readByteBlock(0, 1184, 38, null);
        craftColors = readIntBlock(0, 1222, 28, null);
        craftPoints = new byte[craftModel.length - 2];
        craftLoaded = true;
    }

    private static void drawCraft(int x, int y, int angle, int scale, boolean withPilot) {
        y--;
        // Burst: the piece count drops by one every 64 units of stateTimer from 24. Each piece
        // gets a distance below scale (0 is replaced by 1 for the modulo), a direction within an
        // eighth of that distance around the angle, an upward drift that grows with time and a
        // weight of 512..1023, and a size up to 2.
        if (gameState == 12 && !explosionDone) {
            int pieces = 24 - (stateTimer >> 6);
            for (int piece = 0; piece < pieces; piece++) {
                if (scale == 0) {
                    scale = 1;
                }
                int distance;
                int spread;
                if ((spread = (distance = hash(angle * piece) % scale) >> 3) == 0) {
                    spread = 1;
                }
                int direction;
                for (direction = (angle + hash(piece) % spread - (spread >> 1)) % 360; direction < 0; direction += 360) {}
                int dirX = sineTable[direction] * 16 / 16;
                int dirY = cosineTable[direction] * 16 / 16;
                int offsetX = (dirX >> 8) * distance >> 10;
                int offsetY = (dirY >> 8) * distance >> 10;
                int weight = 512 + (hash(piece * angle) & 0x1ff);
                int lift = -(stateTimer * weight >> 10) >> 5;
                int size;
                if ((size = (piece + (stateTimer >> 6)) * 3 / 6) > 2) {
                    size = 2;
                }
                drawFrame(1 + size, x + offsetX, y + offsetY + lift, 3, (animationClock + piece * 377 >> 8) + hash(piece) & 3);
            }
            return;
        }
        if (gameState == 10 || gameState == 11) {
            int sin = sineTable[angle % 360] * 16 / 16;
            int cos = cosineTable[angle % 360] * 16 / 16;
            int modelPos = 0;
            int colorIndex = 0;
            int triangleCount = craftModel[modelPos++];
            int lineCount = craftModel[modelPos++];
            // rotate and scale the model points
            for (int point = 0; point < craftPoints.length; point += 2) {
                // A scale of 128 keeps the model's size, since x is multiplied by (128 + scale) /
                // 256; results are stored as bytes and so must fit in -128..127, and y is raised
                // by 3 pixels.
                int pointX = craftModel[modelPos++] * (128 + scale) >> 8;
                byte pointY = craftModel[modelPos++];
                craftPoints[point] = (byte) (pointX * sin - pointY * cos >> 16);
                craftPoints[point + 1] = (byte) ((pointX * cos + pointY * sin >> 16) - 3);
            }
            if (withPilot) {
                int step;
                int frame = (step = (360 - angle % 360 + 120) * 2 / 90) >> 1 & 3;
                int sprite = 4 + (step & 1);
                // The pilot sits on model point 10 (entries 20 and 21).
                int pilotX = x + craftPoints[20];
                int pilotY = y + craftPoints[21];
                drawFrame(sprite, pilotX - spriteOffsets[(step & 7) << 1], pilotY - spriteOffsets[((step & 7) << 1) + 1], 20, frame);
            }
            int index = 0;
            // each quad is drawn as two triangles
            for (; triangleCount > 0; triangleCount--) {
                graphics.setColor(craftColors[colorIndex++]);
                int x1 = x + craftPoints[index++];
                int y1 = y + craftPoints[index++];
                int x2 = x + craftPoints[index++];
                int y2 = y + craftPoints[index++];
                int x3 = x + craftPoints[index++];
                int y3 = y + craftPoints[index++];
                int x4 = x + craftPoints[index++];
                int y4 = y + craftPoints[index++];
                fillTriangle(x1, y1, x2, y2, x4, y4);
                fillTriangle(x2, y2, x3, y3, x4, y4);
            }
            for (; lineCount > 0; lineCount--) {
                graphics.setColor(craftColors[colorIndex++]);
                int x1 = x + craftPoints[index++];
                int y1 = y + craftPoints[index++];
                int x2 = x + craftPoints[index++];
                int y2 = y + craftPoints[index++];
                graphics.drawLine(x1, y1, x2, y2);
            }
            drawFrame(0, x, y, 10, 0);
            drawFrame(0, x - 1, y, 6, 4);
        }
    }

    private static void resetCamera() {
        cameraTargetY = 0;
        cameraTargetX = 0;
        camSmoothY = 0;
        camSmoothX = 0;
        // Bounds in 10-bit fixed point, with 16 pixels per tile. With viewInsetX 200 the margin is
        // 10, so minX is 2 << 10 = 2048; 30 columns give maxX 462 << 10. A map smaller than the
        // view gets max raised to min, so the camera cannot move on that axis.
        cameraMinX = (220 - viewInsetX) / 2 - 8 << 10;
        cameraMinY = (176 - viewInsetY) / 2 - 8 << 10;
        cameraMaxX = mapCols * 16 - (220 - viewInsetX) / 2 - 8 << 10;
        cameraMaxY = mapRows * 16 - (176 - viewInsetY) / 2 - 8 << 10;
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
    }

    private static void setCameraPosition(int x, int y, boolean snap) {
        cameraTargetX = x;
        cameraTargetY = y;
        if (snap) {
            camSmoothX = cameraTargetX;
            camSmoothY = cameraTargetY;
            clampCamera();
        }
    }

    // Moves the camera towards its target, faster the more time has passed
    private static void smoothCamera() {
        int factor;
        // The catch-up factor is frameDelta * 1024 / 150, capped at full: frameDelta 30 gives 204,
        // moving about 20 percent of the remaining distance, and 150 or more jumps straight to the
        // target.
        if ((factor = frameDelta * 1024 / 150) > 1024) {
            factor = 1024;
        }
        camSmoothX += (cameraTargetX - camSmoothX) * factor >> 10;
        camSmoothY += (cameraTargetY - camSmoothY) * factor >> 10;
        clampCamera();
    }

    private static void clampCamera() {
        if (camSmoothX > cameraMaxX) {
            camSmoothX = cameraMaxX;
            // Clamping the target too stops the camera pulling against the edge on later updates.
            cameraTargetX = camSmoothX;
        } else if (camSmoothX < cameraMinX) {
            camSmoothX = cameraMinX;
            cameraTargetX = camSmoothX;
        }
        if (camSmoothY > cameraMaxY) {
            camSmoothY = cameraMaxY;
            cameraTargetY = camSmoothY;
            // Returning here skips the minimum check, which is safe to skip since resetCamera
            // keeps max at or above min.
            return;
        }
        if (camSmoothY < cameraMinY) {
            camSmoothY = cameraMinY;
            cameraTargetY = camSmoothY;
        }
    }

    /**
     * Returns the first index holding the marker, or -1 if absent.
     */
    private static int findScriptMarker(int marker) {
        for (int index = 0; index < script.length; index++) {
            if (script[index] == marker) {
                return index;
            }
        }
        return -1;
    }

    // Links script blocks to the objects they belong to; each block ends with -6
    private static void linkScript() {
        // Scans from after the -4 marker (from 0 if it is absent) until -3 or -5. Each block is a
        // type word, an argument word, a body and a closing -6, which must be present or the inner
        // scan runs past the end. Type 3 sets settledScriptStart to the argument's position; type 1
        // stores the body start in slot 0 of object (argument - 67108864); any other type stores
        // it in slot 1 of every object whose id equals argument - 134217728.
        for (int pos = findScriptMarker(-4) + 1; script[pos] != -3 && script[pos] != -5; pos++) {
            int type = script[pos];
            pos++;
            if (type == 3) {
                settledScriptStart = pos;
            } else if (type != 1) {
                for (int obj = 0; obj < objectCount; obj++) {
                    if (objects[obj * 10 + 2] == script[pos] - 134217728) {
                        objects[obj * 10 + 1] = pos + 1;
                    }
                }
            } else {
                objects[(script[pos] - 67108864) * 10] = pos + 1;
            }
            for (; script[pos] != -6; pos++) {}
        }
    }

    private static void loadCellData() {
        // Each world takes 108 stageTable values, each stage 18, and each area 3 starting at
        // offset 3; the area's first value picks a three-value offsetTable record from 178 that is
        // passed to readIntBlock, and its second value opens the object stream.
        script = readIntBlock(offsetTable[178 + stageTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3],
                offsetTable[178 + (stageTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3 + 1)],
                offsetTable[178 + (stageTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3 + 2)], null);
        for (int index = 0; index < 14; index++) {
            playerState[index] = 0;
        }
        openBlock(stageTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 1]);
        try {
            playerState[6] = dataStream.readShort() << 10;
            playerState[7] = dataStream.readShort() << 10;
            objectCount = dataStream.readShort();
            objects = new int[objectCount * 10];
            int tile = -1;
            for (int obj = 0; obj < objectCount; obj++) {
                // tile gap to the next object, one or two bytes
                int skip;
                // A negative first byte carries the high 7 bits: bytes 0x81 0x05 give (1 << 8) + 5
                // = 261.
                if ((skip = dataStream.readByte()) < 0) {
                    skip = ((skip & 0x7f) << 8) + (dataStream.readByte() & 0xff);
                }
                // tile starts at -1, so a gap of 0 places the first object on tile 0.
                tile += skip + 1;
                // Keeps bit 15 of the tile, then stores bit 14 with the object index in the bits
                // below it.
                tileMap[tile] &= 0x8000;
                tileMap[tile] |= 16384 + obj;
                objects[obj * 10 + 2] = dataStream.readByte();
                objects[obj * 10 + 5] = dataStream.readByte();
                objects[obj * 10 + 8] = objects[obj * 10 + 5];
                objects[obj * 10 + 9] = tile;
            }
        } catch (Exception e) {}
        closeResource();
        scriptRegisters = new int[7];
        // Reset before linking, so it stays -1 when the script has no type 3 block.
        settledScriptStart = -1;
        linkScript();
        stepScriptStart = findScriptMarker(-5);
        // The player starts on the spawn point read from the stream.
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void unloadCellData() {
        script = null;
        objects = null;
        scriptRegisters = null;
    }
    /*
    * Runs a level's objects through a small script interpreter, keeps a ring buffer of particles, and
    * sets the player moving on launch. Scripts are flat int arrays. runScript reads opcodes and
    * passes operand references through getValue and setVariable. It uses findBlockEnd and
    * evaluateCondition to jump between if, else-if and else branches. All state sits in shared static
    * arrays: objects holds ten ints per object and particles eight ints per slot, so allocParticles
    * must run before any particle is added, updated or drawn. resetLevel restores every object's
    * fields and then runs the script found for label -3.
    */
	public static int[] crcTable;
	public static int crcValue;
	// PNG chunk names
	public static final byte[] PNG_IEND = "IEND".getBytes();
	public static final byte[] PNG_IDAT = "IDAT".getBytes();
	public static VolumeControl volume;
	/**
	 * Proportional face, plain style, medium size (0).
	 */
	public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int pressedKey = -1;
	public static int releasedKey = -1;
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int menuIndex;
	public static boolean[] eventFlags = new boolean[110];
	public static boolean[] optionFlags = new boolean[20];
	public static int screenState = 0;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static int frameDelay;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int panelY;
	public static int currentObject;
	public static int currentGroup;
	public static boolean resetting;
	// eight ints per particle: x, y, vx, vy, type, life, physics, colour
	public static int[] particles;
	public static boolean landed;
	/**
	 * Not a constant: sweepMove stores here the dot product of the contact normal and the
	 * attempted move, negative when moving into a surface, and movePlayer resets it to 0 every
	 * frame.
	 */
	public static int impactSpeed;
	public static int softContact;
	public static int spin;
	public static int fallOffStartTime;
	public static int driftX;
	public static int driftY;
	public static boolean levelChanged;
	public static boolean quitAfterMessage;
	public static int jumpCount;
	public static int scriptCombo;
	public static int bestCombo;
	/**
	 * Eight-bit mask of which direction icons paintGame shows around the player in state 27; 255
	 * shows all of them.
	 */
	public static short allowedDirections;

	/**
	 * Sets the flag first so that ops 6 and 16 spawn no puffs while the reset script runs. The
	 * flag is cleared only after that script returns.
	 */
	private static void resetLevel() {
		resetting = true;
		for (int i = 0; i < 7; i++) {
			scriptRegisters[i] = 0;
		}
		for (int obj = 0; obj < objectCount; obj++) {
			// Restores the same values that script ops 5 and 7 set: 256 in field 3 and 1 in field
			// 4.
			objects[obj * 10 + 3] = 256;
			objects[obj * 10 + 4] = 1;
			objects[obj * 10 + 5] = objects[obj * 10 + 8];
			objects[obj * 10 + 7] = 0;
			int anim = objects[obj * 10 + 8] << 2;
			int mode;
			// A default animation with more than one frame restarts animated: mode byte 0 becomes
			// looping mode 3, byte 1 becomes ping-pong mode 4, and anything else stays static. The
			// start stamp is 0.
			if ((tileTypes[anim + 1] & 0xff) > 1) {
				switch (tileTypes[anim + 1] >> 8) {
					case 0:
						mode = 3;
						break;
					case 1:
						mode = 4;
						break;
					default:
						mode = 0;
						break;
				}
			} else {
				mode = 0;
			}
			objects[obj * 10 + 6] = mode << 24;
		}
		requiredItems = 0;
		timeRemaining = -1;
		playerState[13] = 0;
		playerState[6] = playerState[6];
		playerState[7] = playerState[7];
		playerState[10] = 0;
		playerState[12] = 0;
		inputFlags = 31;
		setCameraPosition(playerState[6], playerState[7], true);
		// Passing -1 makes currentObject -1 and leaves currentGroup as it was, so the reset script
		// can refer only to explicit objects or groups.
		runScript(findScriptMarker(-3), -1);
		resetting = false;
		levelChanged = false;
	}

	private static void processTriggers(int cell) {
		// Bit 0x4000 marks a map cell holding an object, and the low 13 bits are its index. A
		// stored entry of 0 means no script, so script position 0 can never be an object entry.
		if ((cell & 0x4000) != 0) {
			int obj = cell & 0x1fff;
			int entry;
			if ((entry = objects[obj * 10]) != 0) {
				runScript(entry, obj);
			}
			int secondEntry;
			if ((secondEntry = objects[obj * 10 + 1]) != 0) {
				runScript(secondEntry, obj);
			}
		}
	}

	private static void runScript(int pc, int objectIndex) {
		currentObject = objectIndex;
		if (objectIndex >= 0) {
			currentGroup = objects[objectIndex * 10 + 2];
		}
		// Execution stops at -6, -4, the array end or op 21. Block markers such as -7 reach the
		// default case and are skipped.
		for (; pc < script.length && script[pc] != -6 && script[pc] != -4; pc++) {
			int op = script[pc];
			switch (script[pc]) {
				case -14:
				case -13:
				case -12:
				case -11:
					{
						int left = getValue(script[++pc]);
						int right = getValue(script[++pc]);
						// After the two ++pc steps, pc - 2 points back at the comparison opcode.
						// The offset returned moves pc onto the last operand when the branch is
						// taken, or onto the marker before the branch that should run.
						pc += evaluateCondition(pc, left, right, script[pc - 2]);
						break;
					}
				case -9:
				case -8:
					// An else or else-if marker is reached only after a taken branch finishes, so
					// execution skips to the closing -7 of that chain.
					pc = findBlockEnd(pc, false);
					break;
				case 1:
					setVariable(script[++pc], getValue(script[++pc]));
					break;
				case 2:
					{
						int target;
						setVariable(target = script[++pc], getValue(target) + 1);
						break;
					}
				case 3:
					{
						int first = getValue(script[++pc]);
						int second = getValue(script[++pc]);
						setVariable(script[++pc], first + second);
						break;
					}
				case 4:
					{
						int target = script[++pc];
						int anim = getValue(script[++pc]);
						// -1 has bit 0x8000000 set but is excluded, so it names the current
						// object. -2 passes the test and names the current group, as does any
						// other ref with that bit.
						if ((target & 0x8000000) != 0 && (target != -1 || target == -2)) {
							int group = resolveGroup(target);
							for (int obj = 0; obj < objectCount; obj++) {
								if (objects[obj * 10 + 2] == group) {
									objects[obj * 10 + 5] = anim;
								}
							}
							break;
						}
						objects[resolveObject(target) * 10 + 5] = anim;
						break;
					}
				case 16:
					playerState[10] += 250;
					playerState[12]++;
					if (playerState[12] >= requiredItems) {
						markerStartTime = gameTime;
					}
					showScorePopup(250, playerState[0], playerState[1]);
					// falls through to clear the collected object
				case 5:
				case 6:
				case 7:
				case 8:
					{
						int field = 0;
						int value = 0;
						if (op != 5 && op != 6) {
							if (op == 7 || op == 8) {
								field = 4;
								if (op == 7) {
									value = 1;
								} else if (op == 8) {
									value = 0;
								}
							}
						} else {
							field = 3;
							if (op == 5) {
								value = 256;
							} else if (op == 6) {
								value = 0;
							}
						}
						int target;
						if (((target = script[++pc]) & 0x8000000) != 0 && (target != -1 || target == -2)) {
							int group = resolveGroup(target);
							for (int obj = 0; obj < objectCount; obj++) {
								if (objects[obj * 10 + 2] == group) {
									if (op == 16) {
										objects[obj * 10 + 4] = 0;
										objects[obj * 10 + 3] = 0;
									} else {
										objects[obj * 10 + field] = value;
									}
									if ((op == 16 || op == 6) && !resetting) {
										int cell;
										// Puff position is the object's map cell scaled to
										// 16-pixel tiles in 1/1024 units: with mapCols 20, cell
										// 45 gives column 5 and row 2, so x = 80 << 10 and y = 32
										// << 10.
										spawnPuff((cell = objects[obj * 10 + 9]) % mapCols * 16 << 10, cell / mapCols * 16 << 10);
									}
								}
							}
							break;
						}
						if (op == 16) {
							objects[resolveObject(target) * 10 + 4] = 0;
							objects[resolveObject(target) * 10 + 3] = 0;
						} else {
							objects[resolveObject(target) * 10 + field] = value;
						}
						if ((op == 16 || op == 6) && !resetting) {
							int cell;
							spawnPuff((cell = objects[resolveObject(target) * 10 + 9]) % mapCols * 16 << 10, cell / mapCols * 16 << 10);
						}
						break;
					}
				case 9:
					{
						int mode = script[++pc];
						int target;
						if (((target = script[++pc]) & 0x8000000) != 0 && (target != -1 || target == -2)) {
							int group = resolveGroup(target);
							for (int obj = 0; obj < objectCount; obj++) {
								if (objects[obj * 10 + 2] == group) {
									// Mode goes into the top byte and the current animationClock into the
									// low bits, so the animation restarts from this moment.
									objects[obj * 10 + 6] = mode << 24 | animationClock;
								}
							}
							break;
						}
						int obj = resolveObject(target);
						objects[obj * 10 + 6] = mode << 24 | animationClock;
						break;
					}
				case 10:
					enterGameState(20);
					break;
				case 11:
					playerState[13] |= 2;
					markerStartTime = gameTime;
					break;
				case 12:
					enterGameState(21);
					break;
				case 13:
					showDialog(strings[script[++pc]], -2);
					break;
				case 14:
					showDialog(strings[script[++pc]], 22);
					break;
				case 15:
					startFallOff();
					break;
				case 18:
					quitAfterMessage = true;
					// falls through to show the message
				case 17:
					{
						int textId = script[++pc];
						showDialog(strings[textId], -1);
						break;
					}
				case 19:
					enterGameState(script[++pc]);
					break;
				case 20:
					// The operand is written as a byte, so values outside -128..127 are truncated.
					options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = (byte) script[++pc];
					break;
				case 21:
					return;
				case 22:
					{
						int target;
						setVariable(target = script[++pc], getValue(target) - 1);
						break;
					}
				default:
					break;
			}
		}
	}

	private static void setVariable(int target, int value) {
		// Every target stores value exactly as passed; callers resolve it through getValue.
		if ((target & 0x2000000) != 0) {
			scriptRegisters[target - 33554432] = value;
			return;
		}
		if ((target & 0x10000000) != 0) {
			int id;
			if ((id = target & 0xffffff) == 12) {
				requiredItems = value;
			} else if (id == 14) {
				inputFlags = value;
			} else if (id == 19) {
				timeRemaining = value * 40;
			} else if (id == 13) {
				// Value 0 gives 225 degrees, 1 gives 180, and anything else gives 135.
				aimAngle = value == 0 ? 57600 : value == 1 ? 46080 : 34560;
			} else if (id == 23) {
				allowedDirections = (short) value;
			} else if (id == 22) {
				objects[currentObject * 10 + 7] = value;
			}
			return;
		}
		if ((target & 0x40000000) != 0) {
			playerState[(target & 0xfff) - 100] = value;
		}
	}

	// plain numbers are literals; flag bits select script variables, game values,
	// playerState values, objects or object groups
	private static int getValue(int ref) {
		// The checks run in order, so a ref carrying several flag bits is decoded by the first
		// that matches. Both -1 and -2 have bit 0x4000000 set: -1 names the current object, and
		// -2 passes on to the group test below.
		if (ref >= 0 && ref < 33554432) {
			return ref;
		}
		if (((ref & 0x4000000) == 0 || ref == -2) && ref != -1) {
			if ((ref & 0x8000000) == 0 && ref != -2) {
				if ((ref & 0x2000000) != 0) {
					return scriptRegisters[ref - 33554432];
				}
				if ((ref & 0x10000000) != 0) {
					int id;
					if ((id = ref & 0xffffff) == 12) {
						return requiredItems;
					}
					if (id == 5) {
						return -impactSpeed;
					}
					if (id == 6) {
						return floating ? 1 : 0;
					}
					if (id == 7) {
						return softContact;
					}
					if (id == 10) {
						return gameState;
					}
					if (id == 14) {
						return inputFlags;
					}
					if (id == 15) {
						return jumpCount;
					}
					if (id == 16) {
						return dashCount;
					}
					if (id == 17) {
						return scriptCombo;
					}
					if (id == 18) {
						return bestCombo;
					}
					if (id == 19) {
						return timeRemaining / 40;
					}
					if (id == 20) {
						return options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex];
					}
					if (id == 21) {
						return flightSteps * 1000 / 40;
					}
					if (id == 22) {
						return objects[currentObject * 10 + 7];
					}
					// Ids 8 and 9 both read 2 when touch input is available and -10 otherwise.
					// Unlisted ids fall through to 0.
					if (id == 8 || id == 9) {
						if (hasTouchInput()) {
							return 2;
						}
						return -10;
					}
				} else if ((ref & 0x40000000) != 0) {
					return playerState[(ref & 0xfff) - 100];
				}
				return 0;
			}
			return resolveGroup(ref);
		}
		return resolveObject(ref);
	}

	// skips to the end (-7) of the current block, or also to its else (-9) / else-if (-8)
	private static int findBlockEnd(int pc, boolean stopAtElse) {
		// Callers pass a position past the opening condition opcode. Starting on it would count
		// that condition as nested and return the wrong marker. Each nested -11..-14 adds a level
		// and each -7 inside one removes it. The method returns script.length when no marker is
		// found.
		int depth = 0;
		for (; pc < script.length; pc++) {
			if (depth == 0) {
				if (stopAtElse ? script[pc] == -7 || script[pc] == -8 || script[pc] == -9 : script[pc] == -7) {
					return pc;
				}
			} else if (script[pc] == -7) {
				depth--;
			}
			if (script[pc] == -11 || script[pc] == -12 || script[pc] == -14 || script[pc] == -13) {
				depth++;
			}
		}
		return pc;
	}

	// returns how far to move the script position past the branches not taken
	private static int evaluateCondition(int pc, int left, int right, int op) {
		int start = pc;
		// A true result returns 0, so the caller's pc++ enters the block. A false result jumps to
		// the next marker at this depth. For -7 the caller steps past it. For -9 the recursion
		// compares 0 == 0 and always enters the else body. For -8 the three following ints are
		// read as a new condition, with end left on its last operand.
		if (!compare(left, right, op)) {
			int end;
			if ((end = findBlockEnd(start, true)) >= script.length) {
				return end - pc;
			}
			int nextRight;
			int nextLeft;
			int nextOp;
			if (script[end] == -9) {
				nextRight = 0;
				nextLeft = 0;
				nextOp = -11;
			} else {
				if (script[end] != -8) {
					if (script[end] == -7) {
						return end - pc;
					}
					return end - pc;
				}
				nextOp = script[++end];
				nextLeft = getValue(script[++end]);
				nextRight = getValue(script[++end]);
			}
			return end - pc + evaluateCondition(end, nextLeft, nextRight, nextOp);
		}
		return start - pc;
	}

	private static boolean compare(int left, int right, int op) {
		if (op == -11 && left == right) {
			return true;
		}
		if (op == -12 && left != right) {
			return true;
		}
		if (op == -14 && left > right) {
			return true;
		}
		if (op == -13 && left < right) {
			return true;
		}
		// Any opcode other than -11 (equal), -12 (not equal), -14 (greater) or -13 (less) compares
		// false.
		return false;
	}

	private static int resolveObject(int ref) {
		if (ref == -1) {
			return currentObject;
		}
		if ((ref & 0x4000000) != 0) {
			return ref - 67108864;
		}
		return -1;
	}

	private static int resolveGroup(int ref) {
		if (ref == -2) {
			return currentGroup;
		}
		if ((ref & 0x8000000) != 0) {
			return ref - 134217728;
		}
		return -1;
	}

	/**
	 * Field 5 times four selects the animation record. Mode 0 always shows the first frame.
	 */
	private static int getObjectFrame(int obj) {
		int anim = objects[obj * 10 + 5] << 2;
		int mode;
		if ((mode = objects[obj * 10 + 6] >> 24) == 0) {
			return tileTypes[anim];
		}
		int frameCount = tileTypes[anim + 1] & 0xff;
		short delay = tileTypes[anim + 2];
		int frame = 0;
		if (frameCount > 1) {
			// Elapsed ticks divided by the delay, plus one: with delay 4, start 100 and animationClock 110,
			// frame = 10 / 4 + 1 = 3.
			frame = (animationClock - (objects[obj * 10 + 6] & 0xffffff)) / delay + 1;
		}
		if (mode == 1) {
			if (frame >= frameCount) {
				frame = 0;
			}
		} else if (mode == 2) {
			if (frame >= frameCount) {
				frame = frameCount - 1;
			}
		} else if (mode == 3) {
			if (frameCount != 0) {
				frame %= frameCount;
			}
		} else if (mode == 4) {
			// Ping-pong cycles over (frameCount - 1) * 2 steps. For 4 frames that is 6 steps,
			// giving 0, 1, 2, 3, 2, 1.
			if (frameCount >= 3) {
				if ((frame %= (frameCount - 1) * 2) >= frameCount) {
					frame = frameCount * 2 - 2 - frame;
				}
			} else if (frameCount > 0) {
				frame %= frameCount;
			}
		} else if (mode == 5 && (frame = frameCount - Math.max(frame, 1)) < 0) {
			frame = 0;
		}
		return tileTypes[anim] + frame;
	}

	private static void allocParticles() {
		// 220 slots of 8 ints each.
		particles = new int[1760];
		clearParticles();
	}

	private static void freeParticles() {
		particles = null;
	}

	private static void clearParticles() {
		for (int i = 0; i < 1760; i++) {
			particles[i] = 0;
		}
		particleIndex = 0;
	}

	private static void updateParticles() {
		for (int p = 0; p < 220; p++) {
			if (particles[p * 8 + 4] > 0) {
				particles[p * 8] += particles[p * 8 + 2];
				particles[p * 8 + 1] += particles[p * 8 + 3];
				if (particles[p * 8 + 6] != 0) {
					if (particles[p * 8 + 6] == 1 && isSolidAt(particles[p * 8], particles[p * 8 + 1])) {
						// A bounce halves and reverses the vertical speed, then makes it at least
						// gravityPerFrame upward. With vy 200 and gravityPerFrame 160, -100 becomes -160.
						int bounce = -particles[p * 8 + 3] >> 1;
						if (-gravityPerFrame < bounce) {
							bounce = -gravityPerFrame;
						}
						particles[p * 8 + 3] = bounce;
						// A type 2 streak that lands with life under 450 gets life 0 and dies on
						// the decrement below.
						if (particles[p * 8 + 4] == 2 && particles[p * 8 + 5] < 450) {
							particles[p * 8 + 5] = 0;
						}
					}
					// Gravity applies to every nonzero physics mode, so mode 2 falls but never
					// bounces.
					particles[p * 8 + 3] += gravityPerFrame;
				}
				if (--particles[p * 8 + 5] < 0) {
					particles[p * 8 + 4] = 0;
				}
			}
		}
	}

	private static void addParticle(int x, int y, int vx, int vy, int type, int life, int physics, int color) {
		particles[particleIndex * 8] = x;
		particles[particleIndex * 8 + 1] = y;
		particles[particleIndex * 8 + 2] = vx;
		particles[particleIndex * 8 + 3] = vy;
		particles[particleIndex * 8 + 4] = type;
		particles[particleIndex * 8 + 5] = life;
		particles[particleIndex * 8 + 6] = physics;
		particles[particleIndex * 8 + 7] = color;
		particleIndex = ++particleIndex % 220;
	}

	private static void spawnDebris(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// Three type 1 particles, each jittered up to 4 pixels either way, with vx from -63 to
			// 64 and upward vy from -127 to -382; they live 30 to 61 frames.
			addParticle(x - 4096 + (nextRandom() & 0x1fff), y - 4096 + (nextRandom() & 0x1fff), -63 + (nextRandom() & 0x7f), -127 - (nextRandom() & 0xff),
					1, 30 + (nextRandom() & 0x1f), 0, 0);
		}
	}

	private static void spawnPuff(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// Same burst as spawnDebris but shorter lived: 10 to 41 frames.
			addParticle(x - 4096 + (nextRandom() & 0x1fff), y - 4096 + (nextRandom() & 0x1fff), -63 + (nextRandom() & 0x7f), -127 - (nextRandom() & 0xff),
					1, 10 + (nextRandom() & 0x1f), 0, 0);
		}
	}

	private static void spawnStreak(int x, int y, int vx, int vy) {
		// Red and green share a shade of 192 to 255 while blue stays 255.
		int shade = 255 - (nextRandom() & 0x3f);
		addParticle(x, y, vx, vy, 2, 500, 1, shade << 16 | shade << 8 | 0xff);
	}

	private static void spawnTrail(int x, int y, int dx, int dy) {
		for (int i = 0; i < 4; i++) {
			// Four particles spaced eight steps apart along dx, dy. Life grows with i (20, 30, 40,
			// 50), so the far end fades first.
			addParticle(x + (i * dx << 3) - 2048 + (nextRandom() & 0xfff), y + (i * dy << 3) - 2048 + (nextRandom() & 0xfff), dx, dy, 3,
					50 - (3 - i) * 50 / 5, 0, 0);
		}
	}

	private static void spawnShards(int x, int y, int direction) {
		for (int i = 0; i < 5; i++) {
			// Coordinates arrive in pixels and are shifted into 1/1024 units. Horizontal speed
			// takes the sign of direction, and vertical speed always starts upward.
			addParticle(x << 10, y << 10, direction * (256 + (nextRandom() & 0x1ff)) << 2, -512 - (nextRandom() & 0x3ff) << 2, 4, 100, 2, 0);
		}
	}

	private static void drawParticles() {
		for (int p = 0; p < 220; p++) {
			if (particles[p * 8 + 4] > 0) {
				// Converts world units to pixels and centres the view in a 220 by 176 screen,
				// offset by the camera.
				int screenX = (220 - viewInsetX) / 2 + ((particles[p * 8] * 16 / 16 >> 10) + viewInsetX - (camSmoothX >> 10));
				int screenY = (176 - viewInsetY) / 2 + ((particles[p * 8 + 1] * 16 / 16 >> 10) + viewInsetY - (camSmoothY >> 10));
				switch (particles[p * 8 + 4]) {
					case 1:
						// Adding p * 6813 staggers the four-frame cycle per slot, so particles in
						// a burst do not animate in step.
						drawFrame(3, screenX, screenY, 3, frameTime + p * 6813 >> 8 & 3);
						break;
					case 2:
						{
							int tailX = particles[p * 8 + 2] << 3;
							int tailY = particles[p * 8 + 3];
							// The tail trails the head by eight times vx, limited to 2 pixels
							// either way, and by one step of vy.
							if (tailX > 2048) {
								tailX = 2048;
							} else if (tailX < -2048) {
								tailX = -2048;
							}
							int endX = (220 - viewInsetX) / 2 + (((particles[p * 8] - tailX) * 16 / 16 >> 10) + viewInsetX - (camSmoothX >> 10));
							int endY = (176 - viewInsetY) / 2 + (((particles[p * 8 + 1] - tailY) * 16 / 16 >> 10) + viewInsetY - (camSmoothY >> 10));
							graphics.setColor(particles[p * 8 + 7]);
							graphics.drawLine(screenX, screenY, endX, endY);
							break;
						}
					case 3:
						{
							int size;
							// Life 50 gives size 2 (sprite 1) and life 20 gives size 1 (sprite 2),
							// so the sprite index rises as the particle ages.
							if ((size = particles[p * 8 + 5] * 3 / 50) > 2) {
								size = 2;
							}
							if (size < 0) {
								size = 0;
							}
							drawFrame(3 - size, screenX, screenY, 3, frameTime + p * 6813 >> 7 & 3);
							break;
						}
					case 4:
						// Drawn at raw pixel coordinates with no camera or view offset, unlike the
						// other types.
						drawFrame(46, particles[p * 8] >> 10, particles[p * 8 + 1] >> 10, 3, 0);
						break;
					default:
						break;
				}
			}
		}
	}

	private static void startFallOff() {
		playerState[13] |= 4;
		// When flag bit 2 is set, it is cleared and three puff bursts (nine particles) appear 36
		// pixels above the player.
		if ((playerState[13] & 2) != 0) {
			playerState[13] &= ~2;
			for (int i = 0; i < 3; i++) {
				spawnPuff(playerState[0], playerState[1] - 36864);
			}
		}
		vibrate(70);
		velocityX = 0;
		// The exit begins with a straight upward speed, and fallOffStartTime records the animationClock it
		// started.
		velocityY = -5632;
		fallOffStartTime = animationClock;
	}

	private static void allocCollisionTables() {
		// Nine entries per axis.
		contactSprites = new short[9];
		neighborTiles = new short[9]; tileHitTimes = new int[32];
	}

	private static void freeCollisionTables() {
		contactSprites = null;
		neighborTiles = null;
	}

	private static void launchPlayer() {
		// Velocity is the direction-table entry for the angle in degrees times launchPower,
		// shifted right by 16. Angle 46080 selects entry 180.
		playerState[2] = sineTable[(aimAngle >> 8) % 360] * launchPower >> 16;
		playerState[3] = cosineTable[(aimAngle >> 8) % 360] * launchPower >> 16;
		atRest = false;
		gravityPerFrame = 160;
		spin = 0;
		resetKeys();
		cacheCol = -1;
		cacheRow = -1;
		dashCount = 0;
		driftX = 0;
		driftY = 0;
		dashRequested = false;
		floating = false;
	}
    /*
    * Advances the player one frame at a time in fixed point, where positions and velocities carry
    * SHIFT=10 fraction bits and map cells are 16 pixels. updatePlayer either drops a player flagged
    * in playerState[13] off the map, or copies playerState into playerX/playerY and velocityX/velocityY,
    * runs movePlayer and copies the results back. movePlayer builds impulses, moves through
    * sweepMove, and that calls collideAt at each pixel step. collideAt tests a cached 3x3 block of
    * tiles through tryContact and its shape helpers and leaves a contact normal in normalX/normalY;
    * updateVelocity then bounces the velocity off it. All of these pass data through shared static
    * fields, so the calls must run in this order on one thread.
    */

    public static int gameSubState;

    public static final byte[] PNG_END_CHUNK = "IEND".getBytes();

    public static byte[] dataBuffer = new byte[9336];

    public static int dataLength;

    /**
     * In MIDP, 64 is FACE_PROPORTIONAL, and the zeros are STYLE_PLAIN and SIZE_MEDIUM.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static int selectedIndex = -1;

    public static int pendingIndex = -1;

    public static int frameCount = 0;

    public static int loadProgress;

    public static int[] clipRect = new int[4];

    public static short[] shortData;

    public static boolean running;

    public static boolean repaintNeeded;

    public static boolean[] keyFlags = new boolean[110];

    public static Graphics offscreenGraphics;

    public static DataInputStream dataInput;

    public static int levelIndex;

    public static int levelCount;

    public static int scrollX;

    public static int scrollY;

    public static int[] tileHitTimes;

    /**
     * Current attract scene: -1 after resetGameState, 0–35 while the scenes play, 99 once they
     * end.
     */
    public static int attractScene;

    private static final int INPUT_DASH = 0x10;
    private static final int CELL_SIZE = 16;
    private static final int CELL_SIZE_HALF = 8;
    private static final int OBJECT_INDEX_MASK = 0x1fff;
    private static final int MASK_FLOAT = 0x8000;
    private static final int MASK_SPRITE = 0x4000;
    private static final int MASK_IGNORED_FLAGS = 0xa000;
    private static final int ANGLE_SCALE = 256;
    /**
     * Headings are stored in 1/256 degree, so a full turn is 92160 and a half turn 46080.
     */
    private static final int ANGLE_360 = 360*ANGLE_SCALE;
    private static final int ANGLE_180 = ANGLE_360>>1;
    private static final int SHIFT = 10;
    private static final int FIXED_ONE = 1<<SHIFT;
    private final static int CELL_PIXEL_MASK = 15;
    private static final int SHAPE_FULL_BLOCK = 1;

    /**
     * Reads objects offset 2 for the three cached cells groupBelow; the cell straight groupBelow wins
     * when it is nonzero. Otherwise a pixel x with (x & 15) < 8 takes index 8 and the rest take
     * index 6. Only the value 2 counts as blocked. The result reflects the neighbourhood cached by
     * the last collideAt call.
     */
    private static boolean isBlockedBelow()
    {
        int belowLeftGroup = 0;
        if( (neighborTiles[6] & MASK_SPRITE) != 0 )
            belowLeftGroup = objects[10 * (OBJECT_INDEX_MASK & neighborTiles[6]) + 2];

        int belowGroup = 0;
        if( (neighborTiles[7] & MASK_SPRITE) != 0 )
            belowGroup = objects[10 * (OBJECT_INDEX_MASK & neighborTiles[7]) + 2];

        int belowRightGroup = 0;
        if( (neighborTiles[8] & MASK_SPRITE) != 0 )
            belowRightGroup = objects[10 * (OBJECT_INDEX_MASK & neighborTiles[8]) + 2];

        int groupBelow;
        if( belowGroup != 0 )
            groupBelow = belowGroup;
        else if( ((playerState[0] >> SHIFT) & 0xf) < 8 )
            groupBelow = belowRightGroup;
        else
            groupBelow = belowLeftGroup;

        return groupBelow == 2;
    }

    private static void updatePlayer() {
        if( (playerState[13] & 4) != 0 ){
            // The player stays in place for 500 animationClock units after fallOffStartTime, then falls with
            // vertical speed growing by 400 each frame.
            if( animationClock-fallOffStartTime>500 ){
                // fall off the map
                playerState[1] += playerState[3];
                playerState[3] += 400;

                // Shift binds after the multiply, so with mapRows=20 the limit is (23*16)<<10 =
                // 376832, three rows below the map.
                if( playerState[1] > (mapRows+3)*CELL_SIZE<<SHIFT ){
                    playerState[13] |= 8;
                    enterGameState( 21 );
                    atRest = true;
                } else {
                    atRest = false;
                }
            }
        } else {
            // movePlayer works on these statics, not on the array, so this copy in and the copy
            // out below must surround the call.
            playerX = playerState[0];
            playerY = playerState[1];
            velocityX = playerState[2];
            velocityY = playerState[3];
            movePlayer();
            playerState[0] = playerX;
            playerState[1] = playerY;
            playerState[2] = velocityX;
            playerState[3] = velocityY;
            // Bit 1 is set whenever the player ended the frame still moving.
            playerState[13] |= atRest ? 0 : 1;
        }

        // Once settled, the script runs if there is no charge, the ground below is blocked, or the
        // jump input is released.
        if ( atRest && (dashCharge == 0 || isBlockedBelow() || (inputFlags & INPUT_DASH)==0) && settledScriptStart != -1)
            runScript(settledScriptStart, -1);

        flightSteps++;

        // Countdown: on reaching zero with nothing solid below, scene 28 starts; otherwise it is
        // bumped back to 1 so the check repeats next frame.
        if( timeRemaining>0 ){
            timeRemaining--;
            if( timeRemaining==0 ){
                if( !isBlockedBelow() ) {
                    enterGameState( 28 );
                    return;
                } else {
                    timeRemaining++;
                }
            }
        }
    }

    private static void movePlayer() {
        // Shift binds after the subtraction, so the limit is (mapRows*16-1)<<10, the last pixel
        // row of the map; below it the player does not move this frame.
        if( playerY > mapRows*CELL_SIZE-1<<SHIFT ){
            startFallOff();
            return;
        }

        // Cell of the player's centre pixel: x=40 pixels gives (40+8)>>4 = 3.
        int column = (playerX>>SHIFT) + CELL_SIZE_HALF >> 4;
        int row = (playerY>>SHIFT) + CELL_SIZE_HALF >> 4;

        int impulseX = 0;
        int impulseY = gravityPerFrame;
        // Releasing a charge replaces the current velocity with a launch along aimAngle>>8 degrees.
        // The strength is the table value times 12000>>16, scaled by dashCharge/17000, so a charge
        // of 8500 gives half the 17000 launch.
        if( dashRequested && dashCharge != 0 ) {
            emitExhaust();
            velocityX=0;
            velocityY=0;
            impulseX += (sineTable[(aimAngle>>8)%360]*12000>>16)*dashCharge/17000;
            impulseY += (cosineTable[(aimAngle>>8)%360]*12000>>16)*dashCharge/17000;
            dashCharge=0;
            dashCount++;
        }
        dashRequested = false;

        floating = false;
        int lift = 0;
        // Each MASK_FLOAT cell in this column counts once against the downward pull: the cell
        // below, then the player's own cell and up to five cells above it while they stay solid.
        if( (tileMap[clampTileIndex(column,row+1)] & MASK_FLOAT) != 0 ){
            lift = +gravityPerFrame;
            floating = true;
        }

        int topRow = row - 5;
        if( topRow < 0 ) topRow = 0;
        for( int i=row; i>=topRow && (tileMap[clampTileIndex(column,i)] & MASK_FLOAT) != 0; i-- ){
            lift += gravityPerFrame;
            floating = true;
        }

        lift = lift*256>>8;

        // Example: solid below plus two solid cells in the upward scan gives
        // lift=3*gravityPerFrame and a net pull of -2*gravityPerFrame.
        impulseY -= lift;

        int startX = playerX;
        int startY = playerY;

        sweepMove(playerX, playerY, velocityX, velocityY);
        playerX = nextX;
        playerY = nextY;

        // Hard impacts, with impactSpeed below -2048, clear softContact and fire the contacted sprite's
        // triggers.
        if( hitWall && impactSpeed<-(FIXED_ONE<<1) ){
            softContact = 0;
            processTriggers( contactObjectCell );
        }

        if( hitWall ){
            // A class 3 contact spawns a flash 8 pixels below the player, using bounceVelocityX/Y from
            // the previous updateVelocity call, because this frame's call comes later.
            if( tileTypes[((contactTile&255)<<2)+3]>>8==3 && impactSpeed<-128 ){
                spawnStreak(playerX,playerY+8192,-bounceVelocityX>>2,(bounceVelocityY>>2)-(nextPositiveRandom()&1023));
            } else {
                if( impactSpeed<-(FIXED_ONE<<1) )
                    spawnDebris( playerX, playerY );
            }

            // Impact tiers: below -8000 scores 100 and vibrates only when attractScene is -1,
            // below -5000 scores 25, and weaker hits score nothing.
            if( impactSpeed<-(FIXED_ONE) ) {
                if( impactSpeed<-8000 ){
                    playerState[10] += 100;
                    showScorePopup( 100, playerX, playerY );
                    if( attractScene == -1 )
                        vibrate( 70 );
                } else if( impactSpeed<-5000 ){
                    playerState[10] += 25;
                    showScorePopup( 25, playerX, playerY );
                }
            }

            if( dashCharge<17000 && impactSpeed<-(FIXED_ONE<<1) && (inputFlags & INPUT_DASH)!=0 ){
                // The gain shrinks as the charge fills: from 0 a hit of -3000 adds 3000, from 8500
                // it adds 1500.
                dashCharge -= impactSpeed*(17000-dashCharge)/17000;
                if( dashCharge>17000 ) dashCharge=17000;
            }

            updateVelocity(velocityX, velocityY, impulseX, impulseY);
            velocityX = bounceVelocityX;
            velocityY = bounceVelocityY;

            int animationSlot;
            // On plain-tile contacts, bits 8..12 of the tile code pick a tileHitTimes slot
            // (1..31) that is stamped with animationClock.
            if( contactObjectCell==0 && (animationSlot=(contactTile&0x1f00)>>8)>0 ){
                tileHitTimes[animationSlot] = animationClock;
            }
        } else {
            velocityX += impulseX;
            velocityY += impulseY;
        }

        if( floating ){
            // Damping in contact with solid cells: 248/256 horizontally and 242/256 vertically, so
            // vx=1000 becomes 968.
            velocityX = (velocityX*0xF8>>8);
            velocityY = (velocityY*0xF2>>8);

            // bodyAngle in degrees, mapped to -180..180
            int headingDegrees = bodyAngle>>8;
            if( headingDegrees > ANGLE_180/ANGLE_SCALE ) headingDegrees -= ANGLE_360/ANGLE_SCALE;
            angularVelocity -= (headingDegrees<<2);
            applyForce( 0, gravityPerFrame, 250 );
        }

        softContact = 1;

        // sweepMove only writes impactSpeed on contact, so the reset keeps an old impact from being
        // seen next frame.
        impactSpeed=0;

        // contactSprites holds what the last collideAt call recorded, so only sprites touched at
        // the final tested position fire here.
        for(int i=0;i<9;i++){
            if( contactSprites[i] != 0 ){
                if( objects[10*(OBJECT_INDEX_MASK&contactSprites[i])+4]!=0 ) {
                    processTriggers( contactSprites[i] );
                }
            }
        }

        // sweep again with the velocity after the bounce
        if( hitWall ){
            sweepMove(playerX,playerY,velocityX,velocityY);
            // The second sweep's result is used only if it runs free; after another hit the first
            // sweep's position stands.
            if( !hitWall ){
                playerX=nextX;
                playerY=nextY;
            }
        }

        // check how much movement occurred
        int distanceMoved = vectorLength(playerX-startX,playerY-startY);
        // Moving more than about one pixel this frame counts as activity and restarts the 40-frame
        // settle wait.
        if( distanceMoved > 1024 ) {
            lastMoveTime = flightSteps;
            atRest = false;
            return;
        }

        // The player is settled only when its own cell has no solid flag, it has been still for
        // over 40 frames and its speed is under 1024.
        if( (tileMap[clampTileIndex(column,row)]&MASK_FLOAT) == 0 && flightSteps-lastMoveTime>40 ){
            if( vectorLength(velocityX,velocityY) < 1024 ) {
                atRest = true;
            } else {
                atRest = false;
            }
            return;
        }

        atRest = false;
    }

    /**
     * Like neighborShape, but reads the tile straight from tileMap at (px, py) and strips the float (0x8000)
     * and 0x2000 bits. Empty tiles return 0 and leave contactTile and contactObjectCell untouched.
     */
    private static int tileShapeAt(int i, int px, int py) {
        int tile = 0;
        if ((tile = tileMap[clampTileIndex(px, py)] & ~(MASK_FLOAT | 0x2000)) == 0)
            return 0;

        contactObjectCell=0;
        // A sprite takes part only when objects offsets 3 and 4 are both nonzero, and it then
        // behaves as the tile code at offset 5.
        if((tile&MASK_SPRITE)!=0){
            // add sprite to contactSprites
            int active = objects[10*(tile&OBJECT_INDEX_MASK)+4];
            int visible = objects[10*(tile&OBJECT_INDEX_MASK)+3];

            if( active==0 || visible==0 ){
                // don't add sprite to contactSprites
                return 0;
            } else {
                contactSprites[i] = (short)tile;
                contactObjectCell=tile;
                tile = objects[10*(contactObjectCell&OBJECT_INDEX_MASK)+5];
            }
        }

        contactTile = tile;
        // tileTypes has four entries per tile type; the low byte of the fourth is the collision
        // shape returned, and its high byte is the material class used elsewhere.
        return tileTypes[((tile&255)<<2)+3]&255;
    }

    /**
     * Slot i is both the neighborTiles index and the contactSprites slot. contactTile and
     * contactObjectCell are overwritten even when the tile then misses, which is why collideAt saves
     * the last real hit.
     */
    private static int neighborShape(int slot) {
        int tile=neighborTiles[slot];
        contactObjectCell=0;
        if((tile&MASK_SPRITE)!=0){
            // add sprite to contactSprites
            int active = objects[10*(tile&OBJECT_INDEX_MASK)+4];
            int visible = objects[10*(tile&OBJECT_INDEX_MASK)+3];

            if( active==0 || visible==0 ){
                // don't add sprite to contactSprites
                return 0;
            } else {
                contactSprites[slot] = (short)tile;
                contactObjectCell=tile;
                tile = objects[10*(contactObjectCell&OBJECT_INDEX_MASK)+5];
            }
        }

        contactTile = tile;
        return tileTypes[((tile&255)<<2)+3]&255;
    }

    // returns 1 when the shape blocks fully from direction i, else the shape itself
    private static int shapeFromDirection(int direction, int shape) {
        // Directions run clockwise from the top-left neighbour: 1 top-left, 2 above, 3 top-right,
        // 4 right, 5 bottom-right, 6 below, 7 bottom-left, 8 left, and 0 the player's own cell.
        // Shapes 6..9 are folded onto 2..5 for the test, but the unfolded shape is returned so
        // tryRoundHit still sees a rounded shape. Shape 1 returns 1 from every direction. Example:
        // shape 7 is solid from direction 3 but stays shape 7 from direction 4.
        int foldedShape = shape;
        switch( shape ){
            case 10:
                return foldedShape;
            case 11:
                if( direction<7 && direction!=1 ) return foldedShape;
                return 1;
            case 12:
                if( direction>=3 && direction<=5 ) return 1;
                return foldedShape;
            default:
                if( foldedShape >= 6 ) foldedShape -= 4;
                switch( direction ){
                    case 1:
                        if( foldedShape!=5 ) return 1;
                        break;

                    case 2:
                        if( foldedShape!=5 && foldedShape!=2 ) return 1;
                        break;

                    case 3:
                        if( foldedShape!=2 ) return 1;
                        break;

                    case 4:
                        if( foldedShape!=2 && foldedShape!=3 ) return 1;
                        break;

                    case 5:
                        if( foldedShape!=3 ) return 1;
                        break;

                    case 6:
                        if( foldedShape!=3 && foldedShape!=4 ) return 1;
                        break;

                    case 7:
                        if( foldedShape!=4 ) return 1;
                        break;

                    case 8:
                        if( foldedShape!=4 && foldedShape!=5 ) return 1;
                        break;

                    default:
                        break;
                }
                return shape;
        }
    }

    // diagonal edge test
    private static boolean trySlopeHit(int shape, int x,int y) {
        // Tests the player against a segment from (0,0) to (15,15), mirrored in x for shapes 2 and
        // 3 and in y for shapes 2 and 5. It hits when the closest point is within 12 pixels (144
        // squared). Each normal component is ±724, so the normal's length is about 1024.
        int slopeNormalX=724;
        int slopeNormalY=-724;
        if( shape==2||shape==3 ){
            x=16-x;
            slopeNormalX=-724;
        }
        if( shape==2||shape==5 ){
            y=16-y;
            slopeNormalY=724;
        }

        int gapX;
        int gapY;
        // along is the position along the segment as a fraction of 1024, clamped to its ends below.
        // For x=y=8, along=245760/450=546 and the offset is 8-7=1 on each axis, so it hits.
        int along=(x*15+y*15<<SHIFT)/450;
        if( along<0 ){
            gapX=x;
            gapY=y;
        } else if( along>FIXED_ONE ){
            gapX=x-15;
            gapY=y-15;
        } else {
            gapX=x-(15*along>>SHIFT);
            gapY=y-(15*along>>SHIFT);
        }

        if( gapX*gapX+gapY*gapY<144 ){
            normalX =slopeNormalX;
            normalY =slopeNormalY;
            return true;
        }
        return false;
    }

    // round slide
    private static boolean tryRoundHit(int shape, int x, int y) {
        // Shapes 6..9 are circles of radius 26 centred on a cell corner. Shape 10 is a circle of
        // radius 18 at the cell centre. Shapes 11 and 12 halve x, which makes an ellipse twice as
        // wide, anchored on the right or left edge.
        int k=CELL_SIZE;
        if( shape==6||shape==7 ) x-=CELL_SIZE;
        if( shape==7||shape==8 ) y-=CELL_SIZE;

        if( shape==10 ){
            x -= CELL_SIZE/2;
            y -= CELL_SIZE/2;
            k=CELL_SIZE/2;
        } else if( shape==11 ){
            x -= CELL_SIZE;
            x /= 2;
            y -= CELL_SIZE/2;
            k=CELL_SIZE/2;
        } else if( shape==12 ){
            x /= 2;
            y -= CELL_SIZE/2;
            k=CELL_SIZE/2;
        }

        k += 10;

        if( x*x+y*y<k*k ){
            int awayX,awayY;
            awayX = x<<SHIFT;
            awayY = y<<SHIFT;

            // Dividing by the approximate length plus 17 gives a normal just under length 1024
            // pointing from the centre to the player.
            k = vectorLength(awayX,awayY)+17;
            if( k>1 ) {
                awayX = (awayX<<SHIFT)/k;
                awayY = (awayY<<SHIFT)/k;
            }

            normalX = awayX;
            normalY = awayY;
            return true;
        }

        return false;
    }

    /**
     * Called with the direction code rather than a shape, so directions 3, 5 and 7 mirror the offsets for
     * the other corners. The normal points along whichever axis has the larger offset from the
     * cell centre, and it is diagonal (724,724) when the two are equal. Example for direction 1:
     * x=24 and y=20 give offsets 16 and 12, so the normal is (1024,0).
     */
    private static void computeCornerNormal(int direction, int x, int y) {
        int centreOffsetX=x-CELL_SIZE_HALF;
        int centreOffsetY=y-CELL_SIZE_HALF;
        int cornerNormalX=FIXED_ONE;
        int cornerNormalY=FIXED_ONE;

        if( direction==3 || direction==5 ){
            centreOffsetX=-centreOffsetX;
            cornerNormalX=-FIXED_ONE;
        }

        if( direction==5 || direction==7 ){
            centreOffsetY=-centreOffsetY;
            cornerNormalY=-FIXED_ONE;
        }

        if( centreOffsetX==centreOffsetY ){
            cornerNormalX=cornerNormalX*724>>SHIFT;
            cornerNormalY=cornerNormalY*724>>SHIFT;
        }

        if( centreOffsetX<centreOffsetY )
            cornerNormalX=0;
        else if( centreOffsetX>centreOffsetY )
            cornerNormalY=0;

        normalX = cornerNormalX;
        normalY = cornerNormalY;
    }

    private static boolean tryContact(int direction, int shape, int x, int y) {
        if( shape!=0 ) {
            int effectiveShape;
            effectiveShape = shapeFromDirection(direction, shape);

            // A fully blocking side gives an axis normal pointing away from that neighbour, or a
            // corner normal from computeCornerNormal. Direction 0 matches no case, so normalX/normalY keep
            // their previous values.
            if (effectiveShape == SHAPE_FULL_BLOCK) {
                if ((direction & 1) == 1)
                    computeCornerNormal(direction, x, y);
                else switch (direction) {
                    case 2:
                        normalX = 0;
                        normalY = FIXED_ONE;
                        break;
                    case 4:
                        normalX = -FIXED_ONE;
                        normalY = 0;
                        break;
                    case 6:
                        normalX = 0;
                        normalY = -FIXED_ONE;
                        break;
                    case 8:
                        normalX = FIXED_ONE;
                        normalY = 0;
                        break;
                }
                return true;
            } else {
                if (effectiveShape <= 5) {
                    if (trySlopeHit(effectiveShape, x, y)) return true;
                } else {
                    if (tryRoundHit(effectiveShape, x, y)) return true;
                }
            }
        }

        return false;
    }

    /**
     * Sums normals over all hits this call. A class 2 contact also sets pushX/pushY to its normal
     * and adds 170 charge per touching cell while jump is held, up to 17000.
     */
    private static void accumulateContact() {
        normalSumX += normalX;
        normalSumY += normalY;
        lastHitTile=contactTile;
        lastHitObjectCell=contactObjectCell;
        if( tileTypes[((contactTile&255)<<2)+3]>>8==2 ) {
            pushX = normalX;
            pushY = normalY;

            if( dashCharge<17000 && (inputFlags & INPUT_DASH)!=0 ){
                dashCharge += 170;
                if( dashCharge>17000 ) dashCharge=17000;
            }
        }
    }

    private static boolean collideAt(int positionX, int positionY) {
        int lastPixel=15;

        // pixelInCellX and pixelInCellY are the player's centre pixel within its cell (0..15); column and row become the
        // cell indices.
        int column = (positionX>>SHIFT);
        int row = (positionY>>SHIFT);

        column += CELL_SIZE_HALF;
        row += CELL_SIZE_HALF;

        int pixelInCellX = column&CELL_PIXEL_MASK;
        int pixelInCellY = row&CELL_PIXEL_MASK;
        column >>= 4;
        row >>= 4;

        // refresh the 3x3 neighbourhood when the player enters another cell
        if( column!=cacheCol || row!=cacheRow ){
            int slot = 0;
            int rowStart = row*mapCols;
            int mapCellCount = mapCols*mapRows;
            for( int rowOffset=-mapCols;rowOffset<=mapCols;rowOffset+=mapCols){
                for( int columnOffset=-1; columnOffset<=1;columnOffset++) {
                    int neighborColumn = column+columnOffset;
                    int neighborRowStart = rowStart+rowOffset;

                    // Neighbours outside the map are clamped to the edge column or the last row,
                    // so the border tiles repeat.
                    if( neighborColumn<0 )
                    { neighborColumn=0; }
                    else if( neighborColumn>=mapCols )
                    { neighborColumn=mapCols-1; }

                    if( neighborRowStart<0 )
                    { neighborRowStart=0; }
                    else if( neighborRowStart>=mapCellCount )
                    { neighborRowStart=mapCellCount-mapCols; }

                    int tile = tileMap[neighborColumn+neighborRowStart]&(~(MASK_FLOAT|MASK_IGNORED_FLAGS));
                    neighborTiles[slot] = (short)tile;
                    slot++;
                }
            }
            cacheCol = column;
            cacheRow = row;
        }

        int contactCount=0;
        normalSumX=0; normalSumY=0; lastHitTile=0;lastHitObjectCell=0;pushX=0;pushY=0;

        for( int slot=0; slot<9; slot++ ) contactSprites[slot]=0;

        int xInRightCell, yInLowerCell;

        // xInRightCell/xInLeftCell and yInLowerCell/yInUpperCell express the player's position relative to the origins of the cells on
        // either side.
        xInRightCell = pixelInCellX - CELL_SIZE;
        yInLowerCell = pixelInCellY - CELL_SIZE;

        int xInLeftCell = pixelInCellX+CELL_SIZE;
        int yInUpperCell = pixelInCellY+CELL_SIZE;

        // Side cells are tested only when the player is within 10 pixels of that edge, and corner
        // cells only within 10 pixels of the corner (squared distance under 100).
        if( neighborTiles[3] != 0 && pixelInCellX<(10) ){
            if( tryContact(8,neighborShape(3),xInLeftCell,pixelInCellY ) ){
                contactCount++;
                accumulateContact();
            }
        }

        if( neighborTiles[5] != 0 && pixelInCellX>=(6) ){
            if( tryContact(4,neighborShape(5),xInRightCell,pixelInCellY ) ){
                contactCount++;
                accumulateContact();
            }
        }

        if( neighborTiles[1] != 0 && pixelInCellY<(10) ){
            if( tryContact(2,neighborShape(1),pixelInCellX,yInUpperCell ) ){
                contactCount++;
                accumulateContact();
            }
        }

        if( neighborTiles[7] != 0 && pixelInCellY>=(6) ){
            if( tryContact(6,neighborShape(7),pixelInCellX,yInLowerCell ) ){
                contactCount++;
                accumulateContact();
            }
        }

        int leftDistanceSquared = pixelInCellX*pixelInCellX;
        int topDistanceSquared = pixelInCellY*pixelInCellY;

        int rightDistanceSquared = lastPixel-pixelInCellX;
        int bottomDistanceSquared = lastPixel-pixelInCellY;

        rightDistanceSquared = rightDistanceSquared*rightDistanceSquared;
        bottomDistanceSquared = bottomDistanceSquared*bottomDistanceSquared;

        int cornerReachSquared;
        cornerReachSquared = 10*10;
        if( neighborTiles[0] != 0 && leftDistanceSquared+topDistanceSquared<cornerReachSquared ){
            if( tryContact(1,neighborShape(0),xInLeftCell,yInUpperCell ) ){
                contactCount++;
                accumulateContact();
            }
        }

        if( neighborTiles[8] != 0 && rightDistanceSquared+bottomDistanceSquared<cornerReachSquared ){
            if( tryContact(5,neighborShape(8),xInRightCell,yInLowerCell ) ){
                contactCount++;
                accumulateContact();
            }
        }

        if( neighborTiles[2] != 0 && rightDistanceSquared+topDistanceSquared<cornerReachSquared ){
            if( tryContact(3,neighborShape(2),xInRightCell,yInUpperCell ) ){
                contactCount++;
                accumulateContact();
            }
        }

        if( neighborTiles[6] != 0 && leftDistanceSquared+bottomDistanceSquared<cornerReachSquared ){
            if( tryContact(7,neighborShape(6),xInLeftCell,yInLowerCell ) ){
                contactCount++;
                accumulateContact();
            }
        }

        // The player's own cell is always tested, as direction 0.
        if( neighborTiles[4] != 0 ){
            if( tryContact(0,neighborShape(4),pixelInCellX,pixelInCellY ) ){
                contactCount++;
                accumulateContact();
            }
        }

        // The summed normal is rescaled to about 1024, and the tile codes saved by accumulateContact
        // replace those left by later misses.
        if( contactCount>0 ){
            int length;
            if( (length=vectorLength(normalSumX,normalSumY)+17)>1 ){
                normalSumX = ((normalSumX<<SHIFT)/length);
                normalSumY = ((normalSumY<<SHIFT)/length);
            }
            normalX = normalSumX;
            normalY = normalSumY;
            contactTile=lastHitTile;
            contactObjectCell=lastHitObjectCell;
            return true;
        }
        return false;
    }

    /**
     * material is the contact's class; class 3 leaves the spin in angularVelocity unchanged.
     * Otherwise the spin gains the cross product of velocity and normal /2550 and is then scaled
     * by 180/256.
     */
    private static void updateVelocity(int vx, int vy,int impulseX, int impulseY) {
        int material=tileTypes[((contactTile&255)<<2)+3]>>8;
        if( material != 3 ) {
            angularVelocity += (vy * normalX - (vx * normalY))/2550;
            angularVelocity = angularVelocity * 180 >> 8;
        }
        int friction,bounceLoss;
        switch( material ){
            case 1:
                bounceLoss=5;
                friction=20;
                break;
            case 2:
                bounceLoss=25;
                friction=15;
                break;
            case 3:
                bounceLoss=55;
                friction=2;
                break;
            default:
                bounceLoss=45;
                friction=8;
                break;
        }

        int s = impactSpeed;
        int newVx;
        int newVy;
        if( s<0 ) {
            // Since impactSpeed is the normal velocity component times 1024, subtracting s*n>>9
            // reflects the velocity. The bounceLoss term then takes back bounceLoss/64 of the bounce: class 1
            // keeps 59/64, class 3 keeps 9/64.
            newVx = vx-(s*normalX>>9);
            newVy = vy-(s*normalY>>9);
            newVx += normalX*s*bounceLoss>>16;
            newVy += normalY*s*bounceLoss>>16;

            newVx += impulseX;
            newVy += impulseY;

            // Raises the outgoing normal component to at least 16 (0x4000 over the 1024-length
            // normal).
            int normalShortfall=(newVx*normalX+newVy*normalY-0x4000);
            normalShortfall>>=SHIFT;
            if( normalShortfall<0 ){
                newVx -= normalX*normalShortfall>>SHIFT;
                newVy -= normalY*normalShortfall>>SHIFT;
            }

            // Friction scales by (64-friction)/s with s = 256 - speed/2, floored at 64. A resting contact
            // of class 1 keeps 44/256, while speeds of 384 or more keep 44/64.
            s=256-(vectorLength(newVx,newVy)>>1);

            if( s<64 ) s=64;

            newVx = newVx*(64-friction)/s;
            newVy = newVy*(64-friction)/s;
        } else {
            newVx=vx+impulseX;
            newVy=vy+impulseY;
        }

        // A class 2 push adds 25/8 of its normal: pushX=1024 adds 3200.
        newVx += pushX*25>>3;
        newVy += pushY*25>>3;

        // Each velocity component is clamped to 15 pixels per frame.
        if( newVx<-15360 ) newVx=-15360;
        else if( newVx>15360 ) newVx=15360;

        if( newVy<-15360 ) newVy=-15360;
        else if( newVy>15360 ) newVy=15360;

        bounceVelocityX = newVx;
        bounceVelocityY = newVy;
    }

    private static void sweepMove(int startX, int startY, int moveX, int moveY) {
        // Fast path: if the destination is free the whole move is taken and hitWall is cleared.
        if( !collideAt(startX+moveX,startY+moveY) ){
            nextX = startX+moveX;
            nextY = startY+moveY;
            hitWall = false;
            return;
        }

        int stepX=startX,stepY=startY;
        int dx=(startX>>SHIFT)-(startX+moveX>>SHIFT);
        int dy=(startY>>SHIFT)-(startY+moveY>>SHIFT);
        dx = absValue(dx);
        dy = absValue(dy);
        // One step per whole pixel on the longer axis: moveX=3072, moveY=0 gives three steps of 1024. A
        // move under one pixel gives steps=0, which leaves the player at the start with hitWall
        // false.
        int steps = dx>dy?dx:dy;

        // step along the path and stop before the first contact moving into a surface
        for( int step=1;step<=steps;step++){
            stepX = startX+moveX*step/steps;
            stepY = startY+moveY*step/steps;

            if( collideAt(stepX,stepY) ){
                // Contacts the motion moves away from or along (impactSpeed >= 0) do not stop the
                // sweep, so the player can slide out of overlaps.
                impactSpeed=normalX*moveX+normalY*moveY>>SHIFT;
                if( impactSpeed<0 ) {
                    step--;
                    nextX = startX+moveX*step/steps;
                    nextY = startY+moveY*step/steps;
                    hitWall = true;
                    return;
                }
            }
        }

        nextX=stepX;
        nextY=stepY;
        hitWall = false;
    }

    /**
     * Uses slot 0 through tileShapeAt, so it also overwrites contactTile, contactObjectCell and
     * contactSprites[0].
     */
    private static boolean isSolidAt(int x, int y) {
        int px = ((x>>SHIFT) + 8)/16;
        int py = ((y>>SHIFT) + 8)/16;

        return tileShapeAt(0,px,py) != 0;
    }

    /**
     * Integer multiplies wrap on overflow; the final mask clears the sign bit so the result is
     * never negative.
     */
    private static int hash(int k){
        k ^= k<<13;
        k *= (k*k)*15731+789221;
        k += 1376312589;
        k &= 2147483647;
        return k;
    }
    /*
    * Draws parallax backgrounds and handles key input for a game canvas, with all state in static
    * fields shared by every method. World positions are 22.10 fixed point (pixel value shifted left
    * by 10), and the smoothed camera is camSmoothX/camSmoothY. toScreenX/toScreenY project a world
    * point onto the 220x176 screen at a depth, where 128 moves with the camera 1:1 and smaller depths
    * move less. The min/max helpers give the world range visible at a depth, and the row, column and
    * scatter painters use that range to tile sprites over the screen. drawWorldScene picks a scene
    * by currentWorld. Drawing needs graphics to be set, and the night scene also reads sineTable.
    */

    public static int[] intBuffer;
    public static int cursor;
    /**
     * ASCII chunk type names from the PNG format, kept as raw bytes for matching against image
     * data.
     */
    public static final byte[] PLTE_TAG = "PLTE".getBytes();
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static int lineSpacing;
    public static int auxCounter;
    public static int stateCounter = 0;
    public static boolean optionFlag;
    public static String[] messages = new String[150];
    public static int panelWidth;
    public static int[] starPoints;

    /**
     * Fills a vertical gradient band from colorTop to colorBottom (0xRRGGBB) on the
     * 220x176 screen, blended over the given number of steps.
     * Bit 0 of flags also fills the screen above the band with colorTop,
     * bit 1 fills the screen below it with colorBottom.
     */
    private static void drawGradientBand(int xPos, int yPos, int w, int h,
                                         int colorTop, int colorBottom, int steps, int flags) {
        // A band wholly left or right of the screen, or of zero size, draws nothing, not even the
        // flagged fills.
        if (xPos >= 220 || xPos + w < 0 || w <= 0 || h <= 0) {
            return;
        } else if (yPos >= 176) {
            if ((flags & 1) != 0) {
                graphics.setColor(colorTop);
                graphics.fillRect(xPos, 0, w, 176);
            }
        } else if (yPos + h < 0) {
            if ((flags & 2) != 0) {
                graphics.setColor(colorBottom);
                graphics.fillRect(xPos, 0, w, 176);
            }
        } else {
            // The strip height is 8.8 fixed point. For h=120 and steps=12, stepY is 2560 (10 px)
            // and drawH is 11; the extra row hides gaps that fractional rounding would leave
            // between strips.
            int stepY = (h << 8) / steps;
            int drawH = (stepY >> 8) + 1;
            int rT = (colorTop >> 16) & 0xFF;
            int gT = (colorTop >> 8) & 0xFF;
            int bT = colorTop & 0xFF;
            // These are signed differences, so the per-step colour change in the next lines can be
            // negative when a channel gets darker.
            int rDelta = ((colorBottom >> 16) & 0xFF) - rT;
            int gDelta = ((colorBottom >> 8) & 0xFF) - gT;
            int bDelta = (colorBottom & 0xFF) - bT;
            int rS = (rDelta << 8) / steps;
            int gS = (gDelta << 8) / steps;
            int bS = (bDelta << 8) / steps;
            int yCur = yPos << 8;
            int rCur = rT << 8;
            int gCur = gT << 8;
            int bCur = bT << 8;
            if (yPos < 0) {
                // band starts above the screen: skip the hidden steps
                int skippedSteps = (((-yPos << 8) / drawH) >> 8);
                yCur += stepY * skippedSteps;
                rCur += rS * skippedSteps;
                gCur += gS * skippedSteps;
                bCur += bS * skippedSteps;
            } else if ((flags & 1) != 0) {
                graphics.setColor(colorTop);
                graphics.fillRect(xPos, 0, w, yPos);
            }
            int drawHActual = drawH;
            // Strips are drawn until the band's bottom row or the screen bottom, whichever comes
            // first.
            while (yCur < ((yPos + h) << 8) + 1 && (yCur >> 8) < 176) {
                // Each channel is 8.8. (rCur<<8)&0xFF0000 puts red's whole part in the red byte,
                // gCur&0xFF00 is already in the green byte, and bCur>>8 gives blue. For example,
                // rCur=0x5D80 gives 0x5D0000.
                int color = ((((rCur << 8) & 0xFF0000) | (gCur & 0xFF00))
                        | ((bCur >> 8) & 0xFF));
                graphics.setColor(color);
                // Trims the last strip so it does not spill past yPos+h. The trimmed height is
                // kept for the bottom fill below.
                if ((yCur >> 8) + drawH > yPos + h) {
                    drawHActual = (yPos + h) - (yCur >> 8);
                }
                graphics.fillRect(xPos, yCur >> 8, w, drawHActual);
                rCur += rS;
                gCur += gS;
                bCur += bS;
                yCur += stepY;
            }
            // After the loop, yCur is one step past the last strip, so (yCur>>8)-drawH is taken as
            // that strip's start.
            if ((flags & 2) != 0 && (yCur >> 8) - drawH < 176) {
                graphics.setColor(colorBottom);
                // last band may be truncated — start fill after the drawn rows
                int bottomStart = (yCur >> 8) - drawH + drawHActual;
                graphics.fillRect(xPos, bottomStart, w, 176 - bottomStart);
            }
        }
    }
    
    /**
     * Screen x = 110 + (world px - camera px) * depth / 128. For an offset of 64 px at depth 64,
     * that is 110 + 32 = 142.
     */
    private static int toScreenX(int x, int layerDepth) {
        return 110 + (((x >> 10) - (camSmoothX >> 10)) * layerDepth >> 7);
    }
    
    private static int toScreenY(int y, int layerDepth) {
        return 88 + (((y >> 10) - (camSmoothY >> 10)) * layerDepth >> 7);
    }
    
    /**
     * Scales a length by depth/128, turning a world length into its screen length at that depth.
     */
    private static int toScreenLength(int length, int layerDepth) {
        return (length * layerDepth) >> 7;
    }

    /**
     * The inverse of toScreenLength. For example, toWorldLength(32, 20) is 204, so 32 screen px at
     * depth 20 spans 204 world units; callers shift the result left by 10 to get fixed point.
     */
    private static int toWorldLength(int length, int layerDepth) {
        return (length << 7) / layerDepth;
    }

    private static int minWorldX(int layerDepth) {
        int anchor = camSmoothX + 220;
        // Shift binds looser than + and -, so the whole sum is shifted by 7 bits. The result is
        // about camSmoothX - 110 px * 128 / depth: at depth 64, the left edge is about 220 world
        // px left of the camera.
        return (-112640 + camSmoothX - anchor << 7) / layerDepth + anchor;
    }

    private static int maxWorldX(int layerDepth) {
        int anchor = camSmoothX + 220;
        return (112640 + camSmoothX - anchor << 7) / layerDepth + anchor;
    }

    private static int minWorldY(int layerDepth) {
        int anchor = camSmoothY + 176;
        // 90112 is 88 << 10, half the screen height in fixed point; this gives the top of the
        // visible world band at this depth.
        return (-90112 + camSmoothY - anchor << 7) / layerDepth + anchor;
    }

    private static int originWorldY(int layerDepth) {
        int anchor = camSmoothY + 176;
        // Equals anchor * (1 - 128 / depth), so at depth 128 the result is 0.
        return (-anchor << 7) / layerDepth + anchor;
    }

    private static int maxWorldY(int layerDepth) {
        int anchor = camSmoothY + 176;
        return (90112 + camSmoothY - anchor << 7) / layerDepth + anchor;
    }

    /**
     * Draws a sprite repeated across the screen width on a parallax layer.
     */
    private static void drawSeamlessRow(int y, int layerDepth, int shiftX, int spriteId, int anchor) {
        // One sprite width on screen, turned into fixed-point world units at this depth.
        int span = toWorldLength(getFrameWidth(spriteId), layerDepth) << 10;
        int minX = minWorldX(layerDepth) + shiftX;
        // Aligns the left edge down to a multiple of span and backs off one more span, so the
        // first copy starts left of the screen and no gap shows at x=0.
        int firstX = minX - minX % span - span;
        int sy = toScreenY(y, layerDepth);
        // The loop steps in screen pixels by the sprite width, so copies butt up against each
        // other until the right edge at 220.
        for (int sx = toScreenX(firstX - shiftX, layerDepth); sx < 220; sx += getFrameWidth(spriteId)) {
            drawFrame(spriteId, sx, sy, anchor, 0);
        }
    }

    private static void drawSpacedRow(int y, int baseDepth, int shiftX, int depthJitter, int posJitterX, int spacing, int spriteId, int anchor) {
        int minX = minWorldX(baseDepth) + shiftX;
        int firstX = minX - minX % spacing - spacing;
        int maxX = maxWorldX(baseDepth) + posJitterX;
        for (int x = firstX; x < maxX + spacing; x += spacing) {
            // Depth and x jitter come from hashes of the tile's world x, not of time, so each tile
            // keeps its offsets as the camera moves. A jitter of 1 always gives a remainder of 0,
            // which makes a plain evenly spaced row; a jitter of 0 would divide by zero.
            int layerDepth = baseDepth + hash(x + baseDepth) % depthJitter;
            int sy = toScreenY(y, layerDepth);
            int sx = toScreenX(x - hash(x) % posJitterX - shiftX, layerDepth);
            drawFrame(spriteId, sx, sy, anchor, 0);
        }
    }

    private static void drawWorldSprite(int x, int y, int layerDepth, int spriteId, int anchor) {
        drawFrame(spriteId, toScreenX(x, layerDepth), toScreenY(y, layerDepth), anchor, 0);
    }

    /**
     * Star-like tile scatter background (parallax layer with per-tile jitter)
     */
    private static void drawScatter(int maxY, int layerDepth, int spriteId) {
        // Grows with frameTime, so the whole layer drifts sideways over time even while the camera
        // is still.
        int shiftX = frameTime << 5;
        int minX = minWorldX(layerDepth) + shiftX;
        int maxX = maxWorldX(layerDepth) + shiftX;
        int minY = minWorldY(layerDepth);

        int bottom = maxWorldY(layerDepth);
        if (bottom > maxY) {
            bottom = maxY;
        }
        // One cell is 35 px in fixed point, and span is a 560 px grid cell for one sprite.
        int cell = 35840;
        int span = cell * 16;
        // Starting two spans plus one sprite size before the visible edge means sprites jittered
        // in from off screen still get drawn. Rows stop at maxY as well as at the visible bottom.
        for (int y = minY - (toWorldLength(getFrameHeight(spriteId), layerDepth) << 10) - span * 2 - minY % span; y < bottom; y += span) {
            for (int x = minX - (toWorldLength(getFrameWidth(spriteId), layerDepth) << 10) - span * 2 - minX % span; x < maxX + span; x += span) {
                // x & y seeds each grid cell, with salts 1 and 2 for the x and y offsets. The x
                // offset can reach up to two spans, the reason for the wider start margin.
                int ny = y + hash((x & y) * 4 + 2) % span;
                drawWorldSprite(x + hash((x & y) * 4 + 1) % (span << 1) - shiftX, ny, layerDepth, spriteId, 3);
            }
        }
    }

    private static void drawSkyScene() {
        int unit = 51200;
        // The top of the last map row in fixed point, with tiles 16 px high. topY below always
        // works out to 0.
        int groundY = mapRows * 16 - 16 << 10;
        int topY = groundY - groundY;
        int upperTop = 0xDBF5FB;
        int upperBottom = 0x5DE1FF;
        int lowerTop = 0x26B2F1;
        int lowerBottom = 0x0590CE;
        int upperStart = toScreenY(topY, 50);
        int upperHeight = toScreenLength(groundY, 50) >> 10;
        int lowerStart = toScreenY(groundY, 50);
        int lowerEnd = toScreenY(groundY, 100);
        // Sky from world y 0 to the ground at depth 50. Flag 1 fills the screen above it with the
        // top colour.
        drawGradientBand(0, upperStart, 220, upperHeight + 1, upperTop, upperBottom, 12, 1);
        // Passing maxY 0 keeps the scatter to world y below 0, above the sky band's start.
        drawScatter(0, 20, 291);
        drawScatter(0, 40, 292);
        // Flag 2 fills below the lower band with its bottom colour. The layers after it are drawn
        // in rising depth, so nearer ones paint over farther ones.
        drawGradientBand(0, lowerStart, 220, lowerEnd - lowerStart, lowerTop, lowerBottom, 12, 2);
        drawSeamlessRow(groundY, 50, 0, 293, 36);
        // mapCols*16<<9 is half the map width in fixed point, so this sprite sits at the
        // horizontal centre of the map.
        drawWorldSprite(mapCols * 16 << 9, groundY, 60, 298, 0x21);
        // unit is 50 px in fixed point: tiles are 250 px apart, jittered up to 50 px in x and 4 in
        // depth.
        drawSpacedRow(groundY, 71, 0, 4, unit, unit * 5, 295, 0x21);
        drawSeamlessRow(groundY, 75, 0, 297, 36);
        drawSpacedRow(groundY, 75, unit * 3 - 25600, 4, unit, unit * 5, 295, 0x21);
        drawSpacedRow(groundY, 110, unit * 3, 6, unit, unit * 5, 294, 0x21);
        drawSpacedRow(groundY, 110, 0, 6, unit * 2, unit * 6, 296, 0x21);
    }

    /**
     * Scatters sprites 195-197 along one row over a range of parallax depths.
     */
    private static void drawStarField(int y, int minDepth, int maxDepth) {
        int unit = 51200;
        int span = unit * 25;
        int count = 0;
        for (int depth = minDepth; depth < maxDepth; depth += 5) {
            int minX = minWorldX(depth);
            int maxX = maxWorldX(depth);
            // Because of precedence, x & y - count*9 means x & (y - count*9). count goes up for
            // every sprite, so each depth layer hashes differently.
            for (int x = minX - (toWorldLength(getFrameWidth(195), depth) << 10) - span * 2 - minX % span; x < maxX + span; x += span) {
                int spriteId = 195 + hash(x & y - count * 9) % 3;
                // Each sprite gets an x offset of up to two spans and a depth bump from hash %
                // 10, both taken from hashes of x, y and count.
                drawWorldSprite(x + hash(23423 + (x + 345 & y + 2342 + (count >> 3)) * 5 + 1) % (span << 1), y,
                        depth + hash((x & y + (count << 1)) * 4 + 2) % 10, spriteId, 3);
                count++;
            }
        }
    }

    private static void drawNightScene() {
        int groundY = mapRows * 16 - 16 << 10;
        // Three stacked bands at depth 14 cover world y from -groundY to the ground. Only the top
        // band fills above and only the last fills below, so the bands join with no overlap.
        int skyTop = toScreenY(-groundY, 14);
        int skyMid = toScreenY(groundY >> 1, 14);
        int skyBottom = toScreenY(groundY, 14);
        int floorBottom = toScreenY(groundY, 94);
        drawGradientBand(0, skyTop, 220, skyMid - skyTop, 0x0810, 0x243E, 12, 1);
        drawGradientBand(0, skyMid, 220, skyBottom - skyMid, 0x243E, 0x2846, 12, 0);
        drawGradientBand(0, skyBottom, 220, floorBottom - skyBottom, 0x2846, 0x2544, 12, 2);
        int midX = toScreenX(mapCols * 16 << 9, 16);
        int midY = toScreenY(groundY, 16);
        int backX = toScreenX(mapCols * 16 << 8, 7);
        int backY = toScreenY(groundY - 1310720, 7);
        // The same sprite is drawn four times at one anchor, with a different fourth and fifth
        // argument each time.
        drawFrame(191, backX, backY, 40, 0);
        drawFrame(191, backX, backY, 36, 4);
        drawFrame(191, backX, backY, 24, 5);
        drawFrame(191, backX, backY, 20, 2);
        // The frameTime<<7 offset makes this column scroll on its own over time.
        drawSeamlessRow(groundY - 1474560, 9, frameTime << 7, 189, 20);
        int span = toWorldLength(193, 6) << 9;
        drawSpacedRow(groundY, 6, 0, 1, 1, span, 193, 36);
        // Half a span of offset places the 194 tiles midway between the 193 tiles in the same row.
        drawSpacedRow(groundY, 6, span >> 1, 1, 1, span, 194, 36);
        drawFrame(190, midX, midY, 36, 0);
        drawFrame(190, midX + 1, midY, 40, 4);
        drawStarField(groundY, 14, 54);
        drawSeamlessRow(groundY, 94, 0, 192, 36);
        int rowY = toScreenY(groundY, 94) - 21;
        int width = toWorldLength(mapCols * 16, 94) << 10;
        // x counts down from width at frameTime<<6 per tick and wraps after width*1.25, so the
        // sprite crosses and leaves the layer before starting again from the right.
        drawFrame(188, toScreenX(width - (frameTime << 6) % (width + (width >> 2)), 94), rowY, 36, 0);
        for (int n = 0; n < 2; n++) {
            // Switches between sprites 186 and 187 every 256 frameTime units. The two objects are
            // 180 phase units apart in that cycle.
            int spriteId = 186 + ((frameTime >> 8) + n) % 2;
            int phase = (frameTime >> 6) + (n << 6);
            // Each position adds one cos term and half of another at a different speed, which
            // gives a wandering loop around the map's centre x and 800 px above the ground. n<<6
            // puts the second object 64 degrees behind the first.
            drawWorldSprite(((sineTable[phase % 360] + (sineTable[(phase / 2 + 42) % 360] >> 1)) * 16 * 3 >> 3) + (mapCols * 16 << 8),
                    ((sineTable[(phase + 90) % 360] + (sineTable[(phase * 2 + 74) % 360] >> 1)) * 16 * 3 >> 3) + (groundY - 819200), 14, spriteId, 3);
        }
    }

    private static void drawRoadScene() {
        int groundY = mapRows * 16 - 16 << 10;
        int stripeTopA = 0x131135;
        int stripeBottomA = 0x262269;
        int stripeTopB = 0x1A183C;
        int stripeBottomB = 0x332F77;
        int floorTopColor = 0x18144A;
        int floorBottomColor = 0x7A5269;
        int nearY = groundY;
        // 20 screen px at depth 22 turned into world units, so this layer sits that far above the
        // ground on screen.
        int midY = groundY - toWorldLength(20480, 22);
        int farY = midY - toWorldLength(11264, 20);
        int skyTop = toScreenY(-groundY, 24);
        int skyBottom = toScreenY(farY, 24);
        int floorTop = toScreenY(groundY, 24);
        int floorBottom = toScreenY(groundY, 104);
        // One 32 px stripe pair at depth 20, in world units. The screen loop below steps 32 px and
        // draws two 16 px gradient columns per step.
        int stripe = toWorldLength(32, 20) << 10;
        int minX = minWorldX(20);
        for (int sx = toScreenX(minX - minX % stripe - stripe, 20); sx < 220; sx += 32) {
            drawGradientBand(sx, skyTop, 16, skyBottom - skyTop, stripeTopA, stripeBottomA, 12, 1);
            drawGradientBand(sx + 16, skyTop, 16, skyBottom - skyTop, stripeTopB, stripeBottomB, 12, 1);
        }
        drawGradientBand(0, floorTop, 220, floorBottom - floorTop, floorTopColor, floorBottomColor, 12, 2);
        drawSeamlessRow(farY, 20, 0, 392, 36);
        drawSeamlessRow(midY, 22, 0, 394, 36);
        drawSeamlessRow(nearY, 24, 0, 393, 36);
        drawSeamlessRow(nearY, 26, 0, 395, 36);
        // 145408 is 142 << 10, so the 1 px line lies 142 screen px above the ground at depth 44.
        int lineY = groundY - toWorldLength(145408, 44);
        graphics.setColor(0x262269);
        graphics.fillRect(0, toScreenY(lineY, 44), 220, 1);
        // 225280 is 220 << 10, so these tiles are one screen width apart at depth 44.
        drawSpacedRow(groundY, 44, 0, 1, 1, toWorldLength(225280, 44), 397, 36);
        drawSeamlessRow(originWorldY(104), 104, 0, 396, 6);
    }

    private static void drawWorldScene() {
        // Any currentWorld other than 1 to 3 draws no background.
        switch (currentWorld) {
            case 3:
                drawSkyScene();
                return;
            case 2:
                drawNightScene();
                return;
            case 1:
                drawRoadScene();
                return;
        }
    }

    private static void handlePlayKey(int key) {
        pauseKeyAllowed = true;
        // The key codes to press in turn. Only the first nine entries can be reached, and the
        // matching only runs in state 11.
        int[] codeKeys = new int[]{0x5C, 0x5C, 0x55, 0x5C, 0x55, 0x55, 0x55, 0x55, 0x55};
        if (gameState == 11) {
            // A key that does not match resets the sequence. At steps 7 and 8 a cell byte is set,
            // and at 9 the best score is raised, the scene changes and the sequence starts over.
            if (codeStep >= 0 && keyMatches(key, codeKeys[codeStep])) {
                codeStep++;
                if (codeStep == 7) {
                    // Level data has a 4-byte header, then 30 bytes per world (6 stages of 5
                    // cells). For world 1, stage 2, cell 3 the index is 4+30+10+3 = 47.
                    options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = 1;
                    setCameraPosition(cameraTargetX, cameraTargetY, false);
                } else if (codeStep == 8) {
                    options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = 2;
                    setCameraPosition(cameraTargetX, cameraTargetY, false);
                } else if (codeStep == 9) {
                    updateBestScore(worldIndex, stageIndex, cellIndex, getBestScore(worldIndex, stageIndex, cellIndex) + 1);
                    enterGameState(20);
                    codeStep = 0;
                }
            } else {
                codeStep = 0;
            }
        }
        // Precedence runs grid view, then game lost, then open dialog, then the per-state handling
        // below; only one of them handles the keys.
        if (cameraSweepActive) {
            if (keyMatches(key, 0x30008)) {
                // Moves the camera onto the player, rounded down to a whole pixel by clearing the
                // low 10 bits.
                setCameraPosition(playerState[0] * 16 / 16 >> 10 << 10, playerState[1] * 16 / 16 >> 10 << 10, false);
                cameraSweepActive = false;
            } else if (pauseKeyAllowed && keyMatches(key, 0x20014)) {
                resetMenu();
                resetKeys();
            }
        } else if (resultsShowing) {
            handleResultsKey(key);
        } else if (dialogOpen) {
            handleDialogKey(key);
        } else {
            switch (gameState) {
                case 21:
                case 22:
                case 20:
                case 5:
                    handleDialogKey(key);
                    return;
                case 10:
                    if ((inputFlags & 1) != 0 && keyMatches(key, 0x2000B)) {
                        enterGameState(12);
                    }
                    if (keyMatches(key, 44)) {
                        if ((inputFlags & 8) != 0) {
                            enterGameState(11);
                        }
                        return;
                    } else if ((inputFlags & 2) != 0) {
                        // Each press turns by one degree (256 units). aimKeyPressTime records when the
                        // press began, and updateHeldKeys uses it for its hold-to-repeat delay.
                        if (isKeyHeld(0x20006)) {
                            aimAngle -= 256;
                            wrapAimAngle();
                        }
                        if (isKeyHeld(0x20004)) {
                            aimAngle += 256;
                            wrapAimAngle();
                        }
                        launchAngle = aimAngle;
                        aimKeyPressTime = gameTime;
                    }
                    break;
                case 11:
                    if (keyMatches(key, 44) || keyMatches(key, 0x2000B)) {
                        enterGameState(10);
                        return;
                    }
                    break;
                case 12:
                    if ((inputFlags & 16) != 0) {
                        // The first direction key sets one of eight headings 45 degrees apart.
                        // Once dashRequested is set, a second key turns a cardinal aimAngle into the
                        // diagonal between the two; for example, 270 plus the 0x20002 key gives
                        // 315.
                        if (!dashRequested) {
                            if (keyMatches(key, 0x20002)) {
                                aimAngle = 0;
                                dashRequested = true;
                            } else if (keyMatches(key, 0x20006)) {
                                aimAngle = 256 * 90;
                                dashRequested = true;
                            } else if (keyMatches(key, 0x20000)) {
                                aimAngle = 256 * 180;
                                dashRequested = true;
                            } else if (keyMatches(key, 0x20004)) {
                                aimAngle = 256 * 270;
                                dashRequested = true;
                            } else if (keyMatches(key, 107)) {
                                aimAngle = 256 * 45;
                                dashRequested = true;
                            } else if (keyMatches(key, 101)) {
                                aimAngle = 256 * 135;
                                dashRequested = true;
                            } else if (keyMatches(key, 99)) {
                                aimAngle = 256 * 225;
                                dashRequested = true;
                            } else if (keyMatches(key, 105)) {
                                aimAngle = 256 * 315;
                                dashRequested = true;
                            }
                        } else if (keyMatches(key, 0x20002)) {
                            if (aimAngle == 256 * 270) {
                                aimAngle = 256 * 315;
                            } else if (aimAngle == 256 * 90) {
                                aimAngle = 256 * 45;
                            }
                        } else if (keyMatches(key, 0x20006)) {
                            if (aimAngle == 256 * 180) {
                                aimAngle = 256 * 135;
                            } else if (aimAngle == 256 * 0) {
                                aimAngle = 256 * 45;
                            }
                        } else if (keyMatches(key, 0x20000)) {
                            if (aimAngle == 256 * 270) {
                                aimAngle = 256 * 225;
                            } else if (aimAngle == 256 * 90) {
                                aimAngle = 256 * 135;
                            }
                        } else if (keyMatches(key, 0x20004)) {
                            if (aimAngle == 256 * 180) {
                                aimAngle = 256 * 225;
                            } else if (aimAngle == 256 * 0) {
                                aimAngle = 256 * 315;
                            }
                        }
                    }
                    if (keyMatches(key, 44)) {
                        enterGameState(26);
                        return;
                    }
                    break;
                case 27:
                    // allowedDirections holds one bit per allowed direction. An allowed key switches to state
                    // 12 and runs the handler again, so the same press is used as the direction
                    // choice there.
                    if (keyMatches(key, 0x20004) && (allowedDirections & 8) != 0 || keyMatches(key, 0x20006) && (allowedDirections & 16) != 0 || keyMatches(key, 0x20000) && (allowedDirections & 2) != 0 || keyMatches(key, 0x20002) && (allowedDirections & 64) != 0 || keyMatches(key, 99) && (allowedDirections & 1) != 0 || keyMatches(key, 101) && (allowedDirections & 4) != 0 || keyMatches(key, 105) && (allowedDirections & 32) != 0 || keyMatches(key, 107) && (allowedDirections & 128) != 0) {
                        gameState = 12;
                        handlePlayKey(key);
                        break;
                    }
                    break;
                case 29:
                    // Returns early, so state 29 never reaches the confirm check at the end.
                    return;
                default:
                    if (keyMatches(key, 0x2000B)) {
                        enterGameState(10);
                    }
                    break;
            }
            if (pauseKeyAllowed && keyMatches(key, 0x20014)) {
                resetMenu();
                resetKeys();
            }
        }
    }

    private static void wrapAimAngle() {
        // Adds or subtracts whole turns until aimAngle is in [0, 360*256). It loops rather than
        // using %, which works for any size of overshoot.
        for (; aimAngle < 0; aimAngle += 360 * 256) ;
        for (; aimAngle >= 360 * 256; aimAngle -= 360 * 256) ;
    }

    private static void updateHeldKeys() {
        if (gameState == 10) {
            if ((inputFlags & 2) != 0) {
                boolean increase = isKeyHeld(0x20004);
                boolean decrease = isKeyHeld(0x20006);
                int held;
                // Rotation only repeats after the key has been held at least 50 time units since
                // the press was recorded.
                if ((increase || decrease) && (held = gameTime - aimKeyPressTime) >= 50) {
                    int delta = frameDelta;
                    if (delta > 100) {
                        delta = 100;
                    }
                    held -= 50;
                    if (held > 1000) {
                        held = 1000;
                    }
                    // The rate ramps from 1 to 180 degrees per second over the first 1000 units of
                    // holding, then is scaled by the frame delta. For held 550 and delta 20: 90
                    // deg/s, 90<<8 = 23040, times 20/1000 gives 460 units, about 1.8 degrees.
                    int step = (1 + 179 * held / 1000 << 8) * delta / 1000;
                    if (step > 40 * 250) {
                        step = 40 * 250;
                    }
                    if (increase) {
                        aimAngle += step;
                    } else {
                        aimAngle -= step;
                    }
                    wrapAimAngle();
                    launchAngle = aimAngle;
                }
            }
            if ((inputFlags & 4) != 0) {
                int delta = frameDelta;
                if (delta > 100) {
                    delta = 100;
                }
                // Up and down move launchPower by 8 per unit of delta within [3072, 10240]. The
                // frame delta is capped at 100, so a long stall cannot jump far.
                if (isKeyHeld(0x20000) && launchPower < 10240) {
                    launchPower += delta << 3;
                    if (launchPower > 10240) {
                        launchPower = 10240;
                    }
                }
                if (isKeyHeld(0x20002) && launchPower > 3072) {
                    launchPower -= delta << 3;
                    if (launchPower < 3072) {
                        launchPower = 3072;
                    }
                }
            }
        }
        if (gameState == 11) {
            int dx = 0;
            int dy = 0;
            // Diagonal keys count for both axes. A later check overrides an earlier one, so if
            // both sides are held, left wins over right and down wins over up.
            if (isKeyHeld(0x20006) || isKeyHeld(101) || isKeyHeld(107)) {
                dx = deltaTime * 256;
            }
            if (isKeyHeld(0x20004) || isKeyHeld(99) || isKeyHeld(105)) {
                dx = -deltaTime * 256;
            }
            if (isKeyHeld(0x20000) || isKeyHeld(101) || isKeyHeld(99)) {
                dy = -deltaTime * 256;
            }
            if (isKeyHeld(0x20002) || isKeyHeld(107) || isKeyHeld(105)) {
                dy = deltaTime * 256;
            }
            // Pans by deltaTime*256 fixed-point units per call, a quarter pixel per unit of
            // deltaTime.
            setCameraPosition(cameraTargetX + dx, cameraTargetY + dy, false);
        }
    }

    private static void initIntro() {
        introSceneReady = true;
        playerState = new int[14];
        // The helper loading comes before the camera and event resets. The game then starts in
        // state 10 with every inputFlags feature off.
        loadFigure();
        resetFigure();
        allocParticles();
        camSmoothY = 0;
        camSmoothX = 0;
        viewInsetY = 0;
        viewInsetX = 0;
        starRadius = 0;
        starPoints = new int[20];
        introPhase = -1;
        introTimer = -2000;
        ballStepBacklog = 0;
        figureStepBacklog = 0;
        // 112640 and 90112 are 110<<10 and 88<<10, the screen centre in fixed point. 180224 is
        // 176<<10.
        introPictureX = 112640;
        introPictureY = 90112;
        logoY = 0;
        introCraftX = -51200;
        buttonPadTargetX = 0;
        buttonPadX = 0;
        buttonPadTargetY = 180224;
        buttonPadY = 180224;
        bodyAngle = 0;
        angularVelocity = 10;
        gravityPerFrame = 800;
        gameState = 10;
        inputFlags = 0;
    }
    
    private static void resetIntroBall() {
        ballX = 27648;
        // When introPhase is even, ballX is mirrored across the 220 px width, so the ball
        // alternates sides from phase to phase.
        if ((introPhase & 1) == 0) {
            ballX = 225280 - ballX;
        }
        // The shift binds last, so the whole pixel expression becomes fixed point.
        ballY = 176 - getFontHeight(1024) - 57 << 10;
        // The magnitude is 4500 plus 0 to 2047 from the masked random value, then times 4; the
        // sign is negative when introPhase is even. For a masked value of 100 and even parity,
        // the result is -4600<<2 = -18400.
        ballVelocityX = ((introPhase & 1) == 0 ? -4500 - (nextPositiveRandom() & 0x7FF) : 4500 + (nextPositiveRandom() & 0x7FF)) << 2;
        ballVelocityY = -14000;
    }
    /*
    * Drives a canvas intro sequence and draws the loading screen, the in-game HUD and a message
    * dialog, all through static fields shared with the rest of the class. updateIntro adds
    * deltaTime to several timers, steps a phase state machine, and runs the ball in fixed 50-unit
    * sub-steps. drawIntro then draws the same state. Positions are in 1/1024 pixel on a 220 by 176
    * screen, so 110<<10 and 88<<10 mark the centre. showDialog sets up a message box, handleDialogKey
    * pages through it or closes it, and drawDialogPanel paints it. graphics, sineTable, starPoints
    * (20 slots) and playerState (13 or more slots) must be set before any draw or update runs.
    */
    public static int chunkLength;
    public static int chunkPos;
    public static int startTime;
    public static int pauseTime;
    public static int lastTime;
    public static int panelHeight;
    public static int textStartX;
    public static int textStartY;
    public static int textBoxWidth;
    public static int textBoxFont;
    public static int scrollLine;
    public static int levelWidth;
    public static int levelHeight;
    public static int tileCount;
    public static int spawnX;
    public static int spawnY;
    public static int savedChecksum;
    public static int introPhase;
    public static int buttonPadX;
    public static int buttonPadY;
    public static int lastPaintWait;

    /** Advance the intro animation and its ball physics */
    private static void updateIntro() {
        // ballStepBacklog is the debt of sub-steps still to run, and figureStepBacklog is the debt of
        // 25-unit updateFigure steps, which only starts growing at phase 2.
        introTimer += deltaTime;
        phaseTimer += deltaTime;
        ballStepBacklog += deltaTime;

        if (introPhase >= 2) {
            figureStepBacklog += deltaTime;
        }

        stateTimer = phaseTimer;
        animationClock = stateTimer;

        // The button pad's target follows the ball
        if (ballX >= 0 && ballX < 225280) {
            // Exaggerates the ball's offset from the centre by 1.5. For example, ballX of 100 px
            // (102400) gives 112640 - 10240*3/2 = 97280, which is 95 px.
            buttonPadTargetX = 112640 - (112640 - ballX) * 3 / 2;
        }
        if (ballY >= 0 && ballY < 180224) {
            buttonPadTargetY = 90112 - (90112 - ballY) * 3 / 2;
        }
        // From phase 6 on, once phaseTimer passes 1366 the pad's target locks to the centre;
        // before phase 11 the vertical target locks too.
        if (introPhase >= 6 && phaseTimer > 1366) {
            buttonPadTargetX = 112640;
            if (introPhase < 11) {
                buttonPadTargetY = 90112;
            }
        }

        // Moves deltaTime/150 of the remaining gap per frame. With deltaTime 30 that is a fifth of
        // the gap.
        buttonPadX += (buttonPadTargetX - buttonPadX) * deltaTime / 150;
        buttonPadY += (buttonPadTargetY - buttonPadY) * deltaTime / 150;

        // Phase state machine
        switch (introPhase) {
            case -1:
                // Waits until introTimer, which may have been set negative elsewhere, reaches
                // zero.
                if (introTimer >= 0) {
                    introPhase++;
                }
                break;

            case 0:
                if (introTimer > 500) {
                    playTrack(0, 1);
                    introPhase++;
                }
                break;

            case 1: // ball launch
                if (introTimer > 2900) {
                    introPhase++;
                    // Launches the ball from 30 px left of the screen at mid-height, moving right
                    // and upward. Resetting ballStepBacklog means sub-steps start fresh.
                    ballX = -30720;
                    ballY = 90112;
                    ballVelocityX = 18000;
                    ballVelocityY = -3600;
                    ballStepBacklog = 0;
                }
                break;

            case 5:
                if (phaseTimer > 800) {
                    introPhase++;
                    // Starting at 1025 makes phase 6 last about 1025 units instead of the 2050
                    // used by phases 7 to 11.
                    phaseTimer = 1025;
                }
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (phaseTimer > 2050) {
                    introPhase++;
                    // Leaving phase 11 hands over to gameState 12. Phases 7 to 10 start with
                    // resetIntroBall. Phase 11 drops the ball from 88 px above the centre at
                    // rest.
                    if (introPhase == 12) {
                        phaseTimer = 0;
                        stateTimer = 0;
                        gameState = 12;
                    } else {
                        phaseTimer = 0;
                        if (introPhase < 11) {
                            resetIntroBall();
                        } else {
                            ballX = 110 << 10;
                            ballY = -88 << 10;
                            ballVelocityX = 0;
                            ballVelocityY = 0;
                        }
                    }
                }
                break;

            case 12:
                if (phaseTimer > 3000) {
                    // Auto-advance by simulating a key press
                    instance.keyPressed(indexTable[17] - 50);
                }
                break;
        }

        // Ball physics sub-steps
        if (introPhase >= 2) {
            // Each pass uses 50 units, so sub-steps round up and the overshoot carries into the
            // next frame. With ballStepBacklog at 120, three steps run and -30 is left.
            while (ballStepBacklog > 0) {
                ballX += ballVelocityX;
                ballY += ballVelocityY;

                if (introPhase == 3) {
                    // ballVelocityX is negative here, so introPictureX grows. introPictureX and introPictureY
                    // place frame 51, which drawIntro draws during phases 3 and below.
                    introPictureX -= ballVelocityX << 1;
                    introPictureY += ballVelocityY;
                    introCraftX += 2000;
                    if (introCraftX > 12288) {
                        introCraftX = 12288;
                        // ballVelocityY is zeroed before the phase 4 block runs in the same pass, so
                        // logoY first moves on the next step, by (400<<4) = 6400.
                        introPhase = 4;
                        ballVelocityY = 0;
                    }
                }

                if (introPhase == 4) {
                    logoY += ballVelocityY << 4;
                    if (logoY > 90112) {
                        logoY = 90112;
                        introPhase = 5;
                        phaseTimer = 0;
                    }
                }

                // Gravity of 400 per step; from phase 6 on, another 800 is added unless the phase
                // is 11.
                ballVelocityY += 400;
                if (introPhase == 2) {
                    if (ballX > 112640) {
                        ballX = 112640;
                        // Unary minus binds before the shift, so 18000 becomes -2250: the ball
                        // rebounds at one eighth of its speed.
                        ballVelocityX = -ballVelocityX >> 3;
                        introPhase = 3;
                    }
                } else if (introPhase >= 6) {
                    // Bounce off the left and right screen edges
                    if (ballVelocityX < 0 && ballX < 0
                            || ballVelocityX > 0 && ballX > (110 + 110) * 1024) {
                        // Reflects and keeps 160/256 of the speed, so -18000 becomes 11250. The
                        // beam starts at the wall that was hit and points in the new direction.
                        ballVelocityX = -ballVelocityX * 160 >> 8;
                        spawnShards(ballVelocityX > 0 ? 0 : 220, ballY >> 10, ballVelocityX < 0 ? -1 : 1);
                    }
                    if (introPhase != 11) {
                        ballVelocityY += 800;
                    }
                }
                if (introPhase >= 6 && introPhase < 12) {
                    updateParticles();
                }
                ballStepBacklog -= 50;
            }
        }

        // Star banner spin
        if (introPhase >= 0 && introPhase <= 1) {
            // Grows linearly from 0 at introTimer 500 to 280 at introTimer 1000. Negative values
            // are clamped in computeStarPoints.
            starRadius = (-500 + introTimer) * 280 / 500;
            computeStarPoints(introTimer >> 4);
        }
    }

    /** Rotate a 5-point star's outer and inner tip positions.  */
    private static void computeStarPoints(int angle) {
        // The bounding box starts at zero, so it always contains the centre. It is later shrunk by
        // 2 px on each side and used as the clip rectangle in drawIntro.
        starMinX = 0;
        starMinY = 0;
        starMaxY = 0;
        starMaxX = 0;
        if (starRadius < 0) {
            starRadius = 0;
        }
        for (int i = 0; i < 5; i++) {
            // sineTable is indexed by whole degrees modulo 360. The outer tips lie 72 degrees
            // apart, and y uses the angle shifted by 90 degrees to get the perpendicular
            // component.
            int x = (sineTable[(angle + i * 360 / 5) % 360] * 256 >> 10) * starRadius >> 16;
            int y = (sineTable[(angle + i * 360 / 5 + 90) % 360] * 256 >> 10) * starRadius >> 16;
            // Inner points sit 36 degrees between the tips. Shifting by 17 instead of 16 halves
            // the radius, and the *200>>8 below scales it by about 0.78 more.
            starPoints[10 + (i << 1)] = (sineTable[(angle + i * 360 / 5 + 36) % 360] * 256 >> 10)
                    * starRadius >> 17;
            starPoints[10 + (i << 1) + 1] = (sineTable[(angle + i * 360 / 5 + 90 + 36) % 360] * 256 >> 10)
                    * starRadius >> 17;
            starPoints[10 + (i << 1)] = starPoints[10 + (i << 1)] * 200 >> 8;
            starPoints[10 + (i << 1) + 1] = starPoints[10 + (i << 1) + 1] * 200 >> 8;
            if (x < starMinX) {
                starMinX = x;
            }
            if (x > starMaxX) {
                starMaxX = x;
            }
            if (y < starMinY) {
                starMinY = y;
            }
            if (y > starMaxY) {
                starMaxY = y;
            }
            // starPoints[0..9] hold the outer tip x,y pairs and starPoints[10..19] the inner points,
            // all relative to the screen centre.
            starPoints[i << 1] = x;
            starPoints[(i << 1) + 1] = y;
        }
        starMinX += 2;
        starMinY += 2;
        starMaxX -= 2;
        starMaxY -= 2;
    }

    /** Draw the intro frame: star, button pad, stages, ball and particles */
    private static void drawIntro() {
        introPaintCount++;
        int shake = 0;
        if (introPhase == 5) {
            // Alternates sign every frame using introPaintCount parity, with a size that decays as
            // phaseTimer grows: 800*176>>14 = 8 px at phaseTimer 0, and 0 at 800. The black fill
            // covers the strip the shifted background leaves bare.
            shake = (((introPaintCount & 1) << 1) - 1) * (800 - phaseTimer) * 176 >> 14;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 220, 176);
        }
        graphics.setColor(8323072);
        graphics.fillRect(0, shake, 220, 176);

        if (introPhase >= 2 && introPhase <= 11) {
            drawButtonPad(buttonPadX >> 10, (buttonPadY >> 10) + shake);
        }
        if (introPhase == -1) {
            drawFrame(52, 110, 88, 3, 0);
            return;
        }
        // Frame 51 is clipped to the star's bounding box, so it shows only inside the growing
        // star.
        int clipX = 110 + starMinX;
        int clipY = 88 + starMinY;
        setClipRect(clipX, clipY, starMaxX - starMinX, starMaxY - starMinY);
        if (introPhase <= 3) {
            drawFrame(51, introPictureX >> 10, introPictureY >> 10, 3, 0);
        }
        setClipRect(0, 0, 220, 176);
        if (introPhase == 11) {
            // In phase 11, frame 26 is drawn as two pieces that move apart horizontally by half of
            // phaseTimer.
            drawFrameWindow(26, 110 - (phaseTimer >> 1), (logoY >> 10) - 25, 33, 123, 25, 0, 0);
            drawFrameWindow(26, 110 + (phaseTimer >> 1), (logoY >> 10), 33, 123, 25, 0, 25);
        } else if (introPhase >= 4 && introPhase < 11) {
            drawFrame(26, 110, ((logoY >> 10) + shake), 33, 0);
        }
        if (introPhase <= 1) {
            drawStarLines(true);
        }
        if (introPhase >= 3) {
            int grownSize;
            // Grows from 75 and stops at 200. For example, phaseTimer 100 gives 125.
            if ((grownSize = 75 + (phaseTimer >> 1)) > 200) {
                grownSize = 200;
            }
            int stageX = introCraftX >> 10;
            int stageY = 176 - getFontHeight(1024) - 19 + shake;
            // The left stage grows in phases 7 and 9 and is flagged in phases 6 and 8. The right
            // stage mirrors this: it grows in phases 8 and 10 and is flagged in phases 7 and 9.
            int stageSize = introPhase >= 6 && introPhase < 11 && (introPhase & 1) == 1 ? grownSize : 200;
            boolean withPilot = false;
            if (introPhase >= 6 && (introPhase & 1) == 0 && introPhase < 10) {
                withPilot = true;
            }
            drawCraft(stageX, stageY, 135, stageSize, withPilot);

            stageX = 220 - (introCraftX >> 10);
            stageY = 176 - getFontHeight(1024) - 19 + shake;
            stageSize = introPhase >= 7 && introPhase < 11 && (introPhase & 1) == 0 ? grownSize : 200;
            withPilot = false;
            if (introPhase >= 6 && (introPhase & 1) == 1 && introPhase < 11) {
                withPilot = true;
            }
            drawCraft(stageX, stageY, 225, stageSize, withPilot);
        }

        if (introPhase >= 11) {
            for (int n = 8; n < 8 + 12; n++) {
                // The jitter seeds change each time frameTime crosses a 128-unit step. Each of the
                // 12 sprites is stacked 11 px (176>>4) higher than the one before.
                int jitterX = hash((n * 420) + ((frameTime + (n * 482)) >> 7)) % (n << 1);
                int jitterY = hash((n * 3141) + ((frameTime + (n * 571)) >> 7)) % (n << 1);
                int row = n - 8;
                drawFrame(46, (ballX >> 10) - (jitterX >> 1) + jitterX,
                        (ballY >> 10) - jitterY - ((row * 176) >> 4), 3, 0);
            }
        }

        if (introPhase >= 2) {
            drawIntroFigure(ballX >> 10, ballY >> 10);
        }
        if (introPhase >= 6 && introPhase < 12) {
            drawParticles();
        }
    }

    /** Draw connecting star lines (filled triangles + dotted inner lines) */
    private static void drawStarLines(boolean solid) {
        int i;
        if (solid) {
            graphics.setColor(8323072);
            for (i = 0; i < 5; i++) {
                // Each wedge spans two neighbouring tips and the inner point between them. The
                // second triangle pushes that inner point out five times as far. The %10 wraps tip
                // 4 back to tip 0.
                fillTriangle(110 + starPoints[i * 2], 88 + starPoints[i * 2 + 1],
                        110 + starPoints[(i * 2 + 2) % 10], 88 + starPoints[(i * 2 + 3) % 10],
                        110 + starPoints[i * 2 + 10], 88 + starPoints[i * 2 + 11]);
                fillTriangle(110 + starPoints[i * 2], 88 + starPoints[i * 2 + 1],
                        110 + starPoints[(i * 2 + 2) % 10], 88 + starPoints[(i * 2 + 3) % 10],
                        110 + starPoints[i * 2 + 10] * 5, 88 + starPoints[i * 2 + 11] * 5);
            }
        }
        for (i = 0; i < 5; i++) {
            // Joins each tip to the tip two places on, which traces the pentagram.
            drawDottedLine(110 + starPoints[i * 2], 88 + starPoints[i * 2 + 1],
                    110 + starPoints[(i * 2 + 4) % 10], 88 + starPoints[(i * 2 + 5) % 10]);
        }
    }

    /** Draw a dotted line of 12 steps, leaving a gap in the middle */
    private static void drawDottedLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps in 1/256 pixel. A 120 px span gives 30720/12 = 2560, which is 10 px per dot.
        int stepX = (dx << 8) / 12;
        int stepY = (dy << 8) / 12;
        int px = x1 << 8;
        int py = y1 << 8;
        for (int i = 0; i < 12; i++) {
            // Skips positions 5 to 7, so nine dots are drawn. The last dot sits at 11/12 of the
            // span, never on the end point.
            if(i < 5 || i > 7) {
                drawFrame(46, px >> 8, py >> 8, 3, 0);
            }
            px += stepX;
            py += stepY;
        }
    }

    /** Draw the intro button pad around the given centre */
    private static void drawButtonPad(int centerX, int centerY) {
        drawFrame(53, centerX, centerY - 45 - 19, 20, 0);
        drawFrame(53, (centerX - 45), centerY - 45 - 19, 20, 4);
        drawFrame(53, centerX, centerY + 45, 20, 5);
        drawFrame(53, (centerX - 45), centerY + 45, 20, 2);
        drawFrame(53, centerX + 45, (centerY - 45), 20, 7);
        drawFrame(53, centerX + 45, centerY, 20, 1);
        drawFrame(53, centerX - 45 - 19, (centerY - 45), 20, 3);
        drawFrame(53, (centerX - 45 - 19), centerY, 20, 6);
        graphics.setColor(11803656);
        graphics.fillRect(centerX - 45, centerY - 45, 90, 90);
    }

    /** Place the player relative to the screen centre, step it and draw it */
    private static void drawIntroFigure(int x, int y) {
        // The *16/16 cancels for values that do not overflow, so this is the offset from the
        // screen centre in 1/1024 pixel.
        playerState[0] = (((x - 110) << 10) * 16) / 16;
        playerState[1] = (((y - 88) << 10) * 16) / 16;
        // updateFigure runs once for each 25 units gathered in figureStepBacklog, and the leftover is
        // kept for the next frame.
        while (figureStepBacklog >= 25) {
            updateFigure(ballVelocityX, ballVelocityY);
            figureStepBacklog -= 25;
        }
        drawPlayer(true, false);
        drawPlayer(false, false);
    }

    /** Call waitForPaint at most once every 100 time units */
    private static void repaintLoadingScreen() {
        // If frameTime has gone back below the last stamp, the stamp is reset so the 100-unit wait
        // can still end.
        if (lastPaintWait > frameTime) {
            lastPaintWait = 0;
        }
        if (frameTime - lastPaintWait > 100) {
            waitForPaint();
            lastPaintWait = frameTime;
        }
    }

    /** Draw the loading screen: the badge once graphics are ready,
     * the status text with animated dots, or a moving progress block */
    private static void drawLoadingScreen() {
        boolean showSlidingBlock = true;
        // Callees read gameState, so it is forced to 0, and to 10 while the badge is drawn, then
        // restored at the end.
        int savedState = gameState;
        gameState = 0;
        drawBackdrop(700, 0, 0, 0, true);
        int fontHeight = getFontHeight(1024);
        if (initDone && craftLoaded && introSceneReady) {
            int angle;
            // Folds the angle into 0..180 so it swings back and forth, then shifts it into
            // 90..270.
            if ((angle = (frameTime >> 4) % 360) > 180) {
                angle = 360 - angle;
            }
            angle += 90;
            gameState = 10;
            drawCraft(110, (88 - fontHeight), angle, 200, false);
            showSlidingBlock = false;
        }
        if (strings[19] != null) {
            graphics.setColor(16777215);
            textOutlineColor = 0;
            int textW = textWidth(1024, strings[19]);
            // Cycles through one to three dots, changing every 512 units of frameTime.
            int dotCount = 1 + (frameTime >> 9) % 3;
            int dotW = textWidth(1024, ".");
            int textX = 110 - (dotW >> 1);
            drawText(1024, strings[19], textX, (88 - (fontHeight >> 2)), 17);
            for (int i = 0; i < dotCount; i++) {
                drawText(1024, ".", (textX + (textW >> 1)) + (dotW * i), (88 - (fontHeight >> 2)), 20);
            }
            showSlidingBlock = false;
        }
        // The sliding block is drawn only when neither the badge nor the status text was drawn. It
        // crosses 102 px every 1632 units.
        if (showSlidingBlock) {
            graphics.setColor(0);
            graphics.fillRect(55, 84, 110, 10);
            graphics.setColor(16777215);
            graphics.fillRect(57 + (frameTime >> 4) % 102, 86, 7, 7);
            graphics.drawRect(55, 84, 110, 10);
        }
        gameState = savedState;
    }

    /** Draw the in-game HUD: the bar, character icon, counters and timer */
    private static void drawHud() {
        if (gameState != 11 && gameState != 10 && gameState != 25
                && (inputFlags & 16) != 0
                && (gameState != 29 || (gameTime / 200 & 1) == 0)) {
            // Maps 0..17000 onto 0..114 px; dashCharge 8500 gives 57. The black rectangle covers
            // the empty part of the bar to the right.
            int barFill = dashCharge * 114 / 17000;
            int gainWidth = chargeGain * 114 / 17000;
            for (int x = 6; x <= 108; x += 10) {
                drawFrame(84, x, 174, 36, 0);
            }

            graphics.setColor(0);
            graphics.fillRect(3 + barFill, 165, 114 - barFill, 6);

            timeSinceChargeGain += deltaTime;
            // previousCharge holds last frame's value. A rise stores its size in chargeGain and
            // restarts timeSinceChargeGain; a fall clears chargeGain.
            if (dashCharge - previousCharge > 0) {
                chargeGain = dashCharge - previousCharge;
                timeSinceChargeGain = 0;
            } else if (dashCharge - previousCharge < 0) {
                chargeGain = 0;
            }
            // The last gainWidth pixels of the bar blink every 300 units until timeSinceChargeGain passes
            // 1500 with no new rise.
            if (chargeGain > 0 && (frameTime / 300 & 1) == 0) {
                graphics.setColor(16515072);
                graphics.fillRect((3 + barFill) - gainWidth, 165, gainWidth, 4);
                graphics.setColor(13173767);
                graphics.fillRect((3 + barFill) - gainWidth, 169, gainWidth, 2);
            }

            drawFrame(85, 3, 174, 36, 0);
            drawFrame(85, 115, 174, 36, 4);

            if (timeSinceChargeGain > 1500) {
                chargeGain = 0;
            }
            // chargeMarkerLag adds up each change and decays toward zero by 10 per time unit. The marker
            // is offset by this amount, and it wobbles more the larger the amount is.
            chargeMarkerLag += dashCharge - previousCharge;
            if (chargeMarkerLag < 0) {
                chargeMarkerLag += deltaTime * 10;
                if (chargeMarkerLag > 0) {
                    chargeMarkerLag = 0;
                }
            } else if (chargeMarkerLag > 0) {
                chargeMarkerLag -= deltaTime * 10;
                if (chargeMarkerLag < 0) {
                    chargeMarkerLag = 0;
                }
            }

            int offset = chargeMarkerLag * 114 / 17000;
            int angle = frameTime >> 2;
            int amplitude = absValue(chargeMarkerLag) * 10 / 17000;
            int wobble = (sineTable[angle % 360] * amplitude) >> 14;
            drawFrame(86, ((2 + barFill) + wobble) - offset, 160, 3, 0);

            drawFrame(86, ((2 + barFill) + wobble) - offset, 174, 3, 5);
            // Must run after every comparison above, because it becomes the previous value for the
            // next frame.
            previousCharge = dashCharge;
        }
        if (gameState == 12 || gameState == 10) {
            int textX = 2;
            switch (currentWorld) {
                case  1:
                    drawFrame(27, 2, 2, 20, 0);
                    textX += 16;
                    break;
                case  2:
                    drawFrame(29, 2, 2, 20, 0);
                    textX += 16;
                    break;
                case  3:
                    drawFrame(28, 2, 2, 20, 0);
                    textX += 14;
                    break;
            }
            // Worlds other than 1 to 3 get no icon, and the text stays at x 2.
            drawLabel(playerState[12] + "/" + requiredItems, textX, 2, 20);
            if (worldIndex != 0 || stageIndex != 0) {
                String scoreText = hudScore + "";
                int scoreX = 218 - labelWidth(scoreText);
                drawLabel(scoreText, scoreX, 2, 20);
                if (hudNewBest) {
                    drawFrame(50, scoreX, 2, 24, 0);
                }
            }
        }
        if (gameState != 11) {
            // The value shown is timeLeft/40, so 800 shows 20. At 400 and below it blinks in
            // 20-unit windows, but it stays visible at 0. World 0, stage 0 shows no timer.
            int timeLeft = timeRemaining - 39;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            if ((worldIndex != 0 || stageIndex != 0) && (timeLeft > 400 || (timeLeft / 20 & 1) == 0 || timeLeft == 0)) {
                int seconds = timeLeft / 40;
                String secondsText = seconds + "";
                int timerX = 110 - ((labelWidth(secondsText) + 13) >> 1);
                drawFrame(43, timerX, 2, 20, 0);
                drawLabel(secondsText, timerX + 14, 2, 20);
            }
        }
        if (gameState == 11) {
            // The absolute cosine makes the four icons move in and out together, by up to 1/8 of
            // the screen width and height from each edge.
            int dx = (sineTable[(gameTime >> 2) % 360] >> 8) * 220 * (20 - 14) >> 14;
            int dy = (sineTable[(gameTime >> 2) % 360] >> 8) * 176 * (20 - 14) >> 14;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            graphics.setColor(16768256);
            textOutlineColor = 0;
            drawKeyHint(1, 110, ((0 - 1 + dy) - 4));
            drawKeyHint(4, ((220 - dx) + 3), 88);
            drawKeyHint(6, 110, ((176 + 1 - dy) + 4));
            drawKeyHint(3, dx - 3, 88);
        }
    }

    private static void showDialog(String text, int nextState) {
        layoutTextBox(0, text, 39, 44, 169, 121 - getFontHeight(1024), 0, 0, 4, true);
        dialogOpen = true;
        dialogNextState = nextState;
        // The portrait animates for 50 ticks per character, so 40 characters give 2000. For the
        // first 1900 ticks, dialogDelayed blocks both input and drawing.
        speechEndTime = gameTime + text.length() * 50;
        portraitChangeTime = 0;
        dialogDelayEnd = gameTime + 1900;
    }

    /** Handle key input during a message dialog (page turn, close, confirm) */
    private static void handleDialogKey(int key) {
        if (dialogDelayed && gameTime < dialogDelayEnd) {
            return;
        }
        if (keyMatches(key, 196616)) {
            // When scrollPage returns false the dialog closes. A dialogNextState of -2 passes the -1
            // test, so enterGameState(-2) also runs before the save check and exit.
            if (!scrollPage(1)) {
                dialogOpen = false;
                if (gameState == 29) {
                    stateTimer = gameTime + 2500;
                }
                if (dialogNextState != -1) {
                    if (gameState == 26) {
                        cameraSweepDone = 1;
                    }
                    enterGameState(dialogNextState);
                }
                if (dialogNextState == -2) {
                    requestExit();
                    exitRequested = true;
                }
            }
            pauseKeyAllowed = false;
        }
        // In state 26 this key returns to gameState 12 and skips the remaining checks.
        if (gameState == 22 && keyMatches(key, 43)) {
            dialogOpen = false;
            requestExit();
            pauseKeyAllowed = false;
            exitRequested = true;
        } else if (gameState == 26 && keyMatches(key, 43)) {
            dialogOpen = false;
            gameState = 12;
            return;
        }
        if (keyMatches(key, 131074)) {
            scrollPage(1);
        }
        if (keyMatches(key, 131072)) {
            scrollPage(3);
        }
        if (pauseKeyAllowed && keyMatches(key, 131092)) {
            resetMenu();
            resetKeys();
        }
    }

    /** Draw the message dialog panel: body, borders, text, portrait,
     * scroll arrows and soft-key labels */
    private static void drawDialogPanel() {
        if (dialogDelayed && gameTime < dialogDelayEnd) {
            return;
        }
        dialogDelayed = false;

        // Fill the panel interior
        graphics.setColor(16777215);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);

        // Corner decorations
        drawFrame(82, panelX, (panelY + panelHeight), 24, 0);
        drawFrame(82, panelX, panelY, 40, 1);
        drawFrame(82, (panelX + panelWidth), panelY, 36, 2);
        drawFrame(82, (panelX + panelWidth), (panelY + panelHeight), 20, 3);

        // Top/bottom edge segments
        setClipRect(panelX, 0, panelWidth, 176);
        for (int x = panelX; x < panelX + panelWidth; x += 6) {
            drawFrame(81, x, panelY, 36, 2);
            drawFrame(81, x, (panelY + panelHeight), 20, 0);
        }

        // Left/right edge segments
        setClipRect(0, panelY, 220, panelHeight);
        for (int y = panelY; y < panelY + panelHeight; y += 6) {
            drawFrame(81, panelX, y, 24, 1);
            drawFrame(81, (panelX + panelWidth), y, 20, 3);
        }

        // Bottom bar
        setClipRect(0, 0, 220, 176);
        graphics.setColor(11403264);
        graphics.fillRect(0, (176 - getFontHeight(1024)), 220, getFontHeight(1024));
        graphics.setColor(16711680);
        graphics.fillRect(0, (176 - getFontHeight(1024)), 220, 1);

        graphics.setColor(0);
        textOutlineColor = 16777215;
        drawDialogLines(textBoxFont, textStartX, textStartY, scrollLine);

        if (gameTime < speechEndTime && frameTime > portraitChangeTime) {
            // While speech lasts, the portrait frame changes after 60 to 256 units. It picks frame
            // 3 or 0 once speech ends.
            portraitChangeTime = frameTime + (nextPositiveRandom() % 15) * (nextPositiveRandom() % 15) + 60;
            portraitFrame = nextPositiveRandom() % 4;
        } else if (gameTime >= speechEndTime) {
            if (gameState == 21 || gameState == 28) {
                portraitFrame = 3;
            } else {
                portraitFrame = 0;
            }
        }
        drawFrame(76 + portraitFrame, 0, (176 - getFontHeight(1024)), 36, 0);

        // Icon
        if (gameState == 20 || worldIndex == 0 && gameState == 12 && dialogNextState != 22) {
            drawFrame(80, (0 + 44), (176 - getFontHeight(1024)), 36, 0);
        }

        boolean leftOk = false;
        // Arrows show only when there are pages before or after the current one, judged from
        // scrollLine against lastLineIndex.
        if (scrollLine > 0) {
            leftOk = true;
        }
        boolean rightOk = false;
        if (scrollLine < lastLineIndex) {
            rightOk = true;
        }
        drawArrows(leftOk, rightOk);

        if (gameState == 22 || gameState == 26) {
            drawSoftKeys(131, 132);
        } else {
            drawSoftKeys(53, 139);
        }
    }
    /*
    * Runs the end-of-level results screen of a GameCanvas game and keeps the best score for each
    * level in a record store. startResults adds every bonus to the stored total in playerState[10] at
    * once. tallyScore starts from the old total and is raised bit by bit by runTallyStep, a state machine
    * indexed by tallyStep whose phase for drawing is kept in tallyPhase. updateResults calls runTallyStep
    * each time the wait in stepWait has passed since lastStepTime, handleResultsKey can skip ahead
    * through runTallyToPhase, and paintResults draws the panel from the same shared statics. Best
    * scores live in a flat 90-entry array indexed world*30 + stage*5 + cell, read from and written to
    * the "tchs" record in the order stageTable gives.
    */
  public static int[] intTable;
  public static int mainMode;
  public static int subMode;
  public static short[][] shortTables;
  public static int loopIndex;
  public static int scrollPos;
  public static int frameIndex;
  public static int loadStep;
  public static int pauseTimer;
  public static int waitTimer;
  public static int actionCode;
  public static int[] auxTable;
  public static int workValue;
  public static int workOffset;
  public static int workLimit;
  public static int workStep;
  public static int workCount;
  public static int workIndex;
  public static int workTotal;
  public static int workFlags;
  public static int keyState;
  public static int tallyTarget;
  public static int tallyTotal;
  public static int oldRating;
  public static boolean ratingBlinks;
  public static boolean unlockScreenPending;
  public static boolean returningFromStage;

  private static void startResults() {
    // Per-level bytes: 30 entries per world, 5 per stage, offset by 4
    int index = 4 + worldIndex * 30 + stageIndex * 5 + cellIndex;
    oldRating = shownRating = options[index];
    
    // Taken before the bonuses below are added to playerState[10], so the screen starts from the old
    // total and counts up to the new one.
    tallyScore = playerState[10];
    baseScore = 0;
    oldBestScore = getBestScore(worldIndex, stageIndex, cellIndex);

    resultsShowing = true;
    tallyFinished = bestScoreRising = newBestReached = fastForward = false;
    unlockScreenPending = false;
    int ratingGain = 0;
    if (shownRating < 1) {
      ratingGain = 1;
    }

    // All items collected: the 1000-point bonus is added now, matching the 1000 counted out by
    // runTallyStep cases 2 and 3, which run only under the same test.
    if (requiredItems == playerState[12]) {
      playerState[10] += 1000;
      if (shownRating < 2) {
        ++ratingGain;
      }

      int ratingTotal = sumRatings();
      unlockScreenPending = countNewUnlocks(ratingTotal, ratingGain + ratingTotal) != 0;
    }

    if (timeRemaining > 0) {
      // timeRemaining is paid at 10 points per whole 40, e.g. 400 gives 100; runTallyStep cases 6 and 7
      // count the same amount in steps of 50.
      playerState[10] += timeRemaining / 40 * 10;
    }

    // dashCharge is scaled so that 17000 is worth 1000, then clamped to 0..1000, e.g. 8500 gives
    // 500; runTallyStep case 4 repeats this formula for display.
    int chargeBonus = 1000 * dashCharge / 17000;
    if (chargeBonus < 0) {
      chargeBonus = 0;
    } else if (chargeBonus > 1000) {
      chargeBonus = 1000;
    }

    playerState[10] += chargeBonus * 1000 / 1000;
    if (shownRating == 0) {
      shownRating = 1;
    }

    // The first step waits 1000 gameTime units after the screen opens, and tallyStep 0 starts the
    // sequence at runTallyStep case 0.
    stepWait = 1000;
    tallyStep = 0;
    tallyPhase = 1;
    lastStepTime = gameTime;
    waitForScoreDisplay = false;
    displayScore = 0;
    ratingBlinks = false;
    if (oldRating == 0) {
      ratingBlinks = true;
    }

    countThrottleEnd = 0;
  }

  private static void handleResultsKey(int keyCode) {
    // While the tally is below phase 7, this key finishes it at once; after that it opens the
    // extra screen once if unlockScreenPending is set, and otherwise leaves the results.
    if (keyMatches(keyCode, 196616)) {
      if (tallyPhase < 7) {
        runTallyToPhase(7);
      } else if (unlockScreenPending) {
        tallyPhase = 9;
        unlockScreenPending = false;
      } else {
        requestExit();
        pauseKeyAllowed = false;
        returningFromStage = true;
        resultsShowing = false;
      }
    } else if (keyMatches(keyCode, 43) && tallyPhase >= 7) {
      enterGameState(5);
      resultsShowing = false;
    }

  }

  /**
   * Runs steps back to back with no wait until tallyPhase reaches targetPhase; the tallyFinished test
   * ends the loop if the sequence stops before the target, as when case 8 finds no new best.
   */
  private static void runTallyToPhase(int targetPhase) {
    fastForward = true;
    if (tallyPhase < targetPhase) {
      while(tallyPhase < targetPhase && (!tallyFinished)) {
        runTallyStep();
      }
    }

    fastForward = false;
  }

  private static void updateResults() {
    // displayScore mirrors tallyScore on every call for drawing. The step runs only once
    // stepWait units have passed since lastStepTime, and the timestamp is reset first so
    // the wait the step sets is measured from now.
    displayScore = tallyScore;
    if (!tallyFinished) {
      int sinceLast = gameTime - lastStepTime;
      if (stepWait > sinceLast) {
        return;
      }

      if (!waitForScoreDisplay || displayScore == tallyScore) {
        lastStepTime = gameTime;
        stepWait = 0;
        runTallyStep();
      }
    }
  }

  /**
   * Executes one step of the current scoring / reward sequence.
   */
  private static void runTallyStep() {
    // Cases 0-1 count collected items, 2-3 count out the 1000-point bonus, 4-5 the time bonus, 6-7
    // the timeRemaining bonus; 8 compares with the best score, and 9-10 raise the best-score display
    // to the new total.
    switch (tallyStep) {
      case 0:
        tallyPhase = 2;
        tallyCount = 0;
        tallyTarget = playerState[12];
        tallyTotal = requiredItems;
        stepWait = 500;
        waitForScoreDisplay = true;
        ratingBlinks = false;
        if (shownRating < 1) {
          shownRating = 1;
          ratingBlinks = true;
        }
        ++tallyStep;
        break;

      case 1:
        if (tallyCount < tallyTarget) {
          ++tallyCount;
          stepWait = 100;
          waitForScoreDisplay = true;
        } else {
          ++tallyStep;
          stepWait = 500;
          waitForScoreDisplay = true;
          // When the counts differ, tallyStep becomes 4, skipping the 1000-point bonus of cases
          // 2-3, the same test startResults used.
          if (tallyTarget != tallyTotal) {
            tallyStep += 2;
          }
        }
        break;

      case 2:
        tallyPhase = 3;
        tallyCount = 1000;
        tallyTotal = 1000;
        tallyTarget = 1;
        stepWait = 500;
        waitForScoreDisplay = true;
        shownRating = 2;
        ++tallyStep;
        break;

      case 3:
        if (tallyCount > 0) {
          // Each call moves by deltaTime but at least 15, so the count keeps moving when deltaTime
          // is small.
          int countStep = deltaTime;
          if (countStep < 15) {
            countStep = 15;
          }

          tallyCount -= countStep;
          tallyScore += countStep;
          // Overshoot is taken back: with 10 left, a step of 15 adds 15 and then -5, netting 10.
          if (tallyCount < 0) {
            tallyScore += tallyCount;
            tallyCount = 0;
          }

          // countStep is at least 15, so this wait is always 0 and the next step runs on the next
          // update.
          stepWait = countStep <= 15 ? 15 - countStep : 0;
          // countThrottleEnd is pushed 150 frameTime units ahead, so this branch runs at most once per 150
          // while not fast-forwarding.
          if (!fastForward && frameTime > countThrottleEnd) {
            countThrottleEnd = frameTime + 150;
          }
        } else {
          ++tallyStep;
          stepWait = 1000;
          waitForScoreDisplay = true;
          stopSound();
        }
        break;

      case 4:
        tallyPhase = 6;
        // The same clamped time bonus startResults added; tallyTotal keeps the full amount
        // while tallyCount counts down.
        tallyCount = 1000 * dashCharge / 17000;
        if (tallyCount < 0) {
          tallyCount = 0;
        } else if (tallyCount > 1000) {
          tallyCount = 1000;
        }

        tallyTotal = tallyCount;
        stepWait = 500;
        baseScore = tallyScore;
        ++tallyStep;
        break;

      case 5:
        if (tallyCount > 0) {
          int countStep = deltaTime;
          if (countStep < 15) {
            countStep = 15;
          }

          tallyCount -= countStep;
          if (tallyCount < 0) {
            tallyCount = 0;
          }

          // Set from baseScore plus the part already counted, so it can't drift from the total: a
          // 500 bonus with 200 left gives baseScore + 300.
          tallyScore = baseScore + (tallyTotal - tallyCount) * 1000 / 1000;
          stepWait = countStep <= 15 ? 15 - countStep : 0;
          if (!fastForward && frameTime > countThrottleEnd) {
            countThrottleEnd = frameTime + 150;
          }
        } else {
          ++tallyStep;
          stepWait = 500;
          tallyScore = baseScore + tallyTotal * 1000 / 1000;
          waitForScoreDisplay = true;
          stopSound();
        }
        break;

      case 6:
        tallyPhase = 4;
        // Counts timeRemaining in units of 40; each step below pays 5 units as 50 points.
        tallyCount = timeRemaining / 40;
        stepWait = 700;
        ++tallyStep;
        break;

      case 7:
        if (tallyCount > 0) {
          tallyCount -= 5;
          tallyScore += 50;
          // Refunds the overshoot at 10 points per unit: with 3 units left, it adds 50 and then
          // -20, netting 30.
          if (tallyCount < 0) {
            tallyScore += tallyCount * 10;
            tallyCount = 0;
          }

          stepWait = 100;
          if (!fastForward && frameTime > countThrottleEnd) {
            countThrottleEnd = frameTime + 150;
          }
        } else {
          ++tallyStep;
          stepWait = 500;
          waitForScoreDisplay = true;
        }
        break;

      case 8:
        tallyPhase = 7;
        tallyCount = 0;
        stepWait = 500;
        ++tallyStep;
        // On a new best, the steps move at once into case 9, and scoreSlideStart is set 10000 ahead so
        // the score stays on its lower row until case 10 resets it. Otherwise tallyStep lands on
        // 11, which no case matches, and the sequence ends.
        if (tallyScore > oldBestScore) {
          scoreSlideStart = gameTime + 10000;
          runTallyToPhase(8);
        } else {
          stepWait = 1000;
          tallyStep += 2;
          scoreSlideStart = gameTime + 100;
          tallyFinished = true;
        }
        break;

      case 9:
        tallyPhase = 8;
        // Starts from the old best and climbs to tallyScore in case 10.
        tallyCount = oldBestScore;
        stepWait = 500;
        ++tallyStep;
        newBestReached = true;
        break;

      case 10:
        // While set, paintResults blinks the score line.
        bestScoreRising = true;
        if (tallyCount < tallyScore) {
          int countStep = deltaTime;
          if (countStep < 15) {
            countStep = 15;
          }

          tallyCount += countStep;
          if (tallyCount > tallyScore) {
            tallyCount = tallyScore;
          }

          stepWait = countStep <= 15 ? 15 - countStep : 0;
          if (!fastForward && frameTime > countThrottleEnd) {
            countThrottleEnd = frameTime + 150;
          }
        } else {
          ++tallyStep;
          stepWait = 500;
          waitForScoreDisplay = true;
          bestScoreRising = false;
          stopSound();
          scoreSlideStart = gameTime;
          tallyFinished = true;
        }
    }

  }

  private static void drawResultsBox(boolean withLines) {
    // Band and border run from 46 above to 46 below (175 - font height)/2; the optional lines sit
    // 23 above and 22 below that point.
    drawGradientBand(8, (175 - getFontHeight(0)) / 2 - 20 - 26, 204, 92, 15121244, 16575417, 12, 0);
    if (withLines) {
      graphics.setColor(16575417);
      graphics.drawLine(8, (175 - getFontHeight(0)) / 2 - 20 - 3, 211, (175 - getFontHeight(0)) / 2 - 20 - 3);
      graphics.setColor(15121244);
      graphics.drawLine(8, (175 - getFontHeight(0)) / 2 + 22, 211, (175 - getFontHeight(0)) / 2 + 22);
    }

    graphics.setColor(8216064);
    graphics.drawRect(8, (175 - getFontHeight(0)) / 2 - 26 - 20, 204, 92);
  }

  private static void paintResults() {
    int elapsed;
    // Time since the last step, clamped to 0.
    if ((elapsed = gameTime - lastStepTime) < 0) {
      elapsed = 0;
    }

    boolean stepBlinkVisible = true;
    // For 1000 units after a step, stepBlinkVisible is false in every odd 200-unit slot.
    if (elapsed <= 1000 && (elapsed / 200 & 1) != 0) {
      stepBlinkVisible = false;
    }

    boolean showCurrent = true;
    // In phase 7, from 1500 units after scoreSlideStart, the score alternates every 1000 units between
    // the current and the best score.
    if (tallyPhase == 7 && gameTime - scoreSlideStart >= 1500 && ((gameTime - scoreSlideStart - 1500) / 1000 & 1) != 0) {
      showCurrent = false;
    }

    drawResultsBox(true);
    textOutlineColor = 0;
    // Phase 9 shows two message lines framed by rows of tiles; in world 1 the frames alternate
    // every 500 units, out of step between the top and bottom rows.
    if (tallyPhase == 9) {
      drawText(0, strings[156], 110, (175 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2 - 2, 17);
      drawText(0, strings[157], 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2 - getFontHeight(0) / 2 + 2, 17);
      if (worldIndex == 1) {
        short tile = tileTypes[104];
        int x = 22;

        for(int i = 0; i < 4; ++i) {
          int phase = elapsed / 500;
          drawFrame(tile + ((phase + i & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile + ((phase + i + 1 & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          // x steps by 16 and then 32, so the pairs start 48 apart: 22, 70, 118, 166.
          x += 16;
          drawFrame(tile + 4 + ((phase + i & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile + 4 + ((phase + i + 1 & 1) == 0 ? 0 : 1), x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          x += 32;
        }
      } else {
        short tile = tileTypes[224];
        int x = 22;

        for(int i = 0; i < 4; ++i) {
          drawFrame(tile, x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile, x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          x += 16;
          drawFrame(tile + 1, x, (175 - getFontHeight(0)) / 2 - 20 - 24 + 10, 6, 0);
          drawFrame(tile + 1, x, (175 - getFontHeight(0)) / 2 + 24 + 10, 6, 0);
          x += 32;
        }
      }
    } else {
      int titleY = (175 - getFontHeight(0)) / 2 - 24 - 10;
      int titleX = 10 - getFontHeight(1024) / 2;
      if (titleX < 1) {
        titleX = 1;
      }

      // Once the item count is complete with shownRating 1, the icon blinks between frames 48 and
      // 49; otherwise it shows frame 47 + shownRating.
      if (tallyPhase == 2 && shownRating == 1 && tallyCount == tallyTotal) {
        if ((gameTime / 200 & 1) == 0) {
          drawFrame(49, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
        } else {
          drawFrame(48, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
        }
      } else if (ratingBlinks && !stepBlinkVisible) {
        drawFrame(47 + shownRating - 1, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
      } else {
        drawFrame(47 + shownRating, 210, (175 - getFontHeight(0)) / 2 - 20 - 24, 24, 0);
      }

      graphics.setColor(16777215);
      drawText(1024, strings[35 + worldIndex * 6 + stageIndex] + " " + (cellIndex + 1), 10 + titleX, titleY - getFontHeight(1024) / 2, 20);
      graphics.setColor(6702131);
      if (tallyPhase == 1) {
        drawText(0, strings[148] + " " + (cellIndex + 1), 110, (175 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2, 17);
        drawText(0, strings[149], 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2 - getFontHeight(0) / 2, 17);
      } else {
        String message = null;
        String text;
        switch(tallyPhase) {
          case 2:
            if (tallyCount == tallyTotal) {
              if ((gameTime / 200 & 1) == 0) {
                message = strings[150];
              }
            } else {
              message = strings[153 + worldIndex];
            }
            break;

          case 3:
            message = strings[150];
            break;

          case 4:
            message = strings[151];
            break;

          case 6:
            message = strings[152];
            break;

          case 7:
            if (showCurrent) {
              message = strings[145];
            } else {
              message = strings[146];
            }
            break;

          case 8:
            if (stepBlinkVisible) {
              message = strings[147];
            }
            break;
        }
        if (message != null) {
          drawText(0, message, 110, (175 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2, 17);
        }

        int iconId;
        int posX;
        int fillX;
        switch(tallyPhase) {
          case 2:
            text = tallyCount + "/" + tallyTotal;
            iconId = 27 + worldIndex;
            posX = 110 - (getFrameWidth(iconId) + 2 + labelWidth(text)) / 2;
            drawFrame(iconId, posX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 0);
            drawLabel(text, posX + getFrameWidth(iconId) + 2, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6);
            break;

          case 3:
            drawLabel("" + tallyCount, 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 3);
            break;

          case 4:
            text = tallyCount + "";
            posX = 110 - (13 + 2 + labelWidth(text)) / 2;
            drawFrame(43, posX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 0);
            drawLabel(text, posX + 13 + 2, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6);
            break;

          case 6:
            posX = 14;

            // 19 segments 10 pixels wide leave posX at 204; the end caps are drawn over the first
            // and last.
            for(int segment = 19; segment > 0; --segment) {
              drawFrame(84, posX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 0);
              posX += 10;
            }

            drawFrame(85, 15, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 10, 0);
            drawFrame(85, posX - 1, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 6, 4);
            // Black fill covers the part of the bar not yet reached: tallyCount 500 gives fillX =
            // 14 + 500*190/1000 = 109, masking 109 to 204.
            fillX = 14 + tallyCount * (posX - 14) / 1000;
            graphics.setColor(0);
            graphics.fillRect(fillX, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2 - 7 + 5, posX - fillX, 6);
            break;

          case 8:
            drawLabel("" + tallyCount, 110, (175 - getFontHeight(0)) / 2 + 2 + 10 - 2, 3);
        }

        // The score line is hidden in odd 200-unit slots while case 10 raises the best score.
        if (!(bestScoreRising && (gameTime / 200 & 1) != 0)) {
          String scoreText;
          if (showCurrent) {
            scoreText = "" + displayScore;
          } else {
            scoreText = "" + oldBestScore;
          }

          int rise = 0;
          if (tallyPhase == 7 || tallyPhase == 8) {
            // rise goes from 0 to the 24-pixel gap between the lower and middle rows over 500
            // units from scoreSlideStart, e.g. 250 units gives 12; before scoreSlideStart it clamps to 0.
            rise = ((175 - getFontHeight(0)) / 2 + 24 + 10) - ((175 - getFontHeight(0)) / 2 + 2 + 10 - 2);
            rise = rise * (gameTime - scoreSlideStart) / 500;
          }

          if (rise > (175 - getFontHeight(0)) / 2 + 24 + 10 - ((175 - getFontHeight(0)) / 2 + 2 + 10 - 2)) {
            rise = (175 - getFontHeight(0)) / 2 + 24 + 10 - ((175 - getFontHeight(0)) / 2 + 2 + 10 - 2);
          } else if (rise < 0) {
            rise = 0;
          }

          // Centres the score text near x 110, with a 13-pixel icon slot to its left.
          posX = (220 - (2 + -1 + labelWidth(scoreText))) / 2 - 12;
          if (newBestReached) {
            drawFrame(50, posX, (175 - getFontHeight(0)) / 2 + 24 + 10 - rise, 6, 0);
          }

          posX += 13;
          drawLabel(scoreText, posX, (175 - getFontHeight(0)) / 2 + 24 + 10 - rise, 6);
        }
      }
    }

    int leftKey;
    int rightKey;
    // Soft-key ids depend on the phase and the step reached.
    if (tallyPhase < 7) {
      leftKey = 140;
      rightKey = -1;
    } else if (tallyStep >= 7) {
      leftKey = 53;
      rightKey = 141;
    } else {
      leftKey = 53;
      rightKey = -1;
    }

    drawSoftKeys(leftKey, rightKey);
  }

  private static void loadBestScores() {
    bestScores = new int[90];
    byte[] data;
    if ((data = readRecord("tchs")) != null) {
      // Values are read in the same nested order saveBestScores writes. A short or unreadable
      // record ends the reads silently, and entries not yet read stay 0 because the array is new.
      try {
        byteIn = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(byteIn);

        for(int world = 0; world < 3; ++world) {
          // World 0 has 6 stages and the others 5; the cell count of each stage comes from
          // stageTable, where a world takes 108 ints and a stage 18.
          for(int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage) {
            for(int cell = 0; cell < stageTable[world * 108 + stage * 18 + 1]; ++cell) {
              bestScores[world * 6 * 5 + stage * 5 + cell] = dataIn.readInt();
            }
          }
        }

        byteIn = null;
        dataIn = null;
      } catch (Exception e) {
      }

    } else {
      // No saved record: use the default scores from the level table
      for(int world = 0; world < 3; ++world) {
        for(int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage) {
          for(int cell = 0; cell < stageTable[world * 108 + stage * 18 + 1]; ++cell) {
            // Each cell uses 3 ints starting at offset 3 of its stage block; the third holds the
            // default best score.
            int defaultScore = stageTable[world * 108 + stage * 18 + 3 + cell * 3 + 2];
            bestScores[world * 6 * 5 + stage * 5 + cell] = defaultScore;
          }
        }
      }

    }
  }

  private static void updateBestScore(int world, int stage, int cell, int score) {
    // Strictly greater, so a tie leaves the stored best unchanged.
    if (score > bestScores[world * 6 * 5 + stage * 5 + cell]) {
      bestScores[world * 6 * 5 + stage * 5 + cell] = score;
    }

  }

  private static int getBestScore(int world, int stage, int cell) {
    return bestScores[world * 6 * 5 + stage * 5 + cell];
  }

  /**
   * Writes in the same order loadBestScores reads; if the stream throws, the exception is
   * swallowed and writeRecord is not reached.
   */
  private static void saveBestScores() {
    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);

      for(int world = 0; world < 3; ++world) {
        for(int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage) {
          for(int cell = 0; cell < stageTable[world * 108 + stage * 18 + 1]; ++cell) {
            dataOut.writeInt(bestScores[world * 6 * 5 + stage * 5 + cell]);
          }
        }
      }

      byte[] data = byteOut.toByteArray();
      byteOut = null;
      dataOut = null;
      writeRecord("tchs", data);
    } catch (Exception e) {
    }

  }

  private static void clearSavedScores() {
    deleteRecord("tchs");
  }

  private static void startAttract() {
    animationClock = frameDelta = 0;
    loadFrameGroup(4);
    loadSoundGroup(2);
    // startResults reads playerState at indices 10 and 12, so this must be allocated before any
    // level ends.
    playerState = new int[14];
    loadFigure();
    allocCollisionTables();
    allocParticles();
    changeWorld(1);

    loadLevel(5);

    clearTileHitTimes();
    initCameraBounds();

    attractCaptions = readIntBlock(0, 5382, 288, null);
    accumulator = 0;
    settledScriptStart = -1;
    loadAttractScene(0);
    // At startResults's rate, 144000 is worth 144000/40*10 = 36000 points.
    timeRemaining = 144000;

    playTrack(2, 1);
  }
    /*
    * Runs a 220×176 game with all of its state held in static fields, so every method reads and
    * writes the same globals. It has three parts. The attract sequence uses loadAttractScene, updateAttract
    * and paintAttract. Level play uses startLevelPlay, enterGameState, stepFrame and paintGame, with
    * releaseResources undoing startLevelPlay. A colour-blend helper completes the set. World positions
    * are fixed point with 10 fractional bits, so `>> 10` gives pixels and 1024 is one pixel. Both
    * update loops add deltaTime to an accumulator and advance the simulation in fixed 25-unit steps.
    * resetGameState must run before the level tables and scores are read.
    */

    public static String[] actorDescriptions = new String[150];

    public static int layoutBoxWidth;

    public static int viewTop;

    public static int viewBottom;

    public static int viewLeft;

    public static int viewRight;

    public static int cameraStartX;

    public static int cameraStartY;

    public static boolean rankChanged;

    /**
     * Switches to the given attract scene: places the camera and the actor and lays out the scene's caption.
     * @param scene the scene number; 99 means the end.
     */
    private static void loadAttractScene(int scene) {

      // Cleared first, so only the case groups that place an actor switch simulation on.
      attractHasActor = false;
            // Each lone case only frames the camera; the group after it reuses that framing and
            // adds an actor with fixed timings. Unlisted scenes, including 34 and 35, fall to
            // default at (240, 896) px, since 245760 / 1024 = 240.
            switch (scene) {
                default:
                    setCameraPosition(245760, 917504, false);
                    break;
                case 0:
                case 1:
                    attractHasActor = true;
                    launchPower = 0;
                    // Actor x starts at 16 px (16384) with a hash-derived spread of under 32
                    // px (32768) added.
                    playerState[0] = 16384 + hash(scene * 2 + 420) % 32768;
                    playerState[1] = -65536 - hash(scene * 2 + 999) % 32768;
                    setCameraPosition(0, 0, true);
                    break;
                case 2:
                    setCameraPosition(409600, 49152, false);
                    break;
                case 3:
                case 4:
                    attractHasActor = true;
                    launchPower = 10000;
                    // 16640 is 65 degrees in 1/256-degree units; the hash adds under 5000, about
                    // 19.5 degrees.
                    aimAngle = 16640 + hash(scene * 3 + 689) % 5000;
                    playerState[0] = 196608;
                    playerState[1] = 49152;
                    setCameraPosition(409600, 49152, false);
                    break;
                case 5:
                    setCameraPosition(573440, 229376, false);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    attractHasActor = true;
                    launchPower = 5500;
                    // 26880 is 105 degrees; the other fixed angles are 265 degrees (67840) and 180
                    // degrees (46080).
                    aimAngle = 26880;
                    playerState[0] = 212992;
                    playerState[1] = 212992;
                    setCameraPosition(573440, 229376, false);
                    break;
                case 10:
                    setCameraPosition(0, 311296, false);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    attractHasActor = true;
                    launchPower = 11000;
                    aimAngle = 67840 + hash(scene * 38 + 98) % 1280;
                    playerState[0] = 163840;
                    playerState[1] = 262144;
                    setCameraPosition(0, 311296, false);
                    break;
                case 15:
                    setCameraPosition(278528, 458752, false);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    attractHasActor = true;
                    launchPower = 0;
                    // A random value below 1024 moves x by less than one pixel.
                    playerState[0] = 311296 + nextPositiveRandom() % 1024;
                    playerState[1] = 294912;
                    setCameraPosition(278528, 458752, false);
                    break;
                case 22:
                    setCameraPosition(491520, 704512, false);
                    break;
                case 23:
                case 24:
                case 25:
                    attractHasActor = true;
                    launchPower = 0;
                    playerState[0] = 442368;
                    playerState[1] = 524288;
                    setCameraPosition(491520, 704512, false);
                    break;
                case 26:
                    setCameraPosition(0, 655360, false);
                    break;
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    attractHasActor = true;
                    launchPower = 7000;
                    aimAngle = 46080;
                    playerState[0] = 65536;
                    playerState[1] = 786432;
                    setCameraPosition(0, 655360, false);
                    break;
                // The end scene returns early, skipping the actor's launch, the random bodyAngle and
                // the text layout below.
                case 99:
                    layoutPageText(91);
                    attractScene = scene;
                    attractSceneTime = 0;
                    return;
            }
            launchPlayer();
            // Random bodyAngle in [0, 92160), that is, anywhere in a full turn at 1/256 degree.
            bodyAngle = nextPositiveRandom() % 92160;
            String caption = "";
            // Caption is the concatenation of the scene's two strings; it stays empty when the
            // first index is -1.
            if (attractCaptions[scene * 2] != -1) {
                caption = new StringBuffer().append(caption).append(strings[attractCaptions[scene * 2]]).append(strings[attractCaptions[scene * 2 + 1]]).toString();
            }
            // Scene 35 gets a 1000-px tall box so its long text can be laid out and then scrolled
            // by paintAttract. Scenes before 24 pass a pad of 4 and later ones 8.
            layoutTextBox(512, caption, 0, 0, 220, scene == 35 ? 1000 : 176, 1, 1, scene < 24 ? 4 : 8, true);
      // Set after layout so updateAttract's 3000-unit timer starts fresh for the new scene.
      attractScene = scene;
      attractSceneTime = 0;
    }

    /**
     * Per-frame logic of the attract scenes.
     */
    private static void updateAttract() {
        frameDelta = deltaTime;
        animationClock += frameDelta;
        attractSceneTime += frameDelta;
        accumulator += frameDelta;
        // Scenes advance one per 3000 units until 35, which is only left through the scroll-off
        // check below.
        if (attractSceneTime > 3000 && attractScene < 35) {
            loadAttractScene(attractScene + 1);
        }
        // Ends once the last scene's text has scrolled off the screen
        if (176 - (176 * attractSceneTime >> 13) + (lastLineIndex + 1) * getFontHeight(512) < 0 && attractScene == 35) {
            loadAttractScene(99);
        }
        // Whole 25-unit steps only; the remainder carries to the next frame. The actor moves only
        // in scenes that set attractHasActor.
        while (accumulator > 25) {
            accumulator -= 25;
            if (attractHasActor) {
                updatePlayer();
                updateFigure(playerState[2], playerState[3]);
            }
            updateParticles();
        }
        smoothCamera();
        // Cleared every frame so a press is seen by at most one update.
        menuIdle = false;
    }

    /**
     * Updates and draws the attract scenes.
     */
    private static void paintAttract() {
        // After the sequence ends, only the cursor and a single soft key are drawn.
        if (attractScene == 99) {
            drawPageText();
            drawSoftKeys(-1, 6);
        } else {
            // Updates before drawing. Layer order is backdrop, the actor's back part, tiles, the
            // actor's front part, particles, then text.
            updateAttract();
            drawRoadScene();
            if (attractHasActor) {
                drawPlayer(true, false);
            }
            drawMapTiles(camSmoothX >> 10, camSmoothY >> 10);
            if (attractHasActor) {
                drawPlayer(false, true);
            }
            drawParticles();
            textOutlineColor = 0;
            graphics.setColor(16777215);
            if (attractScene == 35) {
                // Scene 35 draws its text at the same scrolling y that updateAttract tests for
                // the end.
                drawDialogLines(512, 0, 176 - (176 * attractSceneTime >> 13), 0);
            } else {
                drawDialogLines(textBoxFont, textStartX, textStartY, scrollLine);
            }
        }
    }

    /**
     * Resets the global game state, reads the level tables and loads the best scores.
     */
    private static void resetGameState() {
        // Loads shapes, trig tables and frame group 3; startLevelPlay swaps group 3 for 4 and
        // releaseResources swaps it back.
        craftLoaded = false;
        introSceneReady = false;
        loadCraftModel();
        codeStep = 0;
        attractScene = -1;
        cheatUnlockAll = false;
        initTrigTables();
        loadFrameGroup(3);
        worldIndex = 0;
        stageIndex = 0;
        cellIndex = 0;
        // Reads 1296 ints for stageTable and 568 shorts for tileTypes; checkLevelCompletion and
        // the level code index into them.
        stageTable = readIntBlock(4, 0, 1296, null);
        currentWorld = -1;
        animStepB = -1;
        tileTypes = readShortBlock(0, 0, 568, null);
        hintStartTime = 0;
        tutorialStartTime = 0;
        dialogOpen = false;
        resultsShowing = false;
        cameraSweepActive = false;
        dialogDelayed = false;
        // All eight bits set, so every direction icon shows until something narrows the mask.
        allowedDirections = 255;
        // Best scores load here, after the tables, and trophyCheckPending is set only once everything is
        // loaded.
        loadBestScores();
        trophyCheckPending = true;
    }

    /**
     * Checks the ratings and best scores of every level and updates the three completion flags.
     */
    private static void checkLevelCompletion() {
        // Each flag starts true and is cleared by the first level that fails its test.
        allCellsCleared = true;
        allCellsPerfect = true;
        allTargetsBeaten = true;

        for (int world = 0; world < 3; world++) {
            // The first world has 6 stages, the others 5
            for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; stage++) {
                for (int cell = 0; cell < stageTable[world * 108 + stage * 18 + 1]; cell++) {
                    byte rating = options[4 + world * 6 * 5 + stage * 5 + cell];
                    if (rating == 0) {
                        allCellsCleared = false;
                    }
                    if (rating < 2) {
                        allCellsPerfect = false;
                    }
                    // Best score must exceed the level threshold, and world 0 stage 0 is exempt.
                    // For world 1, stage 2, level 0 the threshold is at 108 + 36 + 3 + 2 = 149.
                    if (getBestScore(world, stage, cell) <= stageTable[world * 108 + stage * 18 + 3 + cell * 3 + 2] && (world != 0 || stage != 0)) {
                        allTargetsBeaten = false;
                    }
                }
            }
        }
    }

    /**
     * Loads resources and sets up the state before level play starts.
     */
    private static void startLevelPlay() {
        // Loads frame group 4, strings 3 and sound 2; releaseResources undoes the same steps in
        // reverse.
        unloadFrameGroup(3);
        loadFrameGroup(4);
        // The world's backdrop (drawWorldScene): world 0 road, 1 night, 2 sky.
        changeWorld(worldIndex + 1);
        loadStrings(3);
        loadSoundGroup(2);
        playerState = new int[14];
        initCameraBounds();
        loadFigure();
        loadLevel(-1);
        allocCollisionTables();
        allocParticles();
        exitRequested = false;
        animationClock = 0;
        frameDelta = 0;
        stateTimer = 0;
        hudNewBest = false;
        // Starts aiming at 135 degrees (34560). The meter at 6656 maps to 128 of 256, since (6656
        // - 3072) * 256 / 7168 = 128.
        aimAngle = 34560;
        launchPower = 6656;
        // -1 marks that no aim has been saved yet.
        savedAimAngle = -1;
        savedLaunchPower = -1;
        launchAngle = aimAngle;
        gameState = 0;
        // Zero makes the first state-5 entry run the opening camera sweep.
        cameraSweepDone = 0;
        loadCellData();
        // The camera starts on the stage start point, playerState[6] and playerState[7].
        setCameraPosition(playerState[6], playerState[7], true);
        jinglePlaying = false;
        // The slot is recorded now so requestExit can tell whether finishing play changed its
        // level.
        startRatingTotal = sumRatings();
        playedCell = cellIndex;
        // State 5 chains to 9 and then to 10 or 11, so play never stays in state 5.
        enterGameState(5);
    }

    /**
     * Releases the resources that level play used.
     */
    private static void releaseResources() {
      // Mirrors startLevelPlay in reverse and restores frame group 3 for the menus.
      unloadCellData();
      freeParticles();
      freeCollisionTables();
      freeTileHitTimes();
      unloadFigure();
      playerState = null;
      unloadSoundGroup(2);
      clearStrings(3);
      unloadFrameGroup(4);
      loadFrameGroup(3);
    }

    /**
     * Requests exit; also sets rankChanged when the rank of the rating total differs from the one at entry.
     */
    private static void requestExit() {
        int ratingTotal = sumRatings();
        // rankChanged is only set when the rank differs; exitRequested is always set, which
        // makes stepFrame return false.
        if (getRankIndex(startRatingTotal) != getRankIndex(ratingTotal)) {
            rankChanged = true;
        }
        exitRequested = true;
    }

    /**
     * @see #requestExit()
     */
    private static void requestExitFromMenu() {
        requestExit();
    }

    /**
     * Switches the play state.
     */
    private static void enterGameState(int state) {
        // Keys are cleared on every transition so a held key does not carry into the new state.
        resetKeys();
        // The pause state sets only its end time; stepFrame moves to state 12 once gameTime passes
        // stateTimer.
        if (state == 29) {
            gameState = state;
            stateTimer = gameTime + 2500;
            return;
        }
        // State 26 keeps the accumulator and the timer running.
        if (state != 26) {
            accumulator = 0;
            stateTimer = 0;
        }
        // Tests the state being left; leaving 22 sets cameraSweepDone so later state-5 entries skip the
        // sweep and go straight to aiming.
        if (gameState == 22) {
            cameraSweepDone = 1;
        }
        // Sets up through the recursive calls, which store gameState themselves, and returns
        // before the store at the end.
        if (state == 5) {
            initCameraBounds();
            dialogOpen = false;
            enterGameState(9);
            if (cameraSweepDone == 0) {
                enterGameState(11);
                // The first level plays track 8 and enters state 11 without the camera sweep.
                if (worldIndex == 0 && stageIndex == 0) {
                    playTrack(8, 1);
                    return;
                }
                playTrack(5 + worldIndex, 0);
                // `x * 16 / 16 >> 10 << 10` truncates the start point to a whole pixel before the
                // camera snaps there.
                setCameraPosition(playerState[6] * 16 / 16 >> 10 << 10, playerState[7] * 16 / 16 >> 10 << 10, true);
                // At the start the camera sweeps back and forth across the map
                sweepX = camSmoothX >> 10;
                sweepY = camSmoothY >> 10;
                sweepAxis = 0;
                // The sweep heads toward the farther half of the map. With 16-px tiles and mapCols
                // 40 the midpoint is 320 px, so a start at x 100 moves right.
                sweepDirectionX = sweepX < mapCols * 16 / 2 ? 1 : -1;
                sweepDirectionY = sweepY < mapRows * 16 / 2 ? 1 : -1;
                sweepStepTime = gameTime;
                cameraSweepActive = true;
                return;
            }
            if (jinglePlaying) {
                playTrack(5 + worldIndex, 0);
                jinglePlaying = false;
            }
            return;
        }
        // Per-attempt reset: restores a saved aim, puts the player 1 px (1024) above the start,
        // sets direction from the bodyAngle, then enters aiming.
        if (state == 9) {
            inputFlags = 31;
            resetLevel();
            clearTileHitTimes();
            clearParticles();
            if (savedAimAngle != -1) {
                aimAngle = savedAimAngle;
                launchPower = savedLaunchPower;
                savedLaunchPower = -1;
                savedAimAngle = -1;
            }
            launchAngle = aimAngle;
            ammoCount = 1;
            shotCount = 0;
            flightSteps = 0;
            hudScore = 0;
            cacheCol = -1;
            cacheRow = -1;
            hudNewBest = false;
            playerState[0] = playerState[6];
            playerState[1] = playerState[7] - 1024;
            // For aimAngle 34560, (34560 >> 8) % 360 = 135, so the direction comes from the
            // table entries for 135 degrees.
            playerState[2] = sineTable[(aimAngle >> 8) % 360] >> 6;
            playerState[3] = cosineTable[(aimAngle >> 8) % 360] >> 6;
            enterGameState(10);
            return;
        }
        if (state == 10) {
            // Stage graphic is anchored at the player, 3.5 px (3584) lower. The two timestamps
            // time the hints in paintGame, and 110 and 88 are the screen centre.
            launchX = playerState[0];
            launchY = playerState[1] + 3584;
            if (savedAimAngle != -1) {
                aimAngle = savedAimAngle;
                launchPower = savedLaunchPower;
                savedLaunchPower = -1;
                savedAimAngle = -1;
            }
            hintStartTime = animationClock;
            hintIconX = 110;
            hintIconY = 88;
            tutorialStartTime = animationClock;
        }
        if (state == 11) {
            hintStartTime = animationClock;
        }
        if (state == 12) {
            // Only the first shot saves the aim, so repeated shots restore the same bodyAngle and
            // meter.
            if (savedAimAngle == -1) {
                savedAimAngle = aimAngle;
                savedLaunchPower = launchPower;
            }
            accumulator = 0;
            launchPlayer();
            vibrate(150);
            shotCount++;
        }
        if (state == 21) {
            showDialog(strings[133], 22);
            stopSound();
            jinglePlaying = true;
            playTrack(3, 1);
        }
        if (state == 20) {
            startResults();
            byte rating = 1;
            // Rating is 1, or 2 when playerState[12] reaches requiredItems, and never below the stored
            // value; options and best score are both saved.
            if (playerState[12] >= requiredItems) {
                rating = 2;
            }
            byte storedRating = options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex];
            if (storedRating > rating) {
                rating = storedRating;
            }
            options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = rating;
            saveOptions();
            updateBestScore(worldIndex, stageIndex, cellIndex, playerState[10]);
            saveBestScores();
            stopSound();
            jinglePlaying = true;
            playTrack(4, 1);
        }
        if (state == 22) {
            showDialog(strings[135], 5);
        }
        if (state == 26) {
            showDialog(strings[136], 5);
        }
        if (state == 28) {
            showDialog(strings[134], 22);
            stopSound();
            jinglePlaying = true;
            playTrack(3, 1);
        }
        // States 5 and 29 returned earlier; every other state is stored here.
        gameState = state;
    }

    /**
     * Per-frame play update, dispatched on the current state; returns false when play should end.
     */
    private static boolean stepFrame() {
        // Set at the start of each call and cleared only when a dialog opens during a step.
        repaintWanted = true;

      if (cameraSweepActive)
      {
        // Sweep steps one pixel per 10 elapsed units, checked every 20 or more; a 35-unit gap
        // moves 3 px. At a bound it clamps, reverses direction and switches axis.
        if (gameTime - sweepStepTime > 20) {
                int steps = (gameTime - sweepStepTime) / 10;
                sweepStepTime = gameTime;
          if (sweepAxis == 0)
          {
                    sweepX += sweepDirectionX * steps;
            if (sweepDirectionX > 0)
            {
              if (sweepX >= (cameraMaxX >> 10))
              {
                        sweepX = (cameraMaxX >> 10) - 1;
                        sweepAxis = (sweepAxis + 1) & 0x01;
                        sweepDirectionX = -sweepDirectionX;
              }
            }
            else
            {
              if (sweepX <= ((cameraMinX >> 10) - 1))
              {
                        sweepX = (cameraMinX >> 10);
                        sweepAxis = (sweepAxis + 1) & 0x01;
                        sweepDirectionX = -sweepDirectionX;
              }
            }
          }
          else
          {
                    sweepY += sweepDirectionY * steps;
            if (sweepDirectionY > 0)
            {
              if (sweepY >= (cameraMaxY >> 10))
              {
                        sweepY = (cameraMaxY >> 10) - 1;
                        sweepAxis = (sweepAxis + 1) & 0x01;
                        sweepDirectionY = -sweepDirectionY;
              }
            }
            else
            {
              if (sweepY <= ((cameraMinY >> 10) - 1))
              {
                        sweepY = (cameraMinY >> 10);
                        sweepAxis = (sweepAxis + 1) & 0x01;
                        sweepDirectionY = -sweepDirectionY;
              }
            }
          }

        }
        frameDelta = deltaTime;

                animationClock += frameDelta;
        // Pixel sweep position is shifted back to fixed point for the camera target.
        setCameraPosition(sweepX << 10, sweepY << 10, false);
        smoothCamera();

        // While sweeping there is no scripted or player update.
        return !exitRequested;
      }

      if (resultsShowing)
      {
        updateResults();
        return !exitRequested;
      }

      if (dialogOpen)
      {
        // Scaling by 1024 >> 10 leaves frameDelta equal to deltaTime.
        frameDelta = deltaTime * 1024 >> 10;
        smoothCamera();
        return !exitRequested;
      }

      if (gameState == 27)
      {
        return !exitRequested;
      }

      if (gameState == 29)
      {
        if (gameTime > stateTimer)
        {
                    gameState = 12;
        }
        return !exitRequested;
      }

                frameDelta = deltaTime * 1024 >> 10;

                animationClock += frameDelta;
                stateTimer += frameDelta;

      updateHeldKeys();

            accumulator += frameDelta;
      // A cap of 125 allows at most five 25-unit steps per frame after a long stall.
      if (accumulator > 125)
      {
                accumulator = 125;
      }

      while (accumulator >= 25)
      {
                accumulator -= 25;
        if (gameState != 22)
        {
                    // The script is skipped in state 22.
                    runScript(stepScriptStart, -1);
        }
        // A dialog opened by the script or the player ends the frame at once, keeping the leftover
        // accumulator.
        if (dialogOpen)
        {
                    repaintWanted = false;
          return !exitRequested;
        }

        if (gameState == 12)
        {
                    updatePlayer();
          if (dialogOpen)
          {
                        repaintWanted = false;
            return !exitRequested;
          }

                    updateFigure(playerState[2], playerState[3]);
                    updateParticles();
        }

        // The shown score catches up with the real score step by step
        if (hudScore + 100 <= playerState[10])
        {
                    hudScore += 100;
        }
        else if (hudScore + 10 <= playerState[10])
        {
                    hudScore += 10;
        }
        else if (hudScore + 1 <= playerState[10])
        {
                    hudScore++;
        }
      }
      if (hudScore > getBestScore(worldIndex, stageIndex, cellIndex))
      {
                hudNewBest = true;
      }

      // State 11 leaves the camera alone, state 10 looks ahead along the aim, and other states
      // follow the player.
      if (gameState != 11)
      {
        if (gameState == 10)
        {
                    playerState[2] = sineTable[(aimAngle >> 8) % 360] >> 6;
                    playerState[3] = cosineTable[(aimAngle >> 8) % 360] >> 6;

                    // Half-view margin: with viewInsetX 0 it is (220 / 2 / 16 - 1) * 16 + 8 =
                    // 88 px. The lead is direction × 132 and is clamped to ±88 px; the y margin
                    // with offset 0 is 56 px.
                    int leadX = playerState[2] * (((((220 - viewInsetX) / 2 / 16 - 1) * 16 + 8) * 3) / 2);
                    int leadY = playerState[3] * (((((176 - viewInsetY) / 2 / 16 - 2) * 16 + 8) * 3) / 2);

                    if (leadX < -(((((220 - viewInsetX) / 2 / 16 - 1) * 16 + 8)) << 10))
                    {
                        leadX = -(((((220 - viewInsetX) / 2 / 16 - 1) * 16 + 8)) << 10);
                    }
                    else if (leadX > (((((220 - viewInsetX) / 2 / 16 - 1) * 16 + 8)) << 10))
                    {
                        leadX = (((((220 - viewInsetX) / 2 / 16 - 1) * 16 + 8)) << 10);
                    }
                    if (leadY < -(((((176 - viewInsetY) / 2 / 16 - 2) * 16 + 8)) << 10))
                    {
                        leadY = -(((((176 - viewInsetY) / 2 / 16 - 2) * 16 + 8)) << 10);
                    }
                    else if (leadY > (((((176 - viewInsetY) / 2 / 16 - 2) * 16 + 8)) << 10))
                    {
                        leadY = (((((176 - viewInsetY) / 2 / 16 - 2) * 16 + 8)) << 10);
                    }
                    // Aiming camera position is kept so the follow camera can ease away from it.
                    cameraStartX = (((playerState[0] * 16) / 16) >> 10) << 10;
                    cameraStartY = (((playerState[1] * 16) / 16) >> 10) << 10;
                    cameraStartX = cameraStartX + leadX;
                    cameraStartY = cameraStartY + leadY;
                    setCameraPosition(cameraStartX, cameraStartY, false);
        }
        else if ((playerState[13] & 0x04) == 0)
        {
                    int targetX = (((playerState[0] * 16) / 16) >> 10) << 10;
                    int targetY = (((playerState[1] * 16) / 16) >> 10) << 10;
          // Over the first 40 steps the camera moves from its aiming position to the player
          if (flightSteps < 40)
          {
                        int remain = 40 - flightSteps;
                        targetX = targetX * flightSteps / 40 + cameraStartX * remain / 40;
                        targetY = targetY * flightSteps / 40 + cameraStartY * remain / 40;
          }
                    setCameraPosition(targetX, targetY, true);
        }
      }
      smoothCamera();

      return !exitRequested;
    }

    /**
     * Draws the play screen, the border around the viewport and the on-screen hints.
     */
    private static void paintGame() {
        // Drawing is clipped to the viewport inside the border.
        setClipRect(viewInsetX, viewInsetY, 220 - viewInsetX, 176 - viewInsetY);
        drawWorldScene();

        boolean showPlayer = false;
        // In the aiming states 10 and 11 the actor layers are not drawn at all.
        if (gameState != 10 && gameState != 11) {
            showPlayer = true;
        }
        if (showPlayer) {
            drawPlayer(true, false);
        }
        drawMapTiles(camSmoothX >> 10, camSmoothY >> 10);
        if (showPlayer) {
            drawPlayer(false, true);
        }
        if (gameState != 26 && gameState != 27) {
            // Converts world pixels to screen by subtracting the camera pixel and adding the
            // viewport centre; the bodyAngle is passed in whole degrees and the meter as 0–256.
            drawCraft(((220 - viewInsetX) / 2 + ((((launchX * 16) / 16) >> 10) + viewInsetX)) - (camSmoothX >> 10), ((176 - viewInsetY) / 2 + ((((launchY * 16) / 16) >> 10) + viewInsetY)) - (camSmoothY >> 10), launchAngle >> 8, (launchPower - 3072) * 256 / (10240 - 3072), true);
        }
        if (!dialogOpen && gameState != 27) {
            drawParticles();
        }
        // Clip is widened back to the full screen so the border and HUD can be drawn.
        setClipRect(0, 0, 220, 176);
        // Border outside the viewport
        graphics.setColor(8323088);
        // Fills only the strips outside the viewport, using bottomMargin, sideMarginHeight and rightMargin
        // as strip sizes.
        if (viewTop > 0) {
            graphics.fillRect(0, 0, 220, viewTop);
        }
        if (viewBottom < 176) {
            graphics.fillRect(0, viewBottom, 220, bottomMargin);
        }
        if (viewLeft > 0) {
            graphics.fillRect(0, viewTop, viewLeft, sideMarginHeight);
        }
        if (viewRight < 220) {
            graphics.fillRect(viewRight, viewTop, rightMargin, sideMarginHeight);
        }

        // No overlays or HUD are drawn during the camera sweep.
        if (!cameraSweepActive) {
            if (resultsShowing) {
                paintResults();
            } else if (dialogOpen) {
                drawDialogPanel();
            }

            if (!dialogOpen && !resultsShowing) {
                // Floating number at world point (popupX, popupY), shown only while popupY is
                // positive.
                if (gameState == 12 && popupY > 0) {
                    graphics.setColor(16768256);
                    drawText(1040, new StringBuffer().append(popupPoints).toString(), (220 - viewInsetX) / 2 + (((popupX * 16) / 16 >> 10) + viewInsetX - (camSmoothX >> 10)), (176 - viewInsetY) / 2 + (((popupY * 16) / 16 >> 10) + viewInsetY - (camSmoothY >> 10)), 17);
                }
                drawHud();
            }
        }
        if (!dialogOpen && !resultsShowing) {
            if (gameState == 10) {
                // The left soft key appears only while bit 8 of inputFlags is set, and state 9
                // sets 31, which includes it.
                drawSoftKeys((inputFlags & 8) != 0 ? 138 : -1, 139);
                graphics.setColor(16768256);
                textOutlineColor = 0;
                if (animationClock - hintStartTime < 1500) {
                    drawText(1024, strings[143], 110, 88 - (getFontHeight(1024) / 2), 17);
                }
                // Control hints on the first level
                if (worldIndex == 0 && stageIndex == 0 && animationClock - hintStartTime > 1500 && animationClock - tutorialStartTime < 3400) {
                    if (((animationClock - tutorialStartTime - 3400) / 500 & 1) == 0) {
                        drawKeyHint(1, hintIconX, hintIconY - 22);
                        drawKeyHint(3, hintIconX - 22, hintIconY);
                        drawKeyHint(4, hintIconX + 22, hintIconY);
                        drawKeyHint(6, hintIconX, hintIconY + 22);
                    } else {
                        drawKeyHint(8, hintIconX, hintIconY);
                    }
                }
            } else if (gameState == 11) {
                drawSoftKeys((inputFlags & 8) != 0 ? 137 : -1, 139);
                if (animationClock - hintStartTime < 1500) {
                    graphics.setColor(16768256);
                    textOutlineColor = 0;
                    drawText(1024, strings[144], 110, 88 - (getFontHeight(1024) / 2), 17);
                }
            } else if (gameState == 27 && (gameTime / 500 & 1) == 0) {
                // Icons for the 8 directions around the player, shown by the bits of allowedDirections
                int iconX = ((220 - viewInsetX) / 2 + (((((playerState[0] * 16) / 16) >> 10) + viewInsetX) - (camSmoothX >> 10))) - 29;
                int iconY = ((176 - viewInsetY) / 2 + (((((playerState[1] * 16) / 16) >> 10) + viewInsetY) - (camSmoothY >> 10))) - 29;
                graphics.setColor(16768256);
                textOutlineColor = 0;
                if ((allowedDirections & 1) != 0) {
                    drawKeyHint(0, iconX, iconY);
                }
                iconX += 29;
                if ((allowedDirections & 2) != 0) {
                    drawKeyHint(1, iconX, iconY);
                }
                iconX += 29;
                if ((allowedDirections & 4) != 0) {
                    drawKeyHint(2, iconX, iconY);
                }
                iconY += 29;
                if ((allowedDirections & 16) != 0) {
                    drawKeyHint(4, iconX, iconY);
                }
                iconY += 29;
                if ((allowedDirections & 128) != 0) {
                    drawKeyHint(7, iconX, iconY);
                }
                iconX -= 29;
                if ((allowedDirections & 64) != 0) {
                    drawKeyHint(6, iconX, iconY);
                }
                iconX -= 29;
                if ((allowedDirections & 32) != 0) {
                    drawKeyHint(5, iconX, iconY);
                }
                iconY -= 29;
                if ((allowedDirections & 8) != 0) {
                    drawKeyHint(3, iconX, iconY);
                }
            } else {
                drawSoftKeys(-1, -1);
            }
        }
        if (cameraSweepActive) {
            drawSoftKeys(142, 139);
        }
    }

    /**
     * Blends two RGB colours linearly.
     * @param colorA one colour.
     * @param colorB the other colour.
     * @param weight the weight of colorB (0-256, 256 = colorB only).
     * @return the blended RGB colour.
     */
    private static int blendColor(int colorA, int colorB, int weight) {
        // Red and blue are mixed together under mask 0xff00ff and green alone, and each sum is
        // then shifted right by 8. With weight 128, 0xFF0000 and 0x0000FF give 0x7F007F.
        return ((((colorA & 0xff00ff) * (256 - weight) + (colorB & 0xff00ff) * weight) & ~0xff00ff) | (((colorA & 0xff00) * (256 - weight) + (colorB & 0xff00) * weight) & 0xff0000)) >>> 8;
    }
    /*
    * Draws an animated results scene and runs the world and stage selection menus of a MIDP game
    * canvas. All state lives in public static fields, so every method reads and writes the same
    * globals. rankSceneTime is the scene clock: drawRankScene advances it by deltaTime after drawing, and
    * drawRankBackground and the sprite routines derive the camera ease, the counting tally and the flying medal
    * positions from it. The menu code reads the packed tables stageTable, options
    * and indexTable to decide which worlds and stages are unlocked and to grey out locked
    * entries. When a stage is left, the menu code awards bronze, silver or gold and rebuilds the menu
    * stack through pushMenu.
    */
	public static int tickCounter;
	public static String[] textTable = new String[150];
	public static int[] animDurations;
	public static int animCount;
	public static int animOffset;
	public static int animRate;
	public static int animValue;
	public static boolean menuRebuild;

	/**
	 * Parallax depth is applied through toScreenLength and toScreenX/Y, and the world positions use
	 * 10 fractional bits (hence the << 10 on the period). A larger parallaxLayer darkens both
	 * stripe colours toward 0 by a quarter step per layer.
	 */
	private static void drawTerrainBand(int fixedTerrainOffset, int layerDepth, int parallaxLayer, int spriteDensity) {
		int bandHeight = toScreenLength(16, layerDepth);
		int stripeWidth = toScreenLength(64, layerDepth);
		int firstStripeColor = blendColor(658020, 0, parallaxLayer * 255 / 4);
		int secondStripeColor = blendColor(987035, 0, parallaxLayer * 255 / 4);
		int layerShift = hash(parallaxLayer);
		// One full period covers two stripes, converted back to world units so the stripes stay
		// locked to world positions as the camera moves.
		int period = toWorldLength(stripeWidth * 2, layerDepth) << 10;
		int worldLeft = minWorldX(layerDepth) + layerShift;

		// stripes alternate between the two colours, aligned to the world grid
		for (int x = toScreenX(worldLeft - worldLeft % period - period - layerShift, layerDepth); x < 220; x += stripeWidth * 2) {
			graphics.setColor(firstStripeColor);
			graphics.fillRect(x, toScreenY(fixedTerrainOffset, layerDepth) - bandHeight, stripeWidth, bandHeight);
			graphics.setColor(secondStripeColor);
			graphics.fillRect(x + stripeWidth, toScreenY(fixedTerrainOffset, layerDepth) - bandHeight, stripeWidth, bandHeight);
		}

		if (spriteDensity > 0) {
			int spriteY = fixedTerrainOffset - toWorldLength(bandHeight << 10, layerDepth);
			int fromX = minWorldX(layerDepth) - camSmoothX;
			int toX = maxWorldX(layerDepth) - camSmoothX;
			int entityIndex = 0;
			// Denser rows at higher spriteDensity. For example, 255 gives 27000 + 1500 = 28500 units
			// between sprites, while 128 gives 219000.
			int spacing = 27000 + (256 - spriteDensity) * 1500;

			for (int x = fromX; x < toX; x += spacing) {
				// Seeds come from the sprite's index and depth rather than from time, so every
				// sprite keeps the same offset and variant each frame and does not flicker.
				int s = hash(entityIndex + layerDepth + 2425);
				int base = (hash(entityIndex + layerDepth + 3463) >> 3 & 1) * 3;
				// Animation speed also grows with spriteDensity: 255 gives a multiplier of 4 + 15 = 19.
				int phase = (frameTime + s) * (4 + (spriteDensity >> 4)) >> 11;

				// base ends as 0 or 3 plus a cycling 0-2 (cases 0 and 2) or 1-2 (case 1), giving
				// sprite frames 63 to 68.
				switch ((hash(entityIndex + layerDepth + 2342) >> 3) % 3) {
					case 0:
						base += (phase + s) % 3;
						break;
					case 1:
						base += (phase + s) % 2 + 1;
						break;
					case 2:
						base += (phase + s) % 3;
						break;
					default:
						break;
				}

				drawWorldSprite(s % spacing + x, spriteY, layerDepth, 63 + base, 33);

				entityIndex++;
			}
		}
	}

	private static void drawRankBackground() {
		int tmp0;

		if ((tmp0 = rankSceneTime) > 3000) {
			tmp0 = 3000;
		}

		// Clamping rankSceneTime at 3000 means the horizontal camera pan stops at 0 once the clock
		// passes 3000.
		camSmoothX = easeValue(-131072, 0, tmp0, 3000);
		camSmoothY = 0;

		int baseY = 80000;
		int skyTop = 1114160;
		int skyBot = 2631835;

		int skyTopY = toScreenY(baseY, 50);
		drawGradientBand(0, skyTopY, 220, toScreenY(baseY, 100) - skyTopY, skyTop, skyBot, 12, 3);

		drawSeamlessRow(-baseY, 50, 0, 56, 6);

		tmp0 = perfectCount + clearedCount;
		if (tmp0 > 35) {
			tmp0 = 35;
		}
		// Row density for the terrain bands grows with the combined count of perfectCount and
		// clearedCount, capped at 35. It is forced to 0, so no sprites are drawn, while
		// getRankIndex still returns 0.
		int spriteDensity = lerpValue(0, 255, tmp0, 35);
		if (getRankIndex(perfectCount * 2 + clearedCount) == 0) {
			spriteDensity = 0;
		}

		// Drawn far to near, so each band at a larger depth value and a lower offset is painted
		// over by the next.
		drawTerrainBand(baseY - 32768, 70, 2, spriteDensity);
		drawTerrainBand(baseY - 16384, 80, 1, spriteDensity);
		drawTerrainBand(baseY, 90, 0, spriteDensity);

		// For roughly the first 1000 of frameTime + codeStep, the screen is overdrawn with 5-pixel
		// rows of random colour. Clearing bit 0 keeps the colour value even.
		if (frameTime + codeStep < 1000) {
			for (int y = 0; y < 176; y += 5) {
				graphics.setColor(nextPositiveRandom() & ~1);
				graphics.fillRect(0, y, 220, 5);
			}
		}

		int sunX = toScreenX(0, 147);
		int sunY = toScreenY(baseY, 147);

		// Later calls paint over earlier ones, so this sequence is also the layering order.
		drawFrame(69, sunX, sunY, 40, 0);
		drawFrame(69, sunX, sunY, 36, 4);
		drawFrame(69, sunX, sunY, 24, 5);
		drawFrame(69, sunX, sunY, 20, 2);

		drawFrame(70, sunX, sunY, 40, 0);
		drawFrame(70, sunX, sunY, 36, 4);
		drawFrame(70, sunX, sunY, 24, 5);
		drawFrame(70, sunX, sunY, 20, 2);

		int sunleft = toScreenLength(12544, 150);
		drawWorldSprite(-sunleft, baseY, 150, 57, 33);
		drawWorldSprite(sunleft, baseY, 150, 55, 33);
	}

	/**
	 * The bounce amplitude shrinks linearly to 0 as counter reaches duration. The angle is taken
	 * before clamping. With duration 1000, spacing 3 and top 44, counter 500 gives angle 500 * 360 /
	 * 1000 + 90 = 270 and amplitude 22, and counter 1000 or more gives 0. The table entry times
	 * amplitude is divided by 32768, and the absolute value is returned, so the result is never
	 * negative.
	 */
	private static int getBounceOffset(int counter, int duration, int spacing, int startAmplitude) {
		int angle = counter * (180 * (spacing - 1)) / duration + 90;

		if (counter > duration) counter = duration;

		if (counter < 0) counter = 0;

		int amplitude = (duration - counter) * startAmplitude / duration;

		int t = sineTable[angle % 360] * amplitude >> 15;

		if (t < 0) {
			return -t;
		}

		return t;
	}

	private static void drawRisingMedals() {
		int i;

		int perfectShown = (perfectCount > 15) ? 15 : perfectCount;
		int clearedShown = (clearedCount > 15) ? 15 : clearedCount;

		for (i = 0; i < (perfectShown); i++) {

			// Below 2000 travelled, the position wraps modulo 2000. Each sprite starts when the
			// clock passes its own hashed delay and is drawn only while x is positive.
			int flightProgress = medalFlightTime > 2000 ? (medalFlightTime - (hash(i) % 2000)) : ((medalFlightTime - hash(i) % 2000) % 2000);

			if (flightProgress >= 0 && flightProgress > 0) {
				// Flies from the centre point (110, 55) toward a hashed column and y -44 over 1400
				// units of x.
				drawFrame(46, lerpValue(110, hash(i) % 220, flightProgress, 1400), lerpValue(55, -44, flightProgress, 1400), 3, 0);
			}
		}

		for (i = 0; i < (clearedShown); i++) {

			// The 6435 seed offset gives stars a different hashed sequence from coins.
			int flightProgress = medalFlightTime > 2000 ? (medalFlightTime - (hash(i + 6435) % 2000)) : ((medalFlightTime - hash(i + 6435) % 2000) % 2000);

			if (flightProgress >= 0 && flightProgress > 0) {
				drawFrame(45, lerpValue(110, hash(i + 6435) % 220, flightProgress, 1400), lerpValue(55, -44, flightProgress, 1400), 3, 0);
			}
		}
	}

	private static void drawFallingMedals() {
		int i;

		int perfectShown = (perfectCount > 15) ? 15 : perfectCount;
		int clearedShown = (clearedCount > 15) ? 15 : clearedCount;

		for (i = 0; i < (perfectShown); i++) {

			// After 3400 of travel, each sprite falls from y -44 to 220 over 2000 units, delayed
			// by its hashed start.
			int fallProgress = medalFlightTime - (hash(i) % 2000) - 3400;
			drawFrame(46, hash(i) % 220, lerpValue(-44, 220, fallProgress, 2000), 3, 0);
		}
		for (i = 0; i < (clearedShown); i++) {

			int fallProgress = medalFlightTime - (hash(i + 6435) % 2000) - 3400;
			drawFrame(45, hash(i + 6435) % 220, lerpValue(-44, 220, fallProgress, 2000), 3, 0);
		}
	}

	/**
	 * Returns the largest i whose threshold does not exceed progress. For example, a progress of 50 returns 4
	 * (43 <= 50 < 75), and anything below 8, including negatives, returns 0. Owning gold overrides
	 * the result with 7.
	 */
	private static int getRankIndex(int progress) {
		if (goldAwarded) {
			return 7;
		}

		int[] rankThresholds = new int[]{0, 8, 13, 43, 75, 108, 112};
		int rank = 0;

		for (int i = 0; i < 7; i++) {
			if (progress >= rankThresholds[i]) {
				rank = i;
			}
		}

		return rank;
	}

	private static void drawRankScene() {
		menuIdle = false;

		int baseY = 66;

		// The box drops in from 44 pixels up and its bounce decays to rest at y 66 during the
		// first 1000 of rankSceneTime.
		int boxY = baseY - getBounceOffset(rankSceneTime, 1000, 3, 44);

		int boxClosed = 0;

		// boxClosed is 1 before 1000 and after 3400. Between those points, the alternate frame
		// stack is drawn while the tally counts.
		if (rankSceneTime < 1000) { boxClosed = 1; }
		if (rankSceneTime > 1000 + 2400) { boxClosed = 1; }

		medalFlightTime = rankSceneTime - 1000;

		int countTime = rankSceneTime - 1000;

		// x2 is the count-up progress clamped to 0..2000. It feeds lerpValue so the displayed
		// number runs from 0 to progress and then holds.
		countTime = (countTime < 0) ? 0 : countTime;
		countTime = (countTime > 2000) ? 2000 : countTime;

		if (boxClosed != 0) {
			drawFrame(60, 110, boxY - 22, 40, 0);
			drawFrame(60, 110, boxY - 22, 36, 4);
			if (medalFlightTime < 3400) {
				drawRisingMedals();
			}
			drawFrame(58, 110, boxY, 40, 0);
			drawFrame(58, 110, boxY, 36, 4);
			drawFrame(61, 110, boxY - 22, 3, 0);
		} else {
			drawFrame(59, 110, boxY - 22, 40, 0);
			drawFrame(59, 110, boxY - 22, 36, 4);
			drawFrame(60, 110, boxY - 22 - 21, 40, 0);
			drawFrame(60, 110, boxY - 22 - 21, 36, 4);
			drawFrame(61, 110, boxY - 22 - 21 - 1, 17, 0);
			if (medalFlightTime < 3400) {
				drawRisingMedals();
			}
			drawFrame(58, 110, boxY, 40, 0);
			drawFrame(58, 110, boxY, 36, 4);
			drawFrame(62, 110, boxY - 22, 17, 0);
		}

		// perfectCount is weighted double here and in getRankIndex.
		int progress = perfectCount * 2 + clearedCount;

		int shownProgress = lerpValue(0, progress, countTime, 2000);

		String progressText = new StringBuffer().append(shownProgress).toString();

		int textWidth = labelWidth(progressText) + 15;
		int y = boxY - 11 + 7;
		// The number and the icon frame are centred as a pair: the text starts half the combined
		// width left of 110, and the icon sits at the right end.
		drawLabel(progressText, 110 - (textWidth >> 1), y, 36);
		drawFrame(71, 110 + (textWidth >> 1), y, 40, 0);
		getRankIndex(progress);

		if (rankSceneTime > 1000 + 2400) {
			if ((frameTime / 300 & 1) != 0) {
				graphics.setColor(0x00ffffff);
			} else {
				graphics.setColor(0x00ffd200);
			}

			drawPageText();
		}

		if (medalFlightTime > 3400) {
			drawFallingMedals();
		}

		// Advanced after drawing, so this frame shows the clock value from before the step.
		rankSceneTime += deltaTime;
	}

	private static void layoutPageText(int stringId) {
		// When screenKind is not 1, the box top is 4 + 53 - 53 + 30 + 5 = 39 and its height is 136
		// minus the font height. When screenKind is 1, the top moves to the font height minus 6.
		layoutTextBox(1024, strings[stringId], 6, 4 + ((screenKind != 1) ? 53 : 8 + getFontHeight(0)) - 53 + 30 + 5, 208,
				175 - getFontHeight(0) - (4 + ((screenKind != 1) ? 53 : 8 + getFontHeight(0))) + 53 - 35, 0, 0, 0, true);
	}

	/**
	 * The up arrow shows while scrollLine is above 0, and the down arrow shows while scrollLine
	 * is below lastLineIndex.
	 */
	private static void drawPageText() {
		graphics.setColor(0x00ffffff);
		drawDialogLines(textBoxFont, textStartX, textStartY, scrollLine);

		boolean canScrollUp = false;
		if (scrollLine > 0) {
			canScrollUp = true;
		}

		boolean canScrollDown = false;
		if (scrollLine < lastLineIndex) {
			canScrollDown = true;
		}
		drawArrows(canScrollUp, canScrollDown);
	}

	private static void resetFlags() {
		fadeFromAlpha = 0;
		fadeFromOffset = 0;
		fadeToStyle = 0;
		fadeTimer = 0;

		flashValue = 0;
		flashTimer = 0;

		returningFromStage = false;
		rankChanged = false;

		menuRebuild = false;

		// Runs once each time resetGameState sets trophyCheckPending. The trophy flags are rebuilt
		// from checkLevelCompletion, and gold needs both allCellsPerfect and allTargetsBeaten.
		if (trophyCheckPending == true) {
			goldAwarded = false;
			silverAwarded = false;
			bronzeAwarded = false;

			checkLevelCompletion();

			if (allCellsCleared) {
				bronzeAwarded = true;
			}

			if (allCellsPerfect) {
				silverAwarded = true;
			}

			if (allCellsPerfect && allTargetsBeaten) {
				goldAwarded = true;
			}

			trophyCheckPending = false;
		}
	}

	/**
	 * Dispatches a menu item id. Ids 34, 35 and 36 open either the locked (19, 20, 21) or the
	 * unlocked (16, 17, 18) trophy menus. Ids 21 to 23 pick a world and ids 24 to 30 pick a stage.
	 * Switching to a different world or stage clears the stage and cell below it so no stale
	 * selection carries over.
	 */
	private static void handleCommand(int index) {
		if(index == 36){
			if (!bronzeAwarded && !allCellsCleared) {
				pushMenu(21);
				return;
			}
			startAttract();
			pushMenu(18);
			return;
		}

		if(index == 35){
			if (!silverAwarded && !allCellsPerfect)
				pushMenu(20);
			else
				pushMenu(17);
		}

		if(index == 34){
			if (!goldAwarded && !(allCellsPerfect && allTargetsBeaten))
				pushMenu(19);
			else
				pushMenu(16);
		}

		if (index == 20) {
			playRequested = true;
		}

		if (index == 10) {
			returningFromStage = true;
			playRequested = true;
			requestExitFromMenu();
		}

		switch (index) {
			case 21:
			case 22:
			case 23:
				if (worldIndex != index - 21) {
					stageIndex = 0;
					cellIndex = 0;
				}

				worldIndex = index - 21;

				pushMenu(7 + worldIndex);
				break;
			default:
				break;
		}

		if (index >= 24 && index <= 30) {
			if (stageIndex != index - 24) {
				cellIndex = 0;
			}

			stageIndex = index - 24;

			pushMenu(10);
		}

		if (index == 14) {
			cameraSweepDone = 0;
			enterGameState(5);
			playRequested = true;
		}

		if (index == 9) {
			// Music changes only when the selection is not world 0, stage 0.
			if (worldIndex + stageIndex != 0) {
				playTrack(5 + worldIndex, 0);
			}

			playRequested = true;
		}

		if (index == 32) {
			resetProgress();
		}
	}

	private static void drawStageRow(int y, int command) {
		menuIdle = false;
		int stage = findItemIndex(menuScreens[menuDepth], command);
		graphics.setColor(0x00ffffff);

		if (activeIndex == stage) {
			graphics.setColor(0x00ffd200);
		}

		// The row is greyed when its menu entry is flagged disabled, using the same layout
		// handleScreenOpened writes.
		if (indexTable[743 + (command * 4 + 2)] == 1) {
			graphics.setColor(0x00353535);
		}

		drawText(1024, strings[35 + worldIndex * 6 + stage], 110, y, 17);

		y += getFontHeight(1024);

		int cellCount = stageTable[worldIndex * 108 + stage * 18 + 1];

		int bounceY = 0;

		for (int i = 0; i < cellCount; i++) {
			if (activeIndex == stage) {
				// the highlighted row bounces its medals
				bounceY = -absValue(sineTable[(i * 45 + (frameTime >> 2)) % 360]) * 14 >> 17;
			}

			// Medals are centred 13 pixels apart. For example, num 3 places them at 91, 104 and
			// 117. options holds 30 bytes per world (6 stages of 5 cells) after a 4-byte
			// header, and each byte selects the medal frame.
			drawFrame(44 + options[4 + worldIndex * 6 * 5 + stage * 5 + i], 110 - (cellCount * 13 >> 1) + i * 13, y + bounceY, 20, 0);

			if (getBestScore(worldIndex, stage, i) > stageTable[worldIndex * 108 + stage * 18 + 3 + i * 3 + 2]) {
				drawFrame(50, 110 - (cellCount * 13 >> 1) + i * 13, y + 4, 20, 0);
			}
		}
	}

	private static int stageRowHeight() {
		return getFontHeight(1024) + 14 + 1 + 4;
	}

	/**
	 * Sums every cell of all 3 worlds, 6 stages and 5 cells. The total is the progress score
	 * compared against the stageTable unlock thresholds.
	 */
	private static int sumRatings() {
		int total = 0;

		for (int i = 0; i <= 2; i++) {
			for (int j = 0; j <= 5; j++) {
				for (int k = 0; k <= 4; k++) {
					total += options[4 + i * 6 * 5 + j * 5 + k];
				}
			}
		}

		return total;
	}

	private static boolean isWorldUnlocked(int world) {
		if (cheatUnlockAll) {
			return true;
		}

		int id2 = 0;

		if (world == 0) {
			id2 = 1;
		}

		// World 0 has six stages and the other worlds have five.
		int stageCount = id2 + (5);

		int total = sumRatings();

		for (int i = 0; i < stageCount; i++) {
			if (isStageUnlocked(world, i, total)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares unlock states at the old and new totals. For example, if a world's first stage
	 * needs 13 and the total rises from 10 to 15, both counts rise by 1. Read the result with >>
	 * 16 for stages and & 0xFFFF for worlds.
	 */
	private static int countNewUnlocks(int oldTotal, int newTotal) {
		int newStages = 0;
		int newWorlds = 0;

		for (int world = 0; world <= 2; world++) {

			int id2 = 0;

			if (world == 0) {
				id2 = 1;
			}

			int stageCount = id2 + (5);

			int openBefore = 0;
			int openAfter = 0;

			for (int i = 0; i < stageCount; i++) {
				boolean f1 = isStageUnlocked(world, i, oldTotal);
				boolean f2 = isStageUnlocked(world, i, newTotal);

				if (f1) {
					openBefore++;
				}

				if (f2) {
					openAfter++;
				}

				if (!f1 && f2) {
					newStages++;
				}
			}

			if (openBefore == 0 && openAfter > 0) {
				newWorlds++;
			}
		}

		// newly unlocked levels in the high half, newly opened areas in the low half
		return (newStages << 16) | (newWorlds);
	}

	private static boolean isStageUnlocked(int world, int stage, int total) {
		if (cheatUnlockAll) {
			return true;
		}

		if (total >= stageTable[world * 108 + stage * 18 + 2]) {
			return true;
		}

		return false;
	}

	private static void handleScreenOpened(int screen) {
		resetKeys();

		if (screen == 0)
			indexTable[873] = 0;

		if (screen == 2)
			indexTable[873] = 2;

		if (screen == 0 && returningFromStage) {
			checkLevelCompletion();

			int progressTotal = sumRatings();
			int reopenCellPicker = 1;

			// Runs only if the total changed since startRatingTotal and the current cell is nonzero. It
			// then moves the cursor to the next empty cell in the stage, wrapping around, or
			// failing that to the next cell holding 1.
			if (startRatingTotal != progressTotal && options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] > 0) {
				int cellCount = stageTable[worldIndex * 108 + stageIndex * 18 + 1];

				reopenCellPicker = 0;
				flashValue = options[4 + worldIndex * 6 * 5 + stageIndex * 5 + playedCell] - (progressTotal - startRatingTotal);
				flashTimer = 2000;

				for (int j = 0; j < cellCount; j++) {
					if (options[4 + worldIndex * 6 * 5 + stageIndex * 5 + (cellIndex + j) % cellCount] == 0) {
						reopenCellPicker = 1;
						cellIndex = (cellIndex + j) % cellCount;
						break;
					}
				}

				if (reopenCellPicker == 0) {
					for (int j = 0; j < cellCount; j++) {
						if (options[4 + worldIndex * 6 * 5 + stageIndex * 5 + (cellIndex + j) % cellCount] == 1) {
							cellIndex = (cellIndex + j) % cellCount;
							break;
						}
					}
				}
			}

			if (rankChanged) {
				pushMenu(5);
				rankChanged = false;
				returningFromStage = false;
			}

			// Trophies are checked gold, silver, bronze. Any award clears returningFromStage, which
			// skips the normal menu rebuild below.
			if (!goldAwarded && allCellsPerfect && allTargetsBeaten) {
				indexTable[881] = 0;
				runCommand(34, 1);
				goldAwarded = true;
				returningFromStage = false;
			}

			if (!silverAwarded && allCellsPerfect) {

				indexTable[885] = 0;

				runCommand(35, 1);
				silverAwarded = true;
				returningFromStage = false;
			}

			if (!bronzeAwarded && allCellsCleared) {

				indexTable[889] = 0;
				runCommand(36, 1);
				bronzeAwarded = true;
				returningFromStage = false;
			}

			if (returningFromStage) {
				menuRebuild = true;

				pushMenu(5);
				pushMenu(6);
				pushMenu(7 + worldIndex);

				if (reopenCellPicker == 1) {
					pushMenu(10);
				} else {
					int nextStage = stageIndex + 1;

					int stageCount = 5;

					if (worldIndex == 0) {
						stageCount = (5) + 1;
					}

					// Advances the highlight to the following stage when its entry is enabled and
					// it is not the world's last stage. Otherwise the highlight stays on the
					// current stage.
					if (indexTable[743 + ((24 + nextStage) * 4 + 2)] == 0
							&& nextStage < (stageCount - 1)) {
						activeIndex = nextStage;
					} else {
						activeIndex = stageIndex;
					}
				}

				menuRebuild = false;
			}

			returningFromStage = false;
		}

		// Entering the world menu refreshes the enabled flags of entries 21 to 23 from the current
		// unlock state.
		if (screen == 6) {
			activeIndex = worldIndex;

			for (int id = 0; id <= 2; id++) {
				if (isWorldUnlocked(id) == true) {
					indexTable[743 + ((21 + id) * 4 + 2)] = 0;
				} else {
					indexTable[743 + ((21 + id) * 4 + 2)] = 1;
				}
			}
		}

		// Any of the three stage menus refreshes entries 24 onward for the current world, using
		// one summed total for all of them.
		if (screen == 7 || screen == 8 || screen == 9) {
			int progressTotal = sumRatings();

			for (int id = 0; id < ((5) + ((worldIndex == 0) ? 1 : 0)); id++) {
				if (isStageUnlocked(worldIndex, id, progressTotal)) {
					indexTable[743 + ((24 + id) * 4 + 2)] = 0;
				} else {
					indexTable[743 + ((24 + id) * 4 + 2)] = 1;
				}
			}

			activeIndex = stageIndex;
		}
	}
    /*
    * Holds the game's shared state in static fields and draws and drives several menu screens: the
    * main menu, the stage-cell picker and the info pages. Key handling and screen entry select their
    * behaviour by the screen id read from menuScreens[menuDepth]. drawMenuBackground runs each frame
    * and eases an animated backdrop between styles, using deltaTime to count its fade down. Per-cell
    * progress lives in options and per-stage layout in stageTable, both indexed by world, stage
    * and cell. Positions assume a 220 by 176 area centred on x 110.
    */
  public static int[]               workTable;
  public static boolean[]           flagTable;
  public static int                 screenOffset;
  public static int                 selectedOption;
  public static int[]               boxIds = new int[20];
  public static boolean             overlayShown;
  public static int                 cursorIndex;
  public static boolean             introMode;

  public static String[]            textLines = new String[150];
  public static int                 menuTimer;
  public static int                 effectTimer;
  public static int                 scrollTimer;
  public static int                 messageTimer;
  public static int                 animTimer;
  public static int                 animDelay;
  public static int                 waveHeight;
  public static int[]               tempBuffer;


  private static void drawCellPicker() {
    // Top of the content area: 57 when screenKind is not 1, otherwise 12 plus the height of font 0;
    // drawMenuBackground repeats the same test for its cursor arrows.
    int y = 4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0));
    // Each world spans 108 ints of stageTable and each stage 18; slot 1 holds the cell count, so
    // world 1 stage 2 reads index 108 + 36 + 1 = 145.
    int cellCount = stageTable[worldIndex * 108 + stageIndex * 18 + 1];
    int totalWidth = 14;
    for (int i = 0; i < cellCount; i++) {
      totalWidth += getFrameWidth(32 + i);
    }
    int gap;
    // The spare width is split into six gaps and the row is that many gaps wide plus one per cell;
    // e.g. three cells of width 20 give totalWidth 74, gap 22 and rowWidth 22 * 4 + 74 = 162, so
    // the row starts at 110 - 81 = 29.
    int rowWidth = (gap = (208 - totalWidth) / 6) * (cellCount + 1) + totalWidth;
    // True for alternate 500-unit spans of frameTime, so the end frames and any flashing value
    // toggle together.
    boolean blink = (frameTime / 500 & 1) == 0;

    if (blink) {
      drawFrame(54, 110 - (rowWidth >> 1), y, 17, 4);
    }

    int x = 7 + gap;
    int selectedX = 0;

    // The flash ends once flashTimer, counted down by deltaTime, reaches zero; flashValue is then
    // cleared so later flashes start from 0.
    if (flashTimer > 0) {
      flashTimer -= deltaTime;
      if (flashTimer <= 0) {
        flashValue = 0;
      }
    }

    for (int i = 0; i < cellCount; i++) {
      if (i == cellIndex) {
        graphics.setColor(16777215);
        // The outline starts half a gap left of the cell, so it sits centred on the gap before it.
        graphics.drawRect(110 - (rowWidth >> 1) + x - (gap >> 1), y - 2, gap, 18);
      }
      drawFrame(32 + i, 110 - (rowWidth >> 1) + x, y, 17, 0);
      if (i != cellIndex) {
        if (i == playedCell && flashTimer > 0 && (frameTime / 500 & 1) == 0) {
          // While a flash runs, the flashing cell alternates between the flash value and its
          // stored value from options.
          drawFrame(44 + flashValue, 110 - (rowWidth >> 1) + x, y + 14 + 5, 17, 0);
        } else {
          // options keeps one byte per cell from offset 4: 30 per world and 5 per stage; world
          // 1 stage 2 cell 3 is 4 + 30 + 10 + 3 = 47.
          drawFrame(44 + options[4 + worldIndex * 6 * 5 + stageIndex * 5 + i], 110 - (rowWidth >> 1) + x, y + 14 + 5, 17, 0);
        }
      } else {
        // The selected cell draws no value icon in the row; its x is kept so the larger icon below
        // lines up under it.
        selectedX = 110 - (rowWidth >> 1) + x;
      }
      x += getFrameWidth(32 + i) + gap;
    }

    if (blink) {
      drawFrame(54, 110 - (rowWidth >> 1) + x, y, 17, 0);
    }

    y += 19;
    if (cellIndex == playedCell && flashTimer > 0 && (frameTime / 500 & 1) == 0) {
      drawFrame(47 + flashValue, selectedX, y, 17, 0);
    } else {
      drawFrame(47 + options[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex], selectedX, y, 17, 0);
    }

    // No score line for the first stage of the first world.
    if (worldIndex != 0 || stageIndex != 0) {
      y += 41;
      String scoreText = new StringBuffer().append(getBestScore(worldIndex, stageIndex, cellIndex)).toString();
      int textWidth = labelWidth(scoreText);
      // mark the score when it beats the stage's target
      if (getBestScore(worldIndex, stageIndex, cellIndex) > stageTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 2]) {
        // Widening by 13 makes room for the mark at the left edge while the text ends at the right
        // edge, keeping the pair centred on 110.
        textWidth += 13;
        drawFrame(50, 110 - (textWidth >> 1), y, 20, 0);
      }
      drawLabel(scoreText, 110 + (textWidth >> 1), y, 24);
    }
    drawSoftKeys(5, 6);
  }

  /**
   * Only screens 5, 10, 16, 17 and 18 draw anything; other ids leave the frame as it is.
   */
  private static void drawScreen(int screen) {
    switch (screen) {
      case 5:
        drawRankScene();
        drawSoftKeys(53, 6);
        return;
      case 10:
        drawCellPicker();
        return;
      case 16:
      case 17:
        drawPageText();
        drawSoftKeys(-1, 6);
        break;
      case 18:
        paintAttract();
        return;
      default:
        break;
    }
  }

  private static void handleScreenKey(int key, int screen) {
    // Six key codes that must arrive in order on the main menu; codeStep counts how many have
    // matched.
    int[] cheatCode = {100, 101, 106, 102, 101, 105};
    boolean allowScroll = false;
    switch (screen) {
      case 5:
        if (keyMatches(key, 196625)) {
          runCommand(15, 1);
        } else if (keyMatches(key, 43)) {
          runCommand(11, 1);
        } else if (codeStep >= 0 && keyMatches(key, cheatCode[codeStep])) {
          if (++codeStep == 6) {
            codeStep = -frameTime;
            cheatUnlockAll = true;
          }
        } else {
          codeStep = 0;
        }
        allowScroll = true;
        break;
      case 10:
        if (keyMatches(key, 196625)) {
          runCommand(20, 1);
        } else if (keyMatches(key, 43)) {
          runCommand(11, 1);
        }
        // Moving left from cell 0 wraps to the last cell and moving right from the last wraps to
        // 0, using the stage's cell count from stageTable.
        if (keyMatches(key, 131076)) {
          cellIndex--;
          if (cellIndex < 0) {
            cellIndex = stageTable[worldIndex * 108 + stageIndex * 18 + 1] - 1;
          }
        }
        if (keyMatches(key, 131078)) {
          cellIndex++;
          if (cellIndex > stageTable[worldIndex * 108 + stageIndex * 18 + 1] - 1) {
            cellIndex = 0;
          }
        }
        break;
      case 16:
      case 17:
        if (keyMatches(key, 43)) {
          runCommand(11, 1);
        }
        allowScroll = true;
        break;
      case 18:
        if (keyMatches(key, 43)) {
          releaseResources();
          runCommand(11, 1);
        }
        // Once attractScene is 99 this screen only scrolls; before that, the confirm key calls
        // releaseResources and then sets attractScene to 99.
        if (attractScene == 99) {
          allowScroll = true;
          break;
        }
        if (keyMatches(key, 196625)) {
          releaseResources();
          loadAttractScene(99);
        }
        break;
      default:
        break;
    }
    // Page scrolling is enabled only on screens 5, 16, 17, and 18 after its mode change.
    if (allowScroll) {
      if (keyMatches(key, 131074)) {
        scrollPage(1);
      }
      if (keyMatches(key, 131072)) {
        scrollPage(3);
      }
    }
  }

  private static void enterScreen(int screen) {
    if (screen == 5) {
      perfectCount = 0;
      clearedCount = 0;
      // Walks all 3 * 6 * 5 = 90 cell bytes; value 1 counts into clearedCount and value 2 into
      // perfectCount, other values are ignored.
      for (int worldIdx = 0; worldIdx < 3; ++worldIdx) {
        for (int stageIdx = 0; stageIdx < 6; ++stageIdx) {
          for (int cellIdx = 0; cellIdx < 5; ++cellIdx) {
            byte cellVal;
            if ((cellVal = options[4 + worldIdx * 6 * 5 + stageIdx * 5 + cellIdx]) == 1) {
              ++clearedCount;
            } else if (cellVal == 2) {
              ++perfectCount;
            }
          }
        }
      }

      rankSceneTime = 0;
      // A perfect cell weighs twice a value-1 cell, so 3 perfect and 4 others give 10 before
      // getRankIndex picks which string from 70 is laid out.
      layoutTextBox(1024, strings[70 + getRankIndex(perfectCount * 2 + clearedCount)], 6, 68, 208, 175 - getFontHeight(0) - 66 + 2, 0, 0, 8, true);

      if (!menuRebuild) {
        playTrack(1, 1);
      }
      return;
    }
    if (screen == 17) {
      layoutPageText(90);
      return;
    }
    if (screen == 16) {
      layoutPageText(89);
    }
  }

  /**
   * Linear blend: current 0 gives start, current range gives end; e.g. (0, 100, 250, 1000) gives
   * 25. range must not be 0.
   */
  private static int lerpValue(int start, int end, int current, int range) {
    return (start * (range - current) + current * end) / range;
  }

  // smoothstep in 1/32768 fixed point, scaled to max
  private static int easeCurve(int start, int end, int value, int max) {
    int t;
    if ((t = (value - start << 15) / (end - start)) < 0) {
      t = 0;
    }
    if (t > 32768) {
      t = 32768;
    }
    // With s = t / 32768 this computes 3s² - 2s³ scaled back to 32768, then scales it to max; t
    // 16384 gives 16384 and t 32768 gives 32768, i.e. max. The final multiply stays within int
    // only for max up to 65535.
    return (((49152 - t) * t >> 14) * t >> 15) * max >> 15;
  }

  private static int easeValue(int start, int end, int value, int max) {
    // Maps value onto the eased curve over 0..max and then blends start to end by that eased
    // amount.
    return lerpValue(start, end, easeCurve(0, max, value, max), max);
  }

  private static void drawBackdrop(int scale, int offset, int alpha, int style, boolean reduced) {
    // Styles other than 1 and 2 leave both colours 0.
    int[] palette = new int[2];

    switch (style) {
      case 1:
        palette[0] = 12586253;
        palette[1] = 10783884;
        break;
      case 2:
        {
          int paletteIndex = 0;
          // When the shown style is not 2 the palette stays at index 0; otherwise screen 6 picks
          // by activeIndex and other screens by worldIndex.
          if (menuScreens[menuDepth] == 6 && shownStyle == 2) {
            paletteIndex = activeIndex;
          } else if (shownStyle == 2) {
            paletteIndex = worldIndex;
          }

          switch (paletteIndex) {
            case 0:
              palette[0] = 1123254;
              palette[1] = 4508;
              break;
            case 1:
              palette[0] = 36320;
              palette[1] = 26039;
              break;
            case 2:
              palette[0] = 27243;
              palette[1] = 20814;
              break;
            default:
              break;
          }
          break;
        }
      default:
        break;
    }

    // Horizon height: with alpha 0 and scale 512 it is 176, the full height; alpha 255 gives 0.
    int base = (255 - alpha) * scale * 176 / 255 / 512;
    int spread = offset * scale * 110 / 255 / 512;
    // Stripe width tracks scale, e.g. 27 * 500 / 512 = 26.
    int stripeWidth = 27 * scale / 512;

    if (style != 0) {
      int edgeBase;
      if (style == 2) {
        // Style 2 puts the stripe body at a quarter of base, style 1 slightly lower at base/4 +
        // base/32; the top half of that band gets a gradient from a darkened colour.
        edgeBase = (base >> 3) + (base >> 3);
      } else {
        edgeBase = (base >> 2) + (base >> 5);
      }

      int halfEdge = edgeBase >> 1;

      int stripeIndex = 0;
      // Stripes run outward from the centre gap of 2 * spread, alternating colours; the right side
      // starts on the other colour so the two halves mirror.
      for (int left = 110 - spread; left > 0; left -= stripeWidth) {
        drawGradientBand(left - stripeWidth, halfEdge, stripeWidth, edgeBase - halfEdge, blendColor(palette[stripeIndex & 1], 0, 200), palette[stripeIndex & 1], 3, 1);
        graphics.setColor(palette[stripeIndex & 1]);
        graphics.fillRect(left - stripeWidth, edgeBase, stripeWidth, 176 - edgeBase);
        ++stripeIndex;
      }

      int rightIndex = 1;
      for (int left = 110 + spread; left < 220; left += stripeWidth) {
        drawGradientBand(left, halfEdge, stripeWidth, edgeBase - halfEdge, blendColor(palette[rightIndex & 1], 0, 200), palette[rightIndex & 1], 3, 1);
        graphics.setColor(palette[rightIndex & 1]);
        graphics.fillRect(left, edgeBase, stripeWidth, 176 - edgeBase);
        ++rightIndex;
      }
    } else if (alpha != 255) {
      drawGradientBand(0, base - 88 - 88 * scale / 255, 220, 88 * scale / 255 + 88, 16, 16711680, 12, 1);
    }

    if (style == 0 && (overlayShown || !gameInProgress) && !reduced) {
      int edge;
      // edge is base * 48 / 255, so a higher base pushes the chain of frame 73 and the two end
      // caps of frame 72 further out past both screen sides.
      for (int i = -(edge = lerpValue(0, 48, base, 255)) + 48; i < 220 + edge - 48; i += 8) {
        drawFrame(73, i, base, 20, 0);
      }

      drawFrame(72, -edge, base, 20, 0);
      drawFrame(72, 220 + edge, base, 24, 4);
    }
  }

  private static void drawMenuBackground() {
    // Screen 18 keeps its backdrop undrawn until its mode change sets attractScene to 99.
    if (menuScreens[menuDepth] == 18 && attractScene != 99) {
      return;
    }
    int style;
    switch (menuScreens[menuDepth]) {
      case 0:
        style = 0;
        break;
      case 1:
      case 4:
      case 15:
        style = 1;
        break;
      case 2:
        style = 1;
        // Screen 2 snaps straight to style 1 with no fade.
        fadeToStyle = 1;
        fadeTimer = 0;
        // Also the style drawn below: a rank-screen style 3 left from a fade cut short by play
        // would draw with frame group 2, which play has unloaded.
        shownStyle = 1;
        break;
      case 5:
        style = 3;
        break;
      case 6:
        style = 2;
        break;
      case 7:
      case 8:
      case 9:
        style = 2;
        break;
      case 10:
        style = 2;
        break;
      case 16:
      case 17:
      case 18:
        style = 2;
        break;
      default:
        style = 0;
        break;
    }
    if (introMode && menuScreens[menuDepth] != 0) {
      style = 1;
    }

    // Targets come from the style currently fading in; when the style changes below, they become
    // the new fade start.
    int targetAlpha = 0;
    int targetOffset = 0;
    switch (fadeToStyle) {
      case 0:
        targetAlpha = 0;
        targetOffset = 0;
        break;
      case 1:
        targetAlpha = 255;
        targetOffset = 0;
        break;
      case 2:
      case 3:
      case 4:
        targetAlpha = 255;
        targetOffset = 155;
        break;
      default:
        break;
    }

    int offset;
    // Styles 2 to 4 fade the offset in two halves, first from fadeFromOffset to 0 and then from 0
    // to the target; at fadeTimer 750 the offset is fadeFromOffset / 2.
    if (style != 2 && style != 3 && style != 4) {
      offset = lerpValue(fadeFromOffset, targetOffset, 1000 - fadeTimer, 1000);
    } else if (fadeTimer > 500) {
      offset = lerpValue(fadeFromOffset, 0, 1000 - fadeTimer, 500);
    } else {
      offset = lerpValue(0, targetOffset, 1000 - fadeTimer - 500, 500);
    }
    int alpha = lerpValue(fadeFromAlpha, targetAlpha, 1000 - fadeTimer, 1000);

    // fadeTimer counts from 1000 toward 0 by deltaTime and stays at 0 between transitions.
    fadeTimer -= deltaTime;
    if (fadeTimer < 0) {
      fadeTimer = 0;
    }

    if (shownStyle == 3) {
      drawRankBackground();
    } else if (menuScreens[menuDepth] != 16 && menuScreens[menuDepth] != 17 && menuScreens[menuDepth] != 18) {
      drawBackdrop(500, 0, 0, 2, false);
    } else {
      menuIdle = false;
      drawBackdrop(500, 0, 0, 2, false);
      // Sums two sine samples at different speeds so the wave height drifts irregularly around
      // 320.
      waveHeight = 320 + (sineTable[(frameTime >> 3) % 360] >> 10) + (sineTable[(frameTime >> 4) % 360] >> 10);
      // The shift applies to the sum, because + binds tighter than >>.
      setWaveLevel(1879048192 + sineTable[(frameTime >> 5) % 360] >> 8);
      drawWaves(false);
    }

    // start a new transition when the wanted style changes
    if (style != fadeToStyle) {
      shownStyle = fadeToStyle;
      fadeTimer = 1000;
      fadeFromAlpha = targetAlpha;
      fadeFromOffset = targetOffset;
      fadeToStyle = style;
    }
    // Halfway through a fade to a non-zero style, the shown style switches, which changes the
    // palette and alternate backdrop used.
    if (fadeTimer < 500 && style != 0) {
      shownStyle = style;
    }

    if (offset != 255) {
      // The striped layer narrows as offset grows and its centre gap is twice the offset; the
      // solid layer is drawn last, scaled by 700 - alpha.
      drawBackdrop(450 - offset, offset * 2, 0, 1, false);
    }
    drawBackdrop(700 - alpha, 0, alpha, 0, false);

    if (menuScreens[menuDepth] == 0 && !introMode) {
      drawFrame(26, 110, 4, 17, 0);
    } else if (titleStringId != -1 && !introMode) {
      drawTitle();
    }

    // Cursor arrows appear at both sides only when the cursor row reaches past the top of the
    // content area.
    if (4 + (screenKind != 1 ? 53 : 8 + getFontHeight(0)) < cursorY + getFontHeight(1024)) {
      drawFrame(30, 6, cursorY + (getFontHeight(1024) >> 1), 6, 0);
      drawFrame(30, 214, cursorY + (getFontHeight(1024) >> 1), 10, 4);
    }
  }

  private static void resetProgress() {
    // Cached stage data is released before the state reset; progress is stored only after all
    // fields are cleared, then menu 14 is pushed.
    clearSavedScores();
    tempBuffer = null;
    resetGameState();
    goldAwarded = false;
    silverAwarded = false;
    bronzeAwarded = false;
    // Zeroes the per-cell bytes from offset 4 that enterScreen counts and drawCellPicker shows.
    for (int i = 4; i < 93; i++) {
      options[i] = 0;
    }
    cellIndex = 0;
    stageIndex = 0;
    worldIndex = 0;
    saveOptions();
    pushMenu(14);
  }

  public GameScreen() {
    // Passing false to GameCanvas keeps ordinary key events delivered to the canvas.
    super(false);
  }

  public GameScreen(Device app) {
    super(false);
    gameApp = app;
    // The static instance and game thread are set here; the thread is created but not started, so
    // run begins only once something calls start on it.
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }

    // ---- Text layout ----
    // Lines laid out by layoutDialogText live in wrappedLines, their x offsets (centring) in
    // lineIndents, and their number in lineCount. linesPerPage is the number of lines on one page,
    // pageCount the number of pages, and lastLineIndex the last line index, which is the largest scroll
    // offset.

    /**
     * Word-wraps text for the font style into lines at most width pixels wide; "\n" forces a
     * break. The page holds height / font height lines. With remember set, the arguments are
     * kept in rememberedFont, rememberedText, rememberedWidth and rememberedHeight so run() can lay the text out
     * again after the pause menu has used the same line store.
     */
    private static void layoutDialogText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            rememberedFont = font;
            rememberedText = text;
            rememberedWidth = width;
            rememberedHeight = height;
        }
        lineCount = 0;
        int len = text.length();
        int start = 0;
        while (start < len && lineCount < wrappedLines.length) {
            int end = start;
            int lastSpace = -1;
            // Extends the line a character at a time until it hits a break or grows too wide; it
            // then breaks after the last space, or mid-word when there is none.
            while (end < len && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                if (end > start && textWidth(font, text.substring(start, end + 1)) > width) {
                    break;
                }
                end++;
            }
            int next = end;
            if (end < len && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < len && text.charAt(end) == '\n') {
                next = end + 1;
            }
            wrappedLines[lineCount] = text.substring(start, end);
            lineIndents[lineCount] = 0;
            lineCount++;
            start = next;
        }
        int fh = getFontHeight(font);
        linesPerPage = height / fh;
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = (lineCount + linesPerPage - 1) / linesPerPage;
        lastLineIndex = lineCount - 1;
        if (lastLineIndex < 0) {
            lastLineIndex = 0;
        }
        scrollLine = 0;
    }

    /**
     * Lays text out inside the box x, y, w, h less pad on each side and stores the box (panel
     * rectangle panelX, panelY, panelWidth, panelHeight), the style (textBoxFont) and the text origin
     * (textStartX, textStartY) that drawDialogLines is called with. alignX 1 centres each line, alignY
     * 1 centres a text that fits in the box vertically. The scroll offset scrollLine starts at 0.
     */
    private static void layoutTextBox(int font, String text, int x, int y, int w, int h, int alignX, int alignY, int pad, boolean remember) {
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
        layoutBoxWidth = w;
        textBoxFont = font;
        int innerW = w - 2 * pad;
        int innerH = h - 2 * pad;
        layoutDialogText(font, text, innerW, innerH, remember);
        if (alignX == 1) {
            for (int i = 0; i < lineCount; i++) {
                lineIndents[i] = (innerW - textWidth(font, wrappedLines[i])) >> 1;
            }
        }
        textStartX = x + pad;
        textStartY = y + pad;
        if (alignY == 1 && lineCount * getFontHeight(font) < innerH) {
            textStartY += (innerH - lineCount * getFontHeight(font)) >> 1;
        }
    }

    /**
     * Draws at most one page of the laid-out lines, starting with line firstLine, with line k at
     * y + (k - firstLine) * font height, in the current colour and textOutlineColor.
     */
    private static void drawDialogLines(int font, int x, int y, int firstLine) {
        int fh = getFontHeight(font);
        for (int k = firstLine; k < lineCount && k < firstLine + linesPerPage; k++) {
            if (k >= 0) {
                drawText(font, wrappedLines[k], x + lineIndents[k], y + (k - firstLine) * fh, 20);
            }
        }
    }

    // ---- Number text (HUD and results numbers) ----

    /**
     * Width of a number string as drawLabel draws it.
     */
    private static int labelWidth(String s) {
        return textWidth(1024, s);
    }

    /**
     * Draws a number string in white with a black outline whatever the current colours, applying
     * the anchor (VCENTER included, which Graphics.drawString rejects) itself. The caller's
     * colour and textOutlineColor are kept.
     */
    private static void drawLabel(String s, int x, int y, int anchor) {
        int color = graphics.getColor();
        int outline = textOutlineColor;
        graphics.setColor(0xFFFFFF);
        textOutlineColor = 0;
        drawText(1024, s, x - anchorOffsetX(anchor, labelWidth(s)), y - anchorOffsetY(anchor, getFontHeight(1024)), 20);
        textOutlineColor = outline;
        graphics.setColor(color);
    }

    // ---- Menu slider ----

    /**
     * Pixel width of a slider bar: 8 segments of 5 pixels.
     */
    private static int sliderBarWidth() {
        return 40;
    }

    /**
     * Draws a w by h slider with 8 segments; value runs 0..64, so each segment stands for 8.
     * Filled segments are white, the others dark grey.
     */
    private static void drawSegmentedBar(int x, int y, int w, int h, int value) {
        int seg = w / 8;
        for (int i = 0; i < 8; i++) {
            if (value > i * 8) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0x353535);
            }
            graphics.fillRect(x + i * seg + 1, y + 2, seg - 1, h - 4);
        }
    }

    /**
     * Slider entry param (0 means the volume, option 2). delta +1/-1 moves one bar segment within
     * 0..64; 100 switches off, remembering the value in savedVolume, or back on to that value (64
     * when none), as runSpecial(7) does. Option 0 follows whether the volume is non-zero.
     */
    private static void adjustVolume(short param, int delta) {
        int slot = (param == 0) ? 2 : param;
        int value = options[slot];
        if (delta == 100) {
            if (value != 0) {
                savedVolume = (byte) value;
                value = 0;
            } else {
                value = savedVolume;
                if (value == 0) {
                    value = 64;
                }
            }
        } else {
            value += delta * 8;
            if (value < 0) {
                value = 0;
            }
            if (value > 64) {
                value = 64;
            }
        }
        options[slot] = (byte) value;
        if (param == 0) {
            options[0] = (byte) ((value != 0) ? 1 : 0);
        }
        setVolume(options[2]);
    }

    // ---- Maths ----

    private static int absValue(int x) {
        return x < 0 ? -x : x;
    }

    /**
     * Length of (dx, dy) in the same units, by integer square root.
     */
    private static int vectorLength(int dx, int dy) {
        long n = (long) dx * dx + (long) dy * dy;
        if (n == 0) {
            return 0;
        }
        long r = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /**
     * Angle of (x, y) in radians * 65536 (205887 is pi), 0 along +x and positive toward +y.
     * Reduces to the first octant and uses atan(z) ~ z*pi/4 + 0.273*z*(1-z) for 0 <= z <= 1.
     */
    private static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        boolean swap = ay > ax;
        // z in 16.16, 0..65536
        long z = swap ? (ax << 16) / ay : (ay << 16) / ax;
        // 51472 = pi/4 * 65536, 17891 = 0.273 * 65536
        long a = (z * 51472 >> 16) + ((z * 17891 >> 16) * (65536 - z) >> 16);
        if (swap) {
            a = 102944 - a;
        }
        if (x < 0) {
            a = 205887 - a;
        }
        if (y < 0) {
            a = -a;
        }
        return (int) a;
    }

    /**
     * Fills sineTable with sin and cosineTable with cos of every whole degree, scaled by 65536.
     */
    private static void initTrigTables() {
        sineTable = new int[360];
        cosineTable = new int[360];
        for (int d = 0; d < 360; d++) {
            double r = d * Math.PI / 180.0;
            sineTable[d] = (int) Math.floor(Math.sin(r) * 65536.0 + 0.5);
            cosineTable[d] = (int) Math.floor(Math.cos(r) * 65536.0 + 0.5);
        }
    }

    // ---- Map ----

    /**
     * tileMap index of cell (px, py), each clamped to the map.
     */
    private static int clampTileIndex(int px, int py) {
        if (px < 0) {
            px = 0;
        } else if (px >= mapCols) {
            px = mapCols - 1;
        }
        if (py < 0) {
            py = 0;
        } else if (py >= mapRows) {
            py = mapRows - 1;
        }
        return py * mapCols + px;
    }

    /**
     * Draws the visible cells of tileMap for a camera at pixel (camPxX, camPxY). Cell c is
     * centred on world pixel 16c. Object cells show their object's animation while its field 3
     * is set; other cells show the frame of tileTypes record (code & 255): looping when it has
     * several frames, or played once from the time collideAt stamped in the tile's tileHitTimes
     * slot (code bits 8..12).
     */
    private static void drawMapTiles(int camPxX, int camPxY) {
        if (tileMap == null) {
            return;
        }
        int originX = (220 - viewInsetX) / 2 + viewInsetX - camPxX;
        int originY = (176 - viewInsetY) / 2 + viewInsetY - camPxY;
        int c0 = (-originX - 8) / 16;
        int c1 = (220 - originX + 8) / 16 + 1;
        int r0 = (-originY - 8) / 16;
        int r1 = (176 - originY + 8) / 16 + 1;
        if (c0 < 0) {
            c0 = 0;
        }
        if (r0 < 0) {
            r0 = 0;
        }
        if (c1 > mapCols) {
            c1 = mapCols;
        }
        if (r1 > mapRows) {
            r1 = mapRows;
        }
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                int tileCode = tileMap[r * mapCols + c] & 0x7fff;
                if (tileCode == 0) {
                    continue;
                }
                int sx = originX + c * 16;
                int sy = originY + r * 16;
                if ((tileCode & 0x4000) != 0) {
                    int obj = tileCode & 0x1fff;
                    if (objects[obj * 10 + 3] != 0) {
                        drawFrame(getObjectFrame(obj), sx, sy, 3, 0);
                    }
                    continue;
                }
                int rec = (tileCode & 255) << 2;
                if (rec == 0) {
                    continue;
                }
                int frameCount = tileTypes[rec + 1] & 0xff;
                int delay = tileTypes[rec + 2];
                int frame = 0;
                int slot = (tileCode >> 8) & 31;
                if (frameCount > 1 && delay > 0) {
                    if (slot > 0 && tileHitTimes != null) {
                        if (tileHitTimes[slot] != 0 && (frame = (animationClock - tileHitTimes[slot]) / delay) >= frameCount) {
                            frame = 0;
                        }
                    } else {
                        frame = (animationClock / delay) % frameCount;
                    }
                }
                drawFrame(tileTypes[rec] + frame, sx, sy, 3, 0);
            }
        }
    }

    /**
     * Camera bounds (resetCamera) plus the viewport edges that paintGame fills outside of.
     */
    private static void initCameraBounds() {
        resetCamera();
        viewLeft = viewInsetX;
        viewTop = viewInsetY;
        viewRight = 220;
        viewBottom = 176;
        bottomMargin = 176 - viewBottom;
        sideMarginHeight = viewBottom - viewTop;
        rightMargin = 220 - viewRight;
    }

    /**
     * Switches to world w (1 road, 2 night, 3 sky): the frame group that holds the world's
     * backdrop (frames 392, 186, 291) is loaded and the old world's released, for the
     * world-only groups 5..7 that nothing else loads.
     */
    private static void changeWorld(int w) {
        if (currentWorld == w) {
            return;
        }
        if (currentWorld > 0) {
            int old = worldGroup(currentWorld);
            if (old >= 5 && old != worldGroup(w)) {
                unloadFrameGroup(old);
            }
        }
        int g = worldGroup(w);
        if (g >= 5) {
            loadFrameGroup(g);
        }
        currentWorld = w;
    }

    /**
     * The frame group whose slots hold world w's first backdrop frame.
     */
    private static int worldGroup(int w) {
        int frame = (w == 1) ? 392 : (w == 2) ? 186 : 291;
        int slot = indexTable[44 + frame];
        for (int g = 0; g < 8; g++) {
            if (slot >= indexTable[35 + g] && slot < indexTable[36 + g]) {
                return g;
            }
        }
        return -1;
    }

    /**
     * Releases the per-level tile animation stamps allocated by allocCollisionTables.
     */
    private static void freeTileHitTimes() {
        tileHitTimes = null;
    }

    /**
     * Resets the figure's motion state before the intro first draws it.
     */
    private static void resetFigure() {
        forceTick = 0;
        bodyAngle = 0;
        angularVelocity = 0;
        lastForceX = 0;
        lastForceY = 0;
        if (chain != null) {
            for (int i = 0; i < chain.length; i++) {
                chain[i] = 0;
            }
        }
    }

    private static boolean hasTouchInput() {
        return instance.hasPointerEvents();
    }

    /**
     * Key hint for keypad direction idx (0..7 clockwise around the keypad without its centre,
     * 8 the centre key), as the key's digit centred on (x, y) in the current colour, outlined.
     */
    private static void drawKeyHint(int idx, int x, int y) {
        drawText(1024, "123467895".substring(idx, idx + 1), x, y - (getFontHeight(1024) >> 1), 17);
    }

    // ---- Menu waves (screens 16, 17, 18) ----

    /**
     * Draws a wave band from the waveLevel base line down to the bottom of the screen, swinging
     * by waveHeight / 64 pixels and moving with frameTime; reduced uses wider columns.
     */
    private static void drawWaves(boolean reduced) {
        int base = waveLevel >> 16;
        int amp = waveHeight >> 6;
        int step = reduced ? 8 : 4;
        graphics.setColor(0x1F4F9F);
        for (int x = 0; x < 220; x += step) {
            int y = base + (sineTable[(x * 3 + (frameTime >> 2)) % 360] * amp >> 16);
            graphics.fillRect(x, y, step, 176 - y);
        }
    }

    // ---- Menu waves, random numbers, text paging, stage maps ----

    /** Base line of the menu wave band, set by setWaveLevel and read by drawWaves. */
    public static int waveLevel;

    /**
     * Stores the base line of the menu wave band that drawWaves draws on screens 16 to 18, in
     * 16.16 fixed point: 0x700000 is y 112 of 176.
     */
    private static void setWaveLevel(int level) {
        waveLevel = level;
    }

    /** A random int of either sign; every caller masks it. */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt();
    }

    /** A random int >= 0, so callers can take it modulo n and get a value in [0, n). */
    private static int nextPositiveRandom() {
        return nextRandom() & 0x7fffffff;
    }

    /**
     * Moves the open text box (the in-game dialog and the info and credits text) by one page:
     * dir 1 forward, dir 3 back. The offset stays within 0..lastLineIndex and moves by linesPerPage lines per
     * page, as the menu text does. Going forward from the last page returns false, which closes
     * the dialog.
     */
    private static boolean scrollPage(int dir) {
        if (dir == 1) {
            if (scrollLine >= lastLineIndex) {
                return false;
            }
            scrollLine += linesPerPage;
            if (scrollLine > lastLineIndex) {
                scrollLine = lastLineIndex;
            }
        } else if (dir == 3) {
            scrollLine -= linesPerPage;
            if (scrollLine < 0) {
                scrollLine = 0;
            }
        }
        return true;
    }

    /**
     * Loads a stage map into tileMap, mapCols and mapRows. map is a block record in offsetTable
     * from 178 (block, offset, size), the same records that loadCellData reads the script through;
     * -1 takes the current stage's record, stageTable field 0 of worldIndex and stageIndex. The
     * record holds shorts: the column count, the row count, then the cells row by row.
     */
    private static void loadLevel(int map) {
        if (map == -1) {
            map = stageTable[worldIndex * 108 + stageIndex * 18];
        }
        short[] data = readShortBlock(offsetTable[178 + map * 3], offsetTable[178 + map * 3 + 1], offsetTable[178 + map * 3 + 2], null);
        mapCols = data[0];
        mapRows = data[1];
        tileMap = new short[mapCols * mapRows];
        System.arraycopy(data, 2, tileMap, 0, mapCols * mapRows);
    }

    /**
     * Clears the tile-hit stamps tileHitTimes[1..31] for a fresh attempt or map; 0 means not hit
     * yet, so drawMapTiles shows every hit tile at rest until the player touches it again.
     */
    private static void clearTileHitTimes() {
        for (int slot = 1; slot < 32; slot++) {
            tileHitTimes[slot] = 0;
        }
    }
}
